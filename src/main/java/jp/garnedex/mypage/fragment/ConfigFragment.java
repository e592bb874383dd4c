/*
 * Builds the settings page: buttons for news, about, guide, terms, privacy policy, invitation, and
 * login or logout. Which buttons show depends on whether BaseActivity has a logged-in user, and
 * updateView re-checks this on every resume. When the user is logged in, a prefecture spinner
 * shows their stored location and posts any change to the server; while the location is not yet
 * loaded, a handler retries the update every 300 ms until onPause cancels it. Subpages replace
 * this fragment in its container with a back stack entry, and logout goes through a confirmation
 * dialog.
 */
package jp.garnedex.mypage.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import jp.garnedex.R;
import jp.garnedex.activity.BaseActivity;
import jp.garnedex.api2.PostUserInfoModifyAPI;
import jp.garnedex.model.User;
import jp.garnedex.mypage.activity.MypageActivity;
import jp.garnedex.util.Logger;

public class ConfigFragment extends Fragment implements View.OnClickListener {
	private final String TAG = this.getClass().getSimpleName();
	
	private TextView loginButton;
	private TextView logoutButton;
	private TextView invitataionButton;

	private Spinner prefectureSpinner;
	/**
	 * Spinner calls onItemSelected once on its own after the listener is set, for the preset
	 * selection; this flag swallows that first call so the stored location is not posted back
	 * unchanged.
	 */
	private boolean initialSelection = true;

	/**
	 * Created with the fragment on the main thread, so delayed retries run there and may touch
	 * views.
	 */
	private final Handler retryHandler = new Handler();

	public static ConfigFragment newInstance() {
		ConfigFragment f = new ConfigFragment();
		return f;
	};

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		Logger.d(TAG, "__________onSaveInstanceState()");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Logger.d(TAG, "__________onResume()");
		// Runs on every resume so the buttons reflect a login or logout done on another screen;
		// getView is non-null here because onCreateView has already run.
		updateView(this.getView());
	}

	@Override
	public void onPause() {
		super.onPause();
		// A null token removes every pending retry, so updateView never runs against a paused
		// fragment.
		retryHandler.removeCallbacksAndMessages(null);
	}
	
	private boolean isLoggedIn() {
		BaseActivity activity = (BaseActivity)this.getActivity();
		// Reads as logged out when the fragment is detached and has no activity.
		return (activity != null ? activity.getLoggedInUser() != null : false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		Logger.d(TAG, "__________onCreateView: " + state);
		final View view = inflater.inflate(R.layout.mypage_config, container, false);
		// Reset for each new view, because a fresh spinner will again fire its initial selection.
		initialSelection = true;
		
		loginButton = (TextView) view.findViewById(R.id.btn_mypage_config_login);
		logoutButton = (TextView) view.findViewById(R.id.btn_mypage_config_logout);
		invitataionButton = (TextView) view.findViewById(R.id.btn_mypage_config_invitation);
		invitataionButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		logoutButton.setOnClickListener(this);
		((TextView)view.findViewById(R.id.btn_mypage_config_info)).setOnClickListener(this);
		((TextView)view.findViewById(R.id.btn_mypage_config_about)).setOnClickListener(this);
		((TextView)view.findViewById(R.id.btn_mypage_config_guide)).setOnClickListener(this);
		((TextView)view.findViewById(R.id.btn_mypage_config_terms)).setOnClickListener(this);
		((TextView)view.findViewById(R.id.btn_mypage_config_privacy)).setOnClickListener(this);
		
		return view;
	}
	
	
	/**
	 * Shows login-only controls and fills the spinner when a user is logged in; otherwise hides
	 * them and shows the login button.
	 */
	private void updateView(final View view) {
		if (isLoggedIn()) {
			loginButton.setVisibility(View.GONE);
			logoutButton.setVisibility(View.VISIBLE);			
			invitataionButton.setVisibility(View.VISIBLE);

			view.findViewById(R.id.view_mypage_location).setVisibility(View.VISIBLE);

			final User user = ((BaseActivity)getActivity()).getLoggedInUser();
			prefectureSpinner = (Spinner) view.findViewById(R.id.spinner_prefecture);
			// 登録済み都道府県を選択
			if (user.location != null) {
				List<String> prefectures = Arrays.asList(getResources().getStringArray(R.array.avatar_setting_prefectures));
				// 初期表示設定
				Logger.d(TAG, "ユーザーの都道府県: " + user.location);
				// The location must equal an entry of the prefecture array exactly; for example, a
				// location equal to the third entry gives index 2 and the spinner selects the
				// third item.
				int initailPrefecturePos = prefectures.indexOf(user.location);
				prefectureSpinner.setVisibility(View.VISIBLE);
				prefectureSpinner.setSelection(initailPrefecturePos);
				prefectureSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// The first call after the listener is set is the spinner's own initial
						// selection, not a user choice.
						if (initialSelection) {
							initialSelection = false;
						} else {
							Spinner spinner = (Spinner) parent;
							String prefecture = (String) spinner.getSelectedItem();
							Logger.d(TAG, "都道府県が選択されました。" + prefecture);
							// Changes the logged-in User object itself, then sends it with
							// PostUserInfoModifyAPI, once for each real change.
							user.location = prefecture;
							(new PostUserInfoModifyAPI(ConfigFragment.this.getActivity())).execute(user);
						}
					}
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						; // 特に何もしない。
					}
				});
			} else {
				// 都道府県が未取得のため遅延リトライ
				prefectureSpinner.setVisibility(View.INVISIBLE);
				// While logged in with no location and resumed, this runs again every 300 ms until the
				// location arrives or the user logs out.
				retryHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						updateView(view);
					}
				}, 300L);
			}
		} else {				
			// The location block is hidden as a whole, so a logged-out user never sees the
			// spinner.
			loginButton.setVisibility(View.VISIBLE);
			logoutButton.setVisibility(View.GONE);
			invitataionButton.setVisibility(View.GONE);			
			view.findViewById(R.id.view_mypage_location).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Each id maps to one action; ids without a case are ignored.
		switch (v.getId()) {
		case R.id.btn_mypage_config_info:
			showNewsFragment();
			break;

		case R.id.btn_mypage_config_login:
			login();
			break;

		case R.id.btn_mypage_config_logout:
			logout();
			break;

		case R.id.btn_mypage_config_about:
			showAboutFragment();
			break;

		case R.id.btn_mypage_config_guide:
			showGuideFragment();
			break;
			
		case R.id.btn_mypage_config_terms:
			showTermsFragment();
			break;
			
		case R.id.btn_mypage_config_privacy:
			showPrivacyPolicyWebPage();
			break;

		case R.id.btn_mypage_config_invitation:
			showInvitationFragment();
			break;

		default:
			break;
		}
	}

	private void showPrivacyPolicyWebPage() {
		// Opened with ACTION_VIEW in whatever app handles the URL; if none can, startActivity
		// throws ActivityNotFoundException.
		String url = "http://sp.policy-site.example/policy.html";
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		this.startActivity(intent);
	}
	
	private void showTermsFragment() {
		FragmentManager fragMgr = getFragmentManager();
		final String fragTag = "termsTag";
		final FragmentTransaction fragTx = fragMgr.beginTransaction();
		// Replaces this fragment in its own container (getId) and adds a back stack entry, so Back
		// returns to this page; the other subpage methods follow the same pattern with their own
		// tags.
		fragTx.replace(getId(), TermsFragment.newInstance("利用規約", R.string.terms), fragTag);
		fragTx.addToBackStack(null);
		fragTx.commit();
	}

	private void showGuideFragment() {
		FragmentManager fragMgr = getFragmentManager();
		final String fragTag = "guideTags";
		final FragmentTransaction fragTx = fragMgr.beginTransaction();
		fragTx.replace(getId(), GuideFragment.newInstance(), fragTag);
		fragTx.addToBackStack(null);
		fragTx.commit();
	}

	private void showAboutFragment() {
		FragmentManager fragMgr = getFragmentManager();
		final String fragTag = "aboutTags";
		final FragmentTransaction fragTx = fragMgr.beginTransaction();
		fragTx.replace(getId(), AboutFragment.newInstance(), fragTag);
		fragTx.addToBackStack(null);
		fragTx.commit();
	}

	private void login() {
		BaseActivity activity = (BaseActivity)getActivity();
		// BaseActivity runs the sign-in; the buttons switch when updateView runs on the next
		// resume.
		activity.startAuth();		
	}

	private void logout() {
		// Logout happens only if the user confirms in this dialog.
		LogoutAlertDialogFragment f = new LogoutAlertDialogFragment();
		f.show(getFragmentManager(), "logoutAlertDialog");
	}

	private void showNewsFragment() {
		FragmentManager fragMgr = getFragmentManager();
		final String fragTag = "newsTag";
		final FragmentTransaction fragTx = fragMgr.beginTransaction();
		fragTx.replace(getId(), NewsFragment.newInstance(), fragTag);
		fragTx.addToBackStack(null);
		fragTx.commit();
	}

	
	private void showInvitationFragment() {
		FragmentManager fragMgr = getFragmentManager();
		final String fragTag = "invitationTag";
		final FragmentTransaction fragTx = fragMgr.beginTransaction();
		fragTx.replace(getId(), InvitationFragment.newInstance(), fragTag);
		fragTx.addToBackStack(null);
		fragTx.commit();
	}

	
	
	/**
	 * Static and public so the framework can re-create the dialog with its no-arg constructor, for
	 * example after a rotation.
	 */
	public static class LogoutAlertDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity());
			builder.setTitle("ログアウト");
			builder.setMessage(R.string.logout_alert_message);
			builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					doLogout();
					dialog.dismiss();
				}
			});
			builder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			return builder.create();
		}

		/**
		 * Logs out, then restarts the current activity class on its config page;
		 * FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing instance of it.
		 */
		private void doLogout() {
			((BaseActivity)getActivity()).logout();
		
			Intent intent = new Intent(getActivity(), getActivity().getClass());
			intent.putExtra("page", MypageActivity.PAGE_CONFIG);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	};
}
