/*
 * Holds an album list reply mapped from JSON, on top of the common success and error fields; each
 * serializable entry carries an album id, a name and a count.
 */
package jp.garnedex.api.data;

import java.io.Serializable;

/**
 * 「フォトを読み込む」API用のデータクラス
 *
 */
public class FBAlbumListData extends BaseData implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public AlbumData[] albums;
	
	public static final class AlbumData implements Serializable{
		private static final long serialVersionUID = 1L;
		public String album_id;
		public String name;
		public int count;
	}
	
}
