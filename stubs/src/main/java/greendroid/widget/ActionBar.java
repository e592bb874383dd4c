// Stand-in for GreenDroid's ActionBar: the bar above a GDActivity's content, with an optional
// home button, the title and the added items, built in code.
package greendroid.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybevo.android.greendroid.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal bar: the home button (Normal type only), the title, then the items in the order
 * they were added.
 */
public class ActionBar extends LinearLayout {

	/** The kinds of bar. */
	public enum Type {
		/** Home button, title and items. */
		Normal,
		/** Title and items, no home button. */
		Empty
	}

	/**
	 * Told when the home button or an item is clicked.
	 */
	public interface OnActionBarListener {

		/** Position given for the home button. */
		int HOME_ITEM = -1;

		/**
		 * @param position index of the clicked item in the order added, or {@link #HOME_ITEM}
		 */
		void onActionBarItemClicked(int position);
	}

	private static final int BACKGROUND_COLOR = 0xFF1F3A5F;
	private static final int TITLE_COLOR = Color.WHITE;
	private static final float TITLE_SIZE_SP = 18;
	private static final int PADDING_DIP = 8;

	private Type mType;
	private final TextView mTitleView;
	private final ImageButton mHomeButton;
	private final List<ActionBarItem> mItems = new ArrayList<ActionBarItem>();
	private OnActionBarListener mOnActionBarListener;

	public ActionBar(Context context, Type type) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(BACKGROUND_COLOR);

		int padding = (int) (PADDING_DIP * getResources().getDisplayMetrics().density + 0.5f);

		mHomeButton = new ImageButton(context);
		mHomeButton.setImageResource(R.drawable.gd_action_bar_home);
		mHomeButton.setBackgroundColor(Color.TRANSPARENT);
		mHomeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnActionBarListener != null) {
					mOnActionBarListener.onActionBarItemClicked(OnActionBarListener.HOME_ITEM);
				}
			}
		});

		mTitleView = new TextView(context);
		mTitleView.setTextColor(TITLE_COLOR);
		mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TITLE_SIZE_SP);
		mTitleView.setSingleLine(true);
		mTitleView.setEllipsize(TextUtils.TruncateAt.END);
		mTitleView.setPadding(padding, 0, padding, 0);

		setType(type);
	}

	/**
	 * Changes the kind of bar; the title and the items stay.
	 */
	public void setType(Type type) {
		if (type == mType) {
			return;
		}
		mType = type;
		removeAllViews();
		if (type == Type.Normal) {
			addView(mHomeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}
		addView(mTitleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		for (ActionBarItem item : mItems) {
			addItemView(item);
		}
	}

	public void setTitle(CharSequence title) {
		mTitleView.setText(title);
	}

	/**
	 * Makes an item of the given class for this bar; add it with {@link #addItem(ActionBarItem)}.
	 *
	 * @param klass a subclass with a public no-argument constructor
	 */
	public ActionBarItem newActionBarItem(Class<? extends ActionBarItem> klass) {
		ActionBarItem item;
		try {
			item = klass.newInstance();
		} catch (InstantiationException e) {
			throw new IllegalArgumentException(klass + " cannot be instantiated", e);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(klass + " has no public no-argument constructor", e);
		}
		item.setActionBar(this);
		return item;
	}

	/**
	 * Adds the item at the right end of the bar. Its position is the number of items added before
	 * it.
	 */
	public void addItem(ActionBarItem item) {
		mItems.add(item);
		addItemView(item);
	}

	public void setOnActionBarListener(OnActionBarListener listener) {
		mOnActionBarListener = listener;
	}

	private void addItemView(final ActionBarItem item) {
		View view = item.getItemView();
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnActionBarListener != null) {
					mOnActionBarListener.onActionBarItemClicked(mItems.indexOf(item));
				}
			}
		});
		addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}
}
