/*
 * Holds a commentary's text layout: the font size, the overall render box, per-line metrics and
 * the text already split into lines, all set once in the constructor and read back through public
 * fields.
 */
package jp.garnedex.visual.model;

public class CommentaryRenderInfo {
	public float renderWidth, renderHeight;
	public float lineAscent, lineHeight, lineSpanHeight;
	public float fontSize;
	public String[] lines;

	public CommentaryRenderInfo(float fontSize, float renderWidth,
			float renderHeight, float lineAscent, float lineHeight,
			float lineSpanHeight, String[] lines) {
		super();
		this.fontSize = fontSize;
		this.renderWidth = renderWidth;
		this.renderHeight = renderHeight;
		this.lineAscent = lineAscent;
		this.lineHeight = lineHeight;
		this.lineSpanHeight = lineSpanHeight;
		this.lines = lines;
	}
}
