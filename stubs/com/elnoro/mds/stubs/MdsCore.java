/*
 * Answers MDS requests by routing each path to an event-listener subscription, to a resource the
 * app registered, or to a connected sensor by its serial, and otherwise gives 404. request and
 * registerResource return a task id at once and queue the work on one daemon thread, which later
 * calls the delegate back with a JSON header and body. After start, BleManager's connect and
 * disconnect calls move a sensor added by address into or out of the connected set and send POST
 * or DEL events to subscribers of MDS/ConnectedDevices. setDelegate has to come before the first
 * queued task runs, since every task calls the delegate.
 */
package com.elnoro.mds.stubs;

import android.util.Log;

import com.elnoro.mds.SDSInternalDelegate;
import com.elnoro.mds.internal.connectivity.BleManager;
import com.polidea.rxandroidble.RxBleDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the native MDS core (the "mds" library behind SDSInternalWrapper), which cannot be
 * had here. It keeps event subscriptions, resources hosted on the phone and the connected sensor
 * stand-ins, and answers every request later on its own thread, never inside the call.
 */
public final class MdsCore implements BleManager.IBleConnectionMonitor {

    public static final MdsCore INSTANCE = new MdsCore();

    static final int POST = SDSInternalDelegate.SDS_POST;
    static final int GET = SDSInternalDelegate.SDS_GET;
    static final int PUT = SDSInternalDelegate.SDS_PUT;
    static final int DEL = SDSInternalDelegate.SDS_DEL;
    private static final int RESPONSE = SDSInternalDelegate.SDS_RESPONSE;
    private static final String[] METHODS = {"POST", "GET", "PUT", "DEL"};
    private static final String SCHEME = "suunto://";
    private static final String EVENT_LISTENER = "MDS/EventListener";
    private static final String CONNECTED_DEVICES = "MDS/ConnectedDevices";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * What a request is answered with: a status, an optional JSON body and location.
     */
    static final class Reply {
        final int status;
        final Object body;
        final String location;

        Reply(int status, Object body, String location) {
            this.status = status;
            this.body = body;
            this.location = location;
        }

        Reply(int status, Object body) {
            this(status, body, null);
        }
    }

    private final ExecutorService thread = Executors.newSingleThreadExecutor(runnable -> {
        Thread coreThread = new Thread(runnable, "MdsCore");
        coreThread.setDaemon(true);
        return coreThread;
    });
    private final AtomicInteger taskIds = new AtomicInteger();
    // Touched only on the core's thread.
    private final Map<String, SensorStandIn> sensorsByAddress = new HashMap<>();
    private final Map<String, SensorStandIn> connectedBySerial = new HashMap<>();
    private final Map<String, String> subscriptionTargets = new HashMap<>();
    private final Set<String> resourceLocations = new HashSet<>();
    private volatile SDSInternalDelegate delegate;
    private boolean started;

    private MdsCore() {
    }

    synchronized long start() {
        if (!started) {
            started = true;
            BleManager.INSTANCE.addBleConnectionMonitorListener(this);
        }
        return 1;
    }

    void setDelegate(SDSInternalDelegate delegate) {
        this.delegate = delegate;
    }

    void addSensor(final SensorStandIn sensor) {
        thread.execute(() -> sensorsByAddress.put(sensor.address, sensor));
    }

    int request(final int method, final String uri, final String contract) {
        final int taskId = taskIds.incrementAndGet();
        onCoreThread(() -> {
            Reply reply;
            try {
                reply = handle(taskId, method, path(uri), contract);
            } catch (JSONException | NullPointerException exception) {
                reply = new Reply(400, null);
            }
            JSONObject header = new JSONObject().put("Status", reply.status)
                    .put("Reason", reason(reply.status)).put("Uri", uri).putOpt("Location", reply.location);
            delegate.SDSInternalCallback(taskId, RESPONSE, header.toString(),
                    (reply.body == null ? "" : reply.body instanceof String ? JSONObject.quote((String) reply.body)
                            : reply.body.toString()).getBytes(UTF_8));
        });
        return taskId;
    }

    /**
     * The descriptor names the resource's location.
     */
    int registerResource(final String descriptor) {
        final int taskId = taskIds.incrementAndGet();
        onCoreThread(() -> {
            String location = path(descriptor);
            resourceLocations.add(location);
            JSONObject header = new JSONObject().put("Status", 200).put("Location", location);
            delegate.WbResourceCallback(taskId, RESPONSE, header.toString(), new byte[0]);
        });
        return taskId;
    }

    private Reply handle(int taskId, int method, String path, String contract) throws JSONException {
        if (path.equals(EVENT_LISTENER) && method == POST) {
            return subscribe(EVENT_LISTENER + "/" + taskId, path(new JSONObject(contract).getString("Uri")));
        }
        if (path.startsWith(EVENT_LISTENER + "/") && method == DEL) {
            return unsubscribe(path);
        }
        String location = resourceLocation(path);
        if (location != null) {
            if (method == DEL && path.equals(location)) {
                resourceLocations.remove(location);
                return new Reply(200, null);
            }
            Reply reply = callResource(method, location, path, "Content", contract);
            if (method == PUT && path.equals(location) && reply.status / 100 == 2) {
                event(location, "PUT", json(contract));
            }
            return reply;
        }
        SensorStandIn sensor = connectedBySerial.get(path.split("/", 2)[0]);
        if (sensor != null && path.contains("/")) {
            return sensor.handle(method, path.substring(path.indexOf('/') + 1), contract);
        }
        return new Reply(404, null);
    }

    private Reply subscribe(String location, String target) throws JSONException {
        String resource = resourceLocation(target);
        if (resource != null) {
            Reply reply = callResource(POST, resource, target, "Subscription", null);
            if (reply.status / 100 != 2) {
                return reply;
            }
        } else if (!target.equals(CONNECTED_DEVICES) && !connectedBySerial.containsKey(target.split("/", 2)[0])) {
            return new Reply(404, null);
        }
        subscriptionTargets.put(location, target);
        return new Reply(200, null, location);
    }

    private Reply unsubscribe(String location) throws JSONException {
        String target = subscriptionTargets.remove(location);
        if (target == null) {
            return new Reply(404, null);
        }
        String resource = resourceLocation(target);
        if (resource != null) {
            callResource(DEL, resource, target, "Unsubscription", null);
        }
        return new Reply(200, null);
    }

    /**
     * The resource answers with {"Status": s, "Body": b}; an empty answer is a 500.
     */
    private Reply callResource(int method, String location, String uri, String key, String contract) throws JSONException {
        JSONObject body = new JSONObject().put("Uri", uri).put(key, json(contract));
        String answer = delegate.WbResourceCallback(taskIds.incrementAndGet(), method,
                new JSONObject().put("Uri", location).toString(), body.toString().getBytes(UTF_8));
        if (answer.isEmpty()) {
            return new Reply(500, null);
        }
        JSONObject answerObject = new JSONObject(answer);
        return new Reply(answerObject.getInt("Status"), answerObject.opt("Body"));
    }

    /**
     * Sends an event to every subscriber of the target, on the core's thread.
     */
    void event(String target, String method, Object body) throws JSONException {
        JSONObject data = new JSONObject().put("Uri", target).put("Method", method).put("Body", body);
        if (target.equals(CONNECTED_DEVICES)) {
            data.put("Response", new JSONObject().put("Status", 200));
        }
        for (Map.Entry<String, String> subscription : subscriptionTargets.entrySet()) {
            if (subscription.getValue().equals(target)) {
                JSONObject header = new JSONObject().put("Uri", EVENT_LISTENER).put("Location", subscription.getKey());
                delegate.SDSInternalCallback(taskIds.incrementAndGet(), PUT, header.toString(),
                        data.toString().getBytes(UTF_8));
            }
        }
    }

    @Override
    public void onConnect(final RxBleDevice rxBleDevice) {
        onCoreThread(() -> {
            SensorStandIn sensor = sensorsByAddress.get(rxBleDevice.getMacAddress());
            if (sensor != null) {
                connectedBySerial.put(sensor.serial, sensor);
                JSONObject addressInfo = new JSONObject().put("name", "BLE").put("address", sensor.address);
                JSONObject deviceInfo = new JSONObject().put("sw", sensor.swVersion)
                        .put("addressInfo", new JSONArray().put(addressInfo));
                event(CONNECTED_DEVICES, "POST", new JSONObject().put("Serial", sensor.serial).put("DeviceInfo", deviceInfo));
            }
        });
    }

    @Override
    public void onDisconnect(final String macAddress) {
        onCoreThread(() -> {
            SensorStandIn sensor = sensorsByAddress.get(macAddress);
            if (sensor != null && connectedBySerial.remove(sensor.serial) != null) {
                event(CONNECTED_DEVICES, "DEL", new JSONObject().put("Serial", sensor.serial));
            }
        });
    }

    @Override
    public void onConnectError(String macAddress, Throwable throwable) {
    }

    static String methodName(int method) {
        return METHODS[method];
    }

    /**
     * A contract as JSON; none is an empty object.
     */
    static Object json(String contract) throws JSONException {
        return contract == null || contract.isEmpty() ? new JSONObject() : new JSONTokener(contract).nextValue();
    }

    private String resourceLocation(String path) {
        for (String location : resourceLocations) {
            if (path.equals(location) || path.startsWith(location + "/")) {
                return location;
            }
        }
        return null;
    }

    private static String path(String uri) {
        String path = uri.startsWith(SCHEME) ? uri.substring(SCHEME.length()) : uri;
        return path.startsWith("/") ? path.substring(1) : path;
    }

    private static String reason(int status) {
        switch (status) {
            case 200:
                return "OK";
            case 400:
                return "Bad Request";
            case 404:
                return "Not Found";
            case 500:
                return "Internal Server Error";
            default:
                return "Status " + status;
        }
    }

    private interface CoreTask {
        void run() throws JSONException;
    }

    private void onCoreThread(final CoreTask task) {
        thread.execute(() -> {
            try {
                task.run();
            } catch (JSONException exception) {
                Log.e("MdsCore", "Malformed JSON", exception);
            }
        });
    }
}
