/*
 * Draws a model's strokes onto a canvas, setting the shared paint's color and width from each
 * stroke in turn.
 */
package jp.garnedex.note.draw;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * DrawModelの線を、線ごとの色と太さでCanvasに描画する。
 */
public class DrawRenderer {

	/**
	 * startIndex番目以降の線を (offsetX, offsetY) だけずらして描画する。
	 * 線分ごとに drawLine で描くため、paint のスタイルは変えない。
	 */
	public void renderModel(Canvas canvas, DrawModel model, Paint paint, int startIndex, float offsetX, float offsetY) {
		paint.setAntiAlias(true);
		paint.setStrokeCap(Paint.Cap.ROUND);

		int lineSize = model.getLineSize();
		for (int i = startIndex; i < lineSize; i++) {
			DrawModel.Line line = model.getLine(i);
			paint.setColor(line.color);
			paint.setStrokeWidth(line.strokeWidth);

			float[] points = line.points;
			// A single-point stroke has no segment, so it is drawn as a dot; a stroke of 3 points
			// draws 2 segments, joined by the round caps.
			if (line.pointSize == 1) {
				canvas.drawPoint(points[0] + offsetX, points[1] + offsetY, paint);
			}
			for (int j = 1; j < line.pointSize; j++) {
				canvas.drawLine(points[j * 2 - 2] + offsetX, points[j * 2 - 1] + offsetY,
						points[j * 2] + offsetX, points[j * 2 + 1] + offsetY, paint);
			}
		}
	}
}
