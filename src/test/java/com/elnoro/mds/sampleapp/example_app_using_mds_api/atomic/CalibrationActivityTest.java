/*
 * Checks CalibrationActivity. Calibration data for four sensors is put to the connected sensor's
 * /Misc/SkiSense/CalibrationData through Mds before the screen opens. A click on dfu_file_size_tv
 * then makes the screen fill twelve views with each sensor's X, Y and Z. The second test puts no
 * data first, so the click ends in a toast carrying the failure's status and reason.
 */
package com.elnoro.mds.sampleapp.example_app_using_mds_api.atomic;

import static com.elnoro.mds.TestSupport.await;
import static com.elnoro.mds.sampleapp.example_app_using_mds_api.MainActivityTest.open;
import static com.elnoro.mds.sampleapp.example_app_using_mds_api.MainActivityTest.text;
import static org.junit.Assert.assertEquals;


import com.elnoro.mds.Mds;
import com.elnoro.mds.TestSupport;
import com.elnoro.mds.sampleapp.R;
import com.elnoro.mds.sampleapp.example_app_using_mds_api.MainActivity;
import com.elnoro.mds.sampleapp.example_app_using_mds_api.MainActivityTest;
import com.elnoro.mds.stubs.SensorStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CalibrationActivityTest {

    // The screen shows mtb1 from index 1, heel from 0, shin from 2 and calf from 3.
    private static final int[] VIEWS = {
            R.id.dfu_file_status_tv, R.id.dfu_file_name_value_tv, R.id.dfu_file_type_value_tv,
            R.id.dfu_file_size_value_tv, R.id.dfu_file_status_value_tv, R.id.dfu_select_file_btn,
            R.id.dfu_device_firmware_update_tv, R.id.dfu_upload_btn, R.id.dfu_uploading_tv,
            R.id.dfu_uploading_percent_tv, R.id.dfu_select_device_btn, R.id.dfu_selectedFile_containerLl};

    @Test
    public void getFillsTheTwelveValuesInTheScreensOrder() throws Exception {
        SensorStandIn sensor = TestSupport.newSensor();
        StringBuilder sensors = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            // Sensor i gets X = i.5, Y = i.25 and Z = -i.75; for example, i = 2 gives 2.5, 2.25
            // and -2.75. The comma is left out before the first entry to keep the JSON array
            // valid.
            sensors.append(i == 0 ? "" : ",").append(String.format("{\"Calibration\": {\"X\": %d.5, \"Y\": %d.25, \"Z\": -%d.75}}", i, i, i));
        }
        MainActivity main = MainActivityTest.connected(sensor);
        Mds mds = Mds.builder().build(main);
        mds.put("suunto://" + sensor.serial + "/Misc/SkiSense/CalibrationData", "{\"Sensors\": [" + sensors + "]}", new TestSupport.Recorder());
        CalibrationActivity activity = open(main, R.id.calibration_button, CalibrationActivity.class);
        // The screen shows the serial it received from MainActivity.
        assertEquals("Serial: " + sensor.serial, text(activity, R.id.connected_device_name_textView));
        activity.findViewById(R.id.dfu_file_size_tv).performClick();
        // The last view in VIEWS is waited on as the sign that all twelve have been filled.
        await("values", () -> !text(activity, R.id.dfu_selectedFile_containerLl).isEmpty());
        for (int view = 0; view < 12; view++) {
            // Each sensor fills three consecutive views. For example, view 7 has index 7 / 3 = 2
            // and position 7 % 3 = 1, so it must read Y, "2.250000".
            int index = view / 3;
            String x = index + ".500000", y = index + ".250000", z = "-" + index + ".750000";
            assertEquals("view " + view, new String[]{x, y, z}[view % 3], text(activity, VIEWS[view]));
        }
        TestSupport.disconnect(mds, sensor);
    }

    @Test
    public void getWithoutCalibrationDataToastsTheFailure() throws Exception {
        SensorStandIn sensor = TestSupport.newSensor();
        CalibrationActivity activity = open(MainActivityTest.connected(sensor), R.id.calibration_button, CalibrationActivity.class);
        activity.findViewById(R.id.dfu_file_size_tv).performClick();
        await("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        // A fresh sensor has had no calibration data put to it, so the GET fails with 404 and the
        // toast shows that status and its reason.
        assertEquals("Failed status: 404, reason: Not Found", ShadowToast.getTextOfLatestToast());
        // Any Mds built from a context will do for disconnecting, so one is built from the
        // calibration screen.
        TestSupport.disconnect(Mds.builder().build(activity), sensor);
    }
}
