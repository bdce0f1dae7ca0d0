/*
 * Exercises AdcSensorActivity with a connected SensorStandIn. Each Mds.put of a sample to the
 * sensor's /Component/SAADC resource is followed by the subscribed screen showing it in four
 * labels and a graph. When the subscription ends, the screen writes the samples to a CSV in the
 * Skisense folder of external storage. The tests cover switching off, leaving the screen while
 * subscribed, and switching on without storage permission or with the log folder blocked.
 */
package com.elnoro.mds.sampleapp.example_app_using_mds_api.atomic;

import static com.elnoro.mds.TestSupport.await;
import static com.elnoro.mds.sampleapp.example_app_using_mds_api.MainActivityTest.open;
import static com.elnoro.mds.sampleapp.example_app_using_mds_api.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.support.v7.widget.SwitchCompat;

import com.elnoro.mds.Mds;
import com.elnoro.mds.TestSupport;
import com.elnoro.mds.sampleapp.R;
import com.elnoro.mds.sampleapp.example_app_using_mds_api.MainActivity;
import com.elnoro.mds.sampleapp.example_app_using_mds_api.MainActivityTest;
import com.elnoro.mds.stubs.SensorStandIn;
import com.jjoe64.graphview.GraphView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdcSensorActivityTest {

    @Test
    public void subscriptionUpdatesTheLabelsAndSwitchingOffWritesTheCsv() throws Exception {
        // Without this permission the switch will not stay on, as the last test shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SensorStandIn sensor = TestSupport.newSensor();
        MainActivity main = MainActivityTest.connected(sensor);
        AdcSensorActivity activity = open(main, R.id.adc_button, AdcSensorActivity.class);
        SwitchCompat subscription = activity.findViewById(R.id.switchSubscription);
        // Turning the switch on is what starts the subscription.
        subscription.setChecked(true);

        Mds mds = Mds.builder().build(main);
        String uri = "suunto://" + sensor.serial + "/Component/SAADC";
        mds.put(uri, "{\"Timestamp\": 100, \"ArrayADC\": [{\"Mtb1\": 1, \"Heel\": 2, \"Shin\": 3, \"Calf\": 4}]}", new TestSupport.Recorder());
        mds.put(uri, "{\"Timestamp\": 200, \"ArrayADC\": [{\"Mtb1\": 5, \"Heel\": 6, \"Shin\": 7, \"Calf\": 8.5}]}", new TestSupport.Recorder());
        // The calf label changes only when the second sample has landed, so it is the one to wait
        // on; the other labels are then read directly. Values show six decimals, so 8.5 appears as
        // "calf: 8.500000".
        await("second sample", () -> text(activity, R.id.z_axis_textView).equals("calf: 8.500000"));
        // mtb1 is shown in the view with id spinner.
        assertEquals("mtb1: 5.000000", text(activity, R.id.spinner));
        assertEquals("heel: 6.000000", text(activity, R.id.x_axis_textView));
        assertEquals("shin: 7.000000", text(activity, R.id.y_axis_textView));
        // One series per channel: mtb1, heel, shin and calf.
        assertEquals(4, ((GraphView) activity.findViewById(R.id.graphView)).getSeries().size());

        // The file is read right after this with no wait, so switching off must write the CSV
        // before it returns.
        subscription.setChecked(false);
        File[] logs = new File(Environment.getExternalStorageDirectory(), "Skisense").listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName(), logs[0].getName().startsWith("AdcSensor") && logs[0].getName().endsWith(".csv"));
        List<String> rows = Files.readAllLines(logs[0].toPath());
        // Columns run Mtb1, Calf, Heel, Shin, which is not the order of the labels. For example,
        // row "100,1.0,4.0,2.0,3.0" is timestamp 100, Mtb1 1, Calf 4, Heel 2, Shin 3, with each
        // value written as a double.
        assertEquals("Timestamp,Mtb1,Calf,Heel,Shin", rows.get(0));
        assertEquals("100,1.0,4.0,2.0,3.0", rows.get(1));
        assertEquals("200,5.0,8.5,6.0,7.0", rows.get(2));
        TestSupport.disconnect(mds, sensor);
    }

    @Test
    public void leavingTheScreenWhileStreamingUnsubscribesAndWritesTheCsv() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SensorStandIn sensor = TestSupport.newSensor();
        MainActivity main = MainActivityTest.connected(sensor);
        main.findViewById(R.id.adc_button).performClick();
        ActivityController<AdcSensorActivity> screen =
                Robolectric.buildActivity(AdcSensorActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        ((SwitchCompat) screen.get().findViewById(R.id.switchSubscription)).setChecked(true);

        Mds mds = Mds.builder().build(main);
        String uri = "suunto://" + sensor.serial + "/Component/SAADC";
        mds.put(uri, "{\"Timestamp\": 100, \"ArrayADC\": [{\"Mtb1\": 1, \"Heel\": 2, \"Shin\": 3, \"Calf\": 4}]}", new TestSupport.Recorder());
        await("sample", () -> text(screen.get(), R.id.spinner).equals("mtb1: 1.000000"));
        // Tears the screen down with the switch still on. The CSV is read at once, so the teardown
        // itself must write it.
        screen.pause().stop().destroy();
        File[] logs = new File(Environment.getExternalStorageDirectory(), "Skisense").listFiles();
        assertEquals("100,1.0,4.0,2.0,3.0", Files.readAllLines(logs[0].toPath()).get(1));

        TestSupport.Recorder recorder = new TestSupport.Recorder();
        // A put after the screen is gone is still answered, which the recorder sees.
        mds.put(uri, "{\"Timestamp\": 200, \"ArrayADC\": [{\"Mtb1\": 5, \"Heel\": 6, \"Shin\": 7, \"Calf\": 8}]}", recorder);
        // Waiting for the put's answer gives any sample it triggers time to arrive before the
        // label is checked.
        await("put", () -> !recorder.events.isEmpty());
        // The label still holds the first sample, so nothing reached the destroyed screen.
        assertEquals("mtb1: 1.000000", text(screen.get(), R.id.spinner));
        TestSupport.disconnect(mds, sensor);
    }

    @Test
    public void switchingOnWithoutStoragePermissionOrLogFileSubscribesNothing() throws Exception {
        SensorStandIn sensor = TestSupport.newSensor();
        MainActivity main = MainActivityTest.connected(sensor);
        AdcSensorActivity activity = open(main, R.id.adc_button, AdcSensorActivity.class);
        SwitchCompat subscription = activity.findViewById(R.id.switchSubscription);
        subscription.setChecked(true);
        // With no storage permission, the switch goes straight back off.
        assertFalse(subscription.isChecked());

        // with the permission but no log folder to be had, the switch goes back off with a notice
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Environment.getExternalStorageDirectory().mkdirs();
        // A plain file named Skisense now occupies the log folder's place. createNewFile returning
        // true shows nothing was there before.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Skisense").createNewFile());
        subscription.setChecked(true);
        assertFalse(subscription.isChecked());
        // The notice names what could not be opened, so only its start is fixed.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not open "));

        TestSupport.Recorder recorder = new TestSupport.Recorder();
        Mds mds = Mds.builder().build(main);
        mds.put("suunto://" + sensor.serial + "/Component/SAADC",
                "{\"Timestamp\": 1, \"ArrayADC\": [{\"Mtb1\": 1, \"Heel\": 2, \"Shin\": 3, \"Calf\": 4}]}", recorder);
        await("put", () -> !recorder.events.isEmpty());
        // The label stays empty because no subscription was made, so the sample never reached the
        // screen.
        assertEquals("", text(activity, R.id.spinner));
        TestSupport.disconnect(mds, sensor);
    }
}
