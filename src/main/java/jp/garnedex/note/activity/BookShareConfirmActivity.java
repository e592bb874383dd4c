/*
 * Shows a confirmation screen for sharing a book on Facebook, built from the book data, comment
 * and visibility choice that the launching Intent carries. onCreate reads those extras, loads the
 * profile image by URL and a balloon image from app-private storage, and displays the comment
 * followed by the configured default message. The share button posts the book's sid and share id,
 * the comment and a scope code to the configured share API in an APIAsyncTask, with the loading
 * dialog shown until the result arrives. On success the temporary image file is deleted and the
 * thanks screen opens; otherwise an error dialog is shown.
 */
package jp.garnedex.note.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import greendroid.widget.AsyncImageView;

import java.io.IOException;

import jp.garnedex.R;
import jp.garnedex.api.APIAsyncTask;
import jp.garnedex.api.APIRequestParams;
import jp.garnedex.api.data.BaseData;
import jp.garnedex.note.dto.BookDto;
import jp.garnedex.util.ImageUtils;

/**
 * 書籍共有、Facebook投稿 確認画面
 */
public class BookShareConfirmActivity extends NoteBaseActivity {
	
	private static final String TAG = "BookShareConfirmActivity";
	// 送るべきデータ
	private BookDto bookDto;
	// ユーザーが入力したメッセージ
	private String userMessage;
	// 全員 or 自分の友達
	private boolean visibilityAll;
	
	// 以下３つがviewの部品
	private Button shareButton;
	private Button cancelButton;
	private TextView messageText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarContentView(R.layout.book_share_facebook_confirm);
		setTitle("Facebookで紹介する");
		// 前の画面からもってきたintentを回収
		Intent intent = getIntent();
		// The "book_info" extra must be present, because bookDto is dereferenced below and again
		// in the share listener.
		this.bookDto = (BookDto) intent.getSerializableExtra("book_info");
		
		/* Button */
		// 「紹介する」ボタン
		this.shareButton = (Button) findViewById(R.id.btn_book_share_submit);
		this.shareButton.setOnClickListener(new ShareButtonOnClickListener());
		// 「キャンセル」ボタン
		this.cancelButton = (Button) findViewById(R.id.btn_book_share_cancel);
		this.cancelButton.setOnClickListener(new CancelButtonOnClickListener());
		
		/* ImageView */
		// ログインユーザーのプロフィール画像
		AsyncImageView profileImage = (AsyncImageView) findViewById(R.id.img_book_share_facebook_confirm_profile);
		profileImage.setUrl(this.bookDto.profile_image);
		// メッセージの吹き出し
		AsyncImageView messageBalloon = (AsyncImageView) findViewById(R.id.img_book_share_facebook_confirm_message);
		try {
			// Reads the balloon image stored as "message.png" in app-private storage, the same
			// file deleteImage removes after a successful post.
			Bitmap rawBalloonBitmap = ImageUtils.getLowSampledBitmapFromPrivateStorage(getApplicationContext(), "message.png", 600, 600);
			messageBalloon.setImageBitmap(rawBalloonBitmap);
		} catch (IOException e) {
			e.printStackTrace();
			// A read failure is rethrown unchecked, so onCreate fails instead of showing the
			// screen without the balloon.
			throw new RuntimeException(e);
		}

		/* TextView */
		// ユーザーがつけたメッセージ
		this.userMessage = intent.getStringExtra("book_share_comment");
		// そのまま投稿されるテキスト全体
		this.messageText = (TextView) findViewById(R.id.txt_book_share_facebook_confirm_comment);
		// StringBuilder(String) throws on null, so "book_share_comment" must be set, though it may
		// be empty. For example, "Great book" becomes "Great book", a blank line, then the default
		// message, while an empty comment shows only the default message with no leading blank
		// lines.
		StringBuilder sb = new StringBuilder(this.userMessage);
		if (sb.length() > 0)
			sb.append("\n\n");
		sb.append(getConfigPreferences().getDefaultFacebookMessage());
		this.messageText.setText(sb.toString());
		
		/* Others */
		// 「全てのユーザー」にするか「友達のみ」にするか
		int visibility = intent.getIntExtra("book_share_visibility", R.id.rb_book_share_friends);
		// Only the "all users" radio id gives true; any other id means friends only.
		this.visibilityAll = visibility == R.id.rb_book_share_all;
		
	}
	
	/**
	 * 「紹介する」ボタンのclick listener
	 */
	private class ShareButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			String shareApi = getConfigPreferences().getAPIUrl("api.shareMessage");
			APIAsyncTask<BaseData> shareTask = new APIAsyncTask<BaseData>(shareApi, "POST", BaseData.class) {
				@Override
				protected void onPostExecute(BaseData result) {
					// Runs first on every path, so the loading dialog never stays up after a
					// result.
					hideLoadingDialog();
					String message = null;
					if (result != null) {
						if (result.success) {
							// 成功
							deleteImage();
							gotoThanks();
							return;
						} else {
							// A non-empty server message is preferred; a null or empty one falls
							// back to the generic network error text.
							if (result.error_message != null && result.error_message.length() > 0) {
								message = result.error_message;
							} else {
								message = getString(R.string.network_error);
							}
						}
					} else {
						// A null result is also reported as a network error.
						message = getString(R.string.network_error);
					}
					showErrorDialog(message, null);
				}
			};
			APIRequestParams params = new APIRequestParams();
			params.putParam("t", "android");
			params.putParam("sid", bookDto.sid);
			params.putParam("share_id", bookDto.getShareId());
			// Only the user's own comment is posted, not the combined text with the default
			// message shown on screen.
			params.putParam("text", userMessage);
			// Scope "1" is sent for all users and "2" for friends only.
			params.putParam("scope", visibilityAll ? "1" : "2");
			shareTask.execute(params);
			// Shown after the task starts; hideLoadingDialog in onPostExecute dismisses it.
			showLoadingDialog();
		}
	}
	
	/**
	 * 送信終了画面へ
	 */
	private void gotoThanks() {
		// This screen is not finished, so it stays under the thanks screen in the back stack.
		Intent intent = new Intent(getApplicationContext(), BookMessageThanksActivity.class);
		startActivity(intent);
	}
	
	private void deleteImage() {
		// The file is deleted only when the DTO reports a temporary message image.
		if (this.bookDto.hasTmpMessageImageFile()) {
			deleteFile("message.png");
		}
	}
	
	/**
	 * 「キャンセル」ボタンのclick listener
	 */
	private class CancelButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// 前画面へ完全に戻る
			finish();
		}
	}
}
