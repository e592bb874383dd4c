/*
 * Lets the user choose between text/photo and handwriting, then prepares the BookDto for the next
 * screen. Either button records a RequestType and requests the post area from the API. On success
 * the area is stored in the DTO. If the user has a profile image, it is downloaded to private file
 * "profile.dat", which the preview screen reads back. The loading dialog stays up through both
 * network steps and is hidden only in the final callback. moveToNextActivity opens the drawing
 * screen for DRAW and the message screen otherwise, passing the DTO as "book_info".
 */
package jp.garnedex.note.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import jp.garnedex.R;
import jp.garnedex.api.APIAsyncTask;
import jp.garnedex.api.APIRequestParams;
import jp.garnedex.api.FileDownloadTask;
import jp.garnedex.api.data.PostArea;
import jp.garnedex.config.ConfigPreferences;
import jp.garnedex.note.dto.BookDto;

/**
 * 本帳へのメッセージ種別選択画面
 */
public class BookSelectActivity extends NoteBaseActivity {
	private BookDto bookDto;

	private enum RequestType {
		TEXT_PHOTO, DRAW
	}

	/**
	 * Read only in moveToNextActivity; null also leads to the message screen.
	 */
	private RequestType requestType = null;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActionBarContentView(R.layout.book_select);
		setTitle("応援方法を選択");

		Intent intent = getIntent();
		bookDto = (BookDto)intent.getSerializableExtra("book_info");
	}

	/**
	 * テキスト＋写真ボタンがクリックされた時のイベント処理
	 * @param v
	 */
	public void onTextPhotoButtonClicked(final View v) {
		requestType = RequestType.TEXT_PHOTO;
		requestPostArea();
	}

	/**
	 * 手書きボタンがクリックされた時のイベント処理
	 * @param v
	 */
	public void onDrawButtonClicked(final View v) {
		requestType = RequestType.DRAW;
		requestPostArea();
	}

	/**
	 * 書き込み可能範囲を取得するAPIを呼び出す
	 */
	private void requestPostArea() {
		showLoadingDialog();

		String requestUrl = new ConfigPreferences(getApplicationContext()).getAPIUrl("api.postArea");
		APIAsyncTask<PostArea> task = new APIAsyncTask<PostArea>(requestUrl, "POST", PostArea.class) {
			@Override
			protected void onPostExecute(PostArea result) {
				onPostAreaLoaded(result);
			}
		};

		APIRequestParams params = new APIRequestParams();
		params.putParam("t", "android");
		
		task.execute(params);
	}

	/**
	 * 書き込み可能範囲の取得処理が完了した時に呼び出される
	 * @param postArea
	 */
	private void onPostAreaLoaded(PostArea postArea) {
		if (null != postArea && true == postArea.isSucceeded()) {
			bookDto.setPostArea(postArea);

			if (bookDto.hasProfileImage()) {
				requestProfileImage();
			} else {
				hideLoadingDialog();

				// The flag is recorded before moving on, so later screens know to skip drawing the
				// profile icon.
				bookDto.setProfileImageStored(false);
				moveToNextActivity();
			}
		} else {
			hideLoadingDialog();

			String errorMessage = getString(R.string.network_error);
			if (null != postArea && null != postArea.error_message) {
				errorMessage = postArea.error_message;
			}

			showErrorDialog(errorMessage, null);
		}
	}

	/**
	 * プロフィール画像をダウンロード
	 */
	private void requestProfileImage() {
		// ダウンロード中はダイアログを表示しっぱなし
		FileDownloadTask task = new FileDownloadTask(this) {
			@Override
			protected void onPostExecute(Integer result) {
				onProfileImageDownloaded(result);
			}
		};

		task.execute(new String[] { bookDto.profile_image, "profile.dat" });
	}

	/**
	 * プロフィール画像の取得処理が完了した時に呼び出される
	 * @param result
	 */
	private void onProfileImageDownloaded(int result) {
		hideLoadingDialog();

		// A failed profile download is fatal here: after the error dialog the screen finishes
		// rather than continuing without the icon.
		if (FileDownloadTask.DOWNLOAD_FAILED == result) {
			bookDto.setProfileImageStored(false);

			String errorMessage = getString(R.string.network_error);

			showErrorDialog(errorMessage, new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
		} else {
			bookDto.setProfileImageStored(true);
			moveToNextActivity();
		}
	}

	/**
	 * 次の画面に進む
	 */
	private void moveToNextActivity() {
		Intent intent;
		if (RequestType.DRAW == requestType) {
			intent = new Intent(this, BookDrawActivity.class);
		} else {
			intent = new Intent(this, BookMessageActivity.class);
		}
		intent.putExtra("book_info", bookDto);
		startActivity(intent);
	}
}
