/*
 * Gives every instance the same touch listener, created on the first construction.
 */
package jp.garnedex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TouchableImageView extends ImageView {
	
	/**
	 * Static, so one listener is shared by all instances.
	 */
	private static ImageViewOnTouchListener onTouchListener = null;

	public TouchableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// 全イメージボタンが同じインスタンス
		if(onTouchListener == null) {
			onTouchListener = new ImageViewOnTouchListener();
		}
		
		setOnTouchListener(onTouchListener);
	}

}
