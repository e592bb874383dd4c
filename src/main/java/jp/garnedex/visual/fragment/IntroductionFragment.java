/*
 * A three-page introduction dialog can't be cancelled by back or an outside touch, only closed
 * through its own buttons. The next and previous buttons step a ViewFlipper with slide animations,
 * while page tracks the shown index and showPage updates the indicator and button visibility.
 * Other controls open the terms page in MypageActivity or the Twitter sign-up site in a browser,
 * or start login on the host activity and close the dialog.
 */
package jp.garnedex.visual.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import jp.garnedex.R;
import jp.garnedex.activity.BaseActivity;
import jp.garnedex.mypage.activity.MypageActivity;

public class IntroductionFragment extends DialogFragment implements
        View.OnClickListener {
	private Button nextButton;
	private Button prevButton;
	private Button closeButton;
	private ViewFlipper flipper;
	/**
	 * This index mirrors the flipper's position, and the bounds in onClick keep it between 0 and
	 * 2.
	 */
	private int page = 0;
	private ImageView indicator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int style = DialogFragment.STYLE_NO_FRAME;
		int theme = R.style.Theme_JOC_BasicDialog;
		setStyle(style, theme);
		setCancelable(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.introduction_dialog, container,
		        false);

		flipper = (ViewFlipper) v.findViewById(R.id.viewflipper);
		indicator = (ImageView) v.findViewById(R.id.indicator);
		nextButton = (Button) v.findViewById(R.id.btn_yes);
		prevButton = (Button) v.findViewById(R.id.btn_no);
		closeButton = (Button)v.findViewById(R.id.btn_introduction_close);

		Button btnLogin = (Button) v.findViewById(R.id.btn_login);

		TextView txtTerms = (TextView) v.findViewById(R.id.txt_terms);
		TextView txtTwitter = (TextView) v
		        .findViewById(R.id.txt_create_twitter_account);

		nextButton.setOnClickListener(this);
		prevButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		txtTerms.setOnClickListener(this);
		txtTwitter.setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_yes:
			// Stepping stops at page 2 going forward and at page 0 going back, so the flipper
			// never wraps around.
			if (page < 2) {
				flipper.setInAnimation(getActivity(),
				        R.anim.intorudction_slide_in);
				flipper.setOutAnimation(getActivity(),
				        R.anim.intorudction_slide_out);
				flipper.showNext();
				++page;
				showPage();
			}
			break;

		case R.id.btn_no:
			if (page > 0) {
				flipper.setInAnimation(getActivity(),
				        R.anim.intorudction_slide_in_reverse);
				flipper.setOutAnimation(getActivity(),
				        R.anim.intorudction_slide_out_reverse);
				flipper.showPrevious();
				--page;
				showPage();
			}
			break;

		case R.id.txt_terms:
			Intent intent = new Intent(getActivity(), MypageActivity.class);
			intent.putExtra("page", MypageActivity.PAGE_TERMS);
			startActivity(intent);
			break;

		case R.id.txt_create_twitter_account:
			Intent twitterLink = new Intent(Intent.ACTION_VIEW);
			twitterLink.setData(Uri.parse("https://mobile.twitter.com"));
			startActivity(twitterLink);
			break;

		case R.id.btn_login:
			// The host must be a BaseActivity; login is started there before the dialog closes.
			final BaseActivity activity = (BaseActivity) getActivity();
			activity.startAuth();
			dismiss();
			break;
		case R.id.btn_introduction_close:
			dismiss();
			break;
		}
	}

	private void showPage() {
		// The indicator's drawable level equals the page. Page 0 hides previous but keeps its
		// space (INVISIBLE), and page 2 swaps next for the close button (GONE). For example, page
		// 1 shows both previous and next.
		indicator.setImageLevel(page);
		if (page == 0) {
			prevButton.setVisibility(View.INVISIBLE);
		} else {
			prevButton.setVisibility(View.VISIBLE);
		}

		if (page == 2) {
			nextButton.setVisibility(View.GONE);
			closeButton.setVisibility(Button.VISIBLE);
		} else {
			closeButton.setVisibility(Button.GONE);
			nextButton.setVisibility(Button.VISIBLE);
		}
	}
}
