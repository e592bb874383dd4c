/*
 * Shows a help page: the view inflates a layout holding a WebView, reads the help URL from
 * ConfigPreferences under the key "link.challengeHelp" and loads it, while the other lifecycle
 * callbacks only log.
 */
package jp.garnedex.challenge.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import jp.garnedex.R;
import jp.garnedex.config.ConfigPreferences;
import jp.garnedex.util.Logger;

public class AboutFragment extends Fragment {

	private final String TAG = getClass().getSimpleName();

	public AboutFragment() {
		super();
	}

	/**
	 * インスタンスを生成します。<br>
	 * @return インスタンス
	 */
	public static AboutFragment newInstance() {
		AboutFragment f = new AboutFragment();
		return f;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.d(TAG, "__________onSaveInstanceState()");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		Logger.d(TAG, "__________onCreate(): " + state);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.d(TAG, "__________onDestroy()");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		Logger.d(TAG, "__________onCreateView(): " + state);
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.challenge_about, container, false);
		// The URL is looked up each time onCreateView runs, not cached in a field.
		String helpPageUrl = new ConfigPreferences(getActivity()).getUrl("link.challengeHelp");

		WebView mWebView = (WebView) view.findViewById(R.id.webview);

		// Wide viewport together with overview mode lets the page use its own viewport width and
		// start zoomed out to fit the WebView.
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.loadUrl(helpPageUrl);

		return view;
	}

}
