/*
 * Maps a user profile reply: username, sns and profile image, plus the common fields.
 */
package jp.garnedex.api.data;

public class UserInfo extends BaseData {
	public String username;
	public String sns ;
	public String profile_image ;
}
