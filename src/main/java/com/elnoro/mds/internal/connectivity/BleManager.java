/*
 * Process-wide BLE connection manager built on one RxBleClient, created lazily on the first
 * connect(). connect() subscribes to the device's connection and keeps that Subscription in a map
 * keyed by MAC address; disconnect() removes the entry and unsubscribes, which closes the link.
 * Every monitor callback is posted to the main looper, so events run in posting order. On success
 * the device is recorded in ElnoroConnectedDevices before monitors hear onConnect. A later error
 * is reported as onDisconnect when the device was recorded, and as onConnectError otherwise.
 */
package com.elnoro.mds.internal.connectivity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.exceptions.BleAlreadyConnectedException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.Subscription;
import rx.functions.Action1;

/**
 * Connects BLE devices through one RxBleClient for the process. Monitors are called on the main
 * thread, in the order they were added.
 */
public enum BleManager {

    INSTANCE;

    public interface IBleConnectionMonitor {

        void onDisconnect(String macAddress);

        void onConnectError(String macAddress, Throwable throwable);

        void onConnect(RxBleDevice rxBleDevice);
    }

    /**
     * Copy-on-write, so the main thread can loop over monitors while another thread adds one
     * without a ConcurrentModificationException.
     */
    private final List<IBleConnectionMonitor> monitors = new CopyOnWriteArrayList<>();
    /**
     * One entry per address with a pending or live connection; disconnect() reports only when it
     * finds an entry here.
     */
    private final Map<String, Subscription> connections = new ConcurrentHashMap<>();
    /**
     * Null until the first connect(), which creates it under the instance lock.
     */
    private RxBleClient rxBleClient;

    /**
     * Adds at once from the calling thread; events already posted but not yet run also reach the
     * new monitor, because they read the list when they run.
     */
    public void addBleConnectionMonitorListener(IBleConnectionMonitor monitor) {
        monitors.add(monitor);
    }

    /**
     * Takes effect on the main thread after the events already posted there, so a monitor removed
     * right after disconnect() still gets that onDisconnect.
     */
    public void removeBleConnectionMonitorListener(final IBleConnectionMonitor monitor) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                monitors.remove(monitor);
            }
        });
    }

    /**
     * Failures, an invalid address among them, reach the monitors' onConnectError and are never
     * thrown. A link lost after connecting gives onDisconnect.
     */
    public void connect(final String macAddress, Context context) {
        final RxBleDevice rxBleDevice;
        try {
            // Synchronized so that two first calls arriving together create only one client.
            synchronized (this) {
                if (rxBleClient == null) {
                    // The client lives as long as the process, so it takes the application context
                    // rather than the given one, which may be a short-lived Activity.
                    rxBleClient = RxBleClient.create(context.getApplicationContext());
                }
            }
            // Any RuntimeException from client creation or from this lookup is caught below and
            // reported, never thrown to the caller.
            rxBleDevice = rxBleClient.getBleDevice(macAddress);
        } catch (RuntimeException exception) {
            // Posted like every other event, so monitors are always called on the main thread.
            onMainThread(new Runnable() {
                @Override
                public void run() {
                    connectFailed(macAddress, exception);
                }
            });
            return;
        }

        // autoConnect is false, so it connects directly; the link stays open as long as this
        // subscription, and unsubscribing is what disconnect() uses to close it.
        Subscription connection = rxBleDevice.establishConnection(false).subscribe(
                new Action1<RxBleConnection>() {
                    @Override
                    public void call(RxBleConnection rxBleConnection) {
                        onMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // Recorded before the monitors run, so a monitor can already look
                                // the device up by address.
                                ElnoroConnectedDevices.addRxDevice(rxBleDevice);
                                for (IBleConnectionMonitor monitor : monitors) {
                                    monitor.onConnect(rxBleDevice);
                                }
                            }
                        });
                    }
                },
                new Action1<Throwable>() {
                    @Override
                    public void call(final Throwable throwable) {
                        // A refused second connect leaves the live link and its entry as they are.
                        final boolean alreadyConnected = throwable instanceof BleAlreadyConnectedException;
                        // Removed on the emitting thread before the post, so a disconnect()
                        // arriving meanwhile finds no entry and sends no second onDisconnect.
                        if (!alreadyConnected) {
                            connections.remove(macAddress);
                        }
                        onMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // A recorded device means the link was up and was then lost, e.g.
                                // a sensor going out of range after connecting, so monitors hear
                                // onDisconnect; otherwise the link never came up and they hear
                                // onConnectError.
                                if (!alreadyConnected && ElnoroConnectedDevices.getConnectedRxDevice(macAddress) != null) {
                                    disconnected(macAddress);
                                } else {
                                    connectFailed(macAddress, throwable);
                                }
                            }
                        });
                    }
                });
        // A connect that failed at once has ended and holds no link.
        if (!connection.isUnsubscribed()) {
            connections.put(macAddress, connection);
        }
    }

    public void disconnect(final String macAddress) {
        // The atomic remove makes repeated or concurrent calls report at most one onDisconnect for
        // each connection.
        Subscription connection = connections.remove(macAddress);
        if (connection != null) {
            // After unsubscribing, the error handler above gets nothing more, so the disconnect is
            // reported here instead.
            connection.unsubscribe();
            onMainThread(new Runnable() {
                @Override
                public void run() {
                    disconnected(macAddress);
                }
            });
        }
    }

    private void connectFailed(String macAddress, Throwable throwable) {
        for (IBleConnectionMonitor monitor : monitors) {
            monitor.onConnectError(macAddress, throwable);
        }
    }

    /**
     * The device is dropped before notifying, so monitors already see it gone.
     */
    private void disconnected(String macAddress) {
        ElnoroConnectedDevices.removeRxDevice(macAddress);
        for (IBleConnectionMonitor monitor : monitors) {
            monitor.onDisconnect(macAddress);
        }
    }

    private void onMainThread(Runnable runnable) {
        // Every event goes through the main looper's queue and runs in posting order, which the
        // delayed removal of monitors relies on.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
