package jp.garnedex.api2.data.response;

/** 実況取得 response data */
public class GetCommentariesRespData extends ResponseData {

    /** エントリー件数 */
    public int entcount;
    /** Tweet リスト */
    public Tweet[] tweets;

    /** Tweet */
    public static class Tweet {
        /** JSON */
        public String json;
    }

    /**
     * Tweet keeps each entry as an unparsed JSON string. Json has the same fields as
     * GetTweetsRespData.CommentaryData.
     */
    public static class Json {
        /** ツイートID */
        public long id;
        /** 取組ID */
        public int eventid;
        /** ツイートのタイプ */
        public int type;
        /** 投稿日時 */
        public String created_at;
        /** 投稿テキスト */
        public String text;
    }
}

// vim:set et ft=java sw=4 sts=4 ts=4:
