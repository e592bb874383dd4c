/*
 * Shows the post-complete screen with a banner. Both the top button and the back key call
 * goIndex(true), so back goes through goIndex instead of the default back handling.
 */
package jp.garnedex.note.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import jp.garnedex.R;

public class BookMessageThanksActivity extends NoteBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarContentView(R.layout.book_message_thanks);
        setTitle("投稿完了");

        Button topButton = (Button)findViewById(R.id.btn_book_message_thanks_top);
        topButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goIndex(true);
            }
        });

        setDocomoBanner();
    }

    @Override
    public void onBackPressed() {
        goIndex(true);
    }
}
