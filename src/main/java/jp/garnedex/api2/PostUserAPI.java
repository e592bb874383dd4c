/*
 * Posts the user's uid, app version and device model to the api2.postUser endpoint and dispatches
 * the reply code to a ResultHandler on the UI thread. On success it refreshes the user from the
 * reply and from the stored point count, and makes that user the application's current user.
 */
package jp.garnedex.api2;

import android.os.Build;

import java.util.HashSet;
import java.util.Set;

import jp.garnedex.JOCApplication;
import jp.garnedex.activity.BaseActivity;
import jp.garnedex.api2.data.request.PostUserReqData;
import jp.garnedex.api2.data.response.PostUserRespData;
import jp.garnedex.config.ConfigPreferences;
import jp.garnedex.model.Badge;
import jp.garnedex.model.User;
import jp.garnedex.util.AppUtils;
import jp.garnedex.util.Logger;

/**
 * ユーザーをアップロードする
 */
public class PostUserAPI {

	private static final String TAG = PostUserAPI.class.getSimpleName();
	/**
	 * Supplies the context for configuration, preferences and the application object.
	 */
	private BaseActivity activity;

	public PostUserAPI(BaseActivity activity) {
		this.activity = activity;
	}

	public void execute(final User user, final ResultHandler handler) {

		String apiUrl = new ConfigPreferences(activity)
				.getAPI2Url("api2.postUser");
		String appVersionName = AppUtils.getAppVersionName(activity);

		PostUserReqData param = new PostUserReqData();
		param.uid = user.uid;
		param.appversion = appVersionName;
		param.device = Build.MODEL;
		new API2AsyncTask<PostUserReqData, PostUserRespData>(apiUrl,
				PostUserRespData.class) {
			@Override
			protected void onPostExecute(PostUserRespData result) {

				// APIのレスポンス=ステータスコードにより、処理を分岐する。
				if (result != null) {
					Logger.d(TAG, "結果コード: " + result.ret);
				}
				// A null result covers both transport and parse failures and is reported as code
				// -1; with a null handler every outcome is dropped.
				if (result == null) {
					// プロトコルエラーなど、なんからの原因で処理が失敗した場合
					if (handler != null) {
						handler.onFailure(user, -1);
					}
				} else {
					// Code 0 updates the user and reports success, 2 reports a first login without
					// updating the user, and any other code, e.g. 5, is passed to onFailure.
					switch (result.ret) {
					case 0:
						// 0 : 正常
						populateUserData(user, result);
						if (handler != null) {
							handler.onSuccess(user);
						}
						break;
					case 2:
						// 2 : 初回ログインユーザー
						if (handler != null) {
							handler.onInitialLogin(user);
						}
						break;
					default:
						// その他: 何らかのエラー
						if (handler != null) {
							handler.onFailure(user, result.ret);
						}
						break;
					}
				}
			}
		}.execute(param);

		return;
	}

	private void populateUserData(User user, PostUserRespData result) {
		// その他のユーザー情報を更新します。
		user.avatar = result.avatar;
		// Gender is true only for "M" in any letter case; any other or missing value gives false.
		user.gender = "M".equalsIgnoreCase(result.gender);
		user.location = result.location;
		Set<Badge> badges = new HashSet<Badge>();
		// Badges are rebuilt from the reply's id list and replace the previous set.
		for (int badgeId : result.badges) {
			badges.add(new Badge(badgeId));
		}
		user.badges = badges;

		// ポイントの永続化データを取得し、ユーザーにセットします。
		user.setPoint(activity.getTwitterPreferences().getInt("user_point", 0));

		// アプリケーションコンテキストのユーザーとしてセットします。

		((JOCApplication) activity.getApplication()).user = user;
	}

	public interface ResultHandler {

		void onInitialLogin(User user);

		void onSuccess(User user);

		void onFailure(User user, int errorCode);
	}
}
