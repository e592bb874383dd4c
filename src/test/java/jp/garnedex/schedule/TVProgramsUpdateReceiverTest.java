/*
 * One Robolectric test of the background sync. Sync.schedule must leave garnedex_schedule.db with
 * as many programs and matches as the server serves, plus the link rows between them and the
 * stored version. PlayersSync then runs after it and must write players.json and its version.
 */
package jp.garnedex.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.file.Files;

import jp.garnedex.StandIns;
import jp.garnedex.dao.DaoMaster;
import jp.garnedex.dao.DaoSession;
import jp.garnedex.host.Host;
import jp.garnedex.players.PlayersSync;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The background sync fills the schedule tables and players.json from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TVProgramsUpdateReceiverTest {

	@Rule
	public final StandIns standIns = new StandIns();

	@Test
	public void syncFillsTheTablesAndPlayersFile() throws Exception {
		Sync.schedule();
		// Opens the same database file the sync wrote, and closes it before PlayersSync starts a
		// new process.
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(Host.app(), "garnedex_schedule.db", null);
		SQLiteDatabase db = helper.getReadableDatabase();
		DaoSession session = new DaoMaster(db).newSession();
		// Counts come from the server's own lists, so they hold even when a test adds entries to
		// them.
		assertEquals(standIns.server.schedule.programs.size(), session.getTVProgramDao().count());
		assertEquals(standIns.server.schedule.matches.size(), session.getMatchDao().count());
		assertEquals("男子ミドル級 決勝", session.getMatchDao().load(206L).getTitle());
		// 12 program-to-match links are expected from the served schedule.
		assertEquals(12, session.getTVProgram2MatchDao().count());
		assertEquals(3, Host.app().getSharedPreferences("versions", 0).getInt("tv_programs_version", -1));
		helper.close();

		PlayersSync.run(standIns.server);
		assertEquals(3, Host.app().getSharedPreferences("versions", 0).getInt("players_version", -1));
		// The file is read as UTF-8 so that the Japanese name can be matched.
		assertTrue(new String(Files.readAllBytes(new File(Host.app().getFilesDir(), "players.json").toPath()), "UTF-8").contains("山田　太郎"));
	}
}
