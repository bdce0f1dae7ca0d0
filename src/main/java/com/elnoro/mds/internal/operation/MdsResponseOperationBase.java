/*
 * Holds one callback's raw task id, JSON header text and body bytes, and decodes them only on
 * demand. getMdsHeader() parses the text again on each call and throws MdsException on malformed
 * JSON. getData() decodes the body as UTF-8.
 */
package com.elnoro.mds.internal.operation;

import com.elnoro.mds.MdsHeader;

import java.nio.charset.Charset;

/**
 * A callback from the wrapper: its task id, JSON header and UTF-8 body.
 */
abstract class MdsResponseOperationBase<T> extends MdsOperation<T> {
    final int taskId;
    private final String header;
    private final byte[] data;

    MdsResponseOperationBase(int taskId, String header, byte[] data, MdsOperationHandler mdsOperationHandler) {
        super(mdsOperationHandler);
        this.taskId = taskId;
        this.header = header;
        this.data = data;
    }

    MdsHeader getMdsHeader() {
        return MdsHeader.fromJsonString(this.header);
    }

    String getData() {
        return new String(this.data, Charset.forName("UTF-8"));
    }
}
