/*
 * Shows a frameless, cancelable dialog for the badge whose id is passed to newInstance.
 * onCreateView builds a Badge from that id and titles the header by whether the badge is an action
 * or an item. It also shows the badge's win-condition text. onActivityCreated then lets a touch
 * outside the dialog close it.
 */
package jp.garnedex.mypage.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.garnedex.R;
import jp.garnedex.model.Badge;

/**
 * モーダルに取得できるバッジダイアログ表示用フラグメント
 */
public class UngainedBadgeDialogFragment extends DialogFragment {

	private final String TAG = getClass().getSimpleName(); 

	private static final String BUNDLE_BADGE_ID = "badgeId";

	private Badge badge;
	
	/**
	 * The int is autoboxed to an Integer and stored as a Serializable; onCreateView reads it back
	 * with getInt.
	 */
	public static UngainedBadgeDialogFragment newInstance(int badgeId) {
		Bundle init = new Bundle();
		init.putSerializable(BUNDLE_BADGE_ID, badgeId);

		UngainedBadgeDialogFragment f = new UngainedBadgeDialogFragment();
		f.setArguments(init);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// STYLE_NO_FRAME drops the platform dialog frame, so only the inflated layout and the
		// given theme shape the dialog.
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_JOC_BasicDialog);
		setCancelable(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Bundle bundle = savedInstanceState;
		// Falls back to the arguments when saved state lacks the id; there is no null check here,
		// so the arguments from newInstance must be present.
		if (bundle == null || !bundle.containsKey(BUNDLE_BADGE_ID)) {
			bundle = getArguments();
		}
		badge = new Badge(bundle.getInt(BUNDLE_BADGE_ID));

		View view = inflater.inflate(R.layout.mypage_ungained_badge, container, false);

		// ヘッダーフラグメントのタイトルを上書きする(バッジが アクション か アイテム か)
		String title = badge.isAction() ? "未入手のアクション" : "未入手のアイテム";
		((TextView)view.findViewById(R.id.txt_header_title)).setText(title);

		// 取得条件文章をセットする
		TextView txt = (TextView)view.findViewById(R.id.txt_badge_condition);
		txt.setText( badge.getWinConditionText() );

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// setCancelable(true) in onCreate covers the back key; this call also lets a touch outside
		// the dialog close it.
		getDialog().setCanceledOnTouchOutside(true);
	}
}
