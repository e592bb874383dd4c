package jp.garnedex.api2.data.response;

/** スコア取得 response data */
public class GetScoreRespData extends ResponseData {

    public int eventid;
    public String url;
    public int refresh;

    /** noHtmlモード確認 (ret == 1) */
    public boolean hasNoHtml() {
        // ret 1 marks no-HTML mode, so isSucceeded() is false in that case.
        return ret == 1;
    }

}

// vim:set et ft=java sw=4 sts=4 ts=4:
