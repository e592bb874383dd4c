/*
 * Starts the message-posting flow by letting the user pick how to post. The post button opens a
 * chooser built in onCreateDialog. Its first two items launch BookTermsActivity with an "sns" code
 * ("tw" or "fb"), and any other item opens a nickname prompt. A nickname is checked locally by
 * SimpleValidator, then by the NG-word API, and only a successful response launches
 * BookTermsActivity with a BookDto made from it. The view button instead opens WebViewActivity on
 * a configured message-list URL.
 */
package jp.garnedex.note.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import jp.garnedex.Constants;
import jp.garnedex.R;
import jp.garnedex.activity.WebViewActivity;
import jp.garnedex.api.APIAsyncTask;
import jp.garnedex.api.APIRequestParams;
import jp.garnedex.api.data.BaseData;
import jp.garnedex.api.data.RegisterMessageResult;
import jp.garnedex.config.ConfigPreferences;
import jp.garnedex.exception.ValidationException;
import jp.garnedex.note.dto.BookDto;
import jp.garnedex.util.SimpleValidator;

public class BookIntroductionActivity extends NoteBaseActivity {
    /**
     * Managed dialog id passed to showDialog and matched in onCreateDialog, where the framework
     * creates the dialog the first time this id is shown.
     */
    private static final int SNS_SELECT_DIALOG = 1;

    private ScrollView scrollView;
    private boolean initialScrolling = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarContentView(R.layout.book_introduction);
        setTitle("激闘を終えた選手にメッセージを送ろう！");

        this.initialScrolling = false;

        scrollView = (ScrollView)findViewById(R.id.book_introduction_scrollview);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Only shows the chooser; what each choice does is decided in onCreateDialog.
     */
    public void onPostButtonClicked(View view) {
        showDialog(SNS_SELECT_DIALOG);
    }

    /**
     * Opens the message list in WebViewActivity, passing the URL read from the
     * "link.message_list_url" config key and the screen title as extras.
     */
    public void onViewButtonClicked(View view) {
        Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
        String url = getConfigPreferences().getUrl("link.message_list_url");
        intent.putExtra("url", url);
        intent.putExtra("title", "みんなの応援を見る");
        startActivity(intent);
    }

    /**
     * Social-login path: BookTermsActivity receives only the "sns" code, with no BookDto.
     */
    private void moveToAuth(String snsType) {
        Intent intent = new Intent(this, BookTermsActivity.class);
        intent.putExtra("sns", snsType);
        startActivity(intent);
    }

    /**
     * Nickname path: the nickname goes into a new BookDto sent under "book_info", the same key
     * BookMessageActivity later reads.
     */
    private void moveToBookSelect(String nickname) {
        BookDto bookDto = new BookDto(nickname);
        Intent intent = new Intent(this, BookTermsActivity.class);
        intent.putExtra("book_info", bookDto);
        startActivity(intent);
    }

    private void askNickName() {
        LayoutInflater inflater = getLayoutInflater();
        LinearLayout dialogContentsView = (LinearLayout) inflater.inflate(R.layout.alert_dialog_nickname, null);

        final EditText nicknameText = (EditText)dialogContentsView.findViewById(R.id.txt_book_introduction_nickname);
        final InputFilter[] filters = new InputFilter[1];
        // The LengthFilter stops input at Constants.MAX_NICKNAME_LENGTH characters, so the
        // validator never sees a longer nickname.
        filters[0] = new InputFilter.LengthFilter(Constants.MAX_NICKNAME_LENGTH);
        nicknameText.setFilters(filters);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("ニックネーム");
        builder.setView(dialogContentsView);
        builder.setPositiveButton("決定",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SimpleValidator v = SimpleValidator.getInstance(getApplicationContext());
                        String nickname;
                        try {
                            // Any ValidationException gets the same prompt to enter a nickname,
                            // whatever the reason for rejection, and the API check is skipped.
                            nickname = v.validate(nicknameText, 17);
                        } catch (ValidationException e) {
                            showErrorDialog("ニックネームを入力してください。", null);
                            return;
                        }
                        checkNicknameNGWord(nickname);
                    }
                });
        // A null listener means cancel only dismisses the dialog.
        builder.setNegativeButton("キャンセル", null);
        builder.show();
    }

    /**
     * Runs the server-side word check asynchronously. The loading dialog shown here is hidden
     * first thing in onPostExecute, whatever the outcome.
     */
    private void checkNicknameNGWord(final String nickname) {
        showLoadingDialog();
        final APIRequestParams requestParams = new APIRequestParams();
        requestParams.putParam("t", "android");
        requestParams.putParam("text", nickname);

        String url = new ConfigPreferences(this).getAPIUrl("api.ngwordCheck");
        APIAsyncTask<BaseData> task = new APIAsyncTask<BaseData>(url, "POST", RegisterMessageResult.class) {
            @Override
            protected void onPostExecute(BaseData result) {
                hideLoadingDialog();
                // A null result or success == false both stop the flow. The server's error_message
                // is shown when present, otherwise the network_error string, so a null result
                // always shows network_error.
                if (result == null || !result.success) {
                    String errorMessage = getString(R.string.network_error);
                    if (result != null && result.error_message != null) {
                        errorMessage = result.error_message;
                    }
                    showErrorDialog(errorMessage, null);
                    return;
                }

                // Reached only after the check passed, so moveToBookSelect gets only nicknames the
                // server accepted.
                moveToBookSelect(nickname);
            }
        };
        task.execute(requestParams);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            case SNS_SELECT_DIALOG:
                builder.setTitle("投稿方法を選択");
                // Item position in R.array.dialog_menu_book_intro decides the branch: index 0 is
                // "tw", index 1 is "fb", and any other index opens the nickname prompt.
                builder.setItems(R.array.dialog_menu_book_intro,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        moveToAuth("tw");
                                        break;
                                    case 1:
                                        moveToAuth("fb");
                                        break;
                                    default:
                                        askNickName();
                                        break;
                                }
                            }
                        });
                break;
            // Unknown ids still get an empty builder, so a blank dialog is returned instead of
            // null.
            default:
                break;
        }
        Dialog dialog = builder.create();
        return dialog;
    }
}
