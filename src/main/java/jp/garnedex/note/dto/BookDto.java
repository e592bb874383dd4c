/*
 * Holds one user's session and post state as a Serializable object. It is built either from a bare
 * username or from auth and user-info data. setPostArea then fills the layout fields and the page
 * data, and setMessage records the message, the photo path and the Facebook-photo flag. The width,
 * height, canvas and text-length getters all read pageData, so they need an earlier setPostArea
 * call that supplied non-null target page data.
 */
package jp.garnedex.note.dto;

import java.io.Serializable;

import jp.garnedex.api.data.AuthData;
import jp.garnedex.api.data.FBAlbumListData;
import jp.garnedex.api.data.PostArea;
import jp.garnedex.api.data.PostArea.PageData;
import jp.garnedex.api.data.UserInfo;

public class BookDto implements Serializable {

	/**
	 * Fixed serial version, so serialized copies stay readable only while the field layout is
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	public String username;
	public String profile_image;

	public String sid;
	public String sns;

	public String format;
	public String position;
	public long server_time;

	/**
	 * Stays null until setPostArea receives non-null target page data, and every size getter below
	 * dereferences it.
	 */
	private PageData pageData;
	private boolean profileImageStored;
	private boolean fbPhotoStored;

	// photo
	private String photoPath;

	// message (text and photo.)
	private String message;
	/**
	 * False until setUsingTmpMessageImageFile is called, and nothing else in this class changes
	 * it.
	 */
	private boolean usingTmpMessageImageFile = false;

	private String share_id;

	private FBAlbumListData album_list_data;

	public BookDto(String username) {
		this.username = username;
	}

	/**
	 * Copies only sid and sns from auth and username and profile_image from user, so the post
	 * fields keep their defaults.
	 */
	public BookDto(AuthData auth, UserInfo user) {
		sid = auth.sid;
		sns = auth.sns;
		username = user.username;
		profile_image = user.profile_image;
	}

	/**
	 * Checks only that a profile image value exists, whether or not it has been stored (see
	 * profileImageStored).
	 */
	public boolean hasProfileImage() {
		return this.profile_image != null;
	}

	public boolean isProfileImageStored() {
		return this.profileImageStored;
	}

	public void setProfileImageStored(boolean stored) {
		this.profileImageStored = stored;
	}

	public boolean isFBPhotoStored() {
		return this.fbPhotoStored;
	}

	/**
	 * @return PostArea の width.
	 */
	public int getWidth() {
		return pageData.width;
	}

	/**
	 * @return PostArea の height.
	 */
	public int getHeight() {
		return pageData.height;
	}

	/**
	 * @return PostArea の canvas_width.
	 */
	public int getCanvasWidth() {
		return pageData.canvas_width;
	}

	/**
	 * @return PostArea の canvas_height.
	 */
	public int geCanvasHeight() {
		return pageData.canvas_height;
	}

	public int getTextLength() {
		return this.pageData.text_length;
	}

	public PageData getPageData() {
		return this.pageData;
	}

	/**
	 * format, position and server_time are overwritten on every call, but pageData is replaced
	 * only when getTargetPageData returns non-null, so a null result keeps the previous page data.
	 */
	public void setPostArea(PostArea post_area) {
		this.format = post_area.format;
		this.position = post_area.position;
		this.server_time = post_area.server_time;

		PageData pageData = post_area.getTargetPageData();
		if (pageData != null) {
			this.pageData = pageData;
		}
	}

	public String getPhotoPath() {
		return photoPath;
	}

	/*
	 * photo
	 */

	public boolean hasPhoto() {
		// Either a local photo path or the Facebook-photo flag counts as having a photo.
		return photoPath != null || fbPhotoStored;
	}

	/**
	 * All three values are replaced together, so passing null for message or photoPath clears
	 * them.
	 */
	public void setMessage(String message, String photoPath,
			boolean fbPhotoStored) {
		this.message = message;
		this.photoPath = photoPath;
		this.fbPhotoStored = fbPhotoStored;

	}

	public boolean hasMessage() {
		return message != null;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Any non-null sns value counts, while isUsingFacebook matches only the exact value "fb".
	 */
	public boolean isUsingSNS() {
		return sns != null;
	}

	public void setShareId(String share_id) {
		this.share_id = share_id;
	}

	public String getShareId() {
		return share_id;
	}

	public boolean isUsingFacebook() {
		return "fb".equals(sns);
	}

	public void setUsingTmpMessageImageFile(boolean value) {
		usingTmpMessageImageFile = value;
	}

	public boolean hasTmpMessageImageFile() {
		return usingTmpMessageImageFile;
	}

	public void setFBAlbumListData(FBAlbumListData listdata) {
		album_list_data = listdata;
	}

	public FBAlbumListData getFBAlbumListData() {
		return album_list_data;
	}

}
