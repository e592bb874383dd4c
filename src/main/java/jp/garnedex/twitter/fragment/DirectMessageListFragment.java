/*
 * Shows the account's direct messages in a pull-to-refresh list: pulling fetches newer messages,
 * scrolling near the bottom fetches older ones, and tapping a row opens a detail dialog. onCreate
 * restores up to 30 cached messages from a private file. onResume gets the logged-in user from the
 * hosting TwitterModeActivity, then either starts a first load or binds the cached list and
 * fetches newer messages. DirectMessageLoadTask builds the paging request in the background and
 * merges results into the shared directMessages list on the UI thread, with the loading flag
 * letting only one load start at a time. A horizontal fling on the list asks the activity to flip
 * pages.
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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;

import jp.garnedex.R;
import jp.garnedex.activity.BaseActivity;
import jp.garnedex.model.User;
import jp.garnedex.twitter.DMAdapter;
import jp.garnedex.twitter.activity.TwitterModeActivity;
import jp.garnedex.util.Logger;

import twitter4j.DirectMessage;
import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class DirectMessageListFragment extends Fragment {
	/**
	 * Older pages ask for 50 messages and newer pages for 100, while only the first 30 (the head
	 * of the list) are written to the cache file.
	 */
	protected static final int OLDER_STATUS_FETCH_COUNT = 50;
	protected static final int NEWER_STATUS_FETCH_COUNT = 100;
	private static final int NUM_OF_STATUSES_TO_STORE = 30;
	public static final String STORE_FILENAME = "directmessages";

	/**
	 * Taken from the runtime class, so a subclass logs under its own name.
	 */
	private final String TAG = getClass().getSimpleName();

	protected Twitter twitter;
	protected User user;

	/**
	 * Set before a load starts and cleared in onPostExecute or when an older load is skipped; the
	 * scroll and refresh listeners check it before starting another load.
	 */
	protected boolean loading = false;
	/**
	 * Becomes false once an older fetch would start from the same tail as the previous one; after
	 * that no older load is started.
	 */
	private boolean hasMoreOldStatuses = true;
	private ProgressBar progressCircle;
	/**
	 * Whether a list restored from the cache has already been bound to the view.
	 */
	private boolean inited = false;

	/**
	 * Tail id used as the max-id bound of the last older fetch; zero means there is nothing to
	 * compare against.
	 */
	protected long oldestStatusId;

	private PullToRefreshListView listView;
	/**
	 * Shared with the adapter and kept in display order, head first; null until restored or first
	 * loaded.
	 */
	protected LinkedList<DirectMessage> directMessages;
	protected DMAdapter statusAdapter;

	public static DirectMessageListFragment newInstance() {
		DirectMessageListFragment f = new DirectMessageListFragment();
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
		// Restored before any view exists, so onUserAuthorized can tell a cached list (non-null)
		// from none.
		restoreStatusData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.twitter_home_fragment, container, false);

		progressCircle = (ProgressBar) view.findViewById(R.id.progress_circle);
		listView = (PullToRefreshListView) view
				.findViewById(R.id.list_twitter_timeline);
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
		
		User user = getTwitterModeActivity().getLoggedInUser();
		if (user != null) {
			onUserAuthorized(user);
		} else {
			getTwitterModeActivity().startAuth();
		}
	}

	protected void onUserAuthorized(User user) {
		Logger.d(TAG, "onUserAuthorized()");

		this.user = user;
		this.twitter = user.getTwitterClient(getActivity());

		// Three cases. With no list, an empty one is made and loaded with fetchOld true, which on
		// an empty list fetches the newest page. With a cached but unbound list, the spinner is
		// hidden, an adapter is bound and newer messages are fetched. Otherwise only the user and
		// client are refreshed.
		if (directMessages == null) {
			Logger.d(TAG, "statuses == null");
			directMessages = new LinkedList<DirectMessage>();
			// A null adapter makes onPostExecute create and bind a new one.
			statusAdapter = null;
			loadStatuses(true);
		} else if (!this.inited) {
			this.progressCircle.setVisibility(View.GONE);
			this.statusAdapter = new DMAdapter(getActivity(),
					directMessages);
			listView.setAdapter(statusAdapter);
			loadStatuses(false);
			this.inited = true;
		}
	}

	protected void showStatusDialog(DirectMessage dm, User user) {
		TwitterModeActivity parent = (TwitterModeActivity) getActivity();
		// The dialog is shown only while the activity reports itself active. The check runs again
		// after show(): the dialog is dismissed if the activity went inactive in between,
		// otherwise the activity is told a dialog is showing.
		synchronized (parent.lock) {
			if (parent.isActive()) {
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				String tag = "statusDialog";
				// An earlier dialog under the same tag is removed in the same transaction, so at
				// most one is shown.
				Fragment prev = getFragmentManager().findFragmentByTag(tag);
				if (prev != null) {
					ft.remove(prev);
				}
				ft.addToBackStack(null);

				DirectMessageDialogFragment f = new DirectMessageDialogFragment(
						dm, user, statusAdapter);
				f.show(ft, tag);

				if (!(((TwitterModeActivity) getActivity()).isActive())) {
					f.dismiss();
				} else {
					parent.setShowingDialog(true);
				}
			}
		}
	}

	private int REL_SWIPE_MIN_DISTANCE;
	private int REL_SWIPE_MAX_OFF_PATH;
	private int REL_SWIPE_THRESHOLD_VELOCITY;

	private void configureFlickGesture() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Converts dp to pixels as value × densityDpi / 160, rounded by adding 0.5. At 320 dpi,
		// 120 dp gives 240.5, so 240 px; the off-path limit is 500 px and the velocity threshold
		// 400.
		REL_SWIPE_MIN_DISTANCE = (int) (120.0f * dm.densityDpi / 160.0f + 0.5);
		REL_SWIPE_MAX_OFF_PATH = (int) (250.0f * dm.densityDpi / 160.0f + 0.5);
		REL_SWIPE_THRESHOLD_VELOCITY = (int) (200 * dm.densityDpi / 160.0f + 0.5);

		final GestureDetector gestureDetector = new GestureDetector(
				new MyGestureDetector());
		View.OnTouchListener gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};

		listView.setOnTouchListener(gestureListener);
	}

	private void loadStatuses(boolean fetchOld) {
		Logger.d(TAG, "ダイレクトメッセージを読み込みます");
		this.loading = true;

		// Once the end of the history has been reached an older load is skipped, and loading is
		// cleared at once so the listeners can start other loads.
		if (fetchOld && (!hasMoreOldStatuses)) {
			Logger.d(TAG, "いや、やっぱりしません");
			this.loading = false;
		} else {
			new DirectMessageLoadTask().execute(fetchOld);
		}
	}

	protected class DirectMessageLoadTask extends
			AsyncTask<Boolean, Integer, Void> {

		/**
		 * Set on a load into an empty list, or when a newer fetch returns messages; it triggers
		 * the badge clearing and the cache save.
		 */
		private boolean fetchOld, needStoreData = false;
		/**
		 * Created with the task on the UI thread, so the runnable posted from doInBackground runs
		 * there.
		 */
		private Handler deleteBadgeHandler = new Handler();
		private ResponseList<DirectMessage> fetchedStatuses;

		public DirectMessageLoadTask() {
		}

		@Override
		protected Void doInBackground(Boolean... params) {
			this.fetchOld = params[0];

			Paging paging = new Paging();
			paging.setCount(OLDER_STATUS_FETCH_COUNT);

			// An older load sets max id to one below the current tail. A newer load sets since id
			// to the head and count to 100. An empty list gets the plain newest 50 and is marked
			// for storing.
			if (directMessages != null && directMessages.size() > 0) {
				if (fetchOld) { // now at bottom -> fetch more
					long maxId = directMessages.getLast().getId();
					// If the tail has not moved since the last older fetch, that fetch added
					// nothing older, so the end is marked. Example: tail 500 with oldestStatusId 0
					// requests max 499 and records 500; if the tail is still 500 next time, 500 >=
					// 500 stops further loads.
					if (oldestStatusId != 0 && maxId >= oldestStatusId) { // 次のIDが読み込まれていない
						hasMoreOldStatuses = false;
						return null;
					} else {
						paging.setMaxId(maxId - 1);
						oldestStatusId = maxId;
					}
				} else {
					paging.setSinceId(directMessages.getFirst().getId());
					paging.setCount(NEWER_STATUS_FETCH_COUNT);
				}
			} else {
				needStoreData = true;
			}

			try {
				fetchedStatuses = twitter.getDirectMessages(paging);
			} catch (TwitterException e) {
				// Codes 502, 503 and 504 also show the activity's capacity dialog; every failure
				// is logged and leaves fetchedStatuses null.
				switch (e.getStatusCode()) {
				case 502:
				case 503:
				case 504:
					((BaseActivity) getActivity()).showCapacityOverDialog();
					break;
				default:
					break;
				}
				Logger.e(TAG, "Failed to get home timelin.", e);
				if (fetchOld) {
					// The tail did not change, so the next older fetch must not read it as the end.
					oldestStatusId = 0;
				}
				return null;
			}

			// A load into an empty list always stores; otherwise only a newer fetch that returned
			// something does.
			if (!needStoreData)
				needStoreData = !fetchOld && fetchedStatuses.size() > 0;

			if (directMessages == null) {
				directMessages = new LinkedList<DirectMessage>();
			}

			// deleteBadge
			if (needStoreData) {
				// instanceof also fails when the fragment is detached and getActivity() is null,
				// so nothing runs then.
				deleteBadgeHandler.post(new Runnable() {
					@Override
					public void run() {
						Activity a = getActivity();
						if (a instanceof TwitterModeActivity) {
							((TwitterModeActivity) a).deleteBadge(3);
						}
					}
				});
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Added on the UI thread, just before the adapter hears of them.
			if (fetchedStatuses != null) {
				// Older messages are appended in response order. Newer ones are inserted from
				// index 0 upward, keeping their order ahead of the old head: head [10, 9] with
				// fetched [12, 11] gives [12, 11, 10, 9].
				if (fetchOld) {
					for (DirectMessage s : fetchedStatuses) {
						directMessages.add(s);
					}
				} else {
					int index = 0;
					for (DirectMessage s : fetchedStatuses) {
						directMessages.add(index++, s);
					}
				}
			}

			// On the first load the adapter wraps the shared list; binding it and hiding the
			// spinner are posted to run after this callback.
			if (statusAdapter == null) {
				statusAdapter = new DMAdapter(getActivity(),
						directMessages);
				Handler handler = new Handler();
				handler.post(new Runnable() {
					@Override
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
			// The pull header is reset after every newer load, whether or not a pull started it.
			if (!fetchOld)
				listView.onRefreshComplete();
			loading = false;

			// save to file
			if (needStoreData) {
				// Posted, so the save runs after this callback and its adapter update.
				Handler handler = new Handler();
				handler.post(new Runnable() {
					@Override
					public void run() {
						saveStatusData();
					}
				});
			}
		}
	}

	protected class TimelineOnScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Starts an older load when the list is longer than the screen and the last visible
			// row is within 10 of the end. With 50 rows and 8 visible, a first visible row of 32
			// gives 40 >= 40. The count check keeps a list that fits on screen, or an empty one,
			// from loading.
			if (directMessages != null && hasMoreOldStatuses
					&& visibleItemCount < totalItemCount
					&& firstVisibleItem + visibleItemCount >= totalItemCount
							- 10 && !loading) {
				loading = true;
				loadStatuses(true);
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}

	protected class TimelineOnRefreshListener implements PullToRefreshListView.OnRefreshListener {
		@Override
		public void onRefresh() {
			// While another load runs the pull ends at once, so the header does not spin on.
			if (directMessages != null && !loading) {
				loading = true;
				loadStatuses(false);
			} else {
				listView.onRefreshComplete();
			}
		}
	}

	protected class TimelineOnItemClickListener implements
			AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			DirectMessage status = (DirectMessage) listView
					.getItemAtPosition(position);
			showStatusDialog(status, user);
		}
	}

	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		// フリック
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// A fling counts only when the vertical drift is within the off-path limit, the
			// horizontal travel passes the minimum distance and the horizontal speed passes the
			// threshold. Leftward flings call flipForward and rightward ones flipBack; returning
			// false leaves the event unconsumed.
			if (Math.abs(e1.getY() - e2.getY()) <= REL_SWIPE_MAX_OFF_PATH) { // 横方向ならオーケーとする
				if (e1.getX() - e2.getX() > REL_SWIPE_MIN_DISTANCE) {
					if (Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
						((TwitterModeActivity) getActivity()).flipForward();
					}
				} else if (e2.getX() - e1.getX() > REL_SWIPE_MIN_DISTANCE) {
					if (Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
						((TwitterModeActivity) getActivity()).flipBack();
					}
				}
			}
			return false;
		}
	}

	/**
	 * Writes an int count followed by that many DirectMessage objects from the head, capped at 30,
	 * in the format restoreStatusData reads; a null list writes count 0. A missing file is
	 * ignored, and other I/O errors are printed.
	 */
	public void saveStatusData() {
		Logger.d(TAG, "saveStatusData()");
		FileOutputStream fos = null;
		try {
			fos = getActivity().openFileOutput(getStoreFilename(),
					Context.MODE_PRIVATE);
			ObjectOutputStream oos;
			int size;
			oos = new ObjectOutputStream(fos);
			if (directMessages != null) {
				size = directMessages.size();
				if (size > NUM_OF_STATUSES_TO_STORE)
					size = NUM_OF_STATUSES_TO_STORE;
				oos.writeInt(size);
				for (int i = 0; i < size; i++) {
					DirectMessage dm = directMessages.get(i);
					oos.writeObject(dm);
				}
				Logger.d(TAG, "saveStatusData() " + size + " 件を書き込み");
			} else {
				oos.writeInt(0);
			}
			// closing the object stream flushes its buffer and closes fos
			oos.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private void restoreStatusData() {
		Logger.d(TAG, "restoreStatusData()");
		FileInputStream fis = null;
		try {
			fis = getActivity().openFileInput(getStoreFilename());
			// An empty file is skipped. A count of 0 leaves the list untouched, null when nothing
			// was restored. Any failure, including a missing file or unreadable objects, sets the
			// list to null, so onUserAuthorized starts a fresh load.
			if (fis.available() > 0) {
				ObjectInputStream ois = new ObjectInputStream(fis);
				int num = ois.readInt();
				if (num > 0 && directMessages == null) {
					directMessages = new LinkedList<DirectMessage>();
				}
				for (int i = 0; i < num; i++) {
					DirectMessage dm = (DirectMessage) ois.readObject();
					directMessages.addLast(dm);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			directMessages = null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Subclasses can override this to keep their cache in another file.
	 */
	protected String getStoreFilename() {
		return STORE_FILENAME;
	}
}
