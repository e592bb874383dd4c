/*
 * Builds the on-device paths for downloaded challenge data and reads the present-application link
 * from settings; the files nest as filesDir/fingerprint/challenge/targets.xml, matching the layout
 * under assets.
 */
package jp.garnedex.challenge;

import android.content.Context;

import java.io.File;

import jp.garnedex.config.ConfigPreferences;

/**
 * 応援チャレンジのデータの置き場所とURLを扱うユーティリティ。
 */
public class ChallengeUtils {

	/**
	 * ダウンロードしたZIPの中は Assets と同じく challenge/ 以下に設定ファイルとデータを持つ。
	 */
	private static final String DATA_DIR_NAME = "challenge";
	private static final String CONFIG_FILE_NAME = "targets.xml";

	/**
	 * 指紋データのZIPを解凍するディレクトリ。
	 */
	public static File getDownloadDir(Context context) {
		// Only builds the path; nothing here creates the directory or checks that it exists.
		return new File(context.getFilesDir(), "fingerprint");
	}

	/**
	 * ダウンロードした設定ファイル。Assets の challenge/targets.xml に当たる。
	 */
	public static File getConfigFile(Context context) {
		return new File(getDatabaseDir(context), CONFIG_FILE_NAME);
	}

	/**
	 * ダウンロードしたデータのディレクトリ。Assets の challenge に当たる。
	 */
	public static File getDatabaseDir(Context context) {
		return new File(getDownloadDir(context), DATA_DIR_NAME);
	}

	/**
	 * プレゼント応募ページのURL。設定の応援チャレンジのリンクから作る。
	 */
	public static String generatePresentApplicationUrl(Context context) {
		// Returns the stored challenge-help link as it is; nothing is appended to it here.
		return new ConfigPreferences(context).getUrl(ConfigPreferences.URL_CHALLENGE_HELP);
	}
}
