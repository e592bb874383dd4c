/*
 * Draws one tweet as a speech balloon on a Canvas. renderMessage strips the configured hash tags,
 * truncates the text, picks a font size from the message length and wraps the text into the
 * balloon width. It then draws the body drawable, the tail drawable and the text, followed by a
 * row with the name and location. The canvas matrix is reset to identity for drawing, so the view
 * width and anchor offsets are divided by factorZ to bring them into that coordinate system. The
 * wrapped lines live in a field shared by splitLineInto and calcMaxMessageWidth, cleared on each
 * call.
 */
package jp.garnedex.visual.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.garnedex.R;
import jp.garnedex.config.ConfigPreferences;
import jp.garnedex.util.CommonUtil;

public class MessageBalloonRenderer {
	private Paint paint;
	private Context context;
	private final BreakIterator boundary = BreakIterator.getLineInstance(Locale.JAPAN);
	/**
	 * Reused single-element array for segments narrow enough to keep whole, avoiding one
	 * allocation per segment.
	 */
	private String[] oneStr = new String[1];
	private List<String> dividedLines = new ArrayList<String>();

	private Rect rect;
	private String hashTag ;
	private String[] allHashTags ;

	private int textColor;
	private Matrix identityMatrix ;

	/**
	 * メッセージの文字の大きさとカメラとビュー画面の大きさの比率がこの比率あることを目指す
	 */
	private static final float fontRatio = 0.18F;
	private static final float nameFontRatio = 0.06F ;

	private static final float FONT_SPAN_RATE = 1.4f;
	private static final float FONT_ASCENT_RATE = 1.2f;

	/**
	 * メッセージのパディング
	 */
	private static final int MSG_PADDING_X = 30;
	private static final int MSG_PADDING_Y = 20;	
	private static final float TAIL_LIMIT_PADDING_X = 50;

	private int visualTweetMaxSize = 30 ;

	public MessageBalloonRenderer(Context context, int eventId, int visualTweetMaxSize) {
		this.context = context;
		rect = new Rect();

		this.visualTweetMaxSize = visualTweetMaxSize ;

		ConfigPreferences pref = new ConfigPreferences(context);
		// Event 0 gets no event tag, but the tags of all events are still stripped.
		if (eventId != 0) {
			hashTag = pref.getCheerTweetHashTag(eventId);
		}
		allHashTags = pref.getAllCheerTweetHashTags();

		paint = new Paint();
		paint.setAntiAlias(true);
		textColor = Color.rgb(111, 111, 111);

		identityMatrix = new Matrix();
	}

	private String trimMessgae(String msg) {
		if (hashTag != null && msg.contains(hashTag)) {
			// replaceAll reads each tag as a regular expression, and every occurrence is removed,
			// not only the first.
			msg = msg.replaceAll(hashTag, "");
		}

		if (allHashTags != null) {
			for (int i = 0; i < allHashTags.length; i++) {
				String tag = allHashTags[i];
				if (tag != null && msg.contains(tag)) {
					msg = msg.replaceAll(tag, "");
				}
			}
		}

		// Messages over the limit keep the first visualTweetMaxSize chars plus an ellipsis: with
		// limit 30, a 31-char message becomes 30 chars and '…'.
		if (msg.length() >= visualTweetMaxSize + 1) {
			msg = msg.substring(0, visualTweetMaxSize);
			msg = msg+"…";
		}
		return msg;
	}

	private float calcWidth(String line, Paint paint) {
		return paint.measureText(line);
	}

	/**
	 * Same truncation for names; renderMessage uses 8 chars when a location shares the row and 14
	 * otherwise.
	 */
	private String trimName(String msg, int limit) {
		if (msg.length() >= limit+1) {
			msg = msg.substring(0, limit);
			msg = msg+"…";
		}
		return msg;
	}

	private String[] splitString(String text) {
		char[] chars = text.toCharArray();
		String[] pieces = new String[chars.length];
		for (int i = 0; i < pieces.length; i++) {
			pieces[i] = String.valueOf(chars[i]);
		}
		return pieces;
	}

	private void splitLineInto(Paint paint, String line, float limitWidth, List<String> dividedLines) {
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

	/**
	 * Shorter messages get larger text: with a 440 px field, up to 5 chars give 79.2, 6 to 8 give
	 * 64.8, 9 to 24 give 57.6 and longer ones 50.4.
	 */
	private float calcFontSize(int msgLength, float viewWidth) {
		float fontSize = 0 ;
		if(msgLength <= 5){
			fontSize = viewWidth * fontRatio;
		}else if(6 <= msgLength && msgLength <= 8){
			fontSize = viewWidth * fontRatio * 18/22.0f;
		}else if(9 <= msgLength && msgLength <= 24){
			fontSize = viewWidth * fontRatio * 16/22.0f;
		}else{
			fontSize = viewWidth* fontRatio * 14/22.0f;
		}
		return fontSize ;
	}

	private float calcMaxMessageWidth(Paint paint){
		float maxWidth = 0;
		for (int i = 0, lineSize = dividedLines.size(); i < lineSize; i++) {
			String line = dividedLines.get(i);
			float w = paint.measureText(line);
			if (w > maxWidth) {
				maxWidth = w;
			}
		}
		return maxWidth;
	}

	public void renderMessage(Canvas canvas, String utf8RawMsg, String name, String location,
			float offsetX, float offsetY, float viewWidth, float factorZ) {

		String msg = trimMessgae(CommonUtil.replaceSpecialChars(utf8RawMsg));
		canvas.save();
		canvas.setMatrix(identityMatrix);
		// Divided here because the identity matrix removes the view's zoom; the offsets are
		// divided the same way below.
		viewWidth = viewWidth / factorZ;

		//サイズ関係の設定（キャンバスの座標系で処理を行う）
		float messageBalloonWidth = 0.5F* viewWidth ;
		// The text area is the balloon width minus 30 px on each side; e.g. viewWidth 1000 at
		// factorZ 1 gives a 500 px balloon and a 440 px field.
		float messageFieldWidth = messageBalloonWidth - 2*MSG_PADDING_X ;

		dividedLines.clear();
		float fontSize = calcFontSize(msg.length(), messageFieldWidth);
		paint.setTextSize(fontSize);
		splitLineInto(paint, msg, messageFieldWidth, dividedLines);

		float lineAscent = fontSize * FONT_ASCENT_RATE;
		float lineSpanHeight = fontSize * FONT_SPAN_RATE;
		float messageHeight = lineSpanHeight * dividedLines.size() ;
		float messageBalloonBottomHeight = messageBalloonWidth* 0.36F ;
		// Height is a fixed bottom section of 0.36 × width for the name row, plus 1.4 font sizes
		// per line; two lines at 57.6 give 180 + 161.28 = 341.28.
		float messageBalloonHeight = messageBalloonBottomHeight+messageHeight;

		// Widest wrapped line; every line starts at the same left offset, so only the widest one
		// is exactly centred.
		float messageWidth = calcMaxMessageWidth(paint);
		//メッセージバルーンの中央寄せ幅をメッセージの幅より計算
		float rlPadding = (messageBalloonWidth - messageWidth) * 0.5f ;

		//キャンバス座標をカメラ座標に変換し表示座標の中心をさすようにする
		float messageBalloonBottomCenterCamx = ( offsetX/factorZ );
		float messageBalloonBottomCenterCamy = ( offsetY/factorZ );

		//表示座標での吹き出しの左上の位置を計算
		float messageBalloonTopLeftViewX = messageBalloonBottomCenterCamx - messageBalloonWidth/2.0F ;
		// The anchor is the balloon's bottom centre, so the balloon grows upward; y is not clamped
		// and can go above the view.
		float messageBalloonTopLeftViewY = messageBalloonBottomCenterCamy - messageBalloonHeight ;

		if(messageBalloonTopLeftViewX < 0){
			messageBalloonTopLeftViewX = 0 ;
		}
		if(messageBalloonTopLeftViewX + messageBalloonWidth > viewWidth){
			messageBalloonTopLeftViewX = viewWidth - messageBalloonWidth ;
		}

		Drawable balloonDrawable = context.getResources().getDrawable(R.drawable.baloon_visualize_body);
		// The cast needs the tail resource to be a bitmap, since its pixel size sets the tail's
		// bounds.
		BitmapDrawable balloonSignDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.baloon_visualize_tail);

		//メッセージバルーンの描画
		rect.set((int)messageBalloonTopLeftViewX, (int)messageBalloonTopLeftViewY, (int)(messageBalloonTopLeftViewX + messageBalloonWidth), (int)(messageBalloonTopLeftViewY + messageBalloonHeight));
		balloonDrawable.setBounds(rect);
		balloonDrawable.draw(canvas);

		//メッセージしっぽ部分の描画
		int balloonSignWidth = balloonSignDrawable.getBitmap().getWidth();
		int balloonSignHeight = balloonSignDrawable.getBitmap().getHeight();
		float messageBalloonSignLeft = messageBalloonBottomCenterCamx - 0.5F*balloonSignWidth;
		float messageBalloonSignTop = messageBalloonBottomCenterCamy - balloonSignHeight ;

		// Tail x is kept at least 50 px from the left edge, and is moved 50 px in from the right
		// edge once it would cross it, so it may not line up with the body's centre.
		if(messageBalloonSignLeft < TAIL_LIMIT_PADDING_X) messageBalloonSignLeft = TAIL_LIMIT_PADDING_X ;
		else if(messageBalloonSignLeft + balloonSignWidth > viewWidth){
			messageBalloonSignLeft = viewWidth - balloonSignWidth - TAIL_LIMIT_PADDING_X;
		}

		rect.set((int)messageBalloonSignLeft, (int)messageBalloonSignTop, (int)(messageBalloonSignLeft + balloonSignWidth), (int)(messageBalloonSignTop + balloonSignHeight));
		balloonSignDrawable.setBounds(rect);
		balloonSignDrawable.draw(canvas);

		//メッセージの描画
		paint.setColor(textColor);

		for (int i = 0; i < dividedLines.size(); i++) {
			//Canvasのy座標はテキストの左下座標を基準とするため文字のアセントを足す
			String dividedLine = dividedLines.get(i);
			// Line i's baseline lies 20 px plus 1.2 font sizes below the balloon top, then one
			// 1.4-font-size span further per line.
			canvas.drawText(dividedLine, messageBalloonTopLeftViewX + rlPadding, (messageBalloonTopLeftViewY + MSG_PADDING_Y) + lineAscent + (i * lineSpanHeight), paint);
		
		}

		float namefontSize = messageFieldWidth * nameFontRatio;
		float nameSpanHeight = namefontSize * 1.4F;
		paint.setTextSize(namefontSize);
		// Name row baseline: balloonHeight minus bottomHeight is the message height, so this sits
		// two name spans below the text area; a 440 px field gives name size 26.4 and an offset of
		// 73.92 px.
		float date_top = messageBalloonTopLeftViewY + messageBalloonHeight - messageBalloonBottomHeight + 2*nameSpanHeight;
		
		if (name != null) {
			String shownName = null ;
			if(location != null){
				shownName = trimName(name, 8);
			}else{
				shownName = trimName(name, 14);
			}
			// Name and location are placed at a fixed 40.5 px from the left and at centre plus 45
			// px, not scaled with the balloon.
			canvas.drawText(shownName, messageBalloonTopLeftViewX + 40.5F, date_top, paint);									
		}
		if(location != null) {
			 canvas.drawText(location, messageBalloonTopLeftViewX + messageBalloonWidth/2.0F + 45.0F, date_top, paint);
		}

		// Restores the matrix replaced by setMatrix, so later drawing on this canvas gets its
		// transform back.
		canvas.restore();

	}

}
