/*
 * Sends an HTTP request to a remote API and binds the JSON reply to a Java class with Gson. send
 * picks POST, which wraps the request object as JSON in a form field named obj, or otherwise a GET
 * for the URL alone. Either path builds a fresh client and runs sendRequest, and the body then has
 * its embedded json objects rewritten by JsonElementConverter before binding. The last request is
 * kept so abort can cancel it, and the raw body is kept only on request.
 */
package jp.garnedex.api2;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import jp.garnedex.exception.GarnedexRemoteException;
import jp.garnedex.util.Logger;

import org.apache.http.HttpEntity;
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
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * リモートAPIにリクエストを発行し、結果のオブジェクトを返すクラスです。
 *
 */
public class API2Requester {
	
	/**
	 * Set by sendRequest so abort can reach the request in flight; it stays set after the request
	 * completes.
	 */
	private HttpUriRequest req;
	/**
	 * Raw body of the last send made with keepJson on; null until then.
	 */
	private String resultJson = null;
	
	/**
	 * リクエストを発行し、結果を取得します
	 * @param <Q>	リクエストクラス
	 * @param <T>	レスポンスクラス
	 * @param url		URL
	 * @param requestMethod	HTTPメソッド("POST"以外はGET)
	 * @param clazz	JSONを変換する対象のクラス
	 * @param reqeustParams	リクエスト用のオブジェクト
	 * @param keepJson	結果のJSONを保持するかどうか
	 * @return	レスポンスクラス
	 * @throws GarnedexRemoteException	リモート通信に何らかの問題が発生した場合
	 */
	public <Q,T> T send(String url,String requestMethod, Class<T> clazz, Q reqeustParams, boolean keepJson) throws GarnedexRemoteException {
		try {
			String body;
			// The method name is matched ignoring case, so "post" also posts; any other value,
			// including null, goes to GET.
			if(POST_METHOD.equalsIgnoreCase(requestMethod)){
				body = sendRequestWithPostMethod(url, reqeustParams);
			}else{
				body = sendRequestWithGetMethod(url, reqeustParams);
			}
			T result = getObjectFromJSON(body, clazz);
			// The body is stored only after binding succeeds, so a reply that fails to parse
			// leaves the earlier value.
			if(keepJson){
				resultJson = body;
			}
			return result;
		} catch (ParseException e) {
			// A ParseException from the HTTP layer is rewrapped as a GarnedexRemoteException.
			throw new GarnedexRemoteException("failed to parse http response",e);
		}
	}
	
	public String getResultJson(){
		return resultJson;
	}
	
	private <Q> String sendRequestWithGetMethod(String url, Q reqeustParams) throws GarnedexRemoteException{
		HttpGet get = new HttpGet(url);
		HttpClient httpClient = this.createHttpClient();
		return sendRequest(get,httpClient);
	}

	private <Q> String sendRequestWithPostMethod(String url, Q requestParams) throws GarnedexRemoteException{
		HttpPost post = new HttpPost(url);
		// The whole request object becomes one JSON string, e.g. {"uid":"u1","point":5}, which is
		// sent URL-encoded in UTF-8 as the form field obj.
		String jsonStr = getJSONFromObject(requestParams);
		Logger.d("--> "+url);
		Logger.d("--> post json: "+jsonStr);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("obj",jsonStr));
		try {
			post.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
			Logger.e("POSTパラメーターのエンコードに失敗しました。",e);
			throw new GarnedexRemoteException("パラメーターのエンコードに失敗しました。",e);
		}
		HttpClient httpClient = this.createHttpClient();
		
		return sendRequest(post,httpClient);
		
	}
	
	/**
	 * Sends a request to the api
	 * @param req
	 * @return
	 */
	public String sendRequest(HttpUriRequest req, HttpClient httpClient){
		
		this.req = req;
		try{
			// The handler turns only status 200 into a body string; any other status, e.g. 404,
			// throws with the code in the message.
			return httpClient.execute(req, new ResponseHandler<String>() {
				public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
						int status = response.getStatusLine().getStatusCode();
						if (status != HttpStatus.SC_OK) {
							throw new GarnedexRemoteException("api response illegal status:"+status);
						}
						// Pull content out as a string
						HttpEntity entity = response.getEntity();
				        try{
					        String responseBody = EntityUtils.toString(entity,HTTP.UTF_8);
					        return responseBody;
				        }catch(OutOfMemoryError oome){
				        	System.gc();
				        	throw new GarnedexRemoteException("OutOfMemory Occured");
				        }
				   }
				});
			
		}catch(ClientProtocolException cpe){
			throw new GarnedexRemoteException("Remote api call failed(ClientProtocolException)",cpe);
		}catch(IOException ioe){
			throw new GarnedexRemoteException("Remote api call failed(IOException)",ioe);
		}finally{
			// Each client's connection manager is shut down after its single request, so a client
			// is never reused between calls.
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Aborts the request to the api
	 */
	public void abort() {
		// Does nothing until sendRequest has stored a request.
		if (req != null) {
			req.abort();
		}
	}
	
	/**
	 * Creates a new {@link HttpClient }instance for connecting to the api
	 * @return the {@link HttpClient }instance
	 * @see HttpClient
	 */
	private final HttpClient createHttpClient() { 
		// Applied limits: 10 s to connect, 30 s between reads and an 8192-byte socket buffer; the
		// user agent reads "Android (<model>)" using Build.MODEL.
		final DefaultHttpClient httpClient = newHttpClientForMySSL();
		final HttpParams params = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT); 
		HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
		HttpConnectionParams.setSocketBufferSize(params, BUFFER_SIZE);
		params.setParameter(CoreProtocolPNames.USER_AGENT, String.format("Android (%s)", Build.MODEL));
		return httpClient;
	} 
	
	
	public DefaultHttpClient newHttpClientForMySSL() {
	    try {
	        // Registers http on port 80 and https on port 443, using the library's default SSL
	        // factory behind a thread-safe connection manager, with HTTP/1.1 and UTF-8 content.
	        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

	        HttpParams params = new BasicHttpParams();
	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

	        SchemeRegistry registry = new SchemeRegistry();
	        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        registry.register(new Scheme("https", sf, 443));

	        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

	        return new DefaultHttpClient(ccm, params);
	    } catch (Exception e) {
	        return new DefaultHttpClient();
	    }
	}
	
	private <Q> String getJSONFromObject(Q requestParam){
		Gson gson = new Gson();
		return gson.toJson(requestParam);
	}
	
	/**
	 * クエリ結果のJSONをオブジェクトに変換します。
	 * 結果のJSONに"json"というオブジェクトが含まれる場合、その部分は文字列に変換してから変換します。
	 */
	private <T> T getObjectFromJSON(String jsonStr, Class<T> clazz) throws GarnedexRemoteException{
		Logger.d("<-- result json:"+jsonStr);
		try{
			
			boolean converting = true;
			T result = null;
			if(converting){
				JsonParser parser = new JsonParser();
				// The body is parsed into a tree first, so nested json objects can be turned into
				// strings before Gson binds the class and a String field can receive them.
				JsonElement element = parser.parse(jsonStr);
				element = JsonElementConverter.convert(element);
				Gson gson = new Gson();
				result = gson.fromJson(element, clazz);
				
			}
			else{
				Gson gson = new Gson();
				result = gson.fromJson(jsonStr, clazz);				
			}

			return result;
			
		}catch(JsonSyntaxException e){
			throw new GarnedexRemoteException(e);
		}
	}
	
	
	/** Socket timeout (30 sec). */ 
	private static final int SO_TIMEOUT = 30000;
	
	/** Connection timeout (10 sec). */
	private static final int CONNECTION_TIMEOUT = 10000;
	
	/** Size of the buffer. */
	private static final int BUFFER_SIZE = 8192;
	
	private static final String POST_METHOD = "POST";
	
}
