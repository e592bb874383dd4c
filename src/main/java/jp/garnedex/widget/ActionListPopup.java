/*
 * Popup listing the actions numbered 0 to actionLevel - 1, placed against the right edge of the
 * screen at the anchor's top. show fills the list, measures it, computes popupX/popupY, shows the
 * window and then plays a scroll-in from the bottom. Tapping an item dismisses the popup and then
 * reports the item's id to the listener. Tapping the spacer only dismisses it.
 */
package jp.garnedex.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.garnedex.R;
import jp.garnedex.util.CommonUtil;

public class ActionListPopup extends PopupWindow {
	private Context context;
	/**
	 * Reused by each show call so that locating the anchor allocates nothing.
	 */
	private final Rect rect = new Rect();
	private final int[] location = new int[2];
	private ViewGroup actionItems;
	private ScrollView scrollContainer;
	private OnActionSelectedListener listener;

	/**
	 * Screen position set by onMeasureAndLayout; it must run before showAtLocation reads it.
	 */
	private int popupX;
	private int popupY;

	public ActionListPopup(Context context) {
		super(context);
		this.context = context;
		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setContentView(LayoutInflater.from(context).inflate(R.layout.action_list_popup, null));

		final View v = getContentView();
		actionItems = (ViewGroup) v.findViewById(R.id.panel_action_list_popup);
		scrollContainer = (ScrollView) v.findViewById(R.id.scrollview);
		
		// Tapping the empty spacer area closes the popup without selecting anything.
		View spacer = v.findViewById(R.id.spacer_action_list_popup);
		spacer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		
	}
	
	public void setOnActionSelectedListener(OnActionSelectedListener listener) {
		this.listener = listener;
	}
	
	public void setContentView(int layoutId) {
		setContentView(LayoutInflater.from(context).inflate(layoutId, null));
	}

	public void show(final View anchor, int actionLevel) {
		// The items are rebuilt before measuring so that the measured width includes them.
		setActions(actionLevel);

		final View contentView = getContentView();
		setBackgroundDrawable(new ColorDrawable(0));
		final int[] loc = location;
		anchor.getLocationOnScreen(loc);
		rect.set(loc[0], loc[1], loc[0] + anchor.getWidth(), loc[1] + anchor.getHeight());
		onMeasureAndLayout(rect, contentView);
		showAtLocation(anchor, Gravity.NO_GRAVITY, popupX, popupY);
		// ScrollView clamps 1000 to its largest scroll offset, so the list first jumps to its end.
		// After 200 ms it slides back to the top, which shows the items scrolling into view.
		scrollContainer.scrollTo(0, 1000);
		scrollContainer.postDelayed(new Runnable() {
			public void run() {
				scrollContainer.scrollTo(0, 1000);
				scrollContainer.smoothScrollTo(0, 0);
			}
		}, 200);
	}

	private void onMeasureAndLayout(Rect anchorRect, View contentView) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int screenWidth = windowManager.getDefaultDisplay().getWidth();

		contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int rootWidth = contentView.getMeasuredWidth();

		// The popup's top lines up with the anchor's top edge. Example: screen 720 wide, content
		// 300 wide gives popupX 420, flush with the right edge.
		popupY = anchorRect.top;
		popupX = screenWidth - rootWidth;
	}

	/**
	 * Example: actionLevel 3 adds items 0, 1 and 2, and only item 2 hides its border. An
	 * actionLevel of 0 leaves the list empty.
	 */
	private void setActions(int actionLevel) {
		actionItems.removeAllViews();
		for (int i = 0; i < actionLevel; i++) {
			setActionsSub(i, i == actionLevel - 1);
		}
	}

	private void actionSelected(int actionId) {
		// The popup is dismissed before the listener runs, so the listener sees it already closed.
		dismiss();
		if (listener != null) {
			listener.onActionSelected(actionId);
		}
	}

	private void setActionsSub(int actionId, boolean lastItem) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.action_list_popup_item, actionItems, false);

		// ここでアクションレイアウトを作っている
		TextView actionNameView = (TextView) view.findViewById(R.id.txt_action_list_popup_item);
		String actionName = CommonUtil.getActionName(context, actionId);
		actionNameView.setText(actionName);
		// The tag carries the action id that the click handler unboxes.
		view.setTag(actionId);

		if (lastItem) {
			view.findViewById(R.id.img_border).setVisibility(View.GONE);
		}

		actionItems.addView(view);

		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int actionId = (Integer) v.getTag();
				actionSelected(actionId);
			}
		});
	}

	public static interface OnActionSelectedListener {
		void onActionSelected(int actionId);
	}
}
