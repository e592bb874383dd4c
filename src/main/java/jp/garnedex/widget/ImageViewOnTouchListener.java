/*
 * Touch listener that tints an ImageView while it is pressed and clears the tint on release,
 * cancel or outside touch. The viewed object must be an ImageView.
 */
package jp.garnedex.widget;

import android.graphics.LightingColorFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * タップに反応して色を変えるホルダーです。
 * <p>タップigonoreを実装したい場合は直接このクラスからlistenerを実装して継承して下さい
 */
public class ImageViewOnTouchListener implements View.OnTouchListener {
	private int colorOnPressed = 0xFFCCCCCC;
	
	public boolean onTouch(View v, MotionEvent event) {
		// ボタンのアクションに応じたイベントの処理
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			((ImageView) v).setColorFilter(new LightingColorFilter(colorOnPressed, 0x000000));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			((ImageView) v).clearColorFilter();
			break;
		}
		
		// Returning false leaves the event unconsumed, so click listeners still run.
		return false;
	}

	/**
	 * @param colorOnPressed タップ時の状態に色をセットします。画像が選択状態だとわかれば良いです。
	 */
	public void setColorOnPressed(int colorOnPressed) {
		this.colorOnPressed = colorOnPressed;
	}
}
