/*
 * Launches the app from its launcher intent against the stub server and checks three outcomes.
 * Online, it stores the config, schedules alarms and starts VisualModeActivity; offline, or when
 * the config URL fails, it shows a dialog instead. launch waits for either a dialog or a started
 * activity, and each test then asserts which one came.
 */
package jp.garnedex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.HashSet;
import java.util.Set;

import jp.garnedex.StandIns;
import jp.garnedex.config.ConfigPreferences;
import jp.garnedex.host.Host;
import jp.garnedex.visual.activity.VisualModeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The launch, online, offline and with the config host failing. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Rule
	public final StandIns standIns = new StandIns();

	private Activity launch() throws Exception {
		final Activity splash = Host.start(Host.launcherIntent());
		// The wait's result is ignored; if it times out, the test fails at its own assertions.
		Host.waitFor(10000, () -> Host.dialog() != null || shadowOf(splash).peekNextStartedActivity() != null);
		return splash;
	}

	@Test
	public void onlineLoadsConfigSetsAlarmsAndOpensVisualMode() throws Exception {
		Activity splash = launch();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(VisualModeActivity.class.getName(), next.getComponent().getClassName());
		// The stored API2 URL is built on the stub server's base, which shows the config was read
		// from that server.
		assertEquals(standIns.server.base + "/api2/postUser", new ConfigPreferences(splash).getAPI2Url(ConfigPreferences.API_POST_USER));
		Set<String> receivers = new HashSet<String>();
		AlarmManager alarms = (AlarmManager) splash.getSystemService(Context.ALARM_SERVICE);
		// Collects the short class name of each alarm's target receiver; the set removes
		// duplicates, so the count is of distinct receivers, five here.
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			receivers.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName());
		}
		assertEquals(5, receivers.size());
		assertTrue(receivers.contains(".config.receiver.ConfigUpdateReceiver"));
		assertTrue(receivers.contains(".challenge.receiver.FingerPrintDataUpdateReceiver"));
	}

	@Test
	public void offlineShowsTheConnectDialog() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		launch();
		assertNotNull(Host.dialog());
		assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).contains("インターネットに接続してください"));
	}

	@Test
	public void failingConfigHostShowsTheErrorDialog() throws Exception {
		// Points the config download at a path the server does not serve, so loading fails.
		System.setProperty("garnedex.configUrl", standIns.server.base + "/no-such-config.json");
		launch();
		assertNotNull(Host.dialog());
		assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).contains("申し訳ございません"));
	}
}
