// Stand-in for GreenDroid's ImageRequest: downloads one image on the application's executor and
// delivers the Bitmap to a callback on the UI thread.
package greendroid.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import greendroid.app.GDApplication;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Future;

/**
 * Loads the image at a URL off the UI thread. All callbacks run on the UI thread. A loaded image
 * is kept in the application's {@link ImageCache}, and a cached one is delivered without a
 * download.
 */
public class ImageRequest {

	/**
	 * Receives the progress of an {@link ImageRequest}.
	 */
	public interface ImageRequestCallback {

		/** The download has started. */
		void onImageRequestStarted(ImageRequest request);

		/** The download or the decoding failed. */
		void onImageRequestFailed(ImageRequest request, Throwable error);

		/** The image is ready. */
		void onImageRequestEnded(ImageRequest request, Bitmap bitmap);

		/** The request was cancelled before its result was delivered. */
		void onImageRequestCancelled(ImageRequest request);
	}

	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	private final String mUrl;
	private final ImageRequestCallback mCallback;
	private Future<?> mFuture;
	private volatile boolean mCancelled;

	public ImageRequest(String url, ImageRequestCallback callback) {
		mUrl = url;
		mCallback = callback;
	}

	/**
	 * Starts loading. Must be called on the UI thread.
	 *
	 * @param context any context of the application, which must be a {@link GDApplication}
	 */
	public void load(Context context) {
		final ImageCache cache = ImageCache.from(context);
		final Bitmap cached = cache.get(mUrl);
		if (cached != null) {
			mCallback.onImageRequestEnded(this, cached);
			return;
		}
		GDApplication app = (GDApplication) context.getApplicationContext();
		mFuture = app.getExecutor().submit(new Runnable() {
			@Override
			public void run() {
				deliverStarted();
				try {
					Bitmap bitmap = download();
					cache.put(mUrl, bitmap);
					deliverEnded(bitmap);
				} catch (Throwable e) {
					deliverFailed(e);
				}
			}
		});
	}

	/**
	 * Stops the request. A result that arrives afterwards is reported as cancelled.
	 */
	public void cancel() {
		mCancelled = true;
		if (mFuture != null) {
			mFuture.cancel(false);
		}
	}

	private Bitmap download() throws IOException {
		InputStream in = new URL(mUrl).openStream();
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			if (bitmap == null) {
				throw new IOException("Not an image: " + mUrl);
			}
			return bitmap;
		} finally {
			in.close();
		}
	}

	private void deliverStarted() {
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mCancelled) {
					mCallback.onImageRequestStarted(ImageRequest.this);
				}
			}
		});
	}

	private void deliverEnded(final Bitmap bitmap) {
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mCancelled) {
					mCallback.onImageRequestCancelled(ImageRequest.this);
				} else {
					mCallback.onImageRequestEnded(ImageRequest.this, bitmap);
				}
			}
		});
	}

	private void deliverFailed(final Throwable error) {
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mCancelled) {
					mCallback.onImageRequestCancelled(ImageRequest.this);
				} else {
					mCallback.onImageRequestFailed(ImageRequest.this, error);
				}
			}
		});
	}
}
