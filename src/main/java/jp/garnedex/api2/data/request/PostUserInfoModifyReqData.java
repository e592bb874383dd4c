package jp.garnedex.api2.data.request;

import jp.garnedex.api2.data.response.AvatarData;

/**
 * Unlike PostUserInfoReqData, this carries badges and has no device or appversion fields.
 */
public class PostUserInfoModifyReqData extends RequestData {

    /** ユーザuid */
    public long uid;

    /** 都道府県コード */
    public String location;

    /** ユーザの性別(gender : "m"or"f"or""or_"" unregistered null男女 null) */
    public String gender;

    /** アバター表情と色 (face, body, arm, leg, shoe, accessory 指定無し:0 角無しander: 1 角有donari: 2 3 4 5) */
    public AvatarData avatar;

    /** 獲得バッチ */
    public int[] badges;
    
    /** screenname */
    public String screenname;
}
