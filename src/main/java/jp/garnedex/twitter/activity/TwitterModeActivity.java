/*
 * Hosts a Twitter-style screen with one fragment container that shows a home timeline, mentions,
 * direct messages or a per-user timeline, or a login fragment when getLoggedInUser returns null.
 * The page field decides in showPageFragment which fragment is shown and which action bar button
 * is selected. That field is set from the launching intent, from onNewIntent and from the three
 * action bar buttons. Switching hides the three tab fragments so they can be found again by tag,
 * and removes the user timeline and login fragments. While resumed, two receivers add incoming
 * counts to the mention and DM badges. Back or flipBack moves to TextModeActivity unless the
 * shared dialog flag is set.
 */
package jp.garnedex.twitter.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.Map;

import jp.garnedex.R;
import jp.garnedex.activity.CheerBaseActivity;
import jp.garnedex.model.User;
import jp.garnedex.text.activity.TextModeActivity;
import jp.garnedex.twitter.NewMetionAndDMReceiver;
import jp.garnedex.twitter.fragment.DirectMessageListFragment;
import jp.garnedex.twitter.fragment.HomeTimelineFragment;
import jp.garnedex.twitter.fragment.LoginFragment;
import jp.garnedex.twitter.fragment.MentionFragment;
import jp.garnedex.twitter.fragment.UserTimelineFragment;
import jp.garnedex.util.AppUtils;
import jp.garnedex.util.Logger;
import jp.garnedex.visual.fragment.ModeTransitionFragment;

public class TwitterModeActivity extends CheerBaseActivity implements
		View.OnClickListener {

	/**
	 * Static, so every instance shares it; flipBack reads it while holding lock and stays on this
	 * screen while it is true.
	 */
	private volatile static boolean showingDialog = false;

	/**
	 * Taken from the "event" extra, 0 when absent; onPostResume compares it with
	 * transitionEventId.
	 */
	private int eventId;

	protected ImageButton abHomeButton;
	protected ImageButton abMentionButton;
	protected ImageButton abDMButton;

	private Map<String, Fragment.SavedState> fragmentSavedStates;

	/**
	 * Static and shared; set true in onResume and false in onPause and in flipBack.
	 */
	private static volatile boolean active;
	
	private final String TAG = getClass().getSimpleName(); 

	protected void setActive(boolean state) {
		TwitterModeActivity.active = state;
	}

	public boolean isActive() {
		return TwitterModeActivity.active;
	}

	public boolean isShowingDialog() {
		return TwitterModeActivity.showingDialog;
	}

	public void setShowingDialog(boolean showingDialog) {
		TwitterModeActivity.showingDialog = showingDialog;
	}

	/**
	 * Page codes carried in EXTRA_PAGE and held in page; showPageFragment shows nothing new for
	 * any other value.
	 */
	public final static int PAGE_HOME = 1;
	public final static int PAGE_MENTION = 2;
	public final static int PAGE_DM = 3;
	public final static int PAGE_USER_TIMELINE = 4;

	public final static String EXTRA_PAGE = "page";
	public final static String EXTRA_EVENT_ID = "event";
	public final static String EXTRA_TIMELINE_USER_ID = "userId";

	private int page;
	/**
	 * Stays -1 until an intent carries EXTRA_TIMELINE_USER_ID; handed to
	 * UserTimelineFragment.newInstance.
	 */
	private long userId = -1;

	/**
	 * Tags let each show method reuse an existing fragment instead of adding a second one, and let
	 * hideCurrentFragment find everything in the container.
	 */
	private static final String HOME_TIMELINE_FRAG_TAG = "homeTimelineFragTag";
	private static final String USER_TIMELINE_FRAG_TAG = "userTimelineFragTag";
	private static final String MENTION_FRAG_TAG = "mentionFragTag";
	private static final String DIRECT_MESSAGE_FRAG_TAG = "directMessageFragTag";
	
	private static final String LOGIN_FRAGMENT_TAG = "loginFragmentTag";

	private int fragmentHolderViewId = R.id.twitter_fragment;

	private DMReceiver dmReceiver;
	private MentionReceiver mentionReceiver;

	/**
	 * Monitor for flipBack; it is public, so other code can synchronize on the same instance.
	 */
	public byte[] lock = new byte[1];

	/**
	 * Event id for which the mode transition dialog was last shown; -1 makes the first
	 * onPostResume show it.
	 */
	private int transitionEventId = -1;

	/**************************************************************************
	 * init
	 *************************************************************************/
	public TwitterModeActivity() {
		super();
		// Built once so onResume and onPause pass the same receiver instances to start and stop.
		dmReceiver = new DMReceiver();
		mentionReceiver = new MentionReceiver();
	}

	/**************************************************************************
	 * Life cycle event
	 *************************************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d(TAG, "__________onCreate");

		setContentView(R.layout.twitter);

		Intent it = this.getIntent();
		// A missing event extra gives 0 and a missing page extra gives the home timeline.
		eventId = it.getIntExtra(EXTRA_EVENT_ID, 0);

		page = it.getIntExtra(EXTRA_PAGE, PAGE_HOME);
		if (it.hasExtra(EXTRA_TIMELINE_USER_ID)) {
			userId = it.getLongExtra(EXTRA_TIMELINE_USER_ID, -1);
		}

		// Must follow setContentView, since the buttons are looked up in that layout.
		initViews();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Login is checked on every start, so returning after logging in replaces the login
		// fragment with the page fragment.
		User user = getLoggedInUser();
		if (user == null) {
			toggleButtonsOnActionBar(false);
			showLoginFragment();
		} else {
			toggleButtonsOnActionBar(true);
			showPageFragment();
		}

		// Each start opens an analytics session, records one page view, dispatches it and stops
		// the session at once.
		GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		tracker.setDebug(AppUtils.isDebugMode(getApplicationContext()));
		tracker.startNewSession(getString(R.string.analytics_account_id), this);
		tracker.setCustomVar(1, "OS", "Android");
		tracker.trackPageView("/2/twittermode");
		tracker.dispatch();
		tracker.stopSession();
	}

	@Override
	protected void onResume() {
		super.onResume();
		TwitterModeActivity.this.setActive(true);
		User user = getLoggedInUser();
		if (user != null) {
			// New mentions and DMs are checked only for a logged-in user; the stop call in onPause
			// runs either way.
			startChechNewMentionAndDMService(user, mentionReceiver,
					dmReceiver);
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Example: launched for event 5, -1 differs from 5, so the dialog shows and 5 is stored;
		// later resumes for event 5 skip it, and a new intent for event 7 shows it again.
		if (getEventId() != transitionEventId) {
			FragmentManager fragMgr = getSupportFragmentManager();
			ModeTransitionFragment.newInstance(
					ModeTransitionFragment.MODE_TWITTER, getEventId()).show(
					fragMgr, "modeTransition");
			transitionEventId = getEventId();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		TwitterModeActivity.this.setActive(false);
		stopCheckNewMentionAndDMService(
				mentionReceiver, dmReceiver);
	}

	/**************************************************************************
	 * Life cycle event end
	 *************************************************************************/

	private void initViews() {
		abHomeButton = (ImageButton) findViewById(R.id.btn_twitter_timeline_home);
		abMentionButton = (ImageButton) findViewById(R.id.btn_twitter_timeline_mention);
		abDMButton = (ImageButton) findViewById(R.id.btn_twitter_timeline_dm);
		// The activity is the single listener; onClick tells the buttons apart by view id.
		abHomeButton.setOnClickListener(TwitterModeActivity.this);
		abMentionButton.setOnClickListener(TwitterModeActivity.this);
		abDMButton.setOnClickListener(TwitterModeActivity.this);
	}

	private void showLoginFragment() {
		FragmentManager fragMgr = getSupportFragmentManager();
		FragmentTransaction fragTx = fragMgr.beginTransaction();

		// Hide and remove steps join the same transaction as the replace, so they commit together.
		hideCurrentFragment(fragMgr, fragTx);

		LoginFragment f = LoginFragment.newInstance();
		fragTx.replace(fragmentHolderViewId, f, LOGIN_FRAGMENT_TAG);
		fragTx.commit();
	}

	private void toggleButtonsOnActionBar(boolean isLoggedIn) {
		// INVISIBLE rather than GONE keeps the buttons' space in the layout while logged out.
		int visible = isLoggedIn ? View.VISIBLE : View.INVISIBLE;
		abHomeButton.setVisibility(visible);
		abMentionButton.setVisibility(visible);
		abDMButton.setVisibility(visible);
		findViewById(R.id.btn_ab_tweet).setVisibility(visible);
	}

	private void showPageFragment() {
		switch (page) {
		case PAGE_HOME:
			showHomeTimelineFragment();
			break;
		case PAGE_MENTION:
			showMentionFragment();
			break;
		case PAGE_DM:
			showDirectMessageFragment();
			break;
		case PAGE_USER_TIMELINE:
			showUserTimelineFragment();
			break;
		}
		// Runs after every switch so the selected button follows page.
		resetActionBarButtons();
	}

	private void showHomeTimelineFragment() {
		FragmentManager fragMgr = getSupportFragmentManager();

		saveCurrentFragmentInstanceState(fragMgr);
		FragmentTransaction fragTx = fragMgr.beginTransaction();

		hideCurrentFragment(fragMgr, fragTx);

		HomeTimelineFragment f = (HomeTimelineFragment) fragMgr
				.findFragmentByTag(HOME_TIMELINE_FRAG_TAG);
		// An existing tagged fragment is reused with its state; a new one is added only the first
		// time.
		if (f == null) {
			f = HomeTimelineFragment.newInstance();
			fragTx.add(fragmentHolderViewId, f, HOME_TIMELINE_FRAG_TAG);
		}
		// Reverses the hide that hideCurrentFragment just queued for this fragment in the same
		// transaction.
		fragTx.show(f);
		// Plain commit throws if called after the activity state is saved, while the mention, DM
		// and user timeline paths use commitAllowingStateLoss.
		fragTx.commit();
	}

	private void saveCurrentFragmentInstanceState(FragmentManager fragMgr) {
	}

	private void showMentionFragment() {
		FragmentManager fragMgr = getSupportFragmentManager();

		saveCurrentFragmentInstanceState(fragMgr);
		FragmentTransaction fragTx = fragMgr.beginTransaction();
		hideCurrentFragment(fragMgr, fragTx);

		MentionFragment f = (MentionFragment) fragMgr
				.findFragmentByTag(MENTION_FRAG_TAG);
		if (f == null) {
			f = MentionFragment.newMentionInstance();
			fragTx.add(fragmentHolderViewId, f, MENTION_FRAG_TAG);
		}

		fragTx.show(f);
		fragTx.commitAllowingStateLoss();
	}

	private void hideCurrentFragment(FragmentManager fragMgr,
			FragmentTransaction fragTx) {
		// These three are hidden, not removed, so reopening a tab finds the same fragment by tag.
		String[] tags = { HOME_TIMELINE_FRAG_TAG, MENTION_FRAG_TAG,
				DIRECT_MESSAGE_FRAG_TAG };

		for (String tag : tags) {
			Fragment f = fragMgr.findFragmentByTag(tag);
			if (f != null) {
				fragTx.hide(f);
			}
		}
		
		// Removed because showUserTimelineFragment builds a new one each time; keeping it would
		// leave two under one tag.
		Fragment f = fragMgr.findFragmentByTag(USER_TIMELINE_FRAG_TAG);
		if (f != null) {
			fragTx.remove(f);
		}
		
		// Removed so the login fragment does not stay in the container once a page is shown.
		f = fragMgr.findFragmentByTag(LOGIN_FRAGMENT_TAG);
		if (f != null) {
			fragTx.remove(f);
		}
	}

	private void showDirectMessageFragment() {
		FragmentManager fragMgr = getSupportFragmentManager();

		saveCurrentFragmentInstanceState(fragMgr);
		FragmentTransaction fragTx = fragMgr.beginTransaction();

		hideCurrentFragment(fragMgr, fragTx);

		DirectMessageListFragment f = (DirectMessageListFragment) fragMgr
				.findFragmentByTag(DIRECT_MESSAGE_FRAG_TAG);

		if (f == null) {
			f = DirectMessageListFragment.newInstance();
			fragTx.add(fragmentHolderViewId, f, DIRECT_MESSAGE_FRAG_TAG);
		}

		fragTx.show(f);
		fragTx.commitAllowingStateLoss();
	}

	private void showUserTimelineFragment() {
		FragmentManager fragMgr = getSupportFragmentManager();

		saveCurrentFragmentInstanceState(fragMgr);
		FragmentTransaction fragTx = fragMgr.beginTransaction();

		hideCurrentFragment(fragMgr, fragTx);

		// A fresh fragment each call, so a different userId gets its own timeline.
		UserTimelineFragment f = UserTimelineFragment.newInstance(userId);
		fragTx.add(fragmentHolderViewId, f, USER_TIMELINE_FRAG_TAG);
		fragTx.show(f);
		fragTx.commitAllowingStateLoss();
	}

	private void resetActionBarButtons() {
		abHomeButton.setSelected(false);
		abMentionButton.setSelected(false);
		abDMButton.setSelected(false);

		// PAGE_USER_TIMELINE has no button, so all three stay unselected.
		switch (page) {
		case PAGE_HOME:
			abHomeButton.setSelected(true);
			break;
		case PAGE_MENTION:
			abMentionButton.setSelected(true);
			break;
		case PAGE_DM:
			abDMButton.setSelected(true);
			break;
		}
	}

	/**************************************************************************
	 * OnClickListener start
	 *************************************************************************/
	@Override
	public void onClick(View v) {
		// A click on any other view leaves page as it was but still re-shows the current page.
		switch (v.getId()) {
		case R.id.btn_twitter_timeline_home:
			page = PAGE_HOME;
			break;
		case R.id.btn_twitter_timeline_mention:
			page = PAGE_MENTION;
			break;
		case R.id.btn_twitter_timeline_dm:
			page = PAGE_DM;
			break;
		}
		// Clicking the current tab reruns the transaction; the existing fragment is found and
		// shown again.
		showPageFragment();
	}

	/**************************************************************************
	 * OnClickListener end
	 *************************************************************************/

	@Override
	protected int getEventId() {
		return eventId;
	}

	@Override
	public void flipForward() {
		// Forward flip has no effect in this mode.
		return;
	}

	@Override
	public void flipBack() {
		synchronized (lock) {
			if (isShowingDialog()) {
				return;
			}
			TwitterModeActivity.this.setActive(false);
			Intent it = new Intent(TwitterModeActivity.this,
					TextModeActivity.class);
			// "event" matches EXTRA_EVENT_ID, so the text mode activity receives the same event
			// id.
			it.putExtra("event", getEventId());
			it.putExtra("fromVisaulMode", false);
			// REORDER_TO_FRONT brings an existing TextModeActivity forward instead of starting
			// another one.
			it.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(it);
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.d(TAG, "__________onNewIntent(): " + intent);

		// Slides in from the left when this activity is brought forward again.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

		// Event id is replaced only when the new intent carries one.
		if (intent.hasExtra(EXTRA_EVENT_ID)) {
			eventId = intent.getIntExtra(EXTRA_EVENT_ID, 0);
		}

		// A user id wins over EXTRA_PAGE and always re-shows, since each call builds a new user
		// timeline.
		if (intent.hasExtra(EXTRA_TIMELINE_USER_ID)) {
			userId = intent.getLongExtra(EXTRA_TIMELINE_USER_ID, -1);
			page = PAGE_USER_TIMELINE;
			showPageFragment();
		} else if (intent.hasExtra(EXTRA_PAGE)) {
			// Example: on page 2, an intent with page 2 does nothing, page 3 switches to DM, and a
			// value of -1 is ignored.
			int newPage = intent.getIntExtra(EXTRA_PAGE, -1);
			if (newPage != -1) {
				if (page != newPage) {
					page = newPage;
					showPageFragment();
				}
			}
		}

	}

	@Override
	public void onBackPressed() {
		// Back goes through flipBack, so it leaves only by starting the text mode activity and is
		// blocked while the dialog flag is set.
		flipBack();
	}

	/**************************************************************************
	 * badge
	 *************************************************************************/
	private TextView getNoticeBadge(int mode) {
		TextView badgeTextView;
		int resId;
		// Any mode other than PAGE_MENTION maps to the DM badge.
		switch (mode) {
		case PAGE_MENTION:
			resId = R.id.txt_twitter_timeline_mention_badge;
			break;
		default:
			resId = R.id.txt_twitter_timeline_dm_badge;
			break;
		}
		badgeTextView = (TextView) findViewById(resId);
		return badgeTextView;
	}

	private void showBadge(final int mode, int count) {
		TextView badgeTextView = getNoticeBadge(mode);

		if (badgeTextView != null) {
			// The badge text holds the running count. Example: text "2" plus count 3 shows "5"; a
			// total of 0 or less hides the badge and resets it.
			int itemCount = Integer.parseInt(badgeTextView.getText().toString());

			itemCount += count;
			if (itemCount > 0) {
				badgeTextView.setText(String.valueOf(itemCount));
				badgeTextView.setVisibility(View.VISIBLE);
			} else {
				deleteBadge(mode);
			}
		}
	}

	public void deleteBadge(int mode) {
		TextView badgeTextView = getNoticeBadge(mode);

		if (badgeTextView != null) {
			badgeTextView.setVisibility(View.GONE);
			// Reset to "0" so the next showBadge starts counting from zero.
			badgeTextView.setText("0");
		}
	}

	/**
	 * Each receiver sends its count to its own badge; both are created in the constructor.
	 */
	private class DMReceiver extends NewMetionAndDMReceiver {

		@Override
		protected void onReceive(int count) {
			showBadge(PAGE_DM, count);
		}
	}

	private class MentionReceiver extends NewMetionAndDMReceiver {

		@Override
		protected void onReceive(int count) {
			showBadge(PAGE_MENTION, count);
		}
	}

}
