/*
 * Shows a Twitter timeline in a pull-to-refresh list, fetches pages in the background and caches
 * the head of the list in a private file. On create it reads the cached statuses. On resume it
 * asks the activity for the logged-in user, then either starts authorization or builds the client
 * and loads. StatusLoadTask picks and fetches a page in doInBackground and merges it into the
 * shared statuses list in onPostExecute; the scroll and refresh listeners check the loading flag
 * before starting another load. Subclasses change the source, the cache file and the dialog values
 * through small protected hooks such as fetchStatuses and getStoreFilename.
 */
package jp.garnedex.twitter.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.markupartist.android.widget.PullToRefreshListView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;

import jp.garnedex.R;
import jp.garnedex.activity.BaseActivity;
import jp.garnedex.model.User;
import jp.garnedex.twitter.StatusAdapter;
import jp.garnedex.twitter.activity.TwitterModeActivity;
import jp.garnedex.twitter.model.IStatus;
import jp.garnedex.twitter.model.StatusWrapper;
import jp.garnedex.util.Logger;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class HomeTimelineFragment extends Fragment {
	/**
	 * Uses the runtime class name, so subclasses log under their own name.
	 */
	private final String TAG = getClass().getSimpleName();

	/**
	 * Page size for refreshes that fetch statuses newer than the list head.
	 */
	protected static final int NEWER_STATUS_FETCH_COUNT = 100;
	/**
	 * Page size for the first load and for each page of older statuses.
	 */
	protected static final int OLDER_STATUS_FETCH_COUNT = 50;
	/**
	 * Only this many statuses from the list head are written to the cache file.
	 */
	private static final int NUM_OF_STATUSES_TO_STORE = 30;
	public static final String STORE_FILENAME = "statuses";

	private ProgressBar progressCircle;
	private PullToRefreshListView listView;
	/**
	 * Shared by the task and the adapter and ordered newest first. It stays null until it is
	 * restored from the cache or created in onUserAuthorized.
	 */
	protected LinkedList<IStatus> statuses;
	protected StatusAdapter statusAdapter;
	protected Twitter twitter;
	/**
	 * Set before a load starts and cleared when it ends; the scroll and refresh listeners start no
	 * other load while it is true.
	 */
	protected boolean loading = false;
	/**
	 * Id of the list tail when the last older page was requested; 0 means there is no earlier
	 * request to compare against.
	 */
	protected long oldestStatusId;
	/**
	 * Becomes false once an older fetch adds nothing; after that, neither scrolling nor
	 * loadStatuses(true) fetches again.
	 */
	private boolean hasMoreOldStatuses = true;
	/**
	 * Keeps onUserAuthorized from rebuilding the adapter over restored statuses on later resumes.
	 */
	private boolean inited = false;
	protected User user;

	// この距離以下のフリックには反応させない
	private int REL_SWIPE_MIN_DISTANCE;
	// Y軸方向にこの距離より大きく動いたフリックは無視をする
	private int REL_SWIPE_MAX_OFF_PATH;
	// X軸方向の移動がどのくらいの速度の場合に反応させるかの閾値
	private int REL_SWIPE_THRESHOLD_VELOCITY;

	public static HomeTimelineFragment newInstance() {
		HomeTimelineFragment f = new HomeTimelineFragment();
		return f;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.d(TAG, "__________onSaveInstanceState()");

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.d(TAG, "__________onCreate()");

		// Runs before any view exists, so onUserAuthorized can tell from a non-null list that
		// cached statuses were found.
		restoreStatusData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.twitter_home_fragment, container, false);
		progressCircle = (ProgressBar) view.findViewById(R.id.progress_circle);

		listView = (PullToRefreshListView) view.findViewById(R.id.list_twitter_timeline);
		listView.setOnScrollListener(new TimelineOnScrollListener());
		listView.setOnRefreshListener(new TimelineOnRefreshListener());
		listView.setOnItemClickListener(new TimelineOnItemClickListener());

		configureFlickGesture();

		return view;
	}

	private TwitterModeActivity getTwitterModeActivity() {
		return (TwitterModeActivity) getActivity();
	}

	@Override
	public void onResume() {
		super.onResume();

		Logger.d(TAG, "__________onResume()");

		// Every resume checks the login again; without a user, the activity's authorization flow
		// takes over and nothing is loaded.
		User user = getTwitterModeActivity().getLoggedInUser();
		if (user != null) {
			onUserAuthorized(user);
		} else {
			getTwitterModeActivity().startAuth();
		}
	}

	/**
	 * With no cached list, it starts an empty one and fetches the first page, leaving the adapter
	 * to be built when that page arrives. With a cached list, it shows the list at once and
	 * fetches only newer statuses.
	 */
	protected void onUserAuthorized(User user) {
		Logger.d(TAG, "onUserAuthorized()");

		this.user = user;
		this.twitter = user.getTwitterClient(getActivity());

		if (statuses == null) {
			Logger.d(TAG, "statuses == null");

			statuses = new LinkedList<IStatus>();
			statusAdapter = null;
			loadStatuses(true);
		} else {
			if (!inited) {
				progressCircle.setVisibility(View.GONE);
				statusAdapter = new StatusAdapter(getActivity(), statuses);
				listView.setAdapter(statusAdapter);
				loadStatuses(false);

				inited = true;
			}
		}
	}

	/**
	 * Holds the activity's lock while checking that it is active. Any dialog already under the
	 * same tag is removed first.
	 */
	protected void showStatusDialog(final IStatus status, User user) {
		TwitterModeActivity parent = (TwitterModeActivity) getActivity();

		synchronized (parent.lock) {
			if (parent.isActive()) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();

				final String tag = "statusDialog";
				Fragment prev = getFragmentManager().findFragmentByTag(tag);
				if (prev != null) {
					ft.remove(prev);
				}
				ft.addToBackStack(null);

				// ステータス削除に伴うハンドラーの定義
				Runnable onDeleteHandler = new Runnable() {

					public void run() {
						statusAdapter.remove(status);
						statusAdapter.notifyDataSetChanged();

						// タイムラインに変更を加えたので保存しておく。
						// 保存はこのrun()からさらに遅延させて行う。
						Handler handler = new Handler();
						handler.post(new Runnable() {

							public void run() {
								saveStatusData();
							}
						});
					}
				};

				// The three hook values tell the dialog which timeline it came from; here they
				// describe the home timeline.
				StatusDialogFragment f = new StatusDialogFragment(status, user, onDeleteHandler, homeTimelineSetting(),
						timelineOwnerId(), ownerFollowed());
				f.show(ft, tag);

				// If the activity is no longer active by now, the dialog just shown is dismissed
				// instead of being recorded as showing.
				if (!parent.isActive()) {
					f.dismiss();
				} else {
					parent.setShowingDialog(true);
				}
			}
		}
	}

	/**
	 * Hooks read by the status dialog; subclasses override them for other timelines.
	 */
	protected boolean homeTimelineSetting() {
		return true;
	}

	protected Long timelineOwnerId() {
		return null;
	}

	protected boolean ownerFollowed() {
		return false;
	}

	private void configureFlickGesture() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Converts dp to pixels by densityDpi/160 and rounds. At densityDpi 240 the minimum
		// distance is 120 * 1.5 = 180 px, the off-path limit 375 px and the velocity threshold 300
		// px/s.
		REL_SWIPE_MIN_DISTANCE = (int) (120.0f * dm.densityDpi / 160.0f + 0.5);
		REL_SWIPE_MAX_OFF_PATH = (int) (250.0f * dm.densityDpi / 160.0f + 0.5);
		REL_SWIPE_THRESHOLD_VELOCITY = (int) (200.0f * dm.densityDpi / 160.0f + 0.5);

		final GestureDetector gestureDetector = new GestureDetector(new MyGestureDetector());

		listView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				// Returning the detector's result leaves touches it does not consume to the list,
				// so scrolling and item clicks keep working.
				return gestureDetector.onTouchEvent(event);
			}
		});
	}

	/**
	 * Callers may set loading themselves first. When no older statuses remain it is cleared at
	 * once, because no task will run to clear it.
	 */
	private void loadStatuses(boolean fetchOld) {
		Logger.d(TAG, "ツイートを読み込みます");
		loading = true;

		if (fetchOld && !hasMoreOldStatuses) {
			// これ以上古いステータスは無いので読み込まない
			Logger.d(TAG, "いや、やっぱりしません");
			loading = false;
		} else {
			new StatusLoadTask().execute(new Boolean[] { Boolean.valueOf(fetchOld) });
		}
	}

	// /////////////////////////////////////////////////////////////////
	// データ読み込み
	// /////////////////////////////////////////////////////////////////
	protected class StatusLoadTask extends AsyncTask<Boolean, Integer, Void> {
		/**
		 * Set on a first load, or when a refresh brings new statuses. Older pages only extend the
		 * tail, and the cache never holds more than the first 30.
		 */
		private boolean needStoreData = false;
		private boolean fetchOld;
		// バッジの削除をUIスレッドで行うためのハンドラー
		private Handler deleteBadgeHandler = new Handler();
		/**
		 * Stays null when the fetch is skipped or fails; onPostExecute takes that as nothing to
		 * merge.
		 */
		private ResponseList<twitter4j.Status> fetchedStatuses;

		public StatusLoadTask() {
		}

		/**
		 * Picks the page from the current list: an empty list means a first load of 50, fetchOld
		 * asks below the tail, and otherwise up to 100 statuses newer than the head are requested.
		 */
		protected Void doInBackground(Boolean... params) {
			fetchOld = params[0];

			// 読み込むutatusの範囲を設定
			Paging paging = new Paging();
			paging.setCount(OLDER_STATUS_FETCH_COUNT);
			if (statuses == null || statuses.size() <= 0) {
				// 初回読み込み
				needStoreData = true;
			} else {
				if (fetchOld) {
					// すでに読み込んだ最も古いstatusより古いものを読み込む
					long maxId = statuses.getLast().getId();
					// Worked case: tail id 500 with oldestStatusId 0 requests maxId 499 and
					// records 500. If that page adds nothing, the tail is still 500, 500 >= 500
					// holds, and older loading stops for good.
					if (oldestStatusId != 0 && maxId >= oldestStatusId) {
						// 前回のロードで古いステータスが増えなかったので、これ以上古いステータスは無い
						hasMoreOldStatuses = false;
						// onPostExecute still runs and clears loading, with nothing to merge.
						return null;
					}

					// Twitter's max_id is inclusive, so subtracting 1 keeps the tail from being
					// fetched again.
					paging.setMaxId(maxId - 1);
					oldestStatusId = maxId;
				} else {
					// 既読み込みの最新statusよりも新しいものを読み込む
					paging.setSinceId(statuses.getFirst().getId());
					paging.setCount(NEWER_STATUS_FETCH_COUNT);
				}
			}

			// statusを取得
			try {
				// Goes through the overridable fetchStatuses, so subclasses change only the
				// endpoint.
				fetchedStatuses = fetchStatuses(paging);
			} catch (TwitterException e) {
				// 容量オーバーの可能性あり
				int statusCode = e.getStatusCode();
				// Gateway errors 502, 503 and 504 also show the activity's capacity dialog; every
				// failure is logged and ends the load.
				switch (statusCode) {
				case 502:
				case 503:
				case 504:
					((BaseActivity) getActivity()).showCapacityOverDialog();
					break;
				}

				Logger.e(TAG, "Failed to get home timelin.", e);
				if (fetchOld) {
					// The tail did not change, so the next older fetch must not read it as the end.
					oldestStatusId = 0;
				}
				// onPostExecute still runs after this return; with fetchedStatuses null, it merges
				// nothing and skips the redraw.
				loading = false;
				return null;
			}

			// 既読み込みでないstatussが取得できた場合はデータの保存をする
			if (!needStoreData) {
				needStoreData = !fetchOld && (fetchedStatuses.size() > 0);
			}

			if (statuses == null) {
				statuses = new LinkedList<IStatus>();
			}

			try {
				// The relationship check is a subclass hook; its failure is only logged and does
				// not stop the load.
				if (needRelationshipCheck()) {
					checkOwnerFollowed();
				}
			} catch (TwitterException e) {
				Logger.e(TAG, "Failed to showFriendship.", e);
			}

			// 読み込みが終わったのでバッジを消す
			if ((needStoreData || !fetchOld) && getMode() == 2) {
				deleteBadgeHandler.post(new Runnable() {

					public void run() {
						// The fragment may be detached by now, so the activity type is checked
						// before use.
						Activity activity = getActivity();
						if (activity instanceof TwitterModeActivity) {
							((TwitterModeActivity) activity).deleteBadge(2);
						}
					}
				});
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// 取得したstatusをリストに追加, on the UI thread, just before the adapter hears of it.
			if (fetchedStatuses != null) {
				// Older pages are appended at the tail in fetched order.
				if (fetchOld) {
					for (twitter4j.Status status : fetchedStatuses) {
						statuses.add(new StatusWrapper(status));
					}
				} else {
					// Newer statuses go in at the head in fetched order: list [10, 9] plus fetched
					// [13, 12, 11] becomes [13, 12, 11, 10, 9].
					int index = 0;
					for (twitter4j.Status status : fetchedStatuses) {
						statuses.add(index++, new StatusWrapper(status));
					}
				}
			}

			// Only the first load builds the adapter; attaching it and hiding the spinner are
			// posted to run after this callback.
			if (statusAdapter == null) {
				statusAdapter = new StatusAdapter(getActivity(), statuses);
				Handler handler = new Handler();
				handler.post(new Runnable() {

					public void run() {
						listView.setAdapter(statusAdapter);
						progressCircle.setVisibility(View.GONE);
					}
				});
			}
			// A failed fetch changes nothing; a redraw would fire onScroll and retry at once.
			if (fetchedStatuses != null) {
				statusAdapter.notifyDataSetChanged();
			}

			// Only refreshes start the pull header, so only they end it.
			if (!fetchOld) {
				listView.onRefreshComplete();
			}

			loading = false;

			// Saving is posted after the list has been updated, so the written head includes this
			// page.
			if (needStoreData) {
				Handler handler = new Handler();
				handler.post(new Runnable() {

					public void run() {
						saveStatusData();
					}
				});
			}
		}
	}

	/**
	 * Hooks for subclasses: the home timeline needs no relationship check and reports mode 1.
	 */
	protected boolean needRelationshipCheck() {
		return false;
	}

	protected void checkOwnerFollowed() throws TwitterException {

	}

	protected int getMode() {
		return 1;
	}

	protected ResponseList<twitter4j.Status> fetchStatuses(Paging paging) throws TwitterException {
		return this.twitter.getHomeTimeline(paging);
	}

	/**
	 * Writes a count followed by that many serialized statuses from the head, at most 30; a null
	 * list writes a count of 0. IO errors are printed, and the file keeps whatever was already
	 * written.
	 */
	public void saveStatusData() {
		if (isStoreEnabled()) {
			Logger.d(TAG, "saveStatusData()");

			FileOutputStream fos = null;
			try {
				// MODE_PRIVATE replaces any earlier content of the file.
				fos = getActivity().openFileOutput(getStoreFilename(), Context.MODE_PRIVATE);
				ObjectOutputStream oos = new ObjectOutputStream(fos);

				if (statuses != null) {
					int size = statuses.size();
					if (size > NUM_OF_STATUSES_TO_STORE) {
						size = NUM_OF_STATUSES_TO_STORE;
					}
					oos.writeInt(size);

					for (int i = 0; i < size; i++) {
						IStatus s = statuses.get(i);
						oos.writeObject(s);
					}

					Logger.d(TAG, "saveStatusData() " + size + " 件を書き込み");
				} else {
					oos.writeInt(0);
				}
				oos.flush();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	protected boolean isStoreEnabled() {
		return true;
	}

	/**
	 * Reads the format that saveStatusData writes. Any failure, such as a missing file on the
	 * first run or an unreadable object, sets statuses to null, so the fragment starts with a
	 * fresh first load; a stored count of 0 also leaves it null.
	 */
	private void restoreStatusData() {
		if (isStoreEnabled()) {
			Logger.d(TAG, "restoreStatusData()");

			FileInputStream fis = null;
			try {
				fis = getActivity().openFileInput(getStoreFilename());
				if (fis.available() > 0) {
					ObjectInputStream ois = new ObjectInputStream(fis);
					int num = ois.readInt();

					// The list is created only when there is something to add to it.
					if (num > 0 && statuses == null) {
						statuses = new LinkedList<IStatus>();
					}

					for (int i = 0; i < num; i++) {
						IStatus s = (IStatus) ois.readObject();
						statuses.addLast(s);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				statuses = null;
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	protected String getStoreFilename() {
		return STORE_FILENAME;
	}

	// /////////////////////////////////////////////////////////////////
	// イベントハンドラー
	// /////////////////////////////////////////////////////////////////
	protected class TimelineOnItemClickListener implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			IStatus status = (IStatus) listView.getItemAtPosition(position);
			showStatusDialog(status, user);
		}

	}

	protected class TimelineOnScrollListener implements AbsListView.OnScrollListener {

		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		/**
		 * Starts an older page when the last visible row is within 10 of the end: total 50, first
		 * 35 and visible 6 give 41 >= 40. The visibleItemCount < totalItemCount test requires the
		 * list to overflow the screen, so a short list does not keep fetching.
		 */
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (statuses != null && hasMoreOldStatuses && visibleItemCount < totalItemCount
					&& firstVisibleItem + visibleItemCount >= totalItemCount - 10) {
				if (!loading) {
					loading = true;
					loadStatuses(true);
				}
			}
		}
	}

	protected class TimelineOnRefreshListener implements PullToRefreshListView.OnRefreshListener {

		public void onRefresh() {
			// Refresh is ignored until the first list exists, or while another load is running;
			// the pull then ends at once, so the header does not spin on.
			if (statuses != null && !loading) {
				loading = true;
				loadStatuses(false);
			} else {
				listView.onRefreshComplete();
			}
		}
	}

	// /////////////////////////////////////////////////////////////////
	// その他
	// /////////////////////////////////////////////////////////////////
	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// A fling that drifts vertically more than the off-path limit is treated as a scroll
			// and ignored.
			if (Math.abs(e1.getY() - e2.getY()) > REL_SWIPE_MAX_OFF_PATH) {
				return false;
			}

			// right to left swipe
			if (e1.getX() - e2.getX() > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
				((TwitterModeActivity) getActivity()).flipForward();
			}
			// left to right swipe
			else if (e2.getX() - e1.getX() > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
				((TwitterModeActivity) getActivity()).flipBack();
			}
			// Returns false even after flipping, so the detector never claims the gesture from the
			// list.
			return false;
		}
	}
}
