/*
 * Tracks the reveal animation of a commentary row. The row waits hidden until checkAnimStart is
 * called, then update adds elapsed milliseconds until 800 ms pass, and getAnimRate turns that time
 * into an eased 0–1 value. The state only moves forward, from INIT to RUNNING to FINISHED;
 * renderInfo separately holds the measured text layout.
 */
package jp.garnedex.visual.model;

import jp.garnedex.api2.data.response.GetTweetsRespData;

public class CommentaryModel {

	private static final int ANIM_DURATION_MILLIS = 800;
	private static final float OVERSHOOT_FACTOR = 2.5f;
	private enum AnimState {
		INIT, RUNNING, FINISHED
	}
	private AnimState animState = AnimState.INIT;
	private int animTime;
	
	public GetTweetsRespData.CommentaryData commentaryData;
	public CommentaryRenderInfo renderInfo;

	public CommentaryModel(GetTweetsRespData.CommentaryData commentaryData) {
		this.commentaryData = commentaryData;
	}
	
	public void setRenderInfo(CommentaryRenderInfo renderInfo) {
		this.renderInfo = renderInfo;
	}
	
	public void update(int dtMillis) {
		if (animState == AnimState.RUNNING) {
			animTime += dtMillis;
			// animTime may run past the duration, but FINISHED makes getAnimRate return exactly 1,
			// so the rate never exceeds 1.
			if (animTime >= ANIM_DURATION_MILLIS) {
				animState = AnimState.FINISHED;
			}
		}
	}

	private float overshootInterpolate(float x) {
		x -= 1.0f;
		return x * x * ((OVERSHOOT_FACTOR + 1) * x + OVERSHOOT_FACTOR) + 1.0f;
	}
	
	private float deaccelInterpolate(float x) {
		return 1.0f - (1.0f - x) * (1.0f - x);
	}
	
	public void checkAnimStart() {
		if (animState == AnimState.INIT) {
			animState = AnimState.RUNNING;
		}
	}
	
	public float getAnimRate() {
		float animRate;
		if (animState == AnimState.INIT) {
			animRate = 0;
		} else if (animState == AnimState.FINISHED) {
			animRate = 1.0f;
		} else {
			// This is an ease-out curve: at 400 ms the linear rate 0.5 becomes 1 - 0.5*0.5 = 0.75.
			float rate = (float) animTime / ANIM_DURATION_MILLIS;
			animRate = deaccelInterpolate(rate);
		}
		return animRate;
	}

	public boolean isShowing() {
		return animState != AnimState.INIT;
	}
}
