package jp.garnedex.mypage.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garnedex.R;
import jp.garnedex.activity.BaseActivity;
import jp.garnedex.config.ConfigPreferences;
import jp.garnedex.model.Badge;
import jp.garnedex.model.User;
import jp.garnedex.mypage.activity.MypageActivity;
import jp.garnedex.util.AnnounceTweet;

/**
 * バッジ獲得時に表示するダイアログフラグメントクラスです。
 */
public class BadgeWinFragment extends DialogFragment implements OnClickListener {
	private static final String BUNDLE_BADGE_ID = "badgeId";
	private static final String BUNDLE_HOLDING_BADGE_IDS = "holdingBadgeIds";

	private Badge badge;

	/**
	 * holdingBadgeIds is passed to the badge only to build the next-badge condition message.
	 */
	public static BadgeWinFragment newInstance(int badgeId, int[] holdingBadgeIds) {
		Bundle init = new Bundle();
		init.putInt(BUNDLE_BADGE_ID, badgeId);
		init.putIntArray(BUNDLE_HOLDING_BADGE_IDS, holdingBadgeIds);
		BadgeWinFragment f = new BadgeWinFragment();
		f.setArguments(init);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		int theme = R.style.Theme_JOC_BasicDialog;
		this.setStyle(STYLE_NO_FRAME, theme);
		this.setCancelable(true);
	}


	@Override
	public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The id and held badges come from the arguments set in newInstance when the saved state
		// does not hold them.
		if (savedInstanceState == null || !savedInstanceState.containsKey(BUNDLE_BADGE_ID)) {
			savedInstanceState = getArguments();
		}
		
		final int badgeId = savedInstanceState.getInt(BUNDLE_BADGE_ID);
		final int[] holdingBadgeIds = savedInstanceState.getIntArray(BUNDLE_HOLDING_BADGE_IDS);
		this.badge = new Badge(badgeId);
		View view = inflater.inflate(R.layout.badge_win_dialog, container, false);
		TextView txtWin1 = (TextView) view.findViewById(R.id.txt_badge_win_1);
		txtWin1.setText(badge.getWinMessage());

		TextView txtWin2 = (TextView) view.findViewById(R.id.txt_badge_win_2);
		txtWin2.setText(badge.getNextBadgeConditionMessage(holdingBadgeIds));

		ImageView itemImage = (ImageView) view.findViewById(R.id.img_badge_win_item);
		itemImage.setImageResource(badge.getDrawableResourceId());
		view.findViewById(R.id.btn_yes).setOnClickListener(this);
		
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_yes:
			Intent intent = new Intent(this.getActivity(), MypageActivity.class);
			// The OK button opens page 1 of MypageActivity before closing the dialog.
			intent.putExtra("page", MypageActivity.PAGE_MY_PAGE);
			startActivity(intent);
			dismiss();
			break;

		default:
			break;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Dialog dialog = getDialog();
		// Touching outside the dialog also dismisses it, which leads to onDismiss and the tweet
		// check just like the OK button.
		dialog.setCanceledOnTouchOutside(true);
	}

	private BaseActivity activity;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a BaseActivity. It is kept here for the logged-in user lookup in
		// onDismiss.
		this.activity =  (BaseActivity) activity;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// The tweet is sent only for badges that ask for it and only when a user is logged in. It is
		// not asked for when the dialog is torn down with its screen, as on a rotation. The alert
		// format takes the badge name. The tweet format takes the screen name, then the badge name.
		if (isResumed() && badge.postAnnounceTweetOnGot()) {
			User user = activity.getLoggedInUser();
			if (user != null) {
				ConfigPreferences prefs = new ConfigPreferences(activity);
				String alertMessage = String.format(prefs.getString("annouceTweet.winBadge.alert"), badge.getName());
				String text = String.format(prefs.getString("annouceTweet.winBadge.tweet"), user.screenName, badge.getName());
				AnnounceTweet.tweet(this.activity, user, alertMessage, text);
			}
		}
		super.onDismiss(dialog);
	}
}
