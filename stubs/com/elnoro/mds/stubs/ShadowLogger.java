package com.elnoro.mds.stubs;

import android.util.Log;

import com.elnoro.mds.Logger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the native methods of Logger: the core's log, with its threshold taken from the
 * system property mds.logLevel (default 2, INFO).
 */
@Implements(Logger.class)
public class ShadowLogger {

    static final List<String> LINES = new CopyOnWriteArrayList<>();
    private static volatile boolean pipeToOSLogging;

    @Implementation
    protected static void setPipeToOSLoggingEnabled(boolean isEnabled) {
        pipeToOSLogging = isEnabled;
    }

    @Implementation
    protected static int getKompostiLogLevel() {
        return Integer.getInteger("mds.logLevel", 2);
    }

    @Implementation
    protected static void logMessage(int level, String message) {
        LINES.add(message);
        if (pipeToOSLogging) {
            Log.println(level == 0 ? Log.VERBOSE : level == 1 ? Log.DEBUG : level == 2 ? Log.INFO : Log.ERROR, "MDS", message);
        }
    }
}
