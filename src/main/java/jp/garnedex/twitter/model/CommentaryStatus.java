/*
 * Holds one commentary item (id, type, text, event id and a creation date parsed from a string)
 * behind the IStatus interface, so it can sit in the same lists as wrapped tweets. Members that
 * only have meaning for a Twitter status return null or false, and its favorite and retweet
 * setters keep nothing. isCommentary returns true so callers can tell the two kinds apart.
 * Equality and hashing use only the id, and compareTo sorts newest first.
 */
package jp.garnedex.twitter.model;

import java.io.Serializable;
import java.util.Date;

import jp.garnedex.util.CommonUtil;

import twitter4j.Status;
import twitter4j.URLEntity;
import twitter4j.UserMentionEntity;

/**
 * 速報のStatusのラッパークラスです。
 */
public class CommentaryStatus implements IStatus, Serializable {

    private static final long serialVersionUID = 8856747242033237454L;

    private Date createdAt;

    private long id;

    private int type;

    private String text;

    private int eventId;

    /**
     * A commentary item has no user, raw Status, source or entities, so callers must check
     * isCommentary or handle null before using these results.
     */
    @Override
    public jp.garnedex.twitter.model.IUser getUser() {
        return null;
    }

    @Override
    public Status getStatus() {
        return null;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    public String getSource() {
        return null;
    }

    @Override
    public boolean isRetweet() {
        return false;
    }

    @Override
    public IStatus getRetweetedStatus() {
        return null;
    }

    @Override
    public boolean isRetweetedByMe() {
        return false;
    }

    @Override
    public boolean isFavorited() {
        return false;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public UserMentionEntity[] getUserMentionEntities() {
        return null;
    }

    @Override
    public URLEntity[] getURLEntities() {
        return null;
    }

    @Override
    public URLEntity[] getMediaEntities() {
        return null;
    }

    /**
     * Favorite and retweet flags are not stored, so isFavorited and isRetweetedByMe stay false
     * after these calls.
     */
    @Override
    public void setFavorite(boolean fav) {
    }

    @Override
    public void setRetweetedByMe(boolean retweeted) {
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public boolean isCommentary() {
        return true;
    }

    public int getType() {
        return type;
    }

    /**
     * Takes the date as text and stores whatever CommonUtil.toDate returns for it.
     */
    public void setCreatedAt(final String dateStr) {
        this.createdAt = CommonUtil.toDate(dateStr);
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    @Override
    public boolean equals(Object o) {
        // Only the id decides equality, so two items with the same id but different text or type
        // are equal, which matches hashCode.
        if (o instanceof CommentaryStatus) {
            final CommentaryStatus s = (CommentaryStatus) o;
            return s.getId() == this.id;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(id).hashCode();
    }

    /**
     * Compares the other date against this one, reversing natural order: if this item is from
     * 10:00 and another is from 11:00, the result is positive, so sorting puts the newer item
     * first.
     */
    @Override
    public int compareTo(IStatus another) {
        return another.getCreatedAt().compareTo(this.createdAt);
    }

}
