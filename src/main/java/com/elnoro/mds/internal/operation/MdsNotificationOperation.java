package com.elnoro.mds.internal.operation;

import com.elnoro.mds.MdsResponseListener;

/**
 * A notification is a PUT of the contract on the uri, which its subscribers receive.
 */
class MdsNotificationOperation extends MdsRestOperation {
    MdsNotificationOperation(String uri,
                             String contract,
                             MdsResponseListener listener,
                             boolean waitResponse,
                             MdsOperationHandler mdsOperationHandler) {
        super(OperationType.PUT, uri, contract, listener, waitResponse, mdsOperationHandler);
    }
}
