/*
 * Lets users build an avatar in a non-cancelable dialog and submit it with their profile. A random
 * avatar is drawn on open, on each gender change and on reset. OK copies gender, prefecture and
 * avatar into the user, saves location and event id locally, then posts the profile. On success it
 * stores the user's login values in "TwitterSettings", sets the application's user, dismisses and
 * runs the callback. On failure the dialog stays open.
 */
package jp.garnedex.visual.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Spinner;

import jp.garnedex.JOCApplication;
import jp.garnedex.R;
import jp.garnedex.activity.BaseActivity;
import jp.garnedex.api2.API2AsyncTask;
import jp.garnedex.api2.data.request.PostUserInfoReqData;
import jp.garnedex.api2.data.response.AvatarData;
import jp.garnedex.api2.data.response.ResponseData;
import jp.garnedex.config.ConfigPreferences;
import jp.garnedex.model.User;
import jp.garnedex.setting.LocalSetting;
import jp.garnedex.util.AppUtils;
import jp.garnedex.util.AvatarUtils;
import jp.garnedex.widget.AvatarView;

public class AvatarSettingFragment extends DialogFragment implements View.OnClickListener {

	/**
	 * Passed as the second argument of every createRandomAvatar call.
	 */
	private static final int AVATAR_ACCESSORY_PUT_RATE = 50;
	/**
	 * True means the male radio button is checked, per the listener below; it seeds the first
	 * random avatar.
	 */
	private boolean gender = true;
	private User user;
	private Runnable completedHandler;

	private AvatarView avatarView;
	private Spinner prefectureSpinner;
	private Spinner eventSpinner;
	private RadioGroup genderRg;

	/**
	 * The avatar in the preview; each random draw replaces it, and saveAvatar copies it into the
	 * user.
	 */
	private AvatarData avatar;

	/**
	 * Framework re-creation uses this constructor. The user comes back from the arguments in
	 * onCreate; completedHandler stays null, so the host is not called back.
	 */
	public AvatarSettingFragment() {
	}

	/**
	 * The user goes into the arguments too, so a re-created instance can read it back in onCreate.
	 */
	public AvatarSettingFragment(User user, Runnable onCompleted) {
		this.user = user;
		this.completedHandler = onCompleted;
		Bundle args = new Bundle();
		args.putSerializable("user", user);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set only when the two-argument constructor was used, so onCreate reads it from the
		// arguments in other cases.
		if (user == null) {
			user = (User) getArguments().getSerializable("user");
		}
		int theme = R.style.Theme_JOC_BasicDialog;
		// With no frame and no cancel, the OK button's success path is the only exit the code
		// gives this dialog.
		setStyle(DialogFragment.STYLE_NO_FRAME, theme);
		setCancelable(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.avatar_setting_dialog, container, false);
		// OK Button
		view.findViewById(R.id.btn_yes).setOnClickListener(this);
		// Reset Button
		view.findViewById(R.id.btn_avatar_setting_reset).setOnClickListener(this);

		// Event Spinner
		eventSpinner = (Spinner) view.findViewById(R.id.spinner_event);

		// Prefecture Spinner
		prefectureSpinner = (Spinner) view.findViewById(R.id.spinner_prefecture);
		// Preselects spinner position 12 as the default prefecture.
		prefectureSpinner.setSelection(12);

		// AvatarView (Preview-Image)
		avatar = AvatarUtils.createRandomAvatar(gender, AVATAR_ACCESSORY_PUT_RATE);
		avatarView = (AvatarView) view.findViewById(R.id.view_avatar_setting_avatar);
		avatarView.setBGColor(255, 255, 255);
		avatarView.setAvatar(avatar);

		// Gender
		genderRg = (RadioGroup) view.findViewById(R.id.rb_avatar_setting_gender);
		genderRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any checked id other than the male button counts as female.
				gender = checkedId == R.id.rb_avatar_setting_male;
				setRandomAvatar();
			}
		});

		return view;
	}

	private void setRandomAvatar() {
		avatar = AvatarUtils.createRandomAvatar(gender, AVATAR_ACCESSORY_PUT_RATE);
		avatarView.setAvatar(avatar);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Case for Avatar setting reset button
		case R.id.btn_avatar_setting_reset:
			// Reset reads gender from the radio group again rather than trusting the field.
			gender = genderRg.getCheckedRadioButtonId() == R.id.rb_avatar_setting_male;
			setRandomAvatar();
			break;

		// Case for Avatar setting apply button
		case R.id.btn_yes:
			saveAvatar();
			break;
		}

	}

	private void saveAvatar() {
		String location = (String) prefectureSpinner.getSelectedItem();
		int eventIndex = eventSpinner.getSelectedItemPosition();
		// Spinner positions start at 0 and event ids at 1: position 0 becomes id 1, position 4
		// becomes id 5.
		int eventId = eventIndex + 1;

		// The user is changed before the request, so these values remain on the object even when
		// the post fails.
		user.gender = this.gender;
		user.location = location;
		user.avatar = this.avatar;

		// Local settings are saved before the network call and are not rolled back on failure.
		LocalSetting localSetting = new LocalSetting(getActivity());
		localSetting.location = location;
		localSetting.addEventId(eventId);
		localSetting.save();

		postUserInfo();
	}

	private void postUserInfo() {
		String apiUrl = new ConfigPreferences(getActivity()).getAPI2Url("api2.postUserInfo");
		String appVersionName = AppUtils.getAppVersionName(getActivity());

		PostUserInfoReqData param = new PostUserInfoReqData();
		param.appversion = appVersionName;
		param.avatar = user.avatar;
		param.device = Build.MODEL;
		// The boolean gender is sent as "M" for true and "F" for false.
		param.gender = user.gender ? "M" : "F";
		param.screenname = user.screenName;
		param.uid = user.uid;
		param.location = user.location;

		// onPostExecute runs on the UI thread, so it can touch preferences, fragments and the
		// activity.
		new API2AsyncTask<PostUserInfoReqData, ResponseData>(apiUrl, ResponseData.class) {
			@Override
			protected void onPostExecute(ResponseData result) {
				if (result != null && result.isSucceeded()) {
					SharedPreferences sp = getActivity().getSharedPreferences("TwitterSettings", Context.MODE_PRIVATE);

					// NOTE 保存済みのユーザーとアバター設定画面で表示されているユーザーが変わっていないか確認する。
					boolean logined = sp.getBoolean("twitter_status", false);
					// If a different user is stored as logged in, that user's data is deleted
					// first and the preferences are fetched again from the activity.
					if (logined && sp.getLong("twitter_user_id", 0) != user.uid) {
						((BaseActivity) getActivity()).deleteUserData();
						sp = ((BaseActivity) getActivity()).getTwitterPreferences();
					}

					// commit writes at once, so the new login values are in place before the
					// callback runs.
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("twitter_access_token", user.token);
					editor.putString("twitter_access_token_secret", user.tokenSecret);
					editor.putLong("twitter_user_id", user.uid);
					editor.putString("twitter_screen_name", user.screenName);
					editor.putBoolean("twitter_status", true);
					editor.commit();

					((JOCApplication) getActivity().getApplication()).user = user;
					// The dialog closes before completedHandler runs; the handler is null after
					// re-creation, so then no callback follows.
					dismiss();
					if (completedHandler != null) {
						completedHandler.run();
					}
				} else {
					// A result with ret 3 ends quietly, with no alert, and the dialog stays open.
					if (result != null && result.ret == 3) {
						return;
					} else {
						// A null result or any other failure shows the network error dialog over
						// this one, so the user can press OK again.
						NetworkErrorAlertDialogFragment alertFrag = new NetworkErrorAlertDialogFragment();
						FragmentManager fragMgr = getFragmentManager();
						alertFrag.show(fragMgr, "networkErrorAlertFrag");
					}
				}
			}
		}.execute(param);
	}
}
