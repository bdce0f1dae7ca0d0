/*
 * Static registry of connected devices, shared across threads through concurrent collections. A
 * map keyed by MAC address holds RxBleDevice objects; BleManager adds one when a link comes up and
 * removes it when the link ends. A separate list holds ConnectedDevice entries in the order they
 * were added, read by position and removed by serial.
 */
package com.elnoro.mds.internal.connectivity;

import com.polidea.rxandroidble.RxBleDevice;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The devices connected over BLE, by MAC address, and those MDS has connected, in connection
 * order.
 */
public final class ElnoroConnectedDevices {

    /**
     * Keyed by address, so adding the same device again replaces the earlier entry.
     */
    private static final Map<String, RxBleDevice> rxBleDevices = new ConcurrentHashMap<>();
    private static final List<ConnectedDevice> connectedDevices = new CopyOnWriteArrayList<>();

    private ElnoroConnectedDevices() {
    }

    /**
     * Returns null when no device with that address is connected.
     */
    public static RxBleDevice getConnectedRxDevice(String macAddress) {
        return rxBleDevices.get(macAddress);
    }

    /**
     * The index follows insertion order; an index out of range, e.g. 0 on an empty list, throws
     * IndexOutOfBoundsException.
     */
    public static ConnectedDevice getConnectedDevice(int index) {
        return connectedDevices.get(index);
    }

    static void addRxDevice(RxBleDevice rxBleDevice) {
        rxBleDevices.put(rxBleDevice.getMacAddress(), rxBleDevice);
    }

    static void removeRxDevice(String macAddress) {
        rxBleDevices.remove(macAddress);
    }

    public static void addConnectedDevice(ConnectedDevice connectedDevice) {
        connectedDevices.add(connectedDevice);
    }

    /**
     * Every entry with that serial is removed. Looping over a CopyOnWriteArrayList reads a
     * snapshot, so removing inside the loop does not throw.
     */
    public static void removeConnectedDevice(String serial) {
        for (ConnectedDevice connectedDevice : connectedDevices) {
            if (connectedDevice.getSerial().equals(serial)) {
                connectedDevices.remove(connectedDevice);
            }
        }
    }
}
