/*
 * Timestamp backed by a native handle, with each query method passing that handle to a native
 * method of the same name. now() returns whatever object the static native staticNow builds.
 * finalize passes the handle to native dispose when the object is collected.
 */
package jp.lorletra.rms.android.client.impl;

import java.util.Calendar;

import jp.lorletra.rms.android.client.SearchTimestamp;

public class SearchTimestampImpl extends SearchTimestamp {
    @SuppressWarnings("unused")
    private SearchTimestampImpl() {
    }
    public SearchTimestampImpl(long instance) {
        this.instance = instance;
    }

    @Override
    protected void finalize() {
        dispose(instance);
    }

    @Override
    public boolean isRelative() {
        return isRelative(instance);
    }

    @Override
    public boolean isAbsolute() {
        return isAbsolute(instance);
    }

    @Override
    public Calendar getAbsoluteTimestamp() {
        return getAbsoluteTimestamp(instance);
    }

    @Override
    public long getRelativeTimestamp() {
        return getRelativeTimestamp(instance);
    }

    @Override
    public long getDifference(SearchTimestamp timestamp) {
        // Reads the other object's handle directly, so the argument must be a SearchTimestampImpl:
        // any other SearchTimestamp subclass throws ClassCastException, and null throws
        // NullPointerException.
        return getDifference(instance, ((SearchTimestampImpl)timestamp).instance);
    }

    @Override
    public String toString() {
        // The handle argument selects the private native overload rather than this no-argument
        // override, so the call does not recurse.
        return this.toString(instance);
    }

    public static SearchTimestamp now() {
        return staticNow();
    }
    
    static {
        System.loadLibrary("rms-cal-android");
    }

    private native long init();
    private native void dispose(long handle);
    
    private native boolean isRelative(long handle);
    private native boolean isAbsolute(long handle);
    private native Calendar getAbsoluteTimestamp(long handle);
    private native long getRelativeTimestamp(long handle);
    private native long getDifference(long handle, long timestampHandle);
    private static native SearchTimestamp staticNow();
    private native String toString(long handle);

    private long instance = 0;
}
