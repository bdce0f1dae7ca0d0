/*
 * Sample start screen. The connect button builds the MDS instance and connects to the typed
 * address, and each listener callback writes its stage into the status text. The calibration and
 * ADC buttons are enabled when the connection completes and disabled again on disconnect.
 */
package com.elnoro.mds.sampleapp.example_app_using_mds_api;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elnoro.mds.Mds;
import com.elnoro.mds.MdsConnectionListener;
import com.elnoro.mds.MdsException;
import com.elnoro.mds.sampleapp.R;
import com.elnoro.mds.sampleapp.example_app_using_mds_api.atomic.AdcSensorActivity;
import com.elnoro.mds.sampleapp.example_app_using_mds_api.atomic.CalibrationActivity;

/**
 * Connects the sensor whose BLE address is typed in, then opens the calibration and ADC screens.
 */
public class MainActivity extends AppCompatActivity {

    @BindView(R.id.address_editText)
    EditText mAddressEditText;

    @BindView(R.id.status_textView)
    TextView mStatusTextView;

    @BindView(R.id.calibration_button)
    Button mCalibrationButton;

    @BindView(R.id.adc_button)
    Button mAdcButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The @BindView fields are filled here, after the layout is set; before this point they
        // are null.
        ButterKnife.bind(this);
    }

    @OnClick(R.id.connect_button)
    public void onConnectClicked() {
        mStatusTextView.setText("Connecting...");
        // build() hands back the shared instance, as the tests assert, so building on each click
        // does not start a new one.
        Mds.builder().build(this).connect(mAddressEditText.getText().toString(), new MdsConnectionListener() {
            @Override
            public void onConnect(String macAddress) {
                // Only the BLE link is up at this point; the screens stay disabled until
                // onConnectionComplete reports the serial.
                mStatusTextView.setText("BLE connected: " + macAddress);
            }

            @Override
            public void onConnectionComplete(String macAddress, String serial) {
                mStatusTextView.setText("Connected: " + serial);
                // The serial has arrived, so the screens that need a connected device become
                // usable.
                setScreensEnabled(true);
            }

            @Override
            public void onError(MdsException error) {
                // An error changes only the text and leaves the buttons as they were.
                mStatusTextView.setText("Error: " + error.getMessage());
            }

            @Override
            public void onDisconnect(String macAddress) {
                mStatusTextView.setText("Disconnected: " + macAddress);
                // Disabled again so those screens cannot be opened without a connection.
                setScreensEnabled(false);
            }
        });
    }

    @OnClick(R.id.calibration_button)
    public void onCalibrationClicked() {
        startActivity(new Intent(this, CalibrationActivity.class));
    }

    @OnClick(R.id.adc_button)
    public void onAdcClicked() {
        startActivity(new Intent(this, AdcSensorActivity.class));
    }

    private void setScreensEnabled(boolean enabled) {
        mCalibrationButton.setEnabled(enabled);
        mAdcButton.setEnabled(enabled);
    }
}
