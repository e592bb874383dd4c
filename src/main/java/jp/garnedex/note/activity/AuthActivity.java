/*
 * Runs an SNS sign-in inside a WebView and turns its outcome into a BookDto for the next screen.
 * onCreate POSTs the chosen sns and t=android to the "api.oauth" URL. A result page lies under
 * that base and its URL contains tw_callback or fb_callback. When one loads, its result string
 * arrives through a JavaScript alert or through the "android" bridge calling getResultParams().
 * onGetResultParamsCalled parses it into AuthData, keeps it, and POSTs its sid to "api.userInfo".
 * onUserInfoLoaded pairs the stored AuthData with the UserInfo and opens BookSelectActivity; any
 * failure shows an error dialog that finishes the activity.
 */
package jp.garnedex.note.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.garnedex.R;
import jp.garnedex.api.APIAsyncTask;
import jp.garnedex.api.APIRequestParams;
import jp.garnedex.api.data.AuthData;
import jp.garnedex.api.data.UserInfo;
import jp.garnedex.config.ConfigPreferences;
import jp.garnedex.note.dto.BookDto;

public class AuthActivity extends NoteBaseActivity {

	private WebView webView;

	private JavascriptInterface javascriptInterface = new JavascriptInterface();
	private WebChromeClient webChromeClient = new WebChromeClient() {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			// alert()で渡された認証結果を処理する
			if ( isResultURL(url) ) {
				onGetResultParamsCalled(message);
			}
			return false;
		}
	};
	private WebView.PictureListener pictureListener = new WebView.PictureListener() {
		@Override
		public void onNewPicture(WebView view, Picture picture) {
			// Hides the loading dialog as soon as content is drawn, which can happen before
			// onPageFinished.
			hideLoadingDialog();
		}
	};
	/**
	 * A URL matches only with both the configured oauth base as prefix and a callback marker. The
	 * base alone does not match, and neither does a callback path under another prefix. A null URL
	 * or a missing base gives false.
	 */
	private boolean isResultURL(String url) {
		if ( url==null ) {
			return false;
		}
		ConfigPreferences prefs = new ConfigPreferences(getApplicationContext());
		String urlBase = prefs.getAPIUrl("api.oauth");
		return (urlBase!=null && url.startsWith(urlBase) &&
				(url.contains("tw_callback") || url.contains("fb_callback")));
	}

	private WebViewClient webViewClient = new WebViewClient() {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			// Registered only when a result URL starts loading; callGetResultParams in
			// onPageFinished calls through this "android" object.
			if ( isResultURL(url) ) {
				// 結果ページでのみJavascriptInterfaceを登録する
				webView.addJavascriptInterface(javascriptInterface, "android");
			}
			showLoadingDialog();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			if ( isResultURL(url) ) {
				callGetResultParams();
			}
			hideLoadingDialog();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			hideLoadingDialog();
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		webView = new WebView(this);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.setWebChromeClient(webChromeClient);
		webView.setWebViewClient(webViewClient);
		webView.setPictureListener(pictureListener);

		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		// 対象SNSの設定画面を読み込む
		String sns = getIntent().getStringExtra("sns");
		ConfigPreferences prefs = new ConfigPreferences(getApplicationContext());
		String url = prefs.getAPIUrl("api.oauth");
		// A missing "sns" extra is formatted as the text "null".
		String postData = String.format("sns=%s&t=%s", sns, "android");
		// getBytes encodes the form body with the platform default charset.
		webView.postUrl(url, postData.getBytes());
		
		setActionBarContentView(webView);
		
		setTitle("大応援ノートを作ろう！");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The clients are detached before destroy so WebView callbacks no longer reach this
		// finished activity.
		webView.stopLoading();
		webView.setWebChromeClient(null);
		webView.setWebViewClient(null);
		webView.destroy();
		webView = null;
	}

	private class JavascriptInterface {

		public void passResultParams(final String resultParams) {
			// Bridge methods are called off the UI thread, so the work is posted to it. The null
			// check covers an activity destroyed before the runnable runs, and the URL check
			// accepts results only while a result page is shown.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// UIスレッドで実行
					if ( webView!=null && isResultURL(webView.getUrl()) ) {
						onGetResultParamsCalled(resultParams);
					}
				}
			});
		}
	}


	private void callGetResultParams() {
		// Evaluates the page's getResultParams() and hands its return value to passResultParams
		// through the "android" bridge.
		webView.loadUrl("javascript:android.passResultParams( getResultParams() )");
	}
	
	private void showAuthFailDialog(String errorMessage) {

		showErrorDialog(errorMessage, new Runnable() {
			@Override
			public void run() { recoverFromError(); }
		});
	}
	
	private void recoverFromError() {
		finish();
	}

	/**
	 * Kept between the two requests so onUserInfoLoaded can build the BookDto, and cleared on a
	 * failed result. The local variable in onGetResultParamsCalled shadows it, so only the
	 * explicit this.authData assignments change it.
	 */
	private AuthData authData;
	private void onGetResultParamsCalled(String resultParams) {

		AuthData authData = new AuthData(resultParams);
		if (!authData.isSucceeded()) {
			this.authData = null;
			showAuthFailDialog("認証に失敗しました");
		}
		else {
			this.authData = authData;

			// 本サーバーからuser情報取得
			ConfigPreferences prefs = new ConfigPreferences(getApplicationContext());
			String url = prefs.getAPIUrl("api.userInfo");
			APIAsyncTask<UserInfo> task = new APIAsyncTask<UserInfo>(url, "POST", UserInfo.class) {
				@Override
				protected void onPostExecute(UserInfo result) {
					onUserInfoLoaded(result);
				}
			};
			APIRequestParams params = new APIRequestParams();
			params.putParam("sid", authData.sid);
			params.putParam("t", "android");
			task.execute(params);
		}
	}

	private void onUserInfoLoaded(UserInfo userInfo) {

		if ( userInfo==null || !userInfo.isSucceeded() ) {
			// 認証失敗?
			String errorMessage = getString(R.string.network_error);
			// The server's error_message replaces the generic network error text when present.
			if ( userInfo!=null && userInfo.error_message!=null ) {
				errorMessage = userInfo.error_message;
			}
			showAuthFailDialog(errorMessage);
		}
		else {
			// 認証成功したので次画面へ
			BookDto bookDto  = new BookDto(authData, userInfo);
			Intent intent = new Intent(AuthActivity.this, BookSelectActivity.class);
			intent.putExtra("book_info", bookDto );
			AuthActivity.this.startActivity(intent);
		}
	}
}
