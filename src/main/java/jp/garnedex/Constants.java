/*
 * Holds the app-wide constants: preference file names and keys, broadcast action strings, file
 * names, limits, notification ids and remote config locations. Other classes read these values so
 * that the same key or name is used everywhere, for example the OAuth callback prefix that
 * AuthActivity both registers with Twitter and matches in its WebView.
 */
package jp.garnedex;

public class Constants {

    /**
     * The custom-scheme URL passed as the OAuth callback; AuthActivity treats any page load
     * starting with it as the end of authorization.
     */
    public static final String CALLBACK_URL = "garnedex://oauth";
    public static final String FACEBOOK_IMAGE_TMP_FILENAME = "fbphoto.dat";
    public static final String PROFILE_IMAGE_TMP_FILENAME = "profile.dat";
    public static final String MESSAGE_IMAGE_TMP_FILENAME = "message.png";

    /**
     * Upper bound on tweet text length, counted in characters.
     */
    public static final int TWITTER_TEXT_MAX_LENGTH = 140;

    /**
     * These three mode values are distinct ints, so a single int can select home timeline,
     * mentions or direct messages.
     */
    public static final int TWITTER_HOME_TIMELINE_MODE = 1;
    public static final int TWITTER_MENTION_MODE = 2;
    public static final int TWITTER_DM_MODE = 3;

    /**
     * Keys used inside the preference files named below; AuthActivity writes the user id, screen
     * name, token, token secret and status flag under them.
     */
    public static final String TWITTER_UID_KEY = "twitter_user_id";
    public static final String TWITTER_SCREEN_NAME_KEY = "twitter_screen_name";
    public static final String TWITTER_TOKEN_KEY = "twitter_access_token";
    public static final String TWITTER_TOKEN_SECRET_KEY = "twitter_access_token_secret";
    public static final String TWITTER_STATUS_KEY = "twitter_status";
    public static final String TWITTER_USER_POINT_KEY = "user_point";
    public static final String TWITTER_INITIAL_LAUNCH_KEY = "initial_launch";
    public static final String TWITTER_LATEST_MENTION_ID_KEY = "twitter_latest_mention_status_id";
    public static final String TWITTER_LATEST_DM_ID_KEY = "twitter_latest_dm_id";
    public static final String NEW_MENTION_COUNT_KEY = "twitter_new_mention_count";
    public static final String NEW_DM_COUNT_KEY = "twitter_new_dm_count";
    public static final String TWITTER_CHEER_TWEET_EVENT_IDS_KEY = "cheer_tweet_events_ids";
    public static final String TWITTER_ATTACHED_ITEM_BADGE_IDS_KEY = "twitter_attached_item_badge_ids";
    public static final String USER_AVATAR_CONFIGURED_KEY = "user_avatar_configured";
    public static final String NEW_MENTION_NOTICE_ACTION = "NEW_MENTION_NOTICE_ACTION";
    public static final String NEW_DM_NOTICE_ACTION = "NEW_DM_NOTICE_ACTION";
    public static final String TWITTER_STATUS_UPDATED_ACTION = "STATUS_UPDATED_ACTION";

    public static final int MAX_NICKNAME_LENGTH = 15;
    public static final int ACTION_BADGE_ID_TOP = 9;
    public static final int ACTION_BADGE_SIZE = 8;

    public static final int NORMAL_ACTION_SIZE = 12;
    /**
     * 10000 ms, so the mention balloon stays for ten seconds.
     */
    public static final long MENTION_NOTICE_BALOON_DISPLAY_DURATION_MS = 10000;

    public static final int MAX_EVENT_SIZE = 32;
    // time tweet failed notification
    public static final int NOTIFICATION_TWEET_FAILURE = 10;

    public static final int NOTIFICATION_PROGRAM_ALARM = 20;

    public static final String BOOK_DRAW_MODEL = "book_draw_model";
    public static final String BOOK_INFO = "book_info";
    public static final String BOOK_SHARE_COMMENT = "book_share_comment";
    public static final String BOOK_SHARE_VISIBILITY = "book_share_visibility";

    /**
     * Names of SharedPreferences files, as opposed to the keys stored in them.
     */
    public static final String PREF_CHEER_ACTION = "cheer_action";
    public static final String PREF_TWITTER_ACCOUNT = "TwitterSettings";
    public static final String PREF_CONFIG = "config";
    public static final String PREF_ALARM = "alarm";
    public static final String PREF_VERSION = "versions";
    public static final String PREF_INVITATION = "invitations";

    public static final String PLAYERS_VERSION_KEY = "players_version";
    public static final String TV_PROGRAMS_VERSION_KEY = "tv_programs_version";
    public static final String LOCAL_PLAYERS_JSON_FILE = "players.json";
    public static final String LOCAL_PLAYERS_MESSAGE_JSON_FILE = "players_message.json";
    public static final String PLAYERS_MESSAGE_STORED_KEY = "players_message_stored";
    public static long SPLASH_DISPLAY_DURATION = 300;

    public static final String DB_NAME = "garnedex_schedule.db";

    public static final String GORINJP_APP_PACKAGE_NAME = "jp.gorin.app2012";
    public static final String GORINJP_APP_SCHEME = "jp.gorin.app2012://";
    public static final String GORINJP_APP_URL = "http://www.gorin.jp/app/download.html";

    /**
     * 1024 * 1024 * 1024 = 1,073,741,824 bytes, computed as a long because one operand is cast.
     */
    public static final long MAX_VIDEO_SIZE_BYTE = 1024 * 1024 * (long) 1024;
    /**
     * 2 * 60 * 1000 = 120000, which is two minutes when read as milliseconds.
     */
    public static final int MAX_VIDEO_DURATION = 2 * 60 * 1000;

    // 環境設定
    public static final String PRODUCTION_CONFIG_JSON_URL = "http://sp.cheer-app.example/static/android/data/json/config.v2.json";
    /**
     * Remote config JSON locations for the production and dev environments.
     */
    public static final String DEV_CONFIG_JSON_URL = "http://sp-dev.cheer-app.example/static/android/data/json/config.v2.json";

	/**
	 * Short codes that tell which social network an entry belongs to, stored under the SNS_TYPE
	 * key.
	 */
	public static final String SNS_TYPE_FACEBOOK = "fb";
	public static final String SNS_TYPE_TWITTER = "tw";
	public static final String SNS_TYPE = "sns";
}
