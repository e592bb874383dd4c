/*
 * Request carrying an array of friends' uids; appid comes from RequestData.
 */
package jp.garnedex.api2.data.request;

public class GetFriendsNotUsingAppReqData extends RequestData {
    /** 友達のuid配列 */
    public Long[] uids;
}
