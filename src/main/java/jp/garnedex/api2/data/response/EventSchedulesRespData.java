package jp.garnedex.api2.data.response;

import java.util.Date;

import jp.garnedex.util.CommonUtil;

/** 大会開始・終了時刻取得 response data */
public class EventSchedulesRespData extends ResponseData {

    /** 大会日程リスト */
    public Schedule[] schedule;

    public static class Schedule {
        /** 日程ごと一意のMATCHID */
        public long matchid;
        /** 取組ID */
        public int eventid;
        /** 取り組み名 */
        public String title;
        /** 取り組み開始時刻(yapi::Y-m-d H:i:s形式) */
        public String start_at;
        /** 取り組み終了時刻(yapi::Y-m-d H:i:s形式、null または空の場合あり) */
        public String end_at;
        public boolean japan;
        /** 番組IDリスト */
        public long[] programids;

        /** 取り組み開始時刻を Date で返す */
        public Date getStartAt() {
            // Unlike getEndAt, this passes start_at to CommonUtil.toDate without a null or empty
            // check.
            return CommonUtil.toDate(start_at);
        }

        /** 取り組み終了時刻を Date で返す (未設定なら null) */
        public Date getEndAt() {
            // end_at may be null or empty, so return null instead of parsing it.
            if (end_at == null || end_at.length() < 1) {
                return null;
            }
            return CommonUtil.toDate(end_at);
        }
    }
}

// vim:set et ft=java sw=4 sts=4 ts=4:
