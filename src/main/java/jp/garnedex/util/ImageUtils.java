/*
 * Decodes images at a reduced size fitted to a target view, resolves content URIs to file paths
 * through the MediaStore DATA column, and turns color strings into ARGB ints. Each getLowSampled
 * method opens its source twice: first for getSampleSize, which reads only the bounds, then for
 * decodeBimapWithSampleSize, which decodes at that sample size.
 */
package jp.garnedex.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * オンメモリのビットマップに関するユーティリティ。
 */
public class ImageUtils {
	
	private ImageUtils() {}
	
	/**
	 * ContentProvider経由のURIのパスを取得するための関数
	 * 
	 * @param uri
	 *            The caller-provided URI.
	 * @param context
	 *            The context of the Activity we're in.
	 * @return The path.
	 */
	public static String getUriPath(Uri uri, Context context) {
		String[] projection = { MediaStore.Images.Media.DATA };
		CursorLoader cl = new CursorLoader(context, uri,
				projection, null, null, null);
		// loadInBackground runs the query synchronously on the calling thread.
		Cursor c = cl.loadInBackground();

		int columnIndex = c
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		// Expects at least one row; only the first row's path is used.
		c.moveToFirst();
		String resultString = c.getString(columnIndex);
		c.close();
		return resultString;
	}
	
	/**
	 * InputStreamの画像を、指定サイズのImageviewに表示する場合のサンプリングサイズを算出する
	 * 
	 * @param is
	 * @param imageViewWidth
	 * @param imageViewHeight
	 * @throws IOException
	 */
	private static int getSampleSize(InputStream is, int imageViewWidth, int imageViewHeight) throws IOException {
		BitmapFactory.Options opts;
		int sampleSize = 1;
		

		opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;

		// Both ratios are height over width; comparing them picks the side that limits the fit.
		float imageWidthHeightRatio = (float) imageViewHeight / (float) imageViewWidth;

		BitmapFactory.decodeStream(is, null, opts);
		int bmpWidth = opts.outWidth;
		int bmpHeight = opts.outHeight;

		float bimapWidthHeightRatio = (float) bmpHeight / (float) bmpWidth;
		float ratio;
		// Example: a 400x300 bitmap for a 100x100 view has ratio 0.75, below 1.0, so width limits:
		// ratio = 100/400 = 0.25 and sampleSize = 4.
		if (bimapWidthHeightRatio < imageWidthHeightRatio) {
			ratio = (float) imageViewWidth / (float) bmpWidth;
		} else {
			ratio = (float) imageViewHeight / (float) bmpHeight;
		}

		// The cast truncates, so a bitmap smaller than the view gives 0, which BitmapFactory
		// treats like 1, meaning no downsampling.
		sampleSize = (int) (1 / ratio);
		return sampleSize;
	}

	/**
	 * InputStreamから、サンプルサイズを指定して、縮小したものをBitmapで取得する
	 * 
	 * @param is
	 * @param sampleSize
	 * @throws IOException
	 */
	private static Bitmap decodeBimapWithSampleSize(InputStream is, int sampleSize) throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = sampleSize;
		// RGB_565 stores two bytes per pixel and no alpha, half the memory of ARGB_8888.
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bmp = BitmapFactory.decodeStream(is, null, opts);
		return bmp;
	}
	
	/**
	 * ファイルのBitmapを、Imageviewに表示する場合のサンプリングサイズで取得する
	 * 
	 * @param file
	 * @param imageViewWidth
	 * @param imageViewHeight
	 * @throws IOException
	 */
	public static Bitmap getLowSampledBitmap(File file, int imageViewWidth, int imageViewHeight) throws IOException {
		InputStream is = new BufferedInputStream(new FileInputStream(file));
		int sampleSize = getSampleSize(is, imageViewWidth, imageViewHeight);
		// The bounds pass has consumed the first stream, so a new one is opened for the real
		// decode.
		is.close();
		is = new BufferedInputStream(new FileInputStream(file));
		Bitmap bmp = decodeBimapWithSampleSize(is, sampleSize);
		is.close();
		return bmp;
	}

	/**
	 * 特定アプリ領域に保存しているファイルから、Imageviewに表示する場合のサンプリングサイズで、Bitmapを取得する
	 * 
	 * @param context
	 * @param filePath
	 * @param imageViewWidth
	 * @param imageViewHeight
	 * @throws IOException
	 */
	public static Bitmap getLowSampledBitmapFromPrivateStorage(Context context, String filePath,
			int imageViewWidth, int imageViewHeight) throws IOException {
		InputStream is = new BufferedInputStream(context.openFileInput(filePath));
		int sampleSize = getSampleSize(is, imageViewWidth, imageViewHeight);
		is.close();
		is = new BufferedInputStream(context.openFileInput(filePath));
		Bitmap bmp = decodeBimapWithSampleSize(is, sampleSize);
		is.close();
		return bmp;
	}
	
	public static String getUriPath(Uri uri, Activity context) {
		String[] projection = { MediaStore.Images.Media.DATA };
		// managedQuery and startManagingCursor tie the cursor to the Activity lifecycle, which is
		// why it is not closed here.
		Cursor cursor = context.managedQuery(uri, projection, null, null, null);
		context.startManagingCursor(cursor);
		int columnIndex = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(columnIndex);
	}
	
	public static int decodeColor(String colorStrFromCms) {
		// Takes hex digits without a prefix; OR-ing 0xFF000000 makes the color fully opaque, e.g.
		// "336699" gives 0xFF336699.
		return 0xFF000000 | Integer.decode("0x" + colorStrFromCms);
	}
}
