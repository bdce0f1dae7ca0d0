/*
 * Sends every native call to the shared in-memory MdsCore: get, post, delete and put become its
 * request codes, and its results are returned unchanged.
 */
package com.elnoro.mds.stubs;

import com.elnoro.mds.SDSInternalDelegate;
import com.elnoro.mds.SDSInternalWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native methods of SDSInternalWrapper: they reach the in-memory MdsCore.
 */
@Implements(SDSInternalWrapper.class)
public class ShadowSDSInternalWrapper {

    @Implementation
    protected long createSDS2paths(String dataPath, String configPath, String tempPath) {
        return MdsCore.INSTANCE.start();
    }

    @Implementation
    protected void sdsSetDelegate(Object delegate) {
        MdsCore.INSTANCE.setDelegate((SDSInternalDelegate) delegate);
    }

    @Implementation
    protected int sdsGet(String uri, String contract) {
        return MdsCore.INSTANCE.request(MdsCore.GET, uri, contract);
    }

    @Implementation
    protected int sdsPost(String uri, String contract) {
        return MdsCore.INSTANCE.request(MdsCore.POST, uri, contract);
    }

    @Implementation
    protected int sdsDel(String uri, String contract) {
        return MdsCore.INSTANCE.request(MdsCore.DEL, uri, contract);
    }

    @Implementation
    protected int sdsPut(String uri, String contract) {
        return MdsCore.INSTANCE.request(MdsCore.PUT, uri, contract);
    }

    @Implementation
    protected int sdsRegisterWbResource(String uri, String contract) {
        return MdsCore.INSTANCE.registerResource(contract);
    }
}
