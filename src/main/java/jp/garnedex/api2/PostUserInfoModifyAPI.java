/*
 * Uploads the user's profile in the background to the api2.postUserInfoModify endpoint: uid,
 * screen name, gender as "M" or "F", location and badge ids. The reply is ignored.
 */
package jp.garnedex.api2;

import android.content.Context;

import jp.garnedex.api2.data.request.PostUserInfoModifyReqData;
import jp.garnedex.api2.data.response.ResponseData;
import jp.garnedex.config.ConfigPreferences;
import jp.garnedex.model.Badge;
import jp.garnedex.model.User;

/**
 * ユーザー情報をアップロードする
 * 
 */
public class PostUserInfoModifyAPI {

	private final String TAG = getClass().getSimpleName();

	private Context context;

	public PostUserInfoModifyAPI(Context context) {
		this.context = context;
	}

	/**
	 * ユーザー情報をアップロードする
	 */
	public void execute(final User user) {

		String apiUrl = new ConfigPreferences(context)
				.getAPI2Url("api2.postUserInfoModify");

		PostUserInfoModifyReqData params = new PostUserInfoModifyReqData();

		params.uid = user.uid;
		params.screenname = user.screenName;
		params.gender = user.gender ? "M" : "F";
		params.location = user.location;
		// user.badges must not be null; ids are copied in the set's iteration order, so their
		// order in the request is not fixed.
		int[] badgeIds = new int[user.badges.size()];
		int i = 0;
		for (Badge b : user.badges) {
			badgeIds[i++] = b.getId();
		}
		params.badges = badgeIds;

		new API2AsyncTask<PostUserInfoModifyReqData, ResponseData>(apiUrl,
				ResponseData.class) {
			@Override
			protected void onPostExecute(ResponseData result) {
			}
		}.execute(params);

	}
}
