/*
 * Draws one avatar from a PlayerModel using a static renderer, centred in the view over a flat
 * background. It scales the avatar by scale times display density / 2. The model starts with an
 * empty AvatarData in the default animation pattern, and setAvatar swaps in real data. In the
 * layout editor it skips texture loading, pattern loading and rendering, so only the background is
 * drawn.
 */
package jp.garnedex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import jp.garnedex.api2.data.response.AvatarData;
import jp.garnedex.visual.anim.AnimPatternManager;
import jp.garnedex.visual.model.PlayerModel;
import jp.garnedex.visual.view.PlainTexPartsManager;
import jp.garnedex.visual.view.PlainVisualRenderer;

public class AvatarView extends View {

	// ユーザの座標、表示スケールサイズなど
	// アニメの描画領域の大きさはアバターの見てくれに即して固定(scaleが変化しても変えない)
	private static final float AVATAR_BOUND_WIDTH = 320.f / 4;
	/**
	 * 320x568 divided by 4 gives a logical box of 80x142 used to centre the avatar.
	 */
	private static final float AVATAR_BOUND_HEIGHT = 568.f / 4;
	
	/**
	 * User scale on top of density. Example: at density 2.0 this value is the final scale.
	 */
	private float scale = 2.0f;

	private Matrix m = new Matrix();
	private float[] values = new float[9];
	
	private PlainTexPartsManager texManager;
	private AnimPatternManager animPatternManager;
	private PlainVisualRenderer renderer;
	// TODO: レイアウト部と描画部を分けるべきか
	private PlayerModel playerModel;
	private int bgColor = Color.rgb(0xf2, 0xf2, 0xf2);

	public void setScale(float s) {
		scale = s;
		invalidate();
	}
	
	public void setBGColor(int r, int g, int b) {
		// The colour takes effect on the next draw; this method does not invalidate the view.
		bgColor = Color.rgb(r, g, b);
	}
	
	public AvatarView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// ロードはEditorだと動かないようなので
		// 注意して使う
		this.texManager = new PlainTexPartsManager(context);
		if (!isInEditMode()) {
			this.texManager.loadForStaticRendering(context);
		}
		
		this.animPatternManager = new AnimPatternManager();
		if (!isInEditMode()) {
			this.animPatternManager.loadAnimPatterns(context, true);
		}

		this.renderer = new PlainVisualRenderer(context, this.texManager, this.animPatternManager, 0, 0);
		
		AvatarData d = new AvatarData();
		this.playerModel = new PlayerModel(d, null);
		this.playerModel.setAnimPattern(this.animPatternManager.getDefaultAnimPattern(), true);
		// A zero-time update gets the model into its first frame before any draw.
		this.playerModel.update(0, animPatternManager);
	}

	/**
	 * 表示するアバターをセットします
	 * @param avatar
	 */
	public void setAvatar(AvatarData avatar) {
		// Only the avatar data changes, so the model keeps its current animation pattern.
		playerModel.avatar = avatar;
		invalidate();
	}
	
	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		
		Paint prop = new Paint();
		prop.setColor(bgColor);
		canvas.drawRect(0.f, 0.f, getWidth(), getHeight(), prop);
		float w = getWidth();
		float h = getHeight();
		canvas.save();
		
		Matrix current = canvas.getMatrix();
		current.getValues(values);
		
		final DisplayMetrics dm = getResources().getDisplayMetrics();
		// 密度2.0を基準にスケールを補正する
		float scaleDensity = dm.density / 2.f; 
		
		// 表示新エリアの中心を計算
		float realScale = scale * scaleDensity;
		// The scale is pre-applied on top of the canvas's current matrix so the view's own
		// translation is kept.
		m.set(current);
		m.preScale(realScale, realScale);
		canvas.setMatrix(m);
		float logicalScale = 1.0f;

		float logicalCenterPosX = (w / 2.f) / (realScale * logicalScale);
		float logicalCenterPosY = (h / 2.f) / (realScale * logicalScale);
		// Example: width 960 at realScale 3 puts the centre at logical 160, so the avatar's left
		// edge is at 160 - 40 = 120.
		float logicalAvatarPosX = logicalCenterPosX - (AVATAR_BOUND_WIDTH / 2.f);
		float logicalAvatarPosY = logicalCenterPosY - (AVATAR_BOUND_HEIGHT / 2.f);
		
		if (!isInEditMode()) {
			renderer.renderPlayerSub(canvas, prop, playerModel, logicalAvatarPosX, logicalAvatarPosY);
		}
		// Restores the matrix saved above, undoing setMatrix for later drawing.
		canvas.restore();
	}
}
