/*
 * Approximates font ascent and descent as fixed fractions of the size, ignoring typeface.
 */
package jp.garnedex.note.draw;

public class FixedFontMetrics {

	/**
	 * 基準線から一番高い箇所までの位置(フォントサイズに対する固定比率で計算)
	 * @param fontSize
	 */
	public static float getAscent(float fontSize){
		return fontSize * -0.88f;
	}
	public static float getDescent(float fontSize){
		return fontSize * 0.12f;
	}

}
