package jp.garnedex.players;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.io.File;

import jp.garnedex.NewProcess;
import jp.garnedex.StandIns;
import jp.garnedex.host.Host;
import jp.garnedex.schedule.receiver.PlayersMessageUpdateReceiver;
import jp.garnedex.schedule.receiver.PlayersUpdateReceiver;
import jp.garnedex.stub.StubServer;

/** Test helper: the config, players.json and players_message.json as the app's receivers fetch them. */
public final class PlayersSync {

	private PlayersSync() {
	}

	public static void run(StubServer server) throws Exception {
		final Context app = Host.app();
		StandIns.loadConfig();
		new PlayersUpdateReceiver().onReceive(app, new Intent());
		new PlayersMessageUpdateReceiver().onReceive(app, new Intent());
		final File dir = app.getFilesDir();
		assertTrue(Host.waitFor(5000, () -> new File(dir, "players.json").exists() && new File(dir, "players_message.json").exists()));
		// PlayersUtil keeps what it read in static fields, which would outlive this test's files.
		NewProcess.start();
	}
}
