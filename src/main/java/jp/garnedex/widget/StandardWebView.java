/*
 * A WebView with JavaScript on that hands tel: and mailto: links to the dialer and mail apps
 * through intents. An optional OnLoadListener decides whether other URLs load in the view and is
 * told when pages finish. The back key walks back through page history before falling back to
 * default handling.
 */
package jp.garnedex.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 *
 * アプリ内ウェブビュー. <br/>
 * <br/>
 * 電話番号、メールのリンクは外部アプリで開く
 *
 */
public class StandardWebView extends WebView {
	
	private OnLoadListener webViewHandler;

	public StandardWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		WebSettings settings = getSettings();
		if(settings != null) {
			settings.setJavaScriptEnabled(true);
		}

		setWebViewClient(new DefaultWebViewClient());
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// With history the key is consumed; otherwise control falls through to default and the
			// superclass decides.
			if(canGoBack()) {
				goBack();
				result = true;
				break;
			}
			// 戻れない場合は既定の処理へ
		default:
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * ページ読み込みのリスナーを設定する.
	 * @param handler
	 */
	public void setOnLoadListener(OnLoadListener handler) {
		webViewHandler = handler;
	}

	/**
	 * tel:、mailto: のURLを外部アプリで処理する標準ウェブビュークライアント
	 */
	class DefaultWebViewClient extends WebViewClient {

		public DefaultWebViewClient() {
			
		}
		

		/**
		  * tel:、mailto: の場合は新しいIntentを開始する
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// True tells the WebView not to load the URL itself, so tel: and mailto: links only
			// start their intent.
			boolean result = true;
			if (url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				getContext().startActivity(intent);
			} else if (url.startsWith("mailto:")) {
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
				getContext().startActivity(intent);
			} else {
				// The listener's return value is used as is, so true keeps the view from loading;
				// without a listener the superclass default applies.
				StandardWebView swv = (StandardWebView) view;
				if (swv.webViewHandler != null) {
					result = swv.webViewHandler.checkOverloadUrlLoading(url);
				} else {
					result = super.shouldOverrideUrlLoading(view, url);
				}
			}
			return result;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			StandardWebView swv = (StandardWebView) view;
			if(swv.webViewHandler != null) {
				webViewHandler.onLoad(url);
			}
		}		
	}
	
	/**
	 * ページ読み込みに応じて呼ばれるリスナー。
	 *
	 */
	public interface OnLoadListener {
		/**
		 * URLを読み込む前に呼ばれる。
		 * @return　WebViewでの読み込みを行わない場合 true
		 */
		boolean checkOverloadUrlLoading(String url);
		
		/**
		 * ページの読み込みが完了したときに呼ばれる。
		 */
		void onLoad(String url);
	}
}
