/*
 * Read-only view of a user's name, screen name, id, profile image URL, and follower and friend
 * counts.
 */
package jp.garnedex.twitter.model;

import java.io.Serializable;
import java.net.URL;

/**
 * Userのラッパークラスです。
 */

public interface IUser extends Serializable {

    public String getName();

    public URL getProfileImageURL();

    public long getId();

    public int getFollowersCount();

    public int getFriendsCount();

    public String getScreenName();
}
