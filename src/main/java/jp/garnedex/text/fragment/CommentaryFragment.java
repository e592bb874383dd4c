/*
 * Shows a dialog that lists commentary posts for one event ID. The ID arrives through the
 * arguments and is kept across recreation through the saved state. onAttach resolves the API URL,
 * onCreateView builds the list and starts the first load, and a scroll listener triggers further
 * loads near the end of the list. Each load asks for entries older than the last one held and
 * parses each returned tweet's embedded JSON into a status. It then appends the statuses and
 * refreshes the adapter; an empty page marks that nothing older remains.
 */
package jp.garnedex.text.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.Date;
import java.util.LinkedList;

import jp.garnedex.R;
import jp.garnedex.api2.API2AsyncTask;
import jp.garnedex.api2.data.request.GetCommentariesReqData;
import jp.garnedex.api2.data.response.GetCommentariesRespData;
import jp.garnedex.config.ConfigPreferences;
import jp.garnedex.twitter.StatusViewHolder;
import jp.garnedex.twitter.TwitterTextUtils;
import jp.garnedex.twitter.model.CommentaryStatus;
import jp.garnedex.util.CommonUtil;
import jp.garnedex.util.Logger;

/**
 * @class CommentaryFragment
 * 
 *        実況ダイアログフラグメント
 * 
 */
public class CommentaryFragment extends DialogFragment {

	/** 配信種目ID */
	public static final String BUNDLE_EVENT_ID = "eventId";

	private static final String TAG = CommentaryFragment.class.getSimpleName();

	/** 配信種目ID */
	private int eventId;

	/** ステータスリスト */
	private LinkedList<CommentaryStatus> statuses;

	/** アダプター */
	private CommentaryStatusAdapter adapter;

	private ListView listView;

	private LayoutInflater inflater;

	/** 要求APIのURL */
	private String apiUrl;

	/** 進行状況を表すProgressBar */
	private ProgressBar progressCircle;

	/** もっと古いTweetsがあるか？ */
	private boolean hasMoreOldCommentaries = true;

	/**
	 * Set before a request is sent and cleared in its onPostExecute, so at most one request runs
	 * at a time.
	 */
	private boolean loading = false;

	public static CommentaryFragment newInstance(int eventId) {
		Bundle init = new Bundle();
		init.putInt(BUNDLE_EVENT_ID, eventId);
		CommentaryFragment df = new CommentaryFragment();
		df.setArguments(init);
		return df;
	}

	// //////////////////////////////////////////////////////////////
	// Override
	// //////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d(TAG, "2__________onCreate");

		// A saved state takes precedence over the arguments. It holds the ID written in
		// onSaveInstanceState.
		Bundle bundle = savedInstanceState == null ? getArguments()
				: savedInstanceState;
		eventId = bundle.getInt(BUNDLE_EVENT_ID);
		statuses = new LinkedList<CommentaryStatus>();

		int style = DialogFragment.STYLE_NO_FRAME;
		int theme = R.style.Theme_JOC_BasicDialog;
		setStyle(style, theme);
		setCancelable(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(BUNDLE_EVENT_ID, eventId);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Logger.d(TAG, "1__________onAttach");

		// onAttach runs before onCreateView, so apiUrl is already set when the first load starts
		// there.
		ConfigPreferences config = new ConfigPreferences(activity);

		// 要求APIのURLを確定
		apiUrl = config.getAPI2Url("api2.getCommentaries");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.d(TAG, "3__________onCreateView");
		this.inflater = inflater;

		View view = inflater.inflate(R.layout.text_commentary, container, false);

		// イベントアイコンを作成します
		ImageView eventIconImage = (ImageView) view
				.findViewById(R.id.img_commentary_event_icon);
		Logger.d(TAG, "イベントID:" + eventId);

		eventIconImage.setImageDrawable(CommonUtil.getEventDrawable(
				this.getActivity(), eventId));

		progressCircle = (ProgressBar) view.findViewById(R.id.progress_circle);

		// リストを作成します
		listView = (ListView) view.findViewById(R.id.list_commentary);
		adapter = new CommentaryStatusAdapter(getActivity(), statuses);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new CommentaryOnScrollListener());

		// The first call has no beforeid, so the server chooses the starting page.
		loadCommentaries();

		return view;
	}

	private void loadCommentaries() {
		// The flag is raised before the hasMore check and dropped on that early return, so a
		// finished list never stays locked.
		if (loading) {
			return;
		}
		Logger.d(TAG, "実況コメントをロードします");

		loading = true;

		if (!hasMoreOldCommentaries) {
			Logger.d(TAG, "いや、やっぱりしません");
			loading = false;
			return;
		}

		progressCircle.setVisibility(ProgressBar.VISIBLE);

		final GetCommentariesReqData params = new GetCommentariesReqData();
		params.eventid = eventId;
		// Later pages are anchored on the ID of the last entry held, since each page is appended
		// at the end.
		if (statuses.size() > 0) {
			CommentaryStatus oldestStatus = statuses.getLast();
			params.beforeid = oldestStatus.getId();
		}
		new API2AsyncTask<GetCommentariesReqData, GetCommentariesRespData>(
				apiUrl, GetCommentariesRespData.class) {
			@Override
			protected void onPostExecute(GetCommentariesRespData result) {

				// A null or failed result adds nothing and leaves hasMoreOldCommentaries true, so
				// a later scroll retries the same page.
				if (result != null && result.isSucceeded()) {
					// A count of zero is the only signal that ends paging.
					if (result.entcount != 0) {
						// つぶやきを取得する
						for (GetCommentariesRespData.Tweet tweet : result.tweets) {

							Gson gson = new Gson();

							GetCommentariesRespData.Json json = gson.fromJson(
									tweet.json,
									GetCommentariesRespData.Json.class);
							CommentaryStatus status = new CommentaryStatus();
							status.getEventId();

							status.setId(json.id);

							status.setType(json.type);
							status.setText(json.text);
							// 作成日時がある場合だけセット
							if (json.created_at != null) {
								status.setCreatedAt(json.created_at);
							}
							statuses.add(status);

						}
						// 再描画する
						adapter.notifyDataSetChanged();
					} else {
						hasMoreOldCommentaries = false;
					}
				}
				// Cleared whatever the outcome, including failures, so a new request can be made.
				loading = false;
				progressCircle.setVisibility(ProgressBar.GONE);
			}
		}.execute(params);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// ダイアログの高さを画面の85%にする
		Dialog dialog = getDialog();
		dialog.setCanceledOnTouchOutside(true);

		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// For example, a 1920-pixel-tall screen gives a dialog 1632 pixels high.
		int dialogHeight = (int) (metrics.heightPixels * 0.85);
		lp.height = dialogHeight;

		dialog.getWindow().setAttributes(lp);
	}

	protected class CommentaryOnScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Skips the work once paging has ended.
			if (statuses == null || !hasMoreOldCommentaries) {
				return;
			}
			// 末尾付近までスクロールしたら古いコメントを追加で読み込む
			if (visibleItemCount < totalItemCount) {
				// Loads when the last visible row is within 10 of the end. With 50 rows, 8 visible
				// and the first visible at 32, 32 + 8 = 40 >= 40, so it loads. The outer check
				// means a list that fits on screen never triggers a load.
				if (firstVisibleItem + visibleItemCount >= totalItemCount - 10) {
					loadCommentaries();
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}

	/**
	 * @class CommentaryStatusAdapter
	 * 
	 *        つぶやきリストのアダプター
	 * 
	 */
	private class CommentaryStatusAdapter extends
			ArrayAdapter<CommentaryStatus> {

		/**
		 * The reference time for the relative date strings. It is reset on every data change, so
		 * all rows drawn after a refresh share one "now".
		 */
		private long now = new Date().getTime();

		@Override
		public boolean areAllItemsEnabled() {
			// Together with isEnabled, this makes every row non-selectable and non-clickable.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		/**
		 * コンストラクタです
		 * 
		 * @param context
		 * @param objects
		 */
		public CommentaryStatusAdapter(Context context,
				LinkedList<CommentaryStatus> objects) {
			// Resource ID 0 is passed because getView inflates its own row layout.
			super(context, 0, objects);
			this.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					Logger.d(TAG, "DataSetObserver onChanged()");
					now = new Date().getTime();
					super.onChanged();
				}
			});
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			StatusViewHolder holder;
			// New rows get a holder cached in their tag. Recycled rows reuse that holder and skip
			// the findViewById calls.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.text_commentary_item,
						parent, false);
				holder = new StatusViewHolder();
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.img_commentary_event_icon);
				holder.statusTextView = (TextView) convertView
						.findViewById(R.id.txt_commentary_text);
				holder.dateTimeTextView = (TextView) convertView
						.findViewById(R.id.txt_commenary_datetime);
				convertView.setTag(holder);
			} else {
				holder = (StatusViewHolder) convertView.getTag();
			}

			CommentaryStatus status = getItem(position);
			holder.statusTextView.setText(status.getText());
			if (status.getCreatedAt() != null) {
				holder.dateTimeTextView.setText(TwitterTextUtils
						.getStatusDateString(status.getCreatedAt(), now));
			} else {
				// Clears any date left over from the recycled row's previous status.
				holder.dateTimeTextView.setText("");
			}

			return convertView;
		}
	}
}
