/*
 * User registration response: avatar, badges, points, gender and prefecture code, next to ret.
 */
package jp.garnedex.api2.data.response;

public class PostUserRespData extends ResponseData {

    // アバター
    public AvatarData avatar;

    // 獲得バッチ
    public int[] badges;

    // ポイント
    public int point;

    // ユーザの性別
    public String gender;

    // 都道府県コード
    public String location;
}
