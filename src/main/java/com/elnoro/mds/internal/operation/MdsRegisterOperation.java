/*
 * Queued operation that asks the operation handler to register a resource descriptor and passes
 * itself as the reply handler. On a 2xx reply, it stores the descriptor, the location from the
 * header and the resource with the handler, then completes. A failed status becomes an
 * MdsException. Each error goes to the resource first, then to the queue operation's own error
 * handling.
 */
package com.elnoro.mds.internal.operation;

import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsHeader;
import com.elnoro.mds.MdsResource;

import java.util.Locale;

/**
 * Registers a resource and, once the reply gives its location, routes requests on that location
 * to it.
 */
class MdsRegisterOperation extends MdsOperation<Void> implements MdsResponseHandler {
    /**
     * For example, status 404 with reason Not Found gives "Failed status: 404, reason: Not Found".
     */
    private static final String FAILURE_MESSAGE = "Failed status: %d, reason: %s";

    private final String descriptor;
    private final MdsResource resource;

    MdsRegisterOperation(String descriptor, MdsOperationHandler mdsOperationHandler, MdsResource resource) {
        super(mdsOperationHandler);
        this.descriptor = descriptor;
        this.resource = resource;
    }

    @Override
    protected void protectedRun() throws Throwable {
        this.mdsOperationHandler.doRegisterWbResource(this.descriptor, this);
    }

    @Override
    public void onResponse(MdsHeader header, String data) {
        if (header.isSuccess()) {
            this.mdsOperationHandler.addMdsResource(this.descriptor, header.getLocation(), this.resource);
            this.onCompleted();
        } else {
            // Locale.ENGLISH keeps the digits of the status the same whatever the device locale.
            this.onError(new MdsException(String.format(Locale.ENGLISH, FAILURE_MESSAGE, header.getStatus(), header.getReason())));
        }
    }

    @Override
    public void onError(MdsException error) {
        this.resource.onError(error);
        super.onError(error);
    }
}
