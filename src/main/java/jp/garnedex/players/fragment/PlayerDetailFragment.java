/*
 * Shows one player's details as a header plus two tab panels, profile and message. newInstance
 * puts the player id in the arguments. After recreation the id comes from saved state, which
 * onSaveInstanceState writes under the same key, and onCreate loads the PlayerData for it.
 * onCreateView stacks both panels in one FrameLayout and onClick switches their visibility. When
 * no data is found, both panels are hidden and the header is blanked. Otherwise the header,
 * profile and message are filled, a player view is recorded with BadgeManager, and the highlight,
 * about and movie buttons are wired.
 */
package jp.garnedex.players.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import greendroid.widget.AsyncImageView;

import jp.garnedex.R;
import jp.garnedex.activity.BaseActivity;
import jp.garnedex.api2.data.response.PlayersMessageRespData.Message;
import jp.garnedex.api2.data.response.PlayersRespData.PlayerData;
import jp.garnedex.mypage.BadgeManager;
import jp.garnedex.util.CommonUtil;
import jp.garnedex.util.PlayersUtil;

/**
 * 選手詳細の fragment.
 *
 * @see PlayerDetailFragment#newInstance(int)
 *
 */
public class PlayerDetailFragment extends Fragment implements
		OnClickListener {

	/**
	 * One key serves both the arguments and the saved state, so onCreate can read the id from
	 * either bundle.
	 */
	public final static String BUNDLE_PLAYER_ID = "playerId";

	/**
	 * The three header medal slots; slot i shows player.medals[i].
	 */
	private static final int[] medalResIds = new int[] {
		R.id.img_player_detail_event_medal0, R.id.img_player_detail_event_medal1,
		R.id.img_player_detail_event_medal2
	};

	/**
	 * Indexed by getMedalIndex, so the order must stay 0 gold, 1 silver, 2 bronze.
	 */
	private static final int[] medalImageResIds = new int[] {
		R.drawable.medal_gold, R.drawable.medal_silver, R.drawable.medal_bronze
	};

	private View profilePanel;
	private View messagePanel;

	private ImageView[] medals;

	/**
	 * Null when onCreate had no bundle or PlayersUtil returned nothing, and onCreateView branches
	 * on that.
	 */
	private PlayerData playerData;

	private Button profileButton;
	private Button messageButton;

	/**
	 * 選手詳細の fragment 生成.
	 *
	 * @param playerId
	 *            選手ID
	 * @return 選手詳細 fragment.
	 */
	public static PlayerDetailFragment newInstance(int playerId) {

		Bundle args = new Bundle();
		args.putInt(BUNDLE_PLAYER_ID, playerId);

		PlayerDetailFragment f = new PlayerDetailFragment();
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state takes precedence over the original arguments because onSaveInstanceState
		// stores the same id there.
		Bundle args = (savedInstanceState == null) ? getArguments()
				: savedInstanceState;

		if (args != null) {

			// Bundle.getInt returns 0 when the key is absent.
			int playerId = args.getInt(BUNDLE_PLAYER_ID);
			// 選手データを取得.
			playerData = PlayersUtil.getPlayerData(getActivity(), playerId);
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (playerData != null) {
			// The id is saved only when data loaded; otherwise the restored bundle lacks the key
			// and onCreate looks up id 0.
			outState.putInt(BUNDLE_PLAYER_ID, playerData.playerid);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.player_detail, container,
				false);

		FrameLayout contentLayout = (FrameLayout) view
				.findViewById(R.id.panel_player_detail_content);
		// Both panels fill the frame and overlap, so visibility alone decides which one shows.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);

		profilePanel = inflater.inflate(R.layout.player_detail_profile, null);
		messagePanel = inflater.inflate(R.layout.player_detail_message, null);

		contentLayout.addView(profilePanel, params);
		contentLayout.addView(messagePanel, params);

		profileButton = (Button) view
				.findViewById(R.id.btn_player_detail_profile);
		messageButton = (Button) view
				.findViewById(R.id.btn_player_detail_message);

		// The panel and button fields assigned above must be set before either branch, since the
		// setup methods and onClick look views up through them.
		if (playerData == null) {

			// 異常系.
			profilePanel.setVisibility(View.GONE);
			messagePanel.setVisibility(View.GONE);
			// In this branch no click listeners are attached, so both tab buttons stay selected
			// and inert.
			profileButton.setSelected(true);
			messageButton.setSelected(true);

			// ヘッダーを空にする.
			setupHeaderForNoPlayer(view);
		} else {

			// 正常系.

			profilePanel.setVisibility(View.VISIBLE);
			// The profile tab is shown first, with its button selected to match.
			messagePanel.setVisibility(View.GONE);

			profileButton.setOnClickListener(this);
			messageButton.setOnClickListener(this);

			profileButton.setSelected(true);
			messageButton.setSelected(false);

			// 選手のデータをつっこんでいく.
			// ヘッダー.
			setupHeader(view, playerData);

			// プロフィール情報.
			setupProfile(playerData);

			// メッセージ情報.
			setupMessage(playerData.playerid);

			// 選手をみたのでバッチ的なのを...
			BadgeManager bm = BadgeManager.getInstance((BaseActivity)getActivity());
			// Runs each time the view is built for a valid player, so every view recreation
			// records another view.
			bm.doViewPlayer(playerData.playerid);

			// みどころ.
			TextView buttonHilight = (TextView) view.findViewById(R.id.btn_player_detail_profile_hilight);
			// The highlight button appears only when the player has a player_code, which
			// hilightClicked puts in the URL.
			if (playerData.player_code != null) {
				buttonHilight.setVisibility(View.VISIBLE);
				buttonHilight.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						hilightClicked();
					}
				});
			} else {
				buttonHilight.setVisibility(View.GONE);
			}

			// 種目について.
			TextView buttonAbout = (TextView) view.findViewById(R.id.btn_player_detail_profile_about);
			if (playerData.eventid != null && playerData.eventid.length > 0) {
				// Only the first event id is used; for example eventid {5} gives the name of event
				// 5 followed by "について".
				String eventAboutStr = CommonUtil.getEventName(getActivity(), playerData.eventid[0]) +"について";
				buttonAbout.setText(eventAboutStr);
				buttonAbout.setVisibility(View.VISIBLE);
			} else {
				buttonAbout.setVisibility(View.GONE);
			}
			// The listener is attached even when the button is hidden, and aboutClicked reads
			// eventid[0] again.
			buttonAbout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					aboutClicked();
				}
			});

		}
		return view;
	}

	/**
	 * みどころボタン押下.
	 */
	private void hilightClicked() {
        String playerCode = playerData.player_code;
        // The player code is appended as the code query parameter of the app URI.
        String url = "jp.gorin.app2012://?type=players&code=" + playerCode;
        Uri uri = Uri.parse(url);
        CommonUtil.openGorinjpApp(uri, getActivity());
	}

    /**
     * ∼について
     * ボタン押下
     */
    private void aboutClicked() {

        BaseActivity activity = (BaseActivity)getActivity();
        // Same first-event choice as the label built in onCreateView.
        int eventId = playerData.eventid[0];
		activity.moveToEventLink(eventId);

    }

	private int getMedalIndex(String medalStr) {
		// Any other string, null included, gives -1, which setMedalImage treats as no medal.
		return "gold".equals(medalStr) ? 0
				: "silver".equals(medalStr) ? 1
				: "bronze".equals(medalStr) ? 2
				: -1;
	}

	/**
	 * サーバから取得した、メダル情報をヘッダにセットする.
	 *
	 * @param medalImageView
	 *            メダルのイメージ
	 * @param player
	 *            選手データ
	 * @param imageIndex
	 *            選手のメダル配列のインデックス.
	 */
	private void setMedalImage(ImageView medalImageView, PlayerData player,
			int imageIndex) {

		// A missing array, or one shorter than the slot, hides the slot; for example medals
		// {"silver"} shows silver in slot 0 and hides slots 1 and 2.
		if (player.medals != null && player.medals.length > imageIndex) {

			int medalIndex = getMedalIndex(player.medals[imageIndex]);

			// An unrecognized medal string hides the slot instead of indexing medalImageResIds
			// with -1.
			if (medalIndex >= 0) {
				int medalImageResId = medalImageResIds[medalIndex];

				medalImageView.setVisibility(View.VISIBLE);
				medalImageView.setImageResource(medalImageResId);

			} else {
				medalImageView.setVisibility(View.GONE);
			}
		} else {
			medalImageView.setVisibility(View.GONE);
		}
	}

	/**
	 * 異常系の場合は、メダルは隠して、その他の表示はなにもない.
	 *
	 * @param view
	 */
	private void setupHeaderForNoPlayer(View view) {

		// メダルの表示を非表示にする
		for (int i = 0; i < medalResIds.length; i++) {
			ImageView image = (ImageView) view.findViewById(medalResIds[i]);
			// All three medal slots are hidden, because there is no player data to show.
			image.setVisibility(View.GONE);
		}

		// 表示系を空にする
		setupHeaderTextView(view, R.id.txt_player_detail_furigana, "");
		setupHeaderTextView(view, R.id.txt_player_detail_name, "");
		setupHeaderTextView(view, R.id.txt_player_detail_event, "");
	}

	private void setupHeader(View view, PlayerData player) {

		AsyncImageView face = (AsyncImageView) view
				.findViewById(R.id.img_player_detail_face);
		// The face image is loaded asynchronously from the player's image URL.
		face.setUrl(player.imgurl);

		for (int i = 0; i < medalResIds.length; i++) {

			ImageView medalImageView = (ImageView) view
					.findViewById(medalResIds[i]);
			setMedalImage(medalImageView, player, i);

		}

		setupHeaderTextView(view, R.id.txt_player_detail_furigana, player.furigana);
		// For example name "A" with age 25 gives "A (25)".
		String nameStr = (player.name + " (" + player.age + ")");
		setupHeaderTextView(view, R.id.txt_player_detail_name, nameStr);
		setupHeaderTextView(view, R.id.txt_player_detail_event, player.event);
	}

	private void setupProfile(PlayerData player) {

		// 誕生日
		setupProfileTextView(R.id.txt_player_detail_event_bday, getBirthDayString(player.bday));

		// 年齢
		setupProfileTextView(R.id.txt_player_detail_event_age, player.age + "歳");

		// 性別
		String gender = "女性";
		// Only the exact value "M" shows male; any other value, null included, keeps the female
		// label.
		if ("M".equals(player.gender)) {
			gender = "男性";
		}
		setupProfileTextView(R.id.txt_player_detail_event_gender, gender);

		setupProfileTextView(R.id.txt_player_detail_event_hometown, player.hometown);
		setupProfileTextView(R.id.txt_player_detail_event_team, player.team);
		setupProfileTextView(R.id.txt_player_detail_event_position, player.position);
	}

	/**
	 * 日付の形式を変える.
	 *
	 * 入力: "1991-07-12"
	 * 出力: "1991年7月12日"
	 *
	 * @param day
	 * @return
	 */
	private String getBirthDayString(String day) {
		// Expects two hyphens: for "1991-07-12", index0 is 4 and index1 is 7, giving y "1991", m
		// "07" and d "12". parseInt drops the leading zeros, so m becomes "7". A string without
		// two hyphens makes substring or parseInt throw.
		int index0 = day.indexOf("-");
		int index1 = day.indexOf("-", index0+1);
		String y = day.substring(0, index0);
		String m = day.substring(index0+1, index1);
		m = String.valueOf(Integer.parseInt(m));
		String d = day.substring(index1+1, day.length());
		d = String.valueOf(Integer.parseInt(d));

		System.out.println("y="+y);
		System.out.println("m="+m);
		System.out.println("d="+d);

		return y+"年"+m+"月"+d+"日";
	}

	/**
	 * ヘッダーのテキストを変える.
	 *
	 * @param view
	 *            ベースのView. この View から textView を検索する.
	 * @param resId
	 *            対象の TextView のリソースID
	 * @param arg
	 *            セットする文字列
	 */
	private void setupHeaderTextView(View view, int resId, String arg) {
		TextView textView = (TextView) view.findViewById(resId);
		textView.setText(arg);
	}

	/**
	 * プロフィールのテキストを変える.
	 * プロフィールのビューから TextView を検索し、
	 * arg 文字列をその TextView にセットする.
	 *
	 * @param resId
	 *            TextView のリソースID
	 * @param arg
	 *            セットする文字列
	 */
	private void setupProfileTextView(int resId, String arg) {
		// Searches only inside profilePanel, so it works only after onCreateView has inflated that
		// panel.
		TextView textView = (TextView) profilePanel.findViewById(resId);
		textView.setText(arg);
	}

	private void setupMessage(final int playerId) {

		// A null message disables the message tab button, so that tab cannot be opened.
		final Message message = PlayersUtil.getPlayerMessage(getActivity(), playerId);

		if (message == null) {

			messageButton.setEnabled(false);
			messageButton.setTextColor(0xffdddddd); // 非活性.

		} else {

			// Each image name from the message is appended to this base path to form its URL.
			final String urlBase = PlayersUtil.getPlayerMessageImagePath(getActivity());
			messageButton.setEnabled(true);

			AsyncImageView messageImage = (AsyncImageView) messagePanel
					.findViewById(R.id.img_player_detail_message_message);
			AsyncImageView movieImage = (AsyncImageView) messagePanel
					.findViewById(R.id.img_player_detail_message_movie);

			View movieImagePlay = messagePanel
					.findViewById(R.id.img_player_detail_message_movie_play);

			// The message image and the movie thumbnail are shown or hidden independently of each
			// other.
			if (message.message != null) {
				messageImage.setUrl(urlBase + message.message);
				messageImage.setVisibility(View.VISIBLE);
			} else {
				messageImage.setVisibility(View.GONE);
			}

			if (message.photo != null) {
				movieImage.setUrl(urlBase + message.photo);
				movieImage.setVisibility(View.VISIBLE);
				movieImagePlay.setVisibility(View.VISIBLE);
				// Both the play overlay and the thumbnail open the same message link.
				movieImagePlay.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						moveToMessageMovie(message.link);
					}
				});
				movieImage.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						moveToMessageMovie(message.link);
					}
				});
			} else {
				movieImage.setVisibility(View.GONE);
				movieImagePlay.setVisibility(View.GONE);
			}
		}
	}

	private void moveToMessageMovie(String url) {

		// Hands the link to whatever activity handles ACTION_VIEW for that URI.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(intent);
	}

	@Override
	public void onClick(View view) {

		// The tab buttons are told apart by their view tags "profile" and "message"; any other tag
		// is ignored.
		String tag = (String) view.getTag();

		if ("profile".equals(tag)) {

			profilePanel.setVisibility(View.VISIBLE);
			messagePanel.setVisibility(View.GONE);
			profileButton.setSelected(true);
			messageButton.setSelected(false);

		} else if ("message".equals(tag)) {

			profilePanel.setVisibility(View.GONE);
			messagePanel.setVisibility(View.VISIBLE);

			profileButton.setSelected(false);
			messageButton.setSelected(true);
		}
	}
}
