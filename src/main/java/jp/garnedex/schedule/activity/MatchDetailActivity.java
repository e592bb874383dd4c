/*
 * Shows one match's title, time and event icon, lets the user toggle an alarm for it, and links to
 * the event's visual mode and detail screens. onCreate requires a matchId extra and loads the
 * match into the match field. The checkbox listener and both navigation methods then read that
 * field. This activity is the click listener for the two link views.
 */
package jp.garnedex.schedule.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garnedex.R;
import jp.garnedex.activity.BaseActivity;
import jp.garnedex.dao.Match;
import jp.garnedex.event.activity.EventDetailActivity;
import jp.garnedex.setting.GarnedexAlarmManager;
import jp.garnedex.util.CommonUtil;
import jp.garnedex.util.DaoUtils;
import jp.garnedex.visual.activity.VisualModeActivity;

public class MatchDetailActivity extends BaseActivity implements View.OnClickListener {
	/** ログ出力用のTAG */
	public static final String TAG = MatchDetailActivity.class.getSimpleName();

	/** 表示中の試合情報 */
	private Match match;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.match_detail);

		Intent intent = getIntent();
		long matchId = intent.getLongExtra("matchId", -1L);

		// -1 is the default for a missing extra, so the screen cannot open without an id.
		if (matchId == -1L) {
			throw new IllegalStateException("Intent に matchId が指定されていません。");
		}

		match = findMatchById(matchId);

		((TextView)findViewById(R.id.txt_header_title)).setText(match.getTitle());
		((TextView)findViewById(R.id.txt_match_title)).setText(match.getTitle());
		((TextView)findViewById(R.id.txt_match_time)).setText(formatMatchTime(match));
		ImageView eventIconImage = (ImageView)findViewById(R.id.img_event_icon);
		eventIconImage.setImageDrawable(CommonUtil.getEventDrawable(getApplicationContext(),
				match.getEventId()));

		final CheckBox alarmCheck = (CheckBox)findViewById(R.id.check_alarm);
		final GarnedexAlarmManager daMgr = new GarnedexAlarmManager(this);

		alarmCheck.setEnabled(daMgr.canSetAlarm(match));
		// The checked state is applied before the listener is attached, so showing an existing
		// alarm does not set it again; a disabled box still shows an alarm that is already set.
		alarmCheck.setChecked(daMgr.isMatchAlarmSet(matchId));
		alarmCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton v, boolean chk) {
				if (chk) {
					daMgr.setMatchAlarm(match);
				} else {
					daMgr.unsetMatchAlarm(match);
				}
			}
		});

		findViewById(R.id.view_match_detail_cheer_event).setOnClickListener(this);
		findViewById(R.id.view_match_detail_about_event).setOnClickListener(this);
	}

	private String formatMatchTime(final Match match) {

		StringBuilder result = new StringBuilder();

		// Yields the start date and time, a wave dash, then the end time only when one is known;
		// with no end time the text ends at the dash.
		result.append(CommonUtil.formateDateTime(match.getStartAt()));
		result.append("\u301c");
		if (match.getEndAt() != null) {
			result.append(CommonUtil.formatTime(match.getEndAt()));
		}

		return result.toString();
	}

	private Match findMatchById(final long matchId) {
		return DaoUtils.findMatchById(getApplicationContext(), matchId);
	}

	@Override
	public void onClick(View v) {
		// Both link views route here because onCreate registered this activity as their listener;
		// any other id is ignored.
		switch (v.getId()) {
		case R.id.view_match_detail_cheer_event:
			gotoVisualMode();
			break;

		case R.id.view_match_detail_about_event:
			gotoAboutEvent();
			break;

		default:
			break;
		}
	}

	// 競技の詳細を表示する
	private void gotoAboutEvent() {
		Intent intent = new Intent(getApplicationContext(),
				EventDetailActivity.class);
		// Both targets receive the event id under the same "event" key.
		intent.putExtra("event", match.getEventId());
		startActivity(intent);
	}

	// 競技場に応援にいく
	private void gotoVisualMode() {
		Intent intent = new Intent(getApplicationContext(),
				VisualModeActivity.class);
		intent.putExtra("event", match.getEventId());
		startActivity(intent);
	}

}
