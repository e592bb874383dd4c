/*
 * Downloads a players message JSON document when its broadcast arrives and keeps it as a local
 * file. onReceive stores the context and preferences in fields, then starts a GET. The GET's
 * completion callback writes the raw response text to "players_message.json". Only if that write
 * succeeds does it set a stored flag in the "versions" preferences. An unsuccessful or null
 * response leaves the file and the flag as they were.
 */
package jp.garnedex.schedule.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import jp.garnedex.api2.API2AsyncTask;
import jp.garnedex.api2.data.response.PlayersMessageRespData;
import jp.garnedex.config.ConfigPreferences;
import jp.garnedex.util.CommonUtil;
import jp.garnedex.util.Logger;

public class PlayersMessageUpdateReceiver extends BroadcastReceiver {
	private static final String TAG = "PlayersMessageUpdateReceiver";

	private Context context;
	private ConfigPreferences prefs;
	private SharedPreferences versionPrefs;

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.d(TAG, "onReceive");
		// The task's callback reads these fields later, so they must be set before the task
		// starts.
		this.context = context;

		this.prefs = new ConfigPreferences(context);
		this.versionPrefs = context.getSharedPreferences("versions", 0);

		updatePlayersMessageFile();
	}

	private void updatePlayersMessageFile() {
		String url = prefs.getUrl("link.playersMessage");
		Logger.d(TAG, "updatePlayersMessageFile(): url=" + url);

		MyAPI2AsyncTask task = new MyAPI2AsyncTask(url, "GET", PlayersMessageRespData.class);
		task.execute();
	}

	private class MyAPI2AsyncTask extends API2AsyncTask<Void, PlayersMessageRespData> {

		public MyAPI2AsyncTask(String url, String requestMethod, Class<?> resultClass) {
			super(url, requestMethod, resultClass);
			// With the JSON kept, getResultJson() returns the raw response text that is written to
			// the file.
			setKeepJson(true);
		}

		@Override
		protected void onPostExecute(PlayersMessageRespData result) {
			if (result != null && result.isSucceeded()) {
				Logger.d(TAG, "Players data retreived.");

				String json = getResultJson();
				playersMessageDownloaded(result, json);
			}
		}
	}

	private void playersMessageDownloaded(PlayersMessageRespData result, String json) {
		String fileName = "players_message.json";

		boolean ret = CommonUtil.saveToLocalFile(context, fileName, json);
		if (ret) {
			versionPrefs.edit().putBoolean("players_message_stored", true).commit();
			Logger.i(TAG, "Succeeded to update players message file");
		}
	}
}
