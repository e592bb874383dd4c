/*
 * Lists the user's Twitter friends who have tweeted within the last hour and who do not use the
 * app, and lets the user send each of them an invitation tweet. Loading is a chain of callbacks:
 * loadFriends asks twitter4j for friend IDs, and gotFriendsIDs shuffles them, keeps at most 100
 * and looks those users up. lookedupUsers keeps the recently active ones, and
 * searchFriendsNotUsingApp asks the API2 server which of them are not app users. onFriendsFound
 * then posts the result to the handler thread to fill the list. An invite button opens
 * TweetActivity; when that returns RESULT_OK, the friend is recorded in the "invitations"
 * preferences and reported to BadgeManager. The matched list is saved in the instance state, so a
 * recreated view skips the whole chain.
 */
package jp.garnedex.mypage.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;

import jp.garnedex.R;
import jp.garnedex.activity.BaseActivity;
import jp.garnedex.api2.API2AsyncTask;
import jp.garnedex.api2.data.request.GetFriendsNotUsingAppReqData;
import jp.garnedex.api2.data.response.GetFriendsNotUsingApp;
import jp.garnedex.config.ConfigPreferences;
import jp.garnedex.model.User;
import jp.garnedex.mypage.BadgeManager;
import jp.garnedex.twitter.StatusViewHolder;
import jp.garnedex.twitter.activity.TweetActivity;
import jp.garnedex.twitter.model.IUser;
import jp.garnedex.twitter.model.UserWrapper;
import jp.garnedex.util.Logger;
import jp.garnedex.widget.AbstractStatusProfileImageView;

import twitter4j.AsyncTwitter;
import twitter4j.IDs;
import twitter4j.ResponseList;
import twitter4j.StatusUpdate;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;

public class InvitationFragment extends Fragment {
    private final String TAG = getClass().getSimpleName();
    
    private static final int INVITATION_TWEET_REQUEST = 200;
    private static final String MATCHED_UERS = "matchedUers";
    /**
     * Upper bound on the number of friend IDs sent to the user lookup; larger friend lists are
     * sampled at random down to this size.
     */
    private final static int FRIENDS_EXTRACT_NUM = 100;

    private AsyncTwitter asyncTwitter;
    private ArrayList<IUser> matchedUsers = new ArrayList<IUser>();
    private TextView noMatchedUserText;
    private ListView friendsListView;
    private ProgressBar progressCircle;
    /**
     * Bound to the Looper of the thread that constructs the fragment; onFriendsFound posts through
     * it so that Twitter and API callbacks touch views on that thread.
     */
    private Handler resultHandler = new Handler();
    private User user;
    /**
     * Written as the preference key once the invitation tweet succeeds; set on each button click
     * together with clickedButton.
     */
    private long userIdToInvite;
    private SharedPreferences invitationPrefs;
    /**
     * Only the most recent click is remembered, so each new click replaces the button that
     * onActivityResult disables.
     */
    private Button clickedButton;
    /**
     * Set in inviteUser and passed to BadgeManager after a successful tweet; it holds the same ID
     * as userIdToInvite.
     */
    private long targetUserId;
    
    public static InvitationFragment newInstance() {
        Bundle init = new Bundle();
        InvitationFragment f = new InvitationFragment();
        // The empty arguments bundle matters: onCreateView falls back to it when there is no saved
        // state, and it lacks the saved key, which starts a fresh load.
        f.setArguments(init);
        return f;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.d(TAG, "__________onSaveInstanceState()");
        // Saving the list lets a recreated view show it at once instead of repeating the Twitter
        // and API lookups.
        outState.putSerializable(MATCHED_UERS, matchedUsers);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        Logger.d(TAG, "__________onCreateView(): " + state);
        
        View view = inflater.inflate(R.layout.mypage_invitation, container, false);
        this.progressCircle = (ProgressBar) view.findViewById(R.id.progress_circle);
        this.noMatchedUserText = (TextView) view.findViewById(R.id.txt_invitation_no_friends);
        this.friendsListView = (ListView) view.findViewById(R.id.list_friends);
        // A friend counts as invited when their ID string is present as a key in this file; the
        // stored value is never read.
        this.invitationPrefs = getActivity().getSharedPreferences("invitations", Context.MODE_PRIVATE);
        user = ((BaseActivity)getActivity()).getLoggedInUser();
        if (state == null) {
            state = getArguments();
        }
        // With restored state the saved list is shown directly; otherwise the full Twitter lookup
        // chain starts.
        if (state.containsKey(MATCHED_UERS)) {
            matchedUsers = (ArrayList<IUser>)state.getSerializable(MATCHED_UERS);
            onFriendsFound(matchedUsers);
        } else {
             loadFriends(user);
        }
        return view;
    }

    /**
     * フレンドリストを取得します。
     */
    private void loadFriends(final User user) {
        Logger.d(TAG, "loadFriends");

        asyncTwitter = user.getAsyncTwitterClient(getActivity());
        // The listener is registered before the request so that both the IDs callback and the
        // later lookupUsers callback reach it; cursor -1 requests the first page of friend IDs.
        asyncTwitter.addListener(new InvitationTwitterListener());
        asyncTwitter.getFriendsIDs(-1);
    }

    /**
     * アプリを使用していないフレンド一覧を取得します。
     * @param users TwitterAPIから取得できたフレンドの一覧
     * @param friendIds TwitterAPIから取得できたフレンドのID一覧 (API2のAPIに引き渡せる形式の一覧)
     */
    private void searchFriendsNotUsingApp(final List<IUser> users, final List<Long> friendIds) {
        Logger.d(TAG, "searchFriendsNotUsingApp: " + users.size());
        
        // When no friend tweeted recently, an empty result is shown right away without contacting
        // the server.
        if (friendIds.size() < 1) {
            onFriendsFound(new ArrayList<IUser>());
            return;
        }

        Long[] uids = new Long[friendIds.size()];
        friendIds.toArray(uids);
        
        GetFriendsNotUsingAppReqData params = new GetFriendsNotUsingAppReqData();
        params.uids = uids;

        Activity activity = getActivity();
        // If the fragment is detached it returns without reporting, because ConfigPreferences
        // needs a context.
        if (activity == null) {
            return;
        }
        String url = new ConfigPreferences(activity).getAPI2Url("api2.getFriendsNotUsingApp");
        new API2AsyncTask<GetFriendsNotUsingAppReqData, GetFriendsNotUsingApp>(url,
            GetFriendsNotUsingApp.class) {

            @Override
            protected void onPostExecute(GetFriendsNotUsingApp result) {
                // The shared matchedUsers field is cleared and refilled; a null or failed result
                // leaves it empty, which shows the no-friends text.
                matchedUsers.clear();
                if (result != null && result.isSucceeded()) {
                    List<Long> uids = Arrays.asList(result.uids);
                    // Matching keeps the order of the looked-up users; each is kept when the
                    // server's uid list contains its ID.
                    for (IUser u : users) {
                        if (uids.contains(u.getId())) {
                            matchedUsers.add(u);
                        }
                    }
                }
                onFriendsFound(matchedUsers);
            }
        }.execute(params);
    }

    /**
     * フレンドの取得が完了した時に呼出される
     */
    protected void onFriendsFound(final List<IUser> matchedUsers) {
        // The size is captured before posting so that the Runnable works from a fixed count.
        final int numOfUsers = matchedUsers.size();

        Logger.d(TAG, "onFriendsFound: " + numOfUsers);
        
        resultHandler.post(new Runnable() { //UIスレッドで動かす
            public void run() {
                // Results that arrive after the fragment has been removed are dropped, so no
                // detached views are touched.
                if(!isAdded()) {
                    return;
                }

                progressCircle.setVisibility(View.GONE);
                if (numOfUsers > 0) {
                    // Each result set gets a fresh adapter over the given list.
                    FriendsAdapter adapter = new FriendsAdapter(getActivity(), matchedUsers);
                    friendsListView.setAdapter(adapter);    
                    adapter.notifyDataSetChanged();
                } else {
                    friendsListView.setVisibility(View.GONE);
                    noMatchedUserText.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Also acts as the click listener for every invite button, finding the friend through the
     * position stored in the button's tag.
     */
    private class FriendsAdapter extends ArrayAdapter<IUser> implements View.OnClickListener {
        private LayoutInflater inflater;
        
        public FriendsAdapter(Context context, List<IUser> matchedUsers) {
            super(context, 0, matchedUsers);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            StatusViewHolder holder;
            // Rows are inflated once and then reused; the view holder kept in the tag saves
            // repeated findViewById calls.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.mypage_invitation_item,
                    parent, false);
                holder = new StatusViewHolder();
                holder.profileImage = (AbstractStatusProfileImageView) convertView
                        .findViewById(R.id.img_twitter_status_thumbnail);
                holder.nameTextView = (TextView) convertView
                        .findViewById(R.id.txt_twitter_status_name);
                holder.screenNameTextView = (TextView) convertView
                        .findViewById(R.id.txt_twitter_status_screenname);
                holder.inviteButton = (Button) convertView.findViewById(R.id.btn_ok);
                holder.inviteButton.setOnClickListener(this);
                convertView.setTag(holder);
            } else {
                holder = (StatusViewHolder) convertView.getTag();
            }

            IUser u = getItem(position);
            holder.profileImage.setUser(u);
            holder.nameTextView.setText(u.getName());
            holder.screenNameTextView.setText(String.format("@%s", u.getScreenName()));
            // The tag is reset on every bind because a recycled row's button may now stand for a
            // different position.
            holder.inviteButton.setTag(position);
            // The button state is derived from the preferences each time, so friends invited
            // earlier show as already invited.
            enableButton(holder.inviteButton, !isInvited(u.getId()));
            return convertView;
        }
        
        private boolean isInvited(long uid) {
            return invitationPrefs.contains(String.valueOf(uid));
        }

        @Override
        public void onClick(View v) {
            int selectedPosition = (Integer)v.getTag();
            IUser u = getItem(selectedPosition);
            // inviteUser only starts the tweet screen; the ID and button set after it are read
            // only later in onActivityResult.
            inviteUser(u);
            userIdToInvite = u.getId();
            clickedButton = (Button)v;
        }
    }

    private void enableButton(Button button, boolean enabled) {
        if (enabled) {
            button.setEnabled(true);
            button.setText(R.string.invite_button_text);
        } else {
            button.setEnabled(false);
            button.setText(R.string.invite_button_invited_text);
        }
    }
    
    private void inviteUser(IUser u) {
        targetUserId = u.getId();
        ConfigPreferences prefs = new ConfigPreferences(getActivity());
        // The tweet text is built by ConfigPreferences from the friend's screen name and is
        // offered as the default status in TweetActivity.
        String text = prefs.getInvitationTweet(u.getScreenName());
        Intent intent = new Intent(getActivity(), TweetActivity.class);
        StatusUpdate statusUpdate = new StatusUpdate(text);
        intent.putExtra("defaultStatus", statusUpdate);
        intent.putExtra("user", user);
        // Started from the fragment so that the result is delivered to this fragment's
        // onActivityResult under INVITATION_TWEET_REQUEST.
        startActivityForResult(intent, INVITATION_TWEET_REQUEST);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed tweet leaves the button enabled and records nothing.
        if (requestCode == INVITATION_TWEET_REQUEST && resultCode == Activity.RESULT_OK) {
            enableButton(clickedButton, false);
            // commit writes synchronously, so the invited mark is in place before the list
            // rebinds.
            invitationPrefs.edit().putBoolean(String.valueOf(userIdToInvite), true).commit();
            
            BadgeManager badgeMgr = BadgeManager.getInstance((BaseActivity) getActivity());
            badgeMgr.doInviteFriends(targetUserId);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * フレンドの情報を取得するリスナーです。
     */
    private class InvitationTwitterListener extends TwitterAdapter {
        
        @Override
        public void onException(TwitterException te, TwitterMethod method) {
            Logger.d(TAG, "onException: " + te);
            // Any Twitter failure, whether in fetching the IDs or in the user lookup, ends with an
            // empty list and the no-friends text.
            onFriendsFound(new ArrayList<IUser>());
        }

        /**
         * フレンドのIDを取得できたときに呼出されます。
         * 招待対象のIDを抽出し、そのユーザー情報の取得を要求します。
         */
        @Override
        public void gotFriendsIDs(IDs ids) {
            long[] friendIds = ids.getIDs();
            
            long[] targetFriendIds = extractInvitationTargetFriendIds(friendIds);
            // The lookup result arrives in lookedupUsers on this same listener.
            asyncTwitter.lookupUsers(targetFriendIds);
        }

        /**
         * long配列用の Arrays.copyOfRange の代替
         */
        private long[] copyOfRange(long[] original, int from, int to) {
            // Returns null for an empty or reversed range; here it is called only with 0 and
            // FRIENDS_EXTRACT_NUM, so the range is never empty.
            if (to - from <= 0) {
                return null;
            }
            
           long[] ret = new long[to - from]; 

           System.arraycopy(original, from, ret, 0, to - from);

           return ret;
        }

        /**
         * フレンドのIDを招待対象になるデータ形式に抽出します。
         */
        private long[] extractInvitationTargetFriendIds(long[] friendIds) {
            // ランダムに抽出するためにシャッフルする。
            Random random = new Random();
            // An in-place Fisher-Yates shuffle: each position i from the end swaps with a random j
            // in 0..i, so every order is equally likely; for length 3, i=2 picks j in 0..2 and
            // then i=1 picks j in 0..1.
            for (int i = friendIds.length - 1; i > 0; i--) {
                int j = random.nextInt(i + 1);
                long tmp = friendIds[i];
                friendIds[i] = friendIds[j];
                friendIds[j] = tmp;
            }
            
            // 抽出する。
            long[] targetFriendIds = null;
            // Taking the first 100 of the shuffled array gives a random sample; with 100 or fewer
            // IDs, the whole (possibly empty) array is used.
            if (friendIds.length > FRIENDS_EXTRACT_NUM) {
                targetFriendIds = copyOfRange(friendIds, 0, FRIENDS_EXTRACT_NUM);
            } else {
                targetFriendIds = friendIds;
            }            

            return targetFriendIds;
        }
        
        /**
         * ユーザー情報の取得が完了した時
         * @param users ユーザー情報一覧
         */
        @Override
        public void lookedupUsers(ResponseList<twitter4j.User> users) {
            Logger.d(TAG, "lookedupUsers: " + users.size());
            
            Calendar c = GregorianCalendar.getInstance();
            // Threshold is one hour before now; for example, at 15:30 only statuses created after
            // 14:30 pass.
            c.add(Calendar.HOUR_OF_DAY, -1);

            // 現在時間 - 1時間
            Date thresholdDate = c.getTime();

            Logger.d(TAG, "thresholdDate: " + thresholdDate);
            
            List<IUser> results = new ArrayList<IUser>();
            List<Long> uids = new ArrayList<Long>();

            // ユーザーが一時間以内につぶやいているかチェックする
            for (twitter4j.User u : users) {
                twitter4j.Status s = u.getStatus();
                // Users whose status is null have no latest tweet to check and are skipped.
                if (s == null) {
                    continue;
                }

                // A status created exactly at the threshold is not after it and is also excluded.
                if (!s.getCreatedAt().after(thresholdDate)) {
                    // 一時間以上過去の物。
                    continue;
                }

                // The IUser list and the uid list are filled together, so the server query and the
                // later matching cover the same users.
                results.add(new UserWrapper(u));
                uids.add(u.getId());
            }
            searchFriendsNotUsingApp(results, uids);
        }
    }
}
