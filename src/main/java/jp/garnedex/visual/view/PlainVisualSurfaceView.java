/*
 * Renders the view on its own thread, which repeatedly locks the canvas, lets the renderer draw
 * and posts the frame. Rendering starts only once the surface exists and onResume has been called;
 * two flags track these, so either event can come first. Pausing or losing the surface stops the
 * thread and waits for it to end. setRenderer must be called before rendering starts, because the
 * thread uses the field without a check.
 */
package jp.garnedex.visual.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * PlainVisualRenderer で応援席を描画する SurfaceView。
 * 描画スレッドが毎フレーム renderer.render(canvas) を呼ぶ。
 */
public class PlainVisualSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	private PlainVisualRenderer renderer;
	private RenderThread renderThread;
	private boolean surfaceCreated = false;
	private boolean resumed = false;

	public PlainVisualSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public void setRenderer(PlainVisualRenderer renderer) {
		this.renderer = renderer;
	}

	/**
	 * 描画を再開する。サーフェスがまだ無ければ surfaceCreated で開始する。
	 */
	public void onResume() {
		resumed = true;
		if (surfaceCreated) {
			startRendering();
		}
	}

	/**
	 * 描画スレッドを止める。
	 */
	public void onPause() {
		resumed = false;
		stopRendering();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceCreated = true;
		if (resumed) {
			startRendering();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceCreated = false;
		stopRendering();
	}

	// タッチ処理はアクティビティに任せる
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves the touch unconsumed, so it passes on to other handlers.
		return false;
	}

	private void startRendering() {
		// The null check stops a second thread from being spawned when both onResume and
		// surfaceCreated try to start rendering.
		if (renderThread == null) {
			renderThread = new RenderThread();
			renderThread.start();
		}
	}

	private void stopRendering() {
		if (renderThread != null) {
			// Clearing the volatile flag lets the loop exit after its current frame, and join
			// blocks until it does, so the canvas is not used after the surface is gone.
			renderThread.running = false;
			try {
				renderThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// Dropping the reference lets the next startRendering create a new thread, because a
			// finished Thread cannot be started again.
			renderThread = null;
		}
	}

	private class RenderThread extends Thread {
		private volatile boolean running = true;

		@Override
		public void run() {
			SurfaceHolder holder = getHolder();
			while (running) {
				Canvas canvas = holder.lockCanvas();
				if (canvas == null) {
					continue;
				}
				try {
					renderer.render(canvas);
				} finally {
					// The frame is posted even if render throws, so the canvas lock is always
					// released.
					holder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}
}
