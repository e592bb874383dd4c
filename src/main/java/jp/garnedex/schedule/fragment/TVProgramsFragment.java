/*
 * Shows one broadcast day of TV programs as a scrollable grid and lets the user step between days
 * inside a fixed range. onCreate picks the day from saved state, from the arguments or from the
 * clock, then clamps it to that range. update() then posts work that queries the programs starting
 * in the 6:00-to-6:00 window of that day and gives each program a column, so that programs in one
 * column do not overlap. It then places one item view per program by its time. Item views show
 * alarm state and open the detail screen on tap, and the prev/next buttons move the shared date
 * field and call update() again.
 */
package jp.garnedex.schedule.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.FloatMath;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.garnedex.R;
import jp.garnedex.activity.BaseActivity;
import jp.garnedex.dao.DaoMaster;
import jp.garnedex.dao.DaoSession;
import jp.garnedex.dao.TVProgram;
import jp.garnedex.dao.TVProgramDao;
import jp.garnedex.schedule.activity.TVProgramDetailActivity;
import jp.garnedex.setting.GarnedexAlarmManager;
import jp.garnedex.util.CommonUtil;
import jp.garnedex.util.Logger;
import jp.garnedex.widget.TVProgramItemView;

/**
 * 日付別のテレビ放送予定フラグメント
 *
 */
public class TVProgramsFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = TVProgramsFragment.class.getSimpleName();

	/** 表示エリアを含むScrollView */
	private ScrollView scrollView;

	/** 放送予定を入れるViewGroup */
	private ViewGroup programContainer;

	/** 日付表示テキストビュー */
	private TextView dateTextView;

	/** 次の日表示ボタン */
	private Button nextDateButton;

	/** 前の日表示ボタン */
	private Button prevDateButton;

	/** 表示日付 */
	private Date date;

	/** 表示可能な最小日付 */
	private Date minDate;
	/** 表示可能な最大日付 */
	private Date maxDate;

	/** 日付を引数として渡すときの名前 */
	public static final String BUNDLE_DATE = "date";

	/**
	 * Used by initTVProgramItemView to pick the alarm styling. It is created in onCreate, which
	 * runs before onCreateView and update().
	 */
	private GarnedexAlarmManager daMgr;

	/**
	 * インスタンスを作成します。
	 *
	 * @return 日付別のテレビ放送予定フラグメント
	 */
	public static TVProgramsFragment newInstance() {
		TVProgramsFragment f = new TVProgramsFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On a fresh start there is no saved state, so the date is read from the arguments
		// instead. Both bundles use the BUNDLE_DATE key.
		if (savedInstanceState == null) {
			savedInstanceState = getArguments();
		}

		daMgr = new GarnedexAlarmManager((BaseActivity) getActivity());
		Calendar minCal = Calendar.getInstance();
		// clear() zeroes every field, so both bounds fall at midnight. The later set calls change
		// only month and day, so maxDate keeps the same year.
		minCal.clear();
		minCal.set(Calendar.YEAR, 2012);
		minCal.set(Calendar.MONTH, Calendar.JULY);
		minCal.set(Calendar.DAY_OF_MONTH, 24);
		minDate = minCal.getTime();
		minCal.set(Calendar.MONTH, Calendar.AUGUST);
		minCal.set(Calendar.DAY_OF_MONTH, 13);
		maxDate = minCal.getTime();

		Date target = null;
		if (savedInstanceState != null) {
			target = (Date) savedInstanceState.getSerializable(BUNDLE_DATE);
		}

		if (target == null) {
			// 日付が指定されていなければ現在日付を取得する
			Calendar cal = Calendar.getInstance();
			if (cal.get(Calendar.HOUR_OF_DAY) < 6) {
				// 現在時刻が午前6時前であれば、前日の表記にします。
				cal.add(Calendar.DATE, -1);
			}
			target = cal.getTime();
		}
		// 表示日付設定
		target = CommonUtil.truncDate(target);

		// Clamping keeps update() from querying outside the range. Because date becomes the very
		// minDate or maxDate object, the equality checks in update() can disable the buttons.
		if (target.before(minDate)) {
			// 日付が範囲外であれば、とりあえず最小日付を表示します。
			date = minDate;
		} else if (target.after(maxDate)) {
			// 日付が範囲外であれば、とりあえず最大日付を表示します。
			date = maxDate;
		} else {
			date = target;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// onCreate reads this value back, so the shown day survives recreation.
		outState.putSerializable(BUNDLE_DATE, date);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.schedule_tvprograms, container, false);
		scrollView = (ScrollView) view.findViewById(R.id.scrollview);
		programContainer = (ViewGroup) view.findViewById(R.id.view_schedule_tvprogram_container);
		dateTextView = (TextView) view.findViewById(R.id.txt_schedule_date);
		nextDateButton = (Button) view.findViewById(R.id.btn_next);
		prevDateButton = (Button) view.findViewById(R.id.btn_prev);

		nextDateButton.setOnClickListener(this);
		prevDateButton.setOnClickListener(this);

		update();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		update();
	}

	/**
	 * タイムテーブル表示を更新します。
	 */
	private void update() {
		dateTextView.setText(CommonUtil.formatDateWithDayOfWeek(date));

		// A button is disabled only when date equals a bound. onClick also refuses a step past the
		// bounds on its own.
		prevDateButton.setEnabled(!date.equals(minDate));
		nextDateButton.setEnabled(!date.equals(maxDate));

		// A Handler created here posts to the current thread's looper, so the query and view
		// building run after this call returns, on the same thread.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				// Clearing here, when the posted work runs, keeps repeated update() calls from
				// stacking item views.
				programContainer.removeAllViews();
				// A new helper is opened on each run and closed in the finally block, even when
				// the query throws.
				DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(getActivity(), "garnedex_schedule.db", null);
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				// The window runs from 6:00 on the shown date to 6:00 the next day. This matches
				// onCreate, where hours before 6 count as the previous day.
				cal.set(Calendar.HOUR_OF_DAY, 6);
				Date startDate = cal.getTime();
				cal.add(Calendar.DATE, 1);
				Date endDate = cal.getTime();
				Resources res = getActivity().getResources();
				int hour_row_height = res.getDimensionPixelSize(R.dimen.program_hour_row_height);
				int hour_row_divider_height = res.getDimensionPixelSize(R.dimen.program_hour_row_divider_height);
				int program_frame_width = res.getDimensionPixelSize(R.dimen.program_frame);
				int program_frame_min_height = res.getDimensionPixelSize(R.dimen.program_frame_min_height);
				int program_frame_margin = res.getDimensionPixelSize(R.dimen.program_frame_margin);
				try {
					SQLiteDatabase db = helper.getReadableDatabase();
					DaoMaster daoMaster = new DaoMaster(db);
					DaoSession session = daoMaster.newSession();
					TVProgramDao programDao = session.getTVProgramDao();
					// Column assignment depends on this order, start time then station, because
					// each program is only compared with programs later in the list.
					List<TVProgram> programs = programDao.queryBuilder().where(TVProgramDao.Properties.StartAt.ge(startDate), TVProgramDao.Properties.StartAt.lt(endDate))
							.orderAsc(TVProgramDao.Properties.StartAt).orderAsc(TVProgramDao.Properties.Station).list();

					// Maps each placed program to its column, and insertion order is also the
					// drawing order. containsKey depends on TVProgram's equals and hashCode.
					LinkedHashMap<TVProgram, Integer> added = new LinkedHashMap<TVProgram, Integer>(programs.size());

					int col = 0;
					int offsetY = 0;
					int offsetX = 0;
					float diffHours;
					int programLength = programs.size();
					// Greedy column fill, e.g. A 6:00–7:00, B 6:00–6:30, C 7:00–8:00. A takes
					// column 0, and pickupNextProgram chains C after it in column 0 because C
					// starts when A ends. B is the next unplaced program, so it opens column 1 and
					// finds no successor, and col ends at 2.
					for (int i = 0; i < programLength; i++) {
						TVProgram p = programs.get(i);
						if (added.containsKey(p)) {
							continue;
						}
						added.put(p, col);
						// 重ならない後続の番組を同じ列に並べます
						pickupNextProgram(col, i, programs, added);
						col++;
					}

					Map.Entry<TVProgram, Integer> entry;
					Iterator<Map.Entry<TVProgram, Integer>> iter = added.entrySet().iterator();
					while (iter.hasNext()) {
						entry = iter.next();
						TVProgram program = entry.getKey();
						Integer colIndex = entry.getValue();
						long lengthMillis = program.getEndAt().getTime() - program.getStartAt().getTime();
						// 3.6E06 ms is one hour, so this is the length in fractional hours.
						float lengthHours = lengthMillis / 3.6E06F;
						// Height is the row height times the hours, plus one divider per whole
						// hour. With a 60px row and 1px divider, a 1.5 h program is 60 × 1.5 + 1 ×
						// 1 = 91px, raised to the minimum frame height if smaller.
						int programHeight = (int) (hour_row_height * lengthHours + ((int) FloatMath.floor(lengthHours) * hour_row_divider_height));
						programHeight = Math.max(programHeight, program_frame_min_height);

						diffHours = (program.getStartAt().getTime() - startDate.getTime()) / 3.6E06F;
						// The top offset uses the same formula. A start at 8:30 is 2.5 h after
						// 6:00, which gives 60 × 2.5 + 2 × 1 = 152px.
						offsetY = (int) (hour_row_height * diffHours) + ((int) FloatMath.floor(diffHours) * hour_row_divider_height);
						// Columns sit a frame width plus margin apart, so column 2 starts at 2 ×
						// (width + margin).
						offsetX = (program_frame_width + program_frame_margin) * colIndex;

						TVProgramItemView itemView = new TVProgramItemView(getActivity());
						initTVProgramItemView(itemView, program);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(program_frame_width, programHeight);
						// Each item is placed in the container only through its left and top
						// margins.
						params.setMargins(offsetX, offsetY, program_frame_margin, 0);

						programContainer.addView(itemView, params);
						added.put(program, colIndex);
					}
				} catch (Exception e) {
					// On failure the error is only logged, and the container keeps whatever items
					// were added after it was cleared.
					Logger.e(TAG, "Failed to load TV programs", e);
				} finally {
					helper.close();
				}
			}

			// Starting after index, finds the first unplaced program that starts at or after the
			// program at index ends. It puts that program in col and recurses from it, so one call
			// lays a chain of back-to-back programs into one column. The result is -1 when the
			// chain ends, and the loop in run() ignores it.
			private int pickupNextProgram(int col, int index, List<TVProgram> programs, LinkedHashMap<TVProgram, Integer> added) {
				TVProgram p = programs.get(index);
				int listLength = programs.size();
				int i;
				for (i = index + 1; i < listLength; i++) {
					TVProgram tmp = programs.get(i);
					if (added.containsKey(tmp)) {
						continue;
					}
					int result = p.getEndAt().compareTo(tmp.getStartAt());
					if (result <= 0) {
						added.put(tmp, col);
						col = pickupNextProgram(col, i, programs, added);
						return col;
					}
				}
				return -1;
			}
		});
	}

	/**
	 * Fills the item's texts and picks its look. A program with an alarm set gets the alarm frame,
	 * alarm time color and visible alarm icon. Others get a frame chosen by station and an
	 * INVISIBLE icon, which still takes its space.
	 */
	private void initTVProgramItemView(TVProgramItemView v, final TVProgram p) {
		TextView timeText = (TextView) v.findViewById(R.id.txt_program_time);
		TextView stationText = (TextView) v.findViewById(R.id.txt_program_station);
		TextView titleText = (TextView) v.findViewById(R.id.txt_program_title);
		TextView subtitleText = (TextView) v.findViewById(R.id.txt_program_subtitle);
		titleText.setText(p.getTitle());
		subtitleText.setText(p.getSubtitle());
		stationText.setText(p.getStation());

		timeText.setText(formatProgramTime(p));

		Resources res = getActivity().getResources();
		if (daMgr.isTVProgramAlarmSet(p.getId())) {
			v.setBackgroundResource(R.drawable.program_frame_alarm);
			timeText.setTextColor(res.getColor(R.color.program_time_alarm));
			v.findViewById(R.id.img_program_alarm).setVisibility(View.VISIBLE);
		}
		else {
			if (isNHKProgram(p)) {
				v.setBackgroundResource(R.drawable.program_frame_nhk);
			}
			else {
				v.setBackgroundResource(R.drawable.program_frame);
			}
			timeText.setTextColor(res.getColor(R.color.program_time));
			v.findViewById(R.id.img_program_alarm).setVisibility(View.INVISIBLE);
		}

		v.setClickable(true);
		v.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), TVProgramDetailActivity.class);
				// TVProgramAlarmReceiver uses the same "programId" extra key, so both paths start
				// the detail screen with the same extra.
				intent.putExtra("programId", p.getId());
				startActivity(intent);
			}
		});
	}

	/**
	 * NHKの番組かどうかを調べます。
	 *
	 * @param p 番組情報
	 * @return NHKの番組の場合はtrue
	 */
	private boolean isNHKProgram(TVProgram p) {
		String station = p.getStation();
		// A case-insensitive substring match on the station name; a null station throws here.
		return (station.toLowerCase().indexOf("nhk") >= 0);
	}

	/**
	 * 番組の開始時刻と終了時刻を表示します。
	 *
	 * @param p 番組
	 * @return 番組開始～終了時間の文字列
	 */
	private String formatProgramTime(TVProgram p) {
		return new StringBuilder().append(CommonUtil.formatTime(p.getStartAt())).append(" - ").append(CommonUtil.formatTime(p.getEndAt())).toString();
	}

	private boolean isOverlap(TVProgram p1, TVProgram p2) {
		return (p1.getStartAt().before(p2.getEndAt()) &&
				p1.getEndAt().after(p2.getStartAt()));
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_next:
			// 次の日に進めます
			Date nextDate = CommonUtil.createNextDate(date);
			// A step beyond the range returns early, leaving date unchanged and the view not
			// redrawn.
			if (nextDate.after(maxDate)) {
				return;
			}
			date = nextDate;
			update();
			break;
		case R.id.btn_prev:
			// 前の日に戻します
			Date prevDate = CommonUtil.createPrevDate(date);
			if (prevDate.before(minDate)) {
				return;
			}
			date = prevDate;
			update();
			break;
		}

	}

}
