/*
 * Refreshes a locally stored players list when its broadcast arrives and the device is online. It
 * first asks the server for the list's version and compares it with the version stored in the
 * "versions" preferences. Only if the remote version is newer does it download the list and write
 * the raw JSON to "players.json". The stored version moves forward only after the file is written,
 * so a failed write is retried on a later broadcast.
 */
package jp.garnedex.schedule.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import jp.garnedex.api2.API2AsyncTask;
import jp.garnedex.api2.data.response.GetPlayerListVersionRespData;
import jp.garnedex.api2.data.response.PlayersRespData;
import jp.garnedex.config.ConfigPreferences;
import jp.garnedex.util.AppUtils;
import jp.garnedex.util.CommonUtil;
import jp.garnedex.util.Logger;

public class PlayersUpdateReceiver extends BroadcastReceiver {
	private static final String TAG = "PlayersUpdateReceiver";

	private Context context;
	private ConfigPreferences prefs;
	private SharedPreferences versionPrefs;

	private int latestVersion;

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.d(TAG, "onReceive");
		this.context = context;

		this.prefs = new ConfigPreferences(context);
		this.versionPrefs = context.getSharedPreferences("versions", 0);

		if (AppUtils.isOnline(context)) {
			checkVersion();
		}
	}

	/**
	 * バージョンチェック
	 */
	private void checkVersion() {
		Logger.d(TAG, "checkVersion()");
		String url = prefs.getAPI2Url("api2.getPlayerListVersion");

		GetPlayerListVersionRespData params = new GetPlayerListVersionRespData();

		new API2AsyncTask<GetPlayerListVersionRespData, GetPlayerListVersionRespData>(url, GetPlayerListVersionRespData.class) {
			@Override
			protected void onPostExecute(GetPlayerListVersionRespData result) {
				// If the version check fails, MAX_VALUE exceeds any stored version, so the list is
				// downloaded anyway.
				int version = Integer.MAX_VALUE;

				if (result != null && result.isSucceeded()) {
					version = result.version;
				}

				updateIfNecessary(version);
			}

		}.execute(params);
	}

	/**
	 * データを更新する必要があれば、更新を行う
	 *
	 * @param version version
	 */
	protected void updateIfNecessary(int version) {
		Logger.d(TAG, "updateDataIfNecessary()");
		if (needUpdate(version)) {
			updatePlayersListFile();
		}
	}

	private void updatePlayersListFile() {
		String url = prefs.getAPI2Url("api2.players");
		Logger.d(TAG, "updatePlayersFile()");

		MyAPI2AsyncTask task = new MyAPI2AsyncTask(url, "GET", PlayersRespData.class);
		task.execute();
	}

	private class MyAPI2AsyncTask extends API2AsyncTask<Void, PlayersRespData> {

		public MyAPI2AsyncTask(String url, String requestMethod, Class<?> resultClass) {
			super(url, requestMethod, resultClass);
			setKeepJson(true);
		}

		@Override
		protected void onPostExecute(PlayersRespData result) {
			if (result != null && result.isSucceeded()) {
				Logger.d(TAG, "Players data retreived. [" + result.entcount + "]");

				String json = getResultJson();
				playersListDownloaded(result, json);
			}
		}
	}

	private void playersListDownloaded(PlayersRespData result, String json) {
		String fileName = "players.json";

		boolean ret = CommonUtil.saveToLocalFile(context, fileName, json);
		if (ret) {
			// The version saved here comes from the list response, not from the earlier version
			// check.
			latestVersion = result.version;
			versionPrefs.edit().putInt("players_version", latestVersion).commit();
			Logger.i(TAG, "Succeeded to update players schedules database. Now version is " + latestVersion);
		}
	}

	private boolean needUpdate(int remoteVersion) {
		// When nothing is stored, the default -1 makes any remote version of 0 or more start a
		// download. For example, stored 3 with remote 4 updates, and remote 3 does not.
		int currentVersion = versionPrefs.getInt("players_version", -1);
		return remoteVersion > currentVersion;
	}
}
