/*
 * Dialog that offers to retweet a status, either directly or by opening the tweet form prefilled
 * with an "RT @name text" quote. The status and user arrive through the constructor and are also
 * stored in the arguments bundle. onCreate restores them from that bundle when the fragment is
 * recreated with the empty constructor. Each of the three controls closes the dialog.
 */
package jp.garnedex.twitter.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import jp.garnedex.R;
import jp.garnedex.model.User;
import jp.garnedex.twitter.activity.TweetActivity;
import jp.garnedex.twitter.model.IStatus;
import jp.garnedex.util.Toaster;

import twitter4j.AsyncTwitter;
import twitter4j.StatusUpdate;

public class RetweetFragment extends DialogFragment implements View.OnClickListener {
	private IStatus dispStatus;
	private User user;
	private LayoutInflater inflater;
	private TextView rtTextView;

	/**
	 * Used when the fragment is recreated; the fields then come from the arguments in onCreate.
	 */
	public RetweetFragment() {
	}

	public RetweetFragment(IStatus status, User user) {
		this.dispStatus = status;
		this.user = user;
		Bundle args = new Bundle();
		args.putSerializable("status", status);
		args.putSerializable("user", user);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null status means the fragment was recreated, so both values are read back from the
		// arguments.
		if (dispStatus == null) {
			dispStatus = (IStatus) getArguments().getSerializable("status");
			user = (User) getArguments().getSerializable("user");
		}

		int theme = R.style.Theme_JOC_BasicDialog;
		setStyle(DialogFragment.STYLE_NO_FRAME, theme);
		setCancelable(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;

		// ダイアログ本体を設定
		View view = inflater.inflate(R.layout.twitter_retweet, container, false);

		// RTテキストを表示する
		String defaultText = String.format("RT @%s %s", dispStatus.getUser().getScreenName(), dispStatus.getText());
		rtTextView = (TextView) view.findViewById(R.id.txt_twitter_rt_text);
		rtTextView.setText(defaultText);
		rtTextView.setOnClickListener(this);

		// イベントハンドラーの登録
		Button retweetBtn = (Button) view.findViewById(R.id.btn_yes);
		retweetBtn.setOnClickListener(this);

		Button cancelBtn = (Button) view.findViewById(R.id.btn_no);
		cancelBtn.setOnClickListener(this);

		return view;
	}

	/**
	 * Cancel needs no case, because every click, handled or not, dismisses the dialog.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_yes:
			retweet();
			break;
		case R.id.txt_twitter_rt_text:
			showTweetForm();
			break;
		}

		dismiss();
	}

	/**
	 * Sends the retweet asynchronously and marks the status as retweeted locally at once, without
	 * waiting for the result.
	 */
	private void retweet() {
		AsyncTwitter asyncTwitter = user.getAsyncTwitterClient(getActivity());
		asyncTwitter.retweetStatus(dispStatus.getId());
		dispStatus.setRetweetedByMe(true);
		Toaster.showToast("リツイートしました", inflater, getActivity());
	}

	private void showTweetForm() {
		// Prefixes a space and puts the cursor at 0, so whatever the user types goes before the
		// quoted RT text.
		StatusUpdate replyStatus = new StatusUpdate(" " + rtTextView.getText().toString());

		// ツイート画面へ遷移する
		Intent intent = new Intent(getActivity(), TweetActivity.class);
		intent.putExtra("user", user);
		intent.putExtra("defaultStatus", replyStatus);
		intent.putExtra("defaultCursorPosition", 0);
		startActivity(intent);
	}
}
