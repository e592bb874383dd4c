/*
 * Tracks a logged-in user's activity (visiting events, actions, tweets, invitations, alarms, cheer
 * actions, player views), adds points to the user, and awards numbered badges. getInstance keeps
 * one shared instance, which reads saved progress from a private file once when it is created and
 * rebinds to whichever activity called last. Each public do* method checks login, records the
 * event in a set or counter, and calls addPoint and winBadge. addPoint re-checks point thresholds
 * and then rewrites the file, so every point change is persisted. winBadge posts the updated user
 * to the server and shows a dialog after a short delay.
 */
package jp.garnedex.mypage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v4.app.FragmentManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;

import jp.garnedex.activity.BaseActivity;
import jp.garnedex.api2.PostUserInfoModifyAPI;
import jp.garnedex.model.Badge;
import jp.garnedex.model.User;
import jp.garnedex.mypage.fragment.BadgeWinFragment;
import jp.garnedex.util.Logger;

public class BadgeManager {

    public static final int PARTS_TYPE_BODY_AND_ARM = 0;
    public static final int PARTS_TYPE_LEG = 1;
    public static final int PARTS_TYPE_SHOE = 2;
    public static final int PARTS_TYPE_ACCESSORY = 3;
    public static final int BADGE_PARTS_ATTACH_ARM_ID = 5;
    public static final String FILENAME = "badgedata";
    private static final int VERSION = 1;
    private static BadgeManager instance;
    private final String TAG = getClass().getSimpleName();
    private BaseActivity activity;
    /**
     * Points granted per kind of activity; addPoint adds them to the user's running total.
     */
    private int cheerModeEntryPoint = 3;
    private int actionPoint = 1;
    private int tweetPoint = 2;
    private int invitationPoint = 10;
    private int alarmSetPoint = 2;
    private int cheerActionParticipatedPoint = 20;
    private int cheerActionAttainedPoint = 30;
    private int viewPlayerPoint = 1;
    /**
     * Persisted by save and restored by load; sets record distinct ids so repeated calls for the
     * same id award once-only points or badges a single time.
     */
    private HashSet<Integer> enteredEvents = new HashSet<Integer>();
    private int actionCount;
    private HashSet<Integer> actionEvents = new HashSet<Integer>();
    private int tweetCount;
    private HashSet<Integer> cheerTweetEvents = new HashSet<Integer>();
    private HashSet<Long> invitedFriends = new HashSet<Long>();
    private int participatedCheerActionCount;
    private int attainedCheerActionCount;
    private HashSet<Integer> viewedPlayers = new HashSet<Integer>();
    private HashSet<String> alarms = new HashSet<String>();

    /**
     * Indexed by badge id minus one, so only badge ids 1 to 8 have a parts type; any other id is
     * outside the array.
     */
    private static final int[] BADGE_PARTS_TYPES = {
            PARTS_TYPE_ACCESSORY,       // 1
            PARTS_TYPE_ACCESSORY,       // 2
            PARTS_TYPE_ACCESSORY,       // 3
            PARTS_TYPE_ACCESSORY,       // 4
            PARTS_TYPE_BODY_AND_ARM,    // 5
            PARTS_TYPE_LEG,             // 6
            PARTS_TYPE_ACCESSORY,       // 7
            PARTS_TYPE_SHOE,            // 8
    };
    /**
     * Same indexing as BADGE_PARTS_TYPES; for example badge 5 maps to type PARTS_TYPE_BODY_AND_ARM
     * and parts id 13.
     */
    private static final int[] BADGE_PARTS_IDS = {
            14,         // 1
            16,         // 2
            15,         // 3
            13,         // 4
            13,         // 5
            9,          // 6
            17,         // 7
            17          // 8
    };

    public static int getBadgePartsType(int badgeId) {
        return BADGE_PARTS_TYPES[badgeId - 1];
    }

    public static int getBadgePartsId(int badgeId) {
        return BADGE_PARTS_IDS[badgeId - 1];
    }

    private BadgeManager(BaseActivity activity) {
        // Uses the application context because the instance outlives the activity that first
        // created it.
        load(activity.getApplicationContext());

    }

    public static BadgeManager getInstance(BaseActivity activity) {
        if (instance == null) {
            instance = new BadgeManager(activity);
        }
        // Rebound on every call so getUser, save and the badge dialog use the caller's activity
        // rather than the one present when the instance was created.
        instance.activity = activity;
        return instance;
    }

    // -------------------------------------------------------------------------
    private boolean isLoggedIn() {
        return activity.getLoggedInUser() != null;
    }

    private User getUser() {
        return activity.getLoggedInUser();
    }

    // -------------------------------------------------------------------------
    private void save() {
        FileOutputStream fos = null;
        try {
            fos = activity.openFileOutput(FILENAME, BaseActivity.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            // The write order here must match the read order in load exactly; the leading VERSION
            // lets load skip a file written in a different layout.
            oos.writeInt(VERSION);
            oos.writeObject(enteredEvents);
            oos.writeObject(cheerTweetEvents);
            oos.writeObject(actionEvents);
            oos.writeObject(viewedPlayers);
            oos.writeObject(invitedFriends);
            oos.writeObject(alarms);
            oos.writeInt(tweetCount);
            oos.writeInt(actionCount);
            oos.writeInt(participatedCheerActionCount);
            oos.writeInt(attainedCheerActionCount);
            oos.close();
            Logger.d(TAG, "保存しました。");
        } catch (IOException e) {
            Logger.e(TAG, "Badgeデータの保存に失敗しました。", e);
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Logger.e(TAG, e.getMessage(), e);
                }
            }
        }
        // Also stores the current point total in preferences; getUser must not be null here, which
        // holds because save is only reached through addPoint after a login check.
        SharedPreferences accountPrefs = activity.getTwitterPreferences();
        SharedPreferences.Editor editor = accountPrefs.edit();
        editor.putInt("user_point", getUser().getPoint());
        editor.commit();

    }

    @SuppressWarnings("unchecked")
    private void load(Context context) {
        File file = context.getFileStreamPath(FILENAME);

        if (file.exists()) {
            FileInputStream fis = null;
            try {
                fis = context.openFileInput(FILENAME);
                ObjectInputStream ois = new ObjectInputStream(fis);
                int ver = ois.readInt();
                // On a version mismatch nothing is read and the empty sets and zero counters stay.
                if (ver == VERSION) {
                    enteredEvents = (HashSet<Integer>) ois.readObject();
                    cheerTweetEvents = (HashSet<Integer>) ois.readObject();
                    actionEvents = (HashSet<Integer>) ois.readObject();
                    viewedPlayers = (HashSet<Integer>) ois.readObject();
                    invitedFriends = (HashSet<Long>) ois.readObject();
                    alarms = (HashSet<String>) ois.readObject();
                    tweetCount = ois.readInt();
                    actionCount = ois.readInt();
                    participatedCheerActionCount = ois.readInt();
                    attainedCheerActionCount = ois.readInt();
                }
                ois.close();
                Logger.d(TAG, "読み込みました。");
            } catch (ClassNotFoundException e) {
                Logger.e(TAG, "Badgeデータの復元に失敗しました。", e);
            } catch (IOException e) {
                Logger.e(TAG, "Badgeデータの読み込みに失敗しました。", e);
            } finally {
                if (null != fis) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        Logger.e(TAG, e.getMessage(), e);
                    }
                }
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // ポイント関係

    private synchronized void addPoint(int point) {
        User user = getUser();
        Logger.d(TAG, "ポイントを加算します。[User.point: " + user.getPoint() + " + point: " + point + "]");
        // The total is raised before checkPoint so the thresholds see the new value, and save runs
        // last so the file reflects the completed update.
        user.addPoint(point);
        Logger.d(TAG, "ポイントを加算しました。[User.point: " + user.getPoint() + "]");
        checkPoint();
        save();
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // チアモード関係

    public void doEnterVisualMode(int eventId) {
        if (isLoggedIn()) {
            // add returns false for an event already entered, so each event gives points only
            // once.
            if (enteredEvents.add(eventId)) {
                addPoint(cheerModeEntryPoint);
            }
        }
    }

    private void checkPoint() {
        // Thresholds are cumulative, not exclusive: for example 65 points calls winBadge for 9, 10
        // and 11; winBadge ignores badges already held, so repeated checks do nothing.
        int point = getUser().getPoint();
        if (point >= 10) {
            winBadge(9);
        }
        if (point >= 30) {
            winBadge(10);
        }
        if (point >= 60) {
            winBadge(11);
        }
        if (point >= 100) {
            winBadge(12);
        }
        if (point >= 150) {
            winBadge(13);
        }
        if (point >= 200) {
            winBadge(14);
        }
        if (point >= 300) {
            winBadge(15);
        }
        if (point >= 500) {
            winBadge(16);
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // アクション関係

    public void doAction(int eventId) {
        if (isLoggedIn()) {
            // actionCount counts every call, while actionEvents counts distinct events; badge 2
            // comes with the first distinct event and badge 4 with exactly the fifth.
            actionCount++;
            if (actionEvents.add(eventId)) {
                int actionEventCount = actionEvents.size();
                if (actionEventCount == 1) {
                    winBadge(2);
                }
                else if (actionEventCount == 5) {
                    winBadge(4);
                }
            }
            // Points are added on every call, including repeats of the same event.
            addPoint(actionPoint);
        }
    }

    private void winBadge(final int badgeId) {
        final User user = getUser();
        Badge badge = new Badge(badgeId);
        // Duplicate awards are skipped, so each badge posts to the server and shows a dialog at
        // most once per user.
        if (!user.hasBadge(badge)) {
            Logger.d(TAG, "'" + badge.getName() + "'を獲得しました！");
            user.badges.add(badge);
            new PostUserInfoModifyAPI(activity).execute(user);
            // The Handler is bound to the calling thread's looper, so this must run on a thread
            // that has one; the runnable reads activity and the user when it runs, 555 ms later,
            // not when scheduled.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    FragmentManager fragMgr = activity.getSupportFragmentManager();
                    String tag = "badgeWinDialog";
                    BadgeWinFragment f = BadgeWinFragment.newInstance(badgeId, getUser().getBadgeIds());
                    f.show(fragMgr, tag);
                }
            }, 555L);
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // ツイート関係

    public void doTweet() {
        if (isLoggedIn()) {
            // Tweets without an event only add points and never lead to a badge.
            tweetCount++;
            addPoint(tweetPoint);
        }
    }

    public void doTweet(int eventId) {
        if (isLoggedIn()) {
            tweetCount++;
            // Badge 1 comes with the first distinct event tweeted about, badge 3 with exactly the
            // fifth; points are added even for a repeated event.
            if (cheerTweetEvents.add(eventId)) {
                int eventCount = cheerTweetEvents.size();
                if (eventCount == 1) {
                    winBadge(1);
                }
                else if (eventCount == 5) {
                    winBadge(3);
                }
            }
            addPoint(tweetPoint);
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // 招待関係

    public void doInviteFriends(long friendId) {
        if (isLoggedIn()) {
            // Only a friend id not invited before earns points, and badge 5 is awarded when the
            // third distinct friend is added.
            if (invitedFriends.add(friendId)) {
                addPoint(invitationPoint);
                if (invitedFriends.size() == 3) {
                    winBadge(5);
                }
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // アラーム設定関係

    public void doSetAlarm(int alarmType, long id) {
        // Builds a key such as "2_100" for type 2 and id 100, so the same alarm set twice counts
        // once.
        String alarm = new StringBuilder(String.valueOf(alarmType)).append("_").append(id).toString();
        // The alarm is recorded even when logged out, so that alarm earns no points if set again
        // after logging in, yet still counts toward the five needed for badge 6.
        if (alarms.add(alarm)) {
            if (isLoggedIn()) {
                addPoint(alarmSetPoint);
                if (alarms.size() >= 5) {
                    winBadge(6);
                }
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // 優勝アクション参加関係

    public void doParticipateCheerAction(int actionId) {
        if (isLoggedIn()) {
            // Every call counts, with no check for a repeated action; badge 7 is awarded exactly
            // on the second participation.
            participatedCheerActionCount++;
            addPoint(cheerActionParticipatedPoint);
            if (participatedCheerActionCount == 2) {
                winBadge(7);
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // 優勝アクション獲得関係

    public void doAttainCheerAction(int actionId) {
        if (isLoggedIn()) {
            // Grants the largest single point amount but no badge of its own; badges come only
            // through the point thresholds.
            attainedCheerActionCount++;
            addPoint(cheerActionAttainedPoint);
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // 選手表示関係

    public void doViewPlayer(int playerId) {
        if (isLoggedIn()) {
            // Badge 8 comes with the fifth distinct player viewed, while points are added for
            // every view, repeated or not.
            if (viewedPlayers.add(playerId)) {
                if (viewedPlayers.size() == 5) {
                    winBadge(8);
                }
            }
            addPoint(viewPlayerPoint);
        }
    }

}
