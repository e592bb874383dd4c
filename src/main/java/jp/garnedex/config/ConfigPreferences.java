/*
 * Stores the app configuration sent by the server in the private SharedPreferences file "config"
 * and reads it back through typed getters. populateConfig flattens an AppConfig into flat keys and
 * commits them all at once, so it must run before the getters can return server values. Until then
 * most getters fall back to hard-coded defaults, while getAPIUrl, getAPI2Url, getUrl and
 * getMaxLength throw IllegalArgumentException. Callers pass the public key constants to those
 * lookup methods; the private keys are read only through dedicated getters. Every instance opens
 * the same named file, so all instances see the same stored data.
 */
package jp.garnedex.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import jp.garnedex.api2.data.AppConfig;

public class ConfigPreferences {

    /**
     * Dotted key names follow the AppConfig group a value is copied from, for example api.oauth
     * holds config.api.oauth and update.title holds config.update.title.
     */
    private static final String DEBUG = "debug";
    private static final String API_HOST = "apiHost";
    private static final String API2_HOST = "api2Host";
    private static final String API2_STATIC = "api2Static";
    /**
     * The api.* and api2.* keys are resolved by getAPIUrl or getAPI2Url; the method called, not
     * the key prefix, decides which host is prepended.
     */
    public static final String API_OAUTH = "api.oauth";
    public static final String API_VALIDATE_UPLOAD = "api.validateUpload";
    public static final String API_UPLOAD_MOVIE = "api.uploadMovie";
    public static final String API_USER_INFO = "api.userInfo";
    public static final String API_POST_AREA = "api.postArea";
    public static final String API_ALBUMS = "api.albums";
    public static final String API_ALBUM_PHOTOS = "api.albumPhotos";
    public static final String API_NGWORD_CHECK = "api.ngwordCheck";
    public static final String API_REGISTER_MESSAGE = "api.registerMessage";
    public static final String API_UPDATE_WITH_MEDIA = "api.updateWithMedia";
    public static final String API_ENTRY_MESSAGE_COUNT = "api.entryMessageCount";
    public static final String API_SHOW_ENTRY_MESSAGES = "api.showEntryMessages";
    public static final String API_SHARE_MESSAGE = "api.shareMessage";
    public static final String API_POST_LOGOUT = "api2.postLogout";
    public static final String API_EVENT_SCHEDULES = "api2.eventschedules";
    public static final String API_PLAYERS = "api2.players";
    public static final String API_POST_USER = "api2.postUser";
    public static final String API_GET_USER_INFO = "api2.getUserInfo";
    public static final String API_POST_USER_INFO = "api2.postUserInfo";
    public static final String API_POST_POINT = "api2.postPoint";
    public static final String API_GET_COMMENTARIES = "api2.getCommentaries";
    public static final String API_GET_TWEETS_FOR_VISUAL_MODE = "api2.getTweetsForVisualMode";
    public static final String API_GET_TWEETS_FOR_TEXT_MODE = "api2.getTweetsForTextMode";
    public static final String API_POST_ACTION_RESULT = "api2.postActionResult";
    public static final String API_POST_USER_INFO_MODIF = "api2.postUserInfoModify";
    public static final String API_GET_PLAYER_LIST_VERSION = "api2.getPlayerListVersion";
    public static final String API_TV_PROGRAMS = "api2.tvprograms";
    public static final String API_GET_TV_PROGRAMS_VERSION = "api2.getTVProgramsVersion";
    public static final String API_GET_EVENT_SCHEDULE = "api2.getEventSchedule";
    public static final String API_GET_RESULTS = "api2.getResults";
    public static final String API_GET_FRIENDS_NOT_USING_APP = "api2.getFriendsNotUsingApp";
    public static final String API_GET_KAOMOJI_LIST = "api2.getKaomojiList";
    public static final String API_POST_DEVICE = "api2.postDevice";
    public static final String API_POST_DEVICE_MODIFY = "api2.postDeviceModify";
    public static final String API_POST_NOTIFY = "api2.postNotify";
    /**
     * Filled from config.api2 although the key has no api2. prefix; like every key, the host it
     * gets depends only on which URL method resolves it.
     */
    public static final String API_GET_SCORE = "getScore";
    public static final String API_GET_MEDAL_WINNERS = "getMedalWinners";
    /**
     * Read only through the update getters below; UPDATE_LATEST_VERSION is an int, UPDATE_FORCE a
     * boolean, the rest strings.
     */
    private static final String UPDATE_FORCE = "update.force";
    private static final String UPDATE_MESSAGE = "update.message";
    private static final String UPDATE_LATEST_VERSION = "update.latestVersion";
    private static final String UPDATE_TITLE = "update.title";
    private static final String UPDATE_APP_URL = "update.appURL";

    /**
     * Read through getUrl, which returns the stored value unchanged with no host prepended.
     */
    public static final String URL_MOVIE_LIST = "link.movie_list_url";
    public static final String URL_ABOUT = "link.about_url";
    public static final String URL_CHALLENGE_HELP = "link.challengeHelp";
    public static final String URL_CHALLENGE_DATA = "link.challengeData";
    public static final String URL_OFFICIAL = "link.official_url";
    public static final String URL_DOWNLOAD_MUSIC = "link.download_music_url";
    public static final String URL_NEWS_DATA = "link.newsData";
    public static final String URL_PLAYERS_MASSAGE_DATA = "link.playersMessage";
    public static final String URL_MESSAGE_LIST = "link.message_list_url";
    public static final String URL_PLAYERS = "link.players_url";
    public static final String URL_MOVIE_1 = "link.movie_1_url";
    public static final String URL_MOVIE_2 = "link.movie_2_url";
    public static final String URL_MOVIE_3 = "link.movie_3_url";
    public static final String URL_MOVIE_4 = "link.movie_4_url";
    public static final String URL_MOVIE_INSTRUCTION = "link.movie_instruction_url";

    /**
     * Event links are stored under this prefix plus a zero-based index, e.g. event.link.0,
     * event.link.1.
     */
    private static final String EVENT_LINK_PREFIX = "event.link.";
    private static final String HAS_NEWS = "hasNews";

    /**
     * The event alarm time arrives as one string but is stored as separate hour and minute ints by
     * populateConfig.
     */
    private static final String TIME_MATCH_ALARM = "time.matchAlarm";
    private static final String TIME_TV_PROGRAM_ALARM = "time.tvProgramAlarm";
    private static final String TIME_EVENT_ALARM_TIME_HOUR = "time.eventAlarmTimeHour";
    private static final String TIME_EVENT_ALARM_TIME_MIN = "time.eventAlarmTimeMin";

    /**
     * Holds comma-separated groups of space-separated hashtags, one group per event id, as parsed
     * by the two hashtag getters.
     */
    private static final String CHEER_TWEET_SUFFIX = "cheerTweetSuffix";

    private static final String INVITATION_TWEET = "invitationTweet";

    /**
     * Read through getMaxLength, which treats a missing entry as an error.
     */
    public static final String MAX_LENGTH_SHARE_COMMENT_TWITTER = "max_length.share_comment_twitter";
    public static final String MAX_LENGTH_SHARE_COMMENT_FACEBOOK = "max_length.share_comment_facebook";
    public static final String MAX_LENGTH_VISUAL_TWEET = "max_length.visual_tweet";

    /**
     * Read through getUpdateIntervalHour; values come from config.updateIntervalHour and default
     * to 4 when absent.
     */
    public static final String UPDATE_INTERVAL_SCHEDULE = "updateInterval.schedule";
    public static final String UPDATE_INTERVAL_PLAYERS = "updateInterval.players";
    public static final String UPDATE_INTERVAL_PLAYER_MESSAGES = "updateInterval.playerMessages";
    public static final String UPDATE_INTERVAL_CONFIG = "updateInterval.config";

    private static final String DOCOMO_BANNER_IMG_SRC = "docomoBanner.src";
    private static final String DOCOMO_BANNER_LINK_URL = "docomoBanner.link";

    private static final String CHALLENGE_ENABLED = "challengeEnabled";

    public static final String ANNOUCE_TWEET_USER_REGISTRATION_ALERT = "annouceTweet.userRegistration.alert";
    public static final String ANNOUCE_TWEET_USER_REGISTRATION_TWEET = "annouceTweet.userRegistration.tweet";
    public static final String ANNOUCE_TWEET_CHEER_ACTION_TWEET = "annouceTweet.cheerAction.tweet";
    public static final String ANNOUCE_TWEET_CHEER_TWEET_ALERT = "annouceTweet.cheerTweet.alert";
    public static final String ANNOUCE_TWEET_CHEER_TWEET_TWEET = "annouceTweet.cheerTweet.tweet";
    public static final String ANNOUCE_TWEET_WIN_BADGE_ALERT = "annouceTweet.winBadge.alert";
    public static final String ANNOUCE_TWEET_WIN_BADGE_TWEET = "annouceTweet.winBadge.tweet";
    public static final String ANNOUCE_TWEET_PROGRAM_ALARM_ALERT = "annouceTweet.programAlarm.alert";
    public static final String ANNOUCE_TWEET_PROGRAM_ALARM_TWEET = "annouceTweet.programAlarm.tweet";

    /**
     * Default share texts; their getters return an empty string when absent.
     */
    private static final String SHARE_DEFAULT_MESSAGE_TWITTER = "tweet.twitter";
    private static final String SHARE_DEFAULT_MESSAGE_FACEBOOK = "tweet.facebook";

    /**
     * Backing store for every getter; populateConfig and isDrawingInstructionDisplayed are the
     * only methods here that write to it.
     */
    private SharedPreferences prefs;

    public ConfigPreferences(Context context) {
        // MODE_PRIVATE keeps the file to this app; the shared name "config" is what ties every
        // instance to the same data.
        prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public void populateConfig(AppConfig config) {
        // All puts are staged in this one editor and nothing persists until commit at the end, so
        // an exception partway through, such as from parsing eventAlarmTime, leaves the previously
        // stored config intact.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(DEBUG, config.debug);
        // SharedPreferences.Editor treats putting a null string as removing the key, so a null
        // AppConfig field makes the matching getUrl or API lookup throw later rather than return
        // null.
        editor.putString(API_HOST, config.apiHost);
        editor.putString(API2_HOST, config.api2Host);
        editor.putString(API2_STATIC, config.api2Static);
        editor.putBoolean(HAS_NEWS, config.hasNews);
        editor.putString(API_HOST, config.apiHost);
        editor.putString(API_OAUTH, config.api.oauth);
        editor.putString(API_VALIDATE_UPLOAD, config.api.validateUpload);
        editor.putString(API_UPLOAD_MOVIE, config.api.uploadMovie);
        editor.putString(API_USER_INFO, config.api.userInfo);
        editor.putString(API_POST_AREA, config.api.postArea);
        editor.putString(API_ALBUMS, config.api.albums);
        editor.putString(API_ALBUM_PHOTOS, config.api.albumPhotos);
        editor.putString(API_NGWORD_CHECK, config.api.ngwordCheck);
        editor.putString(API_REGISTER_MESSAGE, config.api.registerMessage);
        editor.putString(API_UPDATE_WITH_MEDIA, config.api.updateWithMedia);
        editor.putString(API_ENTRY_MESSAGE_COUNT, config.api.entryMessageCount);
        editor.putString(API_SHOW_ENTRY_MESSAGES, config.api.showEntryMessages);
        editor.putString(API_SHARE_MESSAGE, config.api.shareMessage);
        editor.putString(API_POST_USER, config.api2.postUser);
        editor.putString(API_POST_USER_INFO, config.api2.postUserInfo);
        editor.putString(API_POST_LOGOUT, config.api2.postLogout);
        editor.putString(API_GET_USER_INFO, config.api2.getUserInfo);
        editor.putString(API_GET_TWEETS_FOR_VISUAL_MODE, config.api2.getTweetsForVisualMode);
        editor.putString(API_GET_TWEETS_FOR_TEXT_MODE, config.api2.getTweetsForTextMode);
        editor.putString(API_POST_ACTION_RESULT, config.api2.postActionResult);
        editor.putString(API_POST_USER_INFO_MODIF, config.api2.postUserInfoModify);
        editor.putString(API_GET_COMMENTARIES, config.api2.getCommentaries);
        editor.putString(API_POST_POINT, config.api2.postPoint);
        editor.putString(API_PLAYERS, config.api2.players);
        editor.putString(API_EVENT_SCHEDULES, config.api2.eventschedules);
        editor.putString(API_GET_PLAYER_LIST_VERSION, config.api2.getPlayerListVersion);
        editor.putString(API_TV_PROGRAMS, config.api2.tvprograms);
        editor.putString(API_GET_TV_PROGRAMS_VERSION, config.api2.getTVProgramsVersion);
        editor.putString(API_GET_RESULTS, config.api2.getResults);
        editor.putString(API_GET_FRIENDS_NOT_USING_APP, config.api2.getFriendsNotUsingApp);
        editor.putString(API_POST_DEVICE, config.api2.postDevice);
        editor.putString(API_POST_DEVICE_MODIFY, config.api2.postDeviceModify);
        editor.putString(API_POST_NOTIFY, config.api2.postNotify);
        editor.putString(API_GET_KAOMOJI_LIST, config.api2.getKaomojiList);
        editor.putString(API_GET_SCORE, config.api2.getScore);
        editor.putString(API_GET_MEDAL_WINNERS, config.api2.getMedalWinners);
        // Each nested group (api, api2, update, link, time, announceTweets and the rest) is
        // dereferenced directly, so all must be non-null.
        editor.putBoolean(UPDATE_FORCE, config.update.force);
        editor.putInt(UPDATE_LATEST_VERSION, config.update.latestVersion);
        editor.putString(UPDATE_TITLE, config.update.title);
        editor.putString(UPDATE_MESSAGE, config.update.message);
        editor.putString(UPDATE_APP_URL, config.update.appURL);
        editor.putString(URL_MOVIE_LIST, config.link.movieList);
        editor.putString(URL_MESSAGE_LIST, config.link.messageList);
        editor.putString(DOCOMO_BANNER_IMG_SRC, config.docomoBanner.src);
        editor.putString(DOCOMO_BANNER_LINK_URL, config.docomoBanner.link);
        editor.putInt(MAX_LENGTH_SHARE_COMMENT_TWITTER, config.maxChars.shareCommentTwitter);
        editor.putInt(MAX_LENGTH_SHARE_COMMENT_FACEBOOK, config.maxChars.shareCommentFacebook);
        editor.putInt(MAX_LENGTH_VISUAL_TWEET, config.maxChars.visualTweet);
        editor.putString(SHARE_DEFAULT_MESSAGE_TWITTER, config.tweet.twitter);
        editor.putString(SHARE_DEFAULT_MESSAGE_FACEBOOK, config.tweet.facebook);
        editor.putString(URL_OFFICIAL, config.link.garnedex);
        editor.putString(URL_CHALLENGE_DATA, config.link.challengeData);
        editor.putString(URL_CHALLENGE_HELP, config.link.challengeHelp);
        editor.putString(URL_NEWS_DATA, config.link.newsData);
        editor.putString(URL_PLAYERS_MASSAGE_DATA, config.link.playersMessage);
        editor.putInt(TIME_TV_PROGRAM_ALARM, config.time.tvProgramAlarm);
        editor.putInt(TIME_MATCH_ALARM, config.time.matchAlarm);
        // Default event alarm time 12:00, matching the defaults in getEventAlarmTimeHour and
        // getEventAlarmTimeMinute.
        int hour = 12;
        int min = 0;
        String alarmTime = config.time.eventAlarmTime;
        // Expects "H:M" form: "18:30" splits into "18" and "30", giving hour 18 and minute 30. No
        // range check is made, so "25:99" is stored as is. A value without a colon makes tmp[1]
        // throw ArrayIndexOutOfBoundsException, and a non-numeric part throws
        // NumberFormatException, both before commit.
        if (alarmTime != null && alarmTime.length() > 0) {
            String[] tmp = alarmTime.split(":");
            hour = Integer.parseInt(tmp[0]);
            min = Integer.parseInt(tmp[1]);
        }
        editor.putInt(TIME_EVENT_ALARM_TIME_HOUR, hour);
        editor.putInt(TIME_EVENT_ALARM_TIME_MIN, min);
        editor.putString(INVITATION_TWEET, config.invitationTweet);
        editor.putString(CHEER_TWEET_SUFFIX, config.cheerTweetSuffix);
        editor.putString(ANNOUCE_TWEET_USER_REGISTRATION_ALERT, config.announceTweets.userRegistration.alert);
        editor.putString(ANNOUCE_TWEET_USER_REGISTRATION_TWEET, config.announceTweets.userRegistration.tweet);
        editor.putString(ANNOUCE_TWEET_CHEER_ACTION_TWEET, config.announceTweets.cheerAction.tweet);
        editor.putString(ANNOUCE_TWEET_CHEER_TWEET_ALERT, config.announceTweets.cheerTweet.alert);
        editor.putString(ANNOUCE_TWEET_CHEER_TWEET_TWEET, config.announceTweets.cheerTweet.tweet);
        editor.putString(ANNOUCE_TWEET_WIN_BADGE_ALERT, config.announceTweets.winBadge.alert);
        editor.putString(ANNOUCE_TWEET_WIN_BADGE_TWEET, config.announceTweets.winBadge.tweet);
        editor.putString(ANNOUCE_TWEET_PROGRAM_ALARM_ALERT, config.announceTweets.programAlarm.alert);
        editor.putString(ANNOUCE_TWEET_PROGRAM_ALARM_TWEET, config.announceTweets.programAlarm.tweet);
        editor.putBoolean(CHALLENGE_ENABLED, config.challengeEnabled);

        editor.putInt(UPDATE_INTERVAL_CONFIG, config.updateIntervalHour.config);
        editor.putInt(UPDATE_INTERVAL_SCHEDULE, config.updateIntervalHour.schedule);
        editor.putInt(UPDATE_INTERVAL_PLAYERS, config.updateIntervalHour.players);
        editor.putInt(UPDATE_INTERVAL_PLAYER_MESSAGES, config.updateIntervalHour.playerMessages);

        // Writes event.link.0 through event.link.(l-1) only; if an earlier config had three links
        // and this one has two, event.link.2 stays stored and getEventLinkUrl(2) still returns it.
        int l = config.eventLink.length;
        for (int i = 0; i < l; ++i) {
            editor.putString(EVENT_LINK_PREFIX + String.valueOf(i), config.eventLink[i]);
        }
        // commit writes synchronously on the calling thread; its boolean result is not checked.
        editor.commit();
    }

    public boolean isDebug() {
        return prefs.getBoolean(DEBUG, false);
    }

    /**
     * Falls back to a built-in host when nothing is stored; getAPIUrl prepends whatever this
     * returns.
     */
    public String getAPIHost() {
        return prefs.getString(API_HOST, "https://secure.service.example/");
    }

    public String getAPI2Host() {
        return prefs.getString(API2_HOST, "https://api2.service.example/v3/");
    }

    public int getLatestVersion() {
        return prefs.getInt(UPDATE_LATEST_VERSION, 1);
    }

    public boolean isForceUpdate() {
        return prefs.getBoolean(UPDATE_FORCE, false);
    }

    /**
     * Update title, message and app URL return null until populateConfig stores them.
     */
    public String getUpdateTitle() {
        return prefs.getString(UPDATE_TITLE, null);
    }

    public String getUpdateMessage() {
        return prefs.getString(UPDATE_MESSAGE, null);
    }

    public String getUpdateAppUrl() {
        return prefs.getString(UPDATE_APP_URL, null);
    }

    /**
     * Joins the host and the stored path by plain concatenation with no separator added, so a host
     * ending in "/" plus path "a/b" gives host + "a/b". Any stored key is accepted, and a missing
     * key throws IllegalArgumentException instead of returning null.
     */
    public String getAPIUrl(String method) {
        String url = prefs.getString(method, null);
        if (url == null) {
            throw new IllegalArgumentException("指定されたAPIメソッドは定義されていません。[" + method + "]");
        }
        return getAPIHost() + url;
    }

    /**
     * Same lookup as getAPIUrl but prepends the api2 host; an api.* key passed here would be
     * joined to the api2 host.
     */
    public String getAPI2Url(String method) {
        String url = prefs.getString(method, null);
        if (url == null) {
            throw new IllegalArgumentException("指定されたAPIメソッドは定義されていません。[" + method + "]");
        }
        return getAPI2Host() + url;
    }

    /**
     * Returns the stored absolute URL unchanged; throws IllegalArgumentException when the key was
     * never stored or was stored as null.
     */
    public String getUrl(String name) {
        String url = prefs.getString(name, null);
        if (url == null) {
            throw new IllegalArgumentException("指定された名前のURLは定義されていません。[" + name + "]");
        }
        return url;
    }

    /**
     * Returns null for an index with no stored link, such as a negative one, but still returns
     * stale entries left by a longer earlier list.
     */
    public String getEventLinkUrl(int index) {
        return prefs.getString(EVENT_LINK_PREFIX + String.valueOf(index), null);
    }

    public boolean hasNews() {
        return prefs.getBoolean(HAS_NEWS, false);
    }

    /**
     * The stored int is returned as is; 300 applies only when no config has been stored.
     */
    public int getMatchAlarmTimeSec() {
        return prefs.getInt(TIME_MATCH_ALARM, 300);
    }

    public int getTVProgramAlarmTimeSec() {
        return prefs.getInt(TIME_TV_PROGRAM_ALARM, 300);
    }

    public int getEventAlarmTimeHour() {
        return prefs.getInt(TIME_EVENT_ALARM_TIME_HOUR, 12);
    }

    public int getEventAlarmTimeMinute() {
        return prefs.getInt(TIME_EVENT_ALARM_TIME_MIN, 0);
    }

    /**
     * Picks the eventId-th comma-separated group: with "#a #b,#c" stored, eventId 1 returns "#c"
     * and eventId 2 returns the built-in tag. A negative eventId passes the length check and makes
     * tag[eventId] throw ArrayIndexOutOfBoundsException.
     */
    public String getCheerTweetHashTag(int eventId) {
        String tags = prefs.getString(CHEER_TWEET_SUFFIX, null);
        if (tags != null) {
            String[] tag = tags.split(",");
            if (tag.length > eventId) {
                return tag[eventId];
            }
        }
        return "#オリンピック";
    }

    /**
     * Splits every group on single spaces and collects the tags into a set to remove duplicates:
     * "#a #b,#b #c" yields #a, #b and #c in HashSet order, which is unspecified. Two spaces in a
     * row add an empty string to the result. Returns an empty array when nothing is stored.
     */
    public String[] getAllCheerTweetHashTags() {
        Set<String> hashtags = new HashSet<String>();
        String tags = prefs.getString(CHEER_TWEET_SUFFIX, null);
        if (tags != null) {
            String[] eventTags = tags.split(",");
            for (int i=0; i < eventTags.length; i++)
            {
                String event = eventTags[i];
                String[] tag = event.split(" ");
                for (int j=0; j < tag.length; j++)
                {
                    hashtags.add(tag[j]);
                }
            }
        }
        return hashtags.toArray(new String[hashtags.size()]);
    }

    /**
     * Substitutes username only when the template contains %s: "Join %s" with "taro" gives "Join
     * taro"; a template without %s, or the empty default, is returned unchanged.
     */
    public String getInvitationTweet(String username) {
        String message = prefs.getString(INVITATION_TWEET, "");
        if (message.length() > 0 && message.indexOf("%s") != -1) {
            message = String.format(message, username);
        }
        return message;
    }

    /**
     * -1 marks an absent entry, so any negative stored value also throws, while 0 is returned as a
     * valid limit. A key holding a non-int value throws ClassCastException from SharedPreferences.
     */
    public int getMaxLength(String key) {
        int length = prefs.getInt(key, -1);
        if (length < 0) {
            throw new IllegalArgumentException("指定された名前の上限値は定義されていません。[" + key + "]");
        }
        return length;
    }

    public String getDocomoBannerImageSrc() {
        return prefs.getString(DOCOMO_BANNER_IMG_SRC, null);
    }

    public String getDocomoBannerLinkUrl() {
        return prefs.getString(DOCOMO_BANNER_LINK_URL, null);
    }

    /**
     * Read-then-set flag: the first call returns false and persists true, and every later call
     * returns true. Calling it only to check the state therefore also marks the instruction as
     * shown.
     */
    public boolean isDrawingInstructionDisplayed() {
        String key = "drawing_instruction_displayed_flag";
        boolean hasDisplayed = prefs.getBoolean(key, false);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, true);
        editor.commit();
        return hasDisplayed;
    }

    public String getDefaultTwitterMessage() {
        return prefs.getString(SHARE_DEFAULT_MESSAGE_TWITTER, "");
    }

    public String getDefaultFacebookMessage() {
        return prefs.getString(SHARE_DEFAULT_MESSAGE_FACEBOOK, "");
    }

    /**
     * Raw lookup for any key, null when absent; a key stored as a boolean or int throws
     * ClassCastException.
     */
    public String getString(String key) {
        return prefs.getString(key, null);
    }

    /**
     * Stays false until populateConfig stores challengeEnabled.
     */
    public boolean isChallengeEnabled() {
        return prefs.getBoolean(CHALLENGE_ENABLED, false);
    }

    /**
     * Any key that is not stored, including an unknown name, yields 4 rather than an error, unlike
     * getMaxLength.
     */
    public int getUpdateIntervalHour(String key) {
        return prefs.getInt(key, 4);
    }
}
