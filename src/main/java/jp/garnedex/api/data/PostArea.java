/*
 * Maps a reply describing page layouts from JSON. Each PageData carries pixel boxes for the
 * canvas, icon, text and image, plus font settings, and getTargetPageData picks the entry marked
 * as target.
 */
package jp.garnedex.api.data;

import java.io.Serializable;

public class PostArea extends BaseData{
	
	public String position;
	public String format;
	public PageData[] page_data;
	public long server_time;
	
	/**
	 * Returns the first entry whose target is true, so flags [false,true,true] give index 1; a
	 * null page_data or no flagged entry gives null.
	 */
	public PageData getTargetPageData(){
		if(page_data != null){
			for(int i=0;i<page_data.length;i++){
				if(page_data[i].target){
					return page_data[i];
				}
			}
		}
		return null;
	}
	
	public static class PageData implements Serializable{
		private static final long serialVersionUID = 1L;
		public boolean target;
		public int x;
		public int y;
		public int width;
		public int height;
		public int canvas_x;
		public int canvas_y;
		public int canvas_width;
		public int canvas_height;
		public String image;
		public int icon_x;
		public int icon_y;
		public int icon_x2;
		public int icon_y2;
		public int icon_pattern;
		public int text_x;
		public int text_y;
		public int text_width;
		public int text_height;
		public String font_color;
		public int min_font_size;
		public int max_font_size;
		public int text_length;
		public int text_flow;
		public int image_x;
		public int image_y;
		public int image_width;
		public int image_height;
	}
}
