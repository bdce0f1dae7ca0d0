/*
 * Turns a call-type code and a JSON request body into an immutable request. The request holds a
 * type, a target URI, and one of three payloads: a JSON contract string, one decoded chunk of
 * stream data, or an error message. parse is the only entry point, and each private constructor
 * fills one of these shapes and sets unused fields to "", null or zero. Callers should check
 * getRequestType first to know which getters carry meaning. Any exception thrown while parsing is
 * caught and returned as an ERROR instance instead of reaching the caller.
 */
package com.elnoro.mds.internal.operation;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;

import com.elnoro.mds.SDSInternalDelegate;

import org.json.JSONObject;

class WbResourceRequestBody {

    private static final String TAG = WbResourceRequestBody.class.getSimpleName();

    private static final String CONTRACT_FIELD_CONTENT = "Content";
    private static final String CONTRACT_FIELD_SUBSCRIPTION = "Subscription";
    private static final String CONTRACT_FIELD_UNSUBSCRIPTION = "Unsubscription";
    private static final String CONTRACT_FIELD_STREAM_CONTENT = "Stream";
    private static final String CONTRACT_FIELD_STREAM_TRANSMITTED = "Transmitted";
    private static final String CONTRACT_FIELD_STREAM_LENGTH = "Length";

    /**
     * ERROR marks a body that could not be turned into a request; only getError is meaningful
     * then.
     */
    enum RequestType {
        GET,
        PUT,
        POST,
        DEL,
        SUBSCRIBE,
        UNSUBSCRIBE,
        PUT_STREAM,

        ERROR
    }

    private final String contract;
    private final Uri requestUri;
    @NonNull
    private final RequestType requestType;
    /**
     * Non-null only for PUT_STREAM; the other shapes leave it null.
     */
    private final byte[] streamData;
    /**
     * Position of this chunk's first byte within the whole stream, derived in parse from the
     * running transmitted count.
     */
    private final long streamOffset;
    private final long streamTotalLength;
    private final String error;

    static WbResourceRequestBody parse(int callType, String bodyText) {
        try {
            JSONObject bodyObj = new JSONObject(bodyText);
            // getString throws when "Uri" is absent, so a missing field ends in the catch below as
            // ERROR; only an empty value reaches the check that follows.
            String urlStr = bodyObj.getString("Uri");
            if (urlStr.isEmpty()) {
                return new WbResourceRequestBody("Invalid request uri.");
            }
            // SDS_POST gives POST or SUBSCRIBE, SDS_GET gives GET, SDS_PUT gives PUT or PUT_STREAM,
            // and SDS_DEL gives DEL or UNSUBSCRIBE. Any other code is an error. When both fields
            // are present, "Content" is checked first and wins.
            switch (callType) {
                case SDSInternalDelegate.SDS_GET:
                    if (bodyObj.has(CONTRACT_FIELD_CONTENT)) {
                        // getJSONObject throws if the field is not a JSON object, for example a
                        // plain string, which also becomes ERROR; the contract is that object
                        // serialized back to text.
                        return new WbResourceRequestBody(RequestType.GET, Uri.parse(urlStr), bodyObj.getJSONObject(CONTRACT_FIELD_CONTENT).toString());
                    }
                    return new WbResourceRequestBody("Invalid request body.");
                case SDSInternalDelegate.SDS_PUT:
                    if (bodyObj.has(CONTRACT_FIELD_CONTENT)) {
                        return new WbResourceRequestBody(RequestType.PUT, Uri.parse(urlStr), bodyObj.getJSONObject(CONTRACT_FIELD_CONTENT).toString());
                    } else if (bodyObj.has(CONTRACT_FIELD_STREAM_CONTENT) &&
                            bodyObj.has(CONTRACT_FIELD_STREAM_TRANSMITTED) &&
                            bodyObj.has(CONTRACT_FIELD_STREAM_LENGTH)) {
                        // has() has already confirmed the field exists, but optLong still yields 0
                        // if its value cannot be read as a number.
                        long totalTransmitted = bodyObj.optLong(CONTRACT_FIELD_STREAM_TRANSMITTED);
                        // Base64.decode throws IllegalArgumentException on malformed input, which
                        // the catch turns into ERROR.
                        byte[] streamData = Base64.decode(bodyObj.optString(CONTRACT_FIELD_STREAM_CONTENT), Base64.DEFAULT);
                        // Transmitted is treated as the running total including this chunk. For
                        // example, Transmitted 3000 with a 1000-byte chunk gives offset 2000.
                        long streamOffset = totalTransmitted - streamData.length;
                        long streamTotalLength = bodyObj.optLong(CONTRACT_FIELD_STREAM_LENGTH);
                        return new WbResourceRequestBody(Uri.parse(urlStr), streamData, streamOffset, streamTotalLength);
                    }
                    return new WbResourceRequestBody("Invalid request body.");
                case SDSInternalDelegate.SDS_POST:
                    if (bodyObj.has(CONTRACT_FIELD_CONTENT)) {
                        return new WbResourceRequestBody(RequestType.POST, Uri.parse(urlStr), bodyObj.getJSONObject(CONTRACT_FIELD_CONTENT).toString());
                    } else if (bodyObj.has(CONTRACT_FIELD_SUBSCRIPTION)) {
                        return new WbResourceRequestBody(RequestType.SUBSCRIBE, Uri.parse(urlStr), bodyObj.getJSONObject(CONTRACT_FIELD_SUBSCRIPTION).toString());
                    }
                    return new WbResourceRequestBody("Invalid request body.");
                case SDSInternalDelegate.SDS_DEL:
                    if (bodyObj.has(CONTRACT_FIELD_CONTENT)) {
                        return new WbResourceRequestBody(RequestType.DEL, Uri.parse(urlStr), bodyObj.getJSONObject(CONTRACT_FIELD_CONTENT).toString());
                    } else if (bodyObj.has(CONTRACT_FIELD_UNSUBSCRIPTION)) {
                        return new WbResourceRequestBody(RequestType.UNSUBSCRIBE, Uri.parse(urlStr), bodyObj.getJSONObject(CONTRACT_FIELD_UNSUBSCRIPTION).toString());
                    }
                    return new WbResourceRequestBody("Invalid request body.");
                default:
                    return new WbResourceRequestBody("Request could not be parsed.");
            }
        } catch (Throwable throwable) {
            Log.e(TAG, "Parsing of body for resource request failed with exception", throwable);
            // The error text is the exception's message, so it can be null when the throwable
            // carries none.
            return new WbResourceRequestBody(throwable.getMessage());
        }
    }

    /**
     * Always set by one of the constructors, so this never returns null.
     */
    @NonNull
    RequestType getRequestType() {
        return requestType;
    }

    Uri getRequestUri() {
        return requestUri;
    }

    String getContract() {
        return contract;
    }

    byte[] getStreamData() {
        return streamData;
    }

    long getStreamOffset() {
        return streamOffset;
    }

    long getStreamTotalLength() {
        return streamTotalLength;
    }

    String getError() {
        return error;
    }

    /**
     * Used for GET, PUT, POST, DEL, SUBSCRIBE and UNSUBSCRIBE; an empty error string marks
     * success.
     */
    private WbResourceRequestBody(@NonNull RequestType requestType, Uri requestUri, String contract) {
        this.requestType = requestType;
        this.requestUri = requestUri;
        this.contract = contract;
        this.streamData = null;
        this.streamOffset = 0;
        this.streamTotalLength = 0;
        this.error = "";
    }

    /**
     * Stream chunks carry no contract, so it is set to "" rather than null.
     */
    private WbResourceRequestBody(Uri requestUri, byte[] streamData, long streamOffset, long streamTotalLength) {
        this.requestType = RequestType.PUT_STREAM;
        this.requestUri = requestUri;
        this.contract = "";
        this.streamData = streamData;
        this.streamOffset = streamOffset;
        this.streamTotalLength = streamTotalLength;
        this.error = "";
    }

    /**
     * The URI is null here, so callers must not read it on an ERROR request.
     */
    private WbResourceRequestBody(String error) {
        this.requestType = RequestType.ERROR;
        this.requestUri = null;
        this.contract = "";
        this.streamData = null;
        this.streamOffset = 0;
        this.streamTotalLength = 0;
        this.error = error;
    }

}
