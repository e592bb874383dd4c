package jp.garnedex.api2.data.request;

/**
 * リクエスト用データの基底クラス.
 */
public class RequestData {

    // api2 でアプリを識別するためのID
    public static final String JOC_APP_ID = "YOUR_APP_ID";

    /** アプリを識別する文字列 */
    public String appid = JOC_APP_ID;

}
