package jp.garnedex.api2.data.response;

/** メダル取得 選手権名リスト response data */
public class GetMedalWinnersRespData extends ResponseData {

    /** 金 */
    public MedalWinner gold;
    /** 銀 */
    public MedalWinner silver;
    /** 銅 */
    public MedalWinner bronze;
    /**
     * 最終更新日時
     * yapi::Y-m-d H:i:s形式
     */
    public String updated;

    /**
     * This class is not static. Each instance keeps a reference to its enclosing response and
     * needs one to be created.
     */
    public class MedalWinner {
        /** 数 */
        public int num;
        /** 選手リスト */
        public Winner[] winners;
    }

    /**
     * Also not static, so it is created only through a GetMedalWinnersRespData instance.
     */
    public class Winner {
        /** 選手名 */
        public String name;
        /** 年齢 */
        public int age;
        /** 選手ID */
        public int playerid;
        /** 選手画像URL */
        public String imgurl;
        /** 取り組み名 */
        public String event;
    }
}

// vim:set et ft=java sw=4 sts=4 ts=4:
