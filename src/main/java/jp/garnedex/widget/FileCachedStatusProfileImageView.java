/*
 * Stores profile bitmaps as PNG files under the app cache directory in "profiles", with one file
 * per user id. A missing or undecodable file reads as null, which makes the base class download
 * the image.
 */
package jp.garnedex.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jp.garnedex.twitter.model.IUser;

/**
 * ステータスのプロフィール画像を表示するために使用されます。
 * <p>
 * このクラスを使用すれば、キャッシュ機構を使用することでプロフィール画像の表示に掛かる時間を短縮できます。
 */
public class FileCachedStatusProfileImageView extends AbstractStatusProfileImageView {
	/**
	 * A field initializer, so it runs after the super constructor and getContext() is already set.
	 */
	private File cacheDir = new File(getContext().getCacheDir(), "profiles");

	public FileCachedStatusProfileImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Bitmap getImageCache(IUser user) {
		File imageCacheFile = getImageCacheFile(user);
		// BitmapFactory.decodeFile also returns null for a file it cannot decode.
		return imageCacheFile.exists() ? BitmapFactory.decodeFile(imageCacheFile.getAbsolutePath()) : null;
	}

	@Override
	protected void writeImageCache(IUser user, Bitmap image) {
		OutputStream os = null;
		try {
			File imageCacheFile = getImageCacheFile(user);
			os = new BufferedOutputStream(new FileOutputStream(imageCacheFile));
			// PNG is lossless, so the quality of 100 is only a hint.
			image.compress(Bitmap.CompressFormat.PNG, 100, os);
		} catch (IOException e) {
			// I/O errors come back as unchecked exceptions from the load callback.
			throw new RuntimeException(e);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	/**
	 * @param user
	 * @return 画像キャッシュのファイル
	 */
	protected File getImageCacheFile(IUser user) {
		// キャッシュフォルダに書いている
		// cacheDirは必要になってから作成する
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		// The file is keyed by user id, so a user's new image URL still hits the old file.
		return new File(cacheDir, String.valueOf(user.getId()));
	}
}
