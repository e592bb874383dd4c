package jp.garnedex.note;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.Map;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import jp.garnedex.StandIns;
import jp.garnedex.host.Host;
import jp.garnedex.note.activity.BookIntroductionActivity;

/** Steps of the note's screens as a user takes them, shared by the note's tests. */
final class NoteFlow {

	private NoteFlow() {
	}

	/** Loads the config the way the app does, then opens the note as the menu's btn_challenge does. */
	static Activity openNote() throws Exception {
		StandIns.loadConfig();
		return Host.start(new Intent(Host.app(), BookIntroductionActivity.class));
	}

	/** Waits for the screen the activity opens and starts it. */
	static Activity next(Activity from) throws Exception {
		assertTrue("no screen after " + from.getClass().getSimpleName() + ": " + Host.describe(from),
				Host.waitFor(10000, () -> shadowOf(from).peekNextStartedActivity() != null));
		return Host.follow(from);
	}

	/** Hands the result a finished screen set back to the screen that started it. */
	static void giveResult(Activity finished, Activity to) {
		assertTrue(finished.isFinishing());
		shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** Taps the shown view with the given text. */
	static void tap(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		assertNotNull("no " + text + " on " + Host.describe(a), v);
		v.performClick();
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Picks an item of the list dialog now showing. */
	static void pickItem(int which) {
		shadowOf((AlertDialog) Host.dialog()).clickOnItem(which);
	}

	/** Draws the activity's window once, as the screen shows it. */
	static void show(Activity a) {
		View root = a.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** Whether the page's pixel shows the colour (within what a 16-bit page keeps of it). */
	static boolean shows(BufferedImage page, int x, int y, int rgb) {
		return near(page.getRGB(x, y), rgb);
	}

	static boolean near(int pixel, int rgb) {
		for (int shift = 0; shift < 24; shift += 8) {
			if (Math.abs((pixel >> shift & 0xFF) - (rgb >> shift & 0xFF)) > 12) {
				return false;
			}
		}
		return true;
	}

	/** The PNG a stored message carries. */
	static BufferedImage page(Map<String, Object> message) throws Exception {
		return ImageIO.read(new ByteArrayInputStream((byte[]) message.get("png")));
	}
}
