/*
 * Asks for confirmation in an AlertDialog and, only on the positive button, hands a tweet to
 * TweetPostService. tweet builds and shows the dialog on the given Activity. postTweet wraps the
 * text in a twitter4j StatusUpdate and passes it and the user as Intent extras, so the posting
 * itself runs in the service, not in this class.
 */
package jp.garnedex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import jp.garnedex.model.User;
import jp.garnedex.twitter.service.TweetPostService;

import twitter4j.StatusUpdate;

public class AnnounceTweet {
	/**
	 * 確認ダイアログを表示し、「はい」ならツイートを投稿する
	 */
	public static void tweet(final Activity context, final User user, String alertMessage, final String text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(alertMessage);
		builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				postTweet(context, user, text);
			}
		});
		builder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setCancelable(true);
		// The dialog is cancelable, so back press or an outside tap closes it without posting, the
		// same outcome as the negative button.
		builder.show();
	}
	
	private static void postTweet(Context context, User user, String text) {
		StatusUpdate statusUpdate = new StatusUpdate(text);
		
		// 投稿はサービスで行い、エラーは無視させる
		Intent postIntent = new Intent(context, TweetPostService.class);
		// The extra keys status, user and ignoreError are the contract with TweetPostService;
		// renaming one here stops the service from finding it.
		postIntent.putExtra("status", statusUpdate);
		postIntent.putExtra("user", user);
		postIntent.putExtra("ignoreError", true);
		context.startService(postIntent);
	}
}
