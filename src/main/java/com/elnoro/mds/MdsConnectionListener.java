/*
 * Receives connection events for one device: link up, completion with its serial, errors and
 * disconnect.
 */
package com.elnoro.mds;

public interface MdsConnectionListener {

  void onConnect(String macAddress);

  void onConnectionComplete(String macAddress, String serial);

  void onError(MdsException error);

  void onDisconnect(String macAddress);
}
