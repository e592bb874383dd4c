/*
 * Polls Twitter for new mentions and direct messages while a client stays bound. Binding reads a
 * User from the intent, builds one Twitter client and schedules two timers running
 * NewItemCheckTask: mentions first after 5 seconds, direct messages after 10, and then each every
 * 150 seconds. Each run reads the newest id seen so far from the TwitterSettings preferences and
 * fetches up to 100 newer items. It adds their number to a stored count, sends a local broadcast,
 * then saves the newest id as the next starting point. Unbinding or destroying the service cancels
 * both timers.
 */
package jp.garnedex.twitter.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Timer;
import java.util.TimerTask;

import jp.garnedex.model.User;
import jp.garnedex.util.Logger;

import twitter4j.DirectMessage;
import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * 新規mention及び新規DMを監視するServiceです。
 */
public class NewMentionAndDMCheckService extends Service {

    private static final String TAG = NewMentionAndDMCheckService.class.getSimpleName();

    /** 初回チェック時の遅延時間（ミリ秒）です */
    private static final int FIRST_CHECK_DELAY_MS = 5 * 1000;

    /** チェックインターバル時間（ミリ秒）です */
    private static final int CHECK_INTERVAL_MS = 150 * 1000;

    private final NewMentionAndDMCheckBinder binder = new NewMentionAndDMCheckBinder();

    private Timer mentionTimer;

    private Timer dmTimer;

    public static final String EXTRA_USER = "user";

    public class NewMentionAndDMCheckBinder extends Binder {
        public NewMentionAndDMCheckService getService() {
            return NewMentionAndDMCheckService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.d(TAG, "_____________onBind");
        // The user extra must be present: startCheck calls a method on it, so a missing extra
        // throws there.
        User user = (User) intent.getSerializableExtra(EXTRA_USER);
        startCheck(user);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.d(TAG, "_____________onUnbind");
        // The timers exist only after a bind, hence the null checks. Timer.cancel stops future
        // runs but lets a run already in progress finish.
        if (mentionTimer != null) {
            mentionTimer.cancel();
        }
        if (dmTimer != null) {
            dmTimer.cancel();
        }
        return super.onUnbind(intent);
    }

    private SharedPreferences getTwitterPreferences() {
        return getSharedPreferences("TwitterSettings", MODE_PRIVATE);
    }

    private void startCheck(final User user) {
        // Both tasks share this one client. Each Timer has its own thread, so the two checks can
        // run at the same time, writing to different preference keys.
        Twitter twitter = user.getTwitterClient(getBaseContext());

        mentionTimer = new Timer();
        mentionTimer.schedule(new NewItemCheckTask(twitter, true), FIRST_CHECK_DELAY_MS, CHECK_INTERVAL_MS);

        dmTimer = new Timer();
        // Doubling the first delay starts the DM check 5 seconds after the mention check, and the
        // shared 150-second interval keeps that offset.
        dmTimer.schedule(new NewItemCheckTask(twitter, false), FIRST_CHECK_DELAY_MS * 2, CHECK_INTERVAL_MS);
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "_____________onDestroy");
        if (mentionTimer != null) {
            mentionTimer.cancel();
        }
        if (dmTimer != null) {
            dmTimer.cancel();
        }
    }

    /**
     * 新着mention及び新着DMをチェックし、ブロードキャストを処理します。
     */
    private class NewItemCheckTask extends TimerTask {

        private Twitter twitter;

        private boolean mentionCheckTask;

        public NewItemCheckTask(final Twitter twitter, final boolean mentionCheckTask) {
            this.twitter = twitter;
            this.mentionCheckTask = mentionCheckTask;
        }

        @Override
        public void run() {
            String latestIdKey;
            String countKey;
            String broadcastIntentActionName;
            String itemName;
            // The task type picks which preference keys, broadcast action and log label the shared
            // code below uses.
            if (mentionCheckTask) {
                latestIdKey = "twitter_latest_mention_status_id";
                countKey = "twitter_new_mention_count";
                broadcastIntentActionName = "NEW_MENTION_NOTICE_ACTION";
                itemName = "mention";
            } else {
                latestIdKey = "twitter_latest_dm_id";
                countKey = "twitter_new_dm_count";
                broadcastIntentActionName = "NEW_DM_NOTICE_ACTION";
                itemName = "direct message";
            }
            SharedPreferences pref = getTwitterPreferences();
            // A value of 0 means nothing has been seen yet, so no since id is set and this fetch
            // only serves to find a starting id.
            long latestId = pref.getLong(latestIdKey, 0);
            Paging page = new Paging();
            if (latestId > 0) {
                page.setSinceId(latestId);
            }
            // At most 100 items come back per run. If more arrive between runs, the count covers
            // only those fetched, and the saved id moves past the rest.
            page.setCount(100);

            ResponseList<?> items;
            try {
                if (mentionCheckTask) {
                    items = twitter.getMentions(page);
                } else {
                    items = twitter.getDirectMessages(page);
                }
            } catch (TwitterException e) {
                // On an API error the run ends with nothing saved, so the next tick asks again
                // from the same id.
                return;
            }
            final int numOfNewItems = items.size();
            if (numOfNewItems < 1) {
                Logger.d(TAG, String.format("New %s does not exist.", itemName));
            } else {
                Logger.d(TAG, String.format("New %d %s fetched.", numOfNewItems, itemName));
                SharedPreferences.Editor editor = pref.edit();
                // The first successful run, when no id was stored, only records a baseline. For
                // example, 7 fetched mentions set the latest id but neither raise the count nor
                // broadcast; a later run fetching 3 adds 3 to the count and broadcasts 3.
                if (latestId > 0) {
                    int count = pref.getInt(countKey, 0);
                    // The stored count keeps growing across runs, while the broadcast carries only
                    // this run's number.
                    editor.putInt(countKey, count + numOfNewItems);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(broadcastIntentActionName);
                    broadcastIntent.putExtra("count", numOfNewItems);
                    LocalBroadcastManager lbManager = LocalBroadcastManager.getInstance(getBaseContext());
                    lbManager.sendBroadcast(broadcastIntent);
                }

                final long newItemLatestId;
                if (mentionCheckTask) {
                    // The first element is taken as the newest item, relying on the API returning
                    // results newest first.
                    final Status item = (Status) items.get(0);
                    newItemLatestId = item.getId();
                } else {
                    final DirectMessage item = (DirectMessage) items.get(0);
                    newItemLatestId = item.getId();
                }
                editor.putLong(latestIdKey, newItemLatestId);
                // commit writes synchronously on the timer thread, so the new id is stored before
                // the next run reads it.
                editor.commit();
            }
        }

    }

}
