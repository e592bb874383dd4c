package jp.garnedex.api2.data.request;

/** ポイント追加 request data */
public class PostPointReqData extends RequestData {
    /** ユーザuid */
    public long uid;
    /** 追加するポイント */
    public int point;
}

// vim:set et ft=java sw=4 sts=4 ts=4:
