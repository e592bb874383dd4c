/*
 * Records handwritten strokes, each with the color and width in effect when it began, and keeps a
 * stack of undone strokes. A stroke is started, extended point by point, then ended; it joins the
 * visible list as soon as it starts, so a renderer sees it while it is still being drawn.
 */
package jp.garnedex.note.draw;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 手書きの線を保持するモデル。線ごとに描いた時の色と太さを持つ。
 * undoした線はredo用に取っておき、新しい線を描き始めると捨てる。
 */
public class DrawModel implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 1本の線。点列を x, y の順に並べて持つ。
	 */
	static class Line implements Serializable {

		private static final long serialVersionUID = 1L;

		int color;
		float strokeWidth;
		/**
		 * Room for 32 points at first, stored as x0, y0, x1, y1 and so on.
		 */
		float[] points = new float[64];
		int pointSize = 0;

		Line(int color, float strokeWidth) {
			this.color = color;
			this.strokeWidth = strokeWidth;
		}

		void addPoint(float x, float y) {
			// The 33rd point needs 66 floats, more than 64, so the array grows to 128 and the 32
			// existing points are copied over.
			if (pointSize * 2 + 2 > points.length) {
				float[] newPoints = new float[points.length * 2];
				System.arraycopy(points, 0, newPoints, 0, pointSize * 2);
				points = newPoints;
			}
			points[pointSize * 2] = x;
			points[pointSize * 2 + 1] = y;
			pointSize++;
		}
	}

	private int width;
	private int height;

	private int color;
	private float strokeWidth;

	private List<Line> lines = new ArrayList<Line>();
	private List<Line> undoneLines = new ArrayList<Line>();

	/**
	 * 描画中の線。startLineからendLineまでの間だけ持つ。
	 */
	private Line currentLine;

	public DrawModel(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * これから描き始める線の色。描き終えた線には影響しない。
	 */
	public void setColor(int color) {
		this.color = color;
	}

	/**
	 * これから描き始める線の太さ。描き終えた線には影響しない。
	 */
	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	/**
	 * 現在の色と太さで新しい線を始める。redoできる線は捨てる。
	 */
	public void startLine(float x, float y) {
		currentLine = new Line(color, strokeWidth);
		currentLine.addPoint(x, y);
		lines.add(currentLine);
		undoneLines.clear();
	}

	public void addLineElem(float x, float y) {
		// Valid only between startLine and endLine; after endLine currentLine is null.
		currentLine.addPoint(x, y);
	}

	public void endLine() {
		currentLine = null;
	}

	/**
	 * 最後の線を取り消す。線が無ければ何もしない。
	 */
	public void undo() {
		if (!lines.isEmpty()) {
			// With strokes A, B, C, two undos leave A and the stack C, B; one redo then restores
			// B.
			undoneLines.add(lines.remove(lines.size() - 1));
		}
	}

	/**
	 * 最後に取り消した線を戻す。取り消した線が無ければ何もしない。
	 */
	public void redo() {
		if (!undoneLines.isEmpty()) {
			lines.add(undoneLines.remove(undoneLines.size() - 1));
		}
	}

	public int getLineSize() {
		return lines.size();
	}

	Line getLine(int index) {
		return lines.get(index);
	}
}
