package com.elnoro.mds.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnoro.mds.sampleapp.example_app_using_mds_api.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Stand-in for the app's host: Robolectric runs the sample app here. It switches on a sensor
 * stand-in (-Dsensor.address, -Dsensor.serial, -Dsensor.sw), launches the launcher activity and
 * prints what its screen shows. Not in the default test run:
 * mvn -q test -Dtest=SampleAppStart
 */
@RunWith(RobolectricTestRunner.class)
public class SampleAppStart {

    @Test
    public void start() {
        SensorStandIn sensor = new SensorStandIn(System.getProperty("sensor.address", "00:11:22:33:44:55"),
                System.getProperty("sensor.serial", "123456789"), System.getProperty("sensor.sw", "1.0.0"));
        sensor.switchOn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Sensor stand-in on at " + sensor.address + ", serial " + sensor.serial);
        System.out.println("Screen of " + activity.getTitle() + ":");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            TextView textView = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + " [" + textView.getText() + "]"
                    + (textView.getHint() != null ? " hint: " + textView.getHint() : "")
                    + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
