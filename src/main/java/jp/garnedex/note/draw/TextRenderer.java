/*
 * Draws multi-line text into a box at the largest font size that fits, wrapping lines at break
 * positions. renderText splits the text at newlines and passes the lines to calcSuitableFontSize.
 * That method tries sizes from the maximum downward, building a fresh RenderResult for each size
 * that wraps the lines and measures the block. The chosen result's wrapped lines are then drawn
 * one line span apart. The shared BreakIterator is reset for every source line, so one instance
 * must not wrap two texts at once.
 */
package jp.garnedex.note.draw;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.garnedex.api.data.PostArea;
import jp.garnedex.util.ImageUtils;

/**
 * フォントサイズなどの計算を行うためのクラス。
 *
 */
public class TextRenderer {

	private static final float LINE_SPAN_RATE = 1.15f;

	private final BreakIterator boundary = BreakIterator.getLineInstance(Locale.JAPAN);

	public void renderText(Canvas canvas, int ax, int ay, int width, int height, PostArea.PageData data, Typeface typeface, String text){

		String [] lines = text.split("\n");

		Paint p = new Paint();
		p.setTypeface(typeface);
		RenderResult r = calcSuitableFontSize(lines, width, height, data.max_font_size, data.min_font_size, p);

		String [] dividedLines = r.getLines();

		float x = ax;
		// The first baseline sits one ascent below the top. At size 20 the ascent is 17.6, and
		// each later line moves down 23, which is the line height of 20 times 1.15.
		float y = ay + r.lineAscent;

		p.setAntiAlias(true);
		int color = ImageUtils.decodeColor(data.font_color);
		p.setTextSize(r.fontSize);
		p.setColor(color);

		for(int i = 0; i < dividedLines.length; i++){
			String line = dividedLines[i];
			canvas.drawText(line, x, y, p);
			y += r.lineSpanHeight;
		}
	}

	/**
	 * 指定した枠のサイズに収まるような、最大のフォントを見つけます。
	 * @param lines
	 * @param width
	 * @param height
	 * @param maxFontSize フォントサイズの探索開始位置
	 * @param minFontSize フォントサイズの探索終了位置(この値自体は試さない)
	 * @return
	 */
	private RenderResult calcSuitableFontSize(String [] lines, int width, int height, int maxFontSize, int minFontSize, Paint p){

		RenderResult ret = null;

		// The loop stops at the first size whose block fits. If none fits, the result for
		// minFontSize + 1 is returned anyway. If maxFontSize is not above minFontSize, no size is
		// tried and null is returned.
		for(int fontSize = maxFontSize; fontSize > minFontSize; fontSize--){

			p.setTextSize(fontSize);
			ret = new RenderResult(fontSize);
			ret.calc(p, lines, width);
			if(height >= ret.renderHeight && width >= ret.renderWidth){
				break;
			}
		}
		return ret;
	}

	private class RenderResult{
		float fontSize;

		List<String > dividedLines = new ArrayList<String>();
		float renderHeight;
		float renderWidth;

		float lineAscent;
		float lineSpanHeight;
		float lineHeight;

		RenderResult(float fontSize){
			this.fontSize = fontSize;
		}

		String [] getLines(){
			return dividedLines.toArray(new String[dividedLines.size()]);
		}

		/**
		 * dividedLines is only ever appended to, so each RenderResult must be calculated just
		 * once.
		 */
		void calc(Paint p, String [] lines, float width){
			p.setTextSize(fontSize);

			//行の分割を行う
			for(int i = 0; i < lines.length; i++){
				String line = lines[i];
				splitLineInto(p, line, width);
			}

			lineAscent = Math.abs(FixedFontMetrics.getAscent(fontSize));

			//行の高さと行送りを計算
			lineHeight = calcLineHeight(p);
			lineSpanHeight = lineHeight * LINE_SPAN_RATE;

			renderWidth = calcWidth(p);
			renderHeight = calcHeight(dividedLines.size(), p);
		}

		private float calcWidth(Paint p){
			float ret = 0f;

			int size = dividedLines.size();
			for(int i = 0; i < size; i++){
				String line = dividedLines.get(i);
				float lineWidth = calcWidth(line, p);
				if(lineWidth > ret){
					ret = lineWidth;
				}
			}
			return ret;
		}

		private float calcWidth(String str, Paint p){
			return p.measureText(str);
		}

		private float calcHeight(int lineCount, Paint p){
			// Only the gaps between lines get the extra span: three lines at size 20 need 2 × 23 +
			// 20 = 66.
			return lineCount == 0 ? 0 : (lineCount-1) * lineSpanHeight + lineHeight;
		}

		private float calcLineHeight(Paint p){
			float height = Math.abs(FixedFontMetrics.getAscent(fontSize)) + FixedFontMetrics.getDescent(fontSize);
			return height;
		}

		private String [] splitString(String line){

			char [] chs = line.toCharArray();
			String [] ret = new String[chs.length];
			for(int i = 0; i < ret.length; i++){
				ret[i] = String.valueOf(chs[i]);
			}

			return ret;
		}

		/**
		 * 1行の文字列を区切り文字で分割し、リストに格納する。<br>
		 * 指定された領域の幅に収まるように分割します。
		 *
		 * @param p
		 * @param originalLine
		 * @param width
		 */
		private void splitLineInto(Paint p, String originalLine, float width){

			/*
			 * 単語の区切り位置を指定
			 * (BreakIterator.next()で区切り位置を指定。
			 *  next()が連続で呼ばれると、現在の区切り位置から次の区切り位置までを文字列として取り出すことができる)
			 */
			boundary.setText(originalLine);

			int preStart = boundary.first();
			StringBuilder beforeBuilder = new StringBuilder();
			StringBuilder afterBuilder = new StringBuilder();
			// An empty source line yields no segment here and adds nothing, so blank lines between
			// paragraphs disappear.
			for(int end = boundary.next(); end != BreakIterator.DONE; end = boundary.next()){

				String wordOrChar = originalLine.substring(preStart, end);
				String [] drawTarget = null;
				// A segment wider than the box is broken into single chars so that it can wrap
				// mid-word.
				if(calcWidth(wordOrChar, p) > width){
					//この単語が一行に収まりきらないときは、文字ごとに分割。
					drawTarget = splitString(wordOrChar);
				}
				else{
					//単語(文)
					drawTarget = new String[1];
					drawTarget[0] = wordOrChar;
				}

				for(int i = 0; i < drawTarget.length; i++){
					String str = drawTarget[i];

					//この単語を追加した場合を仮計算
					String temp = beforeBuilder.append(str).toString();
					/*
					 * この単語(temp)を出力した場合に、指定幅を超えるかチェック。
					 * 超える場合は、それまでのafterを1行としてリストに追加し、
					 * 初期化した上でこの単語から次の行を始める。
					 * 超えない場合は、afterにも現在の単語を追加
					 */
					float measuredW = calcWidth(temp, p);
					// beforeBuilder and afterBuilder always hold the same text. The builder with
					// the piece already appended is measured, and on overflow the line without
					// that piece is emitted and the piece starts the next line. For example, if
					// "abc" fits but "abcd" does not, the pieces "ab" and then "cd" give the lines
					// "ab" and "cd".
					if(measuredW > width){
						String before = afterBuilder.toString();
						dividedLines.add(before);

						beforeBuilder = new StringBuilder();
						afterBuilder = new StringBuilder();

						beforeBuilder.append(str);
						afterBuilder.append(str);
					}
					else{
						afterBuilder.append(str);
					}
				}
				preStart = end;
			}

			//最後の行に該当するものを追加
			if(afterBuilder.length() > 0){
				String after = afterBuilder.toString();
				dividedLines.add(after);
			}
		}
	}
}
