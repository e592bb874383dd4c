/*
 * Shows the posting terms screen and, once the user agrees, moves on to one of two screens
 * depending on how it was launched. If the Intent has "book_info", the book DTO goes on to the
 * book selection screen; otherwise the "sns" string goes on to the auth screen.
 */
package jp.garnedex.note.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.garnedex.R;
import jp.garnedex.note.dto.BookDto;

/**
 * 応募上の注意画面。
 * Intentのキーとしては、"book_info"と、"sns"を使う。
 * 前者がある場合は通常応募フローとしてBookSelectActivityへ、後者の場合はAuthActivityへ遷移する。
 */
public class BookTermsActivity extends NoteBaseActivity {

	private BookDto bookDto;
	private String snsType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("応募上のご注意");
		setActionBarContentView(R.layout.book_terms);
		
		// Intentから情報をもらう
		final Intent intent = getIntent();
		if (intent.hasExtra("book_info")) {
			this.bookDto = (BookDto) intent.getSerializableExtra("book_info");
		} else {
			// ない時は、SNS連携の時
			snsType = intent.getStringExtra("sns");
		}
		
		TextView messageTextView = (TextView) findViewById(R.id.txt_book_terms);
		messageTextView.setText(R.string.message_post_alert);
		
		// Button
		Button agreeOnTermsButton = (Button) findViewById(R.id.btn_book_agree_on_terms);
		agreeOnTermsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent nextIntent;
				// This repeats the hasExtra test from onCreate, so the branch always matches
				// whichever of bookDto or snsType was set.
				if (intent.hasExtra("book_info")) {
					nextIntent = new Intent(getApplicationContext(), BookSelectActivity.class);
					nextIntent.putExtra("book_info", bookDto);
				} else {
					nextIntent = new Intent(getApplicationContext(), AuthActivity.class);
					nextIntent.putExtra("sns", snsType);
				}
				// The terms screen is not finished and stays on the back stack.
				startActivity(nextIntent);
			}
		});
	}

}
