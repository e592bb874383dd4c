/*
 * Main menu screen with a fixed table of menu buttons, a challenge button, and a table of event
 * buttons built from locally stored event ids. Menu taps go through onMenuButtonClicked, which
 * handles special indexes in their own cases and otherwise looks up the target activity in
 * menuClazz by index. Event taps go through onEventButtonClicked, which sends id 0 to visual mode
 * and every other id to the event detail screen. The event table is rebuilt in onResume, so
 * changes to the stored ids or to the highlight extra appear whenever the screen comes back.
 */
package jp.garnedex.menu.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.garnedex.R;
import jp.garnedex.config.ConfigPreferences;
import jp.garnedex.event.activity.EventDetailActivity;
import jp.garnedex.event.activity.EventListActivity;
import jp.garnedex.mypage.activity.MypageActivity;
import jp.garnedex.note.activity.BookIntroductionActivity;
import jp.garnedex.players.activity.PlayersActivity;
import jp.garnedex.results.activity.ResultsActivity;
import jp.garnedex.schedule.activity.ScheduleActivity;
import jp.garnedex.setting.LocalSetting;
import jp.garnedex.util.CommonUtil;
import jp.garnedex.util.Logger;
import jp.garnedex.util.MemoryUtils;
import jp.garnedex.visual.activity.VisualModeActivity;
import jp.garnedex.widget.MenuButtonTable;

public class MenuActivity extends Activity {

	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Intent extra holding the event id to highlight in the event table; onResume reads it and
	 * uses -1 when it is absent.
	 */
	public static final String EXTRA_EVENT_ID = "event";

	/**
	 * Menu indexes double as positions in menuClazz, so the constants and the array must stay in
	 * the same order.
	 */
	private static final int MENU_SCHEDULE = 0;
	private static final int MENU_RESULTS = 1;
	private static final int MENU_PLAYERS = 2;
	private static final int MENU_MYPAGE = 3;
	private static final int MENU_INVITATION = 4;
	private static final int MENU_ABOUT = 5;
	private static final int MENU_CHALLENGE = 6;
	private static final int MENU_MOVIE = 7;
	private static final int MENU_GORINJP_APP = 8;

	/**
	 * Indexes 4 to 8 each have their own case in onMenuButtonClicked, so only indexes 0 to 3 are
	 * resolved through this array. A null entry reached through the default branch opens nothing.
	 */
	private static Class<?>[] menuClazz = {
			ScheduleActivity.class, // 0
			ResultsActivity.class, // 1
			PlayersActivity.class, // 2
			MypageActivity.class, // 3
			null, // 4
			null, // 5: 大会について
			BookIntroductionActivity.class, // 6: チャレンジ
			null, // 7
			null, // 8
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.menu);
		((TextView) findViewById(R.id.txt_header_title)).setText("メニュー");

		/*
		 * メニューボタン
		 */
		final MenuButtonTable menuTable = (MenuButtonTable) findViewById(R.id.table_menu_menu);
		// The last menu index and the news flag from ConfigPreferences are passed to the table;
		// the flag is read once in onCreate, not again on resume.
		menuTable.setAsMenu(MENU_GORINJP_APP, new ConfigPreferences(this).hasNews());
		menuTable.setOnMenuButtoClickListener(new MenuButtonTable.OnMenuButtonClickListener() {

			@Override
			public void onMenuButtonClicked(int id) {
				MenuActivity.this.onMenuButtonClicked(id);
			}

		});

		/*
		 * チャレンジボタン
		 */
		final ImageView bookButton = (ImageView) findViewById(R.id.btn_challenge);
		bookButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Activityの生成
				final Intent intent = new Intent(getApplicationContext(),
						BookIntroductionActivity.class);
				startActivity(intent);
			}
		});

		MemoryUtils.checkMemoryUsage();
	}

	// メニューボタンクリック
	private void onMenuButtonClicked(int menuIndex) {

		switch (menuIndex) {
		case MENU_INVITATION: // 招待・お知らせ
			final Intent inv = new Intent(this, MypageActivity.class);
			inv.putExtra("page", MypageActivity.PAGE_INVITATION);
			startActivity(inv);
			break;

		case MENU_ABOUT: // 大会について
			final Intent about = new Intent(this, MypageActivity.class);
			about.putExtra("page", MypageActivity.PAGE_ABOUT);
			startActivity(about);
			break;

		case MENU_CHALLENGE: // チャレンジ
			break;

		case MENU_MOVIE:
			ConfigPreferences config = new ConfigPreferences(this);
			// The movie list URL is read from configuration under the key link.movie_list_url and
			// opened by whatever app handles ACTION_VIEW.
			String url = config.getUrl("link.movie_list_url");
			Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(webIntent);
			break;

		case MENU_GORINJP_APP: {
			Uri uri = Uri.parse("jp.gorin.app2012://");
			CommonUtil.openGorinjpApp(uri, MenuActivity.this);
			break;
		}
		default:
			// menuIndexに対応する遷移先クラスを配列から取得し、その画面へ遷移する。
			final Class<?> clazz = menuClazz[menuIndex];
			if (clazz != null) {
				final Intent intent = new Intent(this, clazz);
				startActivity(intent);
			}
			break;
		}
	}

	// 大会イベントボタンクリック
	private void onEventButtonClicked(int eventId) {
		// イベントID 0 はビジュアルモードへ
		if (eventId == 0) {
			final Intent intent = new Intent(this, VisualModeActivity.class);
			// CLEAR_TOP clears any activities above an existing visual mode screen instead of
			// stacking a new one on top.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("event", eventId);
			startActivity(intent);
			// 通常のイベント
		} else {
			final Intent intent = new Intent(this, EventDetailActivity.class);
			intent.putExtra("event", eventId);
			startActivity(intent);
		}
	}

	// アクティビティ表示
	@Override
	public void onResume() {
		super.onResume();

		// ハイライトの設定
		final int eventIdForHighlight = getIntent().getIntExtra(EXTRA_EVENT_ID, -1);
		Logger.d(TAG, "ハイライト競技ID: " + eventIdForHighlight);

		// 大会イベントリスト
		final MenuButtonTable eventTable = (MenuButtonTable) findViewById(R.id.table_menu_events);
		eventTable.setFlatBottom(true);
		eventTable.setHighlightEventId(eventIdForHighlight);
		// Event ids are reloaded from LocalSetting on every resume, and the click listener is
		// attached again each time.
		final List<Integer> eventIds = new LocalSetting(MenuActivity.this).getEventIds();
		eventTable.setEventIds(eventIds);
		eventTable.setOnMenuButtoClickListener(new MenuButtonTable.OnMenuButtonClickListener() {

			@Override
			public void onMenuButtonClicked(int id) {
				MenuActivity.this.onEventButtonClicked(id);
			}

		});
	}

	public void onEventListButtonClicked(View view) {
		final Intent intent = new Intent(this, EventListActivity.class);
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b;
		switch (event.getKeyCode()) {
		// The hardware menu key closes this screen and returns false, so the key is reported as
		// unhandled.
		case KeyEvent.KEYCODE_MENU:
			finish();
			b = false;
			break;
		default:
			b = super.onKeyDown(keyCode, event);
			break;
		}

		return b;
	}

}
