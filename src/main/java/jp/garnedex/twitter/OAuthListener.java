/*
 * Callback interface whose single method is handed a User object.
 */
package jp.garnedex.twitter;

import jp.garnedex.model.User;

public interface OAuthListener {
    public abstract void onAuthorized(User data);
}
