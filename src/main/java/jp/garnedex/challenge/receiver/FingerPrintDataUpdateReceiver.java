/*
 * Whenever the broadcast arrives, reads the challenge data URL from the stored config and the
 * download folder, then starts FingerPrintDataFetchAsyncTask with both as strings and logs whether
 * the task reported success.
 */
package jp.garnedex.challenge.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

import jp.garnedex.challenge.ChallengeUtils;
import jp.garnedex.challenge.FingerPrintDataFetchAsyncTask;
import jp.garnedex.config.ConfigPreferences;
import jp.garnedex.util.Logger;

public class FingerPrintDataUpdateReceiver extends BroadcastReceiver {

    private final String TAG = getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d(TAG, "onReceive");

        final ConfigPreferences config = new ConfigPreferences(context);
        // getUrl throws IllegalArgumentException when populateConfig has not stored this key, so
        // in that case the task is never created.
        String fpFileUrl = config.getUrl(ConfigPreferences.URL_CHALLENGE_DATA);

        final File destDir = ChallengeUtils.getDownloadDir(context);

        FingerPrintDataFetchAsyncTask task = new FingerPrintDataFetchAsyncTask(context) {
            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    Logger.d(TAG, "フィンガープリントデータ取得成功");
                } else {
                    Logger.w(TAG, "フィンガープリントデータ取得失敗");
                }
            }
        };
        task.execute(fpFileUrl, destDir.getAbsolutePath());
    }

}
