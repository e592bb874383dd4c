/*
 * Checked exception signalling missing authorization, created either bare or wrapping the
 * twitter4j TwitterException that revealed it.
 */
package jp.garnedex.exception;

import twitter4j.TwitterException;

/**
 * 認証されていない場合の例外クラス
 */
public class NotAuthorizedException extends Exception {

	private static final long serialVersionUID = 724337844121954465L;

	public NotAuthorizedException() {
		super();
	}

	public NotAuthorizedException(TwitterException e) {
		super(e);
	}

}
