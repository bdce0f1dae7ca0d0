package com.elnoro.mds.internal.operation;

import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsHeader;
import com.elnoro.mds.MdsResource;

/**
 * Deletes a registered resource's location; the queue moves on once the reply arrives.
 */
class MdsUnregisterOperation extends MdsOperation<Void> implements MdsResponseHandler {
    private final String descriptor;
    private final MdsResource resource;

    MdsUnregisterOperation(String descriptor, MdsOperationHandler mdsOperationHandler, MdsResource resource) {
        super(mdsOperationHandler);
        this.descriptor = descriptor;
        this.resource = resource;
    }

    @Override
    protected void protectedRun() throws Throwable {
        // Already unregistered: no delete is sent and no reply comes, so nothing to wait for.
        if (!this.mdsOperationHandler.resourceLocations.containsKey(this.descriptor)) {
            this.onCompleted();
            return;
        }
        this.mdsOperationHandler.doUnregisterResource(this.descriptor, this);
    }

    @Override
    public void onResponse(MdsHeader header, String data) {
        this.onCompleted();
    }

    @Override
    public void onError(MdsException error) {
        this.resource.onError(error);
        super.onError(error);
    }
}
