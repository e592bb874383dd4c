/*
 * Device registration response: a numeric device ID next to ret.
 */
package jp.garnedex.api2.data.response;

public class PostDeviceRespData extends ResponseData {

    /**
     * デバイスID
     * */
    public int deviceid;
}
