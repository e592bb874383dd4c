/*
 * Lets the user add a comment and share a posted message on Twitter or Facebook. bookDto.sns
 * chooses the layout, the comment limit and the default text in onCreate. A LengthFilter enforces
 * the limit, and a TextWatcher updates the remaining-characters label. For Twitter the share
 * button deletes the temporary message image and calls the share API with sid, share_id and the
 * comment, going to the thanks screen on success. For Facebook it forwards the comment and the
 * chosen visibility to a confirmation screen. Cancel deletes the temporary image and goes to the
 * thanks screen, and Back is ignored.
 */
package jp.garnedex.note.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import jp.garnedex.R;
import jp.garnedex.api.APIAsyncTask;
import jp.garnedex.api.APIRequestParams;
import jp.garnedex.api.data.BaseData;
import jp.garnedex.note.dto.BookDto;

/**
 * 本帳 - SNS共有画面
 */
public class BookShareActivity extends NoteBaseActivity {
	private final static String TAG = "BookShareActivity";

	private Button shareButton;
	private Button cancelButton;
	private TextView letterCountText;
	private EditText commentText;
	
	/**
	 * Taken from config per network in onCreate. Both the LengthFilter and the remaining-count
	 * label use it.
	 */
	private int shareCommentMaxLength;

	private BookDto bookDto;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		bookDto = (BookDto)intent.getSerializableExtra("book_info");

		String defaultTwitterMessage = null;
		if (isTwitterUser()) {
			setActionBarContentView(R.layout.book_share_twitter);
			setTitle("twitterで紹介する");

			this.shareCommentMaxLength = getConfigPreferences().getMaxLength("max_length.share_comment_twitter");
			defaultTwitterMessage = getConfigPreferences().getDefaultTwitterMessage();
		} else {
			setActionBarContentView(R.layout.book_share_facebook);
			setTitle("Facebookで紹介する");

			this.shareCommentMaxLength = getConfigPreferences().getMaxLength("max_length.share_comment_facebook");
			TextView defaultFacebookMessage = (TextView)findViewById(R.id.txt_book_share_facebook_default_message);
			defaultFacebookMessage.setText(getConfigPreferences().getDefaultFacebookMessage());
		}

		shareButton = (Button)findViewById(R.id.btn_book_share_submit);
		shareButton.setOnClickListener(new ShareButtonOnClickListener());

		cancelButton = (Button)findViewById(R.id.btn_book_share_cancel);
		cancelButton.setOnClickListener(new CancelButtonOnClickListener());

		letterCountText = (TextView)findViewById(R.id.txt_book_share_letter_count);

		commentText = (EditText)findViewById(R.id.txt_book_share_comment);
		// The default text is set before the watcher and filter are added. The watcher does not
		// fire for it, so updateLetterCount() at the end sets the first count.
		if (null != defaultTwitterMessage) {
			commentText.setText(defaultTwitterMessage);
		}
		commentText.addTextChangedListener(new CommentTextWatcher());

		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(this.shareCommentMaxLength);
		commentText.setFilters(filterArray);

		updateLetterCount();
	}

	@Override
	public void onBackPressed() {
		//何もしない
	}

	private boolean isTwitterUser() {
		// Any sns value other than "tw", including null, is treated as Facebook.
		return "tw".equals(bookDto.sns);
	}

	private void gotoThanks() {
        Intent intent = new Intent(getApplicationContext(), BookMessageThanksActivity.class);
        startActivity(intent);
	}

	private void deleteImage() {
		// Deletes only when getImageData saved the PNG copy for an SNS post.
		if (bookDto.hasTmpMessageImageFile()) {
			deleteFile("message.png");
		}
	}

	private final class CommentTextWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Example: with a limit of 140 and 20 characters typed, the label shows 120.
			int len = shareCommentMaxLength - s.length();
			updateLetterCount(len);
		}
	}

	private void updateLetterCount(){
		int len = shareCommentMaxLength - commentText.length();
		updateLetterCount(len);
	}
	
	private void updateLetterCount(int len){
		letterCountText.setText(String.format("あと%d文字", len));
	}

	private class ShareButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (isTwitterUser()) { // twitter は共有APIで投稿する
				// The temporary image is deleted before the API call. The Facebook path keeps it
				// when moving to the confirmation screen.
				deleteImage();

				//共有API
				String url = getConfigPreferences().getAPIUrl("api.shareMessage");

				APIAsyncTask<BaseData> task = new APIAsyncTask<BaseData>(url, "POST", BaseData.class) {
					@Override
					protected void onPostExecute(BaseData result) {
						hideLoadingDialog();

						String errorMessage;
						if (null != result) {
							if (true == result.success) {
								gotoThanks();
								return;
							} else if (null != result.error_message && result.error_message.length() > 0) {
								errorMessage = result.error_message;
							} else {
								errorMessage = getString(R.string.network_error);
							}
						} else {
							errorMessage = getString(R.string.network_error);
						}

						showErrorDialog(errorMessage, null);
					}
				};

				APIRequestParams params = new APIRequestParams();
				params.putParam("t", "android");
				params.putParam("sid", bookDto.sid);
				params.putParam("share_id", bookDto.getShareId());

				params.putParam("text", commentText.getText());

				task.execute(params);

				// The loading dialog appears after execute; onPostExecute hides it on every
				// outcome.
				showLoadingDialog();
			} else {
				RadioGroup rgVisibility = (RadioGroup)findViewById(R.id.rg_book_share_visibility);
				// getCheckedRadioButtonId returns -1 when nothing is checked, and that value is
				// passed on as is.
				int visibilityId = rgVisibility.getCheckedRadioButtonId();

				String comment = commentText.getText().toString();

				Intent intent = new Intent(getApplicationContext(), BookShareConfirmActivity.class);
				intent.putExtra("book_info", bookDto);
				intent.putExtra("book_share_comment", comment);
				intent.putExtra("book_share_visibility", visibilityId);
				startActivity(intent);
			}
		}
	}

	private class CancelButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Cancelling still goes to the thanks screen, because the message was already posted
			// before this screen opened.
			deleteImage();
			gotoThanks();
		}
	}
}
