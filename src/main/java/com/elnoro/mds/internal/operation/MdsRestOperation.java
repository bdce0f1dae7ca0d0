/*
 * Carries one GET, PUT, POST or DELETE request. Run calls the matching doX with this object as the
 * response handler. In non-blocking mode the operation completes right after the wrapper call; in
 * blocking mode it completes only when the response arrives. The listener is reached only through
 * Runnables posted to the operation handler's Handler, so its callbacks run on that Handler's
 * thread and not on a queue thread.
 */
package com.elnoro.mds.internal.operation;

import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsHeader;
import com.elnoro.mds.MdsResponseListener;

import java.util.Locale;

class MdsRestOperation extends MdsOperation<Void> implements MdsResponseHandler {
    /**
     * For example, status 404 with reason "Not Found" formats as "Failed status: 404, reason: Not
     * Found".
     */
    private static final String FAILURE_MESSAGE = "Failed status: %d, reason: %s";

    private final OperationType type;
    private final String uri;
    private final String contract;
    private final MdsResponseListener listener;
    private final boolean waitResponse;

    MdsRestOperation(OperationType type,
                     String uri,
                     String contract,
                     MdsResponseListener listener,
                     boolean waitResponse,
                     MdsOperationHandler mdsOperationHandler) {
        super(mdsOperationHandler);
        this.type = type;
        this.uri = uri;
        this.contract = contract;
        this.listener = listener;
        this.waitResponse = waitResponse;
    }

    @Override
    protected void protectedRun() throws Throwable {
        switch (this.type) {
            case GET:
                mdsOperationHandler.doGet(this.uri, this.contract, this);
                break;
            case PUT:
                mdsOperationHandler.doPut(this.uri, this.contract, this);
                break;
            case POST:
                mdsOperationHandler.doPost(this.uri, this.contract, this);
                break;
            case DELETE:
                mdsOperationHandler.doDel(this.uri, this.contract, this);
                break;
        }

        // Without waiting, the queue can move on immediately, and the response is still delivered
        // later through onResponse.
        if (!this.waitResponse) {
            this.onCompleted();
        }
    }

    @Override
    public void onResponse(MdsHeader header, final String data) {
        if (header.isSuccess()) {
            this.mdsOperationHandler.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(data);
                }
            });

            // Completion happens here only in blocking mode, since otherwise protectedRun already
            // completed the operation.
            if (this.waitResponse) {
                this.onCompleted();
            }
        } else {
            String error = String.format(Locale.ENGLISH, FAILURE_MESSAGE, header.getStatus(), header.getReason());
            // A non-success status goes through onError, so the listener gets an MdsException
            // carrying the status and reason.
            this.onError(new MdsException(error));
        }
    }

    @Override
    public void onError(final MdsException error) {
        this.mdsOperationHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });

        super.onError(error);
    }

    enum OperationType {
        GET,
        PUT,
        POST,
        DELETE
    }
}
