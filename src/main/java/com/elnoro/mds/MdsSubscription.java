/*
 * Handle returned by a subscribe call; unsubscribe() ends that subscription.
 */
package com.elnoro.mds;

public interface MdsSubscription {

  void unsubscribe();
}
