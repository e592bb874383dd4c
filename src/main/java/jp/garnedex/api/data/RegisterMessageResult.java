/*
 * Maps a message registration reply, adding a share_id to the common fields.
 */
package jp.garnedex.api.data;

public class RegisterMessageResult extends BaseData{
	
	public String share_id;
	
}
