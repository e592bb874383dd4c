/*
 * Shows one tweet in a frameless dialog and acts on it through the account user's AsyncTwitter
 * client or by starting other activities. For a retweet, `status` holds the tweet as passed and
 * `dispStatus` holds the retweeted original, which the header, body, menu, reply and favorite
 * actions use. `createMenuItems` builds the menu from the displayed tweet, and
 * `MenuItemOnClickListener` maps each item type to one action. The bottom-right button opens the
 * author's timeline, or offers a DM, or is hidden, depending on the flags given to the
 * constructor. `onDestroyView` clears the showing-dialog flag on the host activity.
 */
package jp.garnedex.twitter.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import jp.garnedex.R;
import jp.garnedex.model.User;
import jp.garnedex.text.activity.TextModeActivity;
import jp.garnedex.twitter.TwitterTextUtils;
import jp.garnedex.twitter.activity.DirectMessageFormActivity;
import jp.garnedex.twitter.activity.TweetActivity;
import jp.garnedex.twitter.activity.TwitterModeActivity;
import jp.garnedex.twitter.model.IStatus;
import jp.garnedex.twitter.model.IUser;
import jp.garnedex.util.Logger;
import jp.garnedex.util.Toaster;
import jp.garnedex.widget.AbstractStatusProfileImageView;

import twitter4j.AsyncTwitter;
import twitter4j.Relationship;
import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.TwitterAdapter;
import twitter4j.URLEntity;
import twitter4j.UserMentionEntity;

/**
 * Dialog for one tweet: author header, body, a per-tweet action menu and two bottom buttons
 * (timeline or DM, and follow). Its state arrives through the constructor and is kept in fields;
 * all but the delete callback are also kept in the arguments for a re-created dialog.
 */
public class StatusDialogFragment extends DialogFragment {
    /**
     * Log tag; it holds the runtime simple class name.
     */
    private final String TAG = getClass().getSimpleName();

    private IStatus status; // ダイアログを構成するTwitterのStatus
    private IStatus dispStatus; // リツイートの場合はrtでなく本体
	private User user;
	/**
	 * True when the tweet as passed, not the retweeted original, was posted by the account user.
	 * So for the user's own retweet it is true, which hides the retweet item and allows the delete
	 * item.
	 */
	private boolean isMyStatus;
	/**
	 * Not stored in the arguments, so it is null after the framework re-creates the dialog. A null
	 * value hides the delete item.
	 */
	private Runnable onDeleteHandler;
	/**
	 * Kept from `onCreateView` so that `showToast` can hand it to `Toaster`.
	 */
	private LayoutInflater inflater;
    private boolean visibleHomeTimeline;
    /**
     * Stored in the arguments as a Serializable so that a null value survives re-creation.
     */
    private Long timelineOwnerId;
    private boolean timelineOwnerFollowed;

    public StatusDialogFragment() {
    }

    /**
     * The framework re-creates fragments through the empty constructor, so every value set here is
     * also written to the arguments for `onCreate` to restore.
     */
    public StatusDialogFragment(IStatus status, User user, Runnable onDelete, boolean visibleHomeTimeline, Long timelineOwnerId, boolean timelineOwnerFollowed) {
        if (status.isRetweet()) {
            this.status = status;
            this.dispStatus = status.getRetweetedStatus();
        } else {
            this.status = status;
            this.dispStatus = status;
        }
        this.user = user;
        this.onDeleteHandler = onDelete;
        // Compares against the passed `status`, not `dispStatus`. A retweet made by the account
        // user therefore counts as the user's own.
        this.isMyStatus = status.getUser().getId() == user.uid;
        this.visibleHomeTimeline = visibleHomeTimeline;
        this.timelineOwnerId = timelineOwnerId;
        this.timelineOwnerFollowed = timelineOwnerFollowed;
        Bundle args = new Bundle();
        args.putSerializable("status", status);
        args.putSerializable("user", user);
        args.putBoolean("visibleHomeTimeline", visibleHomeTimeline);
        args.putSerializable("timelineOwnerId", timelineOwnerId);
        args.putBoolean("timelineOwnerFollowed", timelineOwnerFollowed);
        setArguments(args);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // `status` is null only when the empty constructor ran.
        if (status == null) {
            // Re-created by the framework: the delete callback is not kept, so no delete item.
            Bundle args = getArguments();
            status = (IStatus) args.getSerializable("status");
            // For a tweet that is not a retweet, both fields point to the same object. The `status
            // != dispStatus` test in `onCreateView` relies on this.
            dispStatus = status.isRetweet() ? status.getRetweetedStatus() : status;
            user = (User) args.getSerializable("user");
            isMyStatus = status.getUser().getId() == user.uid;
            visibleHomeTimeline = args.getBoolean("visibleHomeTimeline");
            timelineOwnerId = (Long) args.getSerializable("timelineOwnerId");
            timelineOwnerFollowed = args.getBoolean("timelineOwnerFollowed");
        }

        int theme = R.style.Theme_JOC_BasicDialog;
        // No frame and a dialog theme; the layout supplies its own look.
        setStyle(DialogFragment.STYLE_NO_FRAME, theme);
        setCancelable(true);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		    Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.twitter_status_dialog, container, false);
        // The header always describes the author of the displayed tweet, which for a retweet is
        // the original author.
        AbstractStatusProfileImageView profileImage = (AbstractStatusProfileImageView)view.findViewById(R.id.img_twitter_status_thumbnail);
        // Name : ふー
        // ScreenName : @hogehoge
        // 999フォーロー 999フォーロワー

        TextView nameTextView = (TextView)view.findViewById(R.id.txt_twitter_status_name);
        TextView screenNameTextView = (TextView)view.findViewById(R.id.txt_twitter_status_screenname);
        TextView friendsNumTextView = (TextView)view.findViewById(R.id.txt_twitter_status_friends);

        // ツイート主の設定
        IUser iuser = dispStatus.getUser();
        profileImage.setUser(iuser);
        nameTextView.setText(iuser.getName());
        screenNameTextView.setText("@" + iuser.getScreenName());

        // フォロー数の設定
        if (iuser.getFriendsCount() > -1 && iuser.getFollowersCount() > -1) {
            friendsNumTextView.setText(String.format("%dフォロー　%dフォロワー", iuser.getFriendsCount(), iuser.getFollowersCount()));
        } else {
            friendsNumTextView.setText("");
        }

        // ツイート本文の設定
        TextView statusTextView = (TextView)view.findViewById(R.id.txt_twitter_status_text);
        TextView dateTimeTextView = (TextView)view.findViewById(R.id.txt_twitter_status_datetime);
        TextView viaTextView = (TextView)view.findViewById(R.id.txt_twitter_status_via);

            statusTextView.setText(TwitterTextUtils.processText(dispStatus));
            dateTimeTextView.setText(TwitterTextUtils.getStatusDateString(dispStatus.getCreatedAt(), System.currentTimeMillis()));

            // The source field holds HTML; `Html.fromHtml(...).toString()` keeps only its visible
            // text for the "via" line.
            String source = Html.fromHtml(dispStatus.getSource()).toString();
            viaTextView.setText(String.format("%s から", source));


        // ツイートのメニュー
        ListView menuListView = (ListView)view.findViewById(R.id.list_twitter_status_menu);
        // The menu is built once, from the displayed tweet, when the view is created.
        menuListView.setAdapter(new MenuAdapter(getActivity(), dispStatus));
        menuListView.setOnItemClickListener(new MenuItemOnClickListener());

        // ステータスから遷移してくる場合、２つの場合がある
        // ①RTを眺めている場合
        // ②クリックを眺めている場合
        // ②の場合は、ホームタイムリンは不必要
        boolean bottomRightVisible = true;
        LinearLayout bottomRightButton = (LinearLayout)view.findViewById(R.id.btn_twitter_status_menu_timeline);

        // True when the caller asked for the timeline button, or when the passed tweet is a
        // retweet. This is a reference comparison: for a retweet viewed with `visibleHomeTimeline`
        // false, the button still opens the original author's timeline.
        boolean forceHomeTimelineFlag = visibleHomeTimeline ? visibleHomeTimeline : status != dispStatus;
        if(forceHomeTimelineFlag) {
            bottomRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUserTimeline(iuser.getId());
                }
            });
        }else if(timelineOwnerFollowed) {
            TextView bottomRightButtonLabel = (TextView)view.findViewById(R.id.btn_twitter_status_menu_timeline_label);
            bottomRightButtonLabel.setText("DMを送信する");
            ImageView bottomRightButtonImage = (ImageView)view.findViewById(R.id.btn_twitter_status_menu_timeline_image);
            bottomRightButtonImage.setImageResource(R.drawable.icon_twitter_dm);

            bottomRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), DirectMessageFormActivity.class);
                    // The DM form gets the sending account and, as the recipient, the author of
                    // the displayed tweet.
                    intent.putExtra("user", user);

                    // 送信対象のユーザ情報
                    intent.putExtra("destUser", dispStatus.getUser());

                    startActivity(intent);
                    dismiss();
                }
            });
        }else{
            // INVISIBLE rather than GONE; `bottomRightVisible` records this for the width handling
            // below.
            bottomRightButton.setVisibility(View.INVISIBLE);
            bottomRightVisible = false;
        }

        boolean followVisible = true;
        LinearLayout followButton = (LinearLayout)view.findViewById(R.id.btn_twitter_status_menu_follow);
        // Following is offered only when the displayed author is someone other than the account
        // user.
        if(iuser.getId() != user.uid)
            followVisible = true;
        else
            followVisible = false;

        if(followVisible) {
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFollowDialog();
                }
            });
        }else{
            followButton.setVisibility(View.INVISIBLE);
        }

        // 右右下か左右するに場合は中央の線を非表示に
        View imageVerticalLine = view.findViewById(R.id.img_twitter_status_bottom_vline);
        // When only one bottom button remains, it is given full width and the divider between the
        // buttons is hidden. When both are hidden, only the divider is hidden.
        if(bottomRightVisible && !followVisible) {
            // タイムライン表示のみにするためwidthを再設定する
            bottomRightButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            imageVerticalLine.setVisibility(View.INVISIBLE);
        }else if(followVisible && !bottomRightVisible) {
            // フォローボタン表示のみ
            followButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            imageVerticalLine.setVisibility(View.INVISIBLE);
        }else if(!followVisible && !bottomRightVisible) {
            // どちらも表示でなくする
            imageVerticalLine.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    /**
     * フォロー処理の実行
     */
    protected void showFollowDialog() {
        Logger.d(TAG, "showFollowDialog()");

        // The relationship is looked up first so the follow dialog opens in the matching state.
        // The dialog is created in the async callback, not here, on the manager taken now, which
        // stays valid if this dialog is closed before the lookup returns.
        long targetUserId = dispStatus.getUser().getId();
        // The client is created for the host activity and the account user. The lookup and the
        // follow dialog share this one instance.
        final AsyncTwitter asyncTwitter = user.getAsyncTwitterClient(getActivity());
        final FragmentManager fragMgr = getFragmentManager();
        asyncTwitter.addListener(new TwitterAdapter() {
           @Override
           public void gotShowFriendship(Relationship relationship) {
              Logger.d(TAG, "gotShowFriendship(): " + relationship);
              // `isSourceFollowingTarget` says whether the account already follows the author, so
              // the dialog can offer follow or unfollow.
              FollowAlertDialogFragment mDialog = new FollowAlertDialogFragment(asyncTwitter, dispStatus.getUser(), relationship.isSourceFollowingTarget());
              mDialog.show(fragMgr, "followAleartDialog");
              }
        });
        // Source is the account user and target is the displayed author; the result arrives in
        // `gotShowFriendship` above.
        asyncTwitter.showFriendship(this.user.uid, targetUserId);
    }

	/**
	 * Each row shows an item's name and icon from the shared row layout.
	 */
	private class MenuAdapter extends ArrayAdapter<MenuItem> {
		private LayoutInflater inflater;
		
		public MenuAdapter(Context context, IStatus status) {
			super(context, R.id.txt_twitter_status_menu_item_name, createMenuItems(status));
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
				
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused; a new one is inflated only when none is passed in.
			if(convertView == null) {
				convertView = this.inflater.inflate(R.layout.twitter_status_menu_item, parent, false);
			}
			
			MenuItem menuItem = this.getItem(position);
			TextView menuItemNameTextView = (TextView)convertView.findViewById(R.id.txt_twitter_status_menu_item_name);
			menuItemNameTextView.setText(menuItem.name);
			
			ImageView iconImageView = (ImageView)convertView.findViewById(R.id.img_twitter_status_menu_item_icon);
			iconImageView.setImageResource(menuItem.iconResourceId);
			
			return convertView;
		}
	}
	
	/**
	 * One menu row: its action type, its label, an icon derived from the type, and, for link rows,
	 * the target URL.
	 */
	private class MenuItem {
		public static final int TYPE_REPLY = 1;
		public static final int TYPE_REPLY_ALL = 2;
		public static final int TYPE_RETWEET = 3;
		public static final int TYPE_DEL_RETWEET = 4;
		public static final int TYPE_ADD_FAV = 5;
		public static final int TYPE_REMOVE_FAV = 6;
		public static final int TYPE_EXT_LINK = 7;
		public static final int TYPE_DEL = 8;
		public int type;
		public String name;
		public int iconResourceId;
		
		/**
		 * Set only by the three-argument constructor, so it is non-null just for the link rows
		 * built in `createMenuItems`.
		 */
		public URL linkUrl; 

        public MenuItem(int type, String name) {
        	this.type = type;
        	this.name = name;
        	this.iconResourceId = getIconResource();
        }
        
        public MenuItem(int type, String name, URL linkUrl) {
        	this(type, name);
        	this.linkUrl = linkUrl;
        }
        
        /**
         * Each add/remove pair shares one icon. Link and any unlisted type fall through to the
         * link icon.
         */
        private int getIconResource() {
        	int result = 0;
        	switch(type) {
        	case TYPE_REPLY: result = R.drawable.icon_twitter_reply; break;
        	case TYPE_REPLY_ALL: result = R.drawable.icon_twitter_reply_all; break;
        	case TYPE_RETWEET:
        	case TYPE_DEL_RETWEET: result = R.drawable.icon_twitter_retweet; break;
        	case TYPE_ADD_FAV:
        	case TYPE_REMOVE_FAV: result = R.drawable.icon_twitter_fav; break;
        	case TYPE_DEL: result = R.drawable.icon_twitter_del; break;
        	case TYPE_EXT_LINK:
        	default: result = R.drawable.icon_twitter_link; break;
        	}
        	return result;
        }
	}
	
	/**
	 * Order of the list: reply, reply-all, retweet or undo, delete, favorite or unfavorite, then
	 * one row per URL entity and one per media entity.
	 */
	private List<MenuItem> createMenuItems(IStatus status) {
		/*
		 * メニュー項目の構築条件をメモ
		 * [返信する] 無条件
		 * [全員に返信する] 会話が複数かつ、自分以外
		 * [リツイート] 自分の場合は無条件、以外は現在のリツイート状況で名前が変わる(リツイートする・リツートを取り消す)
		 * [お気に入り] 現在のお気に入り状況で内容が変わる(追加・削除)
		 * [リンク] リンクがあれば分だけ無条件
		 * [削除する] 自分の場合のみ
		 */
		
		UserMentionEntity[] userMentionEntries = status.getUserMentionEntities();
		URLEntity[] urlEntities = status.getURLEntities();
        URLEntity[] mediaEntities = status.getMediaEntities();
        
		List<MenuItem> menuItems = new ArrayList<MenuItem>();
		menuItems.add(new MenuItem(MenuItem.TYPE_REPLY, "返信する"));
		
		if(userMentionEntries != null && userMentionEntries.length > 0) {
			// Example: a tweet by A that mentions only A gets no reply-all; one that mentions only
			// B, or mentions two users, does.
			if(userMentionEntries.length > 1 || userMentionEntries[0].getId() != status.getUser().getId()) {
				menuItems.add(new MenuItem(MenuItem.TYPE_REPLY_ALL, "全員に返信する"));
			}
		}
		// `isMyStatus` comes from the passed tweet, so a retweet made by the account user offers
		// neither retweet nor undo here.
		if(!isMyStatus) {
			if(status.isRetweetedByMe()) {
				menuItems.add(new MenuItem(MenuItem.TYPE_DEL_RETWEET, "リツイートを取消"));
			} else {
				menuItems.add(new MenuItem(MenuItem.TYPE_RETWEET, "リツイート"));
			}
		}
		// The delete row needs a callback, so a re-created dialog never shows it.
		if(isMyStatus && onDeleteHandler != null) {
			menuItems.add(new MenuItem(MenuItem.TYPE_DEL, "削除する"));
		}
		
		if(status.isFavorited()) {
			menuItems.add(new MenuItem(MenuItem.TYPE_REMOVE_FAV, "お気に入りから削除する"));
		} else {
			menuItems.add(new MenuItem(MenuItem.TYPE_ADD_FAV, "お気に入りに追加する"));
		}

		if(urlEntities != null) {
			for(URLEntity e : urlEntities) {
				try {
					// The label is the shortened display URL, and the row opens the expanded URL.
					// An expanded URL that `URL` rejects drops that row only.
					menuItems.add(new MenuItem(MenuItem.TYPE_EXT_LINK, e.getDisplayURL(), new URL(e.getExpandedURL())));
				} catch (MalformedURLException ex) {
					// 不正なURLはメニューに出さない
				}
			}
		}

		if(mediaEntities != null) {
			for(URLEntity e : mediaEntities) {
				try {
					// Media entities are listed the same way as plain links, after them.
					menuItems.add(new MenuItem(MenuItem.TYPE_EXT_LINK, e.getDisplayURL(), new URL(e.getExpandedURL())));
				} catch (MalformedURLException ex) {
					// 不正なURLはメニューに出さない
				}
			}
		}
			
		return menuItems; 
	}
	
	private class MenuItemOnClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MenuItem menuItem = (MenuItem)parent.getItemAtPosition(position);
			// The cases map one-to-one onto the item types from `createMenuItems`.
			switch(menuItem.type) {
			case MenuItem.TYPE_REPLY: reply(); dismiss(); break;
			case MenuItem.TYPE_REPLY_ALL: replyAll(); dismiss(); break;
			case MenuItem.TYPE_RETWEET: retweet(); dismiss(); break;
			case MenuItem.TYPE_DEL_RETWEET: cancelRetweet(); dismiss(); break;
			case MenuItem.TYPE_ADD_FAV: addFav(); break;
			case MenuItem.TYPE_REMOVE_FAV: removeFav(); break;
			case MenuItem.TYPE_EXT_LINK: openLink(menuItem); dismiss(); break;
			case MenuItem.TYPE_DEL: deleteStatus(); dismiss(); break;
			}
			
			// Runs after the switch, so every click closes the dialog, including the favorite
			// cases and any type without a case.
			dismiss();
		}
		
		private void removeFav() {
			AsyncTwitter asyncTwitter = user.getAsyncTwitterClient(getActivity());
			// The request is asynchronous. The local flag and the toast follow at once, without
			// waiting for a reply.
			asyncTwitter.destroyFavorite(dispStatus.getId());
			// クライアントのステータスも更新
			dispStatus.setFavorite(false);

			showToast("ツイートをお気に入りから削除しました");
			dismiss();
		}

		private void addFav() {
			AsyncTwitter asyncTwitter = user.getAsyncTwitterClient(getActivity());
			// Same pattern as `removeFav`: the request is sent, and the local flag is set before
			// any reply arrives.
			asyncTwitter.createFavorite(dispStatus.getId());
			// クライアントのステータスも更新
			dispStatus.setFavorite(true);

			showToast("ツイートをお気に入りに追加しました");
			dismiss();
        }
		
		private void showToast(String text) {
			// Uses the inflater kept in `onCreateView`, so this is reached only after the view
			// exists.
			Toaster.showToast(text, inflater, getActivity());			
		}

		private void openLink(MenuItem menuItem) {
			// Only link rows reach this method, and only those have a non-null `linkUrl`.
			String url = menuItem.linkUrl.toString();
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
		}

		private void reply() {
			// Example: for author "alice" the form opens with "@alice " and the cursor after the
			// space.
			String defaultText = String.format("@%s ", dispStatus.getUser().getScreenName());
			showTweetFormInReply(defaultText);
		}
		
		private void showTweetFormInReply(String defaultText) {
			// The update carries the displayed tweet's id as its in-reply-to id and is handed to
			// `TweetActivity` as a prefilled draft, together with the account.
			StatusUpdate replyStatus = new StatusUpdate(defaultText);
			replyStatus.setInReplyToStatusId(dispStatus.getId());

			Intent intent = new Intent(getActivity(), TweetActivity.class);			
			intent.putExtra("defaultStatus", replyStatus);
			intent.putExtra("user", user);
			startActivity(intent);
		}

		private void replyAll() {
			// The LinkedHashSet drops repeated names but keeps insertion order, with the author
			// first. Example: author alice and mentions bob, alice gives "@alice @bob ".
			LinkedHashSet<String> set = new LinkedHashSet<String>();
			set.add(dispStatus.getUser().getScreenName());
			
			UserMentionEntity[] userMentionEntries = dispStatus.getUserMentionEntities();
			// This row exists only when `createMenuItems` found a non-empty mention array on this
			// same tweet, so the array is not null-checked here.
			for(UserMentionEntity e : userMentionEntries) {
    			set.add(e.getScreenName());
    		}
			
			StringBuilder sb = new StringBuilder();
			for(String screenName : set) {
				sb.append("@").append(screenName).append(" ");
			}
			showTweetFormInReply(sb.toString());			
        }

		private void cancelRetweet() {
			final AsyncTwitter asyncTwitter = user.getAsyncTwitterClient(getActivity());
			if(dispStatus.isRetweetedByMe()) {
				Logger.d("リツイート", "status:" + dispStatus);
				Logger.d("リツイート get", "status:" + dispStatus.getRetweetedStatus());
			}
			// The user's own retweet is what gets deleted, not the tweet it retweeted. Its id is
			// looked up, since a retweet made in this session is not in the held status.
			asyncTwitter.addListener(new TwitterAdapter() {
				@Override
				public void gotShowStatus(Status shown) {
					// `getCurrentUserRetweetId` on the freshly fetched tweet is the id of the
					// account's own retweet. That retweet is what gets destroyed.
					asyncTwitter.destroyStatus(shown.getCurrentUserRetweetId());
				}
			});
			// Starts the lookup; the delete happens only in the callback above.
			asyncTwitter.showStatus(dispStatus.getId());
			// クライアントのステータスも更新
			dispStatus.setRetweetedByMe(false);
		}
		
		private void retweet() {
			FragmentManager manager = getFragmentManager();
			FragmentTransaction ft = manager.beginTransaction();
			// Opens the retweet dialog for the displayed tweet; the caller then dismisses this
			// dialog.
			RetweetFragment retweet = new RetweetFragment(dispStatus, user);
			retweet.show(ft, "retweet");
		}
		
		private void deleteStatus() {
			AsyncTwitter asyncTwitter = user.getAsyncTwitterClient(getActivity());
			// The callback only logs; nothing here waits for the deletion to finish.
			asyncTwitter.addListener(new TwitterAdapter() {
				@Override
				public void destroyedStatus(Status destroyedStatus) {
					Logger.d(TAG, "ツイートを削除しました。");
				}
			});
			// Deletes the passed `status`. For the user's own retweet that is the retweet itself,
			// not the original tweet.
			asyncTwitter.destroyStatus(status.getId());
			// Non-null here, because the delete row is added only when a handler exists. It runs
			// right after the request is sent, not on its result.
			onDeleteHandler.run();
			dismiss();
		}
	}


    private void showUserTimeline(long userId) {
        Intent intent = new Intent(getActivity(), jp.garnedex.twitter.activity.TwitterModeActivity.class);
        // REORDER_TO_FRONT brings an existing `TwitterModeActivity` forward instead of stacking a
        // new one. The extras then select the user-timeline page for `userId`.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // ユーザタイムラインのページ
        intent.putExtra("page", TwitterModeActivity.PAGE_USER_TIMELINE);
        intent.putExtra("userId", userId);
        startActivity(intent);
        // Slide-left transition for the switch to the timeline.
        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        dismiss();
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	// Touching outside the dialog closes it, in addition to the back key allowed by
    	// `setCancelable(true)`.
    	getDialog().setCanceledOnTouchOutside(true);

    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();

        // Only these two host types keep a showing-dialog flag; for any other host nothing is
        // cleared.
        FragmentActivity temp = getActivity();
        if (temp instanceof TwitterModeActivity) {
            TwitterModeActivity forceActivity = (TwitterModeActivity)temp;
            forceActivity.setShowingDialog(false);
        }else if(temp instanceof TextModeActivity) {
            TextModeActivity forceActivity = (TextModeActivity)temp;
            forceActivity.setShowingDialog(false);
        }

	}

}
