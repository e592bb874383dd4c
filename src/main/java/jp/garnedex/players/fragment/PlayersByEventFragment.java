/*
 * Shows the players-directory menu screen under the title 選手名鑑. It fills a MenuButtonTable with
 * event ids and passes the tapped id to the hosting PlayersActivity, which opens the player list
 * for that event.
 */
package jp.garnedex.players.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.garnedex.Constants;
import jp.garnedex.R;
import jp.garnedex.players.activity.PlayersActivity;
import jp.garnedex.util.Logger;
import jp.garnedex.widget.MenuButtonTable;

public class PlayersByEventFragment extends Fragment {

    public static final String BUNDLE_EVENT_ID = "eventId";

    /**
     * 初期化用のメソッド.
     */
    public static PlayersByEventFragment newInstance() {
    	PlayersByEventFragment f = new PlayersByEventFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.i("PlayersByEventFragment # onCreateView");
    	View view = inflater.inflate(R.layout.players_event, container, false);

    	((TextView)view.findViewById(R.id.txt_header_title)).setText("選手名鑑");

    	MenuButtonTable table = (MenuButtonTable)view.findViewById(R.id.table_player_events);
        // A tapped menu button passes its event id straight to the activity, and this fragment
        // keeps no state of its own.
        table.setOnMenuButtoClickListener(new MenuButtonTable.OnMenuButtonClickListener() {
			@Override
			public void onMenuButtonClicked(int eventId) {
				moveToPlayersList(eventId);
			}
		});

        // Ids run from 1 up to MAX_EVENT_SIZE minus one, so a value of 5 gives the table 1, 2, 3
        // and 4.
        List<Integer> eventIds = new ArrayList<Integer>();
        for (int i = 1; i < Constants.MAX_EVENT_SIZE; i++) {
        	eventIds.add(i);
        }
        table.setEventIds(eventIds);

        return view;
    }

    /**
     * The cast means this fragment must be hosted by PlayersActivity, or the tap fails with a
     * ClassCastException.
     */
    private void moveToPlayersList(int eventId) {
    	((PlayersActivity)getActivity()).showPlayersListFragment(eventId, true);
    }
}
