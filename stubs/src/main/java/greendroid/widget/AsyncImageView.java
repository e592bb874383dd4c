// Stand-in for GreenDroid's AsyncImageView: an ImageView that downloads the image at a URL off
// the UI thread and shows it.
package greendroid.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.sybevo.android.greendroid.R;

import greendroid.image.ImageRequest;

/**
 * Shows the image at the URL given to {@link #setUrl(String)}. Until it arrives, the default
 * image from the layout's defaultSrc attribute is shown, if any. The layout may also give the
 * URL with the url attribute.
 */
public class AsyncImageView extends ImageView implements ImageRequest.ImageRequestCallback {

	/**
	 * Told about the loading of the view's image, on the UI thread.
	 */
	public interface OnImageViewLoadListener {

		void onLoadingStarted(AsyncImageView imageView);

		void onLoadingFailed(AsyncImageView imageView, Throwable error);

		void onLoadingEnded(AsyncImageView imageView, Bitmap image);
	}

	private ImageRequest mRequest;
	private int mDefaultResId;
	private OnImageViewLoadListener mOnImageViewLoadListener;

	public AsyncImageView(Context context) {
		this(context, null);
	}

	public AsyncImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AsyncImageView, defStyle, 0);
		mDefaultResId = a.getResourceId(R.styleable.AsyncImageView_defaultSrc, 0);
		String url = a.getString(R.styleable.AsyncImageView_url);
		a.recycle();
		if (url != null) {
			setUrl(url);
		}
	}

	/**
	 * Shows the image at the URL, loading it unless the application's cache has it. A load
	 * still running for an earlier URL is cancelled. A null URL shows the default image.
	 */
	public void setUrl(String url) {
		if (mRequest != null) {
			mRequest.cancel();
			mRequest = null;
		}
		showDefaultImage();
		if (url != null) {
			mRequest = new ImageRequest(url, this);
			mRequest.load(getContext());
		}
	}

	public void setOnImageViewLoadListener(OnImageViewLoadListener listener) {
		mOnImageViewLoadListener = listener;
	}

	/**
	 * Shows the Bitmap and cancels any load still running, so that a late image does not
	 * replace it.
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		if (mRequest != null) {
			mRequest.cancel();
			mRequest = null;
		}
		super.setImageBitmap(bm);
	}

	private void showDefaultImage() {
		if (mDefaultResId != 0) {
			setImageResource(mDefaultResId);
		} else {
			setImageDrawable(null);
		}
	}

	@Override
	public void onImageRequestStarted(ImageRequest request) {
		if (mOnImageViewLoadListener != null) {
			mOnImageViewLoadListener.onLoadingStarted(this);
		}
	}

	@Override
	public void onImageRequestFailed(ImageRequest request, Throwable error) {
		mRequest = null;
		if (mOnImageViewLoadListener != null) {
			mOnImageViewLoadListener.onLoadingFailed(this, error);
		}
	}

	@Override
	public void onImageRequestEnded(ImageRequest request, Bitmap bitmap) {
		mRequest = null;
		super.setImageBitmap(bitmap);
		if (mOnImageViewLoadListener != null) {
			mOnImageViewLoadListener.onLoadingEnded(this, bitmap);
		}
	}

	@Override
	public void onImageRequestCancelled(ImageRequest request) {
	}
}
