/*
 * Robolectric tests of the sound challenge: a shadow AudioRecord source feeds a generated tone,
 * and each test waits for ChallengeActivity to show its success, failure or processing view. They
 * cover a 1000 Hz match with vibration and the present link, silence ending in failure and a
 * retry, and a microphone that fails to initialise. They also cover leaving before the delayed
 * present page opens, and a data download that removes old files after which a 1500 Hz tone
 * matches. The source is cleared after each test so one test's tone cannot reach the next.
 */
package jp.garnedex.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.Parcel;
import android.os.Vibrator;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.time.Duration;

import jp.garnedex.R;
import jp.garnedex.StandIns;
import jp.garnedex.challenge.activity.ChallengeActivity;
import jp.garnedex.challenge.receiver.FingerPrintDataUpdateReceiver;
import jp.garnedex.host.Host;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The challenge listens through the microphone, matches a target's tone or fails on silence.
 * The data download replaces the challenge data.
 */
@RunWith(RobolectricTestRunner.class)
public class ChallengeTest {

	@Rule
	public final StandIns standIns = new StandIns();

	@After
	public void tearDown() {
		ShadowAudioRecord.clearSource();
	}

	/** Feeds the microphone a sine tone. */
	private static void feedTone(final double hz) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// The sample counter persists across reads, so the sine carries on from one buffer to
			// the next without a jump.
			long n;

			@Override
			public int readInShortArray(short[] a, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++) {
					// Each sample is 8000·sin(2π·hz·n/44100), a tone at hz for 44100 samples a
					// second and well within the short range; at 1000 Hz one period is 44.1
					// samples.
					a[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * hz * n++ / 44100));
				}
				// Reports the whole request as filled, so no read comes up short.
				return size;
			}
		});
	}

	private static Activity startChallenge() throws Exception {
		return Host.start(new Intent(Host.app(), ChallengeActivity.class));
	}

	private static boolean shows(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void matchingToneVibratesShowsSuccessAndOpensThePresentPage() throws Exception {
		StandIns.loadConfig();
		feedTone(1000);
		final Activity a = startChallenge();
		// Matching can take a while, so the wait allows twenty seconds.
		assertTrue(Host.waitFor(20000, () -> shows(a, R.id.view_challenge_success)));
		// Success vibrates for 350 ms.
		assertEquals(350, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		a.findViewById(R.id.btn_challenge_present).performClick();
		// The present page opens only after a delay, so the wait allows six seconds.
		assertTrue(Host.waitFor(6000, () -> shadowOf(a).peekNextStartedActivity() != null));
		Intent present = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, present.getAction());
		// The expected URL comes from the same helper the app calls, so this checks the intent and
		// not how the URL is built.
		assertEquals(ChallengeUtils.generatePresentApplicationUrl(a), present.getDataString());
		a.findViewById(R.id.btn_ab_about).performClick();
		// A condition that is never true, used only to let a hundred milliseconds of work run
		// before the help page is checked.
		Host.waitFor(100, () -> false);
		assertEquals(standIns.server.base + "/static/challenge/help.html", shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void silenceEndsInFailureAndAgainListensAnew() throws Exception {
		// No tone is fed, so the session ends in failure; the wait allows up to a minute.
		final Activity a = startChallenge();
		assertTrue(Host.waitFor(60000, () -> shows(a, R.id.view_challenge_failure)));
		// Failure does not vibrate, so the shadow reports 0 ms.
		assertEquals(0, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// The tone is set before the retry, so the new session hears it.
		feedTone(1000);
		// The button takes effect once the ended session has wound down; the user taps until it does.
		assertTrue(Host.waitFor(10000, () -> a.findViewById(R.id.btn_challenge_again).performClick()
				&& shows(a, R.id.view_challenge_processing)));
		assertTrue(Host.waitFor(20000, () -> shows(a, R.id.view_challenge_success)));
	}

	/** The microphone as a device gives it while another app holds it: the recorder fails to initialise. */
	@Implements(AudioRecord.class)
	public static class ShadowBusyMicrophone {
		@Implementation
		protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
			// A positive minimum buffer size, a tenth of the sample rate (4410 for 44100), lets
			// buffer sizing succeed, so construction goes on to setup.
			return sampleRate / 10;
		}

		@Implementation
		protected int native_setup(Object record, Object attributes, int[] sampleRate, int channelMask, int channelIndexMask,
				int format, int bufferSize, int[] session, Parcel attribution, long nativeRecord, int historyMs, int halFlags) {
			// Returning ERROR from native setup leaves the recorder uninitialised.
			return AudioRecord.ERROR;
		}
	}

	@Test
	@Config(shadows = ShadowBusyMicrophone.class)
	public void busyMicrophoneEndsInFailure() throws Exception {
		final Activity a = startChallenge();
		assertTrue(Host.waitFor(10000, () -> shows(a, R.id.view_challenge_failure)));
	}

	@Test
	public void leavingWhileThePresentPageIsDelayedOpensNothing() throws Exception {
		StandIns.loadConfig();
		feedTone(1000);
		final Activity a = startChallenge();
		assertTrue(Host.waitFor(20000, () -> shows(a, R.id.view_challenge_success)));
		a.findViewById(R.id.btn_challenge_present).performClick();
		// Closes every activity right after the tap, before the delayed page opens.
		Host.closeAll();
		// Advances the main looper by six seconds, so any open that had been posted would have run
		// by now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		// Nothing is started, because the activity has been left.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void downloadReplacesTheDataAndTheNextSearchReadsItsConfig() throws Exception {
		StandIns.loadConfig();
		// A leftover file in the data directory, used to show that the download clears the old
		// contents.
		File stale = new File(ChallengeUtils.getDatabaseDir(Host.app()), "stale.xml");
		stale.getParentFile().mkdirs();
		stale.createNewFile();
		// Runs the download directly instead of waiting for its alarm.
		new FingerPrintDataUpdateReceiver().onReceive(Host.app(), new Intent());
		final File config = ChallengeUtils.getConfigFile(Host.app());
		// The config file is written asynchronously, so the test waits until it is not empty.
		assertTrue(Host.waitFor(5000, () -> config.length() > 0));
		assertTrue(!stale.exists());
		// Uses 1500 Hz, so success here depends on the data the download put in place.
		feedTone(1500);
		final Activity a = startChallenge();
		assertTrue(Host.waitFor(20000, () -> shows(a, R.id.view_challenge_success)));
	}
}
