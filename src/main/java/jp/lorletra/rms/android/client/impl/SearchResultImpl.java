/*
 * Result object backed by a native handle. Every SearchResult getter passes the handle to a native
 * method of the same name and returns its value, including timestamp objects built on the native
 * side. finalize passes the handle to native dispose when the object is collected.
 */
package jp.lorletra.rms.android.client.impl;

import jp.lorletra.rms.android.client.SearchResult;
import jp.lorletra.rms.android.client.SearchTimestamp;

public class SearchResultImpl implements SearchResult {
    @SuppressWarnings("unused")
    private SearchResultImpl() {
        this.instance = init();
    }
    /**
     * Wraps an existing handle as it is; finalize will later dispose that same handle.
     */
    public SearchResultImpl(long instance) {
        this.instance = instance;
    }

    @Override
    protected void finalize() {
        dispose(instance);
    }

    @Override
    public String getChannelName() {
        return getChannelName(instance);
    }

    @Override
    public SearchTimestamp getQueryTimestamp() {
        return getQueryTimestamp(instance);
    }

    @Override
    public SearchTimestamp getChannelTimestamp() {
        return getChannelTimestamp(instance);
    }

    @Override
    public long getLength() {
        return getLength(instance);
    }
    
    @Override
    public String getMetadataField(String xpath) {
        return getMetadataField(instance, xpath);
    }

    @Override
    public double getScore() {
        return getScore(instance);
    }

    @Override
    public String getTag() {
        return getTag(instance);
    }

    static {
        System.loadLibrary("rms-cal-android");
    }

    private native long init();
    private native void dispose(long handle);
    
    private native String getTag(long handle);
    private native double getScore(long handle);
    private native String getChannelName(long handle);
    private native SearchTimestamp getQueryTimestamp(long handle);
    private native SearchTimestamp getChannelTimestamp(long handle);
    private native long getLength(long handle);
    private native String getMetadataField(long handle, String xpath);

    private long instance = 0;
}
