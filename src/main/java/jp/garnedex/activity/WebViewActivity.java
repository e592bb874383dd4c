/*
 * Shows a web page under a header. The caller supplies the header text and the page URL as the
 * EXTRA_TITLE and EXTRA_URL string extras, and the page loads once in onCreate.
 */
package jp.garnedex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import jp.garnedex.R;
import jp.garnedex.widget.StandardWebView;

public class WebViewActivity extends BaseActivity {
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_URL = "url";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		TextView headerTitleText = (TextView) findViewById(R.id.txt_header_title);
		StandardWebView webView = (StandardWebView) findViewById(R.id.webview);
		
		Intent receivedIntent = getIntent();
		String title = receivedIntent.getStringExtra(EXTRA_TITLE);
		// Either extra may be absent, and its value is then null.
		String url = receivedIntent.getStringExtra(EXTRA_URL);
		
		headerTitleText.setText(title);
		webView.loadUrl(url);
	}
}
