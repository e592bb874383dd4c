/*
 * Runs one cheer action as a three-page dialog: the offer is page 0, shaking is page 1 and the
 * result is page 2. The offer counts down once a second, and a timeout, "no" or a cancel declines
 * it. "Yes" reports joining, starts a millisecond countdown and the accelerometer. Each new shake
 * from ShakeCounter vibrates and flashes. At time-up the count is posted, the action is marked
 * complete and the result page shows until it is closed or 15 seconds pass. On dismiss, closing
 * from the result page adds badge points.
 */
package jp.garnedex.visual.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.garnedex.R;
import jp.garnedex.activity.BaseActivity;
import jp.garnedex.api2.API2AsyncTask;
import jp.garnedex.api2.data.request.PostActionResultReqData;
import jp.garnedex.api2.data.response.AvatarData;
import jp.garnedex.api2.data.response.GetTweetsRespData;
import jp.garnedex.api2.data.response.ResponseData;
import jp.garnedex.config.ConfigPreferences;
import jp.garnedex.model.User;
import jp.garnedex.util.AvatarUtils;
import jp.garnedex.util.Logger;
import jp.garnedex.visual.calc.ShakeCounter;
import jp.garnedex.widget.AvatarView;

public class CheerActionFragment extends DialogFragment implements View.OnClickListener,
	SensorEventListener {
	private static final String TAG = "CheerActionFragment";

	/**
	 * Html.fromHtml renders the big tag, so the seconds left show larger than the text around
	 * them.
	 */
	private static final String COUNTDOWN_TEXT_FORMAT = "あと<big>%d</big>秒で締め切り";
	private static final int DISMISS_AFTER_TIME_MS = 15000;

	private ViewFlipper flipper;
	/**
	 * Lowered by one on each offer timer tick; reaching 0 declines the offer.
	 */
	private int countDownSec = 15;
	private View view;
	private TextView countDownTextView;
	/**
	 * Length of the shaking phase in milliseconds, from action.time seconds.
	 */
	private long actionDurationMs;
	/**
	 * Copy of the ShakeCounter total; it is sent as the result and shown on the result page.
	 */
	private int count = 0;
	private Timer actionCountDownTimer;
	private CheerActionManager caManager;
	private GetTweetsRespData.ActionData action;
	private Timer offerCountDownTimer;
	private Sensor sensor;
	private SensorManager sensorManager;
	private ShakeCounter shakeCounter;
	private FlashLight flashLight;
	private Vibrator vibrator;

	/**
	 * For re-creation by the system; the arguments and the manager are had again in onCreate.
	 */
	public CheerActionFragment() {
		// Both constructors create this timer, because onDismiss and doNotParticipate cancel it
		// without a null check.
		this.offerCountDownTimer = new Timer();
	}

	public CheerActionFragment(CheerActionManager caManager, GetTweetsRespData.ActionData action) {
		this.caManager = caManager;
		this.action = action;
		this.offerCountDownTimer = new Timer();
		Bundle args = new Bundle();
		args.putSerializable("action", action);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int theme = R.style.Theme_JOC_BasicDialog;
		setStyle(DialogFragment.STYLE_NO_FRAME, theme);
		// Cancelable, so back or an outside tap reaches onCancel and declines while still on the
		// offer page.
		setCancelable(true);
		// Re-created by the system (e.g. on rotation): the action comes back from the arguments and
		// the offer starts again from page 0.
		if (action == null) {
			action = (GetTweetsRespData.ActionData) getArguments().getSerializable("action");
		}
		if (caManager == null) {
			caManager = CheerActionManager.bind((BaseActivity) getActivity());
		}
		// A fresh counter on each creation, so the count starts at 0.
		shakeCounter = new ShakeCounter();
		vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// A device without an accelerometer fails at attach, before any view is built.
		sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		if(sensor == null) {
			throw new IllegalStateException("この端末では加速度センサーが利用できません。");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.view = inflater.inflate(R.layout.cheer_action_dialog, container, false);
		flipper = (ViewFlipper) view.findViewById(R.id.viewflipper);

		// This is shakegender type
		if ("shakegender".equals(action.type)) {
			view.findViewById(R.id.img_cheer_action_shakegender).setVisibility(View.VISIBLE);
		}
		else {
			AvatarView avatarView = (AvatarView) view.findViewById(R.id.view_avatar);
			initAvatarView(avatarView);
		}

		view.findViewById(R.id.btn_yes).setOnClickListener(this);
		view.findViewById(R.id.btn_no).setOnClickListener(this);

		TextView messageTextView = (TextView) view.findViewById(R.id.txt_cheer_action_offer_message);
		messageTextView.setText(action.message);

		countDownTextView = (TextView) view.findViewById(R.id.txt_cheer_action_offer_countdown);
		startOfferCountDown();

		// Starts at once, then alternates 150 ms on and 100 ms off four times; -1 means no repeat.
		vibrator.vibrate(new long[]{0, 150, 100, 150, 100, 150, 100, 150}, -1);

		return view;
	}

	/**
	 * アバターを表示します。
	 * @param avatarView
	 */
	private void initAvatarView(AvatarView avatarView) {
		avatarView.setVisibility(View.VISIBLE);
		avatarView.setBGColor(255, 255, 255);
		avatarView.setScale(1.8f);
		BaseActivity ba = (BaseActivity)getActivity();

		User user = ba.getLoggedInUser();
		List<Integer> attachedItemBadgeIds = ba.getAttachedItemBadgeIds();
		// The logged-in user's avatar with the attached badge items added; it is used on every
		// page.
		AvatarData avatar = AvatarUtils.createAtarWithBadges(user.avatar, attachedItemBadgeIds);

		avatarView.setAvatar(avatar);
	}

	private void startOfferCountDown() {
		Logger.d(TAG, "startOfferCountDown()");
		final Handler handler = new Handler();
		// First tick after 10 ms, then one each second, so 15 starting seconds run out after about
		// 15 ticks.
		offerCountDownTimer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				// This runs on the Timer thread, so the text update and the timeout decline are
				// posted to the Handler created on the thread that started the countdown.
				countDownSec--;
				handler.post(new Runnable() {
					@Override
					public void run() {
						updateCountDownTextView();
						// At 0 or below the offer is declined; doNotParticipate also cancels this
						// timer.
						if(countDownSec <= 0) {
							doNotParticipate();
						}
					}
				});
			}
		}, 10, 1000);
	}

	private void updateCountDownTextView() {
		Spanned text = Html.fromHtml(String.format(COUNTDOWN_TEXT_FORMAT, countDownSec));
		countDownTextView.setText(text);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		Logger.d(TAG, "onCancel");
		doNotParticipate();
		super.onCancel(dialog);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_yes:
			participate();
			break;

		case R.id.btn_no:
			doNotParticipate();
			break;

		case R.id.btn_close:
			dismiss();
			break;
		}
	}

	private void doNotParticipate() {
		offerCountDownTimer.cancel();
		// Only page 0 counts as declining, so a timeout or cancel after "yes" just stops the offer
		// timer and reports nothing.
		if(flipper.getDisplayedChild() == 0) {
			Logger.d(TAG, String.format("この応援アクションには参加しません。%d", action.id));
			caManager.participate(action.id, false);
			dismiss();
		}
	}

	private void participate() {
		Logger.d(TAG, "participate()");
		// Stops the offer countdown first, so a late tick cannot decline an accepted action.
		offerCountDownTimer.cancel();
		caManager.participate(action.id, true);

		// The action page is filled in before it is shown.
		configureInActionView();
		flipper.showNext();
	}

	private void configureInActionView() {
		Logger.d(TAG, "configureInActionView()");

		AvatarView avatarView = (AvatarView)view.findViewById(R.id.view_avatar_2);
		initAvatarView(avatarView);

		countDownTextView = (TextView) view.findViewById(R.id.txt_cheer_action_exec_rest_time);

		TextView actionTimeTextView = (TextView) view.findViewById(R.id.txt_cheer_action_exec_time);
		final DecimalFormat df = new DecimalFormat();
		// Pattern "0" with exactly three decimals: action.time 10 gives 10000 ms, shown as
		// "10.000".
		df.applyPattern("0");
		df.setMaximumFractionDigits(3);
		df.setMinimumFractionDigits(3);

		actionDurationMs = action.time * 1000;
		String acionTimeStr = df.format(actionDurationMs / (float) 1000);

		countDownTextView.setText(acionTimeStr);
		actionTimeTextView.setText("/" + acionTimeStr + "秒");

		actionCountDownTimer = new Timer();
		final Handler handler = new Handler();
		final long start = System.currentTimeMillis();
		// Every 97 ms the remaining time is shown. Once it reaches 0, "0.000" is shown and timeUp
		// is set, and the next tick cancels this task and calls timeUp.
		actionCountDownTimer.scheduleAtFixedRate(new TimerTask() {
			private boolean timeUp = false;
			@Override
			public void run() {
				long elapsed = System.currentTimeMillis() - start;
				final long rest = actionDurationMs - elapsed;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(timeUp) {
							cancel();
							timeUp();
							return;
						}
						if(rest <= 0) {
							countDownTextView.setText(df.format(0));
							timeUp = true;
						} else {
							countDownTextView.setText(df.format(rest / (float) 1000));
						}
					}
				});
			}
		}, 0, 97);

		// The flash is set up before the listener is registered, so onSensorChanged always finds
		// flashLight set.
		flashLight = FlashLight.getInstance();
		flashLight.init();
		// The accelerometer is only listened to during the action page.
		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Logger.d(TAG, "__________onDismiss");
		// flashLight stays null when the offer was never accepted.
		if(flashLight != null){
			flashLight.release();
		}

		if(actionCountDownTimer != null){
			actionCountDownTimer.cancel();
		}
		// Also when the dialog is torn down on rotation, so the old offer never times out.
		offerCountDownTimer.cancel();

		sensorManager.unregisterListener(this);

		// 結果画面の表示状態で閉じられたら、アクションが完了したと判断する。
		if (flipper.getDisplayedChild() == 2) {
			caManager.addBadgePoint(action.id);
		}

		super.onDismiss(dialog);
	}

	private void timeUp() {
		Logger.d(TAG, "Cheer action was timed up.");
		// Stops the countdown, vibration pattern, flash and sensor before the count is posted, so
		// it cannot change afterwards.
		actionCountDownTimer.cancel();
		vibrator.vibrate(new long[]{0, 200, 200, 1200}, -1);
		if(flashLight != null){
			flashLight.release();
		}
		sensorManager.unregisterListener(this);

		postActionResult();
		caManager.completeAction(action.id);
		configureResultView();
		// From the action page this moves to page 2, the result page.
		flipper.showNext();
	}

	private void postActionResult() {
		Logger.d(TAG, "postActionResult()");
		String url = new ConfigPreferences(getActivity()).getAPI2Url("api2.postActionResult");
		User user = ((BaseActivity) getActivity()).getLoggedInUser();
		PostActionResultReqData params = new PostActionResultReqData();
		params.actionid = action.id;
		// The shake count at time-up is the result sent to the server.
		params.result = this.count;
		params.uid = user.uid;
		params.gender = user.getGender();

		// The response is not looked at; the result page shows either way.
		new API2AsyncTask<PostActionResultReqData, ResponseData>(url, ResponseData.class) {
			@Override
			protected void onPostExecute(ResponseData result) {
			}
		}.execute(params);
	}

	private void configureResultView() {
		Logger.d(TAG, "configureResultView()");

		TextView countTextView = (TextView) view.findViewById(R.id.txt_cheer_action_end_count);
		countTextView.setText(String.valueOf(this.count));

		AvatarView avatarView = (AvatarView) view.findViewById(R.id.view_avatar_3);
		initAvatarView(avatarView);

		view.findViewById(R.id.btn_close).setOnClickListener(this);

		// 一定時間たったらダイアログを閉じる
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// If the dialog was already closed with the close button, the delayed dismiss does
				// nothing.
				if (isAdded()) {
					dismiss();
				}
			}
		}, DISMISS_AFTER_TIME_MS /* 閉じるまでのミリ秒数 */);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// values 0 to 2 are the x, y and z acceleration.
		shakeCounter.onSensorValueChanged(event.values[0], event.values[1], event.values[2]);

		int newCount = shakeCounter.getCount();
		// Vibration and flash happen only when the count rises, once for each new shake.
		if (newCount != this.count) {
			Logger.d(TAG, "count=" + newCount);
			this.count = newCount;
			vibrator.vibrate(20);
			flashLight.flash();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.d(TAG, "__________onSaveInstanceState()");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		Logger.d(TAG, "__________onPause()");
		super.onPause();
	}
}
