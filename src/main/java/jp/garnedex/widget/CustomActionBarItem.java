package jp.garnedex.widget;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;

import greendroid.widget.ActionBarItem;

/**
 * Action bar item that shows its drawable as it is, with no frame, so a wide image such as a
 * labelled button keeps its own look.
 */
public class CustomActionBarItem extends ActionBarItem {

	public CustomActionBarItem() {
	}

	@Override
	protected View createItemView() {
		ImageButton button = new ImageButton(mContext);
		button.setImageDrawable(mDrawable);
		// The bar's height may be smaller than the drawable; the width shrinks with it.
		button.setAdjustViewBounds(true);
		button.setBackgroundColor(Color.TRANSPARENT);
		return button;
	}
}
