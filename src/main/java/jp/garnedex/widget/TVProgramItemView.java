/*
 * A FrameLayout that inflates the schedule_tvprogram_item layout into itself when it is
 * constructed, so each instance holds that layout's child views.
 */
package jp.garnedex.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import jp.garnedex.R;

/**
 * 番組表の1番組分の枠。時刻・放送局・タイトル・サブタイトル・アラームアイコンを持つ。
 */
public class TVProgramItemView extends FrameLayout {

	public TVProgramItemView(Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the inflated views directly to this frame.
		inflater.inflate(R.layout.schedule_tvprogram_item, this);
	}
}
