/*
 * Lists the players who take part in one event, with buttons that narrow the list to men or women.
 * The event id comes from the newInstance arguments or from restored state, and the full player
 * array is loaded once in onCreate. Each view build and each gender tap filters that array through
 * collectPlayerByEventId into a new PlayerAdapter. Tapping a row sends the player's id to the
 * hosting PlayersActivity, which shows the detail screen.
 */
package jp.garnedex.players.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.garnedex.R;
import jp.garnedex.api2.data.response.PlayersRespData.PlayerData;
import jp.garnedex.players.activity.PlayersActivity;
import jp.garnedex.util.CommonUtil;
import jp.garnedex.util.PlayersUtil;
import jp.garnedex.widget.PlayerAdapter;

public class PlayersListFragment extends Fragment {

    private static final String BUNDLE_EVENT_ID = "eventId";

    /**
     * Holds every player from PlayersUtil, loaded in onCreate; filtering builds new lists and
     * never changes this array.
     */
    private PlayerData[] playerDatas;

    /**
     * Serves as the filter key and selects the header icon and name; it stays 0 when neither
     * bundle holds it.
     */
    private int eventId;

    private Button buttonMan;
    private Button buttonWoman;

    private static enum Gender {BOTH, MAN, WOMAN};

    /**
     * 初期化用のメソッド.
     */
    public static PlayersListFragment newInstance(int eventId) {
        Bundle init = new Bundle();
        init.putInt(BUNDLE_EVENT_ID, eventId);
        PlayersListFragment f = new PlayersListFragment();
        f.setArguments(init);
        return f;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // A restored state bundle is read first. The arguments from newInstance are used when
        // there is none or it lacks the event id. If the bundle read lacks the key, getInt yields 0.
        if (null == state || !state.containsKey(BUNDLE_EVENT_ID)) {
            state = getArguments();
        }
        if (null != state){
            eventId = state.getInt(BUNDLE_EVENT_ID);
        }

        // Loaded here so it is ready before onCreateView, which filters it at once.
        playerDatas = PlayersUtil.getPlayerDatas(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.players_list, container, false);

    	ListView playersInEventList = (ListView) view.findViewById(R.id.list_players_list);
    	playersInEventList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item comes from the adapter now set, so after a gender switch it is a player
				// from the filtered list.
				PlayerData playerData = (PlayerData)parent.getItemAtPosition(position);
				moveToPlayerDetail(playerData);
			}
		});

        ImageView eventIcon = (ImageView)view.findViewById(R.id.img_players_list_event);
        eventIcon.setImageDrawable(CommonUtil.getEventDrawable(getActivity(), eventId));
        TextView eventName = (TextView)view.findViewById(R.id.txt_players_list_event);
        eventName.setText(CommonUtil.getEventName(getActivity(), eventId));

        // The first view shows both genders, with neither toggle selected.
        List<PlayerData> playerDatasInEvent = collectPlayerByEventId(eventId, Gender.BOTH);
        PlayerAdapter playersInEventListAdapter
        		= new PlayerAdapter(getActivity(), R.layout.players_listitem, playerDatasInEvent);
        playersInEventList.setAdapter(playersInEventListAdapter);

        // *** 男女切り替えボタン ***
        buttonMan = (Button)view.findViewById(R.id.btn_players_list_man);
        buttonWoman = (Button)view.findViewById(R.id.btn_players_list_woman);
        buttonMan.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onGenderSelected(Gender.MAN);
			}
		});
        buttonWoman.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onGenderSelected(Gender.WOMAN);
			}
        });

        return view;
    }

    /**
     * Marks the chosen button selected and the other unselected, then rebuilds the list for that
     * gender with a new adapter rather than changing the old one. The fragment's view must exist,
     * because the list is looked up through getView.
     */
    private void onGenderSelected(Gender gender) {
        // フラグを切り替え
    	if (gender == Gender.MAN) {
    		buttonMan.setSelected(true);
    		buttonWoman.setSelected(false);
    	} else if (gender == Gender.WOMAN) {
    		buttonMan.setSelected(false);
    		buttonWoman.setSelected(true);
    	} else {
    		// BOTH
    		buttonMan.setSelected(false);
    		buttonWoman.setSelected(false);
    	}

        List<PlayerData> playerDatasInEvent = collectPlayerByEventId(eventId, gender);
        PlayerAdapter playersInEventListAdapter
        	= new PlayerAdapter(getActivity(), R.layout.players_listitem, playerDatasInEvent);

        ListView playersInEventList = (ListView) getView().findViewById(R.id.list_players_list);
        playersInEventList.setAdapter(playersInEventListAdapter);
    }

    private void moveToPlayerDetail(PlayerData playerData) {
    	// The cast requires a PlayersActivity host, and the player is identified to it only by
    	// playerid.
    	PlayersActivity activity =(PlayersActivity)getActivity();
    	activity.showPlayerDetailFragment(playerData.playerid, true);
    }

    /**
     * 該当する競技に参加する選手のリストを作成する.
     */
    private List<PlayerData> collectPlayerByEventId(int eventId, Gender gender) {
		// The local list shadows the field, which is why the loop reads this.playerDatas. Order
		// follows the loaded array. A player passes when hasEventId matches and the gender rule
		// holds: MAN keeps a gender of exactly "M", WOMAN keeps every other value including null,
		// and BOTH keeps all. For example, players in the event with genders "M", "F" and null
		// give one row for MAN and two for WOMAN.
		List<PlayerData> playerDatas = new ArrayList<PlayerData>();
		for (PlayerData pd : this.playerDatas) {
			if (pd.hasEventId(eventId)) {
				// 性別条件をチェック
				if (gender == Gender.BOTH
						|| (gender == Gender.MAN && "M".equals(pd.gender))
						|| (gender == Gender.WOMAN && !"M".equals(pd.gender))) {
					playerDatas.add(pd);
				}
			}
		}
		return playerDatas;
    }

}
