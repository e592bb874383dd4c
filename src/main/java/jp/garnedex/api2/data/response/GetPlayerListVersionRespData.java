package jp.garnedex.api2.data.response;

/**
 * 力士データバージョン取得 レスポンスデータ
 */
public class GetPlayerListVersionRespData extends ResponseData {

    /** 力士データバージョン */
    public int version;
}

// vim:set et ft=java sw=4 sts=4 ts=4:
