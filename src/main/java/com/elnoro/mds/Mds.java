package com.elnoro.mds;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.elnoro.mds.internal.connectivity.BleManager;
import com.elnoro.mds.internal.connectivity.ConnectedDevice;
import com.elnoro.mds.internal.connectivity.ElnoroConnectedDevices;
import com.elnoro.mds.internal.operation.MdsOperationHandler;
import com.elnoro.mds.internal.workqueue.WorkQueueImpl;
import com.polidea.rxandroidble.RxBleDevice;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for MDS requests, that can be performed on device.
 *
 * After initialization with Builder, use it to get, put, post ... etc request to a target device
 * or perform simple and robust subscriptions to data types, exposed by device.
 *
 */

@SuppressWarnings("WeakerAccess")
public final class Mds{

    private static final String LOG_TAG = Mds.class.getSimpleName();

    public static final String URI_CONNECTEDDEVICES = "suunto://MDS/ConnectedDevices";
    public static final String URI_EVENTLISTENER = "suunto://MDS/EventListener";
    private static final String INVALID_JSON_EXCEPTION_MESSAGE = "Contract not valid JSON '%s'";

    /**
     * All three maps are keyed by MAC address in the colon form returned by
     * RxBleDevice.getMacAddress().
     */
    private HashMap<String, MdsConnectionListener> macToConnListenerMap = new HashMap<String, MdsConnectionListener>();
    private HashMap<String, BleManager.IBleConnectionMonitor> macToBleConnMonitorMap = new HashMap<String, BleManager.IBleConnectionMonitor>();
    /**
     * Marks addresses disconnected through disconnect(), so the later onDisconnect also drops
     * their listener entry. Unrequested disconnects leave the entry in place.
     */
    private HashMap<String, Boolean> macToDisconnectCalled = new HashMap<String, Boolean>();

    private MdsNotificationListener mdsConnectionListener;
    private MdsSubscription mdsConnectionSubscription;

    private final MdsOperationHandler mdsOperationHandler;
    private final Config config;
    private final Context context;

    private Mds(MdsOperationHandler mdsOperationHandler, Config config, Context context){
        this.mdsOperationHandler = mdsOperationHandler;
        this.config = config;
        this.context = context;
    }

    /**
     * Connects to the device with given serial number via Bluetooth
     *
     * @param deviceAddress Device's Bluetooth MAC address
     * @param callback The callback to be notified on connection state
     */
    public void connect(@NonNull String deviceAddress, @Nullable final MdsConnectionListener callback) {

        Log.i(LOG_TAG, "Connecting to BLE device: " + deviceAddress);
        Log.i(LOG_TAG, callback == null ? "MdsConnectionListener null" : "MdsConnectionListener exists");

        // The connected-devices subscription is ensured before the BLE connect starts, so it is
        // already in place when the device appears.
        ensureMdsConnectionSubscription(); // create subscription to connections on MDS level

        BleManager.IBleConnectionMonitor bleConnMonitor = new BleManager.IBleConnectionMonitor()
        {
            @Override
            public void onDisconnect(String bleAddress)
            {
                // The listener entry is cleared only when this disconnect was requested here, and
                // the flag is consumed with it.
                if(macToDisconnectCalled.containsKey(bleAddress)) {
                    // Disconnect was requested through Mds.disconnect, ensure macToConnListenerMap is clean
                    macToConnListenerMap.remove(bleAddress);
                    macToDisconnectCalled.remove(bleAddress);
                }
                if (callback != null)
                {
                    callback.onDisconnect(bleAddress);
                }
            }

            @Override
            public void onConnectError(String bleAddress, Throwable t) {

                // A failed connect removes the listener, so onConnectionComplete cannot fire for
                // that address.
                macToConnListenerMap.remove(bleAddress);

                if (callback != null)
                {
                    callback.onError(new MdsException(t));
                }
            }

            @Override
            public void onConnect(RxBleDevice bleDevice) {

                // A null callback is stored too. The notification handler's containsKey check then
                // passes, but nothing is notified.
                macToConnListenerMap.put(bleDevice.getMacAddress(), callback);
                if (callback != null)
                {
                    callback.onConnect(bleDevice.getMacAddress());
                }
            }
        };
        macToBleConnMonitorMap.put(deviceAddress, bleConnMonitor);
        BleManager.INSTANCE.addBleConnectionMonitorListener(bleConnMonitor);

		BleManager.INSTANCE.connect(deviceAddress, context);
    }

    /**
     * Creates the single MDS-level subscription lazily. Later calls do nothing while
     * mdsConnectionListener is set.
     */
    private void ensureMdsConnectionSubscription() {
        if(mdsConnectionListener == null)
        {
            mdsConnectionListener = new MdsNotificationListener() {
                @Override
                public void onNotification(String data) {

                    Log.d(LOG_TAG, "mdsConnectionListener onNotification: " + data);

                    try {

                        JSONObject dataJson = new JSONObject(data);

                        // POST means a device was added to ConnectedDevices and DEL that it was
                        // removed. Missing keys make getString or getJSONObject throw, which ends
                        // in the catch below.
                        boolean connected = "POST".equals(dataJson.getString("Method"));
                        boolean disconnected = "DEL".equals(dataJson.getString("Method"));
                        int status = dataJson.getJSONObject("Response").getInt("Status");
                        JSONObject bodyJso = dataJson.getJSONObject("Body");
                        String serial = bodyJso.getString("Serial");

                        Log.v(LOG_TAG," - connected: " + connected);
                        Log.v(LOG_TAG," - disconnected: " + disconnected);
                        Log.v(LOG_TAG," - status: " + status);
                        Log.v(LOG_TAG," - serial: " + serial);

                        if (connected)
                        {
                            JSONObject deviceInfoJso = bodyJso.getJSONObject("DeviceInfo");
                            JSONArray addressInfoJsa = deviceInfoJso.getJSONArray("addressInfo");

                            JSONObject bleAddressInfoJso = null;

                            // The first entry named BLE, in any letter case, wins. Other
                            // transports are ignored.
                            for (int i = 0; i < addressInfoJsa.length(); i++) {

                                JSONObject addressInfoJso = addressInfoJsa.getJSONObject(i);

                                if ("BLE".equalsIgnoreCase(addressInfoJso.getString("name"))) {
                                    bleAddressInfoJso = addressInfoJso;
                                    break;
                                }

                            }

                            // Without a BLE address the event cannot be matched to a connect()
                            // call, so it is dropped.
                            if (bleAddressInfoJso == null) {
                                Log.e(LOG_TAG, "No ble connection");
                                return;
                            }

                            String bleMacAddress = bleAddressInfoJso.getString("address");
                            // Converts '-' separators to the map key form, e.g.
                            // "AA-BB-CC-DD-EE-FF" becomes "AA:BB:CC:DD:EE:FF".
                            bleMacAddress = bleMacAddress.replace('-', ':');

                            Log.v(LOG_TAG," - bleMacAddress: " + bleMacAddress);

                            RxBleDevice bleDevice = ElnoroConnectedDevices.getConnectedRxDevice(bleMacAddress);

                            // onConnectionComplete fires only for devices that went through
                            // connect() and are still listed by ElnoroConnectedDevices.
                            if (bleDevice != null && macToConnListenerMap.containsKey(bleMacAddress)) {

                                String bleAddress = bleDevice.getMacAddress();

                                MdsConnectionListener connectionListener = macToConnListenerMap.get(bleDevice.getMacAddress());

                                ElnoroConnectedDevices.addConnectedDevice(
                                        new ConnectedDevice(serial, deviceInfoJso.optString("sw")));

                                if (connectionListener != null)
                                {

                                    connectionListener.onConnectionComplete(bleAddress, serial);

                                }

                            }
                            else
                            {
                                Log.e(LOG_TAG, "BleDevice not among connected devices: " + bleMacAddress);
                            }

                        }
                        else if (disconnected)
                        {
                            Log.i(LOG_TAG, "MDS connection has beed deleted for device: " + serial);
                            ElnoroConnectedDevices.removeConnectedDevice(serial);

                        }

                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "Error parsing connection notification: ", e);
                    }
                }

                @Override
                public void onError(MdsException error) {
                    Log.e(LOG_TAG, "mdsConnectionListener onError: " + error);
                }
            };

            mdsConnectionSubscription = subscribe(URI_EVENTLISTENER, "{\"Uri\":\"" + URI_CONNECTEDDEVICES + "\"}", mdsConnectionListener);
        }
    }

    /**
     * Disconnects from the device with given serial number
     *
     * @param deviceAddress Device's Bluetooth MAC address
     */
    public void disconnect(@NonNull String deviceAddress){

        Log.i(LOG_TAG, "Disconnect BLE device: " + deviceAddress);
        // Set before the BLE disconnect, so that the onDisconnect it causes sees the flag.
        macToDisconnectCalled.put(deviceAddress, true);
        BleManager.INSTANCE.disconnect(deviceAddress);
        // The monitor leaves BleManager once the disconnect event it awaits has reached it.
        BleManager.INSTANCE.removeBleConnectionMonitorListener(macToBleConnMonitorMap.remove(deviceAddress));

    }

    /**
     * Performs get request to the device.
     *
     * @param uri to perform request on
     * @param contract to pass to the device or null, if no arguments needed
     * @param callback used for notifications about request result/error
     */
    public void get(@NonNull String uri, String contract, MdsResponseListener callback){
        Log.d(LOG_TAG, String.format(Locale.getDefault(), "Mds get() uri: %s contract: %s", uri, contract));
        // An invalid contract throws MdsException before the request is queued. A null or empty
        // contract passes.
        validateJson(contract);
        mdsOperationHandler.get(uri, contract, callback);
    }

    /**
     * Performs put request to the device.
     *
     * @param uri to perform request on
     * @param contract to pass to the device or null, if no arguments needed
     * @param callback used for notifications about request result/error
     */
    public void put(@NonNull String uri, String contract, MdsResponseListener callback){
        Log.d(LOG_TAG, String.format(Locale.getDefault(), "Mds put() uri: %s contract: %s", uri, contract));
        validateJson(contract);
        mdsOperationHandler.put(uri, contract, callback);
    }

    /**
     * Performs post request to the device.
     *
     * @param uri to perform request on
     * @param contract to pass to the device or null, if no arguments needed
     * @param callback used for notifications about request result/error
     */
    public void post(@NonNull String uri, String contract, MdsResponseListener callback){
        Log.d(LOG_TAG, String.format(Locale.getDefault(), "Mds post() uri: %s contract: %s", uri, contract));
        validateJson(contract);
        mdsOperationHandler.post(uri, contract, callback);
    }

    /**
     * Performs delete request to the device.
     *
     * @param uri to perform request on
     * @param contract to pass to the device or null, if no arguments needed
     * @param callback used for notifications about request result/error
     */
    public void delete(@NonNull String uri, String contract, MdsResponseListener callback){
        Log.d(LOG_TAG, String.format(Locale.getDefault(), "Mds delete() uri: %s contract: %s", uri, contract));
        validateJson(contract);
        mdsOperationHandler.delete(uri, contract, callback);
    }

    /**
     * Perform a subscription to the device.
     *
     * @param uri to perform request on
     * @param contract to pass to the device or null, if no arguments needed
     * @param listener used for notifications about response
     * @return subscription, that should be used, to finish active subscription
     */
    public MdsSubscription subscribe(@NonNull String uri, String contract, MdsNotificationListener listener){
        // Unlike get/put/post/delete, subscribe does no debug logging.
        validateJson(contract);
        return mdsOperationHandler.subscribe(uri, contract, listener);
    }


    /**
     * Register an mds resource, which must be used later to communicate with an mds bus in the module.
     *
     * @param serviceName service name
     * @param mdsResource used for request from the device and response to the device.
     */
    public void registerResource(String serviceName, @NonNull MdsResource mdsResource){
        mdsOperationHandler.registerResource(serviceName, mdsResource);
    }

    /**
     * Unregister a previously inserted resource
     *
     * @param serviceName used for request from the device and response to the device.
     */
    public void unregisterResource(String serviceName){
        mdsOperationHandler.unregisterResource(serviceName);
    }

    /**
     * Perform a notification to the device.
     *
     * @param uri to perform request on
     * @param contract to pass to the device or null, if no arguments needed
     * @param callback used for notifications about response
     */
    public void sendNotification(@NonNull String uri, String contract, MdsResponseListener callback){
        // Notifications skip JSON validation, so the contract goes out unchecked.
        mdsOperationHandler.sendNotification(uri, contract, callback);
    }

    /**
     * Validation applies only when it is enabled in the builder, which it is by default.
     */
    private void validateJson(String json){
        if (config.validateJson && !isJSONValid(json)) {
            throw new MdsException(String.format(Locale.ENGLISH, INVALID_JSON_EXCEPTION_MESSAGE, json));
        }
    }

    /**
     * Accepts null, empty, or text that parses as a JSON object or array. For example "{}" and
     * "[1]" pass, while "abc" fails.
     */
    private boolean isJSONValid(String test) {
        boolean returnValue = true;

        if (test != null && !test.isEmpty()) {
            try {
                new JSONObject(test);
            } catch (JSONException e) {
                try {
                    // try if is array
                    new JSONArray(test);
                } catch (JSONException ex) {
                    returnValue = false;
                }

            }
        }

        return returnValue;
    }

    private static class Config {

        final boolean validateJson;

        Config (boolean validateJson) {
            this.validateJson = validateJson;
        }
    }

    public static Builder builder(){
        return new Builder();
    }

    /**
     * Mds entry point, used to build and initialize mds library.
     */
    public static class Builder {

        /**
         * Shared by all builders in the process.
         */
        private static Mds INSTANCE = null;

        public final int DEFAULT_OPERATION_TIMEOUT_MS = 0;

        private boolean validateJson;
        private boolean blockingOperations;
        private int operationTimeoutMs;
        private Handler responseHandler;

        public Builder() {

            validateJson = true;
            blockingOperations = true;
            operationTimeoutMs = DEFAULT_OPERATION_TIMEOUT_MS;
        }

        /**
         * Change the value of json validation. By default it is true.
         */
        public Builder validateJson(boolean validateJson) {
            this.validateJson = validateJson;
            return this;
        }

        /**
         * Change the value of blocking operations. By default it is true. If true, operations like
         * get() "block" until the request is completed, althought the get() method runs asynchroniously
         */

        public Builder blockingOperations(boolean blockingOperations){
            this.blockingOperations = blockingOperations;
            return this;
        }

        /**
         * Time to wait for the operation completion
         */
        public Builder operationTimeoutMs(int operationTimeoutMs) {
            // Non-positive values fall back to the default, e.g. -5 becomes 0.
            this.operationTimeoutMs = operationTimeoutMs <= 0 ? DEFAULT_OPERATION_TIMEOUT_MS : operationTimeoutMs;
            return this;
        }

        /**
         * Set handler for response delegate, used for callbacks from Mds
         */
        public Builder responseHandler(Handler responseHandler) {
            this.responseHandler = responseHandler;
            return this;
        }

        /**
         * Build a mds library. Later calls return the already built instance
         * @param context used for internal operations by android wrapper
         * @return instance to perform mds operations
         */
        public Mds build(Context context){

            // Once built, later calls return the first instance and ignore this builder's settings
            // and context.
            if (INSTANCE !=null)
            {
                return INSTANCE;
            }

            // Without a supplied handler, callbacks are posted to the main thread.
            if (responseHandler == null) {
                responseHandler = new Handler(Looper.getMainLooper());
            }

            MdsOperationHandler mdsOperationHandler = new MdsOperationHandler(
                    SDSInternalWrapper.INSTANCE, responseHandler, new WorkQueueImpl(),
                    new WorkQueueImpl(), blockingOperations, operationTimeoutMs);

            // Paths must be set before startService, which reads them. With no temp path set, the
            // files directory also serves as the temp path.
            String pathString = context.getFilesDir().getPath();
            SDSInternalWrapper.INSTANCE.setPaths(pathString, pathString);
            SDSInternalWrapper.INSTANCE.startService("", null);

            Config config = new Config(validateJson);

            INSTANCE = new Mds(mdsOperationHandler, config, context);

            return INSTANCE;
        }
    }
}
