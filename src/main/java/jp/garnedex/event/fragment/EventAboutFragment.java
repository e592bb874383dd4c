/*
 * Shows an event's about screen: a checkbox that sets or clears the event's alarm, and three
 * tappable views that open the cheer (visual mode) screen, the players list or the event's link
 * page. The event id arrives in the arguments bundle built by newInstance. onCreate restores it
 * from saved state or from those arguments, and onSaveInstanceState writes it back so it survives
 * recreation. onCreateView reads the current alarm state before it attaches the checkbox listener,
 * and onClick dispatches by view id to the three navigation helpers.
 */
package jp.garnedex.event.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import jp.garnedex.R;
import jp.garnedex.activity.BaseActivity;
import jp.garnedex.players.activity.PlayersActivity;
import jp.garnedex.setting.GarnedexAlarmManager;
import jp.garnedex.visual.activity.VisualModeActivity;

/**
 * 大会イベント詳細のアラーム設定と各画面への遷移
 */
public class EventAboutFragment extends Fragment implements View.OnClickListener {

	/**
	 * The arguments bundle and the saved-instance bundle share this key, so onCreate can read
	 * either one the same way.
	 */
	private static final String BUNDLE_EVENT_ID = "eventId";

	private int eventId;

	private CheckBox alarmCheckbox;


	public static Fragment newInstance(int eventId) {
		Bundle init = new Bundle();
		init.putInt(BUNDLE_EVENT_ID, eventId);
		EventAboutFragment f = new EventAboutFragment();
		f.setArguments(init);
		return f;
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		// Saved state takes precedence over the original arguments; if both are null, eventId
		// keeps its default of 0.
		if (state == null) {
			state = getArguments();
		}
		if (state != null) {
			eventId = state.getInt(BUNDLE_EVENT_ID);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(BUNDLE_EVENT_ID, eventId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.event_detail_about, container, false);

		// The cast requires the host activity to be a BaseActivity; any other host fails here with
		// a ClassCastException.
		final GarnedexAlarmManager daMgr = new GarnedexAlarmManager((BaseActivity) getActivity());

		this.alarmCheckbox = (CheckBox) view.findViewById(R.id.check_menu_event_detail_about_alarm);

		// The checked state is applied before the listener is attached, so showing the stored
		// state does not call setEventAlarm or unsetEventAlram.
		this.alarmCheckbox.setChecked(daMgr.isEventAlarmSet(eventId));
		this.alarmCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					daMgr.setEventAlarm(eventId);
				} else {
					daMgr.unsetEventAlram(eventId);
				}
			}
		});

		view.findViewById(R.id.view_event_detail_about_cheer).setOnClickListener(this);
		view.findViewById(R.id.view_event_detail_about_players).setOnClickListener(this);
		view.findViewById(R.id.view_event_detail_about_event).setOnClickListener(this);

		return view;
	}



	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.view_event_detail_about_cheer:
			moveToCheer();
			break;
		case R.id.view_event_detail_about_players:
			moveToPlayersList();
			break;
		case R.id.view_event_detail_about_event:
			moveToEventDetail();
			break;
		}

	}

	private void moveToEventDetail() {
		((BaseActivity) getActivity()).moveToEventLink(this.eventId);
	}

	private void moveToCheer() {
		final Intent intent = new Intent(getActivity(), VisualModeActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing VisualModeActivity
		// instead of stacking another copy on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("event", this.eventId);
		startActivity(intent);
	}

	private void moveToPlayersList() {
		final Intent intent = new Intent(getActivity(), PlayersActivity.class);
		intent.putExtra("page", PlayersActivity.PAGE_PLAYERS_LIST);
		intent.putExtra("eventId", this.eventId);
		startActivity(intent);
	}



}
