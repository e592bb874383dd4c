/*
 * Startup screen that checks connectivity, records a splash page view, downloads the app
 * configuration and stores it. It then schedules repeating broadcasts that refresh the config, TV
 * schedule, players, player messages and challenge data. A logged-in user goes through
 * loadUserData, while onUserAuthorized and the no-user path both reach onCompleted, which opens
 * the visual cheer screen once the splash has shown for a minimum time. Being offline or a failed
 * config download shows a blocking dialog whose only button finishes the activity.
 */
package jp.garnedex.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.Calendar;

import jp.garnedex.Constants;
import jp.garnedex.R;
import jp.garnedex.api2.API2AsyncTask;
import jp.garnedex.api2.data.AppConfig;
import jp.garnedex.challenge.receiver.FingerPrintDataUpdateReceiver;
import jp.garnedex.config.ConfigPreferences;
import jp.garnedex.config.receiver.ConfigUpdateReceiver;
import jp.garnedex.model.User;
import jp.garnedex.schedule.receiver.PlayersMessageUpdateReceiver;
import jp.garnedex.schedule.receiver.PlayersUpdateReceiver;
import jp.garnedex.schedule.receiver.TVProgramsUpdateReceiver;
import jp.garnedex.util.AppUtils;
import jp.garnedex.util.Logger;
import jp.garnedex.visual.activity.VisualModeActivity;

public class SplashActivity extends BaseActivity {
    
    private static final String TAG = "SplashActivity";
    
    /**
     * Dialog IDs shared by showDialog and onCreateDialog.
     */
    private static final int OFFLINE_ALERT_DIALOG = 1;
    private static final int LOADING_ERROR_DIALOG = 2;
    
    /**
     * Set just before the config request; onCompleted measures the elapsed splash time from it.
     */
    private long startTime;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        
        // When offline nothing else runs: no logging setup, tracking or config request, and the
        // dialog is the only way out.
        if (!AppUtils.isOnline(getApplicationContext())) {
            showDialog(OFFLINE_ALERT_DIALOG);
            return;
        }
        
        Logger.setEnabled(AppUtils.isDebugMode(this.getApplicationContext()));
        
        // A one-shot session: the page view is dispatched and the session stopped right away.
        GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
        tracker.setDebug(AppUtils.isDebugMode(this.getApplicationContext()));
        tracker.startNewSession(getString(R.string.analytics_account_id), this);
        tracker.setCustomVar(1, "OS", "Android");
        tracker.trackPageView("/2/splash");
        tracker.dispatch();
        tracker.stopSession();
        
        startTime = System.currentTimeMillis();
        String apiUrl;
        if (AppUtils.isDebugMode(this.getApplicationContext())) {
            Log.i(TAG, "Running in debug mode");
            apiUrl = "https://dev.config-host.example/static/android/data/json/config.v2.json";
        } else {
            Log.i(TAG, "Running in production mode");
            apiUrl = "https://config-host.example/static/android/data/json/config.v2.json";
        }
        // The garnedex.configUrl setting, when given, points the app at another config host.
        apiUrl = System.getProperty("garnedex.configUrl", apiUrl);
        
        API2AsyncTask<Void, AppConfig> task = new API2AsyncTask<Void, AppConfig>(
                apiUrl, "GET", AppConfig.class) {

            @Override
            protected void onPostExecute(AppConfig result) {
                // onConfigLoaded treats a null result as a load failure.
                onConfigLoaded(result);
            }
        };
        task.execute();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Dialog dialog;
        switch (id) {
        case OFFLINE_ALERT_DIALOG:
            // Not cancelable, so the back key cannot close it; its button dismisses the dialog and
            // finishes the activity.
            builder.setCancelable(false);
            builder.setTitle("インターネットに接続してください");
            builder.setMessage("このアプリはインターネットに接続されている状態でご利用いただけます。");
            builder.setPositiveButton("終了", new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    SplashActivity.this.finish();
                }
            });
            dialog = builder.create();
            break;
        case LOADING_ERROR_DIALOG:
            builder.setCancelable(false);
            builder.setTitle("申し訳ございません");
            builder.setMessage("ネットワークエラーのためアプリを起動できませんでした。恐れ入りますが、しばらく経ってから再度ご利用ください。");
            builder.setPositiveButton("終了", new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    SplashActivity.this.finish();
                }
            });
            dialog = builder.create();
            break;
        default:
            // Any other ID gets an empty dialog.
            dialog = builder.create();
            break;
        }
        return dialog;
    }

    /**
     * 設定ファイルが読み込まれた時のコールバック.
     * 
     * @param appConfig
     */
    private void onConfigLoaded(AppConfig appConfig) {
        if (appConfig == null) {
        	showDialog(LOADING_ERROR_DIALOG);
        	return;
        }
        
        Logger.i(TAG, "Configuration has been loaded.");
        ConfigPreferences configPrefs = new ConfigPreferences(getApplicationContext());
        // Stored first because each alarm below reads its interval from these preferences.
        configPrefs.populateConfig(appConfig);
        
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        setAlarmToUpdateConfig(alarmManager, configPrefs);
        setAlarmToUpdateTVPrograms(alarmManager, configPrefs);
        setAlarmToUpdatePlayers(alarmManager, configPrefs);
        setAlarmToUpdatePlayersMessage(alarmManager, configPrefs);
        
        downloadChallengeData(alarmManager);
        
        User user = getLoggedInUser();
        Logger.d("SplashActivity", "getLoggedInUser: " + user);
        
        if (user != null) {
            loadUserData(user, false);
        } else {
            onCompleted();
        }
    }
    
    /**
     * Repeats every "updateInterval.config" hours, with the first run one interval from now,
     * unlike the players and TV schedule alarms, which fire at once.
     */
    private void setAlarmToUpdateConfig(AlarmManager alarmManager, ConfigPreferences configPrefs) {
        Intent intent = new Intent(getApplicationContext(), ConfigUpdateReceiver.class);
        // Request code 0 with a different receiver class gives each alarm its own PendingIntent.
        // Setting an alarm again for the same PendingIntent replaces the earlier one, so each
        // launch reschedules instead of adding alarms.
        PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
        int intervalHour = configPrefs.getUpdateIntervalHour("updateInterval.config");
        
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, intervalHour);
        // Computed in int: 6 hours gives 21,600,000 ms, and the product stays exact only up to 596
        // hours.
        long intervalMs = intervalHour * 60 * 60 * 1000;
        
        // RTC alarms do not wake the device; an alarm that falls due during sleep is delivered at
        // the next wake.
        alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), intervalMs, pIntent);
    }
    
    private void downloadChallengeData(AlarmManager alarmManager) {
        Intent intent = new Intent(getApplicationContext(), FingerPrintDataUpdateReceiver.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
        
        Calendar calendar = Calendar.getInstance();
        // Fires at once, then every 12 hours, independent of the config.
        long intervalMs = 12 * AlarmManager.INTERVAL_HOUR;
        
        alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), intervalMs, pIntent);
    }
    
    private void setAlarmToUpdatePlayers(AlarmManager alarmManager, ConfigPreferences configPrefs) {
        Intent intent = new Intent(getApplicationContext(), PlayersUpdateReceiver.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
        int intervalHour = configPrefs.getUpdateIntervalHour("updateInterval.players");
        
        Calendar calendar = Calendar.getInstance();
        // First run now, then every "updateInterval.players" hours.
        long intervalMs = intervalHour * 60 * 60 * 1000;
        
        alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), intervalMs, pIntent);
    }
    
    private void setAlarmToUpdatePlayersMessage(AlarmManager alarmManager, ConfigPreferences configPrefs) {
        Intent intent = new Intent(getApplicationContext(), PlayersMessageUpdateReceiver.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
        SharedPreferences prefs = getSharedPreferences("versions", MODE_PRIVATE);
        int intervalHour = configPrefs.getUpdateIntervalHour("updateInterval.playerMessages");
        
        Calendar calendar = Calendar.getInstance();
        // If player messages are already stored, the first run waits one interval; otherwise it
        // fetches now.
        if (prefs.getBoolean("players_message_stored", false)) {
            calendar.add(Calendar.HOUR_OF_DAY, intervalHour);
        }
        
        long intervalMs = intervalHour * 60 * 60 * 1000;
        
        alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), intervalMs, pIntent);
    }
    
    private void setAlarmToUpdateTVPrograms(AlarmManager alarmManager, ConfigPreferences configPrefs) {
        Intent intent = new Intent(getApplicationContext(), TVProgramsUpdateReceiver.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);

        Calendar calendar = Calendar.getInstance();
        
        // The TV schedule refresh starts now and repeats every "updateInterval.schedule" hours.
        int intervalHour = configPrefs.getUpdateIntervalHour("updateInterval.schedule");
        long intervalMs = intervalHour * 60 * 60 * 1000;
        
        alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), intervalMs, pIntent);
    }

    @Override
    protected void onUserAuthorized(User user) {
        onCompleted();
    }

    private void onCompleted() {
        long endTime = System.currentTimeMillis();
        long processingTime = endTime - startTime;
        
        // Keeps the splash visible for at least SPLASH_DISPLAY_DURATION. If that were 2000 ms and
        // 500 ms had passed, moveToCheer would run 1500 ms later; after 2500 ms it runs at once.
        if (processingTime < Constants.SPLASH_DISPLAY_DURATION) {
            new Handler().postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    moveToCheer();
                }
            }, Constants.SPLASH_DISPLAY_DURATION - processingTime);
        } else {
            moveToCheer();
        }
    }
    
    private void moveToCheer() {
        Intent intent = new Intent(this.getApplicationContext(), VisualModeActivity.class);
        startActivity(intent);
        // Finished so that back from the cheer screen does not return to the splash.
        finish();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
