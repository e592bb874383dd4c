/*
 * Runs the visual cheer screen for one event. onCreate builds the model, renderer, surface view
 * and the tweet and score board managers; onResume loads texture parts and starts fetching tweets
 * and scores; onPause stops them and records the time. Tweets from CheerTweetsManager go into
 * VisualModel, which the renderer draws. Scroll gestures move the renderer, ask for older tweets
 * and briefly show the newest tweet's time, which a 200 ms timer hides again. An action sent from
 * text mode is held until the first tweet batch arrives. A resume after more than an hour away
 * starts the view again from the top.
 */
package jp.garnedex.visual.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.garnedex.Constants;
import jp.garnedex.R;
import jp.garnedex.activity.CheerBaseActivity;
import jp.garnedex.api2.data.response.AvatarData;
import jp.garnedex.api2.data.response.GetTweetsRespData;
import jp.garnedex.model.User;
import jp.garnedex.mypage.BadgeManager;
import jp.garnedex.text.activity.TextModeActivity;
import jp.garnedex.util.AppUtils;
import jp.garnedex.util.AvatarUtils;
import jp.garnedex.util.Logger;
import jp.garnedex.util.MemoryUtils;
import jp.garnedex.visual.anim.AnimPatternManager;
import jp.garnedex.visual.fragment.CheerActionManager;
import jp.garnedex.visual.fragment.ModeTransitionFragment;
import jp.garnedex.visual.model.VisualModel;
import jp.garnedex.visual.net.CheerTweetsManager;
import jp.garnedex.visual.net.ScoreBoardManager;
import jp.garnedex.visual.view.PlainTexPartsManager;
import jp.garnedex.visual.view.PlainVisualRenderer;
import jp.garnedex.visual.view.PlainVisualSurfaceView;
import jp.garnedex.visual.view.SelfTweetData;
import jp.garnedex.widget.ActionListPopup;

public class VisualModeActivity extends CheerBaseActivity implements
                                                          CheerTweetsManager.TweetsListener,
                                                          ActionListPopup.OnActionSelectedListener,
                                                          ScoreBoardManager.ScoreBoardListener {
    private final String TAG = getClass().getSimpleName();

	/** 放置後につぶやきをリセットするまでの時間(ミリ秒) */
	private static final long TWEET_RESET_INTERVAL_TIME_MILLIS = 3600000; // 1時間

	/** つぶやきの時間を表示しておく間隔 */
	private static final int TWEET_TIME_SHOW_DURATION_MILLIS = 2000;

	/** EventID を渡すエクストラタグ名 */
	public static final String EXTRA_EVENT_ID = "event";

	/** アクションボタンID を渡すエクストラタグ名 */
	public static final String EXTRA_ACTION_ID = "actionId";

	/** メーンスレッド用の Handler */
	private final Handler handler = new Handler();

	/** VisualModel を共有する View */
	private PlainVisualSurfaceView visualView;
	private PlainVisualRenderer renderer;
	/**
	 * Loaded in onResume and unloaded in onPause, each time while holding the visualModel lock.
	 */
	private PlainTexPartsManager texPartsManager;
	private VisualModel visualModel;
	private ProgressBar loadingProgressBar;
	private View scoreBoardPanel;
	/** ボタンアクション選択用のリスト */
	private ActionListPopup actionListPopup;
	/** 画面のジェスチャー検出 */
	private GestureDetector mGestureDetector;
	/** 応援につぶやきを表示するマネージャー */
	private CheerTweetsManager tweetsManager;
	/** スコアボードマネージャー */
	private ScoreBoardManager scoreBoardManager;
	/** アニメーションパターンのマネージャー */
	private AnimPatternManager animPatternManager;
	/** onResume() 後の初回のつぶやきを取得したかどうか */
	private boolean firstTweetLoaded = false;
	/** テキストモードから強制的に発動が要求されたアクションID (-1 なら無し) */
	private int forceRequestedActionId = -1;
	/** 前回の onPause() が呼び出された時刻（ミリ秒）*/
	private long lastPauseTime = -1;
	/** 前回の Transition Fragment で更新したイベント番号 */
	private int transitionEventId = -1;
	/** ActionBar のView */
	private View actionBar;
	/** ActionBarが表示中かどうか */
	private boolean actionBarShown = true;
	/** Animation*/
	private Animation abEnterAnimation;
	private Animation abExitAnimation;
	/** このActivitiyが属するEventのID */
	private int eventId;

	/** つぶやき時間表示 View */
	private View statusTimeView;
	/** つぶやき時間表示のTextView */
	private TextView statusTimeText;
	/**
	 * Created in each onResume and cancelled in onPause; it runs TweetTimeHideCheckTimerTask every
	 * 200 ms.
	 */
	private Timer timer;

	/** つぶやき時間表示のスライドダウンアニメ */
	private Animation statusTimeSlideDownAnimation;

	/** つぶやき時間表示のスライドアップアニメ */
	private Animation statusTimeSlideUpAnimation;

	/** 日付フォーマットクラス */
	private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy.MM.dd E HH:mm", Locale.JAPAN);

	/** 最後につぶやきの時間が変わったかの確認の処理をした日時 */
	private long lastTweetChangeCheckTime = -1;

	/** 最近表示中のつぶやきの時間 */
	private Date lastDate;

	/** テキストモードから強制的に特殊演出するなら、その特殊演出番号を保存する */
	private void prepareActionFromTextMode() {
		// -1 is the default for a missing extra. Only a non-negative ID is stored, and an earlier
		// stored ID is kept until onTweetsLoaded consumes it. The extra is removed once read, so a
		// later resume does not store it again.
		int actionId = getIntent().getIntExtra(EXTRA_ACTION_ID, -1);
		if(0 <= actionId) {
			// つぶやき取得後に発動させるため保存しておく
			forceRequestedActionId = actionId;
			getIntent().removeExtra(EXTRA_ACTION_ID);
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // イベント ID を取得
        this.eventId = getIntent().getIntExtra(EXTRA_EVENT_ID, 0);
        texPartsManager = new PlainTexPartsManager(this);

        animPatternManager = new AnimPatternManager();
        // The patterns are loaded before the model and renderer, which both receive this manager.
        animPatternManager.loadAnimPatterns(this, false);

        visualModel = new VisualModel(animPatternManager);

        setContentView(R.layout.visual);

        statusTimeView = findViewById(R.id.view_status_time);
        statusTimeText = (TextView) findViewById(R.id.txt_status_time);

        tweetsManager = new CheerTweetsManager(this, true);
        tweetsManager.setTweetsListener(this);
        // スコアボードマネージャーを生成
        scoreBoardManager = new ScoreBoardManager(this, this.eventId == 0);
		scoreBoardManager.setScoreBoardListener(this);

        this.visualView = (PlainVisualSurfaceView)this.findViewById(R.id.plainview_visual);
        scoreBoardPanel = findViewById(R.id.view_score_board);
		// The listener returns true, so touches on the panel never reach onTouchEvent;
		// scoreBoardClicked runs for each touch event the panel receives.
		scoreBoardPanel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				scoreBoardClicked();
				return true;
			}
		});
		scoreBoardOverlay = findViewById(R.id.view_score_board_overlay);
		scoreBoardOverlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scoreBoardClicked();
			}
		});
		// Wide viewport together with overview mode scales the score page to fit the WebView
		// width.
		scoreBoardWebView = (WebView)findViewById(R.id.web_score_board);
		scoreBoardWebView.getSettings().setUseWideViewPort(true);
		scoreBoardWebView.getSettings().setLoadWithOverviewMode(true);
		adjustScoreBoardHeight(scoreBoardWebView);
        // The panel stays hidden until onScoreURLReceived shows it.
        scoreBoardPanel.setVisibility(View.GONE);


        this.loadingProgressBar = (ProgressBar) findViewById(R.id.progress_visual);
        loadingProgressBar.setVisibility(View.GONE);

        // The maximum tweet length comes from the configuration preferences and is passed to the
        // renderer.
        int visualTweetMaxSize = getConfigPreferences().getMaxLength("max_length.visual_tweet");
        this.renderer = new PlainVisualRenderer(getApplicationContext(), this.texPartsManager, this.animPatternManager, this.eventId, visualTweetMaxSize);
        this.visualView.setRenderer(renderer);
        // The renderer draws this model; onResume and onPause guard texture loading with the same
        // model object as a lock.
        this.renderer.setVisualModel(visualModel);

        this.actionListPopup = new ActionListPopup(this);
        this.actionListPopup.setOnActionSelectedListener(this);

        // Fed only from onTouchEvent, once the base class has not consumed the event.
        this.mGestureDetector = new GestureDetector(new MyGestureListener());
        actionBar = findViewById(R.id.view_cheer_ab);
        statusTimeSlideDownAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.status_time_slide_down);
        statusTimeSlideUpAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.status_time_slide_up);
        // Used to show action offers; results are shown through a new instance each time.
        actionManager = new CheerActionManager();
        MemoryUtils.checkMemoryUsage();
    }

    /**
	 * 所持バッジ数に応じたアクション一覧を表示する
	 */
    @Override
    protected void showActionList() {
		// Counts how many of the ACTION_BADGE_SIZE badges, starting at ACTION_BADGE_ID_TOP, the
		// user owns; with three of them, the level is NORMAL_ACTION_SIZE + 3.
		ImageButton tweetButtonOnActionBar = (ImageButton) findViewById(R.id.btn_ab_action);
    	User user = getLoggedInUser();
    	int badgeActionCount = 0;
    	for(int i=0; i<Constants.ACTION_BADGE_SIZE; i++) {
    		int badgeId = i+Constants.ACTION_BADGE_ID_TOP;
    		if(user.hasBadge(badgeId)) {
    			badgeActionCount++;
    		}
    	}
		// バッジIDが連続しているので、連続するリストチェックしているだけ
		// badgeId9 が Lv1、badgeId 16が Lv8
		int actionLevel = badgeActionCount+Constants.NORMAL_ACTION_SIZE;
		// The popup is anchored to the action bar's action button and offers actions up to the
		// computed level.
		actionListPopup.show(tweetButtonOnActionBar, actionLevel);
    }

	/**
	 * 自分のつぶやきを Renderer に渡して表示させる
	 */
    @Override
    protected void onTweeted(String tweetStr) {
    	User user = getLoggedInUser();
    	// Without a logged-in user who has an avatar, the tweet is not shown.
    	if(user != null && user.avatar != null) {
    		SelfTweetData tweet = new SelfTweetData(tweetStr, user.screenName, user.location);
    		this.renderer.setPlayerTweet(tweet, getAvatarWithBadge(user.avatar));
    	}
    }



    @Override
    protected void onStart() {
    	super.onStart();
    	// Each start opens an analytics session, records a page view for visual mode, sends it at
    	// once and closes the session.
    	GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
    	tracker.setDebug(AppUtils.isDebugMode(getApplicationContext()));
    	tracker.startNewSession(getString(R.string.analytics_account_id), this);
    	tracker.setCustomVar(1, "OS", "Android");
    	tracker.trackPageView("/2/visualmode");
    	tracker.dispatch();
    	tracker.stopSession();
    }

	@Override
	protected void onPostResume() {
		super.onPostResume();
		Logger.d(TAG, "__________onPostResume()");
		SharedPreferences prefs = getTwitterPreferences();
		// On first launch the flag is cleared and committed at once, so the introduction dialog
		// can appear only once, and only if twitter_status is false.
		if(prefs.getBoolean("initial_launch", true)) {
			prefs.edit().putBoolean("initial_launch", false).commit();
			if(!prefs.getBoolean("twitter_status", false)) {
			    showIntroductionDialog();
			}
		} else {
			// transitionEventId starts at -1, so the first resume after the initial launch always
			// shows the transition; after that it shows only when the event changes.
			if(this.eventId != transitionEventId) {
				// 初回起動以外でイベントが変わった場合はモード遷移を表示する
				FragmentManager fragMgr = getSupportFragmentManager();
				ModeTransitionFragment.newInstance(ModeTransitionFragment.MODE_VISUAL, eventId).show(fragMgr, "modeTransition");
				transitionEventId = this.eventId;
			}
		}
	}

	@Override
    protected void onResume() {
        super.onResume();
        Logger.d(TAG, "__________onResume()");
        // Restores the action bar in case a touch hid it and no ACTION_UP arrived before the
        // pause.
        showActionBar();
        User user = getLoggedInUser();
		// Badge tracking and the mention and DM check start only when a user is logged in.
		if(user != null) {
	        BadgeManager badgeManager = BadgeManager.getInstance(this);
	        badgeManager.doEnterVisualMode(this.eventId);
	        startChechNewMentionAndDMService(user, baloonMentionReceiver, baloonDMReceiver);
		}
		// Runs before tweet loading starts, so a requested action waits for the first batch in
		// onTweetsLoaded.
		prepareActionFromTextMode();

		synchronized (this.visualModel) {
			// テクスチャパーツを読み込む
	    	this.texPartsManager.load(this, this.eventId);
	    }
    	this.renderer.clearLastUpdateTime();
    	this.visualView.onResume();
    	// A value of -1 means the activity has not been paused yet. For example, resuming
    	// 3,600,001 ms after a pause exceeds the one-hour limit and clears the model, the renderer
    	// and the tweet list.
    	if(lastPauseTime != -1 && (System.currentTimeMillis() - lastPauseTime) > TWEET_RESET_INTERVAL_TIME_MILLIS) {
    		// 1時間ぐらい放っておいたら先頭から見直す
    		Logger.d(TAG, "tweet manager resetting");
    		this.visualModel.reset();
    		this.renderer.reset();
        	this.tweetsManager.reset();
    	}
    	this.tweetsManager.start(this.eventId);
    	// Cleared here so that the next onTweetsLoaded hides the progress bar shown on the next
    	// line.
    	this.firstTweetLoaded = false;
		this.loadingProgressBar.setVisibility(View.VISIBLE);
		scoreBoardManager.start(this.eventId);
		timer = new Timer();
		// The first check runs after 200 ms and then every 200 ms until onPause cancels the timer.
		timer.schedule(new TweetTimeHideCheckTimerTask(), 200, 200);
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.d(TAG, "__________onPause()");
        synchronized (this.visualModel) {
        	// Unloads textures under the same lock that onResume holds while loading them.
        	this.texPartsManager.unload();
        }
        this.visualView.onPause();
        this.tweetsManager.stop();
        scoreBoardManager.stop();
		// A cancelled Timer cannot schedule tasks again, so the reference is dropped and onResume
		// creates a new one.
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
		stopCheckNewMentionAndDMService(baloonMentionReceiver, baloonDMReceiver);
		// Read by the one-hour reset check in onResume.
		this.lastPauseTime = System.currentTimeMillis();
    }

    @Override
    public void onTweetsLoaded(GetTweetsRespData.TweetData[] tweets, boolean past) {
    	// The past flag is passed through to the model to mark a batch of older tweets.
    	visualModel.addTweets(tweets, past);
    	// Only the first batch after a resume hides the progress bar; later, past-tweet requests
    	// control it through their start and end callbacks.
    	if(!firstTweetLoaded) {
    		this.loadingProgressBar.setVisibility(View.GONE);
        	firstTweetLoaded = true;
    	}

    	// The forced action fires once and is then cleared, even if onActionSelected skips it
    	// because there is no user or avatar.
    	if(0 <= forceRequestedActionId) {
    		// 強制アクションが要求されていたら発動しておく
    		onActionSelected(forceRequestedActionId);
    		this.forceRequestedActionId = -1;
    	}

    	MemoryUtils.checkMemoryUsage();
    }

    @Override
    public void onPastTweetRequestStarted() {
    	this.loadingProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPastTweetRequestEnded() {
    	this.loadingProgressBar.setVisibility(View.GONE);
    }

	@Override
	protected void flipForward() {
		// テキストモードへ遷移
		Intent intent = new Intent(this, TextModeActivity.class);
		intent.putExtra(EXTRA_EVENT_ID, this.eventId);
		// テキストモード専用のフラグを指定
		intent.putExtra("fromVisaulMode", true);
		// REORDER_TO_FRONT brings an existing text mode activity forward instead of stacking a new
		// one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * Nothing happens, so flipping back on this screen has no effect.
	 */
	@Override
	protected void flipBack() {
		// ビジュアルモードが最初の画面なので、なにもしない
	}

	@Override
	protected int getEventId() {
		return this.eventId;
	}

	@Override
	public void onBackPressed() {
		// Sends the whole task to the background instead of finishing this activity.
		moveTaskToBack(true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// eventId is read only in onCreate, so in onResume only the action extra of the new intent
		// takes effect.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		// onResume() で新しい Intent を参照するため保存する
		setIntent(intent);
	}

	// アクションマネージャー用
	private CheerActionManager actionManager;
	@Override
	public void onActionReceived(GetTweetsRespData.ActionData action) {
		// 中央演出表示
		actionManager.showOffer(this, action);
	}
	@Override
	public void onActionResultReceived(final GetTweetsRespData.ActionResultData actionResult) {
		// ウェーブ演出の時間だけディレイ
		int durationMillis = this.renderer.startWave();
		// Caps the delay at 5000 ms; a wave lasting 7200 ms waits 5000 ms, and one lasting 3000 ms
		// waits 3000 ms.
		if(5000 < durationMillis) {
			// ディレイは最大5秒まで
			durationMillis = 5000;
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				CheerActionManager actionManager = new CheerActionManager();
				actionManager.showResult(VisualModeActivity.this, actionResult);
			}
		}, durationMillis);
	}

	/**
	 * Combines the avatar with the badge IDs from getAttachedItemBadgeIds before it is passed to
	 * the renderer.
	 */
	private AvatarData getAvatarWithBadge(AvatarData avatar) {
	    List<Integer> attachedItemBadgeIds = getAttachedItemBadgeIds();
	    return AvatarUtils.createAtarWithBadges(avatar, attachedItemBadgeIds);
	}

    /**
     * 選択したアクションを View に渡して実行させる
     * @param actionId アクションID
     */
	@Override
	public void onActionSelected(int actionId) {
		User user = getLoggedInUser();
		if (user != null && user.avatar != null) {
			// The action plays, and is counted for this event, only when a logged-in user with an
			// avatar exists.
			this.renderer.setPlayerAction(actionId, getAvatarWithBadge(user.avatar));
			 BadgeManager badgeManager = BadgeManager.getInstance(this);
	         badgeManager.doAction(this.eventId);
		}
    }

	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
    	@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
    		// GestureDetector reports distanceY as previous minus current position, so the sign is
    		// flipped to move the view with the finger.
    		PlainVisualRenderer.ScrollType scrollType = VisualModeActivity.this.renderer.shiftScroll(-distanceY);
    		// A PAST result means the scroll reached the oldest loaded tweets, so older ones are
    		// requested.
    		if(scrollType == PlainVisualRenderer.ScrollType.PAST) {
    			// 過去のつぶやきをリクエストさせる
    			tweetsManager.requestPastTweets();
    		}
    		// Each scroll refreshes the time banner with the newest visible tweet's date, if there
    		// is one.
    		Date date = renderer.getNewestTweetDate();
    		if(date != null) {
    			checkTweetChange(date);
    		}
    		return true;
		}
    	@Override
    	public boolean onSingleTapUp(MotionEvent e) {
			return VisualModeActivity.this.onTap(e.getX(), e.getY());
    	}
	}
	/**
	 * The renderer's answer becomes the tap's consumed result.
	 */
	private boolean onTap(float x, float y) {
		// A tap on an avatar shows its tweet.
		return this.renderer.showTweetForPlayerAt(x, y);
	}

	private void hideActionBar() {
		if(actionBarShown) {
			// ActionBar が消されてなかったら消す
			if (abExitAnimation == null) {
				// The exit animation is built once and reused; the bar is set to GONE only when
				// the animation ends.
				abExitAnimation = AnimationUtils.loadAnimation(this, R.anim.ab_exit);
				abExitAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						actionBar.setVisibility(View.GONE);
					}
				});
			}
			actionBar.startAnimation(abExitAnimation);
			// The flag changes at once, so repeated ACTION_DOWN events during the animation do not
			// start it again.
			actionBarShown = false;
		}
	}

	private void showActionBar() {
		if(!actionBarShown) {
			// ActionBar が出てなかったら出す
			if (abEnterAnimation == null) {
				abEnterAnimation = AnimationUtils.loadAnimation(this, R.anim.ab_enter);
				abEnterAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						// The bar becomes visible when the enter animation starts, so the slide-in
						// can be seen.
						actionBar.setVisibility(View.VISIBLE);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {}
				});
			}
			actionBar.startAnimation(abEnterAnimation);
			actionBarShown = true;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = super.onTouchEvent(event); // ActionBar へタッチ処理をゆだねる
		// Runs only when the base class did not handle the touch: pressing hides the bar and
		// lifting shows it again.
		if (!ret) {
			final int action = event.getAction();
			if(action == MotionEvent.ACTION_DOWN) {
				hideActionBar();
			} else if (action == MotionEvent.ACTION_UP) {
				showActionBar();
			}
			// The result tells whether the gesture detector used the event.
			if(mGestureDetector.onTouchEvent(event)) {
				ret = true;
			} else {
				ret = false;
			}
		}
		return ret;
	}

	private  class TweetTimeHideCheckTimerTask extends TimerTask {
		@Override
		public void run() {
			// TimerTask runs on the timer's own thread, so the view check is posted to the main
			// thread's handler.
			VisualModeActivity.this.handler.post(new Runnable() {
				@Override
				public void run() {
					checkTweetTimeHide();
				}
			});
		}
	}

	private void checkTweetTimeHide() {
		if(statusTimeView.getVisibility() == View.VISIBLE) {
		    long time = System.currentTimeMillis();
		    // Hides the banner once more than 2000 ms have passed since the last scroll; a timer
		    // tick 2200 ms after a scroll hides it.
		    if(time - lastTweetChangeCheckTime > TWEET_TIME_SHOW_DURATION_MILLIS) {
		    	statusTimeView.startAnimation(statusTimeSlideUpAnimation);
		    	// Set to INVISIBLE rather than GONE, because checkTweetChange slides the banner
		    	// back in only from INVISIBLE.
		    	statusTimeView.setVisibility(View.INVISIBLE);
		    }
		}
	}

	private void checkTweetChange(Date date) {
		// Stamped on every scroll, even when the date is unchanged, so the banner stays up while
		// the user keeps scrolling.
		this.lastTweetChangeCheckTime = System.currentTimeMillis();

		if(lastDate != null && date.equals(lastDate)) {
			// 今表示してるつぶやき時間に値が変わってなければなにもしない
			return;
		}
		// Formats as year.month.day, a Japanese weekday name, then 24-hour hours:minutes.
		String statusTime = dateFormatter.format(date);
		statusTimeText.setText(statusTime);
		if(statusTimeView.getVisibility() == View.INVISIBLE) {
	    	statusTimeView.startAnimation(statusTimeSlideDownAnimation);
	    	statusTimeView.setVisibility(View.VISIBLE);
		}
	}


	public WebView scoreBoardWebView;
	private View scoreBoardOverlay;
	/**
	 * The event ID that came with the latest score URL, used when this screen shows event 0.
	 */
	private int scoreEventId;

	@Override
	public void onNoScoreReceived() {
		// Hides the panel when the manager reports no score to show.
		scoreBoardPanel.setVisibility(View.GONE);
	}
	private void scoreBoardClicked() {
		// On event 0, the link goes to the event of the score being shown if one is known;
		// otherwise it goes to this screen's own event.
		if(this.eventId == 0 && scoreEventId != 0) {
			moveToEventLink(scoreEventId);
		} else {
			moveToEventLink(eventId);
		}
	}
	@Override
	public void onScoreURLReceived(int eventId, String url) {
		// Stores the score's event for scoreBoardClicked, loads the page and then shows the panel.
		scoreEventId = eventId;
		scoreBoardWebView.loadUrl(url);
		scoreBoardPanel.setVisibility(View.VISIBLE);
	}

}
