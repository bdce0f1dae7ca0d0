/*
 * Routes a queued reply to the handler stored under its task id and removes that entry, so an id
 * is answered once; on failure the same handler receives the error instead. The onCompleted(Void)
 * override removes the entry as well, and removing an id that is no longer present changes
 * nothing.
 */
package com.elnoro.mds.internal.operation;

import android.support.annotation.Nullable;

import com.elnoro.mds.MdsException;

class MdsResponseOperation extends MdsResponseOperationBase<Void> {
    MdsResponseOperation(int taskId, String header, byte[] data, MdsOperationHandler mdsOperationHandler) {
        super(taskId, header, data, mdsOperationHandler);
    }

    @Override
    protected void protectedRun() throws Throwable {
        MdsResponseHandler responseHandler = this.mdsOperationHandler.getResponseHandler(this.taskId);
        // A null handler means the request was issued without one; the reply is discarded and the
        // operation just completes.
        if (responseHandler != null) {
            responseHandler.onResponse(this.getMdsHeader(), this.getData());
            this.mdsOperationHandler.removeResponseHandler(this.taskId);
        }

        this.onCompleted();
    }

    @Override
    protected void onError(@Nullable Throwable throwable) {
        MdsResponseHandler responseHandler = this.mdsOperationHandler.getResponseHandler(this.taskId);
        if (responseHandler != null) {
            responseHandler.onError(MdsException.from(throwable));
            this.mdsOperationHandler.removeResponseHandler(this.taskId);
        }

        super.onError(throwable);
    }

    @Override
    protected void onCompleted(@Nullable Void value) {
        this.mdsOperationHandler.removeResponseHandler(this.taskId);
        super.onCompleted(value);
    }
}
