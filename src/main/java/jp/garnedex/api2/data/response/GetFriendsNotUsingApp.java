/*
 * Response holding an array of uids next to the inherited ret code.
 */
package jp.garnedex.api2.data.response;

public class GetFriendsNotUsingApp extends ResponseData {
    public Long[] uids;
}
