package com.elnoro.mds.sampleapp.example_app_using_mds_api;

public class FormatHelper {

    /**
     * Gives the EventListener contract for a path on a device, e.g. {"Uri": "<serial>/<path>"}.
     */
    public static String formatContractToJson(String serial, String path) {
        return "{\"Uri\": \"" + serial + "/" + path + "\"}";
    }
}
