/*
 * Hosts four player screens in one container view and switches between them with fragment replace
 * transactions. An intent extra picks the first screen. Each show method sets `page`, calls
 * resetActionBarButtons to highlight the matching tab button, then begins a transaction that first
 * asks the manager to save the current fragment's state. Only the list and detail screens can be
 * pushed onto the back stack, and onBackStackChanged maps the visible fragment's tag back to
 * `page` so the buttons match after a pop or a restore.
 */
package jp.garnedex.players.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import jp.garnedex.R;
import jp.garnedex.activity.BaseActivity;
import jp.garnedex.players.fragment.PlayerDetailFragment;
import jp.garnedex.players.fragment.PlayerSearchFragment;
import jp.garnedex.players.fragment.PlayersByEventFragment;
import jp.garnedex.players.fragment.PlayersListFragment;

public class PlayersActivity extends BaseActivity implements
		FragmentManager.OnBackStackChangedListener {

	/**
	 * Intent extra keys that callers use to choose the start screen and its event or player id.
	 */
	public final static String EXTRA_PAGE = "page";
	public final static String EXTRA_EVENT_ID = "eventId";
	public final static String EXTRA_PLAYER_ID = "playerId";

	/**
	 * Screen codes read by onCreate and resetActionBarButtons, and stored in `page`.
	 */
	public final static int PAGE_PLAYERS_BY_EVENT = 1;
	public final static int PAGE_PLAYER_SEARCH = 2;
	public final static int PAGE_PLAYERS_LIST = 3;
	public final static int PAGE_PLAYER_DETAIL = 4;

	/**
	 * Tags given to each replace; onBackStackChanged reads them to tell which screen is showing.
	 */
	public final static String TAG_PLAYERS_BY_EVENT = "playersByEventTag";
	public final static String TAG_PLAYER_SEARCH = "playerSearchTag";
	public final static String TAG_PLAYERS_LIST = "playersListTag";
	public final static String TAG_PLAYER_DETAIL = "playerDetailTag";

	private Button abPlayersEventButton;
	private Button abPlayerSearchButton;

	/**
	 * The single container that every transaction replaces into and that findFragmentById looks
	 * in.
	 */
	private int fragmentHolderViewId = R.id.panel_players_content;

	/**
	 * Current screen code, which resetActionBarButtons reads to decide which tab button is
	 * selected.
	 */
	private int page;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.players);

		// initialize action bars.

		Intent intent = getIntent();
		// With no extra the activity opens on the by-event screen.
		page = intent.getIntExtra(EXTRA_PAGE, PAGE_PLAYERS_BY_EVENT);

		abPlayersEventButton = (Button) findViewById(R.id.btn_players_ab_events);
		abPlayerSearchButton = (Button) findViewById(R.id.btn_players_ab_search);

		FragmentManager fm = getSupportFragmentManager();
		// Registered before any transaction so that every later back-stack pop re-syncs page and
		// buttons.
		fm.addOnBackStackChangedListener(this);

		if (savedInstanceState != null) {

			// The restored fragment and back stack are kept; page and buttons follow that fragment.
			onBackStackChanged();

		} else if (page == PAGE_PLAYERS_BY_EVENT) {

			showPlayersByEventFragment();

		} else if (page == PAGE_PLAYERS_LIST) {

			// A missing extra gives event id 0.
			int eventId = intent.getIntExtra(EXTRA_EVENT_ID, 0);
			showPlayersListFragment(eventId, false);

		} else if (page == PAGE_PLAYER_DETAIL) {

			int playerId = intent.getIntExtra(EXTRA_PLAYER_ID, 0);
			showPlayerDetailFragment(playerId, false);

		} else {

			// Every other page value, PAGE_PLAYER_SEARCH included, lands on the search screen.
			showPlayerSearchFragment();
		}

	}

	/**
	 * 選手リストを表示します.
	 *
	 * @param eventId
	 */
	public void showPlayersListFragment(int eventId, boolean addToBackStack) {

		// page must be set before resetActionBarButtons, because that method reads it to choose
		// the highlighted button.
		page = PAGE_PLAYERS_LIST;
		resetActionBarButtons();

		FragmentTransaction ft = beginFragmentTransaction();

		Fragment fragment = PlayersListFragment.newInstance(eventId);
		ft.replace(fragmentHolderViewId, fragment, TAG_PLAYERS_LIST);

		// When true, Back returns to the previous fragment and onBackStackChanged restores its
		// page; when false, the replace cannot be undone by Back.
		if (addToBackStack) {
			ft.addToBackStack(null);
		}

		ft.commit();
	}

	/**
	 * 選手詳細を表示します.
	 *
	 * @param playerId
	 */
	public void showPlayerDetailFragment(int playerId, boolean addToBackStack) {

		page = PAGE_PLAYER_DETAIL;
		resetActionBarButtons();

		FragmentTransaction ft = beginFragmentTransaction();

		Fragment fragment = PlayerDetailFragment.newInstance(playerId);
		ft.replace(fragmentHolderViewId, fragment, TAG_PLAYER_DETAIL);

		if (addToBackStack) {
			ft.addToBackStack(null);
		}

		ft.commit();
	}

	private void showPlayersByEventFragment() {

		page = PAGE_PLAYERS_BY_EVENT;
		resetActionBarButtons();

		FragmentTransaction ft = beginFragmentTransaction();

		Fragment fragment = PlayersByEventFragment.newInstance();
		// The two tab screens are never added to the back stack, so switching tabs replaces the
		// screen outright.
		ft.replace(fragmentHolderViewId, fragment, TAG_PLAYERS_BY_EVENT);

		ft.commit();
	}

	private void showPlayerSearchFragment() {

		page = PAGE_PLAYER_SEARCH;
		resetActionBarButtons();

		FragmentTransaction ft = beginFragmentTransaction();

		Fragment fragment = PlayerSearchFragment.newInstance();
		ft.replace(fragmentHolderViewId, fragment, TAG_PLAYER_SEARCH);

		ft.commit();
	}

	/**
	 * The clicked view's tag string selects the action, and tags other than "events" and "search"
	 * are ignored; a button that is already selected means its screen is showing, so the click
	 * does nothing rather than recreate it.
	 */
	public void onButtonClicked(View view) {

		String action = (String) view.getTag();

		if ("events".equals(action)) {

			if (!abPlayersEventButton.isSelected()) {

				showPlayersByEventFragment();
			}

		} else if ("search".equals(action)) {

			if (!abPlayerSearchButton.isSelected()) {

				showPlayerSearchFragment();
			}
		}
	}

	private void resetActionBarButtons() {

		// Both buttons are cleared first, so the list and detail pages leave neither one selected.
		abPlayersEventButton.setSelected(false);
		abPlayerSearchButton.setSelected(false);

		switch (page) {
		case PAGE_PLAYERS_BY_EVENT:
			abPlayersEventButton.setSelected(true);
			break;
		case PAGE_PLAYER_SEARCH:
			abPlayerSearchButton.setSelected(true);
			break;
		}
	}

	/**
	 * Opens the transaction and then asks the manager to save the state of the fragment about to
	 * be replaced, so callers only add the replace and commit.
	 */
	private FragmentTransaction beginFragmentTransaction() {

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		saveCurrentFragmentInstanceState(fm);
		return ft;
	}

	private void saveCurrentFragmentInstanceState(FragmentManager fragmentManager) {

		// Looks up whatever fragment currently sits in the shared container; on the first
		// transaction there is none.
		Fragment f = fragmentManager.findFragmentById(fragmentHolderViewId);

		if (f != null) {

			fragmentManager.saveFragmentInstanceState(f);
		}
	}

	@Override
	public void onBackStackChanged() {

		FragmentManager fm = getSupportFragmentManager();
		Fragment f = fm.findFragmentById(fragmentHolderViewId);

		// A tag matching none of the four leaves page unchanged, but the buttons are still reset
		// from it.
		final String tag = f.getTag();
		if (TAG_PLAYERS_LIST.equals(tag)) {
			page = PAGE_PLAYERS_LIST;
		} else if (TAG_PLAYER_DETAIL.equals(tag)) {
			page = PAGE_PLAYER_DETAIL;
		} else if (TAG_PLAYERS_BY_EVENT.equals(tag)) {
			page = PAGE_PLAYERS_BY_EVENT;
		} else if (TAG_PLAYER_SEARCH.equals(tag)) {
			page = PAGE_PLAYER_SEARCH;
		}

		resetActionBarButtons();
	}
}
