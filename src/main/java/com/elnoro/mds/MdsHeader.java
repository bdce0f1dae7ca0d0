/*
 * Immutable header of a response, built by fromJsonString from a JSON object and read through
 * getters, with isSuccess testing for a 2xx status.
 */
package com.elnoro.mds;

import org.json.JSONException;
import org.json.JSONObject;

public class MdsHeader {

  private final int status;
  private final String uri;
  private final String reason;
  private final int contentLength;
  private final String contentType;
  private final String location;
  /**
   * Stays 0 when the header JSON has no TaskId key.
   */
  private final long taskId;

  MdsHeader(int status, String uri, String reason, int contentLength, String contentType, String location, long taskId) {
    this.status = status;
    this.uri = uri;
    this.reason = reason;
    this.contentLength = contentLength;
    this.contentType = contentType;
    this.location = location;
    this.taskId = taskId;
  }

  public int getStatus() {
    return status;
  }

  public String getUri() {
    return uri;
  }

  public String getReason() {
    return reason;
  }

  public int getContentLength() {
    return contentLength;
  }

  public String getContentType() {
    return contentType;
  }

  public String getLocation() {
    return location;
  }

  public long getTaskId() {return taskId; }

  /**
   * Integer division keeps the hundreds digit: 204 / 100 = 2 succeeds, 302 / 100 = 3 fails, and
   * the default -1 gives 0 and fails.
   */
  public boolean isSuccess(){
    return (status / 100) == 2;
  }

  @Override
  public String toString() {
    return "SdsHeader{" +
        "status=" + status +
        ", uri='" + uri + '\'' +
        ", reason='" + reason + '\'' +
        ", contentLength=" + contentLength +
        ", contentType='" + contentType + '\'' +
        ", location='" + location + '\'' +
        ", taskId=" + taskId +
        '}';
  }

  /**
   * Absent keys don't fail: Status becomes -1, Content-Length and TaskId become 0, and the text
   * fields take optString's default; only text that is not a JSON object fails, rethrown as an
   * unchecked MdsException.
   */
  public static MdsHeader fromJsonString(String headerString) {
    try {
      JSONObject headerObject = new JSONObject(headerString);
      int status = headerObject.optInt("Status", -1);
      String uri = headerObject.optString("Uri");
      String reason = headerObject.optString("Reason");
      int contentLength = headerObject.optInt("Content-Length");
      String contentType = headerObject.optString("Content-Type");
      String location = headerObject.optString("Location");
      long taskId = headerObject.optLong("TaskId");
      return new MdsHeader(status, uri, reason, contentLength, contentType, location, taskId);
    } catch (JSONException e) {
      throw new MdsException(e);
    }
  }
}
