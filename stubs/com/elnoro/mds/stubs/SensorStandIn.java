package com.elnoro.mds.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the sensor, a device that is not rebuilt here: a BLE peripheral that accepts
 * connections through Robolectric's Bluetooth shadows, and a store of resources under its serial.
 */
public class SensorStandIn {

    public final String address;
    public final String serial;
    final String swVersion;
    // Touched only on the core's thread.
    private final Map<String, Object> values = new HashMap<>();

    public SensorStandIn(String address, String serial, String swVersion) {
        this.address = address;
        this.serial = serial;
        this.swVersion = swVersion;
    }

    /**
     * Enables the Bluetooth adapter, lets the peripheral accept GATT connections and tells the
     * core the sensor exists.
     */
    public void switchOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        final BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(device)
                .simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
        MdsCore.INSTANCE.addSensor(this);
    }

    /**
     * PUT and POST keep the contract as the path's value and send it to the path's subscribers.
     */
    MdsCore.Reply handle(int method, String path, String contract) throws JSONException {
        if (method == MdsCore.GET) {
            Object value = values.get(path);
            return value == null ? new MdsCore.Reply(404, null) : new MdsCore.Reply(200, new JSONObject().put("Content", value));
        }
        if (method == MdsCore.DEL) {
            values.remove(path);
        } else {
            Object value = MdsCore.json(contract);
            values.put(path, value);
            MdsCore.INSTANCE.event(serial + "/" + path, MdsCore.methodName(method), value);
        }
        return new MdsCore.Reply(200, null);
    }
}
