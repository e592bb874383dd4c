package jp.garnedex.api2.data.request;

/** 選択肢結果送信 request data */
public class PostActionResultReqData extends RequestData {

    /** 取組投票選択肢ID(0の場合は多様性認識) */
    public int actionid;

    /** selectの場合、選択肢インデックス(1=右、2=左) */
    public int result;

    /** ユーザuid(多様性認識、山分けボタン時) */
    public long uid;

    /** ユーザ性別(多様性認識、山分けボタン時。ボタン選択した性別) */
    public String gender; // m or f

}
// vim:set et ft=java sw=4 sts=4 ts=4:
