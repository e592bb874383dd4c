// Stand-in for GreenDroid's GDActivity: an Activity whose content sits below a GreenDroid
// action bar.
package greendroid.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.sybevo.android.greendroid.R;

import greendroid.widget.ActionBar;

/**
 * Activity with an {@link ActionBar} at the top and the content below it. The content is set
 * with setActionBarContentView instead of setContentView; the window title is shown in the bar.
 * The bar's home button finishes the activity unless another listener is set on the bar.
 */
public class GDActivity extends Activity {

	private static final int ACTION_BAR_HEIGHT_DIP = 48;

	private final ActionBar.Type mActionBarType;
	private ActionBar mActionBar;
	private FrameLayout mContentView;

	public GDActivity() {
		this(ActionBar.Type.Normal);
	}

	public GDActivity(ActionBar.Type actionBarType) {
		mActionBarType = actionBarType;
	}

	/**
	 * Inflates the layout below the action bar, replacing any earlier content.
	 */
	public void setActionBarContentView(int resID) {
		ensureLayout();
		mContentView.removeAllViews();
		getLayoutInflater().inflate(resID, mContentView);
	}

	/**
	 * Puts the view below the action bar, filling the rest of the screen and replacing any
	 * earlier content.
	 */
	public void setActionBarContentView(View view) {
		ensureLayout();
		mContentView.removeAllViews();
		mContentView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * @return the GreenDroid action bar (the platform's getActionBar() returns its own bar)
	 */
	public ActionBar getActionBar_2() {
		ensureLayout();
		return mActionBar;
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		if (mActionBar != null) {
			mActionBar.setTitle(title);
		}
	}

	/**
	 * Builds the bar and the content frame on first use. The platform title is turned off, so
	 * this must run before anything else is put in the window.
	 */
	private void ensureLayout() {
		if (mActionBar != null) {
			return;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		mActionBar = new ActionBar(this, mActionBarType);
		mActionBar.setId(R.id.gd_action_bar);
		mActionBar.setTitle(getTitle());
		mActionBar.setOnActionBarListener(new ActionBar.OnActionBarListener() {
			@Override
			public void onActionBarItemClicked(int position) {
				if (position == HOME_ITEM) {
					finish();
				}
			}
		});
		int height = (int) (ACTION_BAR_HEIGHT_DIP * getResources().getDisplayMetrics().density + 0.5f);
		root.addView(mActionBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));

		mContentView = new FrameLayout(this);
		mContentView.setId(R.id.gd_action_bar_content_view);
		root.addView(mContentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		setContentView(root);
	}
}
