/*
 * Keeps profile bitmaps in greendroid's ImageCache, keyed by the user's profile image URL string.
 */
package jp.garnedex.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import greendroid.image.ImageCache;

import jp.garnedex.twitter.model.IUser;

/**
 * ステータスのプロフィール画像を表示するために使用されます
 * <p>このクラスを使用すれば、キャッシュ機構を使用することでプロフィール画像の表示に掛かる時間を短縮できます
 * <p>このクラスはメモリ内にキャッシュを保持します
 */
public class MemCachedStatusProfileImageView extends AbstractStatusProfileImageView {
	private ImageCache cache = ImageCache.from(getContext());

	public MemCachedStatusProfileImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Bitmap getImageCache(IUser user) {
		// Because the key is the URL, a user whose image URL changes misses the cache and is
		// downloaded again.
		return cache.get(user.getProfileImageURL().toString());
	}

	@Override
	protected void writeImageCache(IUser user, Bitmap image) {
		cache.put(user.getProfileImageURL().toString(), image);
	}
}
