/*
 * Stands in (stubs/) for the audio search engine, the native librms-cal-android behind
 * SearchApplicationLogicImpl, which is not in the repo and no package serves: a Robolectric shadow
 * of its native methods, named in src/test/resources/robolectric.properties. run() reads the
 * targets config (a tone frequency per target, the seconds of audio a session listens), pulls
 * 16-bit mono PCM at 44100 Hz through the AudioRetriever it was handed, and reports a SearchResult
 * when a target's tone holds for a second; the session ends when stopped, at the end of the
 * stream or after the config's seconds of audio. A bad config or a failing retriever is reported
 * as an error.
 */
package jp.lorletra.rms.android.client.impl;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import jp.lorletra.rms.android.client.AudioRetriever;
import jp.lorletra.rms.android.client.SearchException;
import jp.lorletra.rms.android.client.SearchResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@Implements(value = SearchApplicationLogicImpl.class, isInAndroidSdk = false)
public class ShadowSearchApplicationLogicImpl {

	static final int RATE = 44100;
	/** Audio is judged in blocks of 100 ms. */
	static final int BLOCK = RATE / 10;
	/** Blocks in a row a target's tone must hold: one second. */
	static final int HOLD = 10;
	/** RMS amplitude below which a block is silence. */
	static final double SILENCE = 100;

	@RealObject
	private SearchApplicationLogicImpl real;
	private AudioRetriever retriever;
	private volatile boolean stopped;

	@Implementation
	protected void setAudioRetriever(long handle, AudioRetriever audioRetriever) {
		retriever = audioRetriever;
	}

	@Implementation
	protected void stop(long handle) {
		stopped = true;
	}

	@Implementation
	protected void run(long handle, InputStream configInputStream, String basePath) {
		stopped = false;
		double[] tones;
		long limit;
		try {
			Element targets = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configInputStream).getDocumentElement();
			String seconds = targets.getAttribute("seconds");
			limit = seconds.isEmpty() ? Long.MAX_VALUE : Long.parseLong(seconds) * RATE;
			NodeList list = targets.getElementsByTagName("target");
			tones = new double[list.getLength()];
			for (int i = 0; i < tones.length; i++) {
				tones[i] = Double.parseDouble(((Element) list.item(i)).getAttribute("frequency"));
			}
		} catch (Exception e) {
			real.errorOccurred(null, SearchException.ERROR_CODE_FAILED_TO_LOAD_CONFIGURATION, "config", String.valueOf(e));
			return;
		}
		try {
			retriever.prepareForRetrieval(RATE, 1, 16);
			real.sessionStarted();
			short[] block = new short[BLOCK];
			int[] held = new int[tones.length];
			int filled = 0;
			for (long frames = 0; !stopped && frames < limit;) {
				int n = retriever.retrieveAudioFrames(block, filled, BLOCK - filled);
				if (n < 0) {
					break;
				}
				filled += n;
				frames += n;
				if (filled < BLOCK) {
					continue;
				}
				filled = 0;
				for (int t = 0; t < tones.length; t++) {
					held[t] = hasTone(block, tones[t]) ? held[t] + 1 : 0;
					if (held[t] == HOLD) {
						real.searchResultReceived(null, new SearchResult[] {new SearchResultImpl(handle)});
					}
				}
			}
			retriever.closeRetrieval();
		} catch (Exception e) {
			real.errorOccurred(null, SearchException.ERROR_CODE_AUDIO_RETRIEVER, "AudioRetriever", String.valueOf(e));
		}
		real.sessionFinished();
	}

	/** True when the block is not silence and at least half its energy lies at the frequency (Goertzel). */
	static boolean hasTone(short[] x, double hz) {
		double c = 2 * Math.cos(2 * Math.PI * hz / RATE);
		double s1 = 0, s2 = 0, energy = 0;
		for (short v : x) {
			double s = v + c * s1 - s2;
			s2 = s1;
			s1 = s;
			energy += (double) v * v;
		}
		double power = s1 * s1 + s2 * s2 - c * s1 * s2;
		return energy / x.length >= SILENCE * SILENCE && 2 * power / (x.length * energy) >= 0.5;
	}
}
