/*
 * Holds one process-wide listener in a static field; setBleConnectionMonitorListener replaces it,
 * so whoever reads the field can report connects and disconnects of an RxBleDevice.
 */
package com.elnoro.mds.sampleapp.example_app_using_mds_api;

import com.polidea.rxandroidble.RxBleDevice;

public class BleConnectionMonitor {

    public static IBleConnectionMonitor iBleConnectionMonitor;

    public interface IBleConnectionMonitor {

        void onConnect(RxBleDevice bleDevice);

        void onDisconnect(RxBleDevice bleDevice);
    }

    public static void setBleConnectionMonitorListener(IBleConnectionMonitor bleConnectionMonitorListener){
        iBleConnectionMonitor = bleConnectionMonitorListener;
    }
}
