/*
 * Refreshes the local TV program, program-to-match and match tables from the API when the server
 * reports a newer data version than the one kept in the "versions" preferences. The broadcast
 * starts a chain of asynchronous steps, each started from the previous one's callback: a version
 * request, a program fetch, a background rewrite of the program tables, then a schedule fetch and
 * a background rewrite of the match table. The program version is held in a field between the two
 * database tasks and saved only after the match table is rewritten, so a failure before that
 * leaves the old version stored for the next comparison.
 */
package jp.garnedex.schedule.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import jp.garnedex.api2.API2AsyncTask;
import jp.garnedex.api2.data.request.GetTVProgramsVersionReqData;
import jp.garnedex.api2.data.response.EventSchedulesRespData;
import jp.garnedex.api2.data.response.GetTVProgramsVersionRespData;
import jp.garnedex.api2.data.response.TVProgramsRespData;
import jp.garnedex.config.ConfigPreferences;
import jp.garnedex.dao.DaoMaster;
import jp.garnedex.dao.DaoSession;
import jp.garnedex.dao.Match;
import jp.garnedex.dao.MatchDao;
import jp.garnedex.dao.TVProgram;
import jp.garnedex.dao.TVProgram2Match;
import jp.garnedex.dao.TVProgram2MatchDao;
import jp.garnedex.dao.TVProgramDao;
import jp.garnedex.util.AppUtils;
import jp.garnedex.util.Logger;

/**
 * 番組表情報更新用のBroadcastReceiver.
 */
public class TVProgramsUpdateReceiver extends BroadcastReceiver {
    private static final String TAG = "TVProgramsUpdateReceiver";

    /**
     * Context and both preference objects are kept in fields because the async callbacks and
     * background tasks below use them after onReceive has returned.
     */
    private Context context;
    private ConfigPreferences prefs;
    private SharedPreferences versionPrefs;
    /**
     * Version carried from the program-table task to the schedule-table task; it is written to
     * preferences only once both tables have been replaced.
     */
    private int latestVersion;

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d(TAG, "onReceive");
        this.context = context;
        prefs = new ConfigPreferences(context);
        versionPrefs = context.getSharedPreferences("versions", Context.MODE_PRIVATE);

        // Nothing is requested when offline, so the stored version stays as it is until a later
        // broadcast.
        if (AppUtils.isOnline(context)) {
            checkVersion();
        }
    }

    /**
     * バージョンチェック
     */
    private void checkVersion() {
        Logger.d(TAG, "checkVersion()");
        String url = prefs.getAPI2Url("api2.getTVProgramsVersion");
        GetTVProgramsVersionReqData params = new GetTVProgramsVersionReqData();
        new API2AsyncTask<GetTVProgramsVersionReqData, GetTVProgramsVersionRespData>(url, GetTVProgramsVersionRespData.class) {
            @Override
            protected void onPostExecute(GetTVProgramsVersionRespData result) {
                // 失敗の場合は更新を行う
                int version = Integer.MAX_VALUE;
                // A failed or missing response leaves version at Integer.MAX_VALUE, which is
                // greater than any stored value, so the tables are refreshed anyway; with 5 stored
                // and no response, MAX_VALUE > 5 starts the update.
                if (result != null && result.isSucceeded()) {
                    version = result.version;
                }
                updateIfNecessary(version);
            }
        }.execute(params);
    }

    /**
     * バージョンを比較し、必要があればDB更新処理を行う.
     * @param version
     */
    protected void updateIfNecessary(int version) {
        Logger.d(TAG, "updateDataIfNecessary()");
        if (needUpdate(version)) {
            updateTVProgramsDB();
        }
    }

    /**
     * TVProgramsDBの更新処理
     */
    private void updateTVProgramsDB() {
        String url = prefs.getAPI2Url("api2.tvprograms");
        Logger.d(TAG, "updateTVProgramsDB()");
        // Unlike the version check, this request is a GET with no request data; a null result ends
        // the chain without touching the database.
        new API2AsyncTask<Void, TVProgramsRespData>(url, "GET", TVProgramsRespData.class) {
            @Override
            protected void onPostExecute(TVProgramsRespData result) {
                if (result != null) {
                    Logger.d(TAG, "TVProgram data retreived. [" + result.entcount + "]");
                    // The rewrite runs on a background task because it replaces every row of two
                    // tables.
                    new TVProgramsDBUpdateAsyncTask().execute(result);
                }
            }
        }.execute();
    }

    /**
     * EventSchedulesDBの更新処理.
     */
    private void updateEventSchedulesDB() {
        String url = prefs.getAPI2Url("api2.eventschedules");
        Logger.d(TAG, "updateEventSchedulesDB()");
        new API2AsyncTask<Void, EventSchedulesRespData>(url, "GET", EventSchedulesRespData.class) {
            @Override
            protected void onPostExecute(EventSchedulesRespData result) {
                if (result != null) {
                    Logger.d(TAG, "Event schedule data retreived. [" + result.schedule.length + "]");
                    new EventSchedulesDBUpdateAsyncTask().execute(result);
                }
            }
        }.execute();

    }

    /**
     * TVProgramsRespDataを受信した場合の処理
     *
     */
    private class TVProgramsDBUpdateAsyncTask extends AsyncTask<TVProgramsRespData, Void, Boolean> {
        @Override
        protected Boolean doInBackground(TVProgramsRespData... params) {
            final TVProgramsRespData result = params[0];
            final DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, "garnedex_schedule.db", null);
            try {
                SQLiteDatabase db = helper.getWritableDatabase();
                DaoMaster daoMaster = new DaoMaster(db);
                final DaoSession daoSession = daoMaster.newSession();
                final TVProgramDao tvProgramDao = daoSession.getTVProgramDao();
                final TVProgram2MatchDao tvProgram2MatchDao = daoSession.getTVProgram2MatchDao();

                // Both deletes and every insert run inside one transaction, so they are committed
                // together.
                daoSession.runInTx(new Runnable() {
                    @Override
                    public void run() {
                        tvProgramDao.deleteAll();
                        tvProgram2MatchDao.deleteAll();
                        for (TVProgramsRespData.Program p : result.programs) {
                            // programid is passed as both the first and the second constructor
                            // argument.
                            TVProgram tvProgram = new TVProgram(Long.valueOf(p.programid), Long.valueOf(p.programid), p.title,
                                    p.subtitle, p.station, p.description, p.getStartAt(), p.getEndAt());
                            tvProgramDao.insert(tvProgram);

                            // Each match id listed for a program becomes its own relation row with
                            // no key set here; a program with an empty matchids array gets no
                            // relation rows.
                            for (int matchId : p.matchids) {
                                Long id = null;
                                TVProgram2Match relation = new TVProgram2Match(id, matchId, p.programid);
                                tvProgram2MatchDao.insert(relation);
                            }
                        }
                        // Assigned at the end of the Runnable, after all inserts; when the version
                        // check failed, this is where the real server version comes from, since it
                        // is taken from the program response rather than from MAX_VALUE.
                        latestVersion = result.version;
                        Logger.i(TAG, "Succeeded to update tv programs database. Now version is " + latestVersion);
                    }
                });
                return true;

            } catch (SQLiteException e) {
                // A database error returns false, which stops the chain before the schedule fetch,
                // so no version is saved in this run.
                return false;
            } finally {
                // The helper is closed on every path, including after the transaction has run.
                helper.close();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The schedule step starts only after the program tables were written, so the version
            // saved at the end of the schedule task always follows a successful program rewrite in
            // the same run.
            if (result) {
                updateEventSchedulesDB();
            }
        }
    }

    /**
     * EventSchedulesRespDataを受信した際の処理.
     *
     */
    private class EventSchedulesDBUpdateAsyncTask extends AsyncTask<EventSchedulesRespData, Void, Void> {
        @Override
        protected Void doInBackground(EventSchedulesRespData... params) {
            final EventSchedulesRespData result = params[0];
            final DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, "garnedex_schedule.db", null);
            try {
                SQLiteDatabase db = helper.getWritableDatabase();
                DaoMaster daoMaster = new DaoMaster(db);
                final DaoSession daoSession = daoMaster.newSession();
                final MatchDao matchDao = daoSession.getMatchDao();

                // The version is saved at the end of this Runnable, after every match insert, so
                // an exception during the inserts leaves the stored version unchanged and the next
                // version check still sees the data as outdated.
                daoSession.runInTx(new Runnable() {
                    @Override
                    public void run() {
                        matchDao.deleteAll();

                        for (EventSchedulesRespData.Schedule s : result.schedule) {
                            // matchid is passed as both the first and the second argument, as with
                            // the program rows.
                            Match m = new Match(Long.valueOf(s.matchid), Long.valueOf(s.matchid), Integer.valueOf(s.eventid),
                                    Boolean.valueOf(s.japan), s.title, s.getStartAt(), s.getEndAt());
                            matchDao.insert(m);
                        }

                        // 両方のDBが更新された時点でバージョン情報を保存
                        versionPrefs.edit().putInt("tv_programs_version", latestVersion).commit();
                        Logger.i(TAG, "Succeeded to update tv programs and event schedules database." +
                        		" Now version is " + latestVersion);
                    }
                });

            } catch (SQLiteException e) {
                // A database error skips the version save; the program tables replaced by the
                // earlier task stay as they are.
                return null;
            } finally {
                helper.close();
            }
            return null;
        }
    }

    /**
     * クライアントのローカルデータのバージョンとリモートのバージョンを比較し、
     * リモートの方が新しい場合はupdateが必要と判断する.
     *
     * @param latestVersion_ サーバーサイドのバージョン
     * @return
     */
    private boolean needUpdate(int latestVersion_) {
        // A missing key reads as -1, so any server version of 0 or more triggers the first update;
        // with 3 stored, a server version of 3 gives 3 > 3, false, and nothing is fetched.
        int currentVersion = versionPrefs.getInt("tv_programs_version", -1);
        return (latestVersion_ > currentVersion);
    }

}
