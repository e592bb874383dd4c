/*
 * Lists the alarms the user has registered in three groups (events, matches and TV programs), plus
 * a sound switch, and lets each alarm be turned off or on again in place. onCreateView creates a
 * GarnedexAlarmManager, reads its stored ids, resolves matches and programs through DaoUtils, and
 * adds one row per item with its check box already ticked. Each row's listener holds its item and
 * calls the manager's set or unset method on every toggle, so a row stays on screen until the view
 * is rebuilt. The add buttons open the event list or schedule screens.
 */
package jp.garnedex.mypage.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import java.util.ArrayList;

import jp.garnedex.R;
import jp.garnedex.activity.BaseActivity;
import jp.garnedex.dao.Match;
import jp.garnedex.dao.TVProgram;
import jp.garnedex.event.activity.EventListActivity;
import jp.garnedex.schedule.activity.ScheduleActivity;
import jp.garnedex.setting.GarnedexAlarmManager;
import jp.garnedex.util.CommonUtil;
import jp.garnedex.util.DaoUtils;

public class AlarmFragment extends Fragment implements OnClickListener{
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Created anew in each onCreateView and shared by every check box listener below; those
	 * listeners only fire on views built after it is assigned.
	 */
	private GarnedexAlarmManager daMgr;
	
	public static AlarmFragment newInstance() {
		AlarmFragment f = new AlarmFragment();
		return f;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		// The hosting activity must be a BaseActivity, or this cast throws ClassCastException.
		daMgr = new GarnedexAlarmManager((BaseActivity)getActivity());
		View view = inflater.inflate(R.layout.mypage_alarm, container, false);

		//音声チェックボタン
		CheckBox soundCheck = (CheckBox) view.findViewById(R.id.check_alarm_sound);
		// The stored value is applied before the listener is attached, so this initial setChecked
		// does not call setSoundEnabled back.
		soundCheck.setChecked(daMgr.isSoundEnabled());
		soundCheck.setOnCheckedChangeListener(new SoundCheckListener());

		//イベント
		ViewGroup eventAlarmList = (ViewGroup) view.findViewById(R.id.view_mypage_alarm_event_list);
		view.findViewById(R.id.btn_mypage_alarm_add_event).setOnClickListener(this);
		// Event ids are shown without any lookup, so every stored id gets a row, named through
		// CommonUtil.getEventName.
		for (int eventId : daMgr.getEventIds()) {
			String eventName = CommonUtil.getEventName(this.getActivity(), eventId);
			View eventItemView = inflater.inflate(R.layout.mypage_alarm_list_item, eventAlarmList, false);
			TextView title = (TextView) eventItemView.findViewById(R.id.txt_mypage_alarm_list_item_title);
			title.setText(eventName);
			CheckBox eventCheck = (CheckBox) eventItemView.findViewById(R.id.check_alarm);
			// Ticked before the listener is attached, so building the row does not call
			// setEventAlarm.
			eventCheck.setChecked(true);
			eventCheck.setOnCheckedChangeListener(new EventAlarmCheckListener(eventId));
			eventAlarmList.addView(eventItemView);
		}

		//試合
		ViewGroup matchAlarmList = (ViewGroup) view.findViewById(R.id.view_mypage_alarm_match_list);
		view.findViewById(R.id.btn_mypage_alarm_add_match).setOnClickListener(this);
		// A copy, since a stale id is deleted from the manager's list while looping.
		for (long matchId : new ArrayList<Long>(daMgr.getMatchIds())) {
			Match match = DaoUtils.findMatchById(this.getActivity(), matchId);
			// A stored match id that no longer resolves to a match is removed from the manager for
			// good.
			if (match == null) {
				daMgr.deleteInvalidMatchId(matchId);
				continue;
			}
			// Matches that canSetAlarm rejects are only hidden, not deleted, so their ids stay
			// stored and are checked again on the next rebuild.
			if (daMgr.canSetAlarm(match)) {
				View matchItemView = inflater.inflate(R.layout.mypage_alarm_list_item, matchAlarmList, false);
				TextView title = (TextView) matchItemView.findViewById(R.id.txt_mypage_alarm_list_item_title);
				title.setText(match.getTitle());
				TextView time = (TextView) matchItemView.findViewById(R.id.txt_mypage_alarm_list_item_time);
				// Only match and program rows show the start time; event rows never touch this
				// view.
				time.setVisibility(View.VISIBLE);
				time.setText(CommonUtil.formateDateTime(match.getStartAt()));
				CheckBox matchCheck = (CheckBox) matchItemView.findViewById(R.id.check_alarm);
				matchCheck.setChecked(true);
				matchCheck.setOnCheckedChangeListener(new MatchAlarmCheckListener(match));
				matchAlarmList.addView(matchItemView);
			}
		}

		//テレビ番組
		ViewGroup tvProgramAlarmList = (ViewGroup) view.findViewById(R.id.view_mypage_alarm_tvprogram_list);
		view.findViewById(R.id.btn_mypage_alarm_add_tvprogram).setOnClickListener(this);
		// Unlike the match loop, a missing program is just skipped and nothing is deleted, so
		// iterating the manager's list directly is enough here.
		for (long programId : daMgr.getTVProgramIds()) {
			TVProgram program = DaoUtils.findTVProgramById(this.getActivity(), programId);
			if (program == null) {
				continue;
			}

			if (daMgr.canSetAlarm(program)) {
				View programItemView = inflater.inflate(R.layout.mypage_alarm_list_item, tvProgramAlarmList, false);
				TextView title = (TextView) programItemView.findViewById(R.id.txt_mypage_alarm_list_item_title);
				// The title and subtitle are shown on two lines of the same text view.
				title.setText(program.getTitle() + "\n" + program.getSubtitle());
				TextView time = (TextView) programItemView.findViewById(R.id.txt_mypage_alarm_list_item_time);
				time.setVisibility(View.VISIBLE);
				time.setText(CommonUtil.formateDateTime(program.getStartAt()));						
				CheckBox programAlarmCheck = (CheckBox) programItemView.findViewById(R.id.check_alarm);
				programAlarmCheck.setChecked(true);
				programAlarmCheck.setOnCheckedChangeListener(new TVProgramAlarmCheckListener(program));
				tvProgramAlarmList.addView(programItemView);
			}
		}

		return  view;
	}
	
	@Override
	public void onClick(View v) {
		// Each add button only navigates away; alarms are registered on the target screens, and
		// this list shows them when its view is built again.
		switch (v.getId()) {
		case R.id.btn_mypage_alarm_add_event:
			// イベント一覧
			Intent intent = new Intent(this.getActivity(), EventListActivity.class);

			this.startActivity(intent);
			break;

		case R.id.btn_mypage_alarm_add_match:
		// Both buttons open the schedule screen with the same page extra, the id of the TV
		// programs action bar button, so they land in the same place.
		case R.id.btn_mypage_alarm_add_tvprogram:
			// 番組（スケジュール）へ移動
			intent = new Intent(this.getActivity(), ScheduleActivity.class);
			intent.putExtra("page", R.id.btn_ab_tvprograms);
			this.startActivity(intent);
			break;

		default:
			break;
		}
	}

	/**
	 * Holds only the event id; each toggle registers or cancels that event's alarm, and the row
	 * stays so it can be ticked again.
	 */
	private class EventAlarmCheckListener implements OnCheckedChangeListener {
		private int eventId;

		public EventAlarmCheckListener(int eventId) {
			this.eventId = eventId;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				// アラーム登録
				daMgr.setEventAlarm(this.eventId);
			} else {
				// アラーム解除
				daMgr.unsetEventAlram(this.eventId);
			}
		}
	}

	/**
	 * Holds the Match resolved while the list was built, and hands that same object to the manager
	 * on every toggle.
	 */
	private class MatchAlarmCheckListener implements OnCheckedChangeListener {
		private Match match;

		public MatchAlarmCheckListener(Match match) {
			this.match = match;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				// アラーム登録
				daMgr.setMatchAlarm(this.match);
			} else {
				// アラーム解除
				daMgr.unsetMatchAlarm(this.match);
			}
		}
	}

	/**
	 * Holds the TVProgram resolved while the list was built, and hands that same object to the
	 * manager on every toggle.
	 */
	private class TVProgramAlarmCheckListener implements OnCheckedChangeListener {
		private TVProgram program;
		
		public TVProgramAlarmCheckListener(TVProgram program) {
			this.program = program;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				// アラーム登録
				daMgr.setTVProgramAlarm(this.program);
			} else {
				// アラーム解除
				daMgr.unsetTVProgramAlarm(this.program);
			}
		}
	}

	/**
	 * Writes the sound setting straight to the manager on each change, with no other action.
	 */
	private class SoundCheckListener implements OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			daMgr.setSoundEnabled(isChecked);
		}
	}
}
