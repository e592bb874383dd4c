/*
 * Holds a signed-in user's Twitter identity, profile, owned badges, point total, avatar and OAuth
 * access token, and is Serializable so it can be passed or stored as a whole. Both Twitter client
 * getters build a fresh twitter4j configuration from the app's consumer key and secret in string
 * resources plus this user's token and secret, so token and tokenSecret must be set before either
 * is called. Badge ownership relies on Badge equality by id, and getBadgeIds turns the set into
 * the plain id array that Badge's next-badge hint consumes.
 */
package jp.garnedex.model;

import android.content.Context;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import jp.garnedex.R;
import jp.garnedex.api2.data.response.AvatarData;

import twitter4j.AsyncTwitter;
import twitter4j.AsyncTwitterFactory;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

public class User implements Serializable {

    private static final long serialVersionUID = -1765167387829896460L;

    public long uid;
    public String screenName;
    public String location;
    public boolean gender;
    /**
     * Badge equality is by id, so adding the same id twice keeps one entry, and iteration order is
     * not defined.
     */
    public Set<Badge> badges = new HashSet<Badge>();

    /**
     * Only changed through setPoint and addPoint; addPoint adds without bounds, so negative
     * amounts lower the total.
     */
    private int point;

    public AvatarData avatar;

    public String token;
    public String tokenSecret;

    public Twitter getTwitterClient(Context context) {
        ConfigurationBuilder confbuilder = this.buildConfiguration(context);

        return new TwitterFactory(confbuilder.build()).getInstance();
    }

    public AsyncTwitter getAsyncTwitterClient(Context context) {
        ConfigurationBuilder confbuilder = this.buildConfiguration(context);

        return new AsyncTwitterFactory(confbuilder.build()).getInstance();
    }

    /**
     * Each call makes a new builder, so the sync and async clients never share configuration
     * objects.
     */
    private ConfigurationBuilder buildConfiguration(Context context) {
        ConfigurationBuilder confbuilder = new ConfigurationBuilder();
        confbuilder.setOAuthConsumerKey(context.getString(R.string.twitter_consumer_key))
            .setOAuthConsumerSecret(context.getString(R.string.twitter_consumer_secret))
            .setOAuthAccessToken(this.token)
            .setOAuthAccessTokenSecret(this.tokenSecret);

        return confbuilder;
    }

    @Override
    public String toString(){
        StringBuilder s = new StringBuilder("User(");
        s.append("uid='").append(this.uid).append("', ");
        s.append("screenName='").append(this.screenName).append("', ");
        s.append("gender='").append(this.gender).append("', ");
        s.append("point='").append(this.point).append("', ");
        s.append("badges='").append(this.badges.size()).append("個所有'");
        s.append(")");
        return s.toString();
    }

    /** ポイントを増加させる。 */
    public void addPoint(int pointToAdd) {
        this.point += pointToAdd;
    }

    /** 指定したバッジを所有しているかどうかを調べる。 */
    public boolean hasBadge(int badgeId) {
        // Wrapping the id in a Badge throws IllegalArgumentException for ids outside 1..16 instead
        // of returning false.
        return this.hasBadge(new Badge(badgeId));
    }

    /** 指定したバッジを所有しているかどうかを調べる。 */
    public boolean hasBadge(Badge badge) {
        return this.badges.contains(badge);
    }

    /** 所有しているバッジのID配列を取得する。 */
    public int[] getBadgeIds() {
        // The array is sized from the set before the loop fills it, so it ends exactly full, with
        // order following HashSet iteration.
        int[] badgeIds = new int[this.badges.size()];
        int index = 0;
        for (Badge b: this.badges) {
            badgeIds[index++] = b.getId();
        }
        return badgeIds;
    }

    /** ポイント数を設定する。 */
    public void setPoint(int point) {
        this.point = point;
    }

    /** ポイント数を取得する。 */
    public int getPoint() {
        return this.point;
    }

    /** 性別を取得する。 */
    public String getGender() {
        // True maps to M and false to F.
        return this.gender ? "M" : "F";
    }
}
