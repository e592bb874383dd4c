package jp.garnedex.api2.data.response;

import java.io.Serializable;

/** リザルト記事取得 response data */
public class GetResultsResponseData extends ResponseData implements Serializable {

    /**
     * Fixed ID keeps serialized results readable while fields stay compatible.
     */
    private static final long serialVersionUID = 1794323116939645833L;

    /** リザルト記事リスト */
    public Result[] results;

    /**
     * Result must itself be Serializable. Otherwise, serializing a non-empty results array throws
     * NotSerializableException.
     */
    public static class Result implements Serializable {
        private static final long serialVersionUID = 5068918786629238205L;

        /** 取組ID */
        public int eventid;
        /** 取り組み名 */
        public String title;
        /** リザルト記事リンク */
        public String link;
        /** 作成時刻(yapi::Y-m-d H:i:s形式) */
        public String created_at;
    }
}

// vim:set et ft=java sw=4 sts=4 ts=4:
