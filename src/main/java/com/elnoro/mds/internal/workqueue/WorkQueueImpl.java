package com.elnoro.mds.internal.workqueue;

import android.util.Log;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;

/**
 * Runs queued operations one at a time on a single background thread.
 */
public class WorkQueueImpl implements WorkQueue {

    private static final String TAG = WorkQueueImpl.class.getSimpleName();

    private BlockingDeque<QueueOperation> queue = new LinkedBlockingDeque<>();
    private Semaphore semaphore = new Semaphore(0);
    private volatile boolean stopRequested;
    private final Thread worker;

    public WorkQueueImpl() {
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!stopRequested) {
                    try {
                        QueueOperation op = queue.take();
                        op.setQueueBlockingSemaphore(semaphore);
                        runOperation(op);
                        // The semaphore starts at 0, so this waits until the operation releases it
                        // when it ends. Only then does the next take() run.
                        semaphore.acquire();
                    } catch (InterruptedException exception) {
                        Log.e(TAG, "Interrupted while processing work queue", exception);
                    }
                }
            }
        });
        worker.start();
    }

    /**
     * Overrides may run the operation elsewhere; the worker still waits for the semaphore to be
     * released.
     */
    protected void runOperation(QueueOperation op) {
        op.run();
    }

    /**
     * Add queue operation
     *
     * @param queueOperation
     */
    @Override
    public void add(QueueOperation queueOperation) {
        if (stopRequested) {
            throw new IllegalStateException("Can not add operations, queue already destroyed");
        }
        queue.add(queueOperation);
    }

    /**
     * Add queue operation to the front of the queue
     *
     * @param queueOperation
     */
    @Override
    public void addFirst(QueueOperation queueOperation) {
        if (stopRequested) {
            throw new IllegalStateException("Can not add operations, queue already destroyed");
        }
        queue.addFirst(queueOperation);
    }

    /**
     * Cancel all operations having equal tag set (equals() is used internally)
     *
     * @param tag
     */
    @Override
    public void cancel(Object tag) {
        if (tag != null) {
            // Only operations still in the deque are seen, since a running one has already been
            // taken. Cancelled operations stay queued, and when taken they release the queue at
            // once without running.
            for (QueueOperation queueOperation : queue) {
                if (tag.equals(queueOperation.getTag())) {
                    queueOperation.cancel();
                }
            }
        }
    }

    /**
     * Clean up the queue.
     */
    @Override
    public void onDestroy() {
        // Wakes a worker blocked in acquire() or take(), or about to block, so that it can see
        // stopRequested.
        stopRequested = true;
        semaphore.release();
        worker.interrupt();
    }

}
