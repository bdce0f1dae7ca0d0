package com.elnoro.mds.sampleapp.example_app_using_mds_api.logs;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogsManager {

    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    public LogsManager(Context context) {
    }

    /**
     * Returns true when the permission is granted. Otherwise it is requested and false is returned.
     */
    public boolean checkRuntimeWriteExternalStoragePermission(Context context, Activity activity) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
        return false;
    }

    /**
     * The name followed by the local date and time, usable as a file name.
     */
    public String createLogTitle(String name) {
        return name + "_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
    }
}
