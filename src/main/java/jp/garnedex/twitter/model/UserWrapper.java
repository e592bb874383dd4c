/*
 * Adapts a twitter4j User to the app's IUser interface by passing each getter through to the
 * wrapped object, and turns only the profile image address from a string into a URL.
 */
package jp.garnedex.twitter.model;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

import twitter4j.User;

/**
 * Twitter4jのUserのラッパークラスです。
 */
public class UserWrapper implements IUser, Serializable {

    private static final long serialVersionUID = 3794206391750581573L;

    /**
     * Every getter dereferences this field, so wrapping null makes each call throw
     * NullPointerException.
     */
    private User user = null;

    public UserWrapper(final User user) {
        this.user = user;
    }

    @Override
    public String getName() {
        return user.getName();
    }

    @Override
    public URL getProfileImageURL() {
        // twitter4j gives the URL as a String; a malformed one gives null.
        try {
            return new URL(user.getProfileImageURL());
        } catch (MalformedURLException e) {
            return null;
        }
    }

    @Override
    public long getId() {
        return user.getId();
    }

    @Override
    public int getFollowersCount() {
        return user.getFollowersCount();
    }

    @Override
    public int getFriendsCount() {
        return user.getFriendsCount();
    }

    @Override
    public String getScreenName() {
        return user.getScreenName();
    }
}
