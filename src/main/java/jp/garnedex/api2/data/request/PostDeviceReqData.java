/*
 * Device registration request: platform type, push token, app version, device info, uid, udid and
 * a notify setting, with appid inherited.
 */
package jp.garnedex.api2.data.request;

public class PostDeviceReqData extends RequestData {

    /** 端末種別(1：Android 2：iOS) */
    public int type;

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
