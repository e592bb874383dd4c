package jp.garnedex.api2.data.request;

public class PostUserReqData extends RequestData {
    /** ユーザuid */
    public long uid;

    /** device(Android、iOS端末情報) */
    public String device;

    /** appversion (Android、アプリバージョン(0.0.3.0形式)) */
    public String appversion;
}

// vim:set et ft=java sw=4 sts=4 ts=4:
