/*
 * Tests the cheer action. The server starts an action, VisualModeActivity offers it in a dialog,
 * and accelerometer events fed through the shadow sensor manager are counted as shakes. The count
 * is posted back, then the server ends the action and a result dialog appears. nana (id 61) is
 * signed in with badges 1 to 16 already won. The tests check the posted count and the tweet
 * service started on close, cancelling with Back mid-action, and both dialogs surviving
 * recreation, with points added when the action dialog closes and again when the result closes.
 */
package jp.garnedex.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import jp.garnedex.R;
import jp.garnedex.StandIns;
import jp.garnedex.host.Host;
import jp.garnedex.model.User;
import jp.garnedex.twitter.service.TweetPostService;
import jp.garnedex.visual.activity.VisualModeActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** A shake action offered by the server, counted from the accelerometer, and its result. */
@RunWith(RobolectricTestRunner.class)
public class CheerActionTest {

	@Rule
	public final StandIns standIns = new StandIns();

	@Before
	public void setUp() throws Exception {
		standIns.server.cheer.interval = 1;
	}

	/**
	 * Waits up to 8 s for the fragment and its view, failing the test instead of returning null.
	 */
	private static View shown(FragmentManager fm, String tag) throws InterruptedException {
		assertTrue(Host.waitFor(8000, () -> fm.findFragmentByTag(tag) != null && fm.findFragmentByTag(tag).getView() != null));
		return fm.findFragmentByTag(tag).getView();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void shakesAreCountedPostedAndTheServersTotalShown() throws Exception {
		SensorManager sensors = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
		// A shadow accelerometer is registered so the activity finds one to listen to.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		Stage.config(standIns.server, false);
		// Every badge already won, so the points the action brings open no badge dialog.
		Stage.signIn(standIns.server, 61, "nana", 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16);
		final VisualModeActivity a = Stage.open(0);
		// Waits for the user's avatar to load before the server starts the action.
		assertTrue(Host.waitFor(5000, () -> a.getLoggedInUser().avatar != null));
		standIns.server.cheer.startAction(1);

		View offer = shown(a.getSupportFragmentManager(), "cheerActionDialog");
		assertEquals("みんなでスマホを振って日本代表にエールを送ろう!", text(offer, R.id.txt_cheer_action_offer_message));
		offer.findViewById(R.id.btn_yes).performClick();
		// Twenty readings swing x between +15 and -15 with gravity on z, 100 ms apart, since
		// timestamps are in nanoseconds and 100000000 ns is 0.1 s.
		for (int i = 0; i < 20; i++) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] {i % 2 == 0 ? 15f : -15f, 0f, 9.8f}).setTimestamp(i * 100000000L).build());
		}
		assertTrue(Host.waitFor(10000, () -> standIns.server.cheer.results.containsKey(1)));
		// results maps action id to user id to an array whose element 1 is the posted count.
		long posted = ((Number) standIns.server.cheer.results.get(1).get(61L)[1]).longValue();
		assertTrue(posted > 0);
		// The offer dialog's view now shows the same count that was posted.
		assertEquals(String.valueOf(posted), text(offer, R.id.txt_cheer_action_end_count));

		standIns.server.cheer.endAction(1);
		View result = shown(a.getSupportFragmentManager(), "cheerActionResultDialog");
		// %1$,3d groups digits with separators in a field at least 3 wide, so 7 shows as "  7".
		assertEquals(String.format("%1$,3d", posted), text(result, R.id.txt_cheer_action_result_count));
		result.findViewById(R.id.btn_close).performClick();
		// Other services may have started earlier, and the loop skips past them to the tweet
		// service.
		Intent service = shadowOf(a).getNextStartedService();
		while (service != null && !TweetPostService.class.getName().equals(service.getComponent().getClassName())) {
			service = shadowOf(a).getNextStartedService();
		}
		// The tweet is posted for user 61.
		assertEquals(61, ((User) service.getSerializableExtra("user")).uid);
	}

	@Test
	public void cancellingDuringTheActionEndsItWithoutAResult() throws Exception {
		SensorManager sensors = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Stage.config(standIns.server, false);
		Stage.signIn(standIns.server, 61, "nana", 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16);
		final VisualModeActivity a = Stage.open(0);
		assertTrue(Host.waitFor(5000, () -> a.getLoggedInUser().avatar != null));
		standIns.server.cheer.startAction(1);
		FragmentManager fm = a.getSupportFragmentManager();
		shown(fm, "cheerActionDialog").findViewById(R.id.btn_yes).performClick();

		((DialogFragment) fm.findFragmentByTag("cheerActionDialog")).getDialog().onBackPressed();
		// The action lasts 5 seconds; time passes well beyond its end.
		Host.waitFor(7000, () -> false);
		assertNull(fm.findFragmentByTag("cheerActionDialog"));
		// No result reached the server for action 1.
		assertFalse(standIns.server.cheer.results.containsKey(1));
	}

	@Test
	public void theOfferAndTheResultBothOutliveTheScreenBeingRecreated() throws Exception {
		SensorManager sensors = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		Stage.config(standIns.server, false);
		Stage.signIn(standIns.server, 61, "nana", 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16);
		ActivityController<VisualModeActivity> c = Robolectric.buildActivity(VisualModeActivity.class,
				new Intent(Host.app(), VisualModeActivity.class).putExtra(VisualModeActivity.EXTRA_EVENT_ID, 0)).setup();
		assertTrue(Host.waitFor(5000, () -> c.get().getLoggedInUser().avatar != null));
		// Shakegender: the user (a man) is the only one shaking, so the men's team wins.
		standIns.server.cheer.startAction(2);
		shown(c.get().getSupportFragmentManager(), "cheerActionDialog");

		c.recreate();
		// The offer survived recreation and can still be accepted.
		shown(c.get().getSupportFragmentManager(), "cheerActionDialog").findViewById(R.id.btn_yes).performClick();
		for (int i = 0; i < 20; i++) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] {i % 2 == 0 ? 15f : -15f, 0f, 9.8f}).setTimestamp(i * 100000000L).build());
		}
		assertTrue(Host.waitFor(10000, () -> standIns.server.cheer.results.containsKey(2)));
		// The action dialog closes by itself; by then the offer's 15 second countdown is long over.
		int point = c.get().getLoggedInUser().getPoint();
		assertTrue(Host.waitFor(20000, () -> c.get().getSupportFragmentManager().findFragmentByTag("cheerActionDialog") == null));
		assertEquals(point + 20, c.get().getLoggedInUser().getPoint());

		standIns.server.cheer.endAction(2);
		shown(c.get().getSupportFragmentManager(), "cheerActionResultDialog");
		// Points are read again once the result dialog is up, and closing it after recreation adds
		// 30.
		point = c.get().getLoggedInUser().getPoint();
		c.recreate();
		shown(c.get().getSupportFragmentManager(), "cheerActionResultDialog").findViewById(R.id.btn_close).performClick();
		// A short pause lets the point update land before it is read.
		Host.waitFor(100, () -> false);
		assertEquals(point + 30, c.get().getLoggedInUser().getPoint());
		c.pause();
	}
}
