/*
 * Draws a circular gauge: a full ring in the base color, overlaid by an arc in the main color
 * whose sweep is progress over max, starting at the top and running clockwise. Radius, stroke
 * width and colors come from un-prefixed XML attributes read once in the constructor, after
 * defaults are set. The view measures to a square no larger than the circle's diameter or the
 * space offered.
 */
package jp.garnedex.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import jp.garnedex.R;
import jp.garnedex.util.Logger;

/**
 * 丸型ゲージ
 *
 */
public class ProgressCircle extends View {

	private final String TAG = getClass().getSimpleName();

	private int radius;
	
	private int strokeWidth;
	
	private int max;
	
	private int progress;
	
	private int color;
	
	private int baseColor;
	
	Paint paint = new Paint();
	
	public ProgressCircle(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		Resources r = getContext().getResources();
		// Progress is set while max is still 0; 0 is not above 0, so progress stays 0.
		this.setProgress(0);
		this.setMax(100);
		this.setStrokeWidth(50);	
		this.setColor(r.getColor(R.color.joc_red));
		this.setBaseColor(r.getColor(R.color.background_gray));
		
		String temp;
		// dp values are scaled by this; with density 2.0, radius "40dp" becomes 80 pixels, while a
		// bare "40" is taken as 40 pixels.
		float density = r.getDisplayMetrics().density;

		// Read with a null namespace, so the attributes are written without a prefix. attrs is
		// used directly, so the view must be built from XML. Without a radius attribute radius
		// stays 0 and the view measures to 0 by 0.
		temp = attrs.getAttributeValue(null, "radius");
		if(temp != null) {
			if(temp.indexOf("dp") >= 0) {
				this.radius = (int)(Float.valueOf(temp.replace("dp", ""))*density);
			} else if(temp.indexOf("dip") >= 0) {
				this.radius = (int)(Float.valueOf(temp.replace("dip", ""))*density);
			} else {
				this.radius = Integer.valueOf(temp);
			}
		}
		
		temp = attrs.getAttributeValue(null, "stroke_width");
		if(temp != null) {
			if(temp.indexOf("dp") >= 0) {
				strokeWidth = (int)(Float.valueOf(temp.replace("dp", ""))*density);
			} else if(temp.indexOf("dip") >= 0) {
				strokeWidth = (int)(Float.valueOf(temp.replace("dip", ""))*density);
			} else {
				strokeWidth = Integer.valueOf(temp);
			}
		}
		
		temp = attrs.getAttributeValue(null, "color");
		if(temp != null) {
			this.color = Color.parseColor(temp);
		}
		
		temp = attrs.getAttributeValue(null, "base_color");
		if(temp != null) {
			this.baseColor = Color.parseColor(temp);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		Logger.d(TAG, "onMeasure(" + widthMeasureSpec + ", " + heightMeasureSpec + ")");
		final int specWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int specHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		final int dimension = radius*2;
		
		// Measure modes are ignored and the side is the smallest of diameter, height and width;
		// radius 40 with 300 by 60 offered gives 60 by 60.
		final int specSize = Math.min(Math.min(dimension, specHeight), specWidth);
		
		setMeasuredDimension(specSize, specSize);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Insetting by half the stroke keeps the stroke, which is centred on the rect edge, inside
		// the view bounds.
		RectF rect = new RectF(strokeWidth/2f, strokeWidth/2f, getWidth()-strokeWidth/2f, getHeight()-strokeWidth/2f);
		
		Paint paint =  new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		
		paint.setColor(baseColor);
		paint.setStrokeWidth(strokeWidth);
		// 270 degrees is the top of the circle, and a 360 sweep draws the whole ring.
		canvas.drawArc(rect, 270, 360, false, paint);
		
		paint.setColor(color);
		paint.setStrokeWidth(strokeWidth);
		// Float math keeps fractions: progress 25 of max 100 gives 90 degrees, ending at the right
		// side.
		float sweepAngle = 360f*progress/max;
		canvas.drawArc(rect, 270, sweepAngle, false, paint);
	}

	public void setBaseColor(int baseColor) {
		this.baseColor = baseColor;
		
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setStrokeWidth(int strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	public void setMax(int max) {
		this.max = max;
	}

	/**
	 * Only values above the current max are clamped, so setMax should come first when both change.
	 * The setters only store values, which take effect on the next draw.
	 */
	public void setProgress(int progress) {
		if(progress > max) {
			this.progress = max;
		} else {
			this.progress = progress;
		}
	}
}
