package jp.garnedex.api2.data.request;

/** ユーザ情報取得 request data */
public class GetUserInfoReqData extends RequestData {
    /** uid */
    public long uid;
}

// vim:set et ft=java sw=4 sts=4 ts=4:
