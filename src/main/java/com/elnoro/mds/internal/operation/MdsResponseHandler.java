package com.elnoro.mds.internal.operation;

import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsHeader;

/**
 * Receives the reply to a request, stored under the request's task id.
 */
interface MdsResponseHandler {
    void onResponse(MdsHeader header, String data);

    void onError(MdsException error);
}
