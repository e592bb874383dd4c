/*
 * The host's part (stubs/): what Android itself does for the app, done under Robolectric. It
 * starts the activities the app asks for, lets time pass on the main looper while the app's
 * background work runs, and reads back what the screen shows. No app logic lives here.
 */
package jp.garnedex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

public final class Host {

	private Host() {
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The intent of the manifest's launcher activity. */
	public static Intent launcherIntent() {
		return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
	}

	private static final List<ActivityController<? extends Activity>> started = new ArrayList<ActivityController<? extends Activity>>();

	/** Creates, starts and resumes the activity the intent names, as the system would. */
	public static Activity start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
		started.add(c);
		return c.setup().get();
	}

	/** Pauses, stops and destroys the activities started here, as the system does on exit. */
	public static void closeAll() {
		for (ActivityController<? extends Activity> c : started) {
			c.pause().stop().destroy();
		}
		started.clear();
	}

	/** Lets time pass in steps of 50 ms until the condition holds or the limit is reached. */
	public static boolean waitFor(long limitMs, BooleanSupplier condition) throws InterruptedException {
		for (long t = 0; t < limitMs; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** The next activity the given one asked to start, started; null when it asked for none. */
	public static Activity follow(Activity from) throws ClassNotFoundException {
		Intent next = shadowOf(from).getNextStartedActivity();
		return next == null ? null : start(next);
	}

	/** The dialog now showing, or null. */
	public static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** The visible texts of a view tree, in order. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}

	/** What the screen shows: the activity's texts, and the dialog's if one is up. */
	public static String describe(Activity a) {
		StringBuilder b = new StringBuilder("screen: " + a.getClass().getSimpleName() + "\n");
		for (String t : texts(a.getWindow().getDecorView())) {
			b.append("  text: ").append(t).append('\n');
		}
		Dialog d = dialog();
		if (d != null) {
			b.append("  dialog:\n");
			for (String t : texts(d.getWindow().getDecorView())) {
				b.append("    text: ").append(t).append('\n');
			}
			if (d instanceof AlertDialog) {
				Button ok = ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE);
				if (ok != null && ok.isShown()) {
					b.append("    button: ").append(ok.getText()).append('\n');
				}
			}
		}
		return b.toString();
	}

	/**
	 * Draws the screen into a PNG file as the compositor would: the activity's window with the
	 * surfaces of its SurfaceViews, and the dialog's window, if one is up, on top.
	 */
	public static void screenshot(Activity a, File file) throws Exception {
		View root = a.getWindow().getDecorView();
		int w = Math.max(root.getWidth(), 1);
		int h = Math.max(root.getHeight(), 1);
		Bitmap screen = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		root.draw(canvas);
		drawSurfaces(root, canvas);
		Dialog d = dialog();
		if (d != null) {
			View dv = d.getWindow().getDecorView();
			canvas.drawARGB(128, 0, 0, 0);
			canvas.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
			dv.draw(canvas);
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Shows each surface in its SurfaceView's place, under the views that lie above it. */
	private static void drawSurfaces(View v, Canvas canvas) {
		Object shadow = Shadow.extract(v);
		if (shadow instanceof ShadowHostSurfaceView && ((ShadowHostSurfaceView) shadow).frame() != null) {
			drawAt(v, canvas, ((ShadowHostSurfaceView) shadow).frame());
			ViewGroup parent = (ViewGroup) v.getParent();
			for (int i = parent.indexOfChild(v) + 1; i < parent.getChildCount(); i++) {
				if (parent.getChildAt(i).isShown()) {
					drawAt(parent.getChildAt(i), canvas, null);
				}
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				drawSurfaces(((ViewGroup) v).getChildAt(i), canvas);
			}
		}
	}

	private static void drawAt(View v, Canvas canvas, Bitmap frame) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		canvas.save();
		canvas.translate(at[0], at[1]);
		if (frame != null) {
			canvas.drawBitmap(frame, 0, 0, null);
		} else {
			v.draw(canvas);
		}
		canvas.restore();
	}
}
