package jp.garnedex.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.file.Files;

import jp.garnedex.dao.DaoMaster;
import jp.garnedex.dao.DaoSession;
import jp.garnedex.host.Host;
import jp.garnedex.players.PlayersSync;
import jp.garnedex.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J22: the background sync fills the schedule tables and players.json from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TVProgramsUpdateReceiverTest {

	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start(0);
		server.pointAppHere();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void syncFillsTheTablesAndPlayersFile() throws Exception {
		Sync.schedule();
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(Host.app(), "garnedex_schedule.db", null);
		SQLiteDatabase db = helper.getReadableDatabase();
		DaoSession session = new DaoMaster(db).newSession();
		assertEquals(server.schedule.programs.size(), session.getTVProgramDao().count());
		assertEquals(server.schedule.matches.size(), session.getMatchDao().count());
		assertEquals("男子ミドル級 決勝", session.getMatchDao().load(206L).getTitle());
		assertEquals(12, session.getTVProgram2MatchDao().count());
		assertEquals(3, Host.app().getSharedPreferences("versions", 0).getInt("tv_programs_version", -1));
		helper.close();

		PlayersSync.run(server);
		assertEquals(3, Host.app().getSharedPreferences("versions", 0).getInt("players_version", -1));
		assertTrue(new String(Files.readAllBytes(new File(Host.app().getFilesDir(), "players.json").toPath()), "UTF-8").contains("山田　太郎"));
	}
}
