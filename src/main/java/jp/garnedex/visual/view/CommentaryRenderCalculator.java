/*
 * Fits a commentary message into a box by trying integer font sizes from 14% of the width
 * downward, keeping the first size at which the wrapped text fits both width and height. Each size
 * builds a fresh RenderResult. It splits the message on newlines and wraps each line at Japanese
 * line-break boundaries. Line metrics come from fixed ascent and descent fractions rather than
 * from the font's own metrics.
 */
package jp.garnedex.visual.view;

import android.graphics.Paint;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.garnedex.visual.model.CommentaryRenderInfo;

public class CommentaryRenderCalculator {
	/**
	 * This iterator and paint are reused and changed on every call, so one instance must not run
	 * calculate on two threads at once.
	 */
	private final BreakIterator boundary = BreakIterator.getLineInstance(Locale.JAPAN);
	private Paint paint = new Paint();
	

	/**
	 * Line spacing rate
	 */
	private static final float LINE_SPAN_RATE = 1.15f;
	/**
	 * the maximum font size relative to the width
	 */
	private static final float MAX_FONT_SIZE_RATE = 0.14f;
	/**
	 * the minimum font size relative to the width
	 */
	private static final float MIN_FONT_SIZE_RATE = 0.01f;
	// Maximum font size
	private int maxFontSize = 0;
	// Minimum font size
	private int minFontSize = 0;

	/**
	 * Calculate rendering info of the commentary by the specified params
	 * @param width Rendering the width of the region for commentary
	 * @param height Rendering the height of the region for the commentary
	 * @param message The message of the commentary
	 * @return the rendering info of the commentary
	 */
	public CommentaryRenderInfo calculate(float width, float height, String message) {
		maxFontSize = (int)(width * MAX_FONT_SIZE_RATE);
		minFontSize = (int)(width * MIN_FONT_SIZE_RATE);
		String[] lines = message.split("\n");
		RenderResult result = calcSuitableFontSize(lines, width, height, paint);
		return (result == null ?  
			null : 
			new CommentaryRenderInfo(result.fontSize, 
				result.renderWidth, result.renderHeight, 
				result.lineAscent, result.lineHeight, result.lineSpanHeight, result.getLines()));
	}

	private RenderResult calcSuitableFontSize(String[] lines, float width, float height, Paint paint) {
		RenderResult result = null;
		// Example: width 500 tries sizes 70 down to 6. If none fits, the result at minFontSize + 1
		// is returned anyway. If maxFontSize is not above minFontSize, as for width 7 where both
		// are 0, the loop never runs and null comes back.
		for (int fontSize = maxFontSize; fontSize > minFontSize; fontSize--) {
			paint.setTextSize(fontSize);
			result = new RenderResult(fontSize);
			result.calc(paint, lines, width, boundary);
			if (height >= result.renderHeight && width >= result.renderWidth) {
				break;
			}
		}
		return result;
	}

	/**
	 * ascent size of one line by specified font size
	 */
	public static float getAscent(float fontsize) {
		// Negative, following the Paint convention that ascent lies above the baseline; with the
		// 0.12 descent, a line's height equals the font size.
		return -0.88f * fontsize;
	}

	/**
	 * descent size of one line by specified font size
	 */
	public static float getDescent(float fontsize){
		return 0.12f * fontsize;
	}

	public static class RenderResult {
		 float fontSize;
		 float renderWidth;
		 float renderHeight;
		 float lineAscent;
		 float lineHeight;
		 float lineSpanHeight;
		 List<String> dividedLines = new ArrayList<String>();

		RenderResult(float fontSize) {
			this.fontSize = fontSize;
		}

		public String[] getLines() {
			return dividedLines.toArray(new String[dividedLines.size()]);
		}

		void calc(Paint paint, String[] lines, float limitWidth, BreakIterator boundary) {
			paint.setTextSize(fontSize);
			for (int i= 0; i < lines.length; i++) {
				String line = lines[i];
				splitLineInto(paint, line, limitWidth, boundary);
			}

			lineAscent = Math.abs(CommentaryRenderCalculator.getAscent(fontSize));
			lineHeight = calcLineHeight(paint);
			// Line pitch is 1.15 font sizes; e.g. size 40 gives lineHeight 40 and lineSpanHeight
			// 46.
			lineSpanHeight = lineHeight * LINE_SPAN_RATE;

			renderWidth = calcWidth(paint);
			renderHeight = calcHeight(dividedLines.size(), paint);
		}

		private float calcWidth(Paint paint) {
			float maxWidth = 0;
			for (int i = 0, lineSize = dividedLines.size(); i < lineSize; i++) {
				String line = dividedLines.get(i);
				float w = calcWidth(line, paint);
				if (w > maxWidth) {
					maxWidth = w;
				}
			}
			return maxWidth;
		}

		private float calcWidth(String line, Paint paint) {
			return paint.measureText(line);
		}

		/**
		 * Only the last line uses the plain lineHeight: 3 lines at size 40 give 40 + 46 × 2 = 132.
		 */
		private float calcHeight(int lineSize, Paint paint) {
			return (lineSize == 0 ? 
					0 : 
					(lineHeight + (lineSpanHeight * (lineSize - 1))));
		}

		private float calcLineHeight(Paint paint) {
			float h = Math.abs(CommentaryRenderCalculator.getAscent(fontSize)) + 
					  CommentaryRenderCalculator.getDescent(fontSize);
			return h;
		}

		private String[] oneStr = new String[1];

		/**
		 * Splits into single UTF-16 chars; used when one break segment alone is wider than the
		 * limit.
		 */
		private String[] splitString(String text) {
			char[] chars = text.toCharArray();
			String[] pieces = new String[chars.length];
			for (int i = 0; i < pieces.length; i++) {
				pieces[i] = String.valueOf(chars[i]);
			}
			return pieces;
		}

		/**
		 * Greedy wrap: pieces are appended while the line stays within limitWidth, and the piece
		 * that would overflow starts the next line. An empty input line adds no entry, so blank
		 * lines in the message disappear.
		 */
		private void splitLineInto(Paint paint, String line, float limitWidth, BreakIterator boundary) {
			StringBuilder trial = new StringBuilder();	
			StringBuilder current = new StringBuilder();

			boundary.setText(line);
			for (int start = boundary.first(), end = boundary.next(); end != BreakIterator.DONE; start = end, end = boundary.next()) {
				String text = line.substring(start, end);

				String pieces[] = null;
				if (calcWidth(text, paint) > limitWidth) {
					pieces = splitString(text);
				}else {
					oneStr[0] = text;
					pieces = oneStr;
				}

				for (int i = 0; i < pieces.length; i++) {
					String piece = pieces[i];		
					String buffLine = trial.append(piece).toString();

					if (calcWidth(buffLine, paint) > limitWidth) {
						String newLine = current.toString();
						dividedLines.add(newLine);

						trial = new StringBuilder();
						current = new StringBuilder();
						trial.append(piece);	
						current.append(piece);
					}else {
						current.append(piece);
					}
				}
			}

			if (current.length() > 0) {
				String newLine = current.toString();
				dividedLines.add(newLine);
			}
		}
	}	
}
