/*
 * Runs one API call off the UI thread through API2Requester and hands the bound result, or null on
 * a remote failure, to onPostExecute. Callers override onPostExecute to use the result.
 * setKeepJson must be called before execute so that the raw body is captured for getResultJson.
 */
package jp.garnedex.api2;

import android.os.AsyncTask;

import jp.garnedex.exception.GarnedexRemoteException;
import jp.garnedex.util.Logger;

public class API2AsyncTask<Q,T> extends AsyncTask<Q,Long,T>{

	private String url;
	private Class<?> resultClass;
	private String requestMethod;
	private boolean keepJson = false;
	private API2Requester requester;
	private String resultJson = null;
	
	public API2AsyncTask(String url, String requestMethod, Class<?> resultClass){
		this.url = url;
		this.resultClass = resultClass;
		this.requestMethod = requestMethod;
	}
	
	public API2AsyncTask(String url, Class<?> resultClass){
		this(url, "POST",resultClass);
	}
	
	
	public void setKeepJson(boolean keep){
		keepJson = keep;
	}
	
	public String getResultJson(){
		return resultJson;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected T doInBackground(Q... params) {
		// Only the first argument is sent; with no arguments the requester gets null.
		Q requestParam = null;
		if(params.length>0){
			requestParam = params[0];
		}
		requester = new API2Requester();
		T result = null;
		try {
			result = (T)requester.send(url, requestMethod, resultClass, requestParam, keepJson);
			if(keepJson){
				resultJson = requester.getResultJson();
			}
		} catch (GarnedexRemoteException e) {
			// Remote failures are logged and swallowed, so callers see them only as a null result.
			Logger.e("garnedex",e);
		}
		return result;
	}

}
