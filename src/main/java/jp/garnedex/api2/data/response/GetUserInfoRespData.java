package jp.garnedex.api2.data.response;

/** ユーザ情報取得 response data */
public class GetUserInfoRespData extends ResponseData {

    /**
     * Same fields as PostUserRespData, so both can be handled alike.
     */
    public AvatarData avatar;
    public int[] badges;
    public int point;
    public String gender;
    public String location;
}

// vim:set et ft=java sw=4 sts=4 ts=4:
