/*
 * Turns public REST-style requests, subscriptions and resource registrations into operations on
 * operationQueue, whose run methods call back into the doX methods, which issue the wrapper call
 * and file the returned task id with its response handler. The wrapper reports back through the
 * three delegate callbacks. Replies and notifications are wrapped as operations on responseQueue,
 * which find their handler by task id or by location. Incoming requests for locally registered
 * resources are answered on the calling thread from the resources map. Threads share the task-id
 * handler table, guarded by its own lock, and the notification-handler, resource and
 * descriptor-to-location maps.
 */
package com.elnoro.mds.internal.operation;

import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.SparseArray;

import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsHeader;
import com.elnoro.mds.MdsNotificationListener;
import com.elnoro.mds.MdsResource;
import com.elnoro.mds.MdsResponse;
import com.elnoro.mds.MdsResponseListener;
import com.elnoro.mds.MdsSubscription;
import com.elnoro.mds.SDSInternalDelegate;
import com.elnoro.mds.SDSInternalWrapper;
import com.elnoro.mds.internal.workqueue.QueueOperation;
import com.elnoro.mds.internal.workqueue.WorkQueue;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDS_* call-type constants used unqualified in the callbacks can only come from the
 * implemented delegate interface, since the class has no superclass or static imports.
 */
public class MdsOperationHandler implements SDSInternalDelegate {
    /**
     * Serves both as the empty body of the unregister DEL and as the reply the resource callbacks
     * return when they have no answer.
     */
    static final String EMPTY_CONTRACT = "";
    static final String CONTRACT_FIELD_URI = "Uri";
    /**
     * Prepended to the register path and to resource locations before they reach the wrapper;
     * MdsSubscribeOperation strips it again when it builds a subscription location.
     */
    static final String SCHEME_PREFIX = "suunto://";
    /**
     * Combined with SCHEME_PREFIX, this is the target of both register calls, whatever contract is
     * sent.
     */
    private static final String REGISTER_URI = "MDS/ServiceManager";
    private static final String TAG = MdsOperationHandler.class.getSimpleName();

    private final SDSInternalWrapper sdsInternalWrapper;
    private final Handler responseHandler;
    private final WorkQueue operationQueue;
    private final WorkQueue responseQueue;
    /**
     * When true, every operation queued through addOperationToQueue gets operationTimeoutMs, and
     * REST and subscribe operations stay open until their response arrives instead of completing
     * right after the wrapper call.
     */
    private final boolean blockingOperations;
    private final int operationTimeoutMs;

    /**
     * Maps task id to the handler waiting for its SDS_RESPONSE. Every access runs inside
     * synchronized(responseHandlers), so a response operation looking up an id blocks until the
     * doX that obtained that id has stored its handler.
     */
    private final SparseArray<MdsResponseHandler> responseHandlers;
    /**
     * Keyed by subscription location; MdsPutOperation reads it for each incoming notification.
     */
    private final Map<String, MdsNotificationHandler> notificationHandlers;
    /**
     * Location to resource; request callbacks match the header URI against these keys.
     */
    private final Map<String, MdsResource> resources;
    /**
     * Descriptor to location, used to unregister by descriptor and, scanned in reverse, to find
     * the descriptor of a failing resource.
     */
    final Map<String, String> resourceLocations;

    public MdsOperationHandler(SDSInternalWrapper sdsInternalWrapper,
                               Handler responseHandler,
                               WorkQueue operationQueue,
                               WorkQueue responseQueue,
                               boolean blockingOperations,
                               int operationTimeoutMs) {
        this.sdsInternalWrapper = sdsInternalWrapper;
        this.responseHandler = responseHandler;
        this.operationQueue = operationQueue;
        this.responseQueue = responseQueue;

        this.blockingOperations = blockingOperations;
        this.operationTimeoutMs = operationTimeoutMs;

        this.responseHandlers = new SparseArray<>();
        this.notificationHandlers = new HashMap<>();
        // Resource requests read these on the wrapper's callback thread while the queues write them.
        this.resources = Collections.synchronizedMap(new HashMap<String, MdsResource>());
        this.resourceLocations = Collections.synchronizedMap(new HashMap<String, String>());

        // Set last, after every map exists, so a callback arriving at once never sees an
        // unassigned field.
        this.sdsInternalWrapper.setDelegate(this);
    }

    /**
     * The four REST entry points only enqueue; the wrapper is called later, when the queue runs
     * the MdsRestOperation, which routes by type to doGet, doPut, doPost or doDel.
     */
    public void get(@NonNull String uri, String contract, MdsResponseListener listener) {
        this.addOperationToQueue(new MdsRestOperation(MdsRestOperation.OperationType.GET, uri, contract, listener, blockingOperations, this));
    }

    public void put(@NonNull String uri, String contract, MdsResponseListener listener) {
        this.addOperationToQueue(new MdsRestOperation(MdsRestOperation.OperationType.PUT, uri, contract, listener, blockingOperations, this));
    }

    public void post(@NonNull String uri, String contract, MdsResponseListener listener) {
        this.addOperationToQueue(new MdsRestOperation(MdsRestOperation.OperationType.POST, uri, contract, listener, blockingOperations, this));
    }

    public void delete(@NonNull String uri, String contract, MdsResponseListener listener) {
        this.addOperationToQueue(new MdsRestOperation(MdsRestOperation.OperationType.DELETE, uri, contract, listener, blockingOperations, this));
    }

    /**
     * The subscription handle is returned before any wrapper call is made. An unsubscribe issued
     * before the response is settled by MdsSubscriptionImpl's state, which makes the later success
     * response cancel the remote subscription.
     */
    public MdsSubscription subscribe(@NonNull String uri, String contract, MdsNotificationListener listener) {
        // One notification handler instance is shared by the operation, which presets it at the
        // derived location, and by the subscription, which re-registers it at the confirmed one.
        MdsNotificationHandler notificationHandler = new MdsNotificationHandler(responseHandler, listener);
        MdsSubscriptionImpl subscription = new MdsSubscriptionImpl(notificationHandler, this);
        MdsSubscribeOperation operation = new MdsSubscribeOperation(uri, contract, blockingOperations, subscription, notificationHandler, this);
        this.addOperationToQueue(operation);
        return subscription;
    }

    public void registerResource(String descriptor, @NonNull MdsResource resource) {
        this.addOperationToQueue(new MdsRegisterOperation(descriptor, this, resource));
    }

    /**
     * Does nothing for a descriptor with no recorded location. The location is looked up again by
     * doUnregisterResource when the operation runs.
     */
    public void unregisterResource(String descriptor) {
        String location = resourceLocations.get(descriptor);
        if (location != null) {
            this.addOperationToQueue(new MdsUnregisterOperation(descriptor, this, getMdsResource(location)));
        }
    }

    /**
     * Bypasses addOperationToQueue, so this operation never gets a timeout, even when
     * blockingOperations is true.
     */
    public void unsubscribe(String location) {
        this.operationQueue.add(new MdsUnsubscribeOperation(location, this));
    }

    public void sendNotification(@NonNull String uri, String contract, MdsResponseListener listener) {
        this.addOperationToQueue(new MdsNotificationOperation(uri, contract, listener, blockingOperations, this));
    }

    Handler getHandler() {
        return responseHandler;
    }

    /**
     * Called from queued operations. A negative task id throws MdsException before any handler is
     * stored. A null handler leaves the id unmapped, so MdsResponseOperation finds nothing and
     * just completes. doPut, doDel and the register methods follow the same pattern.
     */
    void doGet(@NonNull String uri, String contract, @Nullable MdsResponseHandler responseHandler) {
        synchronized (this.responseHandlers) {
            int taskId = this.sdsInternalWrapper.get(uri, contract);
            this.validateTaskId(taskId);
            if (responseHandler != null) {
                this.responseHandlers.put(taskId, responseHandler);
            }
        }
    }

    void doPut(@NonNull String uri, String contract, @Nullable MdsResponseHandler responseHandler) {
        synchronized (this.responseHandlers) {
            int taskId = this.sdsInternalWrapper.put(uri, contract);
            this.validateTaskId(taskId);
            if (responseHandler != null) {
                this.responseHandlers.put(taskId, responseHandler);
            }
        }
    }

    /**
     * Returns the task id because MdsSubscribeOperation derives the subscription location from it.
     */
    int doPost(@NonNull String uri, String contract, @Nullable MdsResponseHandler responseHandler) {
        synchronized (responseHandlers) {
            int taskId = this.sdsInternalWrapper.post(uri, contract);
            this.validateTaskId(taskId);
            if (responseHandler != null) {
                this.responseHandlers.put(taskId, responseHandler);
            }
            return taskId;
        }
    }

    void doDel(@NonNull String uri, String contract, @Nullable MdsResponseHandler responseHandler) {
        synchronized (this.responseHandlers) {
            int taskId = this.sdsInternalWrapper.del(uri, contract);
            this.validateTaskId(taskId);
            if (responseHandler != null) {
                this.responseHandlers.put(taskId, responseHandler);
            }
        }
    }

    /**
     * Both register variants send the contract to the same fixed register target and differ only
     * in which wrapper method is called.
     */
    void doRegisterMdsResource(@NonNull String contract, @Nullable MdsResponseHandler responseHandler) {
        Log.i(TAG,"Registering a new MDS resource with contract: "+contract);
        synchronized (this.responseHandlers) {
            int taskId = this.sdsInternalWrapper.registerMdsResource(SCHEME_PREFIX + REGISTER_URI, contract);
            this.validateTaskId(taskId);
            if (responseHandler != null) {
                this.responseHandlers.put(taskId, responseHandler);
            }
        }
    }

    void doRegisterWbResource(@NonNull String contract, @Nullable MdsResponseHandler responseHandler) {
        synchronized (this.responseHandlers) {
            int taskId = this.sdsInternalWrapper.registerWbResource(SCHEME_PREFIX + REGISTER_URI, contract);
            Log.i(TAG,"doRegisterWbResource taskid: "+taskId);
            this.validateTaskId(taskId);
            if (responseHandler != null) {
                this.responseHandlers.put(taskId, responseHandler);
            }
        }
    }

    /**
     * Reads the location again at run time, so when two unregister operations are queued for one
     * descriptor, only the first sends the DEL and the second does nothing.
     */
    void doUnregisterResource(@NonNull String descriptor, @Nullable MdsResponseHandler responseHandler) {
        String location = resourceLocations.get(descriptor);
        if (location != null) {
            synchronized (this.responseHandlers) {
                int taskId = this.sdsInternalWrapper.del(SCHEME_PREFIX + location, EMPTY_CONTRACT);
                this.validateTaskId(taskId);
                // Local maps are cleared as soon as the wrapper accepts the DEL, not when its
                // response arrives, so incoming requests for that location stop finding the
                // resource from this point on.
                this.removeMdsResource(descriptor);
                if (responseHandler != null) {
                    this.responseHandlers.put(taskId, responseHandler);
                }
            }
        }
    }

    @Nullable
    MdsResponseHandler getResponseHandler(int taskId) {
        synchronized (this.responseHandlers) {
            // A negative id reaching here throws inside the response operation rather than being
            // looked up.
            this.validateTaskId(taskId);
            return this.responseHandlers.get(taskId);
        }
    }

    void removeResponseHandler(int taskId) {
        synchronized (this.responseHandlers) {
            this.validateTaskId(taskId);
            this.responseHandlers.remove(taskId);
        }
    }

    void putMdsNotificationHandler(@NonNull String location, @NonNull MdsNotificationHandler mdsNotificationHandler) {
        this.notificationHandlers.put(location, mdsNotificationHandler);
    }

    @Nullable
    MdsNotificationHandler getNotificationHandler(String location) {
       return this.notificationHandlers.get(location);
    }

    void removeMdsNotificationHandler(String location) {
        this.notificationHandlers.remove(location);
    }

    /**
     * The resource is keyed by location, because incoming headers carry the location, and the
     * descriptor mapping lets unregisterResource find it later.
     */
    void addMdsResource(@NonNull String descriptor, @NonNull String location, @NonNull MdsResource resource) {
        Log.i(TAG,"Added new MDS resource with location: "+location);
        this.resources.put(location, resource);
        this.resourceLocations.put(descriptor, location);
    }

    /**
     * For an unknown descriptor the location is null, and removing a null key from the
     * HashMap-backed maps changes nothing.
     */
    void removeMdsResource(@NonNull String descriptor) {
        String location = this.resourceLocations.get(descriptor);
        this.resources.remove(location);
        this.resourceLocations.remove(descriptor);
    }

    private String getDescriptorFromLocation(@NonNull String location) {
        // Iterating a synchronizedMap's entry set requires holding the map's own lock, which is
        // why the scan sits inside this block.
        synchronized (this.resourceLocations) {
            for(Map.Entry<String,String> entry : this.resourceLocations.entrySet()) {
               if (location.equals(entry.getValue())) {
                   return entry.getKey();
               }
            }
        }
        // No match yields an empty descriptor, which both callers test with isEmpty before
        // unregistering.
        return "";
    }

    @Nullable
    MdsResource getMdsResource(@NonNull String path) {
        return this.resources.get(path);
    }

    private void addOperationToQueue(QueueOperation<?> operation) {
        // Only blocking mode gets a timeout; in non-blocking mode operations complete right after
        // their wrapper call.
        if(blockingOperations) {
            operation.setTimeout(operationTimeoutMs);
        }
        this.operationQueue.add(operation);
    }

    private void validateTaskId(int taskId) {
        // Zero is accepted; only negative ids, which the wrapper returns for a refused call,
        // throw.
        if (taskId < 0) {
            throw new MdsException("Invalid taskId: " + taskId);
        }
    }

    /**
     * SDS_POST, SDS_GET and SDS_DEL are ignored. SDS_PUT is a subscription notification and
     * SDS_RESPONSE is the reply to a doX request. Both are queued so the wrapper's callback thread
     * returns immediately.
     */
    @Override
    public void SDSInternalCallback(int taskid, int callType, String header, byte[] body) {
        Log.i(TAG,"SDSInternalCallback with call type: "+callType+" header: "+header);
        switch (callType) {
            case SDS_POST:
            case SDS_GET:
            case SDS_DEL:
                break;
            case SDS_PUT:
                this.responseQueue.add(new MdsPutOperation(taskid, header, body, this));
                break;
            case SDS_RESPONSE:
                this.responseQueue.add(new MdsResponseOperation(taskid, header, body, this));
                break;
            default:
                Log.w(TAG, "SDSInternalCallback: Unhandled MdsCallType: " + callType);
                break;
        }
    }

    @Override
    public @NonNull String MdsResourceCallback(int taskid, int callType, String header, byte[] body) {
        if (callType == SDS_RESPONSE) {
            this.responseQueue.add(new MdsResponseOperation(taskid, header, body, this));
            return EMPTY_CONTRACT;
        }

        MdsHeader mdsHeader;
        MdsResource mdsResource = null;
        String response = EMPTY_CONTRACT;
        try {
            mdsHeader = MdsHeader.fromJsonString(header);
        } catch (MdsException exception) {
            Log.w(TAG, "Parsing of header for resource request failed", exception);
            return EMPTY_CONTRACT;
        }

        try {
            String uri = mdsHeader.getUri();
            mdsResource = this.getMdsResource(uri);
            if (mdsResource != null) {
                String contract = new String(body, Charset.forName("UTF-8"));
                MdsResponse mdsResponse = null;
                switch (callType) {
                    case SDS_POST:
                        mdsResponse = mdsResource.post(Uri.parse(uri), contract);
                        break;
                    case SDS_GET:
                        mdsResponse = mdsResource.get(Uri.parse(uri), contract);
                        break;
                    case SDS_PUT:
                        mdsResponse = mdsResource.put(Uri.parse(uri), contract);
                        break;
                    case SDS_DEL:
                        mdsResponse = mdsResource.delete(Uri.parse(uri), contract);
                        break;
                }
                if (mdsResponse != null) {
                    response = mdsResponse.toJsonString();
                }
            } else {
                Log.e(TAG, "Could not find resource for location: " + mdsHeader.getUri());
            }
        } catch (Throwable throwable) {
            Log.e(TAG, "Unhandled exception in MdsResource", throwable);
            if (mdsResource != null) {
                try {
                    // Guarded separately so that a throwing onError still lets the resource be
                    // unregistered.
                    mdsResource.onError(new MdsException("Unhandled exception", throwable));
                } catch (Throwable t) {
                    Log.e(TAG, "Unhandled exception in MdsResource", t);
                }

                String descriptor = getDescriptorFromLocation(mdsHeader.getUri());
                if (!descriptor.isEmpty()) {
                    // Unregistration goes through the operation queue, so a failed resource can
                    // still receive requests until that operation runs.
                    this.unregisterResource(descriptor);
                }
            }
        }
        return response;
    }

    @Override
    public @NonNull String WbResourceCallback(int taskid, int callType, String header, byte[] body) {
        if (callType == SDS_RESPONSE) {
            this.responseQueue.add(new MdsResponseOperation(taskid, header, body, this));
            return EMPTY_CONTRACT;
        }

        MdsHeader mdsHeader;
        try {
            mdsHeader = MdsHeader.fromJsonString(header);
        } catch (MdsException exception) {
            Log.e(TAG, "Parsing of header for resource request failed", exception);
            return EMPTY_CONTRACT;
        }

        // The call type is passed in so the body can be parsed accordingly; a null result means
        // the body could not be parsed and yields an empty reply.
        WbResourceRequestBody wbResourceRequestBody = WbResourceRequestBody.parse(callType, new String(body, Charset.forName("UTF-8")));
        if (wbResourceRequestBody == null) {
            Log.e(TAG, "Parsing of body for resource request failed");
            return EMPTY_CONTRACT;
        }

        MdsResource mdsResource = null;
        String response = EMPTY_CONTRACT;
        try {
            switch (wbResourceRequestBody.getRequestType()) {
                // An ERROR body reports a failure to the resource and then unregisters it, just as
                // an exception thrown by the resource does.
                case ERROR:
                    mdsResource = this.getMdsResource(mdsHeader.getUri());
                    if (mdsResource != null) {
                        mdsResource.onError(new MdsException(wbResourceRequestBody.getError()));

                        String descriptor = getDescriptorFromLocation(mdsHeader.getUri());
                        if (!descriptor.isEmpty()) {
                            this.unregisterResource(descriptor);
                        }
                    }
                    break;
                default:
                    mdsResource = this.getMdsResource(mdsHeader.getUri());
                    if (mdsResource != null) {
                        MdsResponse mdsResponse = null;
                        switch (wbResourceRequestBody.getRequestType()) {
                            case GET:
                                mdsResponse = mdsResource.get(wbResourceRequestBody.getRequestUri(), wbResourceRequestBody.getContract());
                                break;
                            case PUT:
                                mdsResponse = mdsResource.put(wbResourceRequestBody.getRequestUri(), wbResourceRequestBody.getContract());
                                break;
                            case POST:
                                mdsResponse = mdsResource.post(wbResourceRequestBody.getRequestUri(), wbResourceRequestBody.getContract());
                                break;
                            case DEL:
                                mdsResponse = mdsResource.delete(wbResourceRequestBody.getRequestUri(), wbResourceRequestBody.getContract());
                                break;
                            case SUBSCRIBE:
                                mdsResponse = mdsResource.subscribe(wbResourceRequestBody.getRequestUri(), wbResourceRequestBody.getContract());
                                break;
                            case UNSUBSCRIBE:
                                mdsResponse = mdsResource.unsubscribe(wbResourceRequestBody.getRequestUri(), wbResourceRequestBody.getContract());
                                break;
                            // Streamed writes pass the data chunk with its offset and the total
                            // length to the resource's stream put overload.
                            case PUT_STREAM:
                                mdsResponse = mdsResource.put(
                                        wbResourceRequestBody.getRequestUri(),
                                        wbResourceRequestBody.getStreamData(),
                                        wbResourceRequestBody.getStreamOffset(),
                                        wbResourceRequestBody.getStreamTotalLength());
                                break;
                            // Unhandled request types produce no MdsResponse, so the reply stays
                            // empty.
                            default:
                                break;
                        }
                        if (mdsResponse != null) {
                            response = mdsResponse.toJsonString();
                        }
                    }
                    break;
            }
        } catch (Throwable throwable) {
            Log.e(TAG, "Unhandled exception in MdsResource", throwable);
            if (mdsResource != null) {
                try {
                    mdsResource.onError(new MdsException("Unhandled exception", throwable));
                } catch (Throwable t) {
                    Log.e(TAG, "Unhandled exception in MdsResource", t);
                }

                String descriptor = getDescriptorFromLocation(mdsHeader.getUri());
                if (!descriptor.isEmpty()) {
                    this.unregisterResource(descriptor);
                }
            }
        }
        return response;
    }
}
