/*
 * Test helpers shared by the Robolectric tests. newSensor hands out a switched-on SensorStandIn
 * with its own address, serial and version. await polls a condition while running tasks queued on
 * the main looper, so callbacks posted there get delivered while the test thread waits.
 * connectedSerials and disconnect read ElnoroConnectedDevices to tell when a disconnection has
 * taken effect. Recorder and TestResource are the listener and resource objects that tests pass to
 * Mds.
 */
package com.elnoro.mds;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.elnoro.mds.internal.connectivity.ElnoroConnectedDevices;
import com.elnoro.mds.stubs.SensorStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Sensors of their own for each test, and waiting for what arrives on the main looper.
 */
public final class TestSupport {

    /**
     * Starts at zero and is never reset, so numbers stay distinct across all tests run in the same
     * JVM.
     */
    private static int sensorCount;

    public static SensorStandIn newSensor() {
        // Pre-increment makes the first sensor number 1.
        int number = ++sensorCount;
        // The number is split into a high and a low byte in hex. For example, 300 gives
        // "00:11:22:33:01:2C", serial "2000300" and version "1.0.300". Up to 65535, each number
        // gives a distinct address.
        SensorStandIn sensor = new SensorStandIn(String.format("00:11:22:33:%02X:%02X", number / 256, number % 256),
                "2000" + number, "1.0." + number);
        sensor.switchOn();
        return sensor;
    }

    /**
     * Idles the main looper until the condition holds, failing after ten seconds.
     */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before any sleep, so a condition that already holds returns at
        // once without idling the looper.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which is what ends the loop on timeout.
                fail("Timed out waiting for " + what);
            }
            // The short sleep lets other threads post their work before the looper is drained.
            Thread.sleep(5);
            // Runs everything queued on the main looper, so callbacks posted there reach the
            // condition's objects.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static List<String> connectedSerials() {
        List<String> serials = new ArrayList<>();
        try {
            // The loop has no bound. Only the IndexOutOfBoundsException from getConnectedDevice
            // ends it, and with no devices connected it returns an empty list.
            for (int i = 0; ; i++) {
                serials.add(ElnoroConnectedDevices.getConnectedDevice(i).getSerial());
            }
        } catch (IndexOutOfBoundsException end) {
            return serials;
        }
    }

    public static void disconnect(Mds mds, final SensorStandIn sensor) throws Exception {
        mds.disconnect(sensor.address);
        // Both must hold: the serial has left the connected list, and the address no longer maps
        // to an rx device.
        await("disconnection", () -> !connectedSerials().contains(sensor.serial)
                && ElnoroConnectedDevices.getConnectedRxDevice(sensor.address) == null);
    }

    /**
     * Records what reaches it, in order.
     */
    public static class Recorder implements MdsConnectionListener, MdsResponseListener, MdsNotificationListener {
        /**
         * Entries appear in arrival order, for example "complete 00:11:22:33:00:01 20001". Tests
         * read the list only after await has seen it change.
         */
        public final List<String> events = new ArrayList<>();

        @Override public void onConnect(String macAddress) { events.add("connect " + macAddress); }
        @Override public void onConnectionComplete(String macAddress, String serial) { events.add("complete " + macAddress + " " + serial); }
        @Override public void onDisconnect(String macAddress) { events.add("disconnect " + macAddress); }
        @Override public void onSuccess(String data) { events.add("success " + data); }
        @Override public void onNotification(String data) { events.add("notification " + data); }
        @Override public void onError(MdsException error) { events.add("error " + error.getMessage()); }
    }

    /**
     * A resource that answers nothing; tests override what they use.
     */
    public static class TestResource implements MdsResource {
        /**
         * Every method returns null and onError does nothing. Tests subclass this and override
         * only the calls they exercise.
         */
        @Override public MdsResponse get(Uri uri, String contract) { return null; }
        @Override public MdsResponse put(Uri uri, String contract) { return null; }
        @Override public MdsResponse put(Uri uri, byte[] data, long offset, long totalLength) { return null; }
        @Override public MdsResponse post(Uri uri, String contract) { return null; }
        @Override public MdsResponse delete(Uri uri, String contract) { return null; }
        @Override public MdsResponse subscribe(Uri uri, String contract) { return null; }
        @Override public MdsResponse unsubscribe(Uri uri, String contract) { return null; }
        @Override public void onError(MdsException error) { }
    }
}
