package jp.garnedex.api2.data.request;

/** リザルト記事取得 request data */
public class GetResultsReqData extends RequestData {
    /** 取組ID(-1で全取り組み) */
    public int eventid;
}

// vim:set et ft=java sw=4 sts=4 ts=4:
