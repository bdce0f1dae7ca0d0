package com.elnoro.mds.sampleapp.example_app_using_mds_api;

/**
 * This interface is provided to simplify onCreate, onDestroy, onPause, onResume Activity lifecycle
 */
public interface BasePresenter {

    /**
     * Each method mirrors the Activity lifecycle callback of the same name.
     */
    void onCreate();

    void onDestroy();

    void onPause();

    void onResume();
}
