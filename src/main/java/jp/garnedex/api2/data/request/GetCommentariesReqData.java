package jp.garnedex.api2.data.request;

/** 実況取得 request data */
public class GetCommentariesReqData extends RequestData {

    /** 取組ID(-1で全取り組み) */
    public int eventid;
    /** 実況ツイートID。指定時は、このID以前のツイートを取得する */
    public long beforeid;
}

// vim:set et ft=java sw=4 sts=4 ts=4:
