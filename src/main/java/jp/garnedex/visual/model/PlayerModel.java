/*
 * Drives one avatar on screen. Each update first advances its tweet bubble timer, then advances
 * the current animation pattern and writes the pose of eleven body parts, plus an optional
 * frame-image part, into PartsPosition objects that are allocated once and reused, which callers
 * read back after update. A pattern with a nonzero total time plays repeat times and then falls
 * back to the manager's default pattern. A pattern with zero total time idles until nextAnimTime
 * passes, then switches to the queued pattern if one was set, otherwise to a random normal one.
 */
package jp.garnedex.visual.model;

import java.util.Random;

import jp.garnedex.api2.data.response.AvatarData;
import jp.garnedex.api2.data.response.GetTweetsRespData;
import jp.garnedex.visual.anim.AnimParts;
import jp.garnedex.visual.anim.AnimPattern;
import jp.garnedex.visual.anim.AnimPatternManager;
import jp.garnedex.visual.anim.PartsPosition;
import jp.garnedex.visual.view.SelfTweetData;

public class PlayerModel {
	/**
	 * Upper bound for the random idle wait chosen when a default pattern is set: 0 to 19,999 ms.
	 */
	private static final int ANIM_CHANGE_DURATION = 20000;
	private static Random random = new Random();
	
	public AvatarData avatar;
	public GetTweetsRespData.TweetData tweet;
	
	private int posX;
	private AnimPattern animPattern, nextAnimPattern;
	private int animTime, nextAnimTime = 0;
	private boolean self = false;
	private PartsPosition[] partsPositions = new PartsPosition[11];
	private PartsPosition actionPartsPosition = new PartsPosition();
	private boolean visible = true;
	private float shiftY = 0;
	public SelfTweetData selfTweet;
	
	private static final int TWEET_SHOWING_DURATION = 5000;
	/**
	 * -1 means no bubble is shown; otherwise it holds the milliseconds the bubble has been shown.
	 */
	private int tweetShowingTime = -1;
	
	private int repeat = 1;
	

	public PlayerModel(AvatarData avatar, GetTweetsRespData.TweetData tweet) {
		super();
		this.avatar = avatar;
		this.tweet = tweet;
		
		for (int i = 0; i < partsPositions.length; i++) {
			partsPositions[i] = new PartsPosition();
		}
	}
	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}
	
	public void setShiftY(float shiftY) {
		this.shiftY = shiftY;
	}

	public float getShiftY() {
		return shiftY;
	}

	public boolean isShowingTweet() {
		return tweetShowingTime >= 0;
	}
	
	public void startTweetShowing() {
		// A bubble only starts when there is a tweet to show, either a received one or the
		// player's own.
		if (tweet != null || selfTweet != null) {
			tweetShowingTime = 0;
		}
	}
	
	public void stopTweetShowing() {
		tweetShowingTime = -1;
	}

	public void setPos(int posX) {
		this.posX = posX;
	}
	
	public int getPosX() {
		return posX;
	}
	
	/**
	 * Even slot positions count as back, so slots 0, 2 and 4 are back and slots 1, 3 and 5 are
	 * not.
	 */
	public boolean isBack() {
		return posX%2 == 0;
	}
	
	public void setAnimPattern(AnimPattern pattern, boolean isDefault) {
		setAnimPattern(pattern, isDefault, 1);
	}
	
	public void setAnimPattern(AnimPattern pattern, boolean isDefault, int repeat) {
		animPattern = pattern;
		this.repeat = repeat;
		animTime = 0;
		// Only a default pattern draws a fresh idle wait; a non-default one keeps the previous
		// nextAnimTime.
		if (isDefault) {
			nextAnimTime = random.nextInt(ANIM_CHANGE_DURATION);
		}
	}
	
	public void update(int dtMillis, AnimPatternManager animPatternManager) {
		// The bubble timer runs even when the player is hidden or has no pattern, so the bubble
		// still expires after 5000 ms.
		if (isShowingTweet()) {
			tweetShowingTime += dtMillis;
			if (tweetShowingTime > TWEET_SHOWING_DURATION) {
				tweetShowingTime = -1;
			}
		}
		
		// Returning here leaves the part positions from the last computed frame untouched.
		if (!visible || animPattern == null) {
			return;
		}
		
		int animPatternTotalTime = animPattern.getTotalTime();
		if (animPatternTotalTime != 0) {
			animTime += dtMillis;
			// For example, with a total time of 1000 and repeat 2, the pattern loops once, and on
			// the second overrun it is replaced by the default pattern.
			if (animTime > animPatternTotalTime) {
				animTime = 0;
				repeat--;
				
				if (repeat <= 0) {
					setAnimPattern(animPatternManager.getDefaultAnimPattern(), true);
				}
			}
		} else {
			// In the idle branch, animTime keeps growing until it passes the wait; setAnimPattern
			// then resets it to 0.
			animTime += dtMillis;
			if (animTime > nextAnimTime) {
				if (nextAnimPattern != null) {
					this.setAnimPattern(nextAnimPattern, false);
					nextAnimPattern = null;
				} else {
					AnimPattern pattern = animPatternManager.getRandomNormalAnimPattern();
					this.setAnimPattern(pattern, false);
				}
			}
		}
		
		for (int i=0; i<partsPositions.length; i++) {
			PartsPosition partsPosition = partsPositions[i];
			// Only part index 1 is computed with the second flag set.
			boolean isSecond = i == 1;
			animPattern.getAnimParts(i).calcPartsPosition(partsPosition, animTime, isSecond);
		}
		
		if (animPattern.frameAnimParts != null) {
			animPattern.frameAnimParts.calcPartsPosition(actionPartsPosition, animTime);
		} else {
			// -1 marks that this pattern has no frame image to draw.
			actionPartsPosition.frameImageIndex = -1;
		}
	}

	public AnimParts getAnimParts(int partsIndex) {
		if (animPattern != null) {
			return animPattern.getAnimParts(partsIndex);
		} else {
			return null;
		}
	}
	
	public PartsPosition getPartsPosition(int partsIndex) {
		return partsPositions[partsIndex];
	}
	
	public PartsPosition getActionPartsPosition() {
		return actionPartsPosition;
	}

	/**
	 * The switch to nextPattern happens through the idle branch of update, so it fires after
	 * delayMillis only while defaultPattern's total time is 0.
	 */
	public void setDelayedAnimPattern(AnimPattern nextPattern, AnimPattern defaultPattern, int delayMillis) {
		nextAnimPattern = nextPattern;
		nextAnimTime = delayMillis;
		
		animPattern = defaultPattern;
		animTime = 0;
	}
	
	public void setSelf() {
		this.self = true;
		
	}

	public boolean isSelf() {
		return this.self;
	}

	public void setSelfTweet(SelfTweetData selfTweet) {
		this.selfTweet = selfTweet;
	}

	public int getAnimPatternIndex() {
		return (animPattern != null)? animPattern.index:-1;
	}
}
