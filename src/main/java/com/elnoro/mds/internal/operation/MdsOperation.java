package com.elnoro.mds.internal.operation;

import com.elnoro.mds.internal.workqueue.QueueOperation;

/**
 * A queue operation that works through the handler that queued it.
 */
abstract class MdsOperation<T> extends QueueOperation<T> {
    final MdsOperationHandler mdsOperationHandler;

    MdsOperation(MdsOperationHandler mdsOperationHandler) {
        this.mdsOperationHandler = mdsOperationHandler;
    }
}
