/*
 * Connects SearchApplicationLogic to the native library in two directions. Setter, run and stop
 * calls go down: each passes the handle from native init() plus its arguments to a native method.
 * Event methods go up: searchResultReceived, searchProgress, sessionStarted, sessionFinished and
 * errorOccurred forward unchanged to the base object, whose empty methods an application subclass
 * overrides. finalize passes the handle to native dispose at collection.
 */
package jp.lorletra.rms.android.client.impl;

import android.content.res.AssetManager;

import java.io.InputStream;

import jp.lorletra.rms.android.client.AudioRetriever;
import jp.lorletra.rms.android.client.SearchResult;
import jp.lorletra.rms.android.client.SearchTimestamp;
import jp.lorletra.rms.android.client.app.SearchApplicationLogic;

public class SearchApplicationLogicImpl {
	static final boolean TRACE_PRINT = false;
	
	/**
	 * The body is empty, so each trace call below only costs building its argument string.
	 */
	void trace(String message) {
	}
	
    public SearchApplicationLogicImpl(SearchApplicationLogic base) {
    	trace(this + ": created");
    	trace("Start  " + "SearchApplicationLogicImpl()");
        this.base = base;
        // The handle exists before any setter can run, because the public wrapper builds this
        // object inside its own constructor.
        instance = init();
    	trace("Finish " + "SearchApplicationLogicImpl()");
    }

    @Override
    protected void finalize() {
    	trace(this + ": disposed");
    	trace("Start  " + "finalize()");
        dispose(instance);
    	trace("Finish " + "finalize()");
    }

	public void setAudioRetriever(AudioRetriever audioRetriever) {
    	trace("Start  " + "setAudioRetriever()");
    	setAudioRetriever(instance, audioRetriever);
    	trace("Finish " + "setAudioRetriever()");
	}
	
	public void setAssetManager(AssetManager assetManager) {
    	trace("Start  " + "setAssetManager()");
    	setAssetManager(instance, assetManager);
    	trace("Finish " + "setAssetManager()");
	}

	public void setLogLevel(int logLevel) {
    	trace("Start  " + "setAudioRetriever()");
    	setLogLevel(instance, logLevel);
    	trace("Finish " + "setAudioRetriever()");
	}
	
	public void run(InputStream configInputStream, String basePath) {
    	trace("Start  " + "run()");
    	// This call returns only when the native run returns; stop() passes the same handle to end
    	// it.
    	run(instance, configInputStream, basePath);
    	trace("Finish " + "run()");
	}

	public void stop() {
		stop(instance);
	}

	/**
	 * Goes through base, so a subclass override of SearchApplicationLogic.searchResultReceived
	 * receives the results; the default there does nothing.
	 */
	public void searchResultReceived(SearchTimestamp timestamp, SearchResult[] results) {
	    base.searchResultReceived(timestamp, results);
	}
	
	public void searchProgress(SearchTimestamp timestamp) {
	    base.searchProgress(timestamp);
	}

	public void sessionStarted() {
	   base.sessionStarted(); 
	}

	public void sessionFinished() {
	    base.sessionFinished();  
	}

	public void errorOccurred(SearchTimestamp timestamp, int errorCode, String tag, String errorMessage) {
	    base.errorOccurred(timestamp, errorCode, tag, errorMessage);   
	}

    static {
        System.loadLibrary("rms-cal-android");
    }

    private native long init();
    private native void dispose(long handle);
    
	private native void setAudioRetriever(long handle, AudioRetriever audioRetriever);
	private native void setAssetManager(long handle, AssetManager assetManager);
	private native void setLogLevel(long handle, int logLevel);
	private native void run(long handle, InputStream configInputStream, String basePath);
	private native void stop(long handle);

	private long instance;
    private SearchApplicationLogic base;
}
