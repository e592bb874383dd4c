/*
 * Fills each row of a player list with the player's name and age, position text, a face image
 * loaded from a URL and up to three medal icons. getView reuses the given row view or inflates a
 * new one, then sets every field and visibility again so nothing from a previous player remains.
 * Medal names map through getMedalIndex to gold, silver or bronze images.
 */
package jp.garnedex.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import greendroid.widget.AsyncImageView;

import java.util.List;

import jp.garnedex.R;
import jp.garnedex.api2.data.response.PlayersRespData;
import jp.garnedex.api2.data.response.PlayersRespData.PlayerData;

/**
 * 出場選手一覧表示に使用するアダプタ
 *
 */
public class PlayerAdapter extends ArrayAdapter<PlayerData> {

	private LayoutInflater inflater;

	/**
	 * The three medal slots in the row layout, filled in order from player.medals.
	 */
	private static final int[] medalResIds = new int[] { R.id.img_book_fbalbum_list_medal0,
			R.id.img_book_fbalbum_list_medal1, R.id.img_book_fbalbum_list_medal2 };

	/**
	 * Indexed by getMedalIndex: 0 gold, 1 silver, 2 bronze.
	 */
	private static final int[] medalImageResIds = new int[] { R.drawable.medal_gold,
			R.drawable.medal_silver, R.drawable.medal_bronze, };

	public PlayerAdapter(Context context, int textViewResourceId, List<PlayerData> objects) {
		super(context, textViewResourceId, objects);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	// メダル名を medalImageResIds の添字に変換する（該当なしは -1）
	private int getMedalIndex(String strMedal) {
		if ("gold".equals(strMedal)) {
			return 0;
		} else if ("silver".equals(strMedal)) {
			return 1;
		} else if ("bronze".equals(strMedal)) {
			return 2;
		}
		return -1;
	}

	private void setMedalImage(ImageView image, PlayerData player, int index) {
		// Hides a slot when the player has no medals array or fewer medals than the slot index;
		// for medals {"silver"}, slot 0 shows silver and slots 1 and 2 are hidden.
		if (player.medals == null || player.medals.length <= index) {
			image.setVisibility(View.GONE);
			return;
		}

		final String strMedal = player.medals[index];
		final int indexMedal = getMedalIndex(strMedal);

		// Unknown or null names give -1 and hide the slot rather than index the array.
		if (indexMedal >= 0) {
			int medalResId = medalImageResIds[indexMedal];

			image.setVisibility(View.VISIBLE);
			image.setImageResource(medalResId);
		} else {
			image.setVisibility(View.GONE);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.players_listitem, null);
		}

		// 行ごとに背景を交互に切り替える;
		if (position % 2 == 0) {
			v.setBackgroundResource(R.drawable.def_players_list_item);
		} else {
			v.setBackgroundResource(R.drawable.def_players_list_item2);
		}

		// 選手データ;
		PlayersRespData.PlayerData item = getItem(position);

		// 選手名（年齢）の表示;
		final TextView playerNameView = (TextView) v.findViewById(R.id.txt_players_listitem_name);
		final String playerName = item.name + " (" + item.age + ")";
		playerNameView.setText(playerName);

		final TextView playerTeamView = (TextView) v.findViewById(R.id.txt_players_listitem_team);
		playerTeamView.setText(item.position);

		AsyncImageView image = (AsyncImageView) v.findViewById(R.id.img_players_listitem_face);
		image.setUrl(item.imgurl);

		// Every slot is visited so a reused row loses the medals of its previous player.
		for (int i = 0; i < medalResIds.length; i++) {
			final ImageView medalImage = (ImageView) v.findViewById(medalResIds[i]);
			setMedalImage(medalImage, item, i);
		}

		return v;
	}

}
