/*
 * Drives MainActivity through its UI and provides helpers the screen tests reuse. connect types an
 * address and clicks connect. connected also waits until the calibration button is enabled. open
 * clicks a launcher button and builds the screen from the intent MainActivity started. text reads
 * a TextView. The test checks that a good address shows the serial and enables both screen
 * buttons, and that an empty address shows an "Error: " status and leaves them disabled.
 */
package com.elnoro.mds.sampleapp.example_app_using_mds_api;

import static com.elnoro.mds.TestSupport.await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.elnoro.mds.Mds;
import com.elnoro.mds.TestSupport;
import com.elnoro.mds.sampleapp.R;
import com.elnoro.mds.stubs.SensorStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Types the sensor's address into the launcher and connects, as a user does.
     */
    public static MainActivity connect(String address) {
        // setup takes the activity through create, start and resume, as the system would before
        // the user types.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.address_editText)).setText(address);
        activity.findViewById(R.id.connect_button).performClick();
        return activity;
    }

    public static MainActivity connected(SensorStandIn sensor) throws Exception {
        MainActivity activity = connect(sensor.address);
        // An enabled calibration button is taken as the sign that the connection finished.
        await("connection", () -> activity.findViewById(R.id.calibration_button).isEnabled());
        return activity;
    }

    /**
     * Opens a screen through its launcher button.
     */
    public static <T extends Activity> T open(MainActivity main, int button, Class<T> screen) {
        main.findViewById(button).performClick();
        // The click only records the intent. Building the screen from that intent hands it
        // whatever extras MainActivity put there.
        return Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String status(MainActivity activity) {
        return text(activity, R.id.status_textView);
    }

    @Test
    public void connectShowsTheSerialAndEnablesTheScreens() throws Exception {
        SensorStandIn sensor = TestSupport.newSensor();
        MainActivity activity = connect(sensor.address);
        await("the serial", () -> status(activity).contains(sensor.serial));
        assertTrue(activity.findViewById(R.id.calibration_button).isEnabled());
        assertTrue(activity.findViewById(R.id.adc_button).isEnabled());
        // Disconnects before the second part so this sensor does not stay in the connected list.
        TestSupport.disconnect(Mds.builder().build(activity), sensor);

        // An empty address should fail and leave both buttons off.
        MainActivity failed = connect("");
        await("an error", () -> status(failed).startsWith("Error: "));
        assertFalse(failed.findViewById(R.id.calibration_button).isEnabled());
        assertFalse(failed.findViewById(R.id.adc_button).isEnabled());
    }
}
