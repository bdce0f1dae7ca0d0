/*
 * Robolectric tests of the Mds facade, run against sensor objects from TestSupport. They cover
 * connecting and disconnecting, REST calls, subscriptions, resources registered on the phone,
 * notifications, and the logger's OS output. A Recorder collects callbacks as strings such as
 * "connect <address>", "complete <address> <serial>", "success <data>" and "error <message>".
 * await() polls until a condition holds. Every test gets the same Mds instance, so most disconnect
 * their sensor before they end.
 */
package com.elnoro.mds;

import static com.elnoro.mds.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;
import android.util.Log;

import com.elnoro.mds.TestSupport.Recorder;
import com.elnoro.mds.internal.connectivity.ElnoroConnectedDevices;
import com.elnoro.mds.stubs.SensorStandIn;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MdsTest {

    /**
     * build() returns one shared instance, as the first test asserts, so this field holds the same
     * object in every test.
     */
    private final Mds mds = Mds.builder().build(RuntimeEnvironment.getApplication());
    private final Recorder recorder = new Recorder();

    /**
     * Waits for the complete event rather than the connect event, since the serial is known and
     * the device is listed only after it.
     */
    private SensorStandIn connect() throws Exception {
        final SensorStandIn sensor = TestSupport.newSensor();
        mds.connect(sensor.address, recorder);
        await("connection", () -> recorder.events.contains("complete " + sensor.address + " " + sensor.serial));
        return sensor;
    }

    /**
     * Uses at-least rather than exact, and callers then read fixed positions, which holds because
     * replies arrive in call order.
     */
    private void awaitEvents(int count) throws Exception {
        await(count + " events", () -> recorder.events.size() >= count);
    }

    @Test
    public void buildStartsOneSharedInstanceThatAnswersRequests() throws Exception {
        // Even a builder with other settings gets the first instance back.
        assertSame(mds, new Mds.Builder().validateJson(false).build(RuntimeEnvironment.getApplication()));
        // No resource answers this path, so the 404 arrives through onError.
        mds.get("suunto://MDS/NoSuchResource", null, recorder);
        awaitEvents(1);
        assertEquals("error Failed status: 404, reason: Not Found", recorder.events.get(0));
    }

    @Test
    public void connectCompletesWithTheSerialAndListsTheDevice() throws Exception {
        SensorStandIn sensor = connect();
        // The BLE link event comes first, before the complete event.
        assertEquals("connect " + sensor.address, recorder.events.get(0));
        assertEquals(sensor.serial, ElnoroConnectedDevices.getConnectedDevice(0).getSerial());
        // The assertion ties the version to the serial, e.g. serial ABCD1234 would give 1.0.1234.
        assertEquals("1.0." + sensor.serial.substring(4), ElnoroConnectedDevices.getConnectedDevice(0).getSwVersion());

        // a second connect of a connected sensor fails and leaves the link as it is
        Recorder again = new Recorder();
        mds.connect(sensor.address, again);
        await("second connect error", () -> !again.events.isEmpty());
        assertTrue(again.events.get(0), again.events.get(0).startsWith("error "));
        // BleManager keeps the live entry when a second connect is refused, so the first link and
        // its serial survive.
        assertTrue(TestSupport.connectedSerials().contains(sensor.serial));
        TestSupport.disconnect(mds, sensor);
        assertTrue(recorder.events.contains("disconnect " + sensor.address));

        Recorder failed = new Recorder();
        // A malformed address fails inside connect and arrives as an error callback, not as a
        // thrown exception.
        mds.connect("not an address", failed);
        await("connect error", () -> !failed.events.isEmpty());
        assertTrue(failed.events.get(0), failed.events.get(0).startsWith("error "));
    }

    @Test
    public void disconnectEndsTheLinkAndDropsTheDevice() throws Exception {
        SensorStandIn sensor = connect();
        TestSupport.disconnect(mds, sensor);
        assertTrue(recorder.events.contains("disconnect " + sensor.address));
        assertFalse(TestSupport.connectedSerials().contains(sensor.serial));

        // the disconnected device's listener hears nothing of a later connection
        int heard = recorder.events.size();
        SensorStandIn other = TestSupport.newSensor();
        Recorder otherRecorder = new Recorder();
        mds.connect(other.address, otherRecorder);
        // Two events: BLE connect, then complete.
        await("other connection", () -> otherRecorder.events.size() == 2);
        TestSupport.disconnect(mds, other);
        // The unchanged count shows none of the other sensor's events reached the first listener.
        assertEquals(heard, recorder.events.size());
    }

    @Test
    public void putThenGetReturnsTheValueAndInvalidContractThrows() throws Exception {
        SensorStandIn sensor = connect();
        String uri = "suunto://" + sensor.serial + "/Test/Value";
        mds.put(uri, "{\"A\": 1}", recorder);
        mds.get(uri, null, recorder);
        // Positions 0 and 1 hold the connect events, so the put's reply lands at 2 and the get's
        // reply at 3.
        awaitEvents(4);
        assertEquals("success ", recorder.events.get(2));
        // The put answers with an empty body; the get returns the stored value wrapped in Content,
        // compacted.
        assertEquals("success {\"Content\":{\"A\":1}}", recorder.events.get(3));
        try {
            // The contract is checked before anything is queued, so a bad one throws in the caller
            // instead of reaching onError.
            mds.post(uri, "{not json", recorder);
            fail("invalid contract accepted");
        } catch (MdsException expected) {
            assertEquals("Contract not valid JSON '{not json'", expected.getMessage());
        }
        TestSupport.disconnect(mds, sensor);
    }

    @Test
    public void subscriptionNotifiesUntilUnsubscribed() throws Exception {
        SensorStandIn sensor = connect();
        String path = sensor.serial + "/Meas/Value";
        Recorder notifications = new Recorder();
        // Subscribing through the event listener with Uri serial/path turns each later put on that
        // path into a notification.
        MdsSubscription subscription = mds.subscribe(Mds.URI_EVENTLISTENER, "{\"Uri\": \"" + path + "\"}", notifications);
        mds.put("suunto://" + path, "{\"N\": 1}", recorder);
        mds.put("suunto://" + path, "{\"N\": 2}", recorder);
        await("notifications", () -> notifications.events.size() == 2);
        // The notification carries the put's contract, compacted, under Body.
        assertTrue(notifications.events.get(1).contains("\"Body\":{\"N\":2}"));
        subscription.unsubscribe();
        mds.put("suunto://" + path, "{\"N\": 3}", recorder);
        // 5 = two connect events plus three put replies; waiting for the third reply gives any
        // stray notification time to arrive before the count is checked.
        awaitEvents(5);
        assertEquals(2, notifications.events.size());
        TestSupport.disconnect(mds, sensor);
    }

    @Test
    public void subscriptionRules() throws Exception {
        // a failed status reaches the listener's onError
        Recorder failed = new Recorder();
        mds.subscribe(Mds.URI_EVENTLISTENER, "{\"Uri\": \"NoSuchSerial/Meas\"}", failed);
        await("subscribe error", () -> !failed.events.isEmpty());
        assertEquals("error Failed status: 404, reason: Not Found", failed.events.get(0));

        // unsubscribed while waiting: the subscription is ended once it is made
        SensorStandIn sensor = connect();
        String path = sensor.serial + "/Meas/Early";
        Recorder notifications = new Recorder();
        mds.subscribe(Mds.URI_EVENTLISTENER, "{\"Uri\": \"" + path + "\"}", notifications).unsubscribe();
        mds.put("suunto://" + path, "{\"N\": 1}", recorder);
        // 3 = two connect events plus the first put's reply.
        awaitEvents(3);
        mds.put("suunto://" + path, "{\"N\": 2}", recorder);
        // 4 adds the second put's reply; by then the early unsubscribe has taken effect.
        awaitEvents(4);
        // N 1 may or may not be notified, since it races the delayed end of the subscription, so
        // only N 2 is checked.
        for (String notification : notifications.events) {
            assertFalse(notification, notification.contains("\"N\":2"));
        }
        TestSupport.disconnect(mds, sensor);
    }

    @Test
    public void registeredResourceAnswersUntilUnregistered() throws Exception {
        // Registered paths match by prefix: a get on Test/Greeting/Name reaches this resource with
        // the full uri.
        mds.registerResource("Test/Greeting", new TestSupport.TestResource() {
            @Override
            public MdsResponse get(Uri uri, String contract) {
                return new MdsResponse(200, "{\"Hello\": \"" + uri + "\"}");
            }
        });
        mds.get("suunto://Test/Greeting/Name", null, recorder);
        awaitEvents(1);
        // The reply JSON returns the slashes escaped as \/.
        assertEquals("success {\"Hello\":\"Test\\/Greeting\\/Name\"}", recorder.events.get(0));
        mds.unregisterResource("Test/Greeting");
        // Once unregistered, even the exact path answers 404.
        mds.get("suunto://Test/Greeting", null, recorder);
        awaitEvents(2);
        assertEquals("error Failed status: 404, reason: Not Found", recorder.events.get(1));

        // a byte payload is one Base64 line, however long
        final byte[] bytes = new byte[60];
        mds.registerResource("Test/Bytes", new TestSupport.TestResource() {
            @Override
            public MdsResponse get(Uri uri, String contract) {
                return new MdsResponse(200, bytes);
            }
        });
        mds.get("suunto://Test/Bytes", null, recorder);
        awaitEvents(3);
        // 60 bytes encode to 80 Base64 characters, more than the 76-character line of MIME
        // encoders, yet the expected value has no line break.
        assertEquals("success {\"ByteStream\":\"" + java.util.Base64.getEncoder().encodeToString(bytes) + "\"}",
                recorder.events.get(2));
        mds.unregisterResource("Test/Bytes");
    }

    @Test
    public void unregisteringTwiceBeforeItRunsLeavesLaterRequestsAnswered() throws Exception {
        final CountDownLatch entered = new CountDownLatch(1);
        // entered signals that the resource is inside get, and release lets it return, so the
        // first request stays in flight while both unregisters are queued.
        final CountDownLatch release = new CountDownLatch(1);
        mds.registerResource("Test/Slow", new TestSupport.TestResource() {
            @Override
            public MdsResponse get(Uri uri, String contract) {
                entered.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException exception) {
                    throw new IllegalStateException(exception);
                }
                return new MdsResponse(200, "{}");
            }
        });
        mds.get("suunto://Test/Slow", null, recorder);
        assertTrue(entered.await(10, TimeUnit.SECONDS));
        mds.unregisterResource("Test/Slow");
        // Only one of the two unregisters still finds a location; the other completes without
        // sending a delete and does not stall the queue.
        mds.unregisterResource("Test/Slow");
        release.countDown();
        mds.get("suunto://Test/Slow", null, recorder);
        awaitEvents(2);
        // The 404 after the slow reply shows both unregisters finished and the queue kept serving
        // requests.
        assertEquals("error Failed status: 404, reason: Not Found", recorder.events.get(1));
    }

    @Test
    public void sendNotificationReachesTheResourcesSubscribers() throws Exception {
        mds.registerResource("Test/Notifier", new TestSupport.TestResource() {
            @Override
            public MdsResponse subscribe(Uri uri, String contract) {
                return new MdsResponse(200, "{}");
            }

            @Override
            public MdsResponse put(Uri uri, String contract) {
                // Accepting subscribe lets the subscription succeed, and accepting put lets the
                // notification succeed, since a notification is sent as a PUT.
                return new MdsResponse(200, "{}");
            }
        });
        Recorder notifications = new Recorder();
        MdsSubscription subscription = mds.subscribe(Mds.URI_EVENTLISTENER, "{\"Uri\": \"Test/Notifier\"}", notifications);
        // The subscriber receives the notification's contract under Body.
        mds.sendNotification("suunto://Test/Notifier", "{\"Count\": 7}", recorder);
        await("notification", () -> !notifications.events.isEmpty());
        assertTrue(notifications.events.get(0), notifications.events.get(0).contains("\"Body\":{\"Count\":7}"));
        subscription.unsubscribe();
    }

    @Test
    public void loggerReachesTheAndroidLogAtTheThresholdOnly() {
        Logger.setPipeToOSLoggingEnabled(true);
        Logger.d("Tag", "debug %d", 1);
        Logger.i("Tag", "info %d", 2);
        Logger.e("Tag", "error");
        // Two entries: debug is below the threshold, while info and error pass, all under the tag
        // MDS.
        assertEquals(2, ShadowLog.getLogsForTag("MDS").size());
        // The caller's tag goes in parentheses, and the format arguments are applied: "info %d"
        // with 2 gives "(Tag)info 2".
        assertEquals("(Tag)info 2", ShadowLog.getLogsForTag("MDS").get(0).msg);
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("MDS").get(1).type);
    }
}
