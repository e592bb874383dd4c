package jp.garnedex.api2.data.request;

/** ビジュアルモード用ツイート取得 request data */
public class GetTweetsReqData extends RequestData {

    /** 取組ID */
    public int eventid;
    /** ツイートID(対戦単位)を指定すると、それ以降のツイートを取得 */
    public Long sinceid;
    /** ツイートID(対戦単位)を指定すると、それ以前のツイートを取得 */
    public Long beforeid;
    /** 取得数 */
    public Integer num;

    public GetTweetsReqData() {
        super();
    }

    /**
     * The boxed arguments may be null, leaving that bound or count unset. eventid is primitive, so
     * it is never null.
     */
    public GetTweetsReqData(int eventId_, Long sinceId_, Long beforeId_, Integer num_) {
        super();
        this.eventid = eventId_;
        this.sinceid = sinceId_;
        this.beforeid = beforeId_;
        this.num = num_;
    }
}

// vim:set et ft=java sw=4 sts=4 ts=4:
