package jp.garnedex;

import java.lang.reflect.Field;

import jp.garnedex.mypage.BadgeManager;
import jp.garnedex.util.PlayersUtil;

/**
 * Robolectric keeps the app's static fields from one test to the next; this clears the ones the
 * app caches in, as a new process would start without them.
 */
public final class NewProcess {

	private NewProcess() {
	}

	public static void start() throws ReflectiveOperationException {
		set(BadgeManager.class, "instance", null);
		set(PlayersUtil.class, "cachedPlayerDatas", null);
		set(PlayersUtil.class, "cachedPlayersMessage", null);
		set(PlayersUtil.class, "lastCacheLoadedTime", -1L);
	}

	private static void set(Class<?> c, String name, Object value) throws ReflectiveOperationException {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
