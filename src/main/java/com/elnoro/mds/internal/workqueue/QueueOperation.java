package com.elnoro.mds.internal.workqueue;

import android.os.Handler;
import android.os.Looper;
import android.os.OperationCanceledException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runnable that a work queue runs once. The queue stays blocked until releaseQueue() is called,
 * which onStop() does when the operation ends. State moves WAITING, then RUNNING_BUSY, then
 * RUNNING or STOP_PENDING, then FINISHED.
 */
public abstract class QueueOperation<T> implements Runnable {

    private static final long DEFAULT_TIMEOUT_MS = 0;

    public static final int STATE_WAITING = 0;
    public static final int STATE_RUNNING_BUSY = 1;
    public static final int STATE_RUNNING = 2;
    public static final int STATE_STOP_PENDING = 3;
    public static final int STATE_FINISHED = 4;

    private AtomicReference<Semaphore> queueBlockingSemaphore = new AtomicReference<>();
    private AtomicInteger state = new AtomicInteger(STATE_WAITING);
    private long timeout = DEFAULT_TIMEOUT_MS;
    private Handler timeoutHandler;
    private Object tag;

    @Override
    public final void run() {
        // This fails when the operation was cancelled before it started, leaving the state
        // FINISHED. In that case onStop() never ran, so the queue must be released here or the
        // worker would stay blocked.
        if (!state.compareAndSet(STATE_WAITING, STATE_RUNNING_BUSY)) {
            //Release queue to let the next item proceed
            releaseQueue();
            return;
        }

        // A timeout of 0, the default, sets no timer. The timer fires on the main looper and
        // cancels the operation with a TimeoutException.
        if (timeout > 0) {
            timeoutHandler = new Handler(Looper.getMainLooper());
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cancel(new TimeoutException("Queue operation timed out"));
                }
            }, timeout);
        }

        // Completing inside protectedRun() only marks STOP_PENDING. onStop() is deferred until
        // protectedRun() returns, so the queue is not released while it is still running.
        try {
            //start actual operation
            protectedRun();
        } catch (Throwable throwable) {
            //intercept internal errors from protectedRun()
            onError(throwable);
        }

        //If still busy, keep running; else onCompleted() or onError() was called and state is STATE_STOP_PENDING
        if (!state.compareAndSet(STATE_RUNNING_BUSY, STATE_RUNNING) &&
                state.compareAndSet(STATE_STOP_PENDING, STATE_FINISHED)) {
            //operation ended during protectedRun(), so cleanup
            onStop();
        }
    }

    public int getState() {
        return state.get();
    }

    public void cancel() {
        cancel(new OperationCanceledException("Queue operation cancelled"));
    }

    public void cancel(Throwable throwable) {
        onError(throwable);
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setQueueBlockingSemaphore(@NonNull Semaphore queueBlockingSemaphore) {
        this.queueBlockingSemaphore.set(queueBlockingSemaphore);
    }

    public void setTag(Object objTag) {
        this.tag = objTag;
    }

    public Object getTag() {
        return this.tag;
    }

    protected void protectedRun() throws Throwable {

    }

    /**
     * May be called more than once, or after a cancel. Only the first transition out of a running
     * state triggers onStop().
     */
    protected void onCompleted(@Nullable T data) {
        //Called from within implementing protectedRun() however after calling this state could become STATE_FINISHED or STATE_STOP_PENDING depending on when cancel was called. So on any cancellation thereafter do nothing.

        if (!state.compareAndSet(STATE_RUNNING_BUSY, STATE_STOP_PENDING)) {
            //If running then finish and run onStop()
            if (state.compareAndSet(STATE_RUNNING, STATE_FINISHED)) {
                onStop();
            } else if (state.compareAndSet(STATE_WAITING, STATE_FINISHED)) {
                //never started so just ignore
            }
        }
    }

    protected void onCompleted() {
        onCompleted(null);
    }

    protected void onError(@Nullable Throwable throwable) {
        //Called from within run(), protectedRun() or cancel(), so any state is possible.

        if (!state.compareAndSet(STATE_RUNNING_BUSY, STATE_STOP_PENDING)) {
            //If running then finish and run onStop()
            if (state.compareAndSet(STATE_RUNNING, STATE_FINISHED)) {
                onStop();
            } else if (state.compareAndSet(STATE_WAITING, STATE_FINISHED)) {
                //never started so just ignore
            }
        }
    }

    /**
     * Overrides must call super; otherwise the queue stays blocked and the timeout stays posted.
     */
    protected void onStop() {
        releaseQueue();
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    protected void releaseQueue() {
        //Clear the reference so the semaphore is released only once
        Semaphore semaphore = queueBlockingSemaphore.getAndSet(null);
        if (semaphore != null) {
            //Signal the Semaphore to release a thread.
            semaphore.release();
        }
    }
}
