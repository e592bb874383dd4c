/*
 * The host's part (stubs/): the system's surface compositor for SurfaceViews, under Robolectric.
 * Once the view is attached it creates the surface, hands out a canvas over a bitmap of the view's
 * size at about 25 frames a second, and keeps the last posted frame for the host's screenshots.
 * Only the start command (Launch) uses it; elsewhere Robolectric's own SurfaceView shadow serves.
 */
package jp.garnedex.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowHostSurfaceView extends ShadowSurfaceView {

	private final Surface surface = new Surface();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return surface;
	}

	@Implementation
	@Override
	protected void onAttachedToWindow() {
		realView.post(surface::create);
	}

	/** The last frame the app posted, or null. */
	public Bitmap frame() {
		synchronized (surface) {
			return surface.front;
		}
	}

	private class Surface extends FakeSurfaceHolder {
		private Bitmap back;
		private Bitmap front;

		void create() {
			int w = Math.max(realView.getWidth(), 1);
			int h = Math.max(realView.getHeight(), 1);
			back = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			for (SurfaceHolder.Callback c : getCallbacks()) {
				c.surfaceCreated(this);
				c.surfaceChanged(this, PixelFormat.RGBA_8888, w, h);
			}
		}

		@Override
		public Canvas lockCanvas() {
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return new Canvas(back);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			synchronized (this) {
				front = back.copy(Bitmap.Config.ARGB_8888, false);
			}
		}
	}
}
