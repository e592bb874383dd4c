/*
 * Downloads the app configuration when a broadcast arrives and saves it to preferences. onReceive
 * picks a debug or release URL, which a system property can override, and starts an async GET only
 * if the device is online. The parsed AppConfig then goes to onConfigLoaded, which writes it
 * through ConfigPreferences.
 */
package jp.garnedex.config.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.garnedex.api2.API2AsyncTask;
import jp.garnedex.api2.data.AppConfig;
import jp.garnedex.config.ConfigPreferences;
import jp.garnedex.util.AppUtils;
import jp.garnedex.util.Logger;

public class ConfigUpdateReceiver extends BroadcastReceiver {

    private final String TAG = getClass().getSimpleName();

    /**
     * Kept from onReceive so that onConfigLoaded, which runs later from the async callback, has a
     * context for ConfigPreferences.
     */
    private Context context;

    /**
     * ブロードキャストを受け取ったときの処理(コンテキストとインテントを受け取る)
     */
    @Override
    public void onReceive(Context context, final Intent intent) {
        Logger.d(TAG, "onReceive");
        this.context = context;

        String configUrl;
        if (AppUtils.isDebugMode(context)) {
            configUrl = "https://dev.config-host.example/static/android/data/json/config.v2.json";
        } else {
            configUrl = "https://config-host.example/static/android/data/json/config.v2.json";
        }
        // The garnedex.configUrl setting, when given, points the app at another config host.
        configUrl = System.getProperty("garnedex.configUrl", configUrl);

        if (AppUtils.isOnline(context)) {
            // The GET result is parsed into AppConfig; a null result skips onConfigLoaded, so a
            // failed load leaves the stored config unchanged.
            new API2AsyncTask<Void, AppConfig>(configUrl, "GET", AppConfig.class) {
                @Override
                protected void onPostExecute(AppConfig result) {
                    if (result != null) {
                        ConfigUpdateReceiver.this.onConfigLoaded(result);
                    }
                }
            }.execute();
        }

    }

    /**
     * 設定ロード完了時の処理
     */
    private void onConfigLoaded(final AppConfig json) {
        ConfigPreferences prefs = new ConfigPreferences(context);
        prefs.populateConfig(json);

        Logger.i(TAG, "Configuration has been loaded.");
    }

}
