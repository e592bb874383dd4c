package jp.garnedex.api2.data.response;

import java.io.Serializable;

/**
 * 力士リスト取得 レスポンスデータ
 */
public class PlayersRespData extends ResponseData {

    /**
     * 力士バージョン
     */
    public int version;
    /**
     * 力士件数
     */
    public int entcount;

    /**
     * 力士データ
     * 出場取り組み eventid
     * 選手権種類 medals (金、銀、銅)
     */
    public PlayerData[] players;

    /**
     * 力士データ メンバ
     */
    public static class PlayerData implements Serializable {

        /**
         * The ID is fixed at 1L. Compatible changes such as adding a field still load older
         * serialized data, with the new field left at its default value.
         */
        private static final long serialVersionUID = 1L;
        
        /** 力士ID */
        public int playerid;
        /** 力士名(姓名間は全角スペース) */
        public String name;
        /** 力士名(ふりがな フリガナ) */
        public String furigana;
        /** 年齢 */
        public int age;
        /** 誕生日(yapi::Y-m-d形式) */
        public String bday;
        /** 出身地 */
        public String hometown;
        /** チーム id */
        public String team;
        /** 性別(男:"M") */
        public String gender;
        /** 身長(cm) */
        public int height;
        /** 体重(kg) */
        public int weight;
        /** 選手権種類(金、銀、銅) */
        public String[] medals;
        /** 出場取り組み 1 3 などの配列 */
        public int[] eventid;
        /** 取り組み名 */
        public String event;
        /** 画像URL */
        public String imgurl;
        /** 所属校 */
        public String school;
        /** ポジション */
        public String position;
        /** プレイヤーコード */
        public String player_code;

        /**
         * Linear scan of eventid. Returns false when the array is null or empty. For example,
         * eventid {1, 3} gives true for 3 and false for 2.
         */
        public boolean hasEventId(int eventId_) {
            if (eventid != null) {
                for (final int evtId : eventid) {
                    if (evtId == eventId_) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}

// vim:set et ft=java sw=4 sts=4 ts=4:
