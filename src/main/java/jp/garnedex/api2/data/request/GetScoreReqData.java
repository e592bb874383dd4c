package jp.garnedex.api2.data.request;

/** スコア取得 request data */
public class GetScoreReqData extends RequestData {

    /** 取組ID(-1で全取り組み) */
    public int eventid;

    /**
     * This is the only constructor. Pass -1 to request every bout.
     */
    public GetScoreReqData(int evtId) {
        this.eventid = evtId;
    }
}

// vim:set et ft=java sw=4 sts=4 ts=4:
