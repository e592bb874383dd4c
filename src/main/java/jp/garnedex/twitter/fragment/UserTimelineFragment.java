/*
 * Shows one user's tweets by reusing the home timeline fragment and overriding its hooks. The
 * hooks report that this is not the home timeline, that the owner is `userId`, and that timeline
 * storage is off, and they fetch the user timeline. The relationship check is requested only until
 * `checkOwnerFollowed` has run once. That run records whether the timeline's user follows the
 * account user.
 */
package jp.garnedex.twitter.fragment;

import android.os.Bundle;

import jp.garnedex.util.Logger;

import twitter4j.Paging;
import twitter4j.Relationship;
import twitter4j.ResponseList;
import twitter4j.TwitterException;

public class UserTimelineFragment extends HomeTimelineFragment
{
	private static final String BUNDLE_USER_ID = "userId";
	
	/**
	 * Restored in `onCreate` from the saved state or the `newInstance` arguments.
	 */
	private long userId;
	private boolean ownerFollowed = false;
	/**
	 * Set after the first check, whatever its outcome, so `needRelationshipCheck` asks only once.
	 */
	private boolean alreadyFollowedCheck = false;
	
	public static UserTimelineFragment newInstance(long userId) {
		Bundle init = new Bundle();		
		init.putLong(BUNDLE_USER_ID, userId);
		
		UserTimelineFragment f = new UserTimelineFragment();		
		f.setArguments(init);
		
		return f;
	}
	
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		
		// The saved bundle is used when it holds the user id, otherwise the arguments from
		// newInstance. A missing key reads as 0.
		Bundle bundle = state != null && state.containsKey(BUNDLE_USER_ID) ? state : getArguments();
		userId = bundle.getLong(BUNDLE_USER_ID);
	}
	
	@Override
	protected boolean homeTimelineSetting() {
		return false;
	}
	
	@Override
	protected Long timelineOwnerId() {
		return userId;
	}
	
	@Override
	protected boolean ownerFollowed() {
		return ownerFollowed;
	}
	
	@Override
	protected boolean needRelationshipCheck() {
		return !alreadyFollowedCheck;
	}
	
	@Override
	protected void checkOwnerFollowed() throws TwitterException {
        Logger.d("call user timeline checkOwnerFollowed.");
		if (twitter != null){
            Relationship relation = twitter.showFriendship(user.uid, userId);
            Logger.d("call user timeline checkOwnerFollowed. " + (relation != null ? relation.isSourceFollowedByTarget() : "null"));
            ownerFollowed = relation.isSourceFollowedByTarget();
        }else {
            Logger.d("call user timeline checkOwnerFollowed. twitter null.");
            ownerFollowed = false;
        }
		// Set in both branches, so a missing client also ends further checks.
		alreadyFollowedCheck = true;
	}
	
	@Override
	protected ResponseList<twitter4j.Status> fetchStatuses(Paging paging)
			throws TwitterException {
		// Pages through `userId`'s timeline with the paging the base class supplies.
		return twitter.getUserTimeline(userId, paging);
	}
	
	@Override
	protected boolean isStoreEnabled() {
		return false;
	}
}
