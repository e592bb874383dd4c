package jp.garnedex.api2.data.request;

/** 大会開始・終了時刻取得 request data */
public class GetEventScheduleReqData extends RequestData {

    /** 取組ID(-1指定で全取り組み) */
    public int eventid;
    /** 開催日("yapi::Y-m-d"形式、デフォルトは当日) */
    public String date;
}

// vim:set et ft=java sw=4 sts=4 ts=4:
