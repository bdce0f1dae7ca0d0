package com.elnoro.mds;

import android.net.Uri;

/**
 * A resource hosted on the phone. Each request on its location reaches the method of its type,
 * and the returned MdsResponse answers it.
 */
public interface MdsResource {

  MdsResponse get(Uri uri, String contract);

  MdsResponse put(Uri uri, String contract);

  MdsResponse put(Uri uri, byte[] data, long offset, long totalLength);

  MdsResponse post(Uri uri, String contract);

  MdsResponse delete(Uri uri, String contract);

  MdsResponse subscribe(Uri uri, String contract);

  MdsResponse unsubscribe(Uri uri, String contract);

  void onError(MdsException error);
}
