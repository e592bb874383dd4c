package jp.garnedex.api2.data.request;

import jp.garnedex.api2.data.response.AvatarData;

/**
 * gender is "" when unspecified, otherwise "m" or "f". Each avatar part uses 0 for none.
 */
public class PostUserInfoReqData extends RequestData {

    /** ユーザuid */
    public long uid;

    /** 都道府県コード */
    public String location;

    /** ユーザの性別(gender : 指定無し:"" 男:"m" 女 :"f") */
    public String gender;

    /** アバター表情と色 (face, body, arm, leg, shoe, accessory 指定無し:0 角無しander: 1 角有donari: 2 3 4 5) */
    public AvatarData avatar;

    /** device(Android、iOS端末情報) */
    public String device;

    /** appversion(Android、アプリバージョン(0.0.3.0形式)) */
    public String appversion;

    /** screenname(Twitterのscreenname) */
    public String screenname;
}
