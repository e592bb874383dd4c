/*
 * Base activity shared by the cheer screens. It wires the action bar's tweet, action and menu
 * buttons, turns flings into the subclass's flipForward or flipBack, and shows a short-lived
 * balloon counting new mentions or direct messages. Tweets go through TweetActivity via
 * startActivityForResult; the result handler credits a badge and, on an event's first cheer tweet,
 * posts an announce tweet. Subclasses pair startChechNewMentionAndDMService with
 * stopCheckNewMentionAndDMService: the first binds the checking service and registers local
 * receivers that feed showMentionAndDMNoticeBaloon, and the second undoes both. Without a
 * logged-in user, the tweet and action buttons open AuthActivity instead.
 */
package jp.garnedex.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import jp.garnedex.Constants;
import jp.garnedex.R;
import jp.garnedex.config.ConfigPreferences;
import jp.garnedex.model.User;
import jp.garnedex.mypage.BadgeManager;
import jp.garnedex.text.activity.TextModeActivity;
import jp.garnedex.twitter.NewMetionAndDMReceiver;
import jp.garnedex.twitter.activity.TweetActivity;
import jp.garnedex.twitter.activity.TwitterModeActivity;
import jp.garnedex.twitter.service.NewMentionAndDMCheckService;
import jp.garnedex.util.AnnounceTweet;
import jp.garnedex.util.CommonUtil;
import jp.garnedex.util.Logger;
import jp.garnedex.visual.activity.VisualModeActivity;

/**
 * 大声援の応援関連の共通機能を持つ基底クラス
 * 
 */
public abstract class CheerBaseActivity extends BaseActivity {
	/**
	 * Taken from the runtime class, so log lines carry the concrete subclass's name rather than
	 * this base class's.
	 */
	private final String TAG = getClass().getSimpleName();

	/**
	 * Fling limits checked in onFling: the minimum speed in pixels per second along the swipe
	 * axis, the minimum travel in pixels along it, and the largest drift in pixels allowed on the
	 * other axis.
	 */
	private static final int THRESHOLD_VELOCITY = 200;
	private static final int THRESHOLD_DISTANCE = 120;
	private static final int THRESHOLD_OPPOSITION_AXIS = 250;

	/**
	 * Marks TweetActivity's result in onActivityResult; every other request code is passed to the
	 * base class.
	 */
	private static final int TWEET_REQUEST_CODE = 467;

	/**
	 * Created in onCreate, so onTouchEvent must not run before it.
	 */
	private GestureDetector mGestureDetector;
	
	/**
	 * Holds at most one balloon: a new one dismisses the old, and onDestroy dismisses whatever is
	 * still showing.
	 */
	private PopupWindow noticeBaloonPopup;
	
	/* 新着リプライ/DMの確認サービス */
	private boolean twitterCheckServiceBound = false;
	/**
	 * Tracks the binding so start and stop bind or unbind at most once. The flag turns true as
	 * soon as the bind request is accepted and stays true until unbinding.
	 */
	private ServiceConnection twitterCheckServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger.d(TAG, "onServiceDisconnected");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			twitterCheckServiceBound = true;
		}
	};
	/**
	 * Kept as fields so the same instances can be given to both the start and stop methods,
	 * because unregistering needs the instance that was registered. Each receiver forwards its
	 * count to the balloon with the matching mode.
	 */
	protected NewMetionAndDMReceiver baloonMentionReceiver = new NewMetionAndDMReceiver() {
		@Override
		protected void onReceive(int count) {
			Logger.d("baloonMentionReceiver", "onReceive(" + count + ")");
			showMentionAndDMNoticeBaloon(Constants.TWITTER_MENTION_MODE, count);
		}
	};
	protected NewMetionAndDMReceiver baloonDMReceiver = new NewMetionAndDMReceiver() {
		@Override
		protected void onReceive(int count) {
			Logger.d("baloonDMReceiver", "onReceive(" + count + ")");
			showMentionAndDMNoticeBaloon(Constants.TWITTER_DM_MODE, count);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Uses the listener-only constructor; touches reach the detector only through onTouchEvent
		// below.
		mGestureDetector = new GestureDetector(new MyGestureListener());
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Runs on every start, after onCreate, so findViewById sees the layout set during
		// creation; buttons absent from it are skipped.
		configureButtonsOnActionBar();
	}

	@Override
	protected void onDestroy() {
		// Dismissed before super so the popup window does not outlive its activity.
		if (noticeBaloonPopup != null && noticeBaloonPopup.isShowing()) {
			noticeBaloonPopup.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * The screen's event ID, sent to the menu, the tweet screen and the balloon's Twitter screen,
	 * and used to decide the first-cheer announcement.
	 */
	protected abstract int getEventId();
	
	@Override
	protected void configureMenuButtonOnActionBar() {
		// Null when the layout has no menu button; then no listener is set.
		ImageButton menuButtonOnActionBar = (ImageButton) findViewById(R.id.btn_ab_menu);
		if (menuButtonOnActionBar != null) {
			menuButtonOnActionBar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showMenu(getEventId());
				}
			});
		}
	}

	/**
	 * 共通のボタンのアクションを設定する
	 */
	private void configureButtonsOnActionBar() {
		ImageButton tweetButtonOnActionBar = (ImageButton) findViewById(R.id.btn_ab_tweet);
		if (tweetButtonOnActionBar != null) {
			tweetButtonOnActionBar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					User user = getLoggedInUser();
					Intent intent = new Intent(CheerBaseActivity.this, TweetActivity.class);
					intent.putExtra("user", user);

					// Only the text and visual cheer screens mark the tweet as a cheer tweet;
					// other subclasses send just the user.
					if (CheerBaseActivity.this instanceof TextModeActivity || CheerBaseActivity.this instanceof VisualModeActivity) {
						intent.putExtra("cheerMode", true);
						intent.putExtra("cheerEventId", getEventId());
					}

					// 未認証の場合は認証Webviewを開く
					if (user == null) {
						Intent oAuthIntent = new Intent(CheerBaseActivity.this, AuthActivity.class);
						startActivityForResult(oAuthIntent, OAUTH_REQUEST_CODE);
						return;
					} else {
						CheerBaseActivity.this.startActivityForResult(intent, TWEET_REQUEST_CODE);
					}
				}
			});
		}

		ImageButton actionButtonOnActionBar = (ImageButton) findViewById(R.id.btn_ab_action);
		if (actionButtonOnActionBar != null) {
			actionButtonOnActionBar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					User user = getLoggedInUser();
					
					// 未認証の場合は認証Webviewを開く
					if (user == null) {
						Intent oAuthIntent = new Intent(CheerBaseActivity.this, AuthActivity.class);
						startActivityForResult(oAuthIntent, OAUTH_REQUEST_CODE);
						return;
					} else {
						CheerBaseActivity.this.showActionList();
					}
				}
			});
		}
	}

	/**
	 * アクションリストを表示する. サブクラスごとにアクションリストは変わる. サブクラスでオーバーライドすること
	 */
	protected void showActionList() {
		// FIXME サブクラスの実装に応じて各アクションを実行可能とする
	}

	/**
	 * ツイートが完了した時の処理 オーバライドして各Activityで使用する
	 */
	protected void onTweeted(String tweet) {
		Logger.i("tweeted: " + tweet);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Acts only on RESULT_OK, so a cancelled tweet screen credits nothing. The cheer flag and
		// event ID are read from the returned data, not from the request intent, so the tweet
		// screen has to send them back; a missing ID defaults to 0, which
		// postShareTweetOnInitialCheerTweet ignores.
		case TWEET_REQUEST_CODE: {
			if (resultCode == Activity.RESULT_OK) {
				BadgeManager badgeMgr = BadgeManager.getInstance(this);
				// Cheer tweets credit the badge for their event and may trigger the announcement;
				// other tweets use the overload without an event.
				if (data.getBooleanExtra("cheerMode", false)) {
					int eventId = data.getIntExtra("cheerEventId", 0);
					postShareTweetOnInitialCheerTweet(eventId);
					badgeMgr.doTweet(eventId);
					
				} else {
					badgeMgr.doTweet();
					
				}
				String tweetStr = data.getStringExtra("tweetStr");
				// Subclass hook; it gets null if the returned data has no "tweetStr".
				onTweeted(tweetStr);
			}
			break;
		}
		default: {
			super.onActivityResult(requestCode, resultCode, data);
		}
		}
	}
	
	/**
	 * Announces only the first cheer tweet per event for the account. Stored IDs form a
	 * comma-terminated list such as "5,12,". For event 12 the search for ",12," in ",5,12," finds
	 * it at 2, so nothing happens. For event 7 it is not found, so "7," is appended to give
	 * "5,12,7," and the announcement is sent.
	 */
	private void postShareTweetOnInitialCheerTweet(int eventId) {
		if (eventId == 0) {
			return;
		}
		
		SharedPreferences accountPrefs = getTwitterPreferences();
		String cheerTweetEventIds = accountPrefs.getString("cheer_tweet_events_ids", "");
		Logger.d(TAG, "cheerTweetEventIds:" + cheerTweetEventIds);
		// IDを区切り文字ごと照合し、"11," に "1," が一致しないようにする
		int index = ("," + cheerTweetEventIds).indexOf("," + eventId + ",");
		if (index < 0) {
			cheerTweetEventIds = cheerTweetEventIds + eventId + ",";
			// commit writes synchronously, so the ID is recorded before the announce tweet starts.
			accountPrefs.edit().putString("cheer_tweet_events_ids", cheerTweetEventIds).commit();
			
			ConfigPreferences config = getConfigPreferences();
			String hashTags = config.getCheerTweetHashTag(eventId);
			String alertMessage = config.getString("annouceTweet.cheerTweet.alert");
			// The configured format string receives the screen name, the event name and the
			// event's hash tags, in that order.
			String text = String.format(
					config.getString("annouceTweet.cheerTweet.tweet"), 
					getLoggedInUser().screenName, 
					CommonUtil.getEventName(getApplicationContext(), eventId),
					hashTags);
			
			AnnounceTweet.tweet(this, getLoggedInUser(), alertMessage, text);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// With the debug setting the menu key keeps the default handling. Otherwise it opens the
		// event menu and returns false, so the key is reported as not handled.
		if (!getConfigPreferences().isDebug()) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_MENU:
				result = false;
				showMenu(getEventId());
				break;
			default:
				result = super.onKeyDown(keyCode, event);
				break;
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	// デバイスの密度に応じてスコアボード（webview）の高さを変更する
	protected void adjustScoreBoardHeight(WebView scoreBoardWebView) {
		float density = CommonUtil.getDensity(getApplicationContext());
		// Example: density 2.0 gives 160 px and 3.0 gives 240 px; below 2.0 the layout's own
		// height is kept.
		if (2.0f <= density) { // xhdpi以上であれば実寸（px）で高さを指定
			int height = (int) (80.0f * density);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
			scoreBoardWebView.setLayoutParams(params);
		}
	}

	/**
	 * mode picks both the balloon layout and the Twitter page opened on click; any other mode
	 * shows nothing. num is shown on the button as-is.
	 */
	protected void showMentionAndDMNoticeBaloon(final int mode, int num) {
		int layoutRes;
		if (mode == Constants.TWITTER_DM_MODE) {
			layoutRes = R.layout.baloon_dm_notice;
			
		} else if (mode == Constants.TWITTER_MENTION_MODE) {
			layoutRes = R.layout.baloon_mention_notice;
			
		} else {
			return;
		}
		
		FrameLayout baloonContent = (FrameLayout) getLayoutInflater().inflate(layoutRes, null);
		
		// Keeps a single balloon on screen by closing the previous one before the field is
		// replaced.
		if (noticeBaloonPopup != null && noticeBaloonPopup.isShowing()) {
			noticeBaloonPopup.dismiss();
		}
		
		noticeBaloonPopup = new PopupWindow(this);
		// Not focusable, so the balloon does not take key focus from the activity.
		noticeBaloonPopup.setFocusable(false);
		noticeBaloonPopup.setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		noticeBaloonPopup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		noticeBaloonPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		noticeBaloonPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent));
		noticeBaloonPopup.setContentView(baloonContent);
		noticeBaloonPopup.setAnimationStyle(R.style.Animation_Baloon);
		// Anchored to the decor view at the right edge, centred vertically.
		noticeBaloonPopup.showAtLocation(getWindow().getDecorView(), Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0);
		Logger.d(TAG, "noticeBaloonPopup.show");
		
		Button btnMentionNotice = (Button) baloonContent.findViewById(R.id.btn_mention_notice_baloon);
		btnMentionNotice.setText(String.valueOf(num));
		btnMentionNotice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), TwitterModeActivity.class);
				intent.putExtra("event", getEventId());
				if (mode == Constants.TWITTER_DM_MODE) {
					intent.putExtra("page", TwitterModeActivity.PAGE_DM);
				} else {
					intent.putExtra("page", TwitterModeActivity.PAGE_MENTION);
				}
				// Brings an existing TwitterModeActivity forward instead of stacking a new one;
				// the extras pick the event and page.
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				noticeBaloonPopup.dismiss();
			}
		});
		
		// The delayed check reads the field when it runs, so it closes whichever balloon is
		// showing then, which may be newer than the one created here.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (noticeBaloonPopup != null && noticeBaloonPopup.isShowing()) {
					noticeBaloonPopup.dismiss();
				}
			}
		}, Constants.MENTION_NOTICE_BALOON_DISPLAY_DURATION_MS);
	}

	/**
	 * Does nothing while bound, so repeated calls neither bind twice nor register the receivers
	 * twice. Null receivers are allowed and skipped. Counts arrive as local broadcasts with the
	 * two action names below.
	 */
	protected void startChechNewMentionAndDMService(User user, BroadcastReceiver mentionReceiver, BroadcastReceiver dmReceiver) {
		// 新着リプライ/DMの確認サービスの起動と受信機の登録
		if (!twitterCheckServiceBound) {
			Intent intent = new Intent(this, NewMentionAndDMCheckService.class);
			intent.putExtra("user", user);
			// bindService returns false when the service cannot be bound; the flag then stays
			// false and a later call tries again.
			twitterCheckServiceBound = bindService(intent, twitterCheckServiceConn, Context.BIND_AUTO_CREATE);
			
			IntentFilter newDMIntentFilter = new IntentFilter();
			newDMIntentFilter.addAction("NEW_DM_NOTICE_ACTION");
			IntentFilter newMentionIntentFilter = new IntentFilter();
			newMentionIntentFilter.addAction("NEW_MENTION_NOTICE_ACTION");
			
			LocalBroadcastManager lbManager = LocalBroadcastManager.getInstance(getApplicationContext());
			if (mentionReceiver != null) {
				lbManager.registerReceiver(mentionReceiver, newMentionIntentFilter);
			}
			if (dmReceiver != null) {
				lbManager.registerReceiver(dmReceiver, newDMIntentFilter);
			}
		}
	}

	/**
	 * The receivers are unregistered even when no service is bound; pass the same instances that
	 * were given to the start method. Clearing the flag makes a second call skip unbinding.
	 */
	protected void stopCheckNewMentionAndDMService(BroadcastReceiver mentionReceiver, BroadcastReceiver dmReceiver) {
		// 新着リプライ/DM有無受信機の解除
		LocalBroadcastManager lbManager = LocalBroadcastManager.getInstance(getApplicationContext());
		if (mentionReceiver != null) {
			lbManager.unregisterReceiver(mentionReceiver);
		}
		if (dmReceiver != null) {
			lbManager.unregisterReceiver(dmReceiver);
		}
		
		// 新着リプライ/DMの確認サービスの停止
		if (twitterCheckServiceBound) {
			unbindService(twitterCheckServiceConn);
			twitterCheckServiceBound = false;
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Event Handling

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// All activity-level touches go through the detector, and the listener's return value
		// becomes this method's result.
		return mGestureDetector.onTouchEvent(event);
	}

	protected abstract void flipForward();

	protected abstract void flipBack();

	/**
	 * Treats flings as page flips. With slideUpdown false, horizontal travel and speed decide, and
	 * too much vertical drift cancels the flip.
	 */
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			float dX = e2.getX() - e1.getX();
			float dY = e2.getY() - e1.getY();

			float velocity = Math.abs(slideUpdown ? velocityY : velocityX);
			float diff = slideUpdown ? dY : dX;
			float check = slideUpdown ? dX : dY;

			// Example with slideUpdown false: dX = -150, dY = 40 and velocityX = -300 give check
			// 40 (not over 250), -diff 150 > 120 and speed 300 > 200, so flipForward runs. The
			// same swipe from left to right calls flipBack, and 260 px of vertical drift cancels
			// either.
			if (Math.abs(check) > THRESHOLD_OPPOSITION_AXIS) {
				// nothing to do
			} else if (-diff > THRESHOLD_DISTANCE && velocity > THRESHOLD_VELOCITY) {
				flipForward();
			} else if (diff > THRESHOLD_DISTANCE && velocity > THRESHOLD_VELOCITY) {
				flipBack();
			}
			// Returns false even after a flip, so onTouchEvent reports the event as not consumed.
			return false;
		}
	}

	/**
	 * Chooses the swipe axis for onFling; false selects horizontal.
	 */
	private boolean slideUpdown = false;
}
