/*
 * Client-facing subscription handle that keeps a three-state lifecycle (waiting for the response,
 * subscribed, unsubscribed) in an AtomicInteger. compareAndSet lets exactly one side send the
 * remote unsubscribe when the user's unsubscribe and the subscribe response race. It receives the
 * subscribe response or error from MdsSubscribeOperation and installs the notification handler at
 * the confirmed location. Each public exit path also removes the handler from the operation
 * handler's map.
 */
package com.elnoro.mds.internal.operation;

import android.support.annotation.NonNull;
import android.util.Log;

import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsHeader;
import com.elnoro.mds.MdsSubscription;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

class MdsSubscriptionImpl implements MdsSubscription, MdsResponseHandler {
    private static final String TAG = "MdsSubscriptionImpl";
    private static final String ERROR_MSG_FORMAT = "Failed status: %d, reason: %s";
    /**
     * The state values only ever move forward, from WAITING to SUBSCRIBED or UNSUBSCRIBED, and
     * from SUBSCRIBED to UNSUBSCRIBED.
     */
    private static final int WAITING = 0;
    private static final int SUBSCRIBED = 1;
    private static final int UNSUBSCRIBED = 2;

    private final MdsNotificationHandler handler;
    private final MdsOperationHandler mdsOperationHandler;
    private final AtomicInteger state;

    /**
     * Stays null until the subscribe operation runs, then holds the preset location until a
     * success response replaces it with the header's location.
     */
    private String location;

    MdsSubscriptionImpl(@NonNull MdsNotificationHandler handler,
                        @NonNull MdsOperationHandler mdsOperationHandler) {
        this.handler = handler;
        this.mdsOperationHandler = mdsOperationHandler;
        this.state = new AtomicInteger(WAITING);
    }

    // Called from MdsSubscribeOperation to preset the subscription location
    void setLocation(String location) {
        this.location = location;
    }

    // Also called from finalize()
    @Override
    public void unsubscribe() {
        // WAITING to UNSUBSCRIBED sends nothing remotely, because the later success response will
        // see the changed state and cancel. SUBSCRIBED to UNSUBSCRIBED sends the remote
        // unsubscribe. When the state is already UNSUBSCRIBED, no remote call is made, so repeated
        // calls, including the one from finalize, are harmless.
        if (!this.state.compareAndSet(WAITING, UNSUBSCRIBED)) {
            if(this.state.compareAndSet(SUBSCRIBED, UNSUBSCRIBED)) {
                this.mdsOperationHandler.unsubscribe(this.location);
            }
        }
        this.mdsOperationHandler.removeMdsNotificationHandler(this.location);
    }

    // Called from MdsSubscribeOperation
    @Override
    public void onResponse(MdsHeader header, String data) {
        if (header.isSuccess()) {
            if (this.state.compareAndSet(WAITING, SUBSCRIBED)) {
                // A mismatch is only logged; the header's location always wins below.
                if (this.location != null && !this.location.equals(header.getLocation())) {
                    Log.e(TAG, "Preset location does not match with Header!");
                }
                this.location = header.getLocation();
                this.mdsOperationHandler.putMdsNotificationHandler(this.location, this.handler);
            } else {
                this.mdsOperationHandler.unsubscribe(header.getLocation());
                this.state.set(UNSUBSCRIBED);
            }
        } else {
            String error = String.format(Locale.ENGLISH, ERROR_MSG_FORMAT, header.getStatus(), header.getReason());
            this.onError(new MdsException(error));
        }
    }

    @Override
    public void onError(MdsException error) {
        // The error reaches the handler only when this call performs a state change; a handle
        // already unsubscribed swallows it.
        if(this.state.compareAndSet(WAITING, UNSUBSCRIBED)) {
            this.handler.onError(error);
        } else if (this.state.compareAndSet(SUBSCRIBED, UNSUBSCRIBED)) {
            this.mdsOperationHandler.removeMdsNotificationHandler(this.location);
            this.mdsOperationHandler.unsubscribe(this.location);
            this.handler.onError(error);
        }

        // Runs whatever the state, so the notification handler never survives an error.
        this.mdsOperationHandler.removeMdsNotificationHandler(this.location);
    }

    @Override
    public void finalize() throws Throwable {
        this.unsubscribe();
        super.finalize();
    }
}
