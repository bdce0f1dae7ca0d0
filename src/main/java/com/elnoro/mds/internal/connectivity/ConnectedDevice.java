package com.elnoro.mds.internal.connectivity;

/**
 * A device that MDS has connected, with its serial and software version.
 */
public class ConnectedDevice {

    private final String serial;
    private final String swVersion;

    public ConnectedDevice(String serial, String swVersion) {
        this.serial = serial;
        this.swVersion = swVersion;
    }

    public String getSerial() {
        return serial;
    }

    public String getSwVersion() {
        return swVersion;
    }
}
