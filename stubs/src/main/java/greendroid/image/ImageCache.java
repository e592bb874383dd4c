// Stand-in for GreenDroid's ImageCache: an in-memory map of Bitmaps keyed by their URL.
package greendroid.image;

import android.content.Context;
import android.graphics.Bitmap;

import greendroid.app.GDApplication;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps downloaded Bitmaps in memory by URL. The entries are soft references, so the system may
 * drop them when memory runs low; a dropped entry is a miss.
 */
public class ImageCache {

	private final Map<String, SoftReference<Bitmap>> mCache = new HashMap<String, SoftReference<Bitmap>>();

	/**
	 * @param context any context of the application, which must be a {@link GDApplication}
	 * @return the application's shared cache
	 */
	public static ImageCache from(Context context) {
		return ((GDApplication) context.getApplicationContext()).getImageCache();
	}

	/**
	 * @param url the URL the image was loaded from
	 * @return the cached Bitmap, or null when there is none
	 */
	public synchronized Bitmap get(String url) {
		SoftReference<Bitmap> ref = mCache.get(url);
		if (ref == null) {
			return null;
		}
		Bitmap bitmap = ref.get();
		if (bitmap == null) {
			mCache.remove(url);
		}
		return bitmap;
	}

	/**
	 * Keeps the Bitmap under its URL, replacing any earlier one.
	 */
	public synchronized void put(String url, Bitmap bitmap) {
		mCache.put(url, new SoftReference<Bitmap>(bitmap));
	}
}
