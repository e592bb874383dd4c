/*
 * Shows a direct-message compose screen that sends the typed text to one destination user. The
 * sender comes from an intent extra or, failing that, the logged-in user, and the recipient comes
 * from a second extra; both are read again on every resume. A text watcher calls updateLetters
 * after each edit, which keeps the send button's enabled state and the remaining-characters
 * counter in step with the text length. Tapping send validates the text, starts an asynchronous
 * direct-message call and closes the screen with RESULT_OK without waiting for the call's outcome.
 */
package jp.garnedex.twitter.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import jp.garnedex.Constants;
import jp.garnedex.R;
import jp.garnedex.activity.BaseActivity;
import jp.garnedex.exception.ValidationException;
import jp.garnedex.model.User;
import jp.garnedex.twitter.model.IUser;
import jp.garnedex.util.Logger;
import jp.garnedex.util.SimpleValidator;

import twitter4j.AsyncTwitter;

public class DirectMessageFormActivity extends BaseActivity 
implements View.OnClickListener
{
	/**
	 * Log tag taken from the runtime class name.
	 */
	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Intent extra key for the sending User; it is optional because onResume falls back to the
	 * logged-in user.
	 */
	public static final String EXTRA_FROM_USER = "user";
	/**
	 * Intent extra key for the recipient, read as an IUser whose id is the direct-message target.
	 */
	public static final String EXTRA_TO_USER = "destUser";
	
	private User user;
	
	private EditText tweetTextEdit;
	private Button sendButton;
	private TextView lettersTextView;
	
	private IUser destUser;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The views are bound and configured before the base class onCreate runs.
		this.setContentView(R.layout.twitter_tweet);
		
		this.tweetTextEdit = (EditText)findViewById(R.id.txt_twitter_tweet);
		this.tweetTextEdit.addTextChangedListener(new TweetTextWatcher());
		this.tweetTextEdit.setHint("メッセージを入力");
		this.sendButton = (Button)findViewById(R.id.btn_yes);
		this.sendButton.setOnClickListener(this);
		// Starts disabled so an empty message cannot be sent; updateLetters enables it once there
		// is text.
		this.sendButton.setEnabled(false);
		this.sendButton.setText("送信する");
		((TextView)findViewById(R.id.txt_header_title)).setText("DM");
		
		this.lettersTextView = (TextView)findViewById(R.id.txt_twitter_tweet_letters);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		
		super.onResume();

		Logger.d(TAG, "__________onResume()");
		
		Intent receivedIntent = this.getIntent();
		// Without a sender extra, the logged-in user is used, and having neither is treated as a
		// broken launch.
		if (!receivedIntent.hasExtra(DirectMessageFormActivity.EXTRA_FROM_USER)) {
			this.user = this.getLoggedInUser();
			if (this.user == null) {
				throw new IllegalStateException("The intent does not have User object extra data.");
			}		
		} else {
			this.user = (User)receivedIntent.getSerializableExtra(DirectMessageFormActivity.EXTRA_FROM_USER);
		}

		this.destUser = (IUser)receivedIntent.getSerializableExtra(DirectMessageFormActivity.EXTRA_TO_USER);
		
		// Refreshes the counter and button for any text already in the field.
		this.updateLetters();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_yes:
			this.postTweet();
			break;
		default:
			break;
		}
	}

	/**
	 * Enables sending only for 1 to TWITTER_TEXT_MAX_LENGTH characters and shows how many remain.
	 * For example, an empty field gives len 0, so the button is dimmed (alpha 150) and the counter
	 * reads max/max; text one character over the limit turns the counter red and shows -1/max.
	 */
	private void updateLetters() {
		
		int len = this.tweetTextEdit.length();
		
		boolean statusUpdatable = false;
		if (len > 0 && len <= Constants.TWITTER_TEXT_MAX_LENGTH) {
			statusUpdatable = true;
		} else {
			statusUpdatable = false;
		}

		this.sendButton.setEnabled(statusUpdatable);
		if (statusUpdatable) {
			this.sendButton.getBackground().setAlpha(255);
			this.sendButton.setTextColor(Color.WHITE);
		} else {
			this.sendButton.getBackground().setAlpha(150);
			this.sendButton.setTextColor(0xfff0a4a7);
		}

		if (len > Constants.TWITTER_TEXT_MAX_LENGTH) {
			this.lettersTextView.setTextColor(Color.RED);
		} else {
			this.lettersTextView.setTextColor(this.getResources().getColor(R.color.text_gray_color));
		}
		
		int rest = Constants.TWITTER_TEXT_MAX_LENGTH - len;
		this.lettersTextView.setText(String.format("%d/%d", rest, Constants.TWITTER_TEXT_MAX_LENGTH));
	}
	
	private void postTweet() {
		
		// A REQUIRED validation failure returns quietly and leaves the screen open; otherwise the
		// validated text is sent.
		SimpleValidator v = SimpleValidator.getInstance(this.getApplicationContext());
		
		String text;
		try {
			text = v.validate(this.tweetTextEdit, SimpleValidator.REQUIRED);
		} catch (ValidationException e) {
			return;
		}
		
		AsyncTwitter asyncTwitter = this.user.getAsyncTwitterClient(this.getApplicationContext());
		// The send runs asynchronously with no listener attached, so a failed send is not reported
		// here.
		asyncTwitter.sendDirectMessage(this.destUser.getId(), text);
		
		this.setResult(RESULT_OK);
		this.finish();
	}
	
	private class TweetTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			updateLetters();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}
}
