/*
 * Collects a cheer message and an optional photo for the BookDto received under "book_info", then
 * sends the filled DTO to BookPreviewActivity. The message limit comes from the DTO. The post
 * button runs SimpleValidator and then the NG-word API, and only a passing check reaches
 * moveToPreview. The photo button either picks a photo or erases one, depending on photoState and
 * selectedPhotoPath. When the DTO reports Facebook use, a chooser offers the gallery or the
 * Facebook album screen; otherwise the gallery opens directly. Both pickers return through
 * onActivityResult, which decodes a bitmap bounded by the button's size and records the photo's
 * source.
 */
package jp.garnedex.note.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import jp.garnedex.R;
import jp.garnedex.api.APIAsyncTask;
import jp.garnedex.api.APIRequestParams;
import jp.garnedex.api.data.BaseData;
import jp.garnedex.api.data.FBAlbumListData;
import jp.garnedex.api.data.RegisterMessageResult;
import jp.garnedex.config.ConfigPreferences;
import jp.garnedex.exception.ValidationException;
import jp.garnedex.note.dto.BookDto;
import jp.garnedex.util.ImageUtils;
import jp.garnedex.util.SimpleValidator;
import jp.garnedex.widget.TouchableImageView;

public class BookMessageActivity extends NoteBaseActivity {
    /**
     * PHOTO_SELECT_DIALOG and REQUEST_LOCAL_IMAGE_CODE are both 1 but belong to separate id spaces
     * (managed dialogs and activity results), so they do not clash.
     */
    private static final int PHOTO_SELECT_DIALOG = 1;
    private static final int REQUEST_LOCAL_IMAGE_CODE = 1;
    private static final int REQUEST_FB_IMAGE_CODE = 2;

    private EditText messageField;
    private TouchableImageView photoImageButton;

    /**
     * Comes from the previous screen, is changed in place here, and is sent on to the next
     * activity under "book_info".
     */
    private BookDto bookDto;

    /**
     * Holds a gallery file path only in LOCAL state; it is null for NONE and FACEBOOK.
     */
    private String selectedPhotoPath = null;
    /**
     * NONE means the button shows the placeholder drawable; any other state makes the next tap
     * offer deletion.
     */
    private PhotoState photoState = PhotoState.NONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarContentView(R.layout.book_message);
        setTitle("応援文章と写真で応援");

        bookDto = (BookDto)getIntent().getSerializableExtra("book_info");

        messageField = (EditText)findViewById(R.id.edittxt_book_message_message);
        photoImageButton = (TouchableImageView)findViewById(R.id.btn_book_message_photo);
        photoImageButton.setAdjustViewBounds(true);
        // CENTER shows the placeholder at its own size; onActivityResult switches to FIT_CENTER
        // once a photo is set.
        photoImageButton.setScaleType(ImageView.ScaleType.CENTER);

        // One per-book limit drives both the input filter and the label. For example, 100 caps
        // input at 100 characters and sets the label to "(100文字以内)".
        int textLength = bookDto.getTextLength();

        final InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(textLength);
        messageField.setFilters(filters);

        TextView textSizeNotation = (TextView)findViewById(R.id.txt_draw_message_message_length);
        String textSizeNotationStr = "(" + textLength + "文字以内)";
        textSizeNotation.setText(textSizeNotationStr);
    }

    /**
     * Resets the image, the state and the path together, so the next tap goes back to selection.
     */
    private void erasePhoto() {
        photoImageButton.setImageResource(R.drawable.book_message_photo);
        photoState = PhotoState.NONE;
        selectedPhotoPath = null;
    }

    private void showPhotoEraseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("写真を削除しますか？");
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        erasePhoto();
                    }
                });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    public void onPhotoButtonClicked(View view) {
        if(photoState != PhotoState.NONE) {
            // 写真削除フローへ

            showPhotoEraseDialog();
        } else {
            // 写真選択フローへ

            selectPhoto();
        }
    }

    private void selectPhoto() {
        // Facebook users get the source chooser; everyone else goes straight to the system gallery
        // picker.
        if(bookDto.isUsingFacebook()) {
            showDialog(PHOTO_SELECT_DIALOG);
        } else {
            moveToLocalPhotoSelect();
        }
    }

    public void onPostButtonClicked(View view) {

        SimpleValidator v = SimpleValidator.getInstance(getApplicationContext());
        try {
            // A rejected message ends the handler here, so no NG-word request is sent.
            v.validate(messageField, 17);
        } catch (ValidationException e) {
            return;
        }

        checkMessageNGWord();
    }

    private void moveToPreview() {
        String message = messageField.getText().toString();
        // The third argument flags a Facebook photo. LOCAL passes the gallery path with false, and
        // NONE passes null with false.
        bookDto.setMessage(message, selectedPhotoPath, (photoState == PhotoState.FACEBOOK));

        Intent intent = new Intent(BookMessageActivity.this, BookPreviewActivity.class);
        intent.putExtra("book_info", bookDto);
        startActivity(intent);
    }

    /**
     * Same asynchronous check-then-advance flow as the nickname screen. The text is read when the
     * request is built.
     */
    private void checkMessageNGWord() {
        showLoadingDialog();
        final APIRequestParams requestParams = new APIRequestParams();
        requestParams.putParam("t", "android");

        String message = messageField.getText().toString();
        requestParams.putParam("text", message);

        String url = new ConfigPreferences(this).getAPIUrl("api.ngwordCheck");
        APIAsyncTask<BaseData> task = new APIAsyncTask<BaseData>(url, "POST", RegisterMessageResult.class) {
            @Override
            protected void onPostExecute(BaseData result) {
                hideLoadingDialog();
                // Failure rule: a null result or success == false shows the server's error_message
                // if there is one, else network_error, and stays on this screen.
                if (result == null || !result.success) {
                    String errorMessage = getString(R.string.network_error);
                    if (result != null && result.error_message != null) {
                        errorMessage = result.error_message;
                    }
                    showErrorDialog(errorMessage, null);
                    return;
                }
                moveToPreview();
            }
        };
        task.execute(requestParams);
    }

    /**
     * The picker result comes back to onActivityResult under REQUEST_LOCAL_IMAGE_CODE, with the
     * image Uri in the data intent.
     */
    private void moveToLocalPhotoSelect() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_LOCAL_IMAGE_CODE);
    }

    /**
     * Fetches the user's album list with bookDto.sid; the album screen opens only after this
     * request succeeds.
     */
    private void moveToFacebookPhotoSelect() {
        String apiUrl = new ConfigPreferences(getApplicationContext()).getAPIUrl("api.albums");
        APIAsyncTask<FBAlbumListData> task =
                new APIAsyncTask<FBAlbumListData>(apiUrl, "POST", FBAlbumListData.class) {
                    @Override
                    protected void onPostExecute(FBAlbumListData result) {
                        onFBAlubmListDataLoaded(result);
                    }
                };
        // Hidden again in onFBAlubmListDataLoaded, whatever the outcome.
        showLoadingDialog();
        APIRequestParams params = new APIRequestParams();
        params.putParam("t", "android");
        params.putParam("sid", bookDto.sid);
        task.execute(params);
    }

    private void onFBAlubmListDataLoaded(FBAlbumListData result) {
        hideLoadingDialog();
        if(result == null || !result.success) {
            String errorMessage = getString(R.string.network_error);
            if(result != null && result.error_message != null) {
                errorMessage = result.error_message;
            }
            showErrorDialog(errorMessage, null);
            return;
        }

        Intent intent = new Intent(this, BookFBAlbumActivity.class);
        // The album list travels inside the DTO, so the album screen is handed the data rather
        // than fetching it again.
        bookDto.setFBAlbumListData(result);
        intent.putExtra("book_info", bookDto);
        // Launched for a result. onActivityResult then reads the chosen image from the private
        // file "fbphoto.dat", not from the returned intent.
        startActivityForResult(intent, REQUEST_FB_IMAGE_CODE);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            case PHOTO_SELECT_DIALOG:
                builder.setTitle("写真を選択");
                builder.setItems(R.array.dialog_menu_book_message,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        moveToLocalPhotoSelect();
                                        break;
                                    // Index 0 opens the gallery; index 1 and any other index open
                                    // the Facebook albums.
                                    case 1: default:
                                        moveToFacebookPhotoSelect();
                                        break;
                                }
                            }
                        });
                break;

            default:
                break;
        }
        Dialog dialog = builder.create();
        return dialog;
    }

    /**
     * The Runnable given to showErrorDialog calls finish, ending this screen.
     */
    private void showInternalErrorDialog() {
        String errorMessage = "内部エラーが発生しました";
        showErrorDialog(errorMessage, new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker leaves photoState, the path and the current image unchanged.
        if(resultCode != Activity.RESULT_OK) {
            return;
        }

        // The button's current size is the decode bound for both photo sources.
        final int frameWidth = photoImageButton.getWidth();
        final int frameHeight = photoImageButton.getHeight();

        Bitmap bitmap = null;

        if(requestCode == REQUEST_LOCAL_IMAGE_CODE) {
            if(data == null) {
                return;
            }
            Uri selectedPhotoUri = data.getData();
            if(selectedPhotoUri == null) {
                return;
            }

            // This resolved path is what moveToPreview later stores in the DTO for a gallery
            // photo.
            selectedPhotoPath = ImageUtils.getUriPath(selectedPhotoUri, this);

            try {
                bitmap = ImageUtils.getLowSampledBitmap(new File(selectedPhotoPath), frameWidth, frameHeight);
            } catch (IOException e) {
                showInternalErrorDialog();
                return;
            }

            photoState = PhotoState.LOCAL;
        } else if(requestCode == REQUEST_FB_IMAGE_CODE) {
            try {
                bitmap = ImageUtils.getLowSampledBitmapFromPrivateStorage(this, "fbphoto.dat", frameWidth, frameHeight);
            } catch (IOException e) {
                showInternalErrorDialog();
                return;
            }

            photoState = PhotoState.FACEBOOK;
            // The path is cleared because a Facebook photo is identified to the DTO by the
            // FACEBOOK state, not by a path.
            selectedPhotoPath = null;
        }

        // FIT_CENTER scales the decoded photo to the button's bounds, replacing the placeholder's
        // CENTER mode.
        photoImageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        photoImageButton.setImageBitmap(bitmap);
    }

    /**
     * Source of the current photo. It decides what a tap on the photo button does and which
     * Facebook flag moveToPreview passes.
     */
    private static enum PhotoState {
        NONE, LOCAL, FACEBOOK;
    }
}
