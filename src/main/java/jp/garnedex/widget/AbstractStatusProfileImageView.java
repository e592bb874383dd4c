/*
 * Shows a user's profile image, reading it from a subclass-supplied cache when possible. On a miss
 * it hands the profile URL to AsyncImageView for loading and writes the loaded bitmap back through
 * writeImageCache. Subclasses decide only where bitmaps are kept, through getImageCache and
 * writeImageCache.
 */
package jp.garnedex.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import greendroid.widget.AsyncImageView;

import java.net.URL;

import jp.garnedex.twitter.model.IUser;

/**
 * ステータスのプロフィール画像を表示するために使用されます
 * <p>このクラスを継承した各クラスを使用すれば、キャッシュ機構を使用することでプロフィール画像の表示に掛かる時間を短縮できます
 */
public abstract class AbstractStatusProfileImageView extends AsyncImageView {

    public AbstractStatusProfileImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * ユーザーをセットし、プロフィール画像を表示します
     * <p>キャッシュは、setUser後のloadImage系の戻り値となるBitmapが指定されます その後キャッシュが使用されるようになります
     *
     * @param user
     */
    public void setUser(final IUser user) {
        Bitmap bitmap = getImageCache(user);
        // A cache hit skips the network: the URL is cleared and the cached bitmap is shown
        // directly.
        if (bitmap != null) {
            setUrl(null);
            setImageBitmap(bitmap);
        } else {
            // The user must have a non-null profile image URL here, or toString throws.
            final URL profileUrl = user.getProfileImageURL();
            setUrl(profileUrl.toString());
            setOnImageViewLoadListener(new OnImageViewLoadListener() {
                @Override
                public void onLoadingStarted(AsyncImageView imageView) {
                }

                @Override
                public void onLoadingFailed(AsyncImageView imageView, Throwable error) {
                }

                @Override
                public void onLoadingEnded(AsyncImageView imageView, Bitmap image) {
                    // Only successful loads are cached. A failed load leaves the cache unchanged,
                    // so the next setUser for that user tries again.
                    writeImageCache(user, image);
                }
            });
        }
    }

    /**
     * キャッシュから取得試行し、キャッシュの画像があればそれを返します
     *
     * @param user
     * @return キャッシュが存在すればキャッシュ中のBitmap ないときはnullを返します
     */
    protected abstract Bitmap getImageCache(IUser user);

    /**
     * キャッシュに書き込みます
     *
     * @param user
     * @param image
     */
    protected abstract void writeImageCache(IUser user, Bitmap image);
}
