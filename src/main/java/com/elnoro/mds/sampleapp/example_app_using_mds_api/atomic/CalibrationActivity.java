/*
 * Shows the stored calibration data of the first connected device on a button press. The press
 * issues one MDS GET on the device's /Misc/SkiSense/CalibrationData resource, Gson parses the
 * reply into CalibrationModel, and the four sensor entries fill twelve text views with their X, Y
 * and Z values. Nothing is kept between presses; each press requests and displays fresh values,
 * and a failed request only logs and shows a toast.
 */
package com.elnoro.mds.sampleapp.example_app_using_mds_api.atomic;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.elnoro.mds.Mds;
import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsResponseListener;
import com.elnoro.mds.internal.connectivity.ElnoroConnectedDevices;
import com.elnoro.mds.sampleapp.R;

import java.util.Locale;

/**
 * Each press of the get button replaces the twelve shown values; nothing here writes calibration
 * back to the device.
 */
public class CalibrationActivity extends AppCompatActivity {

    private final String TAG = CalibrationActivity.class.getSimpleName();

    private final String CALIBRATION_DATA_PATH = "/Misc/SkiSense/CalibrationData";

    @BindView(R.id.connected_device_name_textView)
    TextView mConnectedDeviceNameTextView;

    @BindView(R.id.connected_device_swVersion_textView)
    TextView mConnectedDeviceSwVersionTextView;

    /**
     * The bound ids do not follow the field names; each field shows the value its name gives,
     * whatever its id.
     */
    @BindView(R.id.dfu_file_size_tv)
    Button mGetButton;

    @BindView(R.id.dfu_file_size_value_tv)
    TextView mMtb1X;

    @BindView(R.id.dfu_file_status_value_tv)
    TextView mMtb1Y;

    @BindView(R.id.dfu_select_file_btn)
    TextView mMtb1Z;

    @BindView(R.id.dfu_file_status_tv)
    TextView mHeelX;

    @BindView(R.id.dfu_file_name_value_tv)
    TextView mHeelY;

    @BindView(R.id.dfu_file_type_value_tv)
    TextView mHeelZ;

    @BindView(R.id.dfu_device_firmware_update_tv)
    TextView mShinX;

    @BindView(R.id.dfu_upload_btn)
    TextView mShinY;

    @BindView(R.id.dfu_uploading_tv)
    TextView mShinZ;

    @BindView(R.id.dfu_uploading_percent_tv)
    TextView mCalfX;

    @BindView(R.id.dfu_select_device_btn)
    TextView mCalfY;

    @BindView(R.id.dfu_selectedFile_containerLl)
    TextView mCalfZ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain every id bound above, or ButterKnife.bind fails.
        setContentView(R.layout.activity_ecg);

        ButterKnife.bind(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Calibration");
        }

        // Index 0 is the first connected device; the GET below targets the same index.
        mConnectedDeviceNameTextView.setText(
                "Serial: " + ElnoroConnectedDevices.getConnectedDevice(0).getSerial());

        mConnectedDeviceSwVersionTextView
                .setText("Sw version: " + ElnoroConnectedDevices.getConnectedDevice(0).getSwVersion());
    }

    /**
     * The button can be pressed again; each press sends a new request and overwrites the shown
     * values.
     */
    @OnClick(R.id.dfu_file_size_tv)
        public void onViewClicked() {
        // Get and parse calibration values
        Mds.builder().build(this).get(
                "suunto://" + ElnoroConnectedDevices.getConnectedDevice(0).getSerial() + CALIBRATION_DATA_PATH,
                null, new MdsResponseListener() {
                    @Override
                    public void onSuccess(String data) {
                        // Parsed fresh on every reply; Log.d prints the whole model through its
                        // toString.
                        CalibrationModel calibrationModel = new Gson().fromJson(data, CalibrationModel.class);
                        Log.d(TAG, "onSuccess: CalibrationModel: " + calibrationModel.toString());
                        // The list must hold at least four entries; its index order is heel 0,
                        // mtb1 1, shin 2, calf 3, not the order in which the views are filled.
                        if (calibrationModel.getContent().getCalibrationSensorModels() != null) {
                            try {
                                // mtb1 values
                                final CalibrationModel.CalibrationSensorModel mtb1CalibrationSensorModel =
                                        calibrationModel.getContent().getCalibrationSensorModels().get(1);

                                // Six decimals in the default locale, so 1.5 shows as 1.500000, or
                                // as 1,500000 where the comma is the decimal mark.
                                mMtb1X.setText(String.format(Locale.getDefault(), "%.6f",
                                        mtb1CalibrationSensorModel.getCalibrationSensorModel().getX()));
                                mMtb1Y.setText(String.format(Locale.getDefault(), "%.6f",
                                        mtb1CalibrationSensorModel.getCalibrationSensorModel().getY()));
                                mMtb1Z.setText(String.format(Locale.getDefault(), "%.6f",
                                        mtb1CalibrationSensorModel.getCalibrationSensorModel().getZ()));

                                // heel values
                                final CalibrationModel.CalibrationSensorModel heelCalibrationSensorModel =
                                        calibrationModel.getContent().getCalibrationSensorModels().get(0);

                                mHeelX.setText(String.format(Locale.getDefault(), "%.6f",
                                        heelCalibrationSensorModel.getCalibrationSensorModel().getX()));
                                mHeelY.setText(String.format(Locale.getDefault(), "%.6f",
                                        heelCalibrationSensorModel.getCalibrationSensorModel().getY()));
                                mHeelZ.setText(String.format(Locale.getDefault(), "%.6f",
                                        heelCalibrationSensorModel.getCalibrationSensorModel().getZ()));

                                // shin values
                                final CalibrationModel.CalibrationSensorModel shinCalibrationSensorModel =
                                        calibrationModel.getContent().getCalibrationSensorModels().get(2);

                                mShinX.setText(String.format(Locale.getDefault(), "%.6f",
                                        shinCalibrationSensorModel.getCalibrationSensorModel().getX()));
                                mShinY.setText(String.format(Locale.getDefault(), "%.6f",
                                        shinCalibrationSensorModel.getCalibrationSensorModel().getY()));
                                mShinZ.setText(String.format(Locale.getDefault(), "%.6f",
                                        shinCalibrationSensorModel.getCalibrationSensorModel().getZ()));

                                // calf values
                                final CalibrationModel.CalibrationSensorModel calfCalibrationSensorModel =
                                        calibrationModel.getContent().getCalibrationSensorModels().get(3);

                                mCalfX.setText(String.format(Locale.getDefault(), "%.6f",
                                        calfCalibrationSensorModel.getCalibrationSensorModel().getX()));
                                mCalfY.setText(String.format(Locale.getDefault(), "%.6f",
                                        calfCalibrationSensorModel.getCalibrationSensorModel().getY()));
                                mCalfZ.setText(String.format(Locale.getDefault(), "%.6f",
                                        calfCalibrationSensorModel.getCalibrationSensorModel().getZ()));
                            } catch (Exception e) {
                                // Any exception, for example from a list with fewer than four
                                // entries, lands here; views already set before the failure keep
                                // their new values.
                                Log.e(TAG, "ERROR: Couldn't get item from CalibrationData");
                            }
                        } else {
                            // A reply whose sensor list is null leaves every view unchanged.
                            Log.e(TAG, "Couldn't parse: " + data);
                        }
                    }

                    // Called instead of onSuccess when the GET fails.
                    @Override
                    public void onError(MdsException e) {
                        Log.e(TAG, "onError: ", e);
                        // The toast uses the long duration, and the views keep what they showed
                        // before.
                        Toast.makeText(CalibrationActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }
}
