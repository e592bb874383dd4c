/*
 * Uploads the user's uid and current point total in the background to the endpoint configured
 * under api2.postPoint; the reply is ignored.
 */
package jp.garnedex.api2;

import android.content.Context;

import jp.garnedex.activity.BaseActivity;
import jp.garnedex.api2.data.request.PostPointReqData;
import jp.garnedex.api2.data.response.ResponseData;
import jp.garnedex.config.ConfigPreferences;
import jp.garnedex.model.User;

/**
 * 利用ポイントをアップロードする
 * 
 */
public class PostPointAPI {

	private static final String TAG = PostPointAPI.class.getSimpleName();

	/**
	 * 利用ポイントをアップロードする
	 */
	public void execute(BaseActivity activity) {
		User user = activity.getLoggedInUser();
		if (user == null) {
			// Without a logged-in user this throws IllegalStateException before any request is
			// made.
			throw new IllegalStateException("ユーザーはログインしていません。");
		}
		execute(activity, user);
	}

	/**
	 * 利用ポイントをアップロードする
	 */
	public void execute(final Context context, final User user) {
		String apiUrl = new ConfigPreferences(context)
				.getAPI2Url("api2.postPoint");
		PostPointReqData params = new PostPointReqData();
		params.uid = user.uid;
		params.point = user.getPoint();
		new API2AsyncTask<PostPointReqData, ResponseData>(apiUrl,
				ResponseData.class) {
			// onPostExecute is empty, so neither success nor failure reaches the caller.
			@Override
			protected void onPostExecute(ResponseData result) {
			}
		}.execute(params);
	}
}
