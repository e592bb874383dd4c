/*
 * Draws a rounded swatch of a settable color with a one-pixel rim that turns blue while a finger
 * is down and white otherwise. Touch events only flip the pressed flag and force a redraw, and
 * click handling is left to the base View.
 */
package jp.garnedex.note.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorDisplayButton extends View{

	private static final float LINE_WIDTH  = 1.0f;

	private boolean pushed = false;
	private int color;

	public ColorDisplayButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.color = Color.BLACK;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();

		Paint p = new Paint();
		p.setAntiAlias(true);
		RectF r = new RectF(0, 0, w, h);

		if(pushed){
			p.setColor(Color.BLUE);
		}
		else{
			p.setColor(Color.WHITE);
		}
		// The inner rectangle drawn next is inset by LINE_WIDTH on every side, so only a one-pixel
		// border of this rim stays visible.
		canvas.drawRoundRect(r, 10, 10, p);

		p.setColor(color);
		r = new RectF(LINE_WIDTH, LINE_WIDTH, w - LINE_WIDTH, h - LINE_WIDTH);
		canvas.drawRoundRect(r, 10, 10, p);
	}

	public void setColor(int color){
		this.color = color;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		int action = ev.getAction();
		switch(action){
		case MotionEvent.ACTION_DOWN:
			pushed = true;
			break;
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pushed = false;
			break;
		}
		invalidate();
		return super.onTouchEvent(ev);
	}

}
