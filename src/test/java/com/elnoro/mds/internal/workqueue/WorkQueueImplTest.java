/*
 * Checks WorkQueueImpl. Operations run one at a time in the order they were added, and the next
 * starts only once the current one completes or fails. addFirst puts an operation ahead of those
 * waiting, cancel(tag) skips only queued operations carrying that tag, and onDestroy ends an idle
 * worker thread. Each Op appends its name to the shared log and opens a latch when it runs, so
 * tests wait on latches instead of guessing delays.
 */
package com.elnoro.mds.internal.workqueue;

import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkQueueImplTest {

    private final WorkQueueImpl queue = new WorkQueueImpl();
    /**
     * Ops append from the queue's thread while the test thread reads, hence a concurrent list.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();

    /** Logs its name; "sync" completes inside protectedRun, "throw" throws, others stay running. */
    class Op extends QueueOperation<Void> {
        final String name;
        /**
         * Opened once protectedRun starts, so a test can wait until the operation has actually
         * run.
         */
        final CountDownLatch ran = new CountDownLatch(1);
        Throwable error;
        /**
         * The thread that ran the operation. The destroy test joins it.
         */
        Thread thread;

        Op(String name, Object tag) {
            this.name = name;
            setTag(tag);
        }

        @Override
        protected void protectedRun() {
            log.add(name);
            thread = Thread.currentThread();
            ran.countDown();
            // Names starting with "throw" end with an exception. The tests expect that to reach
            // onError and to leave the operation FINISHED.
            if (name.startsWith("throw")) throw new IllegalStateException();
            // Names starting with "sync" complete before protectedRun returns. Any other name
            // stays running until a test calls onCompleted.
            if (name.startsWith("sync")) onCompleted();
        }

        @Override
        protected void onError(Throwable t) {
            error = t;
            // Passes on to the base class, so its own error handling still happens after the error
            // is recorded.
            super.onError(t);
        }
    }

    private Op add(String name, Object tag) {
        Op op = new Op(name, tag);
        queue.add(op);
        return op;
    }

    private static void await(Op op) throws InterruptedException {
        // The three-second bound turns a stalled queue into a failure that names the operation.
        assertTrue(op.name, op.ran.await(3, SECONDS));
    }

    @After
    public void tearDown() {
        // Destroys the queue after every test so its worker does not carry over into the next one.
        queue.onDestroy();
    }

    @Test
    public void runsOneAtATimeInOrder() throws Exception {
        Op a = add("a", null);
        Op b = add("b", null);
        await(a);
        // While a is still running, b must not start within 300 ms. This shows that only one
        // operation runs at a time.
        assertFalse(b.ran.await(300, MILLISECONDS));
        // Completing a from a separate thread must still release the queue for b.
        new Thread(a::onCompleted).start();
        await(b);
        assertEquals(asList("a", "b"), log);
    }

    @Test
    public void addFirstGoesBeforeQueued() throws Exception {
        Op a = add("a", null);
        await(a);
        add("sync-b", null);
        Op c = add("c", null);
        // This is added while a runs and sync-b and c wait, so it must run right after a. The
        // expected order is a, sync-first, sync-b, c.
        queue.addFirst(new Op("sync-first", null));
        a.onCompleted();
        await(c);
        assertEquals(asList("a", "sync-first", "sync-b", "c"), log);
    }

    @Test
    public void cancelSkipsOnlyQueuedOpsWithTag() throws Exception {
        Op a = add("a", "x");
        await(a);
        Op b = add("sync-b", "x");
        add("sync-c", "y");
        Op d = add("d", null);
        // a is already running with tag "x", so cancel leaves it alone (no error). b is queued
        // with "x", so it is finished without ever running and never appears in the log.
        queue.cancel("x");
        assertNull(a.error);
        assertEquals(QueueOperation.STATE_FINISHED, b.getState());
        a.onCompleted();
        await(d);
        assertEquals(asList("a", "sync-c", "d"), log);
    }

    @Test
    public void endingInsideProtectedRunReleasesQueue() throws Exception {
        // throw and sync both end inside protectedRun. If either failed to release the queue, next
        // would never run and await would time out.
        Op t = add("throw", null);
        Op s = add("sync", null);
        Op n = add("next", null);
        await(n);
        assertTrue(t.error instanceof IllegalStateException);
        assertEquals(QueueOperation.STATE_FINISHED, t.getState());
        assertNull(s.error);
        assertEquals(QueueOperation.STATE_FINISHED, s.getState());
        assertEquals(asList("throw", "sync", "next"), log);
    }

    @Test
    public void destroyEndsAnIdleWorker() throws Exception {
        Op s = add("sync", null);
        await(s);
        // Gives the worker time to go idle with nothing queued before the queue is destroyed.
        Thread.sleep(100);
        queue.onDestroy();
        // Waits up to three seconds for the worker to end, then checks that it has.
        s.thread.join(3000);
        assertFalse(s.thread.isAlive());
    }
}
