package jp.garnedex.api2.data.request;

/** 顔文字リスト取得 request data */
public class GetKaomojiListReqData extends RequestData {

    /** 取組ID(-1で全取り組み) */
    public int eventid;
}

// vim:set et ft=java sw=4 sts=4 ts=4:
