/*
 * Request result callback: data on success, an MdsException on failure.
 */
package com.elnoro.mds;

@SuppressWarnings("WeakerAccess")
public interface MdsResponseListener {

  void onSuccess(String data);
  void onError(MdsException error);
}
