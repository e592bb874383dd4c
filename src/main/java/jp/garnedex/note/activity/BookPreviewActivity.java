/*
 * Builds a preview image of a page for posting, shows it, and uploads it as a PNG. onResume calls
 * prepareBitmap, which fills a white page sized from the BookDto. It then draws either the
 * handwritten DrawModel (clipped to the canvas area) or the photo and message, and always draws
 * the profile icon with a date and user name. The bitmap field is shared by the preview view and
 * the upload. It is rebuilt on every resume and released on pause. postImage encodes it, starts an
 * APIAsyncTask with a progress dialog, and the posted flag blocks a second upload while one is
 * running.
 */
package jp.garnedex.note.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.garnedex.R;
import jp.garnedex.api.APIAsyncTask;
import jp.garnedex.api.APIRequestParams;
import jp.garnedex.api.data.PostArea;
import jp.garnedex.api.data.RegisterMessageResult;
import jp.garnedex.config.ConfigPreferences;
import jp.garnedex.note.draw.DrawModel;
import jp.garnedex.note.draw.DrawRenderer;
import jp.garnedex.note.draw.FixedFontMetrics;
import jp.garnedex.note.draw.TextRenderer;
import jp.garnedex.note.dto.BookDto;
import jp.garnedex.util.ImageUtils;

public class BookPreviewActivity extends NoteBaseActivity {
	private static final float PROFILE_CIRCLE_STROKE_WIDTH = 8f;
	private static final int PROFILE_IMAGE_WIDTH = 92;

	private DrawModel model;

	private BookDto bookDto;

	private ImageView previewView;
	private Bitmap bitmap;

	private ProgressDialog progressDialog;
	private APIAsyncTask<RegisterMessageResult> uploadTask;
	private boolean posted = false;

	/**
	 * Typeface loaded from an asset in onCreate; it is used both for message text and for the
	 * date/user name line.
	 */
	private Typeface face;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarContentView(R.layout.draw_preview);
		setTitle("投稿内容確認");

		previewView = (ImageView)findViewById(R.id.img_draw_preview_preview);

		Intent intent = getIntent();

		bookDto = (BookDto)intent.getSerializableExtra("book_info");
		model = (DrawModel)intent.getSerializableExtra("book_draw_model");

		// Loaded once per activity, so each rebuild of the preview in onResume reuses the same
		// face.
		face = Typeface.createFromAsset(getAssets(), "data0.mp3");
	}

	@Override
	protected void onResume() {
		// The preview is redrawn on every resume, because onPause recycles the bitmap.
		prepareBitmap();
		super.onResume();
	}

	@Override
	protected void onPause() {
		releaseBitmap();
		hideProgressDialog();
		// Cancelling here triggers the task's onCancelled, which clears posted and uploadTask.
		if (null != uploadTask && false == uploadTask.isCancelled()) {
			uploadTask.cancel(true);
		}

		super.onPause();
	}

	/**
	 * レンダリング
	 * @param canvas
	 */
	private void prepareDraw(Canvas canvas, PostArea.PageData pageData){
		DrawRenderer renderer = new DrawRenderer();
		Paint paint = new Paint();

		// save/restore keeps the clip limited to the model drawing, so the later profile drawing
		// can reach outside the canvas area.
		canvas.save();
		canvas.clipRect(new Rect(pageData.canvas_x, pageData.canvas_y, pageData.canvas_x+pageData.canvas_width, pageData.canvas_y+pageData.canvas_height));

		// The model is drawn offset by canvas_x/canvas_y, so its coordinates are relative to the
		// canvas area.
		renderer.renderModel(canvas, model, paint, 0, pageData.canvas_x, pageData.canvas_y);

		canvas.restore();
	}

	private void drawPhoto(Canvas canvas) {
		Bitmap resizeBitmap = null;
		
		// The photo is fitted inside image_width x image_height while keeping its aspect ratio. It
		// is anchored at image_x/image_y, not centred.
		if (bookDto.hasPhoto()) {
			PostArea.PageData pageData = bookDto.getPageData();
			int width = pageData.image_width;
			int height = pageData.image_height;
			
			try {
				if (bookDto.isFBPhotoStored()) {
					//Facebookの写真を保存済みの場合の処理
					resizeBitmap = ImageUtils.getLowSampledBitmapFromPrivateStorage(this, "fbphoto.dat", width, height);
				} else {
					//ローカルファイルから取る場合の処理
					resizeBitmap = ImageUtils.getLowSampledBitmap(new File(bookDto.getPhotoPath()), width, height);
				}
			} catch (IOException ioe) {
				showErrorDialog(getString(R.string.internal_error), new Runnable() {
					@Override
					public void run() {
						BookPreviewActivity.this.finish();
					}
				});
				// Returning skips only the photo; prepareMessage still goes on to draw the
				// message.
				return;
			}

			int x = pageData.image_x;
			int y = pageData.image_y;

			float ratioWH = (float)height / width;
			float ratioPD = (float)resizeBitmap.getHeight() / resizeBitmap.getWidth();
			
			// Example: a 400x300 frame with an 800x400 photo gives ratioWH 0.75 and ratioPD 0.5.
			// The frame is relatively taller, so the height becomes 400*0.5 = 200 and the photo is
			// drawn as 400x200.
			if (ratioWH > ratioPD) {
				//枠に対し横幅に合わせる
				height = (int)((float)width * ratioPD);
			} else {
				//縦幅に合わせる
				width = (int)((float)height / ratioPD);
			}
			
			Rect rect = new Rect(x, y, x + width, y + height);
			canvas.drawBitmap(resizeBitmap, null, rect, null);
			
			resizeBitmap.recycle();
		}
	}

	/**
	 * メッセージ描画
	 * @param canvas
	 */
	private void prepareMessage(Canvas canvas, PostArea.PageData pageData){
		if (bookDto.hasPhoto()) {
			drawPhoto(canvas);
		}

		if (bookDto.hasMessage()) {
			TextRenderer renderer = new TextRenderer();

			// With a photo the text goes into the text_* box. Without one it uses the whole canvas
			// area.
			if (bookDto.hasPhoto()) {
				renderer.renderText(canvas, pageData.text_x, pageData.text_y, pageData.text_width, pageData.text_height, pageData, face, bookDto.getMessage());
			} else {
				renderer.renderText(canvas, pageData.canvas_x, pageData.canvas_y, pageData.canvas_width, pageData.canvas_height, pageData, face, bookDto.getMessage());
			}
		}
	}

	/**
	 * プロフィールアイコンを描画
	 * @param widthToScale 画像全体の幅
	 * @param width 直径
	 * @param strokeWidth 境界線太さ
	 * @param color 境界線色
	 * @return 描画した画像。読み込めなかった場合はnull
	 */
	private Bitmap getProfileImage(int widthToScale, int width, float strokeWidth, int color) {
		Bitmap original;
		try {
			original = ImageUtils.getLowSampledBitmapFromPrivateStorage(this, "profile.dat",
					widthToScale, widthToScale);
		} catch (IOException ioe) {
			return null;
		}

		// The square is white, with the photo clipped to a centred circle of diameter width and
		// then ringed with a stroke. Example: width 92 in a 100 square gives left = 4 and a radius
		// of 46 around (50,50).
		Bitmap bitmap = Bitmap.createBitmap(widthToScale, widthToScale, Bitmap.Config.RGB_565);

		Canvas canvas = new Canvas(bitmap);

		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		canvas.drawRect(0, 0, widthToScale, widthToScale, paint);

		paint.setAntiAlias(true);
		canvas.save();
		Path path = new Path();
		float radius = width / 2f;
		path.addCircle(widthToScale / 2, widthToScale / 2, radius, Path.Direction.CCW);
		canvas.clipPath(path);

		int left = (widthToScale - width) / 2;
		RectF rect = new RectF(left, left, left + width, left + width);
		canvas.drawBitmap(original, null, rect, null);
		// The source is recycled as soon as it is copied into the clipped circle, so only the
		// returned bitmap remains. The caller must recycle that one.
		original.recycle();
		canvas.restore();

		paint.setColor(color);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(widthToScale / 2, widthToScale / 2, radius, paint);

		return bitmap;
	}

	/**
	 * プロフィール画像と日付・ユーザー名を描画
	 * @param canvas
	 * @param pageData
	 */
	private void prepareProfile(Canvas canvas, PostArea.PageData pageData) {
		int x2 = pageData.icon_x2;
		int y2 = pageData.icon_y2;

		// Pattern 2 doubles the margin, stroke, icon diameter and text size.
		boolean isLarge = (2 == pageData.icon_pattern);

		int color = ImageUtils.decodeColor(pageData.font_color);
		int margin = 4;
		float strokeWidth = PROFILE_CIRCLE_STROKE_WIDTH;
		int width = PROFILE_IMAGE_WIDTH;
		if (isLarge) {
			margin *= 2;
			strokeWidth *= 2f;
			width *= 2;
		}

		boolean profileDrawn = false;
		if (bookDto.isProfileImageStored()) {
			// Example: small size passes 92 + 2*4 = 100. Drawn at x2-96, y2-96, the circle (inset
			// 4) ends exactly at icon_x2/icon_y2.
			Bitmap profileImage = getProfileImage(width + margin * 2, width, strokeWidth, color);
			if (null != profileImage) {
				canvas.drawBitmap(profileImage, x2 - width - margin, y2 - width - margin, null);
				profileImage.recycle();
				profileDrawn = true;
			}
		}

		Paint paint = new Paint();
		float textSize = 30f;
		if (isLarge) {
			textSize = 60f;
		}
		paint.setTextSize(textSize);
		paint.setTypeface(face);
		paint.setAntiAlias(true);
		paint.setColor(color);

		int x = pageData.icon_x;
		int y = pageData.icon_y;
		// When the icon is drawn, the text anchor moves to a fixed offset from the page's
		// bottom-right corner. Example: a small icon on a 720-wide page puts x at 580.
		if (profileDrawn) { // プロフィール画像を描画した場合は、文字の描画位置を変える
			if (isLarge) {
				x = pageData.width - 280;
				y = pageData.height - 120;
			} else {
				x = pageData.width - 140;
				y = pageData.height - 60;
			}
		}

		// server_time is taken as milliseconds since the epoch. The line reads "yyyy/MM/dd
		// username".
		Date date = new Date(bookDto.server_time);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		String text = sdf.format(date);
		text += " " + bookDto.username;
		float len = paint.measureText(text);

		// Subtracting the measured width right-aligns the text at x, and subtracting the descent
		// keeps descenders above y.
		float textX = x - len;
		float textY = y - FixedFontMetrics.getDescent(textSize);

		canvas.drawText(text, textX, textY, paint);
	}

	/**
	 * キャンバスを準備
	 */
	private void prepareBitmap() {
		// Recycling an old bitmap first keeps a second onResume from holding two page-sized
		// bitmaps.
		if(null != bitmap){
			releaseBitmap();
		}

		int width = bookDto.getWidth();
		int height = bookDto.getHeight();

		// RGB_565 has no alpha, so the white fill below sets the background of the posted PNG.
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);

		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		canvas.drawRect(0, 0, width, height, paint);

		PostArea.PageData pageData = bookDto.getPageData();
		
		// A handwritten model takes precedence; photo and message are drawn only when there is no
		// model.
		if (null != model) {
			prepareDraw(canvas, pageData);
		} else if (bookDto.hasMessage() || bookDto.hasPhoto()) {
			prepareMessage(canvas, pageData);
		}

		prepareProfile(canvas, pageData);

		previewView.setImageBitmap(bitmap);
	}

	/**
	 * キャンバスの破棄
	 */
	private void releaseBitmap() {
		if(null != bitmap){
			// The view is detached before recycle so it never draws a recycled bitmap.
			previewView.setImageBitmap(null);
			bitmap.recycle();
			bitmap = null;
			
			System.gc();
		}
	}

	/**
	 * canvas/bitmapから描いた画像をpng/ByteArray形式で取得
	 * @return
	 */
	private byte[] getImageData() {
		byte[] imageData = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			BufferedOutputStream bos2 = new BufferedOutputStream(bos, 1024);
			bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos2); // QUALITY:0-100
			// The flush pushes the 1024-byte buffer into bos before toByteArray. Without it the
			// PNG would be cut short.
			bos2.flush();
			byte[] bytes = bos.toByteArray();

			if (bookDto.isUsingSNS()) { // SNS投稿の場合は、画像をファイルにも保存する
				// The file copy stays in private storage, and the flag set below tells
				// BookShareActivity to delete it later.
				BufferedOutputStream bos3 = new BufferedOutputStream(this.openFileOutput("message.png", MODE_PRIVATE));
				try {
					bos3.write(bytes);
					bos3.flush();
				} finally {
					bos3.close();
				}
				bookDto.setUsingTmpMessageImageFile(true);
			} else {
				bookDto.setUsingTmpMessageImageFile(false);
			}
			imageData = bytes;
		} catch (IOException e) {
			// On failure this returns null, and postImage clears posted so the user can retry.
			showErrorDialog(getString(R.string.internal_error), null);
		}
		return imageData;
	}

	private void hideProgressDialog() {
		if (null != progressDialog && true == progressDialog.isShowing()) {
			progressDialog.dismiss();
			// progressDialog is cleared only when it was showing, so a dialog not yet shown keeps
			// its reference.
			progressDialog = null;
		}
	}

	/**
	 * 画像投稿
	 */
	private void postImage() {
		// posted is cleared again on a failed image, a failed response, success, the dialog's
		// cancel button, or a cancelled upload.
		if (false == posted) {
			posted = true;
		} else {
			// 二重送信のガード
			return;
		}

		byte[] result = getImageData();
		if (result == null) {
			posted = false;
			return;
		}

		// final, so onProgressUpdate can read the file size to compute percentages.
		final APIRequestParams requestParams = new APIRequestParams();

		requestParams.setFile("message_image", result);
		requestParams.putParam("t", "android");
		requestParams.putParam("format", bookDto.format);
		requestParams.putParam("position", bookDto.position);

		// SNS投稿の場合はnicknameの代わりにsidを送る
		if (bookDto.isUsingSNS()) {
			requestParams.putParam("sid", bookDto.sid);
		} else {
			requestParams.putParam("nickname", bookDto.username);
		}

		if (bookDto.hasMessage()) {
			requestParams.putParam("message", bookDto.getMessage());
		}

		ConfigPreferences configPreferences = new ConfigPreferences(BookPreviewActivity.this);
		String url = configPreferences.getAPIUrl("api.registerMessage");

		progressDialog = new ProgressDialog(BookPreviewActivity.this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage("メッセージをアップロードしています。");
		// Not cancelable by Back. The only way out is the negative button, whose dialog.cancel()
		// fires the OnCancelListener set at the end of this method, which cancels the task.
		progressDialog.setCancelable(false);
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "キャンセル", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				posted = false;
			}
		});

		uploadTask = new APIAsyncTask<RegisterMessageResult>(url, "POST", RegisterMessageResult.class) {
			@Override
			protected void onPreExecute() {
				if (null != progressDialog) {
					progressDialog.show();
				}
			}

			@Override
			protected void onPostExecute(RegisterMessageResult result) {
				if (result == null || result.success == false) {
					posted = false;
					String errorMessage = getString(R.string.network_error);
					if (null != result && null != result.error_message) {
						errorMessage = result.error_message;
					}

					hideProgressDialog();
					showErrorDialog(errorMessage, null);
				} else {
					// A non-null sns leads to the share screen with the returned share_id;
					// otherwise the thanks screen opens. The bitmap is released only on the share
					// path.
					if (null != bookDto.sns) { // SNS投稿の場合は共有画面へ
						releaseBitmap();
						bookDto.setShareId(result.share_id);
						Intent intent = new Intent(getApplicationContext(), BookShareActivity.class);
						intent.putExtra("book_info", bookDto);
						startActivity(intent);
					} else {
						Intent intent = new Intent(getApplicationContext(), BookMessageThanksActivity.class);
						startActivity(intent);
					}
					posted = false; // 二重送信フラグの解除
					hideProgressDialog();
				}
				uploadTask = null;
			}

			@Override
			protected void onProgressUpdate(Long... values) {
				long current = values[0];
				// values[0] is bytes sent so far. Example: 51200 of 204800 gives 25.0, so the bar
				// shows 25.
				float persent = current / (float) requestParams.getFileSize() * 100;

				int value = (int) Math.floor(persent);

				if (null != progressDialog) {
					progressDialog.setProgress(value);
				}
			}

			@Override
			protected void onCancelled() {
				posted = false;
				hideProgressDialog();
				uploadTask = null;
				super.onCancelled();
			}
		};

		uploadTask.execute(requestParams);

		// Set after execute; it only runs from the cancel button, and reads uploadTask when it
		// fires.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				uploadTask.cancel(true);
			}
		});
	}

	/**
	 * 投稿ボタン押下
	 * @param view
	 */
	public void onPostButtonClicked(final View view){
		this.postImage();
	}

	/**
	 * やめるボタン押下
	 * @param view
	 */
	public void onCancelButtonClicked(final View view){
		releaseBitmap();
		finish();
	}
}
