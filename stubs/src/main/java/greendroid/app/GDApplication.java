// Stand-in for GreenDroid's GDApplication: the application that holds the shared image cache and
// the executor on which the image classes download.
package greendroid.app;

import android.app.Application;

import greendroid.image.ImageCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base application. The image classes reach its cache and executor through the application
 * context.
 */
public class GDApplication extends Application {

	/** Number of images downloaded at the same time. */
	private static final int POOL_SIZE = 4;

	private ImageCache mImageCache;
	private ExecutorService mExecutor;

	/**
	 * @return the image cache shared by the whole application, created on first use
	 */
	public synchronized ImageCache getImageCache() {
		if (mImageCache == null) {
			mImageCache = new ImageCache();
		}
		return mImageCache;
	}

	/**
	 * @return the executor that runs image downloads off the UI thread, created on first use
	 */
	public synchronized ExecutorService getExecutor() {
		if (mExecutor == null) {
			// Daemon threads: a pending download never keeps the process alive.
			mExecutor = Executors.newFixedThreadPool(POOL_SIZE, r -> {
				Thread t = new Thread(r);
				t.setDaemon(true);
				return t;
			});
		}
		return mExecutor;
	}
}
