/*
 * Posts a tweet in the background each time the service is started. onStart reads the user, the
 * StatusUpdate and an ignore-error flag from the intent, then gets an asynchronous client for the
 * user. It attaches a StatusUpdateErrorListener holding that post's state and requests the update.
 * When the call fails, the listener reposts after increasing waits; once retries run out, it shows
 * a failure notification unless errors are to be ignored. On success it sends a local broadcast
 * carrying the posted status.
 */
package jp.garnedex.twitter.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import jp.garnedex.Constants;
import jp.garnedex.R;
import jp.garnedex.model.User;
import jp.garnedex.twitter.activity.TweetActivity;
import jp.garnedex.util.Logger;

import twitter4j.AsyncTwitter;
import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;

/**
 * ツイートを非同期で投稿し、失敗時は再試行するServiceです。
 */
public class TweetPostService extends Service {

    private static final String TAG = "TweetPostService";

    /**
     * Counts retries after the first try, so a post is attempted at most three times in total.
     */
    private static final int RETRY_COUNT = 2;

    private static final int RETRY_INTERVAL_MS = 3000;

    public static final String EXTRA_USER = "user";

    public static final String EXTRA_STATUS = "status";

    public static final String EXTRA_IGNORE_ERROR = "ignoreError";

    private AsyncTwitter asyncTwitter;

    private StatusUpdate statusToPost;

    /**
     * Fields keep the state of the latest onStart; the StatusUpdateErrorListener made there copies
     * it, so each post is retried and reported with its own status, client and try count.
     */
    private boolean ignoreError = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // A null intent is skipped, so a start without an intent posts nothing.
        if (intent != null) {
            final User user = (User) intent.getSerializableExtra(EXTRA_USER);
            statusToPost = (StatusUpdate) intent.getSerializableExtra(EXTRA_STATUS);
            ignoreError = intent.getBooleanExtra(EXTRA_IGNORE_ERROR, false);
            asyncTwitter = user.getAsyncTwitterClient(getApplicationContext());
            // The listener is created only after the fields above are set, because it copies them
            // when constructed.
            asyncTwitter.addListener(new StatusUpdateErrorListener());
            updateStatus(asyncTwitter, statusToPost);
        }
    }

    private void updateStatus(AsyncTwitter asyncTwitter, StatusUpdate statusToPost) {
        asyncTwitter.updateStatus(statusToPost);
    }

    private void notifyUpdateError(TwitterException ex, StatusUpdate statusToPost, boolean ignoreError) {
        if (!ignoreError) {
            // Tapping the notification opens TweetActivity with the failed StatusUpdate in the
            // defaultStatus extra.
            final Intent intent = new Intent(getApplicationContext(), TweetActivity.class);
            intent.putExtra("defaultStatus", statusToPost);
            final PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
            NotificationManager nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification n = new Notification();
            n.icon = android.R.drawable.ic_dialog_alert;
            n.tickerText = "ツイートを投稿できませんでした。";
            n.setLatestEventInfo(getApplicationContext(), getString(R.string.app_name),
                    "ツイート投稿時にエラーが発生しました。",
                    contentIntent);
            // A fixed notification id means a later failure replaces the earlier notice rather
            // than adding another.
            nManager.notify(Constants.NOTIFICATION_TWEET_FAILURE, n);
        }
    }

    private class StatusUpdateErrorListener extends TwitterAdapter {
        // This post's state, taken from the fields when onStart creates the listener.
        private final AsyncTwitter asyncTwitter = TweetPostService.this.asyncTwitter;

        private final StatusUpdate statusToPost = TweetPostService.this.statusToPost;

        private final boolean ignoreError = TweetPostService.this.ignoreError;

        private int tryCount = 1;

        @Override
        public void onException(TwitterException ex, TwitterMethod method) {
            // Trace: the first failure waits 3000 ms and retries with tryCount 2. The second waits
            // 6000 ms and retries with tryCount 3. The third finds 3 above RETRY_COUNT and
            // notifies.
            if (tryCount <= RETRY_COUNT) {
                try {
                    // The wait blocks the thread delivering this callback. An interruption only
                    // cuts the wait short, and the retry still goes ahead.
                    Thread.sleep(tryCount * RETRY_INTERVAL_MS);
                } catch (InterruptedException ignore) {
                    // ignore
                }
                tryCount++;
                updateStatus(asyncTwitter, statusToPost);
            } else {
                notifyUpdateError(ex, statusToPost, ignoreError);
            }
        }

        @Override
        public void updatedStatus(Status status) {
            Logger.d(TAG, String.format("Succeeded to update status: %d", status.getId()));

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("STATUS_UPDATED_ACTION");
            // The broadcast reuses the EXTRA_STATUS key but carries the posted twitter4j Status,
            // not the StatusUpdate that was sent.
            broadcastIntent.putExtra(EXTRA_STATUS, status);
            LocalBroadcastManager lbManager = LocalBroadcastManager.getInstance(getBaseContext());
            lbManager.sendBroadcast(broadcastIntent);
        }
    }
}
