/*
 * Delivers a queued subscription notification. The location is the header's location, or its URI
 * when the location is null or empty, and the payload goes to the notification handler registered
 * there. When no handler is registered, the location is unsubscribed so that unwanted
 * notifications stop. On failure, the handler is told and removed and the location unsubscribed
 * before the base error handling runs.
 */
package com.elnoro.mds.internal.operation;

import android.support.annotation.Nullable;
import android.util.Log;

import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsHeader;

class MdsPutOperation extends MdsResponseOperationBase<Void> {
    private static final String TAG = MdsPutOperation.class.getSimpleName();

    MdsPutOperation(int taskId,
                    String header,
                    byte[] data,
                    MdsOperationHandler mdsOperationHandler) {
        super(taskId, header, data, mdsOperationHandler);
    }

    @Override
    protected void protectedRun() throws Throwable {
        MdsHeader header = this.getMdsHeader();
        String location = header.getLocation();
        if (location == null || location.isEmpty()) {
            location = header.getUri();
        }
        MdsNotificationHandler handler = this.mdsOperationHandler.getNotificationHandler(location);
        if (handler != null) {
            handler.onNotification(this.getData());
        } else {
            // A notification with no local handler has no consumer, so the remote subscription is
            // cancelled instead of being left open.
            this.mdsOperationHandler.unsubscribe(location);
        }

        this.onCompleted();
    }

    @Override
    protected void onError(@Nullable Throwable throwable) {
        try {
            MdsHeader header = this.getMdsHeader();
            String location = header.getLocation();
            if (location == null || location.isEmpty()) {
                location = header.getUri();
            }

            MdsNotificationHandler handler = this.mdsOperationHandler.getNotificationHandler(location);
            if (handler != null) {
                handler.onError(MdsException.from(throwable));
            }

            this.mdsOperationHandler.removeMdsNotificationHandler(location);
            this.mdsOperationHandler.unsubscribe(location);
        } catch (Exception e) {
            Log.e(TAG, "Could not parse header of MdsPutOperation", e);
        }

        super.onError(throwable);
    }
}
