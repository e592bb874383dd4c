/*
 * Lists all players and filters the list as the user types. Each onCreateView loads the full
 * player array and clears any leftover text before attaching the text watcher. searchPlayer("")
 * then shows everyone. Every text change rebuilds the adapter from players whose name or furigana
 * contains the keyword. Tapping a row asks PlayersActivity to show that player's detail on the
 * back stack, so Back returns to this search.
 */
package jp.garnedex.players.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.garnedex.R;
import jp.garnedex.api2.data.response.PlayersRespData.PlayerData;
import jp.garnedex.players.activity.PlayersActivity;
import jp.garnedex.util.Logger;
import jp.garnedex.util.PlayersUtil;
import jp.garnedex.widget.PlayerAdapter;

/**
 * 選手サーチ画面.
 *
 * @see PlayerSearchFragment#newInstance()
 *
 */
public class PlayerSearchFragment extends Fragment {

	/**
	 * The unfiltered source for every search, reloaded on each onCreateView.
	 */
	private PlayerData[] playerDatas;
	private ListView playersSearchList;

	public static PlayerSearchFragment newInstance() {

		PlayerSearchFragment f = new PlayerSearchFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		Logger.i("PlayerSearchFragment # onCreateView");

		View layout = inflater.inflate(R.layout.players_search, container, false);

		// この時に全選手データをとっておく.
		playerDatas = PlayersUtil.getPlayerDatas(getActivity());

		playersSearchList = (ListView) layout.findViewById(R.id.list_players_search);
		playersSearchList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The item comes from the current adapter, so the position refers to the filtered
				// list.
				PlayerData playerData = (PlayerData) parent.getItemAtPosition(position);
				moveToPlayerDetail(playerData);
			}
		});

		// 選手名テキスト.
		EditText playerNameEditText = (EditText) layout.findViewById(R.id.edittxt_players_search);
		Logger.i("already set text: "+playerNameEditText.getText());

		// 残っているキーワードを消す。
		playerNameEditText.setText("");

		// The watcher is attached only after the field is cleared, so the reset does not trigger a
		// search on its own.
		playerNameEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String keyword = s.toString();
				searchPlayer(keyword);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});

		// Fills the list with every player at first, since the watcher has not fired yet.
		searchPlayer("");

		return layout;
	}

	private void moveToPlayerDetail(PlayerData playerData) {

		PlayersActivity activity = (PlayersActivity) getActivity();
		// true puts the detail screen on the back stack, so Back brings this search screen back.
		activity.showPlayerDetailFragment(playerData.playerid, true);
	}

	/**
	 * 現在のキーワードをもとに選手を検索.
	 * 最終的にはリストビューの更新.
	 * 検索キーワードが空文字ならすべての選手を表示.
	 *
	 * @param keyword
	 */
	private void searchPlayer(String keyword) {

		Logger.i("searchPlayer: " + keyword);

		// A new adapter is built on each keystroke rather than filtering the existing one in
		// place.
		List<PlayerData> collected = collectPlayerByName(keyword);
		PlayerAdapter playerSearchAdapter = new PlayerAdapter(getActivity(), R.layout.players_listitem, collected);
		playersSearchList.setAdapter(playerSearchAdapter);
	}

	/**
	 * 選手リストを指定の文字列でフィルタリング.
	 *
	 * @param keyword
	 *            フィルター文字列
	 * @return フィルター済選手リスト.
	 */
	private List<PlayerData> collectPlayerByName(String keyword) {

		List<PlayerData> collected = new ArrayList<PlayerData>();

		for (PlayerData pd : playerDatas) {

			// An empty keyword keeps every player; otherwise a player matches when its name or
			// furigana contains the keyword, case-sensitively.
			if (keyword.length() == 0) {

				// 条件なし.
				collected.add(pd);

			} else if (pd.name.contains(keyword) || pd.furigana.contains(keyword)) {

				// 一致したもののみ.
				collected.add(pd);
			}
		}
		return collected;
	}
}
