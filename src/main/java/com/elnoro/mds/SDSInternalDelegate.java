package com.elnoro.mds;

import android.support.annotation.NonNull;

/**
 * Delegate interface passed to setDelegate
 *
 */
public interface SDSInternalDelegate {

  /**
   * Type codes passed as cmdtype to SDSInternalCallback by the native library. The numbers must
   * match the ones it sends.
   */
  static final int SDS_POST = 0;    // 0x0
  static final int SDS_GET = 1;     // 0x1
  static final int SDS_PUT = 2;     // 0x2
  static final int SDS_DEL = 3;     // 0x3
  static final int SDS_RESPONSE = 4;// 0x4

  /**
   * SDSInternalCallback() called by sds2 library
   * @param tid TransactionID
   * @param cmdtype Type-code for command (SDS_POST, SDS_GET, SDS_PUT, SDS_DEL or SDS_RESPONSE)
   * @param uri Uri that was called
   * @param content Content of request
   */

  void SDSInternalCallback(int tid, int cmdtype, String uri, byte[] content);

  @NonNull String MdsResourceCallback(int tid, int method, String path, byte[] jsonPayload);
  @NonNull
  String WbResourceCallback(int tid, int method, String path, byte[] jsonPayload);

  }
