/*
 * Starts a subscription by posting to the URI. Before any response, it derives a location from the
 * URI and task id, presets it on the subscription and registers the notification handler there, so
 * notifications arriving early already find a handler. The response or error is then forwarded to
 * MdsSubscriptionImpl, which confirms or replaces that location.
 */
package com.elnoro.mds.internal.operation;

import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsHeader;

class MdsSubscribeOperation extends MdsOperation<Void> implements MdsResponseHandler {
    private final String uri;
    private final String contract;
    private final boolean waitResponse;
    private final MdsSubscriptionImpl mdsSubscription;
    private final MdsNotificationHandler notificationHandler;

    MdsSubscribeOperation(String uri,
                          String contract,
                          boolean waitResponse,
                          MdsSubscriptionImpl mdsSubscription,
                          MdsNotificationHandler notificationHandler,
                          MdsOperationHandler mdsOperationHandler) {
        super(mdsOperationHandler);

        this.uri = uri;
        this.contract = contract;
        this.waitResponse = waitResponse;

        this.mdsSubscription = mdsSubscription;
        this.notificationHandler = notificationHandler;
    }

    @Override
    protected void protectedRun() throws Throwable {
        // doPost is used because the task id it returns is needed for the location.
        int taskId = this.mdsOperationHandler.doPost(this.uri, this.contract, this);
        String location = this.generateLocation(this.uri, taskId);
        this.mdsSubscription.setLocation(location);
        this.mdsOperationHandler.putMdsNotificationHandler(location, this.notificationHandler);

        // In non-blocking mode the queue is released before the response arrives.
        if (!this.waitResponse) {
            this.onCompleted();
        }
    }

    @Override
    public void onResponse(MdsHeader header, String data) {
        if (this.waitResponse) {
            this.onCompleted();
        }
        this.mdsSubscription.onResponse(header, data);
    }

    @Override
    public void onError(MdsException error) {
        this.mdsSubscription.onError(error);
        super.onError(error);
    }

    /**
     * Strips the scheme prefix, ensures a trailing slash and appends the task id; for example, the
     * prefix followed by "dev/path" with task id 7 gives "dev/path/7", and "dev/path/" with 3
     * gives "dev/path/3".
     */
    private String generateLocation(String uri, int taskId) {
        if (uri.startsWith(MdsOperationHandler.SCHEME_PREFIX)) {
            uri = uri.substring(MdsOperationHandler.SCHEME_PREFIX.length());
        }
        uri += !uri.endsWith("/") ? "/" : "";
        return uri + taskId;
    }
}
