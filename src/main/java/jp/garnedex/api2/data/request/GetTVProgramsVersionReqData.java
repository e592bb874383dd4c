package jp.garnedex.api2.data.request;

/** TV番組データバージョン取得 request data */
public class GetTVProgramsVersionReqData extends RequestData {
}

// vim:set et ft=java sw=4 sts=4 ts=4:
