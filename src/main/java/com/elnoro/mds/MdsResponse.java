package com.elnoro.mds;

import android.util.Base64;

public class MdsResponse {

  private final int statusCode;
  private final String body;

  public MdsResponse(int statusCode, String body) {
    this.statusCode = statusCode;
    this.body = body;
  }

  public MdsResponse(int statusCode, byte[] stream) {
    this.statusCode = statusCode;
    this.body = makeStreamBody(stream);
  }

  int getStatusCode() {
    return statusCode;
  }

  String getBody() {
    return body;
  }

  /**
   * body is inserted unquoted, so it must already be JSON text.
   */
  public String toJsonString() {
    return "{\"Status\": " + statusCode + ", \"Body\":" + body + "}";
  }

  /**
   * Binary payloads are sent as a Base64 string under the ByteStream key, on one line so that
   * toJsonString can embed them.
   */
  private String makeStreamBody(byte[] stream) {
    String streamEncoded =  Base64.encodeToString(stream, Base64.NO_WRAP);
    return "{\"ByteStream\": \""+ streamEncoded +"\"}";
  }

}
