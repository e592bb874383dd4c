/*
 * Shows a framed dialog for one received direct message: the sender's picture, name, counts, text
 * and relative time, with a reply/delete menu and buttons for the sender's timeline and a follow
 * dialog. The creating constructor takes the message, the signed-in account and the list's
 * adapter, and also stores message and account in the arguments so onCreate can restore them after
 * the framework re-creates the fragment. The adapter is not restored. Network work goes through
 * twitter4j clients taken from the account, with results handled in listeners or an AsyncTask.
 * Most actions dismiss the dialog once started, and onDestroyView clears the host's showing-dialog
 * flag.
 */
package jp.garnedex.twitter.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.garnedex.R;
import jp.garnedex.model.User;
import jp.garnedex.twitter.TwitterTextUtils;
import jp.garnedex.twitter.activity.DirectMessageFormActivity;
import jp.garnedex.twitter.activity.TwitterModeActivity;
import jp.garnedex.twitter.model.IUser;
import jp.garnedex.twitter.model.UserWrapper;
import jp.garnedex.util.Logger;
import jp.garnedex.util.Toaster;
import jp.garnedex.widget.AbstractStatusProfileImageView;

import twitter4j.AsyncTwitter;
import twitter4j.DirectMessage;
import twitter4j.Relationship;
import twitter4j.Twitter;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;

public class DirectMessageDialogFragment extends DialogFragment {

	/**
	 * Built from the runtime class's simple name and used as the tag for every Logger call here.
	 */
	private final String TAG = getClass().getSimpleName();

	/**
	 * Signed-in account: supplies the twitter4j clients and the uid that relationship lookups
	 * start from.
	 */
	private User user;

	private DirectMessage dm;

	/**
	 * Only used to drop the deleted message from the visible list; null after re-creation.
	 */
	private ArrayAdapter<DirectMessage> statusAdapter;

	/**
	 * No-argument form the framework uses when re-creating; dm and user are then filled from the
	 * arguments in onCreate.
	 */
	public DirectMessageDialogFragment() {
	}

	public DirectMessageDialogFragment(DirectMessage dm, User user, ArrayAdapter<DirectMessage> statusAdapter) {
		this.dm = dm;
		this.user = user;
		this.statusAdapter = statusAdapter;
		Bundle args = new Bundle();
		args.putSerializable("dm", dm);
		args.putSerializable("user", user);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (dm == null) {
			// Re-created by the framework: the list's adapter is not kept.
			dm = (DirectMessage) getArguments().getSerializable("dm");
			user = (User) getArguments().getSerializable("user");
		}
		int theme = R.style.Theme_JOC_BasicDialog;
		// No frame, so the custom theme and layout draw the whole dialog.
		setStyle(DialogFragment.STYLE_NO_FRAME, theme);
		setCancelable(true);
	}

	/**
	 * Kept for toasts shown later, after the view is built.
	 */
	private LayoutInflater inflater;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.twitter_status_dialog, container, false);

		AbstractStatusProfileImageView profileImage = (AbstractStatusProfileImageView)view.findViewById(R.id.img_twitter_status_thumbnail);
		TextView nameTextView = (TextView)view.findViewById(R.id.txt_twitter_status_name);
		TextView screenNameTextView = (TextView)view.findViewById(R.id.txt_twitter_status_screenname);
		TextView friendsNumTextView = (TextView)view.findViewById(R.id.txt_twitter_status_friends);

		// This local shadows the user field: it wraps the message's sender, so the header and the
		// timeline button refer to the sender, not the signed-in account.
		final IUser user = new UserWrapper(dm.getSender());

		profileImage.setUser(user);
		nameTextView.setText(user.getName());
		screenNameTextView.setText("@" + user.getScreenName());

		// A count of -1 means unknown; if either count is unknown the line is blanked, e.g. 10
		// friends and -1 followers shows nothing.
		if (user.getFriendsCount() > -1 && user.getFollowersCount() > -1) {
			// Friends count first, then followers count, joined by fixed text.
			friendsNumTextView.setText(String.format("%d\u30d5\u30a9\u30ed\u30fc\u3000%d\u30d5\u30a9\u30ed\u30ef\u30fc",
					user.getFriendsCount(), user.getFollowersCount()));
		} else {
			friendsNumTextView.setText("");
		}

		TextView statusTextView = (TextView)view.findViewById(R.id.txt_twitter_status_text);
		TextView dateTimeTextView = (TextView)view.findViewById(R.id.txt_twitter_status_datetime);
		TextView viaTextView = (TextView)view.findViewById(R.id.txt_twitter_status_via);

		statusTextView.setText(dm.getText());
		// Passing the current time lets the helper render the creation time relative to now.
		dateTimeTextView.setText(TwitterTextUtils.getStatusDateString(dm.getCreatedAt(), System.currentTimeMillis()));
		viaTextView.setVisibility(View.GONE);

		ListView menuListView = (ListView)view.findViewById(R.id.list_twitter_status_menu);
		// Entries come from createMenuItems, and taps are routed by each entry's type.
		menuListView.setAdapter(new MenuAdapter(getActivity(), dm));
		menuListView.setOnItemClickListener(new MenuItemOnClickListener());

		View timeline = view.findViewById(R.id.btn_twitter_status_menu_timeline);
		timeline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUserTimeline(user.getId());
			}
		});

		View followButton = view.findViewById(R.id.btn_twitter_status_menu_follow);
		followButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFollowDialog();
			}
		});

		return view;
	}

	/**
	 * Looks up the relationship from the account's uid to the sender, then opens
	 * FollowAlertDialogFragment with whether the account already follows the sender. This dialog
	 * itself stays open.
	 */
	protected void showFollowDialog() {
		Logger.d(TAG, "showFollowDialog()");
		long targetUserId = dm.getSender().getId();
		final AsyncTwitter asyncTwitter = user.getAsyncTwitterClient(getActivity());
		// Taken now, so the follow dialog still opens if this dialog is closed before the lookup
		// returns.
		final FragmentManager fragMgr = getFragmentManager();
		// Listener is registered before the request is sent so the answer is delivered to it.
		asyncTwitter.addListener(new TwitterAdapter() {
			@Override
			public void gotShowFriendship(final Relationship relationship) {
				Logger.d(TAG, "gotShowFriendship(): " + relationship);
				new FollowAlertDialogFragment(asyncTwitter, new UserWrapper(dm.getSender()),
						relationship.isSourceFollowingTarget()).show(fragMgr, "followAleartDialog");
			}
		});
		asyncTwitter.showFriendship(user.uid, targetUserId);
	}

	/**
	 * List order is menu order: reply first, then delete. Each entry's icon is fixed from its type
	 * in the MenuItem constructor.
	 */
	private List<MenuItem> createMenuItems(DirectMessage dm) {
		List<MenuItem> menuItems = new ArrayList<MenuItem>();
		menuItems.add(new MenuItem(MenuItem.TYPE_REPLY, "返信する"));
		menuItems.add(new MenuItem(MenuItem.TYPE_DEL, "削除する"));

		return menuItems;
	}

	/**
	 * REORDER_TO_FRONT brings an existing TwitterModeActivity forward instead of stacking a new
	 * one; the extras choose its user-timeline page for this id.
	 */
	private void showUserTimeline(long userId) {
		Intent intent = new Intent(getActivity(), TwitterModeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("page", TwitterModeActivity.PAGE_USER_TIMELINE);
		intent.putExtra("userId", userId);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		dismiss();
	}

	private class MenuAdapter extends ArrayAdapter<MenuItem> {

		private LayoutInflater inflater;

		public MenuAdapter(Context context, DirectMessage dm) {
			// The backing list is built once here; rows are drawn by getView, not by the base
			// class.
			super(context, R.id.txt_twitter_status_menu_item_name, createMenuItems(dm));
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused and only their text and icon are reset.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.twitter_status_menu_item, parent, false);
			}

			MenuItem menuItem = getItem(position);

			TextView menuItemNameTextView = (TextView)convertView.findViewById(R.id.txt_twitter_status_menu_item_name);
			menuItemNameTextView.setText(menuItem.name);

			ImageView iconImageView = (ImageView)convertView.findViewById(R.id.img_twitter_status_menu_item_icon);
			iconImageView.setImageResource(menuItem.iconResourceId);

			return convertView;
		}

	}

	/**
	 * Menu entry whose type picks both the click action and the icon.
	 */
	private class MenuItem {
		public static final int TYPE_REPLY = 1;
		public static final int TYPE_DEL = 8;
		public static final int TYPE_EXT_LINK = 7;

		public String name;
		public int type;
		public int iconResourceId;
		public URL linkUrl;

		public MenuItem(int type, String name) {
			this.type = type;
			this.name = name;
			iconResourceId = getIconResource();
		}

		/**
		 * Any type other than reply or delete, such as TYPE_EXT_LINK (7), gets the link icon.
		 */
		private int getIconResource() {
			int iconResource;
			switch (type) {
			case TYPE_REPLY:
				iconResource = R.drawable.icon_twitter_reply;
				break;
			case TYPE_DEL:
				iconResource = R.drawable.icon_twitter_del;
				break;
			default:
				iconResource = R.drawable.icon_twitter_link;
				break;
			}
			return iconResource;
		}

		/**
		 * Only entries built this way carry a URL, and openLink needs it to be non-null.
		 */
		public MenuItem(int type, String name, URL linkUrl) {
			this(type, name);
			this.linkUrl = linkUrl;
		}
	}

	private class MenuItemOnClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MenuItem menuItem = (MenuItem)parent.getItemAtPosition(position);
			// Reply is not dismissed here because reply() dismisses once its lookup finishes.
			// Types with no case do nothing.
			switch (menuItem.type) {
			case MenuItem.TYPE_DEL:
				deleteStatus();
				dismiss();
				break;
			case MenuItem.TYPE_EXT_LINK:
				openLink(menuItem);
				DirectMessageDialogFragment.this.dismiss();
				break;
			case MenuItem.TYPE_REPLY:
				reply();
			}
		}

		private void showToast(String text) {
			Toaster.showToast(text, inflater, DirectMessageDialogFragment.this.getActivity());
		}

		/**
		 * Hands the URL to whatever app handles ACTION_VIEW.
		 */
		private void openLink(MenuItem menuItem) {
			String url = menuItem.linkUrl.toString();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
		}

		/**
		 * Sends the delete request through an asynchronous client, then updates the list and
		 * closes.
		 */
		private void deleteStatus() {
			AsyncTwitter asyncTwitter = user.getAsyncTwitterClient(getActivity());
			asyncTwitter.addListener(new TwitterAdapter() {
				@Override
				public void destroyedDirectMessage(DirectMessage message) {
					Logger.d(TAG, "DMを削除しました。");
				}
			});
			// The entry leaves the list as soon as the request is sent; the listener only logs and
			// is not waited on. A re-created dialog has no adapter, so there the list is left as it
			// is.
			asyncTwitter.destroyDirectMessage(dm.getId());
			if (statusAdapter != null) {
				statusAdapter.remove(dm);
			}
			dismiss();
		}
	}

	/**
	 * Fetches the relationship to the sender on a background thread, then handles the result on
	 * the UI thread.
	 */
	private void reply() {
		new AsyncTask<Void, Void, Relationship>() {

			@Override
			protected Relationship doInBackground(Void... params) {
				Twitter twitter = user.getTwitterClient(getActivity());
				try {
					// A TwitterException is logged and turned into null, which onPostExecute
					// reports as a network error.
					return twitter.showFriendship(user.uid, dm.getSender().getId());
				} catch (TwitterException e) {
					Logger.d(TAG, "showFriendship failed: " + e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Relationship relationship) {
				if (relationship == null) {
					Toaster.showToast(getString(R.string.network_error), inflater, getActivity());
					DirectMessageDialogFragment.this.dismiss();
					return;
				}
				// The reply form opens only when the sender follows the account. Otherwise
				// DMAlertDialogFragment is shown instead. In every branch the dialog is dismissed
				// afterwards.
				if (relationship.isSourceFollowedByTarget()) {
					Logger.d(TAG, "getActivity():" + getActivity());
					Intent intent = new Intent(getActivity(), DirectMessageFormActivity.class);
					Logger.d(TAG, "intent:" + intent);
					Logger.d(TAG, "user:" + String.valueOf(user));
					intent.putExtra("user", user);
					// The form receives the account as "user" and the sender, wrapped, as
					// "destUser".
					intent.putExtra("destUser", new UserWrapper(dm.getSender()));
					startActivity(intent);
				} else {
					FragmentManager fragMgr = getFragmentManager();
					new DMAlertDialogFragment().show(fragMgr, "dmAleartDialog");
				}
				DirectMessageDialogFragment.this.dismiss();
			}

		}.execute();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Set here because getDialog() exists once the activity is created; a tap outside then
		// closes the dialog like cancel.
		getDialog().setCanceledOnTouchOutside(true);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clears the host's "dialog showing" flag, as StatusDialogFragment does.
		if (getActivity() instanceof TwitterModeActivity) {
			((TwitterModeActivity) getActivity()).setShowingDialog(false);
		}
	}

}
