/*
 * Reuses the home timeline fragment for mentions, with the same loading and caching. It fetches
 * from the mentions endpoint, caches under its own file name and reports mode 2, which makes the
 * load task clear badge 2.
 */
package jp.garnedex.twitter.fragment;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.TwitterException;

public class MentionFragment extends HomeTimelineFragment {
	public static final String STORE_FILENAME = "mention";

	/**
	 * Hides the parent's static factory, so calls through this class build a MentionFragment.
	 */
	public static HomeTimelineFragment newInstance() {
		return newMentionInstance();
	}

	public static MentionFragment newMentionInstance() {
		MentionFragment f = new MentionFragment();
		return f;
	}

	@Override
	protected ResponseList<twitter4j.Status> fetchStatuses(Paging paging) throws TwitterException {
		return this.twitter.getMentions(paging);
	}

	@Override
	protected String getStoreFilename() {
		return STORE_FILENAME;
	}

	@Override
	protected int getMode() {
		return 2;
	}
}
