/*
 * Turns a TV program alarm broadcast into a notification through the notify() inherited from
 * MatchAlarmReceiver. The program id is the first path segment of the intent's data URI. The
 * notification names the program's title and opens TVProgramDetailActivity with that id as
 * "programId".
 */
package jp.garnedex.schedule.receiver;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import jp.garnedex.dao.TVProgram;
import jp.garnedex.schedule.activity.TVProgramDetailActivity;
import jp.garnedex.util.DaoUtils;

/**
 * テレビ番組のアラーム受信レシーバ
 *
 */
public class TVProgramAlarmReceiver extends MatchAlarmReceiver {

	private final String TAG = getClass().getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Uri uri = intent.getData();
		Log.i(TAG, "onReceived: " + uri);

		long programId = Long.parseLong(uri.getPathSegments().get(0));
		TVProgram program = DaoUtils.findTVProgramById(context, programId);

		Intent startIntent = new Intent(context, TVProgramDetailActivity.class);
		startIntent.putExtra("programId", programId);
		// With request code 0 and FLAG_UPDATE_CURRENT, a later program alarm rewrites this pending
		// intent's extras, just as its notification replaces the earlier one.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		String tickerTitle = String.format("もうすぐ%sが始まります。", program.getTitle());
		String info = String.format("もうすぐ%sが始まります。", program.getTitle());
		notify(context, pendingIntent, tickerTitle, info);
	}
}
