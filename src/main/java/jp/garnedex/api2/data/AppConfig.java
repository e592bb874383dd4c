package jp.garnedex.api2.data;

/**
 * アプリの設定指定及び公開API等URL指定のオブジェクト.
 */
public class AppConfig {

    /**
     * No field has an initializer, so until filled, references are null, numbers 0 and flags
     * false. Sections absent from the config stay that way, so callers must check before use.
     */
    public boolean debug; // デバッグモード
    public String apiHost; // API解析サーバー(API1)
    public String api2Host; // API2 サーバ
    public String api2Static; // 静的ファイル(API2用) ホストURL
    public Link link; // 各種リンク先汎用
    public APIPath api; // API1 サーバパス
    public API2Path api2; // API2 サーバパス
    public String invitationTweet; // アプリ招待ツイート文章
    public String cheerTweetSuffix; // 応援ツイート時の付加文字列
    public Tweet tweet; // ツイート
    public boolean hasNews;
    public String[] eventLink;
    public UpdateData update;
    /**
     * Every value is in hours. Multiply by 3,600,000 for milliseconds, so 6 gives 21,600,000.
     */
    public UpdateIntervalHour updateIntervalHour; // すべて時間単位
    public MaxChars maxChars;
    public TimeConfig time;
    public DocomoBanner docomoBanner; // ドコモ用バナー
    public AnnounceTweet announceTweets;
    public boolean challengeEnabled; // 応援チャレンジ機能を有効にするか

    public static class Link {
        public String garnedex; // ホームページ URL
        public String challengeData; // 応援チャレンジ 選択肢データ URL
        public String challengeHelp; // 応援チャレンジ 遊び方 URL
        public String messageList; // 選手インタビューURL
        public String newsData; // お知らせデータ URL
        public String playersMessage; // 力士プロフィールページ URL
        public String movieList; // 動画リスト ホームページ URL
    }

    public static class APIPath {
        public String oauth; // アプリ認証
        public String userInfo; // ユーザ情報取得
        public String updateWithMedia; // ツイート投稿
        public String albums; // アルバムリスト取得
        public String albumPhotos; // アルバムの画像のパス リスト取得
        public String uploadMovie; // 動画アップロード
        public String validateUpload; // 容量チェック前のバリデーション
        public String registerMessage; // コメント登録
        public String showEntryMessages; // コメントリスト取得
        public String entryMessageCount;
        public String ngwordCheck;
        public String postArea; // 都道府県投稿
        public String shareMessage;
    }

    public static class API2Path {
        public String getTweetsForVisualMode; // ビジュアルモード用ツイート取得
        public String getTweetsForTextMode; // テキストモード用ツイート取得
        public String getKaomojiList; // 動画再現に使う顔文字リスト取得
        public String getMedalWinners; // メダル取得 選手権名リスト
        public String getCommentaries; // 実況取得
        public String getScore; // スコア取得
        public String getTVProgramsVersion; // TV番組データバージョン取得
        public String getPlayerListVersion; // 力士データバージョン取得
        public String getUserInfo; // ユーザ情報取得
        public String getFriendsNotUsingApp; // アプリ未使用友達取得
        public String getResults; // リザルト記事取得
        public String eventschedules; // 大会開始・終了時刻取得
        public String tvprograms; // TV番組表取得
        public String players; // 力士一覧取得
        public String postDevice; // NOTIFY用デバイス登録
        public String postDeviceModify; // NOTIFY用デバイス更新
        public String postNotify; // NOTIFY送信
        public String postUser; // ユーザ登録
        public String postUserInfo; // ユーザ情報登録
        public String postUserInfoModify; // ユーザ情報更新
        public String postPoint; // ポイント追加
        public String postActionResult; // 選択肢結果送信

        public String postLogout; // ログアウト処理／退会処理 (位置情報解除、デバイスレコード削除（通知オフにした）)
    }

    /** 投稿文字数制限 */
    public static class MaxChars {
        public int shareCommentFacebook;
        public int shareCommentTwitter;
        public int visualTweet;
    }

    public static class UpdateIntervalHour {
        public int players;
        public int playerMessages;
        public int config;
        public int schedule;
    }

    /**
     * This class is not static, unlike the other nested types. Each instance keeps a reference to
     * an enclosing AppConfig and needs one to be created.
     */
    public class TimeConfig {
        /**
         * Kept as text. The range ends at 24:00, so code that parses it must accept hour 24.
         */
        public String eventAlarmTime; // 取り組みのアラーム時刻. 00:00〜24:00形式
        /**
         * In seconds, as is matchAlarm. For example, 300 is five minutes, or 300,000 ms.
         */
        public int tvProgramAlarm; // TV番組のアラーム時間. 単位秒
        public int matchAlarm; // 取り組みのアラーム時間. 単位秒
    }

    /** Tweet画像 埋め込み記事 */
    public static class Tweet {
        public String twitter;
        public String facebook;
    }

    public static class UpdateData {
        public boolean force;
        /**
         * An int, so compare it numerically. It is not the dotted appversion string sent in
         * requests.
         */
        public int latestVersion;
        public String appURL;
        public String title;
        public String message;
    }

    public static class DocomoBanner {
        // ドコモ用バナー画像
        public String src;
        // バナー遷移先
        public String link;
    }

    /** お知らせTweet リスト */
    public static class AnnounceTweet {
        /**
         * Each entry pairs an alert text with a tweet text through AlertTweet.
         */
        public AlertTweet programAlarm;
        public AlertTweet userRegistration;
        public AlertTweet cheerTweet;
        public AlertTweet cheerAction;
        public AlertTweet winBadge;
    }

    /** お知らせTweet バリュー */
    public static class AlertTweet {
        public String alert;
        public String tweet;
    }
}
