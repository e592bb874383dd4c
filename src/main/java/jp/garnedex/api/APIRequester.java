/*
 * Sends one HTTP request to a JSON API and maps the reply onto a Java class with Gson. send picks
 * POST or, for any other method, GET; the POST path builds a multipart body when a file is set and
 * a URL-encoded form otherwise, and both paths pass a freshly configured client to sendRequest.
 * sendRequest stores the request so abort can cancel it while it runs, requires status 200, and
 * shuts the client down afterwards. getObjectFromJSON then reads either the root object or its
 * data member.
 */
package jp.garnedex.api;

import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.garnedex.api.entity.ByteArrayBody;
import jp.garnedex.api.entity.FileBody;
import jp.garnedex.exception.GarnedexRemoteException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class APIRequester {

	private static final String TAG = "API";

	/**
	 * Latest request passed to sendRequest; abort needs it set, so call abort only after sending
	 * has begun.
	 */
	private HttpUriRequest req;

	/**
	 * APIを呼びだす
	 * 
	 * @param url
	 *            APIのURL
	 * @param requestMethod
	 *            リクエストメソッド（"GET"/"POST"）
	 * @param clazz
	 *            レスポンス結果からJavaオブジェクトに詰め替える際のクラス
	 * @param reqeustParams
	 *            リクエストパラメータ
	 * @return
	 * @throws GarnedexRemoteException
	 */
	public <T> T send(String url, String requestMethod, Class<T> clazz,
			APIRequestParams reqeustParams) throws GarnedexRemoteException {
		try {
			String responseBody; // APIの呼び出し結果を受け取るためのBOXをここで先に宣言
			// The match ignores case, so "post" also posts; anything else, including null, becomes
			// GET.
			if ("POST".equalsIgnoreCase(requestMethod)) {
				responseBody = sendRequestWithPostMethod(url, reqeustParams);
			} else {
				responseBody = sendRequestWithGetMethod(url, reqeustParams);
			}

			// APIの呼び出し結果をClassの型に応じてオブジェクトに詰め替え
			T result = getObjectFromJSON(responseBody, clazz);

			return result;
		} catch (ParseException e) {
			// ParseException comes from reading the response entity; transport and status errors
			// already arrive as GarnedexRemoteException.
			throw new GarnedexRemoteException("failed to parse http response", e);
		}

	}

	/**
	 * Getメソッドでアクセス
	 * 
	 * @param url
	 *            は接続先
	 * @return
	 */
	private String sendRequestWithGetMethod(String url,
			APIRequestParams reqeustParams) throws GarnedexRemoteException {
		HttpGet get = new HttpGet(url);
		HttpClient httpClient = createHttpClient();
		return sendRequest(get, httpClient);
	}

	/**
	 * POSTでサーバにデータを投げるアクセス
	 * 
	 * @param url
	 *            は接続先
	 * @return
	 */
	private String sendRequestWithPostMethod(String url,
			APIRequestParams requestParams) throws GarnedexRemoteException {

		HttpPost post = new HttpPost(url);

		// requestParams must not be null here; a file switches the body to multipart.
		if (requestParams.hasFile()) {
			MultipartEntity entity = new MultipartEntity();

			// パラメータをセット
			Iterator<Map.Entry<String, String>> iterator = requestParams
					.getParams().entrySet().iterator();
			// Each string parameter becomes its own UTF-8 text part.
			while (iterator.hasNext()) {
				Map.Entry<String, String> param = iterator.next();
				try {
					entity.addPart(param.getKey(),
							new StringBody(param.getValue(), Charset
									.forName("UTF-8")));
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "POSTパラメーターのエンコードに失敗しました。" + e.getMessage());
					throw new GarnedexRemoteException("パラメーターのエンコードに失敗しました。", e);
				}
			}

			String fileParamName = requestParams.getFileParamName();
			// A File takes precedence over byte data when both were set.
			if (requestParams.getFile() != null) {
				FileBody fileBody = new FileBody(requestParams.getFile());
				fileBody.setFileUploadListener(requestParams
						.getFileUploadListener());
				entity.addPart(fileParamName, fileBody);
			} else {
				// Byte data is always labelled image/png and uses the part name as its file name.
				ByteArrayBody byteArrayBody = new ByteArrayBody(
						requestParams.getByteArray(), "image/png",
						fileParamName);
				byteArrayBody.setFileUploadListener(requestParams
						.getFileUploadListener());
				entity.addPart(fileParamName, byteArrayBody);
			}
			post.setEntity(entity);
		} else {
			// UrlEncodedFormEntityにセット
			List<NameValuePair> params = requestParams.toNameValuePairList();
			try {
				// Without a file, parameters are sent as UTF-8 form-encoded name=value pairs
				// joined by &.
				post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "POSTパラメーターのエンコードに失敗しました。" + e.getMessage());
				throw new GarnedexRemoteException("パラメーターのエンコードに失敗しました。", e);
			}
		}

		HttpClient httpClient = createHttpClient();
		return sendRequest(post, httpClient);
	}

	/**
	 * サーバへのアクセス
	 * 
	 * @param req
	 *            送信するリクエスト
	 * @param httpClient
	 *            送信に使うHttpClient
	 * @return
	 */
	public String sendRequest(HttpUriRequest req, HttpClient httpClient) {
		// Stored before executing so abort can reach the running request.
		this.req = req;
		try {
			return httpClient.execute(req, new ResponseHandler<String>() {
				@Override
				public String handleResponse(HttpResponse response)
						throws ClientProtocolException, IOException {
					int status = response.getStatusLine().getStatusCode();
					// GarnedexRemoteException must be unchecked, since this method throws it
					// undeclared. It is therefore not caught by the IOException handlers below.
					if (status != HttpStatus.SC_OK) {
						throw new GarnedexRemoteException(
								"api response illegal status:" + status);
					}
					// UTF-8 is applied only when the response declares no charset of its own.
					String responseBody = EntityUtils.toString(
							response.getEntity(), "UTF-8");
					return responseBody;
				}
			});
		} catch (ClientProtocolException e) {
			throw new GarnedexRemoteException(
					"Remote api call failed(ClientProtocolException)", e);
		} catch (IOException e) {
			throw new GarnedexRemoteException("Remote api call failed(IOException)", e);
		} finally {
			// Shutting down the connection manager after every call makes each client single-use,
			// which is why each send builds a new one.
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Aborts the request from the most recent sendRequest; APIAsyncTask's upload listener calls it
	 * once the task is cancelled.
	 */
	public void abort() {
		req.abort();
	}

	/**
	 * 初期設定設定したHttpClientを取得
	 * 
	 * @return
	 */
	private final HttpClient createHttpClient() {
		// The settings below are layered on top of the HTTP/1.1 and UTF-8 protocol parameters set
		// there.
		DefaultHttpClient client = newHttpClientForMySSL(); // SSL対応を読ませる

		HttpParams params = client.getParams();

		// 接続先への接続タイムアウトを設定
		HttpConnectionParams.setConnectionTimeout(params, 10 * 1000); // ミリ秒
		// 接続先からのレスポンスのタイムアウトを設定
		HttpConnectionParams.setSoTimeout(params, 30 * 1000); // ミリ秒
		// バッファサイズを指定
		HttpConnectionParams.setSocketBufferSize(params, 8192);

		// User-Agent指定
		params.setParameter("http.useragent",
				String.format("Android (%s)", Build.MODEL));

		return client;
	}

	/**
	 * SSLを利用するためのmethodの宣言 以下はSSL対応設定
	 * 
	 * @return
	 */
	public DefaultHttpClient newHttpClientForMySSL() {
		DefaultHttpClient client = null;
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			// Plain http on port 80 and https on 443, with the default SSL socket factory, share
			// one thread-safe connection manager.
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			client = new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			// Any setup failure falls back to a client with default settings and scheme registry.
			client = new DefaultHttpClient();
		}
		return client;
	}

	public <T> T getObjectFromJSON(String jsonStr, Class<T> clazz)
			throws GarnedexRemoteException {
		T result = null;

		try {
			// Malformed text throws JsonSyntaxException, which the catch below wraps as
			// GarnedexRemoteException.
			JsonElement element = (new JsonParser()).parse(jsonStr);
			if (!element.isJsonObject()) {
				throw new GarnedexRemoteException("invalid json format");
			}
			JsonObject rootObj = element.getAsJsonObject();
			JsonObject dataObj = null;
			// Example: {"data":{"id":1}} and {"id":1} both map {"id":1}; {"data":[1]},
			// {"data":null} or a non-object root throw GarnedexRemoteException.
			if (rootObj.has("data")) {
				JsonElement dataElement = rootObj.get("data");
				dataObj = dataElement.isJsonObject() ? dataElement.getAsJsonObject() : null;
			} else {
				dataObj = rootObj;
			}
			if (dataObj == null) {
				throw new GarnedexRemoteException("invalid json format");
			}
			Gson gson = new Gson();
			// JSON members with no matching field in clazz are ignored by Gson.
			result = gson.fromJson(dataObj, clazz);
		} catch (JsonSyntaxException e) {
			throw new GarnedexRemoteException(e);
		}
		return result;
	}

}
