/*
 * Adapts a twitter4j Status to IStatus by delegating most reads to it. The favorite and
 * retweeted-by-me flags are cached in nullable fields. The first read copies them from the Status,
 * and the setters overwrite the cache, so a local change is reported without altering the Status
 * itself.
 */
package jp.garnedex.twitter.model;

import java.io.Serializable;
import java.util.Date;

import twitter4j.Status;
import twitter4j.URLEntity;
import twitter4j.UserMentionEntity;

/**
 * Twitter4jのStatusのラッパークラスです。
 */
public class StatusWrapper implements IStatus, Serializable {

    private static final long serialVersionUID = -6597471850471571896L;

    private Status status = null;

    /**
     * Null means not yet read or set; once filled, the value no longer follows the wrapped Status.
     */
    private Boolean fav;

    private Boolean retweetedByMe;

    public StatusWrapper(final Status status) {
        this.status = status;
    }

    @Override
    public IUser getUser() {
        // Each call builds a new wrapper object rather than returning a shared one;
        // getRetweetedStatus does the same.
        return new UserWrapper(status.getUser());
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public Date getCreatedAt() {
        return status.getCreatedAt();
    }

    @Override
    public String getSource() {
        return status.getSource();
    }

    @Override
    public boolean isRetweet() {
        return status.isRetweet();
    }

    @Override
    public IStatus getRetweetedStatus() {
        return new StatusWrapper(status.getRetweetedStatus());
    }

    @Override
    public boolean isRetweetedByMe() {
        if (retweetedByMe == null) {
            retweetedByMe = status.isRetweetedByMe();
        }
        return retweetedByMe;
    }

    @Override
    public boolean isFavorited() {
        if (fav == null) {
            fav = status.isFavorited();
        }
        return fav;
    }

    @Override
    public long getId() {
        return status.getId();
    }

    @Override
    public UserMentionEntity[] getUserMentionEntities() {
        return status.getUserMentionEntities();
    }

    @Override
    public URLEntity[] getURLEntities() {
        return status.getURLEntities();
    }

    @Override
    public URLEntity[] getMediaEntities() {
        return status.getMediaEntities();
    }

    @Override
    public void setFavorite(boolean fav) {
        this.fav = fav;
    }

    @Override
    public void setRetweetedByMe(boolean retweeted) {
        this.retweetedByMe = retweeted;
    }

    @Override
    public String getText() {
        return status.getText();
    }

    @Override
    public boolean isCommentary() {
        return false;
    }

    @Override
    public int compareTo(IStatus another) {
        // Two wrapped statuses use the Status's own ordering with the operands swapped. Against a
        // commentary item, the creation dates are compared in the same reversed way that
        // CommentaryStatus uses.
        return another instanceof StatusWrapper ? another.getStatus().compareTo(this.status)
                : another.getCreatedAt().compareTo(this.getCreatedAt());
    }

}
