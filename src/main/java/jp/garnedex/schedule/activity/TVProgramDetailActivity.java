/*
 * Shows one TV program's title, time and station with an alarm checkbox, then lists the matches
 * linked to it, each with its own alarm checkbox and links. onCreate requires a programId extra,
 * loads the program and creates the alarm manager shared by every checkbox. It then calls
 * addMatchesOfProgram, which reads the link rows, sorts their matches with MatchComparator and
 * adds one row per match built by createMatchView. Turning the program alarm on while a user is
 * logged in also passes an announcement to AnnounceTweet.
 */
package jp.garnedex.schedule.activity;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import jp.garnedex.R;
import jp.garnedex.activity.BaseActivity;
import jp.garnedex.config.ConfigPreferences;
import jp.garnedex.dao.DaoMaster;
import jp.garnedex.dao.DaoSession;
import jp.garnedex.dao.Match;
import jp.garnedex.dao.TVProgram;
import jp.garnedex.dao.TVProgram2Match;
import jp.garnedex.dao.TVProgram2MatchDao;
import jp.garnedex.dao.TVProgramDao;
import jp.garnedex.event.activity.EventDetailActivity;
import jp.garnedex.model.User;
import jp.garnedex.schedule.MatchComparator;
import jp.garnedex.setting.GarnedexAlarmManager;
import jp.garnedex.util.AnnounceTweet;
import jp.garnedex.util.CommonUtil;
import jp.garnedex.visual.activity.VisualModeActivity;

/**
 * テレビプログラムの詳細情報を表示するアクティビティです。
 *
 */
public class TVProgramDetailActivity extends BaseActivity {

	/** ログ出力用TAG */
	public static final String TAG = TVProgramDetailActivity.class.getSimpleName();

	/** プログラムIDを格納するキー */
	public static final String EXTRA_PROGRAM_ID = "programId";

	/** テレビプログラム情報 */
	private TVProgram program;

	/**　テレビプログラム情報と関連づく試合情報を追加するビュー */
	private ViewGroup matchContainerView;

	/** アラーム管理 */
	private GarnedexAlarmManager daMgr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		long programId = intent.getLongExtra(EXTRA_PROGRAM_ID, -1L);

		// -1 is the default for a missing extra, so the screen cannot open without an id.
		if (programId == -1L) {
			throw new IllegalStateException("Intent に programId が指定されていません。");
		}

		// The program is loaded before setContentView; the views below and the listeners all read
		// this field.
		this.program = findProgramById(programId);

		setContentView(R.layout.tv_program_detail);
		matchContainerView = (ViewGroup)findViewById(R.id.container);
		// Created before any checkbox is bound, because the program and match checkboxes all query
		// and update alarms through it.
		daMgr = new GarnedexAlarmManager(this);

		((TextView)findViewById(R.id.txt_header_title)).setText(program.getTitle());
		((TextView)findViewById(R.id.txt_program_time)).setText(formatProgramTime(program));
		((TextView)findViewById(R.id.txt_program_station)).setText(program.getStation());

		CheckBox programAlarmCheck = (CheckBox)findViewById(R.id.check_program_alarm);
		// Checked state is set before the listener is attached, so showing an existing alarm
		// neither sets it again nor tweets.
		programAlarmCheck.setChecked(daMgr.isTVProgramAlarmSet(program.getId()));
		programAlarmCheck.setEnabled(daMgr.canSetAlarm(program));
		programAlarmCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton view, boolean isChecked) {

				if (isChecked) {
					daMgr.setTVProgramAlarm(program);

					// アラーム通知をツイート
					User user = getLoggedInUser();
					// When no user is logged in, only the alarm is set and the tweet step is
					// skipped.
					if (user != null) {
						ConfigPreferences prefs = getConfigPreferences();
						String alertMessage = String.format(prefs.getString("annouceTweet.programAlarm.alert"), program.getTitle());
						String time = CommonUtil.formateDateTime(program.getStartAt());
						// Both templates come from preferences: the alert takes the program title,
						// and the tweet takes the screen name, the formatted start time and the
						// title, in that order.
						String text = String.format(prefs.getString("annouceTweet.programAlarm.tweet"), user.screenName, time, program.getTitle());
						AnnounceTweet.tweet(TVProgramDetailActivity.this, user, alertMessage, text);
					}

				} else {
					daMgr.unsetTVProgramAlarm(program);
				}
			}
		});

		addMatchesOfProgram();
	}

	// プログラムに関連づく試合情報をビューに追加する
	private void addMatchesOfProgram() {

		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(getApplicationContext(), "garnedex_schedule.db", null);

		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			DaoMaster daoMaster = new DaoMaster(db);

			DaoSession daoSession = daoMaster.newSession();
			TVProgram2MatchDao dao = daoSession.getTVProgram2MatchDao();

			// Link rows tie this program id to match ids; each row's Match is read through
			// getMatch while the helper is still open.
			List<TVProgram2Match> programMatches = dao.queryBuilder()
					.where(TVProgram2MatchDao.Properties.ProgramId.eq(program.getId()))
					.list();

			List<Match> matchList = new ArrayList<Match>(programMatches.size());
			for (TVProgram2Match tvProgram2Match : programMatches) {
				Match match = tvProgram2Match.getMatch();
				// Rows whose match cannot be found are skipped rather than shown.
				if (match != null) {
					matchList.add(match);
				}
			}
			// The query has no ordering, so matches are sorted by start time, then title.
			Collections.sort(matchList, new MatchComparator());

			int margin = getResources().getDimensionPixelSize(R.dimen.match_list_item_margin);

			int count = 0;
			for (final Match match : matchList) {

				View view = createMatchView(inflater, match);

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// Only a bottom margin is set, which spaces the rows vertically.
				lp.setMargins(0, 0, 0, margin);

				matchContainerView.addView(view, lp);

				count++;
			}

			// count ends equal to matchList.size(); with no matches, the heading of the match list
			// is hidden.
			if (count < 1) {
				findViewById(R.id.txt_program_match_list).setVisibility(View.GONE);
			}
		} finally {
			helper.close();
		}

	}

	// 試合情報を表示するビューを作成する
	private View createMatchView(final LayoutInflater inflater, final Match match) {

		// Inflated with no parent; addMatchesOfProgram supplies the layout params when it adds the
		// row.
		View view = ViewGroup.inflate(this, R.layout.match_detail_item, null);

		((TextView)view.findViewById(R.id.txt_match_title)).setText(match.getTitle());
		((TextView)view.findViewById(R.id.txt_match_time)).setText(formatMatchTime(match));

		ImageView eventIconImage = (ImageView)view.findViewById(R.id.img_event_icon);
		eventIconImage.setImageDrawable(CommonUtil.getEventDrawable(getApplicationContext(),
				match.getEventId()));

		CheckBox matchAlarmCheck = (CheckBox)view.findViewById(R.id.check_alarm);

		matchAlarmCheck.setEnabled(daMgr.canSetAlarm(match));
		// As with the program box, the checked state is set before the listener, so existing
		// alarms are not set again.
		matchAlarmCheck.setChecked(daMgr.isMatchAlarmSet(match.getId()));
		matchAlarmCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton v, boolean chk) {
				if (chk) {
					daMgr.setMatchAlarm(match);
				} else {
					daMgr.unsetMatchAlarm(match);
				}
			}
		});

		// One listener serves both links of a row; it captures this row's match, so each row opens
		// its own event.
		final View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.view_match_detail_cheer_event:
					gotoVisualMode(match.getEventId());
					break;

				case R.id.view_match_detail_about_event:
					gotoAboutEvent(match.getEventId());
					break;

				default:
					break;
				}
			}
		};

		view.findViewById(R.id.view_match_detail_cheer_event).setOnClickListener(onClickListener);
		view.findViewById(R.id.view_match_detail_about_event).setOnClickListener(onClickListener);

		return view;
	}

	private String formatProgramTime(final TVProgram p) {
		// E.g. the start date with weekday, the start time, a wave dash and the end time; unlike
		// match rows, the end time is always appended.
		return CommonUtil.formatDateWithDayOfWeek(p.getStartAt()) + " " + CommonUtil.formatTime(p.getStartAt()) + "\u301c" + CommonUtil.formatTime(p.getEndAt());
	}

	private TVProgram findProgramById(final long programId) {

		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(getApplicationContext(), "garnedex_schedule.db", null);

		SQLiteDatabase db = helper.getWritableDatabase();
		DaoMaster daoMaster = new DaoMaster(db);

		DaoSession daoSession = daoMaster.newSession();
		TVProgramDao tvProgramDao = daoSession.getTVProgramDao();

		try {
			// Looks up by primary key; the helper is closed in finally once the entity has been
			// read.
			return tvProgramDao.load(programId);
		} finally {
			helper.close();
		}
	}

	private String formatMatchTime(final Match match) {

		// Formatted here with the Japanese locale, so the weekday prints in Japanese; e.g. a 9:05
		// start shows as 9:05, because H has no leading zero.
		SimpleDateFormat dfStart = new SimpleDateFormat("M/d(E) H:mm", Locale.JAPAN);
		StringBuilder result = new StringBuilder();

		result.append(dfStart.format(match.getStartAt()));
		result.append("\u301c");
		if (match.getEndAt() != null) {
			SimpleDateFormat dfEnd = new SimpleDateFormat("H:mm", Locale.JAPAN);
			result.append(dfEnd.format(match.getEndAt()));
		}

		return result.toString();
	}

	// 競技の詳細を表示する
	private void gotoAboutEvent(final int eventId) {
		Intent intent = new Intent(getApplicationContext(),
				EventDetailActivity.class);
		// Both targets receive the event id under the same "event" key.
		intent.putExtra("event", eventId);
		startActivity(intent);
	}

	// 競技場に応援にいく
	private void gotoVisualMode(final int eventId) {
		Intent intent = new Intent(getApplicationContext(),
				VisualModeActivity.class);
		intent.putExtra("event", eventId);
		startActivity(intent);
	}

}
