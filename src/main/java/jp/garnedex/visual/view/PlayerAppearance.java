/*
 * Animates one avatar dropping into its row, then switches it to its own animation and tweet.
 * startFalling builds a fresh PlayerModel, puts it at the row centre and lifts it by
 * renderingBaseHeight. The caller then feeds frame times to checkUpdate, which eases the lift back
 * toward zero over AVATAR_FALLING_TIME_MILLIS. Until startFalling runs, checkUpdate does nothing
 * and returns false.
 */
package jp.garnedex.visual.view;

import jp.garnedex.api2.data.response.AvatarData;
import jp.garnedex.visual.anim.AnimPattern;
import jp.garnedex.visual.model.PlayerModel;
import jp.garnedex.visual.model.PlayerRowModel;

public class PlayerAppearance {
	private static final int AVATAR_FALLING_TIME_MILLIS = 1000;

	public AvatarData avatar;
	public PlayerRowModel row;
	public AnimPattern defaultAnimPattern;
	public AnimPattern animPattern;
	public SelfTweetData tweet;
	public PlayerModel playerModel;
	/**
	 * Milliseconds spent in AVATAR_FALLING mode; startFalling resets it to 0.
	 */
	public int fallingTimeMillis = 0;
	
	private float renderingBaseHeight;
	public Mode mode;
	public enum Mode {
		FORCE_SCROLLING,
		AVATAR_FALLING;
	}
	
	public PlayerAppearance(AvatarData avatar, PlayerRowModel row,
			AnimPattern defaultAnimPattern, AnimPattern animPattern, SelfTweetData tweet, float renderingBaseHeight) {
		this.avatar = avatar;
		this.row = row;
		this.defaultAnimPattern = defaultAnimPattern;
		this.animPattern = animPattern;
		this.tweet = tweet;
		this.renderingBaseHeight = renderingBaseHeight;
		
		this.mode = Mode.FORCE_SCROLLING;
	}
	
	// from 0 upto 1, quadratic ease-out: 1 - (1 - x)^2
	private float deaccelInterpolate(final float x) {
		// Example: x = 0.5 gives 1 - 0.25 = 0.75, so three quarters of the distance is covered at
		// half the time.
		return 1.0f - (1.0f - x) * (1.0f - x);
	}
	
	/**
	 * Takes the elapsed frame time dT in milliseconds. Once the total reaches 1000 it returns
	 * true, and it does so on every later call.
	 */
	public boolean checkUpdate(int dT) {
		boolean ret = false;
		
		if (mode == Mode.AVATAR_FALLING) {
			fallingTimeMillis += dT;
			if (fallingTimeMillis >= AVATAR_FALLING_TIME_MILLIS) {
				playerModel.setAnimPattern(animPattern, false, 3);
				playerModel.startTweetShowing();
				ret = true;
			} else {
				float leftRate = (float)fallingTimeMillis / (float)AVATAR_FALLING_TIME_MILLIS;
				// Example: at 500 ms, leftRate is 0.5, ease-out is 0.75 and rate is 0.25, so the
				// shift is -0.25 of the base height, and the avatar is shown 25% of the height
				// above its resting place.
				float rate = 1.f - deaccelInterpolate(leftRate);
				playerModel.setShiftY(-rate * renderingBaseHeight);
			}
		}
		
		return ret;
	}
	
	public void startFalling() {
		this.mode = Mode.AVATAR_FALLING;
		this.fallingTimeMillis = 0;
		// A new model for each fall, starting in the default pattern and fully lifted by the base
		// height, so checkUpdate starts from the top.
		playerModel = new PlayerModel(avatar, null);
		playerModel.setSelfTweet(tweet);
		playerModel.setAnimPattern(defaultAnimPattern, true);
		playerModel.setShiftY(-this.renderingBaseHeight);
		row.setPlayerAtCenter(playerModel);
	}
}
