/*
 * Queued operation that sends a delete to the subscription's location, prefixed with the handler's
 * scheme, using the empty contract and no reply handler. It then completes at once, so the queue
 * moves on without waiting for any reply.
 */
package com.elnoro.mds.internal.operation;

/**
 * Ends a subscription by deleting its location. No reply is awaited.
 */
class MdsUnsubscribeOperation extends MdsOperation<Void> {
    private final String location;

    MdsUnsubscribeOperation(String location, MdsOperationHandler mdsOperationHandler) {
        super(mdsOperationHandler);
        this.location = location;
    }

    @Override
    protected void protectedRun() throws Throwable {
        this.mdsOperationHandler.doDel(MdsOperationHandler.SCHEME_PREFIX + this.location, MdsOperationHandler.EMPTY_CONTRACT, null);
        this.onCompleted();
    }
}
