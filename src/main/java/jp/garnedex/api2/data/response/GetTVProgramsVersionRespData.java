package jp.garnedex.api2.data.response;

/** TV番組データバージョン取得 response data */
public class GetTVProgramsVersionRespData extends ResponseData {

    /** TV番組表バージョン */
    public int version;
}

// vim:set et ft=java sw=4 sts=4 ts=4:
