/*
 * Common view of a timeline item, implemented both by a wrapper around a twitter4j Status and by a
 * commentary item. Extending Comparable lets mixed lists of both kinds be sorted together, and
 * Serializable lets items be serialized.
 */
package jp.garnedex.twitter.model;

import java.io.Serializable;
import java.util.Date;

import twitter4j.Status;
import twitter4j.URLEntity;
import twitter4j.UserMentionEntity;

public interface IStatus extends Comparable<IStatus>, Serializable {

    public Date getCreatedAt();

    public IUser getUser();

    public Status getStatus();

    public String getSource();

    public boolean isRetweet();

    public IStatus getRetweetedStatus();

    public boolean isRetweetedByMe();

    public boolean isFavorited();

    public long getId();

    public UserMentionEntity[] getUserMentionEntities();

    public URLEntity[] getURLEntities();

    public URLEntity[] getMediaEntities();

    public void setFavorite(boolean fav);

    public void setRetweetedByMe(boolean retweeted);

    public String getText();

    public boolean isCommentary();
}
