/*
 * The README's start command (stubs/): starts the stand-in server and opens the app from its
 * launcher activity under Robolectric, as a user tapping its icon would, then follows the screens
 * the app opens, printing what each shows and writing a PNG of it to target/screens/.
 */
package jp.garnedex.host;

import android.app.Activity;

import java.io.File;
import java.util.List;
import java.util.Map;

import jp.garnedex.stub.Json;
import jp.garnedex.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowHostSurfaceView.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		StubServer server = StubServer.start(Integer.getInteger("stub.port", 0));
		server.pointAppHere();
		// Other fans are cheering on the stand-in's Twitter when the user opens the app.
		for (Object o : (List<?>) Json.parse(server.dataText("fan_tweets.json"))) {
			Map<?, ?> t = (Map<?, ?>) o;
			long uid = ((Number) t.get("uid")).longValue();
			server.twitter.user(uid, (String) t.get("name"));
			server.twitter.post(uid, (String) t.get("text"));
		}
		System.out.println("stand-in server at " + server.base);
		Activity screen = Host.start(Host.launcherIntent());
		int n = 0;
		while (screen != null) {
			final Activity current = screen;
			Host.waitFor(Long.getLong("launch.waitMs", 8000), () -> Host.dialog() != null || shadowOf(current).peekNextStartedActivity() != null);
			// The user looks at the screen for a moment before the picture is taken.
			Host.waitFor(2000, () -> false);
			System.out.println(Host.describe(current));
			File png = new File("target/screens/" + (++n) + "-" + current.getClass().getSimpleName() + ".png");
			Host.screenshot(current, png);
			System.out.println("  picture: " + png);
			screen = Host.dialog() == null ? Host.follow(current) : null;
		}
		Host.closeAll();
		server.stop();
	}
}
