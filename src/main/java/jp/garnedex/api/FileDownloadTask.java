/*
 * Downloads one URL into an app-private file in the background and returns DOWNLOAD_SUCESS or
 * DOWNLOAD_FAILED. doInBackground expects the URL and the file name as its first two arguments and
 * passes them to download, which opens the file, runs a GET with 30-second timeouts, streams a 200
 * response into the file and then releases the client and stream.
 */
package jp.garnedex.api;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class FileDownloadTask extends AsyncTask<String, Void, Integer> {
	
	public static final int DOWNLOAD_SUCESS = 0;
	public static final int DOWNLOAD_FAILED = -1;

	private Context context;
	/**
	 * Created anew for each download and shut down when it ends.
	 */
	private HttpClient httpClient;

	public FileDownloadTask(Context context) {
		this.context = context;
	}
	
	@Override
	protected Integer doInBackground(String... args) {

		if (args.length < 2) return DOWNLOAD_FAILED;

		String url = args[0];
		String fileName = args[1];
		
		return this.download(url, fileName);
		
	}
	
	private Integer download(String url, String fileName) {
		this.httpClient = new DefaultHttpClient();

		HttpParams params = this.httpClient.getParams();

		// 接続先への接続タイムアウトを設定
		HttpConnectionParams.setConnectionTimeout(params, 30 * 1000); // ミリ秒
		// 接続先からのレスポンスのタイムアウトを設定
		HttpConnectionParams.setSoTimeout(params, 30 * 1000); // ミリ秒

		HttpGet get = new HttpGet(url);

		OutputStream output = null;
		try {
			{
				// The file is opened, and so created or truncated, before the request, so a failed
				// download still leaves it in place.
				final OutputStream out = new BufferedOutputStream(this.context.openFileOutput(fileName, Context.MODE_PRIVATE));
				output = out;
				
				Integer result = this.httpClient.execute(get, new ResponseHandler<Integer> () {
				
					@Override
					public Integer handleResponse(HttpResponse response)
							throws ClientProtocolException, IOException {
						
						// Any status other than 200 yields DOWNLOAD_FAILED without writing the
						// body.
						if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
							return DOWNLOAD_FAILED;
						}
						
						HttpEntity entity = response.getEntity();
						
						entity.writeTo(out);
						
						return DOWNLOAD_SUCESS;
					}
					
				});
				
				return result;
				
			}
		} catch (IOException e) {
			return DOWNLOAD_FAILED;
		} finally {
			this.httpClient.getConnectionManager().shutdown();
			// Buffered bytes reach the file only on close; a close failure returns DOWNLOAD_FAILED
			// from finally, overriding the result already chosen.
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					return DOWNLOAD_FAILED;
				}
			}
		}
	}

}
