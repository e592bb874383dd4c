package jp.garnedex.visual;


import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.garnedex.StandIns;
import jp.garnedex.host.Host;
import jp.garnedex.stub.Json;
import jp.garnedex.stub.StubServer;
import jp.garnedex.visual.activity.VisualModeActivity;
import jp.garnedex.visual.model.PlayerModel;
import jp.garnedex.visual.model.PlayerRowModel;
import jp.garnedex.visual.model.VisualModel;
import jp.garnedex.visual.view.PlainVisualRenderer;

/** Test helper: the config, a signed-in user, and the cheering stage as the device would draw it. */
final class Stage {

	private Stage() {
	}

	/** Loads the config the way the app does and, unless firstRun, marks the introduction as seen. */
	static void config(StubServer server, boolean firstRun) throws Exception {
		final Context app = Host.app();
		StandIns.loadConfig();
		app.getSharedPreferences("TwitterSettings", Context.MODE_PRIVATE).edit().putBoolean("initial_launch", firstRun).commit();
	}

	/** A user known to Twitter and the games server, with an avatar and these badges. */
	static void register(StubServer server, long uid, String name, int... badges) {
		server.twitter.user(uid, name);
		List<Object> ids = new ArrayList<Object>();
		for (int b : badges) {
			ids.add(b);
		}
		server.api2.users.put(uid, Json.map("avatar", Json.map("face", 2, "body", 3, "arm", 1, "leg", 2, "shoe", 5, "accessory", 0),
				"gender", "M", "location", "東京都", "screenname", name, "badges", ids, "point", 0));
	}

	/** A registered user signed in on the device (access token "uid-secret"). */
	static void signIn(StubServer server, long uid, String name, int... badges) {
		register(server, uid, name, badges);
		StandIns.signIn(server, uid, name);
	}

	static VisualModeActivity open(int eventId) throws Exception {
		Intent intent = new Intent(Host.app(), VisualModeActivity.class).putExtra(VisualModeActivity.EXTRA_EVENT_ID, eventId);
		return (VisualModeActivity) Host.start(intent);
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The stage's players, top row first (commentary rows and the dummy rows after them seat none). */
	static List<PlayerModel> players(VisualModeActivity a) {
		VisualModel model = field(a, "visualModel");
		List<PlayerModel> out = new ArrayList<PlayerModel>();
		for (int i = model.getTopRowIndex(); i <= model.getBottomRowIndex(); i++) {
			PlayerRowModel row = model.getRow(i);
			if (row != null && !row.isCommentary() && !row.dummy) {
				out.addAll(row.players);
			}
		}
		return out;
	}

	/** Draws the stage, as the surface's drawing thread does on a device, until the condition holds. */
	static boolean frames(VisualModeActivity a, long ms, BooleanSupplier until) throws InterruptedException {
		PlainVisualRenderer renderer = field(a, "renderer");
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			renderer.render(canvas);
			if (Host.waitFor(50, until)) {
				return true;
			}
		}
		return false;
	}

	/** The stage drawn and dragged up to its bottom, as the user sees it after it has scrolled down. */
	static void scrollToBottom(VisualModeActivity a) throws InterruptedException {
		frames(a, 100, () -> false);
		for (int i = 0; i < 3; i++) {
			gesture(a, 100, 400, 100, 100);
		}
		frames(a, 100, () -> false);
	}

	/** A finger put down at one point and lifted at another within 50 ms (the same point: a tap). */
	static void gesture(Activity a, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 4 && (x0 != x1 || y0 != y1); i++) {
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
		}
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, y1, 0));
	}
}
