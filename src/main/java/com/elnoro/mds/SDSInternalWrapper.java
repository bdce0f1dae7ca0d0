/*
 * Single enum instance that loads the native mds library when the class loads and fronts the
 * native core. Paths are stored first with setPaths; startService then creates the native instance
 * from them once and keeps its handle, so later path changes have no effect until close clears
 * that handle. setDelegate hands the callback receiver to native code, and the request and
 * register methods forward uri and contract straight to native calls and pass back their int
 * result unchanged.
 */
package com.elnoro.mds;

import android.content.Context;
import android.util.Log;

/**
 * Wrapper for the native interface of the mds android library. It encapsulates all native calls
 * to connect with sds2 c core part of mds.
 *
 */

public enum SDSInternalWrapper {

    INSTANCE;

    private static final String TAG = "SDSInternalWrapper";
    private static final String MDS_LIBNAME = "mds";

    private String mConfigPath;
    private String mDataPath;
    private String mTempPath;
    private SDSInternalDelegate delegate;
    /**
     * Native handle; null means not yet created or closed, which startService checks to decide
     * whether to create one.
     */
    private Long _mSDSInternal = null;

    static {
        // A load failure is only logged, so the enum still initializes but any later native call
        // throws UnsatisfiedLinkError.
        try{
            android.util.Log.d(TAG,"Start load library call [" + MDS_LIBNAME +"]");
            System.loadLibrary(MDS_LIBNAME);
            android.util.Log.d(TAG,"Finished load library call [" + MDS_LIBNAME +"]");
        }
        catch (UnsatisfiedLinkError e) {
            String errorMsg = String.format( "System.loadLibrary(" + MDS_LIBNAME + ") FAILED! Error: sds: %s", e );
            android.util.Log.e(TAG,errorMsg);
        }

    }

    SDSInternalWrapper(){
        android.util.Log.d(TAG,"SDSInternalWrapper constructor called");
    }

    SDSInternalWrapper(Context androidContext, String rDataPath, String rConfigPath){
        setPaths(rDataPath, rConfigPath);
    }

    /**
     * Drops only the Java reference to the handle, so the next startService call creates a new
     * native instance.
     */
    public void close(){

        android.util.Log.d(TAG,"close() called");
        _mSDSInternal = null;
    }

    public void dispose() {
        android.util.Log.d(TAG, "dispose() called");
        close();
    }

    public void setDebugLevel(DebugLevel lvl){
        switch (lvl){
            case LOG_LEVEL_TRACE:
                break;
            case LOG_LEVEL_DEBUG:
                break;
            case LOG_LEVEL_INFO:
                break;
            case LOG_LEVEL_SUCCESS:
                break;
            case LOG_LEVEL_ERROR:
                break;
            default:
                break;
        }
    }

    public void setPaths(String dataPath, String configPath){
        mDataPath = dataPath;
        mConfigPath = configPath;
    }

    /**
     * The third path is optional: startService uses the data path whenever it is null.
     */
    public void setPaths(String dataPath, String configPath, String tempPath){
        setPaths(dataPath, configPath);
        mTempPath = tempPath;
    }

    /**
     * The delegate is both kept in a field and handed to native code.
     */
    public void setDelegate(SDSInternalDelegate sds2delegate){
        delegate = sds2delegate;
        sdsSetDelegate(sds2delegate);
    }

    public void startService(String rAppKey, ServiceType serviceType){

        // Missing paths are logged, not rejected; a null goes on to native code as it is.
        if (mDataPath ==null) {
            android.util.Log.d(TAG,"startService: mDataPath==null ");
        }
        if (mConfigPath ==null) {
            android.util.Log.d(TAG,"startService: mConfigPath==null ");
        }
        // Example: Mds.build sets data and config to the app files dir and no temp path, so all
        // three paths passed to native code are the same.
        String tempPath = mTempPath != null ? mTempPath : mDataPath;

        android.util.Log.d(TAG,"startService: mDataPath: " + mDataPath + ", mConfigPath: " + mConfigPath + ", tempPath: " + tempPath);
        android.util.Log.d(TAG,"calling createSDS2paths.");

        if (_mSDSInternal==null)
        {
            _mSDSInternal = createSDS2paths(mDataPath, mConfigPath, tempPath);
        }
    }

    //service type
    public enum ServiceType {
        Nightly (0),
        Testing (1),
        Production (2),
        Partner (3),
        Preprod (4),
        Localhost (5),
        ExternalTest (6),
        Developer (7);

        private final int value;
        ServiceType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search by numeric value: 2 gives Production, and any value outside 0 to 7 gives
         * null.
         */
        public static ServiceType fromInteger(int x) {
            for (ServiceType st : values()) {
                if (st.getValue() == x) {
                    return st;
                }
            }
            return null;
        }

        /**
         * Matches the constant name exactly, so "Production" is found while "production" gives
         * null.
         */
        public static ServiceType fromString(String x) {
            for (ServiceType st : values()) {
                if (st.toString().equals(x)) {
                    return st;
                }
            }
            return null;
        }
    }

    public enum DebugLevel {
        LOG_LEVEL_TRACE,
        LOG_LEVEL_DEBUG,
        LOG_LEVEL_INFO,
        LOG_LEVEL_SUCCESS,
        LOG_LEVEL_ERROR
    }

    /**
     * Returns the handle that startService stores in _mSDSInternal.
     */
    private native long createSDS2paths(String dataPath, String configPath, String tempPath);
    @SuppressWarnings("JniMissingFunction") private native void sdsSetDelegate(Object rEventDelegate);
    @SuppressWarnings("JniMissingFunction") private native int sdsGet(String uri, String contract);
    @SuppressWarnings("JniMissingFunction") private native int sdsPost(String uri, String contract);
    @SuppressWarnings("JniMissingFunction") private native int sdsDel(String uri, String contract);
    @SuppressWarnings("JniMissingFunction") private native int sdsPut(String uri, String contract);
    @SuppressWarnings("JniMissingFunction") private native int sdsRegisterWbResource(String uri,String contract);
    @SuppressWarnings("JniMissingFunction") private native int sdsRegisterMdsResource(String uri,String contract);

     /**
      * Each forwarder returns the native int result untouched; it is not turned into an exception
      * here.
      */
     public int post(String uri, String contract) {
       return sdsPost(uri, contract);
     }

     public int get(String uri, String contract) {
       return sdsGet(uri, contract);
     }

     public int put(String uri, String contract) {
       return sdsPut(uri, contract);
     }

     public int del(String uri, String contract) {
       return sdsDel(uri, contract);
     }

     public int registerMdsResource(String uri, String contract) {
       return sdsRegisterMdsResource(uri, contract);
     }

     public int registerWbResource(String uri, String contract) {
       return sdsRegisterWbResource(uri, contract);
     }

}
