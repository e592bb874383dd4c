/*
 * Hosts the TV program list and the all-events schedule as fragments swapped in one container. The
 * page field decides what showPageFragment shows before it refreshes the buttons. That field is
 * set from the Intent extra, from the action-bar buttons or, after recreation, from the restored
 * fragment's tag. Every swap first stores the outgoing fragment's state in fragmentSavedStates
 * under its tag, and only the TV program fragment gets that state back.
 */
package jp.garnedex.schedule.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import java.util.HashMap;
import java.util.Map;

import jp.garnedex.R;
import jp.garnedex.activity.BaseActivity;
import jp.garnedex.schedule.fragment.ScheduleEventSelectFragment;
import jp.garnedex.schedule.fragment.TVProgramsFragment;

/**
 * スケージュールアクティビティクラス
 *
 * スケジュール画面（TVプログラム一覧画面、全競技スケージュール画面）をホストします。
 * Fragmentクラスの変更だけを行い、アクティビティは共有することで効率よく
 * ナビゲーションを実現しています。
 *
 * フラグメントを切り替える際に、表示中のフラグメントの状態をタグごとに保存し、
 * TVプログラム画面に戻った際にはその状態を復元します。
 *
 */
public class ScheduleActivity extends BaseActivity implements View.OnClickListener {

	/** ログ出力用のTAG */
	public static final String TAG = ScheduleActivity.class.getSimpleName();

	/** 初期表示ページ指定用キー */
	public static final String EXTRA_PAGE = "page";

	/**
	 * ページ指定値：TVプログラム表示
	 */
	public static final int PAGE_TV_PROGRAMS = R.id.btn_ab_tvprograms;

	/**
	 * ページ指定値：全競技スケージュール表示
	 */
	public static final int PAGE_ALL_EVENTS = R.id.btn_ab_all_events;

	/** TVプログラム一覧表示フラグメント */
	private TVProgramsFragment tvProgramsFragment;

	/** 全競技スケージュール一覧表示フラグメント */
	private ScheduleEventSelectFragment allEventsFragment;

	/** フラグメントのタグごとの保存状態 */
	private Map<String, Fragment.SavedState> fragmentSavedStates;

	/** フラグメントを追加する ViewGroup の ID */
	private int fragmentHolderViewId = R.id.schedule_fragment;

	/** 現在のページ：TVプログラムのスケージュール画面 or 全競技のスケージュール画面 */
	private int page;

	/** アクションバーのTVプログラムボタン Widget */
	private Button abTVProgramsButton;

	/** アクションバーの全競技スケージュールボタン Widget */
	private Button abAllEventsButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.schedule);

		Intent intent = getIntent();
		// Page values are the action-bar button ids, so the extra, onClick and the switch
		// statements share one set of constants; any other value falls to the TV page.
		page = intent.getIntExtra(EXTRA_PAGE, PAGE_TV_PROGRAMS);

		this.abTVProgramsButton = (Button) findViewById(R.id.btn_ab_tvprograms);
		this.abAllEventsButton = (Button) findViewById(R.id.btn_ab_all_events);

		abTVProgramsButton.setOnClickListener(this);
		abAllEventsButton.setOnClickListener(this);

		// A recreated screen keeps its restored fragment; page follows its tag.
		if (savedInstanceState == null) {
			// On a fresh start nothing is in the container yet, so no state is saved before the
			// first replace.
			showPageFragment();
		} else {
			// No transaction is made here; the fragment fields and the saved-state map start empty
			// again, so later switches create new fragment instances.
			String tag = getSupportFragmentManager().findFragmentById(fragmentHolderViewId).getTag();
			page = "allEventsTag".equals(tag) ? PAGE_ALL_EVENTS : PAGE_TV_PROGRAMS;
			resetActionBarButtons();
		}
	}

	/**
	 * ページを切り替えます。
	 * 必要に応じてボタンwidgetの色も切り替えます。
	 */
	private void showPageFragment() {

		switch (page) {

		case PAGE_ALL_EVENTS:
			showAllEventsFragment();
			break;

		case PAGE_TV_PROGRAMS:
		default:
			showTVProgramsFragment();
			break;
		}

		resetActionBarButtons();
	}

	/**
	 * フラグメントトランザクションを作成します。
	 * @return フラグメントトランザクション
	 */
	private FragmentTransaction beginFragmentTransaction() {

		// The outgoing fragment's state is captured when the transaction begins, before
		// showTVProgramsFragment or showAllEventsFragment adds its replace.
		FragmentManager fragMgr = getSupportFragmentManager();
		FragmentTransaction fragTx = fragMgr.beginTransaction();

		saveCurrentFragmentInstanceState(fragMgr);

		return fragTx;
	}

	/**
	 * 現在のアクティブなフラグメントの状態を保存します。
	 * @param fragMgr フラグメントマネージャ
	 */
	private void saveCurrentFragmentInstanceState(FragmentManager fragMgr) {
		Fragment currentFrag = fragMgr.findFragmentById(fragmentHolderViewId);

		if (currentFrag != null) {

			String tag = currentFrag.getTag();

			Fragment.SavedState state = fragMgr.saveFragmentInstanceState(currentFrag);

			// The map is created lazily, on the first switch that finds a fragment in the
			// container.
			if (fragmentSavedStates == null) {
				fragmentSavedStates = new HashMap<String, Fragment.SavedState>();
			}

			// A fragment with no tag, or with no state to save, leaves any earlier entry for that
			// tag in place.
			if (tag != null && state != null) {
				fragmentSavedStates.put(tag, state);
			}

		}
	}

	/**
	 * アクションバーのボタンWidget を変更します。（現在のページ以外のボタンをクリック可能（アクティブ）
	 * にします）
	 */
	private void resetActionBarButtons() {
		abAllEventsButton.setSelected(false);
		abTVProgramsButton.setSelected(false);

		// Both buttons are reset first, so after the switch exactly the current page's button is
		// selected and not clickable, and tapping it cannot start a switch to the page already
		// shown.
		abAllEventsButton.setClickable(true);
		abTVProgramsButton.setClickable(true);

		switch (page) {
		case PAGE_ALL_EVENTS:
			abAllEventsButton.setSelected(true);
			abAllEventsButton.setClickable(false);
			break;

		case PAGE_TV_PROGRAMS:
		default:
			abTVProgramsButton.setSelected(true);
			abTVProgramsButton.setClickable(false);
			break;
		}
	}

	/**
	 * TVプログラムフラグメントに切り替えます。
	 */
	private void showTVProgramsFragment() {

		FragmentTransaction fragTx = beginFragmentTransaction();

		String tag = "tvProgramsTag";
		// The instance is kept and reused for later switches within this activity instance.
		if (this.tvProgramsFragment == null) {
			this.tvProgramsFragment = TVProgramsFragment.newInstance();
		}

		if (this.fragmentSavedStates != null && this.fragmentSavedStates.containsKey(tag)) {
			// Reapplies the state saved when the TV page was last left, so its view state returns.
			this.tvProgramsFragment.setInitialSavedState(fragmentSavedStates.get(tag));
		}

		fragTx.replace(this.fragmentHolderViewId, this.tvProgramsFragment, tag);
		fragTx.commit();
	}

	/**
	 * 全競技スケージュールを表示するフラグメントに切り替えます。
	 */
	private void showAllEventsFragment() {

		FragmentTransaction fragTx = beginFragmentTransaction();

		String tag = "allEventsTag";
		if (this.allEventsFragment == null) {
			this.allEventsFragment = ScheduleEventSelectFragment.newInstance();
		}

		// No saved state is applied here, so the entry stored under this tag is never read back.
		fragTx.replace(this.fragmentHolderViewId, this.allEventsFragment, tag);
		fragTx.commit();
	}

	////////////////////////////////////////////////////
	// イベントハンドラ

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.btn_ab_all_events:
			this.page = PAGE_ALL_EVENTS;
			break;

		case R.id.btn_ab_tvprograms:
		default:
			this.page = PAGE_TV_PROGRAMS;
			break;
		}

		// Every click goes through showPageFragment, which first saves the current fragment's
		// state.
		this.showPageFragment();
	}

}
