/*
 * Tracks each cheer action's progress under the key "action_<id>" in the private "cheer_action"
 * preferences and opens the matching dialogs. showOffer marks an unseen action as offered and adds
 * the offer dialog, which later records the answer through participate or completeAction.
 * showResult opens the result dialog only while the stored state is COMPLETED and moves it to
 * RESULT_SHOWN, so each result appears once. The result dialog calls addResultBadgePoint when it
 * closes. activity and prefs are shared fields set by showOffer, showResult or bind, and one of
 * these must run before the package-private methods.
 */
package jp.garnedex.visual.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import jp.garnedex.activity.BaseActivity;
import jp.garnedex.api2.data.response.GetTweetsRespData;
import jp.garnedex.model.User;
import jp.garnedex.mypage.BadgeManager;

public class CheerActionManager {
	/**
	 * These are the states stored for each action key, read back with a default of -1 meaning the
	 * id was never offered; any stored value, SHOW_OFFER's 0 included, counts as seen.
	 */
	private static final int NOT_PARTICIPATED = 1;
	private static final int PARTICIPATED = 2;
	private static final int COMPLETED = 3;
	private static final int SHOW_OFFER = 0;
	private static final int RESULT_SHOWN = 4;

	private String TAG = getClass().getSimpleName();
	private BaseActivity activity;
	private SharedPreferences prefs;

	/**
	 * アクション参加オファー表示
	 * 
	 * @param activity
	 * @param action
	 */
	public synchronized void showOffer(BaseActivity activity, GetTweetsRespData.ActionData action) {
		if (activity.getLoggedInUser() == null) {
			return ;
		}
		this.activity = activity;
		prefs = activity.getSharedPreferences("cheer_action", Context.MODE_PRIVATE);
		String key = generateKey(action.id);
		
		int state = prefs.getInt(key, -1);
		// Only an unseen id gets the offer. The state is written before the dialog is added and
		// the method is synchronized, so a second call for the same id adds no second dialog, even
		// before the first one is answered.
		if (state == -1) {
			prefs.edit().putInt(key, SHOW_OFFER).commit();
			FragmentTransaction ft = activity.getSupportFragmentManager()
			        .beginTransaction();
			final String dialogTag = "cheerActionDialog";

			final CheerActionFragment dialog = 
					new CheerActionFragment(this, action);
			ft.add(dialog, dialogTag);
			// commitAllowingStateLoss lets the dialog be added even after the activity has saved
			// its state, where commit would throw.
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * A manager bound to the activity that re-creates a cheer dialog, as showOffer and showResult
	 * bind one.
	 */
	static CheerActionManager bind(BaseActivity activity) {
		CheerActionManager manager = new CheerActionManager();
		manager.activity = activity;
		manager.prefs = activity.getSharedPreferences("cheer_action", Context.MODE_PRIVATE);
		return manager;
	}

	private String generateKey(int id) {
		return "action_" + id;
	}

	/**
	 * アクション参加結果保存
	 * 
	 * @param actionId
	 * @param participate true:参加 false:参加しない
	 */
	void participate(int actionId, boolean participate) {
		// prefs is set only by showOffer, showResult or bind, so one of them must run before this.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(generateKey(actionId), participate ? PARTICIPATED
		        : NOT_PARTICIPATED);
		editor.commit();
	}

	/**
	 * アクションがされたことを保存
	 * 
	 * @param id
	 *            アクションからIDが渡される
	 */
	void completeAction(int id) {
		prefs.edit().putInt(generateKey(id), COMPLETED).commit();
	}

	/**
	 * バッジ獲得ポイントを加算
	 * @param id
	 */
	void addBadgePoint(int id) {
		BadgeManager bm = BadgeManager.getInstance(activity);
		bm.doParticipateCheerAction(id);
	}

	public void showResult(BaseActivity act, final GetTweetsRespData.ActionResultData result) {
		this.activity = act;
		User user = activity.getLoggedInUser();
		if (user == null) {
			return;
		}
		prefs = activity.getSharedPreferences("cheer_action", Context.MODE_PRIVATE);
		String key = generateKey(result.id);
		int state = prefs.getInt(key, -1);

		// Only COMPLETED leads to a result dialog; never-offered, declined or already shown ids
		// stay silent. For example, state 3 shows the dialog and is stored as 4, so a repeat call
		// for the same result does nothing.
		if (state == COMPLETED) {
			FragmentTransaction ft = act.getSupportFragmentManager()
			        .beginTransaction();
			final String dialogTag = "cheerActionResultDialog";
			Fragment prev = act.getSupportFragmentManager().findFragmentByTag(dialogTag);
			if (prev != null) {
				ft.remove(prev);
			}
			
			ft.addToBackStack(null);

			final CheerActionResultFragment dialog = new CheerActionResultFragment(
			        this, result);
			ft.add(dialog, dialogTag);
			ft.commitAllowingStateLoss();
			prefs.edit().putInt(key, RESULT_SHOWN).commit();
		}
	}

	/**
	 * The point is granted for gender-shake results only when the user's gender equals result.win
	 * ignoring case ("m" matches "M"). For other results it is granted when result.attainment is
	 * true.
	 */
	void addResultBadgePoint(GetTweetsRespData.ActionResultData result) {
		User user = activity.getLoggedInUser();
		if (user != null) {
			boolean grant = false;
			if (result.isShakeGender()) {
				String gender = user.getGender();
				if (gender.equalsIgnoreCase(result.win)) {
					grant = true;
				}
			} else if (result.attainment) {
				grant = true;
			}
			if (grant) {
				BadgeManager bm = BadgeManager.getInstance(activity);
				bm.doAttainCheerAction(result.id);
			}
		}
	}
}
