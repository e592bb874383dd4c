/*
 * Shows one Facebook photo for the user to accept or reject. Each onResume downloads the picture
 * URL from the intent into the private file fbphoto.dat and decodes it down to the panel's size.
 * Each onPause recycles that bitmap, so the photo is fetched again after every resume. OK returns
 * RESULT_OK to the photo grid; cancel, the back key or an error dialog leaves the initial
 * RESULT_CANCELED.
 */
package jp.garnedex.note.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;

import jp.garnedex.R;
import jp.garnedex.api.FileDownloadTask;
import jp.garnedex.api.data.FBPhotoListData;
import jp.garnedex.util.ImageUtils;

public class BookFBConfirmActivity extends NoteBaseActivity {
	
	private String url;
	private ImageView imageView;
	private Bitmap bitmap = null;
	private LinearLayout viewPanel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(Activity.RESULT_CANCELED);
		this.setActionBarContentView(R.layout.book_fbconfirm);
		this.setTitle("写真の確認");
		
		imageView = (ImageView) findViewById(R.id.img_book_fbconfirm);
		viewPanel = (LinearLayout) findViewById(R.id.panel_book_fbconfirm);
		
		FBPhotoListData.PhotoData data = (FBPhotoListData.PhotoData) this.getIntent().getSerializableExtra("photo_data");
		url = data.picture_url;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		this.downloadPhoto(url);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		releaseBitmap();
	}
	
	/**
	 * The bitmap is detached from the view before it is recycled, so the view never draws a
	 * recycled bitmap.
	 */
	private void releaseBitmap() {
		if (bitmap != null) {
			imageView.setImageBitmap(null);
			bitmap.recycle();
			bitmap = null;
		}
	}
	
	private void downloadPhoto(String url) {
		showLoadingDialog();
		FileDownloadTask task = new FileDownloadTask(this) {
			@Override
			protected void onPostExecute(Integer result) {
				// The task's result code is handed on once the download task completes.
				onPhotoDownloaded(result.intValue());
			}
		};
		task.execute(url, "fbphoto.dat");
	}
	
	private void onPhotoDownloaded(int result) {
		hideLoadingDialog();
		// -1 means the download failed
		if (result == FileDownloadTask.DOWNLOAD_FAILED) {
			showErrorDialog("写真のダウンロードに失敗しました", new Runnable(){
				@Override
				public void run() {
					finish();
				}
			});
		} else {
			// The panel's size is the decode target, so a large photo is downsampled instead of
			// loaded in full.
			int width = viewPanel.getWidth();
			int height = viewPanel.getHeight();
			try {
				bitmap = ImageUtils.getLowSampledBitmapFromPrivateStorage(this, "fbphoto.dat", width, height);
			} catch (IOException e) {
				showErrorDialog("内部エラーが発生しました", new Runnable(){
					@Override
					public void run() {
						finish();
					}
				});
			}
			imageView.setImageBitmap(bitmap);
		}
	}
	
	public void onOkButtonClicked(View view) {
		setResult(RESULT_OK);
		finish();
	}
	
	public void onCancelButtonClicked(View view) {
		finish();
	}

}
