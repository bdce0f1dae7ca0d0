/*
 * Holds queued operations at either end, cancels them by tag and is torn down by onDestroy.
 */
package com.elnoro.mds.internal.workqueue;

public interface WorkQueue {

    void add(QueueOperation queueOperation);

    void addFirst(QueueOperation queueOperation);

    void cancel(Object tag);

    void onDestroy();
}
