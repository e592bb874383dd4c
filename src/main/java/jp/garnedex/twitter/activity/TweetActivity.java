/*
 * Composes and posts a status update, with an optional image attachment or, in cheer mode, a
 * kaomoji picker and a preset hashtag. Each time the screen resumes, onResume reads the user, mode
 * and default text from the intent, and updateLetters recomputes the counter and the post button
 * after every text or attachment change. Kaomoji lists are fetched per event into a static cache
 * that all instances share, and the picker reads from that cache when it opens. Posting validates
 * the text, builds a StatusUpdate carrying any reply id and media, sends it asynchronously with a
 * listener that retries failures, and finishes with the text in the result intent.
 */
package jp.garnedex.twitter.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import jp.garnedex.Constants;
import jp.garnedex.R;
import jp.garnedex.activity.BaseActivity;
import jp.garnedex.api2.API2AsyncTask;
import jp.garnedex.api2.data.request.GetKaomojiListReqData;
import jp.garnedex.api2.data.response.GetKaomojiListResponseData;
import jp.garnedex.exception.ValidationException;
import jp.garnedex.model.User;
import jp.garnedex.twitter.service.TweetPostService;
import jp.garnedex.util.ImageUtils;
import jp.garnedex.util.Logger;
import jp.garnedex.util.SimpleValidator;

import twitter4j.AsyncTwitter;
import twitter4j.StatusUpdate;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;

public class TweetActivity extends BaseActivity implements View.OnClickListener {

	private final String TAG = this.getClass().getSimpleName();
	
	public static final String EXTRA_USER = "user";
	public static final String EXTRA_DEFAULT_STATUS = "defaultStatus";
	public static final String EXTRA_DEFAULT_CURSOR_POSITION = "defaultCursorPosition";
	public static final String EXTRA_CHEER_MODE = "cheerMode";
	public static final String EXTRA_CHEER_EVENT_ID = "cheerEventId";
	public static final String EXTRA_TWEET_STR = "tweetStr";

	/**
	 * Request code that links the gallery pick to onActivityResult.
	 */
	private static final int REQUEST_LOCAL_IMAGE_CODE = 1;

	private User user;
	/**
	 * Cheer event id; it stays -1 outside cheer mode and is the key into kaomojiCache.
	 */
	private int eventId = -1;
	/**
	 * Default status from the intent; postTweet copies its in-reply-to id into the outgoing
	 * update.
	 */
	private StatusUpdate initialStatus;
	private EditText tweetTextEdit;
	private Button tweetButton;
	/**
	 * Tracks whether the kaomoji list is open, so one button can both show and hide it.
	 */
	private boolean kaomojiListDisplayed;
	private ImageButton attachmentButton;
	private ImageButton kaomojiButton;
	private ListView kaomojiListView;
	private TextView lettersTextView;
	/**
	 * Image chosen from the gallery; while it is non-null, the attach button removes it and 21
	 * characters are counted against the limit.
	 */
	private File attachedFile;
	private boolean cheerTweetMode = false;
	private String tweetSuffix;
	/**
	 * Limit used by updateLetters; it is initialised from the shared constant and nothing in this
	 * class changes it.
	 */
	private int tweetTextMaxLength = Constants.TWITTER_TEXT_MAX_LENGTH;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.twitter_tweet);
		
		this.tweetTextEdit = (EditText)findViewById(R.id.txt_twitter_tweet);
		this.tweetTextEdit.addTextChangedListener(new TweetTextWatcher());
		this.tweetButton = (Button)findViewById(R.id.btn_yes);
		this.tweetButton.setOnClickListener(this);
		this.tweetButton.setEnabled(false);
		this.lettersTextView = (TextView)findViewById(R.id.txt_twitter_tweet_letters);
		this.attachmentButton = (ImageButton)findViewById(R.id.btn_twitter_tweet_attach);
		this.attachmentButton.setOnClickListener(this);
		this.kaomojiButton = (ImageButton)findViewById(R.id.btn_twitter_tweet_kaomoji);
		this.kaomojiButton.setOnClickListener(this);
		this.kaomojiListView = (ListView)findViewById(R.id.list_twitter_tweet_kaomoji);
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();

		// Removes notification if it exists.
		NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears any earlier post-failure notification once the user is back on this screen.
		notificationManager.cancel(Constants.NOTIFICATION_TWEET_FAILURE);
		
		Intent receivedIntent = this.getIntent();
		if (!receivedIntent.hasExtra(TweetActivity.EXTRA_USER)) {
			this.user = this.getLoggedInUser();
			if (this.user == null) {
				throw new IllegalStateException("The intent does not have User object extra data.");
			}		
		} else {
			this.user = (User)receivedIntent.getSerializableExtra(TweetActivity.EXTRA_USER);
		}

		// Cheer mode swaps the attach button for the kaomoji button and starts loading that
		// event's kaomoji list in the background.
		if (receivedIntent.getBooleanExtra(TweetActivity.EXTRA_CHEER_MODE, false)) {
			this.cheerTweetMode = true;
			this.kaomojiButton.setVisibility(View.VISIBLE);
			this.kaomojiListView.setVisibility(View.GONE);
			this.attachmentButton.setVisibility(View.GONE);
			
			this.eventId = receivedIntent.getIntExtra(TweetActivity.EXTRA_CHEER_EVENT_ID, 0);
			this.loadKaomojiListByEventId(this.eventId);
			this.tweetSuffix = " " + this.getConfigPreferences().getCheerTweetHashTag(this.eventId);
			// Writes a default status into the activity's own intent, so the block below fills the
			// field with " #tag". A cursor position of 0 puts typing in front of the hashtag.
			receivedIntent.putExtra(TweetActivity.EXTRA_DEFAULT_STATUS, new StatusUpdate(this.tweetSuffix));
			receivedIntent.putExtra(TweetActivity.EXTRA_DEFAULT_CURSOR_POSITION, 0);

			// Tapping the text field while the picker is open closes it and brings the keyboard
			// back.
			this.tweetTextEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (TweetActivity.this.kaomojiListDisplayed) {
						TweetActivity.this.toggleKaomojiList();
					}
				}
			});
		} else {
			this.cheerTweetMode = false;
			this.kaomojiButton.setVisibility(View.GONE);
			this.kaomojiListView.setVisibility(View.GONE);
			this.attachmentButton.setVisibility(View.VISIBLE);
			// Outside cheer mode, any text-field tap handler left from an earlier cheer-mode
			// resume is removed.
			this.tweetTextEdit.setOnClickListener(null);
		}
		
		if (receivedIntent.hasExtra(TweetActivity.EXTRA_DEFAULT_STATUS)) {
			this.initialStatus = (StatusUpdate)receivedIntent.getSerializableExtra(TweetActivity.EXTRA_DEFAULT_STATUS);
			String defaultText = this.initialStatus.getStatus();
			// A null or empty default text, or a field that already holds text, leaves the field
			// untouched. Without a cursor extra, the cursor goes to the end of the text.
			if (defaultText != null && defaultText.length() > 0 && this.tweetTextEdit.length() == 0) {
				this.tweetTextEdit.setText(defaultText);
				
				if (receivedIntent.hasExtra(TweetActivity.EXTRA_DEFAULT_CURSOR_POSITION)) {
					this.tweetTextEdit.setSelection(receivedIntent.getIntExtra(TweetActivity.EXTRA_DEFAULT_CURSOR_POSITION, 0));
				} else {
					this.tweetTextEdit.setSelection(defaultText.length());
				}
			}
		}
		
		this.updateLetters();
	}

	/**
	 * Static, so lists survive across instances and each event id is fetched into it once per
	 * load. The map is filled and read on the main thread, in onPostExecute and toggleKaomojiList.
	 */
	private static SparseArray<String[]> kaomojiCache = new SparseArray<String[]>();
	/**
	 * Results arrive asynchronously; a null or unsuccessful response leaves the cache untouched,
	 * so the picker then shows an empty list.
	 */
	private void loadKaomojiListByEventId(final int eventId) {
		GetKaomojiListReqData params = new GetKaomojiListReqData();
		params.eventid = eventId;

		String apiUrl = this.getConfigPreferences().getAPI2Url("api2.getKaomojiList");
		
		new API2AsyncTask<GetKaomojiListReqData, GetKaomojiListResponseData>(
				apiUrl, GetKaomojiListResponseData.class) {
			@Override
			protected void onPostExecute(GetKaomojiListResponseData result) {
				if (result == null || !result.isSucceeded()) {
					return;
				}
				
				kaomojiCache.put(eventId, result.kaomoji);
			}

		}.execute(params);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_yes:
			this.postTweet();
			break;
		case R.id.btn_twitter_tweet_attach:
			// The attach button toggles: with no file it opens the picker, and with a file it
			// detaches it.
			if (this.attachedFile == null) {
				this.selectImageFile();
			} else {
				this.removeAttachedFile();
			}
			break;
		case R.id.btn_twitter_tweet_kaomoji:
			this.toggleKaomojiList();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Opening the list hides the soft keyboard, switches the button icon to a keyboard, and builds
	 * a fresh adapter from whatever is cached for eventId at that moment. If the fetch has not
	 * finished yet, the list is empty until the next opening.
	 */
	private void toggleKaomojiList() {
		final InputMethodManager imManager = (InputMethodManager)this
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		if (!this.kaomojiListDisplayed) {
			this.kaomojiListDisplayed = true;
			this.kaomojiListView.setVisibility(View.VISIBLE);
			imManager.hideSoftInputFromWindow(this.tweetTextEdit.getWindowToken(), 0);
			this.kaomojiButton.setImageResource(R.drawable.def_btn_tweet_keyboard);
			
			String[] kaomojiList = this.getKaomojiList(this.eventId);
			KaomojiAdapter adapter = new KaomojiAdapter(this.getApplicationContext(), kaomojiList);
			this.kaomojiListView.setAdapter(adapter);

			this.kaomojiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Picking an entry inserts it at the cursor and closes the list, which brings
					// the keyboard back.
					String kaomoji = (String)parent.getItemAtPosition(position);
					TweetActivity.this.insertKaomoji(kaomoji);
					TweetActivity.this.hideKaomojiList(imManager);
				}
			});
		} else {
			this.hideKaomojiList(imManager);
		}
	}
	
	/**
	 * Closes the picker, shows the keyboard for the text field and restores the kaomoji icon.
	 */
	private void hideKaomojiList(InputMethodManager imManager) {
		this.kaomojiListDisplayed = false;
		this.kaomojiListView.setVisibility(View.GONE);
		imManager.showSoftInput(this.tweetTextEdit, 0);
		this.kaomojiButton.setImageResource(R.drawable.def_btn_tweet_kaomoji);
	}
	
	/**
	 * Replaces the current selection with the kaomoji and puts the cursor just after it. For
	 * example, a cursor at 2 with a 3-character kaomoji ends at 5. The edit fires the text
	 * watcher, so the counter updates.
	 */
	private void insertKaomoji(String kaomoji) {
		int start = this.tweetTextEdit.getSelectionStart();
		int end = this.tweetTextEdit.getSelectionEnd();
		
		Editable text = this.tweetTextEdit.getText();
		text.replace(start, end, kaomoji);
		
		this.tweetTextEdit.setText(text);

		int pos = start + kaomoji.length();
		this.tweetTextEdit.setSelection(pos);
	}
	
	private String[] getKaomojiList(int eventId) {
		String[] kaomojiList;
		// A missing key yields an empty array rather than null, so the adapter always gets a list.
		if (kaomojiCache.indexOfKey(eventId) >= 0) {
			kaomojiList = kaomojiCache.get(eventId);
		} else {
			kaomojiList = new String[]{};
		}
		
		return kaomojiList;
	}
	
	private void removeAttachedFile() {
		this.attachedFile = null;
		this.attachmentButton.setImageResource(R.drawable.def_btn_tweet_attach);
		updateLetters();
	}
	
	private void selectImageFile() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		this.startActivityForResult(intent, REQUEST_LOCAL_IMAGE_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks and unrelated request codes are ignored; a picked URI is resolved to a
		// file path and the counter is refreshed.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_LOCAL_IMAGE_CODE) {
				Uri uri = data.getData();
				this.attachedFile = new File(ImageUtils.getUriPath(uri, this));
				this.attachmentButton.setImageResource(R.drawable.def_btn_tweet_attached);
				this.updateLetters();
			}
		}
	}
	
	/**
	 * Computes the effective length, adding 21 when an image is attached, and enables posting only
	 * for 1 to tweetTextMaxLength. For example, 10 typed characters plus an attachment count as
	 * 31. An attachment alone makes len 21, so the button is enabled even with an empty field.
	 */
	private void updateLetters() {
		
		int len = this.tweetTextEdit.length();
		if (this.attachedFile != null) {
			len += 21; // room reserved for the attached image
		}
		
		boolean statusUpdatable = false;
		if (len > 0 && len <= this.tweetTextMaxLength) {
			statusUpdatable = true;
		} else {
			statusUpdatable = false;
		}

		this.tweetButton.setEnabled(statusUpdatable);
		if (statusUpdatable) {
			this.tweetButton.getBackground().setAlpha(255);
			this.tweetButton.setTextColor(Color.WHITE);
		} else {
			this.tweetButton.getBackground().setAlpha(150);
			this.tweetButton.setTextColor(0xfff0a4a7);
		}
		
		if (len > this.tweetTextMaxLength) {
			this.lettersTextView.setTextColor(Color.RED);
		} else {
			this.lettersTextView.setTextColor(this.getResources().getColor(R.color.text_gray_color));
		}
		
		// The counter shows the remaining characters, which go negative (in red) when the limit is
		// exceeded.
		int rest = this.tweetTextMaxLength - len;
		this.lettersTextView.setText(String.format("%d/%d", rest, this.tweetTextMaxLength));
	}
	
	private void postTweet() {

		SimpleValidator v = SimpleValidator.getInstance(this.getApplicationContext());
		
		String text;
		try {
			// Validation failure returns silently and keeps the screen open.
			text = v.validate(this.tweetTextEdit, SimpleValidator.REQUIRED);
		} catch (ValidationException e) {
			return;
		}
		
		final StatusUpdate statusUpdate = new StatusUpdate(text);
		// Replies keep their target only when the default status carried a positive in-reply-to
		// id.
		if (this.initialStatus != null && this.initialStatus.getInReplyToStatusId() > 0L) {
			statusUpdate.setInReplyToStatusId(this.initialStatus.getInReplyToStatusId());
		}
		if (this.attachedFile != null) {
			statusUpdate.media(this.attachedFile);
		}

		boolean useServiceToPost = false;
		if (useServiceToPost) {
			Intent intent = new Intent(this, TweetPostService.class);
			intent.putExtra("status", statusUpdate);
			intent.putExtra("user", this.user);
			this.startService(intent);
		} else {
			// Posting starts in the background; the listener is registered before updateStatus so
			// it sees this call's result.
			AsyncTwitter asyncTwitter = this.user.getAsyncTwitterClient(this.getApplicationContext());
			StatusUpdateErrorListener errorListener = new StatusUpdateErrorListener(statusUpdate);
			errorListener.asyncTwitter = asyncTwitter;
			asyncTwitter.addListener(errorListener);
			asyncTwitter.updateStatus(statusUpdate);
		}
		
		// Returns the activity's own intent as the result, with the posted text added under
		// EXTRA_TWEET_STR, and finishes immediately.
		Intent intent = this.getIntent();
		intent.putExtra(EXTRA_TWEET_STR, text);
		this.setResult(RESULT_OK, intent);
		this.finish();
	}
	
	/**
	 * Listens for the result of the asynchronous post: it retries failed status updates and
	 * broadcasts successful ones inside the app.
	 */
	private class StatusUpdateErrorListener extends TwitterAdapter {
		
		private static final int RETRY_COUNT = 2;
		private static final int RETRY_INTERVAL_MS = 3000;
		
		private int tryCount;
		private StatusUpdate statusUpdate;
		private AsyncTwitter asyncTwitter;
		
		public StatusUpdateErrorListener(StatusUpdate statusUpdate) {
			this.tryCount = 1;
			this.statusUpdate = statusUpdate;
		}
		
		@Override
		public void onException(TwitterException ex, TwitterMethod method) {
			// tryCount starts at 1, so the first failure sleeps 3000 ms and retries, and the
			// second sleeps 6000 ms and retries. A third failure has tryCount 3 and is dropped,
			// which allows three attempts at most.
			if (method == TwitterMethod.UPDATE_STATUS && this.tryCount <= RETRY_COUNT) {
				try {
					Thread.sleep(this.tryCount * RETRY_INTERVAL_MS);
				} catch (InterruptedException e) {
					// ignored
				}
				tryCount++;
				if (this.asyncTwitter != null) {
					this.asyncTwitter.updateStatus(this.statusUpdate);
				}
			}
		}
		
		@Override
		public void updatedStatus(twitter4j.Status status) {
			Logger.d(TAG, String.format("Succeeded to update status: %d", status.getId()));
			
			// Sends the posted status under the action "STATUS_UPDATED_ACTION" through the local
			// broadcast manager, so only receivers in this app get it.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("STATUS_UPDATED_ACTION");
			broadcastIntent.putExtra("status", status);
			LocalBroadcastManager lbManager = LocalBroadcastManager.getInstance(TweetActivity.this.getBaseContext());
			lbManager.sendBroadcast(broadcastIntent);
		}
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
	
	/**
	 * Resource id 0 is passed because getView inflates its own row layout; recycled rows are
	 * reused and only their text is replaced.
	 */
	private class KaomojiAdapter extends ArrayAdapter<String> {

		private LayoutInflater inflater;
		
		public KaomojiAdapter(Context context, String[] objects) {
			super(context, 0, objects);
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv;
			if (convertView == null) {
				tv = (TextView)this.inflater.inflate(
						R.layout.twitter_tweet_kaomoji_item, parent, false);
			} else {
				tv = (TextView)convertView;
			}
			
			tv.setText(this.getItem(position));
			
			return tv;
		}
	}
}
