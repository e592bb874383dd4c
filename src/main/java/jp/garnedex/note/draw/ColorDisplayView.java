/*
 * Splits the view into two halves and fills each with a clipped copy of one full-size rounded
 * rectangle. The top half shows the hovered picker color and the bottom half the current color,
 * and each half keeps only its own two rounded corners. Each setter stores a color and calls
 * invalidate, so onDraw repaints with the new value.
 */
package jp.garnedex.note.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 現在選択中の色(currentColor)と、次に選択される色(newColor)を表示するView。
 * 上半分は新しい色、下半分を現在選択中の色とする。
 */
public class ColorDisplayView extends View{

	/**
	 * 現在選択中の線の色
	 */
	private int currentColor;

	/**
	 * Color Pickerで次に選択される色。
	 * Color Pickerでカーソルが合っている色。
	 */
	private int newColor;

	public ColorDisplayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		currentColor = Color.RED;
		newColor = Color.BLACK;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int w = getWidth();
		int h = getHeight();

		RectF r = new RectF(0, 0, w, h);
		Paint p = new Paint();
		p.setAntiAlias(true);

		//下半分を現在選択中の色で塗りつぶし
		p.setColor(currentColor);

		canvas.save();
		// The split uses integer division, so for an odd height such as 101 the boundary falls at
		// 50 and the lower half is one pixel taller.
		RectF tmp = new RectF(0, h/2, w, h);
		canvas.clipRect(tmp);
		canvas.drawRoundRect(r, 10, 10, p);
		canvas.restore();

		canvas.save();

		//上半分をnewColorの色で塗りつぶし
		p.setColor(newColor);
		tmp = new RectF(0, 0, w, h/2);
		canvas.clipRect(tmp);
		canvas.drawRoundRect(r, 10, 10, p);
		canvas.restore();
	}

	/**
	 * 現在の設定色をセット
	 */
	public void setCurrentColor(int color){
		this.currentColor = color;
		invalidate();
	}
	/**
	 * Color Pickerで選択された色をセット
	 */
	public void setNewColor(int color){
		this.newColor = color;
		invalidate();
	}
}
