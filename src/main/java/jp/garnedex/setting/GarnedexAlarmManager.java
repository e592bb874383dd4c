/*
 * Keeps the user's alarm choices for events, matches and TV programs, plus a sound flag, in lists
 * cached from the "alarm" preferences, and registers the matching timers with the system
 * AlarmManager. Set and unset calls update the cached list, save it and set or cancel the system
 * timer, with save writing only the keys picked by its bit flags. Lists are stored as
 * comma-separated ids; an empty list removes its key, which loads back as an empty list. All
 * events share one daily repeating timer, while each match and program gets a one-shot timer told
 * apart by the id in the intent's data URI.
 */
package jp.garnedex.setting;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import jp.garnedex.activity.BaseActivity;
import jp.garnedex.config.ConfigPreferences;
import jp.garnedex.dao.Match;
import jp.garnedex.dao.TVProgram;
import jp.garnedex.mypage.BadgeManager;
import jp.garnedex.schedule.receiver.EventAlarmReceiver;
import jp.garnedex.schedule.receiver.MatchAlarmReceiver;
import jp.garnedex.schedule.receiver.TVProgramAlarmReceiver;
import jp.garnedex.util.Logger;

/**
 * アラーム管理クラス。<br>
 * アラームがセットされているか否かは、DBではなくプリファレンスで管理する.
 */
public class GarnedexAlarmManager {
    private final String TAG = getClass().getSimpleName();
    private static final String PROGRAM_IDS = "programIds";

    // 保存対象の種別 (bitflag)
    private static final int EVENT = 2;
    /**
     * Together with SOUND = 1 these are distinct bits, so save can take one type or several ORed;
     * EVENT | MATCH = 6 rewrites both lists. The same values are passed to the badge manager as
     * the alarm kind.
     */
    private static final int MATCH = 4;
    private static final int TV_PROGRAM = 8;

    /**
     * Keys inside the "alarm" preferences file; loadPreferences and save must use the same keys
     * for the lists to round-trip.
     */
    private static final String SOUND_ENABLED = "soundEnabled";
    private static final String EVENT_IDS = "eventIds";
    private static final String MATCH_IDS = "matchIds";

    /**
     * Only set by the public constructor; timers, pending intents and badge calls all use it as
     * their Context.
     */
    private BaseActivity activity;
    /**
     * Lead times in seconds, read once at construction, so a later change in ConfigPreferences
     * applies only to new instances; both stay 0 in a read-only instance.
     */
    private int matchAlarmTimeBeforeSec;
    private int tvProgramAlarmTimeBeforeSec;
    // cache variables
    private SharedPreferences prefs;
    /**
     * Mutating methods change these caches and then save them; the getters and the is...Set checks
     * read only these fields, not the preferences.
     */
    private boolean soundEnabled;
    private List<Integer> eventIds;
    private List<Long> matchIds;
    private List<Long> programIds;
    /**
     * True only for instances built by the private Context constructor.
     */
    private boolean readOnly = false;

    /**
     * 読み取り専用のコンストラクタ
     *
     * @param context
     */
    private GarnedexAlarmManager(Context context) {
        // Used by the static getEventIds; activity stays null and no lead times are read, so only
        // lookups are used from this instance.
        readOnly = true;
        loadPreferences(context);
    }

    /**
     * コンストラクタ。
     *
     * @param act
     */
    public GarnedexAlarmManager(BaseActivity act) {
        activity = act;
        ConfigPreferences prefs = new ConfigPreferences(act);
        matchAlarmTimeBeforeSec = prefs.getMatchAlarmTimeSec();
        tvProgramAlarmTimeBeforeSec = prefs.getTVProgramAlarmTimeSec();
        // The application context is used for preferences, while the activity itself is kept for
        // timers and badges.
        loadPreferences(act.getApplicationContext());
    }

    /**
     * AlarmManagerを返す.
     *
     * @return
     */
    private AlarmManager getAlarmManager() {
        return (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    }

    private void loadPreferences(Context context) {
        prefs = context.getSharedPreferences("alarm", Context.MODE_PRIVATE);
        // Sound defaults to on when it was never saved.
        soundEnabled = prefs.getBoolean(SOUND_ENABLED, true);

        eventIds = new ArrayList<Integer>();
        // Each list is rebuilt from scratch; an absent key reads as an empty string and gives an
        // empty list, while "3,7" splits into "3" and "7" and gives [3, 7].
        String eventIdsStr = prefs.getString(EVENT_IDS, "");
        if (eventIdsStr.length() > 0) {
            for (String id : eventIdsStr.split(",")) {
                eventIds.add(Integer.parseInt(id));
            }
        }

        matchIds = new ArrayList<Long>();
        String matchIdsStr = prefs.getString(MATCH_IDS, "");
        if (matchIdsStr.length() > 0) {
            for (String id : matchIdsStr.split(",")) {
                matchIds.add(Long.parseLong(id));
            }
        }

        programIds = new ArrayList<Long>();
        String programIdsStr = prefs.getString(PROGRAM_IDS, "");
        if (programIdsStr.length() > 0) {
            for (String id : programIdsStr.split(",")) {
                programIds.add(Long.parseLong(id));
            }
        }
    }

    /**
     * アラーム時のサウンド設定がONなら true を返す.
     * @return boolean
     */
    public boolean isSoundEnabled() {
        // Returns the cached value, so a change saved by another instance after this one loaded is
        // not seen here.
        return soundEnabled;
    }

    /**
     * アラーム時のサウンド設定がONなら true を返す.
     * GarnedexAlarmManagerをインスタンス化せずに呼び出したい場合
     *
     * @param context
     * @return
     */
    public static boolean isSoundEnabled(Context context) {
        // Reads the preference directly on each call, with the same default of true as
        // loadPreferences.
        SharedPreferences prefs = context.getSharedPreferences("alarm", Context.MODE_PRIVATE);
        return prefs.getBoolean(SOUND_ENABLED, true);
    }

    // ====================================
    // アラーム時のサウンド設定ON/OFF
    // ====================================
    /**
     * 指定した値をアラームのサウンド設定に反映し、保存する.
     *
     * @param enabled
     */
    public synchronized void setSoundEnabled(boolean enabled) {
        // Saving happens only when the value actually changes.
        if (soundEnabled != enabled) {
            soundEnabled = enabled;
            save(SOUND);
        }
    }

    // ====================================
    // 競技アラームのON/OFF
    // ====================================
    /**
     * 競技アラームをセットする.<br>
     * AlarmManagerに、設定時刻に毎日起動するタイマーをセットする.
     *
     * @param eventId
     * @return boolean 問題なくセットできた場合はtrue、読み取り専用または既にセット済みの場合はfalse
     */
    public synchronized boolean setEventAlarm(int eventId) {
        // A read-only instance never registers event alarms and reports false.
        if (readOnly) return false;
        // contains boxes eventId to Integer, so the lookup compares by value.
        if (!eventIds.contains(eventId)) {
            eventIds.add(eventId);
            save(EVENT);
            Logger.i(TAG, "競技アラームをセットしました。[eventId: " + eventId + "]");
            // バッジのカウントアップ処理
            BadgeManager badgeMgr = BadgeManager.getInstance(activity);
            // The badge step runs once per newly added event, before the timer is registered.
            badgeMgr.doSetAlarm(EVENT, eventId);
            // 以下、アラーム登録処理
            ConfigPreferences prefs = new ConfigPreferences(activity);
            // Hour and minute come from ConfigPreferences on each call, so every newly added event
            // re-registers the shared timer at the current setting.
            int hour = prefs.getEventAlarmTimeHour();
            int minute = prefs.getEventAlarmTimeMinute();
            Calendar c = Calendar.getInstance();
            // 24 * 60 * 60 * 1000 = 86,400,000, which still fits in an int before being widened to
            // long.
            final long interval = 24 * 60 * 60 * 1000;  // 24時間

            // The hour and minute are compared. With a 14:45 setting, a call at 14:10 schedules the
            // first trigger for today at 14:45, and a call at 14:45 or later for tomorrow.
            int currentMinutes = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
            if (currentMinutes >= hour * 60 + minute) {
                // もし現在時刻がアラーム起動時刻を過ぎていれば、翌日の起動を設定
                c.add(Calendar.DATE, 1);
            }

            // Seconds are set to 0 so the trigger lands on the configured minute.
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);
            c.set(Calendar.SECOND, 0);
            long triggerAtTime = c.getTimeInMillis();

            Logger.i(TAG, "競技アラームのタイマーをセットしました。[eventId: " + eventId + ", time: " + c.getTime() + "]");
            // Every event uses this same PendingIntent, so setting it again replaces the previous
            // repeating timer instead of adding one per event.
            PendingIntent pIntent = buildPendingIntentForEventAlarm();
            getAlarmManager().setRepeating(AlarmManager.RTC_WAKEUP, triggerAtTime, interval, pIntent);
            return true;
        }
        Logger.d(TAG, "この競技アラームは既にセットされています。[eventId: " + eventId + "]");
        return false;
    }

    /**
     * 引数で指定した eventId の競技アラームを解除する。
     * 全ての競技アラーム解除を確認した時点で、タイマーを解除する.
     *
     * @param eventId
     * @return
     */
    public synchronized boolean unsetEventAlram(int eventId) {
        if (eventIds.contains(eventId)) {
            // The index is looked up first because remove with an int argument would treat eventId
            // as a position.
            eventIds.remove(eventIds.indexOf(eventId));
            save(EVENT);
            Logger.i(TAG, "競技アラームを解除しました。[eventId: " + eventId + "]");
            // The shared timer is cancelled only when the last event is removed; while any event
            // remains, it keeps running.
            if (eventIds.size() < 1) {
                PendingIntent pIntent = buildPendingIntentForEventAlarm();
                getAlarmManager().cancel(pIntent);
                Logger.i(TAG, "競技アラームのタイマーを解除しました。");
            }
            return true;
        }
        Logger.d(TAG, "この競技アラームはセットされていないので解除できません。[eventId: " + eventId + "]");
        return false;
    }

    /**
     * アラーム登録用の PendingIntent を返す.
     * @return
     */
    private PendingIntent buildPendingIntentForEventAlarm() {
        final Intent intent = new Intent(activity, EventAlarmReceiver.class);
        // The data URI carries no id, so every call yields the same PendingIntent that both set
        // and cancel refer to.
        final Uri data = Uri.parse("garnedex://event.alarm/");
        intent.setData(data);
        return PendingIntent.getBroadcast(activity, 0, intent, 0);
    }

    // ====================================
    // マッチアラーム ON/OFF処理
    // ====================================
    /**
     * マッチアラームをセットする。
     *
     * @param match
     * @return boolean 開始時刻の判定でアラームをセットできない場合はfalseを返す。
     *                 また、既にアラーム登録済の場合は登録処理を行わずfalseを返す。
     *                 それ以外は、正常に処理されるのでtrueを返す。
     */
    public synchronized boolean setMatchAlarm(Match match) {

        // getId is unboxed into a long here; contains then boxes it back to Long for the lookup.
        long matchId = match.getId();
        if (!matchIds.contains(matchId)) {
            // 開始時刻に対するチェック
            boolean canSetAlarm = canSetAlarm(match);
            // A start too far in the past returns false before anything is registered or saved.
            if (!canSetAlarm) return false;
            PendingIntent pIntent = buildPendingIntentForMatchAlarm(matchId);
            // トリガーとなるタイマーをセット（開始時刻〜設定値分前）
            Calendar c = Calendar.getInstance();
            c.setTime(match.getStartAt());
            // The trigger is the start minus the lead time; a match starting 19:00:00 with 600
            // seconds configured fires at 18:50:00.
            c.add(Calendar.SECOND, -matchAlarmTimeBeforeSec);
            // One-shot alarm; the URI carrying matchId keeps it apart from other matches' alarms
            // even though all use request code 0.
            getAlarmManager().set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pIntent);
            Logger.i(TAG, "試合アラームをセットしました。[matchId: " + matchId + ", title: " + match.getTitle()
                    + ", startTime: " + match.getStartAt() + ", alarmTime: " + c.getTime() + "]");

            // システム側にセットが完了したら、アプリ管理側に設定保存
            matchIds.add(matchId);
            save(MATCH);

            // A read-only instance skips the badge count.
            if (!readOnly) {
                // バッジのカウントアップ処理
                BadgeManager badgeMgr = BadgeManager.getInstance(activity);
                badgeMgr.doSetAlarm(MATCH, matchId);
            }
            return true;
        }
        Logger.d(TAG, "この試合のアラームは既にセットされています。[matchId: " + matchId + ",title: " + match.getTitle()
                + ",  startTime: " + match.getStartAt() + "]");
        return false;
    }

    /**
     * マッチアラームを解除する.<br>
     * 同時に保存済みの設定からも削除する.
     *
     * @param match
     * @return
     */
    public synchronized boolean unsetMatchAlarm(Match match) {
        long matchId = match.getId();
        if (matchIds.contains(matchId)) {
            // Rebuilding the PendingIntent with the same URI is what lets cancel find the timer
            // registered by setMatchAlarm.
            PendingIntent pIntent = buildPendingIntentForMatchAlarm(matchId);
            getAlarmManager().cancel(pIntent);
            // indexOf finds the boxed Long, and its int result selects removal by position.
            matchIds.remove(matchIds.indexOf(matchId));
            save(MATCH);
            Logger.i(TAG, "試合アラームを解除しました。[matchId: " + matchId + ",title: " + match.getTitle()
                    + ",  startTime: " + match.getStartAt() + "]");
            return true;
        }
        Logger.d(TAG, "この試合のアラームはセットされていないので解除できません。[matchId: " + matchId
                + ",title: " + match.getTitle() + ",  startTime: " + match.getStartAt() + "]");
        return false;
    }

    /**
     * キャッシュから指定したマッチIDを削除する。<br>
     * 設定の保存は行わない。
     *
     * @param matchId
     */
    public synchronized void deleteInvalidMatchId(long matchId) {
        // The long argument cannot narrow to int, so it is boxed and the Long value is removed;
        // the preferences still hold it until the match list is next saved.
        matchIds.remove(matchId);
    }


    // ====================================
    // TV番組アラームのON/OFF
    // ====================================
    /**
     * 引数で渡した番組の放映時間に基づいて
     * AlarmManagerにタイマーをセットする。
     *
     * @param program
     * @return boolean 成否
     */
    public synchronized boolean setTVProgramAlarm(TVProgram program) {
        // Timing is checked before the duplicate check, so false means either too late or already
        // set.
        if (canSetAlarm(program)) {
            long programId = program.getId();
            if (!programIds.contains(programId)) {
                // トリガーとなるタイマーをセット（開始時刻〜設定値分前）
                PendingIntent pIntent = buildPendingIntentForProgramAlarm(programId);
                Calendar c = Calendar.getInstance();
                c.setTime(program.getStartAt());
                // Uses the program lead time, which is separate from the match lead time.
                c.add(Calendar.SECOND, -tvProgramAlarmTimeBeforeSec);
                getAlarmManager().set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pIntent);

                Logger.i(TAG, "番組アラームをセットしました。[programId: " + programId + ", title: " + program.getTitle()
                        + ", startTime: " + program.getStartAt() + ", alarmTime: " + c.getTime() + "]");

                // システム側にセットが完了したら、アプリ管理側に設定保存
                programIds.add(programId);
                save(TV_PROGRAM);

                if (!readOnly) {
                    // バッジのカウントアップ処理
                    BadgeManager badgeMgr = BadgeManager.getInstance(activity);
                    badgeMgr.doSetAlarm(TV_PROGRAM, programId);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * テレビ番組アラームを解除する.
     *
     * @param program
     * @return
     */
    public synchronized boolean unsetTVProgramAlarm(TVProgram program) {
        long programId = program.getId();
        if (programIds.contains(programId)) {
            PendingIntent pIntent = buildPendingIntentForProgramAlarm(programId);
            getAlarmManager().cancel(pIntent);
            programIds.remove(programIds.indexOf(programId));
            save(TV_PROGRAM);

            Logger.i(TAG, "番組アラームを解除しました。[programId: " + programId + ", title: "
                    + program.getTitle() + ", startTime: " + program.getStartAt() + "]");
            return true;
        }
        return false;
    }

    /**
     * PendingIntent（番組アラーム用）を返す.
     *
     * @return PendingIntent
     */
    private PendingIntent buildPendingIntentForProgramAlarm(long programId) {
        final Intent intent = new Intent(activity, TVProgramAlarmReceiver.class);
        // The programId in the URI makes each program's PendingIntent distinct, which both
        // registering and cancelling rely on.
        final Uri data = Uri.parse("garnedex://program.alarm/" + programId);
        intent.setData(data);
        final PendingIntent pIntent = PendingIntent.getBroadcast(activity, 0, intent, 0);
        return pIntent;
    }

    /**
     * 番組アラームをセットできるかどうかを判定する.<br>
     * 番組の開始時刻が、現在時刻から設定秒＋30秒を引いた時刻より後であればセット可能とする.

     * @param program
     * @return
     */
    public boolean canSetAlarm(TVProgram program) {
        // With 300 seconds configured and now 20:00:00, the threshold is 19:54:30; a program
        // starting 19:55:00 can be set, while one starting at exactly 19:54:30 cannot, because
        // after is strict.
        Calendar threshold = Calendar.getInstance();
        // 現在時刻から設定秒＋30秒引く
        threshold.add(Calendar.SECOND, -tvProgramAlarmTimeBeforeSec);
        threshold.add(Calendar.SECOND, -30);
        if (program.getStartAt().after(threshold.getTime())) {
            return true;
        }
        return false;
    }

    /**
     * マッチアラームをセットできるかどうかを判定する.
     * 試合の開始時刻が、現在時刻から設定秒＋30秒を引いた時刻より後であればセット可能とする.
     *
     * @param match
     * @return
     */
    public boolean canSetAlarm(Match match) {
        // Same rule with the match lead time; with 0 seconds, as in a read-only instance, only the
        // 30-second margin remains.
        Calendar threshold = Calendar.getInstance();
        // 現在時刻から設定秒＋30秒引く
        threshold.add(Calendar.SECOND, -matchAlarmTimeBeforeSec);
        threshold.add(Calendar.SECOND, -30);
        if (match.getStartAt().after(threshold.getTime())) {
            return true;
        }
        return false;
    }

    /** マッチアラームのセット用に、PendingIntentを作成して返す
     *
     * @param matchId
     * @return
     */
    private PendingIntent buildPendingIntentForMatchAlarm(final long matchId) {
        final Intent intent = new Intent(activity, MatchAlarmReceiver.class);
        final Uri data = Uri.parse("garnedex://match.alarm/" + matchId);
        intent.setData(data);
        final PendingIntent pIntent = PendingIntent.getBroadcast(activity, 0, intent, 0);
        return pIntent;
    }

    /**
     * 設定済の競技アラームのリストを取得する.
     * リストが空の場合は長さ0のリストを返す.
     */
    public List<Integer> getEventIds() {
        // The returned list is a read-only view of the cache, so later changes made through this
        // instance show through it.
        return Collections.unmodifiableList(eventIds);
    }

    /**
     * 設定された競技アラームIDリストを返す.<br>
     * 読み取り専用のインスタンスを生成して取得する.
     *
     * @param context
     * @return
     */
    public static List<Integer> getEventIds(Context context) {
        // A fresh read-only instance reads the current preferences, so the ids reflect the last
        // save made by any instance.
        GarnedexAlarmManager instance = new GarnedexAlarmManager(context);
        return instance.getEventIds();
    }

    /**
     * 設定されたマッチアラームIDリストを返す.
     * リストが空の場合は長さ0のリストを返す.
     */
    public List<Long> getMatchIds() {
        return Collections.unmodifiableList(matchIds);
    }

    /**
     * 指定したIDにマッチアラームがセットされていれば true を返す.
     *
     * @param id
     * @return
     */
    public boolean isMatchAlarmSet(long id) {
        return matchIds.contains(id);
    }

    /**
     * 設定された番組アラームIDリストを返す.
     * リストが空の場合は長さ0のリストを返す.
     */
    public List<Long> getTVProgramIds() {
        return Collections.unmodifiableList(programIds);
    }

    // ====================================
    // 以下、アラーム設定をDBではなくプリファレンスに保存
    // ====================================

    /** アラームのサウンド設定 (bitflag = 0x01) */
    private static final int SOUND = 1;

    /** 指定した項目の設定を保存する */
    private void save(int settingType) {
        // Only the flagged keys are written; the others keep their stored values.
        SharedPreferences.Editor e = prefs.edit();
        if ((settingType & SOUND) == SOUND) e.putBoolean(SOUND_ENABLED, soundEnabled);

        if ((settingType & EVENT) == EVENT) {
            // An empty list leaves s null, and putString with null removes the key, which
            // loadPreferences reads back as an empty list.
            String s = null;
            if (eventIds.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (int eventId : eventIds) {
                    sb.append(eventId).append(",");
                }
                // Drops the trailing comma: [3, 7] builds "3,7," and stores "3,7".
                s = sb.substring(0, (sb.length() - 1));
            }
            e.putString(EVENT_IDS, s);
        }
        if ((settingType & MATCH) == MATCH) {
            String s = null;
            if (matchIds.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (long matchId : matchIds) {
                    sb.append(matchId).append(",");
                }
                s = sb.substring(0, (sb.length() - 1));
            }
            e.putString(MATCH_IDS, s);
        }
        if ((settingType & TV_PROGRAM) == TV_PROGRAM) {
            String s = null;
            if (programIds.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (long programId : programIds) {
                    sb.append(programId).append(",");
                }
                s = sb.substring(0, (sb.length() - 1));
            }
            e.putString(PROGRAM_IDS, s);
        }
        // commit writes the changes synchronously before returning.
        e.commit();
    }

    /**
     * 各競技のアラームがセットされているか否かを返す.
     *
     * @param id
     * @return
     */
    public boolean isEventAlarmSet(int id) {
        // Checks only the cached list loaded at construction or changed through this instance.
        return eventIds.contains(id);
    }

    /**
     * 番組アラームがセットされているか否かを返す.
     *
     * @param programId
     * @return
     */
    public boolean isTVProgramAlarmSet(Long programId) {
        // Takes a boxed Long, so contains matches the stored values by equality.
        return programIds.contains(programId);
    }

}
