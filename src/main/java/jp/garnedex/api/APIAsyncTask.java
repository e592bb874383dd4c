/*
 * Runs one API call off the main thread: the first APIRequestParams, if given, goes with the
 * constructor's url, method and result class to a new APIRequester, and the parsed object is
 * returned.
 */
package jp.garnedex.api;

import android.os.AsyncTask;

import jp.garnedex.exception.GarnedexRemoteException;

public class APIAsyncTask<T> extends AsyncTask<APIRequestParams, Long, T> {
	
	private APIRequester requester;
	
	private String url;
	private String requestMethod;
	private Class<?> resultClass;
	
	public APIAsyncTask(String url, Class<?> resultClass) {
		this(url, "GET", resultClass);
	}
	public APIAsyncTask(String url, String requestMethod, Class<?> resultClass) {
		this.url = url;
		this.resultClass = resultClass;
		this.requestMethod = requestMethod;
	}

	@Override
	protected T doInBackground(APIRequestParams... params) {
		APIRequestParams requestParam = null;
		if (params.length > 0) {
			requestParam = params[0];
		}
		
		if (requestParam != null && requestParam.hasFile()) {
			// Replaces any listener the caller set: each upload progress step publishes the byte
			// count and, once the task is cancelled, aborts the request.
			requestParam.setFileUploadListener(new FileUploadListener() {
				@Override
				public void onProgress(long uploadedBytes, long totalBytes) {
					if (APIAsyncTask.this.isCancelled()) {
						requester.abort();
					}
					publishProgress(uploadedBytes);
				}
				
				@Override
				public void onCompleted(long totalBytes) {
				}
			});
		}
		
		requester = new APIRequester();
		
		@SuppressWarnings("unchecked")
		Class<T> clazz = (Class<T>)resultClass;
		T result = null;
		try {
			// Remote failures are swallowed here, leaving the task's result null.
			result = requester.send(url, requestMethod, clazz, requestParam);
		} catch (GarnedexRemoteException e) {
		}
		return result;
	}

}
