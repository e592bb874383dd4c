/*
 * A dialog shows the outcome of a cheer action: its count and, for gender-shake results, the
 * winning team. CheerActionManager.showResult creates it with the manager and the result. The
 * result is also stored in the arguments, so an instance re-created by the system rebuilds both.
 * The close button can queue a tweet through TweetPostService when the checkbox is ticked, and the
 * checkbox choice persists in the activity's Twitter preferences. A dismissal that isn't a view
 * teardown asks the manager to grant the result badge point.
 */
package jp.garnedex.visual.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import jp.garnedex.R;
import jp.garnedex.activity.BaseActivity;
import jp.garnedex.api2.data.response.GetTweetsRespData;
import jp.garnedex.config.ConfigPreferences;
import jp.garnedex.model.User;
import jp.garnedex.twitter.service.TweetPostService;

import twitter4j.StatusUpdate;

public class CheerActionResultFragment extends DialogFragment implements
        View.OnClickListener {
	/**
	 * The dialog closes itself after 15000 ms, which is 15 seconds.
	 */
	private final static int DISMISS_AFTER_TIME_MS = 15000;
	private static final String TWEET_CHEER_ACTION_RESULT = "tweet_cheer_action_result";
	private final String TAG = getClass().getSimpleName();
	private GetTweetsRespData.ActionResultData actionResult;
	private CheerActionManager cheerActionMgr;
	private CheckBox tweetCheck;
	private boolean viewDestroyed;

	public CheerActionResultFragment() {
	}

	/**
	 * The fields serve this instance directly, while the Serializable argument survives
	 * re-creation through the empty constructor, which leaves both fields null.
	 */
	public CheerActionResultFragment(CheerActionManager cheerActionMgr,
	        GetTweetsRespData.ActionResultData result) {
		this.cheerActionMgr = cheerActionMgr;
		this.actionResult = result;
		Bundle args = new Bundle();
		args.putSerializable("result", result);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int style = DialogFragment.STYLE_NO_FRAME;
		int theme = R.style.Theme_JOC_BasicDialog;
		setStyle(style, theme);
		setCancelable(true);
		// Re-created by the system (e.g. on rotation): the result comes back from the arguments.
		if (actionResult == null) {
			actionResult = (GetTweetsRespData.ActionResultData) getArguments().getSerializable("result");
		}
		if (cheerActionMgr == null) {
			cheerActionMgr = CheerActionManager.bind((BaseActivity) getActivity());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		int layId = (actionResult.isShakeGender()) ? 
				R.layout.cheer_action_gender_result_dialog : R.layout.cheer_action_result_dialog;
		View v = inflater.inflate(layId, container, false);
		v.findViewById(R.id.btn_close).setOnClickListener(this);

		TextView txtCount = (TextView) v
		        .findViewById(R.id.txt_cheer_action_result_count);
		// "%1$,3d" groups thousands and pads to at least three characters: a count of 12345 gives
		// "12,345" and a count of 5 gives "  5".
		txtCount.setText(String.format("%1$,3d", actionResult.count));

		if (actionResult.isShakeGender()) {
			TextView txtWin = (TextView) v
			        .findViewById(R.id.txt_cheer_action_result_win);
			
			// Any win value other than "M" in either case, null included, is shown as the female
			// team's win.
			if ("M".equalsIgnoreCase(actionResult.win)) {
				txtWin.setText("男性チームの勝利!");
				v.findViewById(R.id.img_cheer_action_shakegender_male).setVisibility(View.VISIBLE);
			} else {
				txtWin.setText("女性チームの勝利!");
				v.findViewById(R.id.img_cheer_action_shakegender_female).setVisibility(View.VISIBLE);
			}
		}
		
		tweetCheck = (CheckBox) v.findViewById(R.id.check_tweet);
		final SharedPreferences prefs = ((BaseActivity) getActivity())
		        .getTwitterPreferences();
		// The box starts checked when no choice has been saved. Each toggle is written back at
		// once, so the next result dialog opens with the user's last choice.
		tweetCheck.setChecked(prefs.getBoolean(TWEET_CHEER_ACTION_RESULT,
		        true));
		tweetCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
				prefs.edit().putBoolean(TWEET_CHEER_ACTION_RESULT, checked)
				        .commit();
			}
		});

		// This auto-dismiss callback is posted on the main thread's handler and is not removed
		// when the dialog closes earlier. Any exception dismiss throws when it fires later is
		// caught and ignored.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					dismiss();
				} catch (Exception x) {
					
				}
			}
		}, DISMISS_AFTER_TIME_MS);
		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_close:
			// Only the close button can tweet; a timeout or cancel dismisses without posting.
			if (tweetCheck.isChecked()) {
				postResultTweet();
			}
			dismiss();
			break;
		}
	}

	/**
	 * 結果をつぶやく
	 */
	private void postResultTweet() {
		BaseActivity activity = (BaseActivity) getActivity();
		User loginUser = activity.getLoggedInUser();
		if(loginUser != null) {
			ConfigPreferences prefs = new ConfigPreferences(activity);
			// The configured text is a format string whose first placeholder receives the user's
			// screen name. The post runs in TweetPostService with ignoreError set, and nothing is
			// sent without a logged-in user.
			String tweet = prefs.getString("annouceTweet.cheerAction.tweet");
			tweet = String.format(tweet, loginUser.screenName);
			
			StatusUpdate status = new StatusUpdate(tweet);
			Intent intent = new Intent(activity, TweetPostService.class);
			intent.putExtra("status", status);
			intent.putExtra("user", loginUser);
			intent.putExtra("ignoreError", true);
			activity.startService(intent);
		}
	}

	@Override
	public void onDestroyView() {
		// This flag must be set before super.onDestroyView, because that call dismisses the dialog
		// and so reaches onDismiss.
		viewDestroyed = true;
		super.onDestroyView();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// This runs for the close button, the timeout and cancel alike, so the badge check happens
		// on every dismissal. A dialog torn down with its screen, as on a rotation, is shown again
		// and adds the point when that one closes.
		if (!viewDestroyed) {
			cheerActionMgr.addResultBadgePoint(actionResult);
		}
		super.onDismiss(dialog);
	}

}
