/*
 * Runs a timed audio search session and shows one of three panels: processing, found or not found.
 * startSearch moves the status from ready to started, runs InitializeTask to start a
 * SearchSessionProc thread, and schedules two timers, one advancing the progress circle and one
 * giving up after two minutes. Callbacks of the inner search logic move the status to searching
 * and, on a result, an error or the timeout, post to the handler, which stops the search and
 * switches panels. stopSearch cancels the timers and runs TerminateTask, which asks the session to
 * stop, joins its thread and returns the status to ready, the only state from which a new search
 * starts.
 */
package jp.garnedex.challenge.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.Timer;
import java.util.TimerTask;

import jp.garnedex.R;
import jp.garnedex.challenge.AudioRetrieverErrorListener;
import jp.garnedex.challenge.ChallengeUtils;
import jp.garnedex.challenge.SearchSessionProc;
import jp.garnedex.util.Logger;
import jp.garnedex.widget.ProgressCircle;
import jp.lorletra.rms.android.client.SearchResult;
import jp.lorletra.rms.android.client.SearchTimestamp;
import jp.lorletra.rms.android.client.app.SearchApplicationLogic;

/**
 * Handles clicks for the stop button and for the present and retry buttons of the result panels
 * itself.
 */
public class ChallengeFragment extends Fragment implements View.OnClickListener {
	private final String TAG = getClass().getSimpleName();

	/** 待機状態 */
	private static final int STAT_READY = 0;
	/** 探索開始状態 */
	private static final int STAT_START = 1;
	/** 探索中 */
	private static final int STAT_SEARCHING = 2;

	/** Viewビュー：処理中 */
	private static final int VIEW_PROCESSING = 1;
	/** Viewビュー：曲が見つかった */
	private static final int VIEW_SUCCESS = 2;
	/** Viewビュー：曲が見つからない */
	private static final int VIEW_FAILURE = 3;

	/** 探索終了ラグタイム：2分(ms) */
	private static final int SEARCH_TIME_MS = 1000 * 60 * 2;

	/** 探索スレッド制御用Handler */
	private Handler handler;
	/** 探索重複防止用ステータス */
	private int searchStatus = STAT_READY;
	/** 画面制御 */
	private int currentView;
	/** 探索アプリロジック */
	private ChallengeSearchApplicationLogic logic = new ChallengeSearchApplicationLogic();
	/** 探索スレッド実行クラス */
	private SearchSessionProc searchSessionProc;
	/** 探索スレッド */
	private Thread searchSessionThread;
	/** 音声取得エラー時のリスナー */
	private AudioRetrieverErrorListener audioRetrieverErrorListener = new AudioRetrieverErrorListener() {
		@Override
		public void onHandleEexception(Throwable e) {
			// An audio capture error arrives off the UI thread, so the search is stopped and the
			// failure screen shown through the handler, as errorOccurred does.
			Logger.e(TAG, e.getMessage(), e);
			handler.post(new Runnable() {
				@Override
				public void run() {
					// 探索終了
					stopSearch();
					// 曲が見つからなかった画面に切り替え
					changeView(VIEW_FAILURE);
				}
			});
		}
	};

	/** 進捗表示 Timer */
	private Timer progressTimer;
	/** 進捗度合 */
	private int progress = 0;
	/** 進捗表示ビュー */
	private ProgressCircle progressCircle;
	/** 探索終了ラグタイム Timer */
	private Timer processingTimer;
	/** 探索ボタン */
	private Button processButton;

	/** 探索ボタン押下時点のビュー */
	private View processingView;
	/** 探索成功時点のビュー */
	private View successView;
	/** 探索失敗時点のビュー */
	private View failureView;

	/**
	 * コンストラクタ。
	 */
	public ChallengeFragment() {
		super();
	}

	/**
	 * インスタンスを生成します。<br>
	 * @return インスタンス
	 */
	public static ChallengeFragment newInstance() {
		ChallengeFragment f = new ChallengeFragment();
		return f;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.d(TAG, "__________onSaveInstanceState()");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		Logger.d(TAG, "__________onCreate(): " + state);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.d(TAG, "__________onDestroy()");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		Logger.d(TAG, "__________onCreateView(): " + state);
		// Only the processing panel starts visible, matching currentView set below, so the
		// following onResume starts the search.
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.challenge_challenge, container, false);
		processingView = view.findViewById(R.id.view_challenge_processing);
		processingView.setVisibility(View.VISIBLE);
		processButton = (Button) view.findViewById(R.id.btn_challenge);
		processButton.setOnClickListener(this);
		progressCircle = (ProgressCircle) view.findViewById(R.id.progress_circle);
		// The maximum equals the timeout, 120000 ms, so progress counts elapsed milliseconds and
		// the circle fills when the timeout fires.
		progressCircle.setMax(SEARCH_TIME_MS);
		progressCircle.setProgress(0);
		successView = view.findViewById(R.id.view_challenge_success);
		successView.setVisibility(View.GONE);
		view.findViewById(R.id.btn_challenge_present).setOnClickListener(this);
		failureView = view.findViewById(R.id.view_challenge_failure);
		failureView.setVisibility(View.GONE);
		view.findViewById(R.id.btn_challenge_again).setOnClickListener(this);

		currentView = VIEW_PROCESSING;
		return view;
	}

	/**
	 * 各ボタン押下時の処理を定義します。<br>
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_challenge:
			// 処理終了
			changeView(VIEW_FAILURE);
			// The failure panel is shown first, then the search stopped; stopSearch does nothing
			// when the status is already ready.
			stopSearch();
			break;
		case R.id.btn_challenge_present:
			// プレゼント応用アプリ実行
			gotoPresentPage();
			break;
		case R.id.btn_challenge_again:
			// 待機状態である場合のみ探索を行う。
			if (searchStatus == STAT_READY) {
				// Retry is ignored until TerminateTask has set the status back to ready, so a
				// quick second tap cannot start a second session.
				changeView(VIEW_PROCESSING);
				startSearch();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 画面を切り替えます。<br>
	 * @param viewNum 画面
	 */
	private void changeView(int viewNum) {
		// All three panels are hidden first so that exactly one is visible afterwards.
		processingView.setVisibility(View.GONE);
		successView.setVisibility(View.GONE);
		failureView.setVisibility(View.GONE);
		switch (viewNum) {
		case VIEW_PROCESSING:
			processingView.setVisibility(View.VISIBLE);
			break;
		case VIEW_SUCCESS:
			successView.setVisibility(View.VISIBLE);
			break;
		case VIEW_FAILURE:
			failureView.setVisibility(View.VISIBLE);
			break;
		default:
			// An unknown value throws before currentView is assigned, so currentView is never set
			// to it.
			throw new IllegalArgumentException();
		}
		// onResume reads this to decide whether to restart the search.
		currentView = viewNum;
	}

	/**
	 * プレゼントページに遷移します。<br>
	 */
	private void gotoPresentPage() {
		// The spinner covers the random wait below and is dismissed only when the page is opened.
		final ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("少々お待ちください。");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();

		// The target URL comes from ChallengeUtils and is opened through an ACTION_VIEW intent.
		String url = ChallengeUtils.generatePresentApplicationUrl(getActivity());

		final Uri uri = Uri.parse(url);
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);

		// 0〜5秒のランダムな遅延の後に遷移する。
		long delayMs = (long) (Math.random() * 5d * 1000d);
		// Example: Math.random() returning 0.4 gives 0.4 × 5 × 1000 = 2000 ms; the delay ranges
		// from 0 to just under 5000 ms. The Handler is built on the clicking thread, so the
		// runnable runs there too.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Once the user has left the screen the fragment is detached and the dialog's window
				// is gone with the activity, so nothing is started or dismissed.
				if (isAdded()) {
					// プレゼントページに遷移
					startActivity(intent);
					progressDialog.dismiss();
				}
			}
		}, delayMs);
	}

	@Override
	public void onResume() {
		Logger.d(TAG, "__________onResume()");
		super.onResume();
		// After onPause called stopSearch, a termination still running keeps the status from being
		// ready, and the user then sees the failure panel instead of a restarted search.
		if (currentView == VIEW_PROCESSING) {
			// 待機状態である場合のみ探索を行う。
			if (searchStatus == STAT_READY) {
				startSearch();
			} else {
				// それ以外の状態である場合、曲が見つからなかった画面に切り替える。
				changeView(VIEW_FAILURE);
			}
		}
	}

	@Override
	public void onPause() {
		Logger.d(TAG, "__________onPause()");
		super.onPause();
		// Leaving the screen ends the session while the processing panel stays visible, so
		// onResume decides what follows.
		stopSearch();
	}

	/**
	 * 探索を終了します。<br>
	 * タイマーを停止し、探索セッションを終了させます。<br>
	 */
	private void stopSearch() {
		// The status is left as it is here; only TerminateTask's background run sets it back to
		// ready.
		Logger.d(TAG, "stopSearch()");
		// 探索開始状態、探索中である場合のみ制御を行う。
		if (searchStatus == STAT_START || searchStatus == STAT_SEARCHING) {
			// 探索終了ラグタイム：廃棄
			if (processingTimer != null) {
				// Cancelling the timeout keeps it from posting another stop and a failure panel
				// after the search has ended.
				processingTimer.cancel();
			}
			// 進捗表示：停止
			if (progressTimer != null) {
				progressTimer.cancel();
				// Resetting the counter makes the next search count from zero; the circle itself
				// changes only on the next timer's first tick, to 50.
				progress = 0;
			}
			// 探索セッションの終了を行う。
			new TerminateTask().execute();
		}
	}

	/**
	 * 探索を開始します。<br>
	 */
	private void startSearch() {
		// The status becomes started before anything else, so later startSearch calls and retry
		// clicks return early until TerminateTask resets it.
		Logger.d(TAG, "startSearch()");
		// 待機状態である場合のみ探索を行う。
		if (searchStatus == STAT_READY) {
			// 探索開始状態に変更
			searchStatus = STAT_START;
			Logger.d(TAG, "searchStatus: STAT_START");
			// 探索セッションの初期化を行う。
			new InitializeTask().execute();

			// 進捗表示：開始
			progressTimer = new Timer();
			// Fires every 50 ms starting at once, each tick adding 50, so after 2 s progress is
			// 2000 of 120000; postInvalidate is used because the timer runs on its own thread.
			progressTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					progress = progress + 50;
					progressCircle.setProgress(progress);
					progressCircle.postInvalidate();
				}
			}, 0, 50);

			// 探索終了ラグタイム：開始
			handler = new Handler();
			// The handler is created on the thread calling startSearch, so the timeout, the audio
			// error listener and the logic callbacks all post their panel changes to that thread.
			processingTimer = new Timer();
			// After 120000 ms with no found result the search counts as not found.
			processingTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The TimerTask runs on the timer thread, so the stop and the panel switch are
					// posted to the handler.
					handler.post(new Runnable() {
						@Override
						public void run() {
							// 探索終了
							stopSearch();
							// 曲が見つからなかった画面に切り替え
							changeView(VIEW_FAILURE);
						}
					});
				}
			}, SEARCH_TIME_MS);
		} else {
			Logger.d(TAG, "STAT_READY ステータスではないため探索は開始できません。");
		}
	}

	/**
	 * チャレンジ用アプリケーションロジック。<br>
	 * 探索の各通知をオーバーライドで定義します。<br>
	 */
	private class ChallengeSearchApplicationLogic extends SearchApplicationLogic {
		/**
		 * 探索処理が開始されたタイミングです。<br>
		 */
		@Override
		public void sessionStarted() {
			Logger.d(TAG, "-----探索処理を開始");
			// Searching and started are treated alike by stopSearch; the new value only marks that
			// the session has begun.
			super.sessionStarted();

			// 探索中 ステータスに変更
			searchStatus = STAT_SEARCHING;
			Logger.d(TAG, "searchStatus: STAT_SEARCHING");
		}

		/**
		 * 探索処理が終了したタイミングです。<br>
		 */
		@Override
		public void sessionFinished() {
			Logger.d(TAG, "-----探索処理が終了");
			super.sessionFinished();
		}

		/**
		 * 探索処理中にエラーが発生したタイミングを通知します。<br>
		 * 探索を終了し、曲が見つからなかった画面に切り替えます。<br>
		 */
		@Override
		public void errorOccurred(SearchTimestamp searchTimestamp, int code, String tag, String message) {
			Logger.d(TAG, "-----探索処理エラー");
			super.errorOccurred(searchTimestamp, code, tag, message);

			// Posted so that stopSearch and the panel switch run on the handler's thread rather
			// than the thread that reported the error.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// 探索終了
					stopSearch();
					// 曲が見つからなかった画面に切り替え
					changeView(VIEW_FAILURE);
				}
			});
		}

		/**
		 * 探索結果が通知されたタイミングです。<br>
		 * 1つ以上の結果がある場合、探索を終了し振動させて曲が見つかった画面に切り替えます。<br>
		 */
		@Override
		public void searchResultReceived(final SearchTimestamp searchTimestamp, SearchResult[] resultArray) {
			Logger.d(TAG, "-----探索結果: " + resultArray.length);
			super.searchResultReceived(searchTimestamp, resultArray);

			// An empty array is ignored, so the session keeps going until a non-empty result, an
			// error or the timeout.
			if (resultArray.length > 0) {
				Logger.d(TAG, "-----曲が見つかりました。");

				handler.post(new Runnable() {
					@Override
					public void run() {
						// 探索終了
						stopSearch();
						// 振動
						Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
						// Vibrates for 350 ms as feedback that a match was found.
						vibrator.vibrate(350);
						// 曲が見つかった画面に切り替え
						changeView(VIEW_SUCCESS);
					}
				});
			}
		}
	}

	/**
	 * 探索セッションを生成し、探索スレッドを開始します。<br>
	 */
	private class InitializeTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// The session is built off the UI thread with the fragment's activity, the shared
			// logic instance and the audio error listener; both it and its thread are kept so
			// TerminateTask can stop and join them.
			searchSessionProc = new SearchSessionProc(getActivity(), logic, audioRetrieverErrorListener);
			searchSessionThread = new Thread(searchSessionProc);
			searchSessionThread.start();
			return null;
		}
	}

	/**
	 * 探索セッションの停止を要求し、探索スレッドの終了を待って待機状態に戻します。<br>
	 */
	private class TerminateTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			if (searchSessionProc != null) {
				// requestStopSession only asks the session to end; join waits for the thread to
				// finish, so the status returns to ready only after it has exited.
				searchSessionProc.requestStopSession();
				try {
					searchSessionThread.join();
				} catch (InterruptedException e) {
					// 無処理
				} finally {
					// The finally block clears the fields and resets the status even when the wait
					// is interrupted, so a new search can still start.
					searchSessionProc = null;
					searchSessionThread = null;
					searchStatus = STAT_READY;
					Logger.d(TAG, "searchStatus: STAT_READY");
				}
			}
			return null;
		}
	}
}
