/*
 * Device update request: the same fields as device registration plus deviceid, with appid
 * inherited from RequestData, sent as one flat object.
 */
package jp.garnedex.api2.data.request;

public class PostDeviceModifyReqData extends RequestData {

    /** 端末種別(1：Android 2：iOS) */
    public int type;
    /** 端末ID(Android、iOSセキュリティ上の問題で取得トークン) */
    public String deviceid;
    /** GCMのデバイストークン(Android) */
    public String token;

    /** appversion(Android、アプリバージョン(0.0.3.0形式)) */
    public String appversion;

    /** device(Android、iOS端末情報) */
    public String device;

    /** uid */
    public String uid;

    /** udid */
    public String udid;

    /** notify */
    public int notify;
}
