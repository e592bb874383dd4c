package jp.garnedex.api2.data.response;

import java.util.Date;

import jp.garnedex.util.CommonUtil;

/** TV番組表取得 response data */
public class TVProgramsRespData extends ResponseData {

    /** 取り扱い都道府県 */
    public String prefecture;
    /** 取り扱い放送局 */
    public String[] stations;
    /** TV番組表バージョン */
    public int version;
    /** エントリー件数 */
    public int entcount;
    /** 番組リスト */
    public Program[] programs;

    /**
     * matchids refer to Schedule.matchid values. Those are longs, so widen an int before
     * comparing.
     */
    public static class Program {
        /** 番組ID */
        public int programid;
        /** 関連する MATCHID リスト */
        public int[] matchids;
        /** 番組名 */
        public String title;
        /** 副題 */
        public String subtitle;
        /** 番組内容 */
        public String description;
        /** 番組開始時刻(yapi::Y-m-d H:i:s形式) */
        public String start_at;
        /** 番組終了時刻(yapi::Y-m-d H:i:s形式) */
        public String end_at;
        /** 放送局 */
        public String station;

        /** 番組開始時刻を Date で返す */
        public Date getStartAt() {
            return CommonUtil.toDate(start_at);
        }

        /** 番組終了時刻を Date で返す */
        public Date getEndAt() {
            // Unlike Schedule.getEndAt, this passes end_at to CommonUtil.toDate without a null or
            // empty check.
            return CommonUtil.toDate(end_at);
        }
    }
}

// vim:set et ft=java sw=4 sts=4 ts=4:
