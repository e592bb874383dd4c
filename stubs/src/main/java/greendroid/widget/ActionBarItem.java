// Stand-in for GreenDroid's ActionBarItem: one button of the action bar, with a drawable and the
// view that shows it.
package greendroid.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * An item of an {@link ActionBar}. Items are made with {@link ActionBar#newActionBarItem(Class)},
 * so a subclass needs a public no-argument constructor; it builds its view in
 * {@link #createItemView()}.
 */
public abstract class ActionBarItem {

	protected Context mContext;
	protected ActionBar mActionBar;
	protected Drawable mDrawable;
	private View mItemView;

	/**
	 * Sets the drawable from a resource. Must be called before the item is added to the bar.
	 *
	 * @return this item, for chaining
	 */
	public ActionBarItem setDrawable(int drawableId) {
		return setDrawable(mContext.getResources().getDrawable(drawableId));
	}

	/**
	 * Sets the drawable. Must be called before the item is added to the bar.
	 *
	 * @return this item, for chaining
	 */
	public ActionBarItem setDrawable(Drawable drawable) {
		mDrawable = drawable;
		return this;
	}

	public Drawable getDrawable() {
		return mDrawable;
	}

	/**
	 * @return the view shown in the bar, created on first call
	 */
	public View getItemView() {
		if (mItemView == null) {
			mItemView = createItemView();
		}
		return mItemView;
	}

	/**
	 * Builds the view that shows this item. {@link #mContext} and {@link #mDrawable} are set.
	 */
	protected abstract View createItemView();

	void setActionBar(ActionBar actionBar) {
		mActionBar = actionBar;
		mContext = actionBar.getContext();
	}
}
