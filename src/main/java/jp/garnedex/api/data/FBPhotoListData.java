/*
 * Holds one batch of photos mapped from JSON, each with an id, a thumbnail URL and a picture URL,
 * plus a has_next flag.
 */
package jp.garnedex.api.data;

import java.io.Serializable;

/**
 * 「フォトを読み込む」API用のデータクラス
 *
 */
public class FBPhotoListData extends BaseData{
	public PhotoData[] photos;
	public boolean has_next;
	
	public static final class PhotoData implements Serializable{
		private static final long serialVersionUID = 1L;
		public String photo_id;
		public String thumbnail_url;
		public String picture_url;
	}
	
}
