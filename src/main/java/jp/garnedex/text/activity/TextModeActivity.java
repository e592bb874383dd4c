/*
 * Shows one event's timeline of tweets and commentary entries, fetched page by page from an API
 * with the newest entries at the head of the list. Pull-to-refresh prepends newer entries, and
 * scrolling near the bottom appends older ones. Both paths share the statuses list and the
 * loading, hasMoreOldStatuses and initialLoad flags, and init must create the list before any load
 * runs. Flick gestures and the back key switch to the Twitter or visual mode screens. The static
 * active and showingDialog flags, checked under lock, decide whether dialogs open and whether a
 * forward flip goes ahead. A score board panel appears only while the score manager reports a URL.
 */
package jp.garnedex.text.activity;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spannable;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.gson.Gson;
import com.markupartist.android.widget.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.garnedex.Constants;
import jp.garnedex.R;
import jp.garnedex.activity.CheerBaseActivity;
import jp.garnedex.api2.API2AsyncTask;
import jp.garnedex.api2.data.request.GetTweetsReqData;
import jp.garnedex.api2.data.response.GetCommentariesRespData;
import jp.garnedex.api2.data.response.GetTweetsRespData;
import jp.garnedex.config.ConfigPreferences;
import jp.garnedex.model.User;
import jp.garnedex.text.fragment.CommentaryFragment;
import jp.garnedex.text.fragment.SimpleStatusDialogFragment;
import jp.garnedex.twitter.StatusViewHolder;
import jp.garnedex.twitter.TwitterTextUtils;
import jp.garnedex.twitter.activity.TwitterModeActivity;
import jp.garnedex.twitter.fragment.StatusDialogFragment;
import jp.garnedex.twitter.model.CommentaryStatus;
import jp.garnedex.twitter.model.IStatus;
import jp.garnedex.twitter.model.IUser;
import jp.garnedex.twitter.model.StatusWrapper;
import jp.garnedex.util.AppUtils;
import jp.garnedex.util.CommonUtil;
import jp.garnedex.util.Logger;
import jp.garnedex.visual.activity.VisualModeActivity;
import jp.garnedex.visual.fragment.CheerActionManager;
import jp.garnedex.visual.fragment.ModeTransitionFragment;
import jp.garnedex.visual.net.ScoreBoardManager;
import jp.garnedex.widget.AbstractStatusProfileImageView;
import jp.garnedex.widget.ActionListPopup;

public class TextModeActivity extends CheerBaseActivity implements ScoreBoardManager.ScoreBoardListener, ActionListPopup.OnActionSelectedListener {
	private final String TAG = getClass().getSimpleName();
	/**
	 * Read in onNewIntent; when the extra is absent, the default of true picks the left-push
	 * animation.
	 */
	public final static String EXTRA_FROM_VISUAL_MODE = "fromVisaulMode";
    public static final String EXTRA_EVENT_ID = "event";
    
    private CheerActionManager caManager;

	/**
	 * Swipe thresholds in pixels, scaled from density-independent values in configureFlickGesture
	 * before any fling can reach MyGestureDetector.
	 */
	private int REL_SWIPE_MIN_DISTANCE;
	private int REL_SWIPE_MAX_OFF_PATH;
	private int REL_SWIPE_THRESHOLD_VELOCITY;
	private String apiUrl;
	/**
	 * Starts at -1 so the first init call differs from any event id, including the default 0, and
	 * so always triggers a load.
	 */
	private int eventId = -1;
	/**
	 * True while a request is in flight; the refresh and scroll listeners check it so loads do not
	 * overlap.
	 */
	private boolean loading = false;
	/**
	 * Cleared when an older-page request returns zero entries, which stops further
	 * scroll-triggered loads until init resets it.
	 */
	private boolean hasMoreOldStatuses = true;
	/**
	 * The adapter is attached and the spinner hidden only after the first successful response, so
	 * the progress circle stays up through failures.
	 */
	private boolean initialLoad = true;
	
	private TextModeStatusAdapter statusAdapter;
	private PullToRefreshListView listView;
	private ProgressBar progressCircle;

	/**
	 * Newest entries sit at index 0. init replaces the list when the event changes, and
	 * loadStatuses compares list identity to drop responses meant for an old list.
	 */
	private LinkedList<IStatus> statuses;
	
	private View scoreBoardPanel;
	private View scoreBoardOverlay;
	private WebView scoreBoardWebView;
	private ScoreBoardManager scoreBoardManager;
	/**
	 * Event id that arrived with the last score URL; scoreBoardClicked uses it when eventId is 0.
	 */
	private int scoreEventId;
	
	private View statusTimeView;
	private TextView statusTimeText;
	
	
	/**
	 * Static, so it is shared by every instance. It is set true in onResume and false in onPause
	 * or before a flip, and showStatusDialog reads it.
	 */
	private static volatile boolean active;
	protected void setActive(boolean value) {
		active = value;
	}
	public boolean isActive() {
		return active;
	}
	/**
	 * Static and set true by showStatusDialog; while true, flipForward does nothing.
	 */
	private static volatile boolean showingDialog = false;
	public boolean isShowingDialog() {
		return showingDialog;
	}
	public void setShowingDialog(boolean showingDialog) {
		TextModeActivity.showingDialog = showingDialog;
	}
	//タイムライン表示時に表示されるサブウィンドウの現在のイベントID
	private int transitionEventId = -1;
	
	/**
	 * Monitor for the check-then-act steps on active and showingDialog in the dialog and flip
	 * methods.
	 */
	private byte[] lock = new byte[1];
	
	private ActionListPopup actionListPopup;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views and listeners are wired first, then apiUrl is read, then init starts the first
        // load, which needs both. configureScoreBoard runs last because it reads the eventId that
        // init set.
        super.onCreate(savedInstanceState);
    	Logger.d(TAG, "____________________onCreate()");
        setContentView(R.layout.text_timeline);
        
        caManager = new CheerActionManager();
        
        statusTimeView = findViewById(R.id.view_status_time);
        statusTimeText = (TextView) findViewById(R.id.txt_status_time);
        
		listView = (PullToRefreshListView) findViewById(R.id.list_text_timeline);
		listView.setOnRefreshListener(new TimelineOnRefreshListener());
		listView.setOnScrollListener(new TimelineOnScrollListener());
		listView.setOnItemClickListener(new TimelineOnItemClickListener()); 
		
		progressCircle = (ProgressBar) findViewById(R.id.progress_circle);

		configureFlickGesture();
		
		apiUrl = new ConfigPreferences(getApplicationContext()).getAPI2Url("api2.getTweetsForTextMode");

		// A missing extra gives 0; because the field starts at -1, init always loads here.
		int eventId = getIntent().getIntExtra(EXTRA_EVENT_ID, 0);
		
		init(eventId);
		
		configureScoreBoard();
		
		actionListPopup = new ActionListPopup(this);
		actionListPopup.setOnActionSelectedListener(this);
    }
    
    private void configureScoreBoard() {
        // The second argument is true only when eventId is 0. The panel stays hidden until
        // onScoreURLReceived makes it visible.
        scoreBoardManager = new ScoreBoardManager(this, eventId == 0);
        scoreBoardManager.setScoreBoardListener(this);
		scoreBoardPanel = findViewById(R.id.view_score_board);
		// The touch listener consumes every touch on the panel and opens the event link when
		// the touch is released.
		scoreBoardPanel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP)
					scoreBoardClicked();
				return true;
			}
		});
		scoreBoardOverlay = findViewById(R.id.view_score_board_overlay);
		// The overlay takes the same path as the panel, so a tap on either opens the event link.
		scoreBoardOverlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scoreBoardClicked();
			}
		});
		scoreBoardWebView = (WebView) findViewById(R.id.web_score_board);
		scoreBoardWebView.getSettings().setUseWideViewPort(true);
		scoreBoardWebView.getSettings().setLoadWithOverviewMode(true);
		adjustScoreBoardHeight(scoreBoardWebView);
		scoreBoardPanel.setVisibility(View.GONE);
    }
	
	/**
	 * Records one analytics page view on each start, opening a session, dispatching and stopping
	 * it at once.
	 */
	protected void onStart() {
		super.onStart();
		
		Logger.d(TAG, "__________onStart()");

		GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		
		tracker.setDebug(AppUtils.isDebugMode(getApplicationContext()));
		
		tracker.startNewSession(getString(R.string.analytics_account_id), this);

		tracker.setCustomVar(1, "OS", "Android");
		
		tracker.trackPageView("/2/textmode");
		
		tracker.dispatch();
		tracker.stopSession();
	}

    @Override
    protected void onResume() {
        super.onResume();
    	// Marks the activity active before anything else, so showStatusDialog can open dialogs
    	// again.
    	setActive(true);

    	Logger.d(TAG, "__________onResume()");

    	// Polling starts on each resume and is matched by scoreBoardManager.stop in onPause.
    	scoreBoardManager.start(eventId);
    	
		User user = getLoggedInUser();
		if (user != null) {
			// Mention and DM checks run only for a logged-in user; onPause stops them either way.
			startChechNewMentionAndDMService(user, baloonMentionReceiver, baloonDMReceiver);
		}
    }
    
    protected void onPostResume() {
    	super.onPostResume();
		// Shows the transition fragment once per event. For example, first resume with event 3:
		// transitionEventId is -1, which differs from 3, so the fragment is shown and 3 is stored;
		// later resumes for event 3 skip it.
		if(getEventId() != transitionEventId){
    		FragmentManager fragMgr = getSupportFragmentManager();
            ModeTransitionFragment.newInstance(ModeTransitionFragment.MODE_TEXT, eventId).show(fragMgr, "modeTransition");
            transitionEventId = eventId;
		}

	}

	protected void onNewIntent(Intent intent) {
		// The activity is brought back by REORDER_TO_FRONT intents, so a new event id arrives here
		// rather than in onCreate. init reloads only if the id changed.
		super.onNewIntent(intent);
       	Logger.d(TAG, "__________onNewIntent(): " + intent);
       	
        int eventId = intent.getIntExtra(EXTRA_EVENT_ID, 0);
        
        init(eventId);
        
        if(intent.getBooleanExtra(EXTRA_FROM_VISUAL_MODE, true)){
        	overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }else{
        	overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
	}

	/**
	 * Does nothing for the same event. Otherwise it swaps in a fresh list and adapter, resets the
	 * flags and loads the first page; an empty list sends no beforeid or sinceid. The old adapter
	 * stays on the list view until the first response succeeds, because initialLoad is true again.
	 */
	private void init(int eventId) {
		if (this.eventId != eventId) {
	       	this.eventId = eventId;
			statuses = new LinkedList<IStatus>();
			statusAdapter = new TextModeStatusAdapter(getApplicationContext(), statuses);
			loading = false;
			initialLoad = true;
			hasMoreOldStatuses = true;
			loadStatuses(true);
		}
	}
	
    @Override
    protected void onPause() {
        super.onPause();
    	setActive(false);

    	Logger.d(TAG, "__________onPause()");
    	
		scoreBoardManager.stop();

		stopCheckNewMentionAndDMService(baloonMentionReceiver, baloonDMReceiver);
	}

    @Override
    protected void onStop() {
        super.onStop();
    	Logger.d(TAG, "__________onStop()");
    }

	/**
	 * fetchOld true appends older entries below the oldest tweet; false prepends newer ones.
	 * loading is set first so the listeners see the request as pending.
	 */
	private void loadStatuses(final boolean fetchOld) {
		Logger.d(TAG, "ツイートを読み込みます");

		loading = true;
		
		// Once an older fetch has come back empty, further older fetches clear loading and return
		// without a request.
		if (fetchOld && !hasMoreOldStatuses) {
			Logger.d(TAG, "いや、やっぱりしません");
			loading = false;
			return;
		}
			
		GetTweetsReqData params = new GetTweetsReqData();
		params.eventid = eventId;
		
		if (statuses.size() > 0) {
			if (fetchOld) {
				// Scans from the tail, which holds the oldest entries, for the oldest tweet,
				// because commentary ids are not used as cursors. If every entry is commentary,
				// beforeid stays unset.
				for (int i = statuses.size() - 1; i >= 0; i--) {
					IStatus oldestStatus = statuses.get(i);
					if (!oldestStatus.isCommentary()) {
						params.beforeid = oldestStatus.getId();
						break;
					}
				}
			} else {
				// Only the newest tweet counts, since the loop breaks at the first non-commentary
				// entry. sinceid is sent only if that tweet is under one hour old; for example, a
				// tweet from 90 minutes ago sends no sinceid.
				for (IStatus s: statuses) {
					if (!s.isCommentary()) {
						Calendar c = Calendar.getInstance();
						//１時間前に固定
						c.add(Calendar.HOUR_OF_DAY,-1);
						Date anHourBefore = c.getTime();
						if (s.getCreatedAt().after(anHourBefore))
							params.sinceid = s.getId();
						break;
					}
				}
			}
		}
		
		// Captures the list this request was made for; the callback compares it with the current
		// field.
		final LinkedList<IStatus> requestStatuses = statuses;
		new API2AsyncTask<GetTweetsReqData, GetTweetsRespData>(apiUrl, GetTweetsRespData.class) {

			@Override
			protected void onPostExecute(GetTweetsRespData result) {
				// A response that arrives after init switched events is dropped. init has already
				// reset loading for the new list.
				if (requestStatuses != statuses) {
					return;
				}

				if (result != null && result.isSucceeded()) {
					
					if (fetchOld && result.entcount == 0) {
						// 前を読み込もうとして0件だったので返却データがないということ
						hasMoreOldStatuses = false;
					}
					Logger.d(TAG, "取得ツイート数:" + result.entcount);
					
					int index = 0;
					// A null tweets array is treated as empty, and null entries are skipped.
					for (GetTweetsRespData.TweetData tweet: result.tweets != null ? result.tweets : new GetTweetsRespData.TweetData[0]) {
						IStatus status = null;
						
						if(tweet == null){
							continue;
						}
						
						// Commentary entries are always checked against the list before adding;
						// tweets are checked only when newer results are prepended.
						if (tweet.commentary) {
							// Commentary duplicates are found with contains, so the check depends
							// on how CommentaryStatus defines equality.
							status = parseCommentary(tweet);
							if (statuses.contains(status)) {
								// 実況中継の場合は重複チェック
								continue;
							}
							
						} else {
							status = parseTwitterStatus(tweet);
							// Tweets are matched by id, and only on newer fetches, because older
							// pages come from below the current oldest tweet.
							if (!fetchOld && containsTweet(statuses, status)) {
								continue;
							}
						}
						
						if (fetchOld) {
							statuses.add(status);
						} else {
							// The counter keeps the response order at the head: the first new
							// entry goes to 0, the next to 1, ahead of existing items.
							statuses.add(index++, status);
						}
					}
					
					if (initialLoad) {
						initialLoad = false;
						listView.setAdapter(statusAdapter);
						progressCircle.setVisibility(View.GONE);
					}

					// Driven by the server's entcount, not by how many entries survived the
					// duplicate checks.
					if (result.entcount > 0)
						statusAdapter.notifyDataSetChanged();
					
					// Only newer fetches come from a pull, so only they end the refresh header.
					if (!fetchOld) {
						listView.onRefreshComplete();
					}

					// Cheer action offers and results can come with any successful response and
					// are handed to caManager.
					if (result.action != null) {
						Logger.d(TAG, "★★★応援アクション★★★");
						caManager.showOffer(TextModeActivity.this, result.action);
					}
					if (result.actionResult != null) {
						Logger.d(TAG, "★★★応援アクション 結果受信★★★");
						caManager.showResult(TextModeActivity.this, result.actionResult);
					}
					
					loading = false;
				} else {
					// On failure hasMoreOldStatuses is untouched, so the next scroll near the end
					// retries the older fetch.
					loading = false;
					if (!fetchOld)
						listView.onRefreshComplete();
				}
			}
		}.execute(params);
	}
	
	protected StatusWrapper parseTwitterStatus(GetTweetsRespData.TweetData tweet) {
		// setup must run before tweet.status is read.
		tweet.setup();
		return new StatusWrapper(tweet.status);
	}
	
	/**
	 * The commentary payload is a JSON string inside the tweet entry; Gson parses it and the
	 * fields are copied into a new CommentaryStatus.
	 */
	protected CommentaryStatus parseCommentary(GetTweetsRespData.TweetData tweet) {
		Gson gson = new Gson();
		GetCommentariesRespData.Json j = gson.fromJson(tweet.json, GetCommentariesRespData.Json.class);

		CommentaryStatus status = new CommentaryStatus();
		status.setId(j.id);
		status.setEventId(j.eventid);
		status.setType(j.type);
		status.setText(j.text);
		status.setCreatedAt(j.created_at);
		
		return status;
	}
	
	/**
	 * Linear scan matching ids of tweet entries only, so a commentary entry with the same id never
	 * counts as a duplicate.
	 */
	private boolean containsTweet(List<IStatus> list, IStatus status) {
		for (IStatus s : list) {
			if (!s.isCommentary() && s.getId() == status.getId()) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected int getEventId() {
		return eventId;
	}
	
	public void showStatusDialog(IStatus status, User loginUser) {
		// Opens nothing unless the activity is active. Any dialog under the same tag is removed
		// first, and the transaction goes on the back stack so back closes it.
		synchronized(lock){
			if(isActive()){
				
				// Create and show the dialog.
				String tag = "statusDialogTag";
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
				if (prev != null) {
				    ft.remove(prev);
				}
				ft.addToBackStack(null);
				
				// Without a logged-in user a simple status dialog is shown; otherwise the full
				// dialog gets the user.
				if (loginUser == null) {
					SimpleStatusDialogFragment f = SimpleStatusDialogFragment.newInstance(status);
					f.show(ft, tag);
					// If the activity went inactive while the dialog was being shown, it is
					// dismissed and showingDialog stays unchanged.
					if(!isActive()){
						f.dismiss();
						return;
					}
				} else {
			        StatusDialogFragment f = new StatusDialogFragment(status, loginUser, null, true, null, false);
			        f.show(ft, tag);
			        if(!isActive()){
			        	f.dismiss();
			        	return;
			        }
				}
				setShowingDialog(true);
			}
		}
	}

	/**
	 * Runs outside lock and leaves showingDialog as it is; the dialog is built only from the
	 * entry's event id.
	 */
	public void showCommentaryDialog(CommentaryStatus status) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		String tag = "commentaryDialog";
		Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
		if (prev != null) {
		    ft.remove(prev);
		}
		ft.addToBackStack(null);
		CommentaryFragment f =  CommentaryFragment.newInstance(status.getEventId());
		f.show(ft, tag);
	}

	@Override
	protected void flipForward() {
		synchronized(lock){
			if(!isShowingDialog()){
		    	setActive(false);
				Intent intent = new Intent(TextModeActivity.this, TwitterModeActivity.class);
				intent.putExtra(EXTRA_EVENT_ID, eventId);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		}
	}

	/**
	 * A negative actionId means no action, so the "actionId" extra is added only for values of 0
	 * or more; flipBack passes -1.
	 */
	private void moveToVisualMode(int actionId) {
		Intent intent = new Intent(TextModeActivity.this, VisualModeActivity.class);
		intent.putExtra(EXTRA_EVENT_ID, eventId);
		if (actionId >= 0) {
			intent.putExtra("actionId", actionId);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	protected synchronized void flipBack() {
		synchronized(lock){
			if(!isShowingDialog()){
		    	setActive(false);
			}
		}
		moveToVisualMode(-1);
	}

	private void configureFlickGesture() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		
		// Converts to pixels with rounding; for example, at densityDpi 240, 120 * 240 / 160 + 0.5
		// gives 180.5, truncated to 180.
		REL_SWIPE_MIN_DISTANCE = (int)(120.0f * dm.densityDpi / 160.0f + 0.5);
		REL_SWIPE_MAX_OFF_PATH = (int)(250.0f * dm.densityDpi / 160.0f + 0.5);
		REL_SWIPE_THRESHOLD_VELOCITY = (int)(200.0f * dm.densityDpi / 160.0f + 0.5);
		
		final GestureDetector gestureDetector = new GestureDetector(new MyGestureDetector());
		View.OnTouchListener gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
            }
		};
		
		//リスト部分でもフリックで左右に移動できるようにする
		listView.setOnTouchListener(gestureListener);
	
	}

	/**
	 * A fling that drifts vertically more than the off-path limit is ignored. A fast enough
	 * right-to-left fling goes forward, and left-to-right goes back. Returning false in every case
	 * leaves the touch to the list.
	 */
	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			if (Math.abs(e1.getY() - e2.getY()) > REL_SWIPE_MAX_OFF_PATH) {
				return false;
			}

			// right to left swipe
			if (e1.getX() - e2.getX() > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
				flipForward();
			} else if (e2.getX() - e1.getX() > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
		    	flipBack();
			}
			return false;
		}
	}
	
	private class TimelineOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Positions come from the adapter view, so the list's own header offset applies.
			// Commentary opens the event dialog; a tweet opens the status dialog with the current
			// user, which may be null.
			IStatus status = (IStatus) parent.getItemAtPosition(position);
			if (status.isCommentary()) {
				showCommentaryDialog((CommentaryStatus) status);
			} else {
				showStatusDialog(status, getLoggedInUser());
			}
		}
	}
	
	private class TimelineOnRefreshListener implements PullToRefreshListView.OnRefreshListener {
		@Override
		public void onRefresh() {
			// While another load runs the pull ends at once, so the header does not spin on.
			if (statuses != null && !loading)
				loadStatuses(false);
			else
				listView.onRefreshComplete();
		}
	}
	
	private class TimelineOnScrollListener implements AbsListView.OnScrollListener {
		
		/**
		 * Japanese locale, so the E field prints a Japanese weekday.
		 */
		private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy.MM.dd E HH:mm", Locale.JAPAN);
		
		
		/**
		 * Holds the pending hide task from the last idle state so a new scroll can cancel it.
		 */
		private Timer timer;
		
		private Animation statusTimeSlideDownAnimation;
		private Animation statusTimeSlideUpAnimation;
		
		public TimelineOnScrollListener() {
			statusTimeSlideDownAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.status_time_slide_down);
			statusTimeSlideUpAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.status_time_slide_up);
		}


		/**
		 * Shows the creation time of the top visible entry, then starts an older load near the end
		 * of the list.
		 */
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
			if (statuses == null) {
				return;
			}
			
			if (firstVisibleItem > 0) {
				Date d = null;
				try {
					// Position zero is the pull-to-refresh header, so list positions are one past
					// the indexes into statuses; an out-of-range position is logged and also skips
					// the load check below.
					d = statuses.get(firstVisibleItem - 1).getCreatedAt();
				} catch (IndexOutOfBoundsException e) {
					Logger.e(TAG, "firstVisibleItem: " + firstVisibleItem + ", size: " + statuses.size(), e);
					return;
				}
				String statusTime = dateFormatter.format(d);
				statusTimeText.setText(statusTime);
			}
			
			// Loads only when the list is longer than the screen. For example, with 50 items,
			// first visible 35 and 6 visible, 41 is at least 40, so an older load starts.
			if (hasMoreOldStatuses && visibleItemCount < totalItemCount) {

				if ((firstVisibleItem + visibleItemCount) >= totalItemCount - 10) {
					if (!loading) {
						loadStatuses(true);
					}
				}
			}
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			//スクロール停止の1秒後に日時表示を隠し、スクロール開始時に再表示する
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// Each idle state gets a new timer whose task fires once after 1000 ms.
				timer = new Timer();
				// The Handler is created on the UI thread, where scroll callbacks run, so the view
				// is changed there and not on the timer thread.
				final Handler handler = new Handler();
				TimerTask statusTimeViewHideTask = new TimerTask() {
					@Override
					public void run() {
						handler.post(new Runnable() {
							@Override
							public void run() {
								statusTimeView.startAnimation(statusTimeSlideUpAnimation);
								statusTimeView.setVisibility(View.INVISIBLE);
							}
						});
					}
				};
				timer.schedule(statusTimeViewHideTask, 1000);
				
			} else {
				// Scrolling again cancels a pending hide and slides the label back in only if it
				// was hidden.
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				if(statusTimeView.getVisibility() == View.INVISIBLE){
					statusTimeView.startAnimation(statusTimeSlideDownAnimation);
					statusTimeView.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Uses two row layouts, commentary and tweet, and marks each inflated row with commentary_tag
	 * so a recycled row of the other kind is replaced.
	 */
	private class TextModeStatusAdapter extends ArrayAdapter<IStatus> {

		private LayoutInflater inflater;
		private long now;
		
		public TextModeStatusAdapter(Context context, List<IStatus> objects) {
			super(context, 0, objects);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// One timestamp for all rows, so relative times agree within a pass. The observer
			// below refreshes it on each data change.
			now = new Date().getTime();
			
			registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					Logger.d(TAG, "TextModeStatusAdapter onChanged()");
					now = new Date().getTime();
					super.onChanged();
				}
			});
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			IStatus s = getItem(position);
			
			if (s.isCommentary()) {
				
				StatusViewHolder holder;
				
				// ローカル変数の convertView の tag が getView() の呼び出しのたびに維持されていることが前提のコード
				if (convertView == null || !(Boolean)convertView.getTag(R.id.commentary_tag)) {
					// 初回のビューの生成
					convertView = inflater.inflate(R.layout.text_timeline_commentary_item, parent, false);
					convertView.setTag(R.id.commentary_tag, true);
					
					holder = new StatusViewHolder();
					holder.imageView = (ImageView)convertView.findViewById(R.id.img_commentary_event_icon);
					holder.statusTextView = (TextView)convertView.findViewById(R.id.txt_commentary_text);
					holder.dateTimeTextView = (TextView)convertView.findViewById(R.id.txt_commenary_datetime);
					
					convertView.setTag(holder);
				} else {
					// すでに生成済み
					holder = (StatusViewHolder) convertView.getTag();
				}
				
				CommentaryStatus cs = (CommentaryStatus)s;
				int eventId = cs.getEventId();
				// The row icon comes from the entry's event id.
				holder.imageView.setImageDrawable(CommonUtil.getEventDrawable(getContext(), eventId));
				Logger.d(TAG, "イベントID:" + eventId);
				holder.statusTextView.setText(s.getText());
				if (s.getCreatedAt() != null) {
					holder.dateTimeTextView.setText(TwitterTextUtils.getStatusDateString(s.getCreatedAt(), now));
				}
				
			} else {

				StatusViewHolder holder;
				
				// ローカル変数の convertView の tag が getView() の呼び出しのたびに維持されていることが前提のコード
				if (convertView == null || (Boolean)convertView.getTag(R.id.commentary_tag)) {
					// 初回のビューの生成
					convertView = inflater.inflate(R.layout.twitter_timeline_status_item, parent, false);
					convertView.setTag(R.id.commentary_tag, false);
					
					holder = new StatusViewHolder();
					holder.profileImage = (AbstractStatusProfileImageView)convertView.findViewById(R.id.img_twitter_status_thumbnail);
					holder.nameTextView = (TextView)convertView.findViewById(R.id.txt_twitter_status_name);
					holder.screenNameTextView = (TextView)convertView.findViewById(R.id.txt_twitter_status_screenname);
					holder.statusTextView = (TextView)convertView.findViewById(R.id.txt_twitter_status_text);
					holder.dateTimeTextView = (TextView)convertView.findViewById(R.id.txt_twitter_status_datetime);
					holder.viaTextView = (TextView)convertView.findViewById(R.id.txt_twitter_status_via);
					
					convertView.setTag(holder);
				} else {
					// すでに生成済み
					holder = (StatusViewHolder) convertView.getTag();
				}
				
				IUser u = s.getUser();

				// A retweet shows the original author, text and time, with the retweeter named on
				// the via line.
				if (s.isRetweet()) {
					IStatus rtStatus = s.getRetweetedStatus();
					
					IUser rtUser = rtStatus.getUser();
					
					holder.profileImage.setUser(rtUser);
					holder.nameTextView.setText(rtUser.getName());
					holder.screenNameTextView.setText(String.format("@%s", rtUser.getScreenName()));
					Spannable tweetText = TwitterTextUtils.processText(rtStatus);
					holder.statusTextView.setText(tweetText);
					
					holder.dateTimeTextView.setText(TwitterTextUtils.getStatusDateString(rtStatus.getCreatedAt(), now));
					holder.viaTextView.setText(String.format("Retweeted by %s", u.getName()));
					
				} else {
					holder.profileImage.setUser(u);
					holder.nameTextView.setText(u.getName());
					holder.screenNameTextView.setText(String.format("@%s", u.getScreenName()));
					Spannable tweetText = TwitterTextUtils.processText(s);
					holder.statusTextView.setText(tweetText);
					
					holder.dateTimeTextView.setText(TwitterTextUtils.getStatusDateString(s.getCreatedAt(), now));
					// The source field holds HTML, so it is reduced to plain text before display.
					String source = Html.fromHtml(s.getSource()).toString();
					holder.viaTextView.setText(source);
				}
			}
			return convertView;
		}
	}

	
	/**
	 * Back goes to the visual mode screen instead of closing this one.
	 */
	public void onBackPressed() {
		flipBack();
	}

	@Override
	public void onScoreURLReceived(int eventId, String url) {
		// Remembers which event the score belongs to so a tap can open that event's link.
		scoreEventId = eventId;
		scoreBoardWebView.loadUrl(url);
		scoreBoardPanel.setVisibility(View.VISIBLE);
	}

	@Override
	public void onNoScoreReceived() {
		scoreBoardPanel.setVisibility(View.GONE);
	}

	private void scoreBoardClicked() {

		// With eventId 0, a score tied to a concrete event wins; for example, eventId 0 and
		// scoreEventId 5 open event 5's link.
		if (eventId == 0 && scoreEventId != 0) {
			moveToEventLink(scoreEventId);
		} else {
			moveToEventLink(eventId);
		}
		
	}
	@Override
	protected void showActionList() {
		// Counts the badges the user holds from ACTION_BADGE_ID_TOP through 16 inclusive, and each
		// one adds a level on top of NORMAL_ACTION_SIZE. For example, three such badges give
		// NORMAL_ACTION_SIZE + 3.
		ImageButton tweetButtonOnActionBar = (ImageButton) findViewById(R.id.btn_ab_action);
        
        User user = getLoggedInUser();
        
        // バッジ9～16を数える
        int badgeActionCount = 0;
        for (int i = Constants.ACTION_BADGE_ID_TOP; i <= 16; i++) {
        	if (user.hasBadge(i))
        		badgeActionCount++;
        }
        
        // アクションレベル12までが基本
        int actionLevel = Constants.NORMAL_ACTION_SIZE + badgeActionCount;
        
		actionListPopup.show(tweetButtonOnActionBar, actionLevel);
	}
	
	@Override
	public void onActionSelected(int actionId) {
		moveToVisualMode(actionId);
	}

}
