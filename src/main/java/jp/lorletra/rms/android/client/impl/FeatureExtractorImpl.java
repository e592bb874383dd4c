/*
 * Binds the public FeatureExtractor to the native library. The constructor gets a long handle from
 * native init(), and each public method passes that handle plus its own arguments to a native
 * method of the same name, returning its result. The handle is the only shared state; finalize
 * hands it to native dispose when the object is collected.
 */
package jp.lorletra.rms.android.client.impl;

import jp.lorletra.rms.android.client.AudioRetriever;
import jp.lorletra.rms.android.client.FeatureExtractor;

public class FeatureExtractorImpl {
    public FeatureExtractorImpl(FeatureExtractor base) {
        this.base = base;
        // The handle from init() is kept for the object's whole life and passed as the first
        // argument of every native call below.
        instance = init();
    }

    @Override
    protected void finalize() {
        dispose(instance);
    }

    public void setConfigurationType(String configurationTypeName) {
        setConfigurationType(instance, configurationTypeName);
    }

	public void setAudioRetriever(AudioRetriever audioRetriever) {
		setAudioRetriever(instance, audioRetriever);
	}
    
    public void initializeFeatureExtraction() {
        initializeFeatureExtraction(instance);   
    }

    public void finalizeFeatureExtraction() {
        finalizeFeatureExtraction(instance);    
    }

    public long proceedFeatureExtraction(long usecs) {
        return proceedFeatureExtraction(instance, usecs);  
    }

    public long getFeatureLength() {
        return getFeatureLength(instance);
    }
    
    public int getSearchFeature(byte[] data, long offset, long length) {
        return getSearchFeature(instance, data, offset, length);   
    }
    
    public void discardFeatureBefore(long offset) {
        discardFeatureBefore(instance, offset);   
    }

    static {
        // Runs when the class is first initialized, so the native methods are linked before the
        // constructor calls init(); loading the same library name again from the other classes is
        // ignored by the runtime.
        System.loadLibrary("rms-cal-android");
    }

    private native long init();
    private native void dispose(long handle);
    
    private native void setConfigurationType(long handle, String configurationTypeName);
    private native void setAudioRetriever(long handle, AudioRetriever audioRetriever);
    private native void initializeFeatureExtraction(long handle);   
    private native void finalizeFeatureExtraction(long handle);    
    private native long proceedFeatureExtraction(long handle, long usecs);  
    private native long getFeatureLength(long handle);
    private native int getSearchFeature(long handle, byte[] data, long offset, long length);
    private native void discardFeatureBefore(long handle, long offset);

    private long instance = 0;
    private FeatureExtractor base;
}
