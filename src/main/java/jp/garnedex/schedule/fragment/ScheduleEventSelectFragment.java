/*
 * Shows a menu of event buttons and opens the event detail screen on its schedule page for the
 * tapped event. onCreateView fills a MenuButtonTable with event ids 1 through 31 and registers a
 * listener that forwards the tapped id to showEventSchedule, which starts EventDetailActivity.
 */
package jp.garnedex.schedule.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.garnedex.R;
import jp.garnedex.event.activity.EventDetailActivity;
import jp.garnedex.util.Logger;
import jp.garnedex.widget.MenuButtonTable;

/**
 * スケジュール競技選択画面
 */
public class ScheduleEventSelectFragment extends Fragment {

    /**
     * An instance field rather than a static one, so it takes the simple name of the runtime
     * class.
     */
    private final String TAG = getClass().getSimpleName();

    public static final String EVENT_ID = "eventId";

    public static ScheduleEventSelectFragment newInstance() {
        ScheduleEventSelectFragment f = new ScheduleEventSelectFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.schedule_event_select, container, false);

        MenuButtonTable eventTable = (MenuButtonTable) view.findViewById(R.id.table_menu_events);
        List<Integer> eventIds = new ArrayList<Integer>();
        // The loop bound is inclusive, so the table receives 31 ids, starting at 1.
        final int maxEventId = 31;
        for (int i = 1; i<=maxEventId; i++) {
            eventIds.add(i);
        }

        eventTable.setEventIds(eventIds);
        eventTable.setOnMenuButtoClickListener(new MenuButtonTable.OnMenuButtonClickListener() {
            @Override
            public void onMenuButtonClicked(int eventId) {
                showEventSchedule(eventId);
            }
        });

        return view;
    }

    private void showEventSchedule(int eventId) {
        Logger.d(TAG, "showEventSchedule(): " + eventId);
        Intent intent = new Intent(getActivity(), EventDetailActivity.class);
        // The id is sent under the event extra key, not under this class's EVENT_ID constant.
        intent.putExtra("event", eventId);
        intent.putExtra("page", EventDetailActivity.PAGE_EVENT_SCHEDULE);
        startActivity(intent);
    }

}
