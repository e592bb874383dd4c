/*
 * Shows the matches planned for an alarm's day. onCreate takes the date from the Intent extra, or
 * the current moment, writes it into the header and passes it to setMatchesToListView. That method
 * reads the alarmed event ids and the configured alarm hour and minute, and fetches matches
 * through getMatchList. It then keeps one match per event and binds them to a MatchAdapter.
 * Tapping a row opens VisualModeActivity for that row's event.
 */
package jp.garnedex.schedule.activity;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.garnedex.R;
import jp.garnedex.activity.BaseActivity;
import jp.garnedex.config.ConfigPreferences;
import jp.garnedex.dao.DaoMaster;
import jp.garnedex.dao.DaoSession;
import jp.garnedex.dao.Match;
import jp.garnedex.dao.MatchDao;
import jp.garnedex.setting.GarnedexAlarmManager;
import jp.garnedex.util.CommonUtil;
import jp.garnedex.visual.activity.VisualModeActivity;

/**
 * 試合開始のアラーム用に表示するアクティビティです。
 *
 *
 */
public class EventAlarmActivity extends BaseActivity {

	/** アラームを設定した日付を格納したキー */
	public static final String EXTRA_DATE = "date";

	/** 試合をリスト表示するビュー */
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_alarm);

		Intent receivedIntent = getIntent();

		Date date;
		if (receivedIntent.hasExtra(EXTRA_DATE)) {
			date = (Date)receivedIntent.getSerializableExtra(EXTRA_DATE);
		} else {
			// Without the extra, the window starts at today's alarm time, because getMatchList
			// replaces the time of day.
			date = new Date();
		}

		// Only the date part is shown, because the hour and minute of the extra take no part in
		// the query window.
		String title = CommonUtil.formatDateWithDayOfWeek(date) + " 実施予定の競技";

		((TextView)findViewById(R.id.txt_header_title)).setText(title);

		setMatchesToListView(date);
	}

	/**
	 * 指定した日付の指定した時間の試合一覧をリストに表示します。
	 * @param date 日付
	 */
	private void setMatchesToListView(Date date) {

		listView = (ListView)findViewById(R.id.list_match);

		GarnedexAlarmManager daMgr = new GarnedexAlarmManager(this);
		// Only events registered with the alarm manager take part in the query.
		List<Integer> eventIds = daMgr.getEventIds();

		ConfigPreferences prefs = getConfigPreferences();
		int hour = prefs.getEventAlarmTimeHour();
		int minute = prefs.getEventAlarmTimeMinute();

		List<Match> matches = getMatchList(this, eventIds, date, hour, minute);

		// 同じ競技で複数の試合がある場合は１試合のみ表示するようにフィルタリングする。
		Set<Integer> dispEventIds = new HashSet<Integer>();
		List<Match> dispMatches = new ArrayList<Match>();
		for (Match m : matches) {
			// Set.add returns false for an event id already seen, and the query sorts by start
			// time, so each event keeps its earliest match in the window; e.g. one event with
			// matches at 10:00 and 14:00 shows only the 10:00 row.
			if (dispEventIds.add(m.getEventId())) {
				dispMatches.add(m);
			}
		}

		MatchAdapter adapter = new MatchAdapter(getApplicationContext(), dispMatches);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new MatchItemOnClickListener());
	}

	/**
	 * 試合情報一覧を取得します。
	 * @param context
	 * @param eventIds
	 * @param date
	 * @param hour アラームが設定された時間
	 * @param minute アラームが設定された分
	 * @return
	 */
	public static List<Match> getMatchList(final Context context,
			final List<Integer> eventIds,
			final Date date,
			final int hour,
			final int minute) {

		// Builds a half-open window from the given day at hour:minute:00.000 up to the same time
		// on the next day; e.g. any time on day D with an alarm of 7:30 queries from D 7:30
		// inclusive to D+1 7:30 exclusive.
		Calendar c = Calendar.getInstance();

		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		final Date startTime = c.getTime();

		// Adding a calendar day, not a fixed 24 hours, keeps the same wall-clock end time across a
		// daylight-saving change.
		c.add(Calendar.DAY_OF_MONTH, 1);
		final Date endTime = c.getTime();

		// データベースアクセス
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, "garnedex_schedule.db", null);
		try {

			SQLiteDatabase db = helper.getWritableDatabase();
			DaoMaster daoMaster = new DaoMaster(db);

			DaoSession daoSession = daoMaster.newSession();
			MatchDao matchDao = daoSession.getMatchDao();

			// Sorted by start time, then event id, which is the order the de-duplication in
			// setMatchesToListView relies on; list() loads every row before the helper is closed
			// in the finally block.
			List<Match> matches = matchDao.queryBuilder()
					.where(MatchDao.Properties.EventId.in(eventIds),
							MatchDao.Properties.StartAt.ge(startTime),
							MatchDao.Properties.StartAt.lt(endTime))
					.orderAsc(MatchDao.Properties.StartAt)
					.orderAsc(MatchDao.Properties.EventId)
					.list();

			return matches;
		} finally {
			helper.close();
		}
	}

	/**
	 * 試合情報を表示するアダプタクラスです。
	 *
	 */
	private class MatchAdapter extends ArrayAdapter<Match> {

		private LayoutInflater inflater;

		/**
		 * コンストラクタ
		 * @param context コンテキスト
		 * @param objects 試合情報オブジェクトのリスト
		 */
		public MatchAdapter(Context context, List<Match> objects) {
			super(context, 0, objects);
			this.inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled rows are reused; each field below is overwritten, so no earlier match shows
			// through.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.event_alarm_item, parent, false);
			}

			Match match = getItem(position);

			ImageView eventIcon = (ImageView)convertView.findViewById(R.id.img_event_icon);
			eventIcon.setImageDrawable(CommonUtil.getEventDrawable(getApplicationContext(),
					match.getEventId()));


			TextView eventName = (TextView)convertView.findViewById(R.id.txt_event_name);
			eventName.setText(CommonUtil.getEventName(getApplicationContext(),
					match.getEventId().intValue()));

			TextView matchTimeText = (TextView)convertView.findViewById(R.id.txt_match_time);
			// Only the start time is shown, followed by a tilde mark.
			matchTimeText.setText(CommonUtil.formatTime(match.getStartAt()) + "\uff5e");

			return convertView;
		}

	}

	/**
	 * リストビューのアイテムクリック時に競技場に応援にいくページを表示します。
	 *
	 */
	private class MatchItemOnClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

			Match match = (Match)adapter.getItemAtPosition(position);

			// The event id becomes the "event" extra that VisualModeActivity receives.
			int eventId = match.getEventId();
			Intent intent = new Intent(getApplicationContext(), VisualModeActivity.class);
			intent.putExtra("event", eventId);
			startActivity(intent);
		}
	}

}
