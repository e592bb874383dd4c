/*
 * Replaces the stub server's config route with the stock config.json whose invitation wording is
 * changed, runs the refresh receiver, and waits until the new wording is stored.
 */
package jp.garnedex.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import jp.garnedex.StandIns;
import jp.garnedex.config.receiver.ConfigUpdateReceiver;
import jp.garnedex.host.Host;
import jp.garnedex.stub.Json;
import jp.garnedex.stub.StubServer.Response;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The config refresh re-reads the config into the "config" preferences. */
@RunWith(RobolectricTestRunner.class)
public class ConfigUpdateReceiverTest {

	@Rule
	public final StandIns standIns = new StandIns();

	@Test
	public void refreshStoresTheChangedConfig() throws Exception {
		final ConfigPreferences prefs = new ConfigPreferences(Host.app());
		standIns.server.route("/static/android/data/json/config.v2.json",
				r -> Response.json(Json.parse(standIns.server.dataText("config.json").replace("@%s 一緒に", "@%s 今夜は一緒に"))));
		new ConfigUpdateReceiver().onReceive(Host.app(), new Intent());
		// The refresh is asynchronous; with screen name a, the stored template gives "@a 今夜は…"
		// once the new config is in.
		assertTrue(Host.waitFor(5000, () -> prefs.getInvitationTweet("a").startsWith("@a 今夜は")));
		assertEquals(standIns.server.base + "/static/news.json", prefs.getUrl(ConfigPreferences.URL_NEWS_DATA));
	}
}
