/*
 * Tints the image with a multiplying color filter when it is pressed or selected. The filter stays
 * on after a touch until setSelected(false) clears it. The filtered flag keeps apply and clear
 * from repeating work.
 */
package jp.garnedex.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ToggleTouchableImageView extends ImageView {
	private boolean selected = false;
	private boolean filtered = false;

	/**
	 * Each channel is multiplied by this color, so light gray darkens the image and white leaves
	 * it unchanged.
	 */
	private int colorOnPressed = Color.LTGRAY;
	
	public ToggleTouchableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setColorOnPressed(int colorOnPressed) {
		this.colorOnPressed = colorOnPressed;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			applyFilter();
			break;
		}
		// Passing the event on keeps normal click handling.
		return super.onTouchEvent(event);
	}

	private void applyFilter() {
		if (!filtered) {
			setColorFilter(new LightingColorFilter(colorOnPressed, 0));
			filtered = true;
			invalidate();
		}
	}

	private void clearFilter() {
		if (filtered) {
			filtered = false;
			clearColorFilter();
			invalidate();
		}
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		this.selected = selected;

		if (selected) {
			applyFilter();
		} else {
			clearFilter();
		}
	}

}
