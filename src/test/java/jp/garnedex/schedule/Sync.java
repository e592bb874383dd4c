package jp.garnedex.schedule;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import jp.garnedex.StandIns;
import jp.garnedex.host.Host;
import jp.garnedex.schedule.receiver.TVProgramsUpdateReceiver;

/** Shared steps of the schedule tests: the config refresh and the schedule sync, as the alarms run them. */
public final class Sync {

	private Sync() {
	}

	public static void config() throws Exception {
		StandIns.loadConfig();
	}

	/** Loads the config, then the TV programs and matches into garnedex_schedule.db. */
	public static void schedule() throws Exception {
		config();
		new TVProgramsUpdateReceiver().onReceive(Host.app(), new Intent());
		final SharedPreferences versions = Host.app().getSharedPreferences("versions", 0);
		assertTrue(Host.waitFor(10000, () -> versions.getInt("tv_programs_version", -1) >= 0));
	}
}
