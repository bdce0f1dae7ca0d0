/*
 * Receives subscription notifications as string data, or an error in their place.
 */
package com.elnoro.mds;

public interface MdsNotificationListener {

  void onNotification(String data);

  void onError(MdsException error);
}
