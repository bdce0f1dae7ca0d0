/*
 * Streams the SAADC readings of the first connected device while a switch is on, showing the
 * newest four values as text, plotting them as four colored lines and collecting them as CSV rows
 * in memory. Turning the switch on checks storage permission, opens a timestamped .csv file under
 * the Skisense folder of external storage and subscribes through the MDS event listener; each
 * notification is parsed with Gson into AdcModel. Turning it off, whether by the user, an error, a
 * failed open or onDestroy, ends the subscription and writes the whole buffer to the file in one
 * go. Every stop goes through setChecked(false), so the off branch is the one place that cleans
 * up.
 */
package com.elnoro.mds.sampleapp.example_app_using_mds_api.atomic;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.ColorRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;

import com.google.gson.Gson;
import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.elnoro.mds.Mds;
import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsNotificationListener;
import com.elnoro.mds.MdsSubscription;
import com.elnoro.mds.internal.connectivity.ElnoroConnectedDevices;
import com.elnoro.mds.sampleapp.R;
import com.elnoro.mds.sampleapp.example_app_using_mds_api.FormatHelper;
import com.elnoro.mds.sampleapp.example_app_using_mds_api.logs.LogsManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class AdcSensorActivity extends AppCompatActivity {

    /**
     * Every subscription goes to this MDS URI; the device serial and resource path travel in the
     * JSON contract built by FormatHelper, not in the URI.
     */
    public static final String URI_EVENTLISTENER = "suunto://MDS/EventListener";

    private static final String TAG = AdcSensorActivity.class.getSimpleName();

    /**
     * Resource path on the sensor that the subscription contract names.
     */
    private final String ADC_PATH = "Component/SAADC";

    @BindView(R.id.connected_device_name_textView)
    TextView mConnectedDeviceNameTextView;

    @BindView(R.id.connected_device_swVersion_textView)
    TextView mConnectedDeviceSwVersionTextView;

    @BindView(R.id.x_axis_textView)
    TextView mHeelAxisTextView;

    @BindView(R.id.y_axis_textView)
    TextView mShinAxisTextView;

    @BindView(R.id.z_axis_textView)
    TextView mCalfAxisTextView;

    @BindView(R.id.spinner)
    TextView mMtb1AxisTextView;

    @BindView(R.id.graphView)
    GraphView mGraphView;

    @BindView(R.id.switchSubscription)
    SwitchCompat mSwitchSubscription;

    private MdsSubscription mdsSubscription;

    /**
     * One series per reading; the colors given in setUpGraphView must match the text colors set in
     * onCreate so the labels read as a legend.
     */
    private LineGraphSeries mtb1Series = new LineGraphSeries<>();
    private LineGraphSeries heelSeries = new LineGraphSeries<>();
    private LineGraphSeries shinSeries = new LineGraphSeries<>();
    private LineGraphSeries calfSeries = new LineGraphSeries<>();

    /**
     * Open only between a successful switch-on and the next switch-off, and null otherwise, which
     * the off branch checks before writing.
     */
    private FileOutputStream mStream;
    /**
     * Whole CSV content for the current recording: a header row, then one row per sample, written
     * out only when the switch turns off.
     */
    private StringBuilder mStringBuilder;

    private LogsManager mLogsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_angular_velocity);

        ButterKnife.bind(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("ADC");
        }

        // Index 0 is the first connected device; the subscription below also uses index 0, so both
        // refer to the same sensor.
        mConnectedDeviceNameTextView
                .setText("Serial: " + ElnoroConnectedDevices.getConnectedDevice(0).getSerial());

        mConnectedDeviceSwVersionTextView
                .setText("Sw version: " + ElnoroConnectedDevices.getConnectedDevice(0).getSwVersion());

        setUpGraphView();

        mLogsManager = new LogsManager(this);

        // Text colors repeat the series colors so each label matches its line.
        mMtb1AxisTextView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        mHeelAxisTextView.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
        mShinAxisTextView.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
        mCalfAxisTextView.setTextColor(getResources().getColor(android.R.color.holo_orange_dark));
    }

    @OnCheckedChanged(R.id.switchSubscription)
    public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // Unchecking here re-enters this method with isChecked false; with no subscription and
            // no stream open, that pass does nothing.
            if (!mLogsManager.checkRuntimeWriteExternalStoragePermission(this, AdcSensorActivity.this)) {
                buttonView.setChecked(false);
                return;
            }
            final File externalDirectory = Environment.getExternalStorageDirectory();
            final File appDirectory = new File(externalDirectory, "Skisense");
            // The file name is built by LogsManager from the prefix AdcSensor, with the .csv
            // extension added here.
            final File logFile = new File(appDirectory, mLogsManager.createLogTitle("AdcSensor") + ".csv");

            // create file and file outputstream
            try {
                if (!appDirectory.exists()) {
                    boolean status = appDirectory.mkdirs();
                    Log.e(TAG, "appDirectory created: " + status);
                }

                if (!logFile.exists()) {
                    boolean status = logFile.createNewFile();
                    Log.e(TAG, "logFile.createNewFile() created: " + status);
                }
                // FileOutputStream opens without append, so an existing file of the same name is
                // truncated; if any step above throws, mStream stays null and the check below
                // stops.
                mStream = new FileOutputStream(logFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Without a log file the rows would be lost, so the switch goes back off unsubscribed.
            if (mStream == null) {
                Toast.makeText(this, "Could not open " + logFile, Toast.LENGTH_SHORT).show();
                buttonView.setChecked(false);
                return;
            }

            // initiate StringBuilder for data storage
            mStringBuilder = new StringBuilder();
            // Header order is Timestamp, Mtb1, Calf, Heel, Shin, which differs from the field
            // order in AdcModel; the row appends below follow this same order, so change both
            // together.
            mStringBuilder.append("Timestamp").append(",");
            mStringBuilder.append("Mtb1").append(",");
            mStringBuilder.append("Calf").append(",");
            mStringBuilder.append("Heel").append(",");
            mStringBuilder.append("Shin").append("\n");

            // The subscription is kept so unSubscribe can end it; a new Mds instance is built for
            // this call.
            mdsSubscription = Mds.builder().build(this).subscribe(URI_EVENTLISTENER,
                    FormatHelper.formatContractToJson(
                            ElnoroConnectedDevices.getConnectedDevice(0).getSerial(), ADC_PATH),
                    new MdsNotificationListener() {
                        @Override
                        public void onNotification(String data) {
                            Log.d(TAG, "onSuccess(): " + data);
                            // A Body of null, for example from a message without the Body key,
                            // skips the whole notification.
                            final AdcModel adcModel = new Gson().fromJson(data, AdcModel.class);
                            if (adcModel.getBody() != null) {
                                // A notification may carry several samples; the labels end up
                                // showing the last one.
                                for (AdcModel.AdcSingleModel model : adcModel.getBody().getAdcSingleModels()) {
                                    mMtb1AxisTextView.setText(
                                            String.format(Locale.getDefault(), "mtb1: %.6f", model.getMtb1()));
                                    mHeelAxisTextView.setText(
                                            String.format(Locale.getDefault(), "heel: %.6f", model.getHeel()));
                                    mShinAxisTextView.setText(
                                            String.format(Locale.getDefault(), "shin: %.6f", model.getShin()));
                                    mCalfAxisTextView.setText(
                                            String.format(Locale.getDefault(), "calf: %.6f", model.getCalf()));

                                    // update StringBuilder
                                    mStringBuilder.append(adcModel.getBody().getTimestamp()).append(",");
                                    mStringBuilder.append(model.getMtb1()).append(",");
                                    mStringBuilder.append(model.getCalf()).append(",");
                                    mStringBuilder.append(model.getHeel()).append(",");
                                    mStringBuilder.append(model.getShin()).append("\n");
                                    // Every sample of one notification is plotted at the same x
                                    // value, the Body timestamp; an IllegalArgumentException from
                                    // GraphView is only logged, so the CSV row is kept even when a
                                    // point is not drawn.
                                    try {
                                        // 200 is the point limit for each series; only the last
                                        // three calls pass true for scrolling to the end.
                                        mtb1Series.appendData(new DataPoint(adcModel.getBody().getTimestamp(),
                                                model.getMtb1()), false, 200);
                                        heelSeries.appendData(new DataPoint(adcModel.getBody().getTimestamp(),
                                                model.getHeel()), true, 200);
                                        shinSeries.appendData(new DataPoint(adcModel.getBody().getTimestamp(),
                                                model.getShin()), true, 200);
                                        calfSeries.appendData(new DataPoint(adcModel.getBody().getTimestamp(),
                                                model.getCalf()), true, 200);
                                    } catch (IllegalArgumentException e) {
                                        Log.e(TAG, "GraphView error ", e);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(MdsException error) {
                            Log.e(TAG, "onError(): ", error);
                            Toast.makeText(AdcSensorActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                            // Turning the switch off here runs the off branch, which ends the
                            // subscription and writes what was collected so far.
                            buttonView.setChecked(false);
                        }
                    }
            );
        } else {
            // unSubscribe does nothing when no subscription exists, so this branch can also run
            // after a failed switch-on.
            unSubscribe();
            // the stream is missing when the switch is reset before a log file was opened
            if (mStream != null) {
                try {
                    // The whole CSV is held in memory until here. It is encoded with the platform
                    // default charset. The stream is closed even when the write fails.
                    try {
                        mStream.write(mStringBuilder.toString().getBytes());
                    } finally {
                        mStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                // Clearing the field makes any later off pass skip the write and close.
                mStream = null;
            }
        }
    }

    /**
     * Leaving the screen with the switch on ends the stream as switching off does.
     */
    @Override
    protected void onDestroy() {
        // setChecked only notifies the listener when the state changes, so this runs the off
        // branch only if recording is still on.
        mSwitchSubscription.setChecked(false);
        super.onDestroy();
    }

    /**
     * Nulling the field after unsubscribing makes repeated calls do nothing.
     */
    private void unSubscribe() {
        // Unsubscribe
        if (mdsSubscription != null) {
            mdsSubscription.unsubscribe();
            mdsSubscription = null;
        }
    }

    private void setUpGraphView() {
        // set up graphView
        mGraphView.addSeries(mtb1Series);
        mGraphView.addSeries(heelSeries);
        mGraphView.addSeries(shinSeries);
        mGraphView.addSeries(calfSeries);

        mtb1Series.setDrawAsPath(true);
        heelSeries.setDrawAsPath(true);
        shinSeries.setDrawAsPath(true);
        calfSeries.setDrawAsPath(true);

        // The x range is fixed at 0 to 10000 in timestamp units; x labels are blanked below while
        // y labels keep the default format.
        mGraphView.getViewport().setXAxisBoundsManual(true);
        mGraphView.getViewport().setMinX(0);
        mGraphView.getViewport().setMaxX(10000);
        mGraphView.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
            @Override
            public String formatLabel(double value, boolean isValueX) {
                if (isValueX) {
                    return "";
                } else {
                    return super.formatLabel(value, isValueX);
                }
            }
        });

        setSeriesColor(android.R.color.holo_red_dark, mtb1Series);
        setSeriesColor(android.R.color.holo_green_dark, heelSeries);
        setSeriesColor(android.R.color.holo_blue_dark, shinSeries);
        setSeriesColor(android.R.color.holo_orange_dark, calfSeries);
    }

    /**
     * Builds a 5-pixel stroke paint in the given color resource and hands it to the series,
     * replacing its default line paint.
     */
    private void setSeriesColor(@ColorRes int colorRes, LineGraphSeries series) {
        int color = getResources().getColor(colorRes);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
        paint.setColor(color);
        series.setCustomPaint(paint);
    }
}
