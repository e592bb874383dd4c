/*
 * Draws a vertically scrolling stage of player rows and commentary rows onto an Android Canvas in
 * a space 320 units wide, and turns drags, taps and injected avatar actions into changes to that
 * scene. render() is the per-frame entry: it captures the canvas size once, advances scrollPos by
 * elapsed time (auto scroll, forced scroll toward an appearing avatar, or none while a drag is
 * recent), derives the visible row range, then draws benches, advances the VisualModel and draws
 * commentary and player rows. Public methods lock on the VisualModel given to setVisualModel, so
 * it must be set before any of them run. scrollPos, topRow, bottomRow, scale and playerAppearance
 * are shared between the frame loop and the input methods.
 */
package jp.garnedex.visual.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Date;

import jp.garnedex.api2.data.response.AvatarData;
import jp.garnedex.api2.data.response.GetTweetsRespData;
import jp.garnedex.util.CommonUtil;
import jp.garnedex.visual.anim.AnimParts;
import jp.garnedex.visual.anim.AnimPattern;
import jp.garnedex.visual.anim.AnimPatternManager;
import jp.garnedex.visual.anim.PartsPosition;
import jp.garnedex.visual.model.CommentaryModel;
import jp.garnedex.visual.model.CommentaryRenderInfo;
import jp.garnedex.visual.model.PlayerModel;
import jp.garnedex.visual.model.PlayerRowModel;
import jp.garnedex.visual.model.VisualModel;

public class PlainVisualRenderer {
	/**
	 * Fractions of the font size; the balloon text layout uses the same ascent value, and the sum
	 * of the two (1.164), as literal numbers.
	 */
	private static final float FONT_ASCENT_RATE = 0.928f;
	private static final float FONT_DESCENT_RATE = 0.236f;
	// 横幅を320とした相対座標で描画するための基準幅
	public static final float RENDERING_BASE_WIDTH = 320f;
	
	// プレイヤーの位置
	
	private static final float PLAYER_POSITION_OFFSET_X_EVEN = -20;
	private static final float PLAYER_POSITION_OFFSET_X_ODD = 5f;
	/**
	 * Players are drawn 70 units above their row's top edge, so figures stand on the bench drawn
	 * for that row.
	 */
	private static final float PLAYER_POSITION_OFFSET_Y = -70;
	/**
	 * Horizontal distance between player columns: a player at getPosX() 3 is shifted 150 units
	 * right of the row offset.
	 */
	private static final float PLAYER_POSITION_SPAN_X = 50f;
	/**
	 * Height of one row in base units; row i's top is at i * 80 - scrollPos.
	 */
	private static final float PLAYER_POSITION_SPAN_Y = 80f;
	
	/**
	 * Hit box relative to a player's origin: x from 15 to 65 and y from 20 to 120, both bounds
	 * exclusive.
	 */
	private static final float PLAYER_CHECK_OFFSET_X = 15f;
	private static final float PLAYER_CHECK_OFFSET_Y = 20f;
	private static final float PLAYER_CHECK_WIDTH = 50f;
	private static final float PLAYER_CHECK_HEIGHT = 100f;
	
	/**
	 * Auto-scroll speed in units per second for each data row still below bottomRow; 7 such rows
	 * give 70 units/s.
	 */
	private static final float SCROLL_SPEED_PER_ROW = 10f;
	private static final float SCROLL_SPEED_LIMIT = 200f; // すごく並んでもこの速度以上にはスクロールしない。(1段分の高さ（PLAYER_POSITION_SPAN_Y）が80ピクセルなので、2.5段/秒以上に加速しない)
	/**
	 * Applied to every part bitmap before the anchor shift, so anchors are in scaled pixels.
	 */
	private static final float IMAGE_SCALE = 0.75f;
	
	public static final int SCROLL_STOPPED_DURATION_MILLIS = 2000; // タップなどでスクロールを介入してから自動走行が再開されるまでの時間(ミリ秒)
	private static final float EXTRA_ROWS_FOR_COMMENTARY = 3; // 実況を描画するタイミングの調整用。画面内に見える段数+何段分先までバルーンやパネルを描画するか。
	private static final int EXTRA_ROWS_FOR_TWEETS = 5; // つぶやきを描画するタイミングの調整用。画面内に見える段数+何段分先までつぶやきを描画するか。
	
	/**
	 * Holds the rows and also serves as the lock for every public method.
	 */
	private VisualModel visualModel;
	/**
	 * Non-null while an avatar appearance runs; it disables both auto scroll and drag scrolling.
	 */
	private PlayerAppearance playerAppearance;
	private MessageBalloonRenderer messageRenderer;
	private PlainTexPartsManager texPartsManager;
	private AnimPatternManager animPatternManager;

	/**
	 * -1 makes the next render use a zero time step.
	 */
	private long lastUpdateTime = -1;
	private Paint paint = new Paint();
	
	/**
	 * Row range derived from scrollPos on each frame; loops treat both ends as inclusive.
	 */
	private int topRow;
	private int bottomRow;
	
	/**
	 * Scroll offset in base units; growing values move the view toward higher row indices.
	 */
	private float scrollPos = 0;
	private float scrollSpeed = SCROLL_SPEED_PER_ROW;
	
	/**
	 * Stay -1 until the first render; then scale = 320 / width converts device pixels to base
	 * units (width 1080 gives about 0.296) and renderingBaseHeight = height * scale.
	 */
	private int width = -1;
	private int height = -1;
	private float renderingBaseHeight = 0;
	private float scale = 1.0f;
	
	/**
	 * Scratch objects reused by the draw helpers; each helper sets them before use, so their
	 * contents are not kept between calls.
	 */
	private Matrix matrix = new Matrix();
	private Rect rect0 = new Rect();
	private Rect rect1 = new Rect();
	
	/**
	 * Time of the last drag; auto scroll waits SCROLL_STOPPED_DURATION_MILLIS after it.
	 */
	private long lastScrollControlledTime = -1;
	private long lastTweetUpdateTime = -1;
	
	private CommentaryRenderCalculator commentaryRenderCalculator = new CommentaryRenderCalculator();
	
	/**
	 * Forced scrolling ends when the target lies within ±10 units, and otherwise moves at no less
	 * than 80 units/s.
	 */
	private static final float FORCE_SCROLL_THRESHOLD = 10;
	private static final float MIN_FORCE_SCROLL_SPEED = 80;
	
	/**
	 * Each player in a wave starts this many milliseconds after the previous one.
	 */
	private static final int WAVE_INTERVAL_PER_PLAYER_MILLIS = 100;
	
	private static final int TWEET_SHOWING_UPDATE_INTERVAL_MILLIS = 1000;
	
	/**
	 * Only the balloon renderer is built here; setVisualModel must follow before any locking
	 * method is called.
	 */
	public PlainVisualRenderer(Context context, PlainTexPartsManager texPartsManager,
			AnimPatternManager animPatternManager, int eventId, int visualTweetMaxSize) {
		this.messageRenderer = new MessageBalloonRenderer(context, eventId, visualTweetMaxSize);
		this.texPartsManager = texPartsManager;
		this.animPatternManager = animPatternManager;
	}

	/**
	 * Returns to the top; topRow and bottomRow are recomputed from scrollPos again at the next
	 * render.
	 */
	public void reset() {
		synchronized (visualModel){
			topRow = 0;
			bottomRow = 0;
			scrollPos = 0;
		}
	}
	
	/**
	 * Reads the row at the bottom of the screen; null when the model holds no row at that index.
	 */
	public Date getNewestTweetDate(){
		synchronized (visualModel){
			PlayerRowModel row = visualModel.getRow(bottomRow);
			if(row == null){
				return null;
			}
			return row.getTopTweetDate();
		}
	}
	/**
	 * PAST is returned only when a drag pushes scrollPos against the top limit; all other drag
	 * results are NONE.
	 */
	public enum ScrollType {
		NONE,
		PAST
	}
	
	/**
	 * Compares the row count with the rows one screen spans: base height 480 gives 480/80 + 1 = 7
	 * rows needed.
	 */
	private boolean hasEnoghRowsForScreen() {
		int rowSize = visualModel.getRowSize();
		int shownRowSize = (int) (renderingBaseHeight/PLAYER_POSITION_SPAN_Y) + 1;
		return rowSize >= shownRowSize;
	}
	
	/**
	 * shiftY is in device pixels and is scaled to base units; a positive shift lowers scrollPos.
	 * Limits run from topRowIndex * 80 to (bottomRowIndex + 2) * 80 - renderingBaseHeight, e.g.
	 * rows up to 9 and height 480 give a bottom limit of 400.
	 */
	public ScrollType shiftScroll(float shiftY) {
		synchronized (visualModel){
			if(playerAppearance != null){
				// プレイヤー動作中のスクロール介入は受け付けない
				return ScrollType.NONE;
			}
			
			// Recorded even when the drag ends up clamped, so auto scroll pauses anyway.
			lastScrollControlledTime = System.currentTimeMillis();
			
			float topScrollPos = visualModel.getTopRowIndex() * PLAYER_POSITION_SPAN_Y;
			float bottomScrollPos = (visualModel.getBottomRowIndex()+2) * PLAYER_POSITION_SPAN_Y - renderingBaseHeight;
			// With fewer rows than fit on screen the bottom limit would lie above the top one; it
			// is pinned to the top.
			if(bottomScrollPos < topScrollPos){
				bottomScrollPos = topScrollPos;
			}
			
			scrollPos -= scale * shiftY;
			if(scrollPos < topScrollPos){
				scrollPos = topScrollPos;
				return ScrollType.PAST;
			} else if (scrollPos > bottomScrollPos) {
				scrollPos = bottomScrollPos;
				return ScrollType.NONE;
			} else {
				return ScrollType.NONE;
			}
		}
	}

	public void setVisualModel(VisualModel visualModel) {
		this.visualModel = visualModel;
	}
	
	/**
	 * Builds the part transform in order: scale by 0.75, move the anchor to the origin, rotate,
	 * then move to the animated position plus the player origin. Changing this order changes the
	 * pivot of rotation.
	 */
	private void renderPlayerPartsSub(Canvas canvas, Paint paint, float rx, float ry, PlainTexParts parts, AnimParts animParts, PartsPosition partsPosition) {
		if(parts == null){
			return;
		}
		
		if(partsPosition.isVisible()){
			matrix.setScale(IMAGE_SCALE, IMAGE_SCALE);
			
			matrix.postTranslate(-animParts.anchorX, -animParts.anchorY);
			// Angle is stored in radians; π/2 becomes 90 degrees here.
			matrix.postRotate(partsPosition.angle / (float)Math.PI * 180);
			matrix.postTranslate(partsPosition.x + rx, partsPosition.y + ry);
			
			if(parts.bitmap != null){
				canvas.drawBitmap(parts.bitmap, matrix, paint);
			}
		}
	}
	
	/**
	 * The bitmap depends on part type, variant and the frame's imageChange flag, while position
	 * and anchor come from the player's animation at the given part index.
	 */
	private void renderPlayerParts(Canvas canvas, Paint paint, PlayerModel playerModel,
			int partsType, int offcet, int index, float rx, float ry) {
		PartsPosition partsPosition = playerModel.getPartsPosition(index);
		PlainTexParts parts = texPartsManager.getTexParts(partsType, offcet, partsPosition.imageChange);
		AnimParts animParts = playerModel.getAnimParts(index);
		renderPlayerPartsSub(canvas, paint, rx, ry, parts, animParts, partsPosition);
	}
	
	/**
	 * The action item ignores animated x and y and is drawn at a fixed offset of (-26, -10) from
	 * the player origin; it is skipped with no frame image or alpha below 10.
	 */
	private void renderActionPlayerParts(Canvas canvas, Paint paint, PlayerModel playerModel, float rx, float ry) {
		PartsPosition partsPosition = playerModel.getActionPartsPosition();
		if(partsPosition.frameImageIndex < 0
			|| partsPosition.alpha < 10){
			return;
		}
		PlainTexParts parts = texPartsManager.getActionItemTexParts(partsPosition.frameImageIndex);
		
		matrix.setScale(IMAGE_SCALE, IMAGE_SCALE);
		matrix.postTranslate(rx-18f-8f,ry-5f-5f);
		
		if(parts.bitmap != null){
			canvas.drawBitmap(parts.bitmap, matrix, paint);
		}
	}
	
	/**
	 * A received tweet takes precedence over the player's own tweet; the balloon is anchored 25
	 * right and 40 down from the player origin.
	 */
	private void renderBalloon(Canvas canvas, PlayerModel playerModel, float px, float py) {
		
		GetTweetsRespData.TweetData tweet = playerModel.tweet;
		
		SelfTweetData selfTweet = playerModel.selfTweet;

		String tweetText = null;
		String userName = null;
		String location = null;
		
		if(tweet != null){
			tweetText = tweet.getText();
			userName = tweet.getName();
			location = tweet.location;
		} else if(selfTweet != null){
			tweetText = selfTweet.text;
			userName = selfTweet.name;
			location = selfTweet.location;
		}
			
		if(tweetText != null){
			px += 25f;
			py += 40f;
			messageRenderer.renderMessage(canvas, tweetText, userName, location, px, py, RENDERING_BASE_WIDTH, scale);
		}
	}
	
	/**
	 * Parts are drawn back to front, each covering the ones before: back hair and hand item only
	 * when the managers report one, then arms, feet, body, head, accessory and the action item.
	 * The hand item variant is its pattern id plus 1.
	 */
	public void renderPlayerSub(Canvas canvas, Paint paint, PlayerModel playerModel, float rx, float ry) {
		AvatarData avatar = playerModel.avatar;
		
		int back_hear = texPartsManager.getBackHearPartsId(avatar.face, avatar.accessory);
		if(back_hear >= 0){
			renderPlayerParts(canvas, paint, playerModel, PlainTexPartsManager.TYPE_HAIR_BACK, back_hear, AnimPattern.PARTS_BACK_HAIR, rx, ry);
		}
		
		int animPatternIndex = playerModel.getAnimPatternIndex();
		int handItemPatternId = animPatternManager.getHandItemId(animPatternIndex);
		if(handItemPatternId >= 0){
			renderPlayerParts(canvas, paint, playerModel, PlainTexPartsManager.TYPE_HAND_ITEM, 1 + handItemPatternId, AnimPattern.PARTS_HAND_ITEM, rx, ry);
		}
		
		renderPlayerParts(canvas, paint, playerModel, PlainTexPartsManager.TYPE_LEFT_UPPER_ARM, avatar.arm, AnimPattern.PARTS_LEFT_UPPER_ARM, rx, ry);
		renderPlayerParts(canvas, paint, playerModel, PlainTexPartsManager.TYPE_LEFT_UNDER_ARM, 0, AnimPattern.PARTS_LEFT_UNDER_ARM, rx, ry);
		
		renderPlayerParts(canvas, paint, playerModel, PlainTexPartsManager.TYPE_RIGHT_UPPER_ARM, avatar.arm, AnimPattern.PARTS_RIGHT_UPPER_ARM, rx, ry);
		renderPlayerParts(canvas, paint, playerModel, PlainTexPartsManager.TYPE_RIGHT_UNDER_ARM, 0, AnimPattern.PARTS_RIGHT_UNDER_ARM, rx, ry);
		
		renderPlayerParts(canvas, paint, playerModel, PlainTexPartsManager.TYPE_UNDER_FOOT, avatar.shoe, AnimPattern.PARTS_UNDER_FOOT, rx, ry);
		renderPlayerParts(canvas, paint, playerModel, PlainTexPartsManager.TYPE_UPPER_FOOT, avatar.leg, AnimPattern.PARTS_UPPER_FOOT, rx, ry);
		
		renderPlayerParts(canvas, paint, playerModel, PlainTexPartsManager.TYPE_BODY, avatar.body, AnimPattern.PARTS_BODY, rx, ry);
		renderPlayerParts(canvas, paint, playerModel, PlainTexPartsManager.TYPE_HEAD, avatar.face, AnimPattern.PARTS_HEAD, rx, ry);
		renderPlayerParts(canvas, paint, playerModel, PlainTexPartsManager.TYPE_ITEM, avatar.accessory, AnimPattern.PARTS_ITEM, rx, ry);
		renderActionPlayerParts(canvas, paint, playerModel, rx, ry);
	}
	
	/**
	 * With onlyTweets set, the body is skipped but a balloon still draws, so balloons from rows
	 * just below the screen can rise into view.
	 */
	private void renderPlayer(Canvas canvas, Paint paint, PlayerModel playerModel, float px, float py, boolean onlyTweets) {
		int pos = playerModel.getPosX();
		px += pos * PLAYER_POSITION_SPAN_X;
		if(!onlyTweets){
			renderPlayerSub(canvas, paint, playerModel, px, py);
		}
		if(playerModel.isShowingTweet()){
			renderBalloon(canvas, playerModel, px, py);
		}
	}

	/**
	 * scrollPos 100 puts row 3 at 3 * 80 - 100 = 140.
	 */
	private float calcRowScrollPos(int rowIndex){
		return -scrollPos + rowIndex * PLAYER_POSITION_SPAN_Y;
	}
	
	private String getLimitedLengthString(String text, int maxLength){
		if(text.length() > maxLength){
			text = text.substring(0, maxLength);
		}
		return text;
	}
	
	// 実況テキストを描画
	private void drawTextInCommentaryPanelRect(float px, float py, float width, float height,
			Canvas canvas, Paint paint, String text, boolean pNameCommentary,
			CommentaryModel commentaryModel){
		// Layout is computed only when the commentary has no cached render info, and is then
		// stored on the model; later frames reuse it whatever box size they pass.
		paint.setColor(Color.BLACK);
		
		if(commentaryModel.renderInfo == null){
			// Text is cut to 130 characters before layout.
			text = getLimitedLengthString(text, 130);
			CommentaryRenderInfo renderInfo =
					commentaryRenderCalculator.calculate(width, height, text);
			commentaryModel.setRenderInfo(renderInfo);
		}
		CommentaryRenderInfo renderInfo = commentaryModel.renderInfo;
		
		if(renderInfo != null){
			// Centers the laid-out block in the box; line i's baseline sits at top + ascent + i *
			// lineSpan.
			py += (height - renderInfo.renderHeight)*0.5F;
			px += (width - renderInfo.renderWidth)*0.5F;
			
			paint.setTextSize(renderInfo.fontSize);
			
			String lines[] = renderInfo.lines;
			
			float ascent = renderInfo.lineAscent;
			float lineSpan = renderInfo.lineSpanHeight;
			
			for(int i = 0; i < lines.length; i++){
				String line = lines[i];
				canvas.drawText(line, px, py + ascent + i * lineSpan, paint);
			}
		}
	}

	// バルーン内に実況テキストを1行または2行で描画
	private void drawTextInCommentaryBalloonRect(float px, float py, float width, float height,
			Canvas canvas, Paint paint, String text) {
		paint.setColor(Color.BLACK);
		float fontHeight;

		// At most 12 characters are drawn: up to 5 fit one line at 20% of the width, 6 fit one
		// line at 16%, and 7 to 12 split into 6 characters plus the rest.
		text = getLimitedLengthString(text, 12);
		
		final boolean oneLine;

		if(text.length()<=5){
			fontHeight = width * 0.20f;
			oneLine = true;
		} else {
			fontHeight = width * 0.16f;
			if(text.length()<=6){
				oneLine = true;
			} else {
				oneLine = false;
			}
		}
		paint.setTextSize(fontHeight);

		// Ascent and line span use the font rates: width 100 and 8 characters give font 16, span
		// 18.6 and padding 3.7.
		float charHeight = 0.928f * fontHeight;
		float charSpan = fontHeight * 1.164f;
		
		if(oneLine){
			
			float textWidth = paint.measureText(text);
			float px2 = px + (width - textWidth)*0.5F;
			float py2 = py+height/2-charSpan/2+charHeight;
			
			canvas.drawText(text, px2, py2, paint);
		} else {
			// Two-line text is left-aligned, unlike the centered single line.
			String line1 = text.substring(0, 6);
			String line2 = text.substring(6, text.length());
			float paddingHeight = charSpan*0.2f;
			float py2 = py+height/2-charSpan+charHeight-paddingHeight;
			float py3 = py+height/2+charHeight+paddingHeight;
			
			canvas.drawText(line1, px, py2, paint);
			canvas.drawText(line2, px, py3, paint);
		}
	}

	// 画像内の矩形(left, top, w, h)を描画先の矩形に合わせて変換し、その中にテキストを描画する
	private void drawTextInRectInRectForBalloon(Rect rect, int width,
			int height, int left, int top, int w, int h, Canvas canvas,
			Paint paint, String text) {
		// Maps a sub-rectangle given in bitmap pixels onto rect proportionally (left 43 of a
		// 300-wide bitmap lands 14.3% across), then switches the canvas to identity so text is
		// drawn in device pixels; restore brings back the base-unit matrix.
		canvas.save();
		float bodyWidth = (rect.right - rect.left);
		float bodyHeight = (rect.bottom - rect.top);
		float ratioLeft = left / (float) width;
		float ratioTop = top / (float) height;
		float ratioWidth = w / (float) width;
		float ratioHeight = h / (float) height;
		float px = rect.left + ratioLeft * bodyWidth;
		float py = rect.top + ratioTop * bodyHeight;
		float wid = ratioWidth * bodyWidth;
		float hei = ratioHeight * bodyHeight;

		matrix.reset();
		canvas.setMatrix(matrix);
		
		// Base units divided by scale give device pixels.
		float invScale = 1.0f / scale;
		px *= invScale;
		py *= invScale;
		wid *= invScale;
		hei *= invScale;
		
		drawTextInCommentaryBalloonRect(px, py, wid, hei, canvas, paint, CommonUtil.replaceSpecialChars(text));

		canvas.restore();
	}

	private void drawTextInRectInRectForPanel(Rect rect, float orgRectHeight, int width,
			int height, int left, int top, int w, int h, Canvas canvas,
			Paint paint, String text, boolean pNameCommentary,
			CommentaryModel commentaryModel) {
		// The clip is set in base units before the matrix reset, so text stays inside the partly
		// revealed panel.
		canvas.save();
		canvas.clipRect(rect);
		float bodyWidth = (rect.right - rect.left);
		// Vertical ratios use the full panel height rather than the revealed height, so text keeps
		// its place while the panel grows.
		float bodyHeight = orgRectHeight;
		float ratioLeft = left / (float) width;
		float ratioTop = top / (float) height;
		float ratioWidth = w / (float) width;
		float ratioHeight = h / (float) height;
		float px = rect.left + ratioLeft * bodyWidth;
		float py = rect.top + ratioTop * bodyHeight;
		float wid = ratioWidth * bodyWidth;
		float hei = ratioHeight * bodyHeight;

		matrix.reset();
		canvas.setMatrix(matrix);
		
		float invScale = 1.0f / scale;
		px *= invScale;
		py *= invScale;
		wid *= invScale;
		hei *= invScale;
		
		drawTextInCommentaryPanelRect(px, py, wid, hei, canvas, paint, text, pNameCommentary, commentaryModel);

		canvas.restore();
	}

	private void renderCommentary(Canvas canvas, Paint paint, PlayerRowModel row) {
		// py is the bottom edge of the commentary row; the panel is drawn upward from it.
		float py = calcRowScrollPos(row.rowIndex) + PLAYER_POSITION_SPAN_Y;
		CommentaryModel commentaryModel = row.commentary;
		
		// The reveal animation starts once that edge has risen above 80% of the screen height.
		if(py < renderingBaseHeight * 0.8F){
			commentaryModel.checkAnimStart();
		}

		float animRate;
		boolean daichan = false;
		// daichan stays true only for normal-bench commentary, letting its balloon show regardless
		// of isShowing.
		if(texPartsManager.isNormalBenchCommentary(commentaryModel.commentaryData)){
			// 通常ベンチ扱いの実況はアニメーションせず、常にバルーンを表示する
			animRate = 1f;
			daichan = true;
		} else {
			animRate = commentaryModel.getAnimRate();
		}
		
		GetTweetsRespData.CommentaryData commentary = commentaryModel.commentaryData;
		PlainTexParts commentaryTexParts = texPartsManager.getCommentaryTexParts(commentary);

		if(commentaryTexParts == null || commentaryTexParts.bitmap == null){
			return;
		}

		Bitmap bitmap = commentaryTexParts.bitmap;
		float width = bitmap.getWidth();
		float height = bitmap.getHeight();
		// This local scale shadows the field: it maps panel bitmap pixels to the 320 base width.
		float scale = RENDERING_BASE_WIDTH / width;
		
		// Only the top part of the bitmap is revealed: a 640×400 bitmap at animRate 0.5 shows 200
		// pixels, drawn 100 units tall.
		int shownHeight = (int)(height*animRate);
		rect0.set(0, 0, (int)(width), shownHeight);
		
		float drawHeight = RENDERING_BASE_WIDTH * shownHeight / width;
		float shownHeightOrg = RENDERING_BASE_WIDTH * height / width;
		rect1.set(0, (int)(py-drawHeight), (int)RENDERING_BASE_WIDTH, (int)py);
		canvas.drawBitmap(commentaryTexParts.bitmap, rect0, rect1, paint);

		int balloonType = texPartsManager.getCommentaryBalloonPosType(commentary);
		
		if(balloonType != PlainTexPartsManager.COM_BALLOON_NONE){
			if(commentary.hasText()){
				if(commentaryModel.isShowing() || daichan){
					
					PlainTexParts balloonTexParts = texPartsManager.getCommentaryBalloonTexParts(balloonType);
					if(balloonTexParts != null){
						bitmap = balloonTexParts.bitmap;
						width = bitmap.getWidth();
						height = bitmap.getHeight();
						
						int balloonRenderWidth = (int)(width*scale);
						int balloonRenderHeight = (int)(height*scale);
						
						// UP centers the balloon above the panel with 30% of it overlapping; RIGHT
						// and LEFT inset it by 20% of its width and center it near the panel's
						// middle.
						if(balloonType == PlainTexPartsManager.COM_BALLOON_UP) {
							int left = (int)(RENDERING_BASE_WIDTH*0.5f - balloonRenderWidth*0.5F);
							int top = (int)(py - drawHeight - balloonRenderHeight*0.7f);
							rect1.set(left, top, left+balloonRenderWidth, top+balloonRenderHeight);
						} else if(balloonType == PlainTexPartsManager.COM_BALLOON_RIGHT) {
							int left = (int)(RENDERING_BASE_WIDTH*1f - balloonRenderWidth*1.2f);
							int top = (int)(py - drawHeight*0.5f - balloonRenderHeight*0.4f);
							rect1.set(left, top, left+balloonRenderWidth, top+balloonRenderHeight);
						} else if(balloonType == PlainTexPartsManager.COM_BALLOON_LEFT) {
							int left = (int)(RENDERING_BASE_WIDTH*0.0f + balloonRenderWidth*0.2f);
							int top = (int)(py - drawHeight*0.5f - balloonRenderHeight*0.4f);
							rect1.set(left, top, left+balloonRenderWidth, top+balloonRenderHeight);
						}
						canvas.drawBitmap(bitmap, null, rect1, paint);
						// Text area inside the balloon image, in that image's pixels.
						drawTextInRectInRectForBalloon(rect1,
								(int) width, (int) height, 43, 19, 160, 78,
								canvas, paint, commentary.text);
					} else {
						// Without a balloon bitmap the text goes inside the panel, and width and
						// height here are still the panel bitmap's; types other than the two
						// INSIDE ones leave a zero-size area.
						int left = 0;
						int top = 0;
						int w = 0;
						int h = 0;
						if(balloonType == PlainTexPartsManager.COM_BALLOON_INSIDE_SMALL){
							left = 128;
							top = 20;
							w = 282;
							h = 107;
						} else if(balloonType == PlainTexPartsManager.COM_BALLOON_INSIDE_LARGE){
								left = 128;
								top = 20;
								w = 282;
								h = 154;
						}
						drawTextInRectInRectForPanel(rect1, shownHeightOrg,
								(int) width, (int) height, left, top, w, h,
								canvas, paint, commentary.text,
								balloonType == PlainTexPartsManager.COM_BALLOON_INSIDE_LARGE,
								commentaryModel);
					}
				}
			}
		}
	}
	
	/**
	 * The bench bitmap is stretched over the whole 320×80 row.
	 */
	private void renderBench(Canvas canvas, Paint paint, final int rowIndex) {
		float py = calcRowScrollPos(rowIndex);
		
		PlainTexParts stageCommentaryBenchTexParts = texPartsManager.getStageTexParts(PlainTexPartsManager.STAGE_PARTS_BENCH);
		Bitmap bitmap = stageCommentaryBenchTexParts.bitmap;
		
		if(bitmap != null){
			rect0.set(0, (int)py, (int)RENDERING_BASE_WIDTH, (int)(py+80));
			canvas.drawBitmap(bitmap, null, rect0, null);
			
			PlayerRowModel row = visualModel.getRow(rowIndex);
			if(row != null){
				if(row.isCommentary()){
					// Commentary rows other than normal-bench ones get the lower half of the row
					// filled black; paint is left in FILL style.
					if(!texPartsManager.isNormalBenchCommentary(row.commentary.commentaryData)){
						paint.setColor(Color.BLACK);
						paint.setStyle(Paint.Style.FILL);
						rect0.set(0, (int)(py+40), (int)RENDERING_BASE_WIDTH, (int)(py+80));
						canvas.drawRect(rect0, paint);
					}
				}
			}
		}
	}

	/**
	 * Draws in device pixels under an identity matrix, so sizes come from width and base units are
	 * divided by scale.
	 */
	private void renderNoMoreTweets(Canvas canvas, Paint paint, final int rowIndex) {
		canvas.save();
		
		matrix.reset();
		canvas.setMatrix(matrix);
		float invScale = 1.0f / scale;
		
		float py = calcRowScrollPos(rowIndex);
		
		PlainTexParts stageNoMoreTweetsBgTexParts = texPartsManager.getStageTexParts(PlainTexPartsManager.STAGE_PARTS_NOMORE_TWEET_BG);
		Bitmap bitmap = stageNoMoreTweetsBgTexParts.bitmap;
		
		if(bitmap != null){
			// The background spans the full canvas width and one extra pixel above and below the
			// row's rounded edges.
			rect0.set(0, (int)(py*invScale)-1, width, (int)((py+80)*invScale)+1);
			canvas.drawBitmap(bitmap, null, rect0, null);
			
			PlainTexParts stageNoMoreTweetsTextTexParts = texPartsManager.getStageTexParts(PlainTexPartsManager.STAGE_PARTS_NOMORE_TWEET_TEXT);
			bitmap = stageNoMoreTweetsTextTexParts.bitmap;
			if(bitmap != null){
				int bitmapWidth = bitmap.getWidth();
				int bitmapHeight = bitmap.getHeight();
				
				// The text image is 80% of the canvas width, keeps its aspect ratio and is
				// centered in the row.
				float renderedWidth = width * 0.80f;
				float renderedHeight = bitmapHeight  * renderedWidth / (float)bitmapWidth;
				float renderingX = (width - renderedWidth) * 0.5f;
				float renderingY = ((float)80*invScale - renderedHeight) * 0.5f;
				
				rect0.set((int)(renderingX), (int)((py*invScale)+renderingY),
						(int)(renderingX + renderedWidth), (int)((py*invScale)+renderingY + renderedHeight));
				
				// Filtering is turned on for this scaled draw only and then switched off on the
				// shared paint.
				paint.setFilterBitmap(true);
				canvas.drawBitmap(bitmap, null, rect0, paint);
				paint.setFilterBitmap(false);
			}
		}
		canvas.restore();
	}

	private void renderPlayerRow(Canvas canvas, Paint paint, PlayerRowModel row,
			boolean tweetsOnlyView) {
		// Back players are drawn before front ones so front figures overlap them.
		float py = calcRowScrollPos(row.rowIndex) + PLAYER_POSITION_OFFSET_Y;
		
		for(PlayerModel p : row.players){
			float px = calcOffsetX(row.rowIndex);
			if(p.isBack()){
				float y = py + p.getShiftY();
				renderPlayer(canvas, paint, p, px, y, tweetsOnlyView);
			}
		}
		for(PlayerModel p : row.players){
			float px = calcOffsetX(row.rowIndex);
			if(!p.isBack()){
				float y = py + p.getShiftY();
				renderPlayer(canvas, paint, p, px, y, tweetsOnlyView);
			}
		}
	}
	
	/**
	 * Even rows shift left by 20 and odd rows right by 5, giving a staggered layout.
	 */
	private float calcOffsetX(int rowIndex){
		
		float ofx = 0;
		if(rowIndex % 2 == 0){
			ofx = PLAYER_POSITION_OFFSET_X_EVEN;
		} else {
			ofx = PLAYER_POSITION_OFFSET_X_ODD;
		}
		
		return ofx;
	}

	/**
	 * Draws benches from topRow to one row past bottomRow; the row after the last data row becomes
	 * the end panel only when the data fills a screen.
	 */
	private void renderStage(Canvas canvas, Paint paint) {
		
		int lastRowIndex = visualModel.getBottomRowIndex();
		
		for(int i = topRow; i <= bottomRow+1; i++){
			if(i != lastRowIndex+1){
				renderBench(canvas, paint, i);
			} else {
				
				if(hasEnoghRowsForScreen()){
					renderNoMoreTweets(canvas, paint, i);
				} else {
					renderBench(canvas, paint, i);
				}
			}
		}
	}
	
	/**
	 * At most once per second, one random player in the visible rows starts showing a tweet.
	 */
	private void updateTweetShowing(long updateTime){
		if(lastTweetUpdateTime < 0 ||
				updateTime - lastTweetUpdateTime > TWEET_SHOWING_UPDATE_INTERVAL_MILLIS){
			PlayerModel ramdomPlayer = visualModel.findRandomPlayerInRowRange(topRow, bottomRow);
			if(ramdomPlayer != null){
				ramdomPlayer.startTweetShowing();
			}
			
			lastTweetUpdateTime = updateTime;
		}
	}

	/**
	 * scrollPos 250 at base height 480 gives topRow 3 and bottomRow 3 + 7 = 10; floor keeps
	 * negative offsets on the right row.
	 */
	private void updateTopAndBottomRow() {
		topRow = (int) Math.floor(scrollPos / PLAYER_POSITION_SPAN_Y);
		int shownRowSize = (int) (renderingBaseHeight/PLAYER_POSITION_SPAN_Y) + 1;
		bottomRow = topRow + shownRowSize;
	}
	
	/**
	 * Speed grows with the data rows left below the screen: last row 30 and bottomRow 10 give 200,
	 * the cap. It is 0 with no data or once bottomRow passes the last row.
	 */
	private void updateScrollSpeed(){
		// スクロール速度コントロール
		PlayerRowModel lastRow = visualModel.getLastRow();
		if(lastRow == null){
			// データを一切受け取っていない場合
			scrollSpeed = 0;
		} else {
			if(bottomRow > lastRow.rowIndex){
				scrollSpeed = 0;
			} else {
				int rowDiff = lastRow.rowIndex - bottomRow;
				scrollSpeed = rowDiff * SCROLL_SPEED_PER_ROW;
				if(scrollSpeed > SCROLL_SPEED_LIMIT){
					scrollSpeed = SCROLL_SPEED_LIMIT;
				}
			}
		}
	}
	
	/**
	 * タイムスタンプを初期化し、次回のレンダリングで前回からの経過時間を加算させない
	 */
	public void clearLastUpdateTime() {
		synchronized (visualModel){
			lastUpdateTime  = -1;
		}
	}

	/**
	 * Size and scale are captured only while width or height is still -1, so later canvas size
	 * changes are not picked up.
	 */
	public void render(Canvas canvas) {
		synchronized (visualModel){
			
			if(width < 0 || height < 0){
				width = canvas.getWidth();
				height = canvas.getHeight();
				scale = RENDERING_BASE_WIDTH / width;
				renderingBaseHeight = height * scale;
			}
			
			canvas.save();
			paint.setAntiAlias(true);
			
			// Scaling by 1/scale lets all later drawing use base units: 320 units span the full
			// pixel width.
			float inverseScale = 1f/scale;
			matrix.setScale(inverseScale, inverseScale);
			canvas.setMatrix(matrix);

			if (visualModel != null) {
				
				long updateTime = System.currentTimeMillis();
				if(lastUpdateTime == -1){
					lastUpdateTime = updateTime;
				}
				// Elapsed milliseconds since the previous frame; 0 on the first frame after a
				// clear.
				int dt = (int)(updateTime - lastUpdateTime);
				lastUpdateTime = updateTime;

				if(playerAppearance == null){
					// プレイヤー登場中以外のみ自動でスクロールする
					if(lastScrollControlledTime == -1 || updateTime - lastScrollControlledTime > SCROLL_STOPPED_DURATION_MILLIS){
						scrollPos += scrollSpeed * dt * 0.001F;
					}
				} else {
					if(playerAppearance.mode == PlayerAppearance.Mode.FORCE_SCROLLING){
						
						processForceScroll(dt);
					} else {
						// The appearance reports when it has finished, which frees scrolling
						// again.
						boolean ended = playerAppearance.checkUpdate(dt);
						
						if(ended){
							playerAppearance = null;
						}
					}
				}

				// The row range must follow the new scrollPos before speed, drawing and the model
				// update use it.
				updateTopAndBottomRow();
				
				updateScrollSpeed();
				
				// The stage is drawn first so every row sits on top of it.
				renderStage(canvas, paint);
				
				visualModel.update(dt, topRow, bottomRow);
				
				updateTweetShowing(updateTime);
				
				// Walks up to 5 rows past bottomRow; commentary is drawn up to 3 rows past it, and
				// player rows below bottomRow draw balloons only.
				for(int i = topRow; i <= bottomRow+EXTRA_ROWS_FOR_TWEETS; i++){
					PlayerRowModel row = visualModel.getRow(i);
					if(row == null){
						continue;
					}
					
					if(row.isCommentary()){
						if(i <= bottomRow+EXTRA_ROWS_FOR_COMMENTARY){
							renderCommentary(canvas, paint, row);
						}
					} else {
						boolean tweetsOnlyView = i > bottomRow;
						renderPlayerRow(canvas, paint, row, tweetsOnlyView);
					}
				}
				
				canvas.restore();
			}
		}
	}

	private void processForceScroll(int dt) {
		// Both positions share scrollPos, so force is (rowIndex + 2 - bottomRow) * 80: row 12 with
		// bottomRow 10 gives 320 units/s. Scrolling continues until bottomRow reaches rowIndex +
		// 2, then falling begins.
		float posY = calcRowScrollPos(playerAppearance.row.rowIndex+2);
		float scrollTopY = calcRowScrollPos(bottomRow);
		float force = posY - scrollTopY;
		if(force < FORCE_SCROLL_THRESHOLD && force > -FORCE_SCROLL_THRESHOLD){
			playerAppearance.startFalling();
		} else {
			float k = 1f;
			scrollSpeed = k * force;
			// Speed magnitude is raised to at least 80 so the last stretch does not crawl;
			// updateScrollSpeed overwrites it later in the frame, so it is recomputed each time.
			if(scrollSpeed <= 0 && scrollSpeed > -MIN_FORCE_SCROLL_SPEED){
				scrollSpeed = -MIN_FORCE_SCROLL_SPEED;
			} else if(scrollSpeed >= 0 && scrollSpeed < MIN_FORCE_SCROLL_SPEED){
				scrollSpeed = MIN_FORCE_SCROLL_SPEED;
			}
			scrollPos += scrollSpeed * dt * 0.001F;
		}
	}
	
	/**
	 * Player 2 in an even row spans x from 95 to 145 relative to the row.
	 */
	private boolean checkPlayerHit(PlayerModel playerModel, float offsetX, float offsetY, float px, float py) {
		int pos = playerModel.getPosX();
		float tx = pos * PLAYER_POSITION_SPAN_X + offsetX + PLAYER_CHECK_OFFSET_X;
		float ty = offsetY + PLAYER_CHECK_OFFSET_Y;
		final boolean hit = (tx < px && px < tx + PLAYER_CHECK_WIDTH &&
				ty < py && py < ty + PLAYER_CHECK_HEIGHT);
		return hit;
	}

	/**
	 * Touch pixels are converted to base units; rows are scanned from the bottom up and front
	 * players before back, the reverse of draw order, so the figure drawn on top wins.
	 */
	private PlayerModel getPlayerAt(float touchX, float touchY) {
		touchX = touchX * scale;
		touchY = touchY * scale;

		for(int rowIndex = bottomRow; rowIndex >= topRow; rowIndex--){
			PlayerRowModel row = visualModel.getRow(rowIndex);
			if(row == null){
				continue;
			}
			
			float py = calcRowScrollPos(row.rowIndex) + PLAYER_POSITION_OFFSET_Y;
			float offsetX = calcOffsetX(row.rowIndex);
			
			boolean hit = false;
			
			// 手前側のプレイヤーを先に判定する
			for(PlayerModel p : row.players){
				if(!p.isBack()){
					hit = checkPlayerHit(p, offsetX, py, touchX, touchY);
					if(hit){
						return p;
					}
				}
			}

			// 奥側のプレイヤーを判定する
			for(PlayerModel p : row.players){
				if(p.isBack()){
					hit = checkPlayerHit(p, offsetX, py, touchX, touchY);
					if(hit){
						return p;
					}
				}
			}
		}
		
		return null;
	}

	/**
	 * Plays a random self-tweet animation on the tapped player and shows its tweet; returns false
	 * when nothing was hit.
	 */
	public boolean showTweetForPlayerAt(float px, float py) {
		synchronized (visualModel){
			PlayerModel playerModel = getPlayerAt(px, py);
			if(playerModel != null){
				// アニメーション取得
				int animPatternIndex = animPatternManager.getRandomAnimPatternForSelfTweet();
				AnimPattern animPattern = animPatternManager.getAnimPattern(animPatternIndex);
				
				playerModel.setAnimPattern(animPattern, false);
				playerModel.startTweetShowing();
				
				return true;
			}
			return false;
		}
	}

	/**
	 * 画面内のプレイヤーに順番に遅延させて大波のアニメーションを設定する
	 * @return 大波の所要時間
	 */
	public int startWave() {
		// Every player in visible non-commentary rows gets the wave pattern, delayed 100 ms per
		// preceding player and returning to the default pattern; 18 players give a total of 1800
		// ms.
		AnimPattern setByDaiHa = animPatternManager.getAnimPattern(AnimPatternManager.ANIM_WAVE);
		AnimPattern defaultPattern = animPatternManager.getDefaultAnimPattern();
		int cellIndex = 0;
		synchronized (visualModel){
			for(int i = topRow; i <= bottomRow; i++){
				PlayerRowModel row = visualModel.getRow(i);
				
				if(row != null && !row.isCommentary()){
					for(PlayerModel p : row.players){
						int delay = cellIndex * WAVE_INTERVAL_PER_PLAYER_MILLIS;
						p.setDelayedAnimPattern(setByDaiHa, defaultPattern, delay);
						cellIndex++;
					}
				}
			}
			
			return cellIndex * WAVE_INTERVAL_PER_PLAYER_MILLIS;
		}
	}
	
	/**
	 * Clears balloons in a margin of 5 rows beyond each screen edge; callers hold the model lock.
	 */
	private void clearAllTweets() {
		for(int i = topRow-5; i <= bottomRow+5; i++){
			PlayerRowModel row = visualModel.getRow(i);
			
			if(row != null){
				row.clearAllTweets();
			}
		}
	}
	
	/**
	 * Tweets are cleared first even when no row is found; then the avatar is placed two rows below
	 * the screen, capped at two rows before the last, e.g. bottomRow 10 and last index 11 give row
	 * 9.
	 */
	private void showPlayerAvatar(SelfTweetData selfTweetData, int actionId, AvatarData avatarData) {

		AnimPattern animPattern = animPatternManager.getAnimPattern(actionId);
		
		synchronized (visualModel){
			// 周囲の吹き出しを消してからアバター要素を作る
			clearAllTweets();
			
			// 画面下端の2段先の行に表示(最終行の2段手前まで)
			int rowIndex = 2 + bottomRow;
			if(rowIndex >= visualModel.getBottomRowIndex()-2){
				rowIndex = visualModel.getBottomRowIndex()-2;
			}
			
			PlayerRowModel row = visualModel.getRow(rowIndex);
			if(row != null){
				playerAppearance = new PlayerAppearance(avatarData, row, 
						animPatternManager.getDefaultAnimPattern(), animPattern,
						selfTweetData, renderingBaseHeight);
			}
		}
	}
	
	/**
	 * Shows the avatar performing the given action with no tweet.
	 */
	public void setPlayerAction(int actionId, AvatarData avatarData){
		showPlayerAvatar(null, actionId, avatarData);
	}

	/**
	 * Shows the avatar with its own tweet and a randomly chosen self-tweet animation.
	 */
	public void setPlayerTweet(SelfTweetData selfTweetData, AvatarData avatarData) {
		int actionId = animPatternManager.getRandomAnimPatternForSelfTweet();
		showPlayerAvatar(selfTweetData, actionId, avatarData);
	}
}
