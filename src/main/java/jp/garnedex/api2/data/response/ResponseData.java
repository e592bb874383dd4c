package jp.garnedex.api2.data.response;

/**
 * レスポンス共通フィールドのデータオブジェクト.
 */
public class ResponseData {

    /** 0：正常 */
    public int ret;

    /**
     * 実行に成功しているかを返す.
     * @return 正常に終了していればtrue
     */
    public boolean isSucceeded() {
        // Any nonzero ret counts as failure, including ret 1 in GetScoreRespData.
        return ret == 0;
    }

}

// vim:set et ft=java sw=4 sts=4 ts=4:
