/*
 * Serves player records and player messages read from players.json and players_message.json in
 * app-private storage, parsed with Gson and held in static caches. Each public getter other than
 * loadPlayerDatas first runs checkCacheLifeTime, which drops both caches together once the
 * configured interval has passed since lastCacheLoadedTime, so the next access reloads from
 * storage. Read or parse failures fall back to an empty array or an empty message object.
 */
package jp.garnedex.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.garnedex.api2.data.response.PlayersMessageRespData;
import jp.garnedex.api2.data.response.PlayersRespData;
import jp.garnedex.api2.data.response.PlayersRespData.PlayerData;
import jp.garnedex.config.ConfigPreferences;

public class PlayersUtil {
	private static final int BUFFER_SIZE = 1024;

	/**
	 * -1 means nothing has been loaded yet; checkCacheLifeTime skips expiry while it holds -1.
	 */
	private static long lastCacheLoadedTime = -1;

	private static PlayersRespData.PlayerData[] cachedPlayerDatas = null;

	private static PlayersMessageRespData cachedPlayersMessage = null;

	public static PlayersRespData.PlayerData getPlayerData(Context context,
			int playerId) {
		PlayerData[] players = getPlayerDatas(context);
		// Linear scan returning the first record whose playerid matches, or null when none does.
		for (PlayerData player : players) {
			if (player.playerid == playerId) {
				return player;
			}
		}
		return null;
	}

	public static PlayerData[] getPlayerDatas(Context context) {
		checkCacheLifeTime(context);

		if (cachedPlayerDatas == null) {
			cachedPlayerDatas = loadPlayerDatas(context);
			return cachedPlayerDatas;
		} else {
			return cachedPlayerDatas;
		}
	}

	private static String loadString(Context context, String playersStorageFile) {
		String playersJson = "";
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(
					context.openFileInput(playersStorageFile), BUFFER_SIZE);

			ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFFER_SIZE);
			byte[] buffer = new byte[BUFFER_SIZE];
			int len;
			while (true) {
				len = bis.read(buffer);
				if (len == -1)
					break;
				baos.write(buffer, 0, len);
			}
			// Bytes become text with the platform default charset.
			playersJson = baos.toString();
		} catch (IOException e) {
			// A missing file surfaces as FileNotFoundException, an IOException, so it also yields
			// the empty string.
			return "";
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
				}
			}
		}
		return playersJson;
	}

	public static PlayerData[] loadPlayerDatas(Context context) {
		// The time is stamped even when the file is missing or invalid, so an empty result stays
		// cached for a full interval.
		lastCacheLoadedTime = System.currentTimeMillis();

		final String playersStorageFile = "players.json";
		String playersJson = loadString(context, playersStorageFile);
		Gson gson = new Gson();
		PlayersRespData respData = null;
		PlayersRespData.PlayerData[] players;
		try {
			respData = gson.fromJson(playersJson, PlayersRespData.class);
			// Gson returns null for empty input, which is what loadString gives after a read
			// failure.
			if (respData != null) {
				players = respData.players;
			} else {
				players = new PlayersRespData.PlayerData[0];
			}
		} catch (JsonSyntaxException e) {
			Logger.e("failed to parse players json", e);
			players = new PlayersRespData.PlayerData[0];
		}
		return players;
	}

	private static PlayersMessageRespData loadPlayersMessage(Context context) {
		// The time is set only when no player array is cached, so loading messages does not extend
		// the life of an already cached player array.
		if (cachedPlayerDatas == null) {
			lastCacheLoadedTime = System.currentTimeMillis();
		}
		final String playersMessageStorageFile = "players_message.json";
		String playersMessageJson = loadString(context,
				playersMessageStorageFile);
		Gson gson = new Gson();
		PlayersMessageRespData playersMessageRespData;
		try {
			playersMessageRespData = gson.fromJson(playersMessageJson,
					PlayersMessageRespData.class);
			if (playersMessageRespData == null) {
				playersMessageRespData = new PlayersMessageRespData();
			}
		} catch (JsonSyntaxException e) {
			Logger.e("failed to parse players json", e);
			playersMessageRespData = new PlayersMessageRespData();
		}
		return playersMessageRespData;
	}

	/**
	 * キャッシュを持っている場合に、そのキャッシュの寿命が切れているかどうか&寿命切れていたらキャッシュ破棄
	 * 
	 * @param context
	 */
	private static void checkCacheLifeTime(Context context) {
		// 前回更新からの時間を算出
		if ((cachedPlayerDatas != null || cachedPlayersMessage != null)
				&& lastCacheLoadedTime != -1) {
			ConfigPreferences cf = new ConfigPreferences(context);
			int intervalHour = cf.getUpdateIntervalHour("updateInterval" + "."
					+ "players");

			long lastUpdateDiff = System.currentTimeMillis()
					- lastCacheLoadedTime;

			// Example: an interval of 6 hours is 21,600,000 ms; a cache loaded 7 hours ago is
			// cleared, one loaded 5 hours ago is kept.
			if (lastUpdateDiff > (intervalHour * 60 * 60 * 1000)) {
				// 前回更新から定められた時間が経過していたら、キャッシュを破棄し、次回アクセス時にデータを読み直す
				cachedPlayerDatas = null;
				cachedPlayersMessage = null;
				Logger.i("players data cache cleared");
			}
		}
	}

	public static PlayersMessageRespData.Message getPlayerMessage(
			Context context, int playerId) {
		checkCacheLifeTime(context);

		if (cachedPlayersMessage == null) {
			cachedPlayersMessage = loadPlayersMessage(context);
		}

		return cachedPlayersMessage.findMessage(playerId);
	}

	public static String getPlayerMessageImagePath(Context context) {
		checkCacheLifeTime(context);

		if (cachedPlayersMessage == null) {
			cachedPlayersMessage = loadPlayersMessage(context);
		}

		return cachedPlayersMessage.imagePath;
	}
}
