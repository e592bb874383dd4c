/*
 * Checks that moveToEventLink opens WebViewActivity on the event page named in the config. The
 * config is loaded before each test, MypageActivity is started and asked for event 3, and the web
 * view's URL and the header title of the activity that follows are checked.
 */
package jp.garnedex.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import jp.garnedex.R;
import jp.garnedex.StandIns;
import jp.garnedex.host.Host;
import jp.garnedex.mypage.activity.MypageActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An event's page from the config opens in WebViewActivity's web view. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	@Rule
	public final StandIns standIns = new StandIns();

	@Before
	public void setUp() throws Exception {
		StandIns.loadConfig();
	}

	@Test
	public void theEventPageUrlReachesTheWebView() throws Exception {
		BaseActivity from = (BaseActivity) Host.start(new Intent(Host.app(), MypageActivity.class));
		// For event 3 the expected URL is the server base plus /static/event/3.html.
		from.moveToEventLink(3);
		// The activity that follows MypageActivity must be a WebViewActivity, or the cast fails.
		WebViewActivity page = (WebViewActivity) Host.follow(from);
		assertEquals(standIns.server.base + "/static/event/3.html", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
		assertEquals("この競技について", ((TextView) page.findViewById(R.id.txt_header_title)).getText().toString());
	}
}
