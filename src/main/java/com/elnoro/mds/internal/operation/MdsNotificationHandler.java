/*
 * Each method returns as soon as it has posted a Runnable, and the listener runs later on the
 * Handler's looper. Notifications and errors share that one queue, so the listener gets them in
 * the order the calls were made.
 */
package com.elnoro.mds.internal.operation;

import android.os.Handler;

import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsNotificationListener;

/**
 * Posts notifications and errors to the listener on the response Handler's thread.
 */
class MdsNotificationHandler {
    /**
     * Its looper sets the thread that listener calls run on.
     */
    private final Handler handler;
    private final MdsNotificationListener listener;

    MdsNotificationHandler(Handler handler, MdsNotificationListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    void onNotification(final String data) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onNotification(data);
            }
        });
    }

    void onError(final MdsException error) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }
}
