/*
 * ImageView that always shows the dotted_line drawable centred and unscaled.
 */
package jp.garnedex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import jp.garnedex.R;

/**
 * 点線を表示するためのViewです。
 */
public class DottedLineImageView extends ImageView {

	public DottedLineImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setImageResource(R.drawable.dotted_line);
		setScaleType(ScaleType.CENTER);
		setAdjustViewBounds(true);
	}
}
