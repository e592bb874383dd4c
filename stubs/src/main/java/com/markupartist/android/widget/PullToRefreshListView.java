// Stand-in for markupartist's PullToRefreshListView: a ListView whose header row asks for a
// refresh when the list is pulled down at its top or when the header is tapped.
package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import jp.garnedex.R;

/**
 * ListView with a pull-to-refresh header (layout pull_to_refresh_header). Pulling the list down
 * while its first row is at the top stretches the header; releasing past the threshold, or
 * tapping the header, calls {@link OnRefreshListener#onRefresh()}. The header then shows the
 * refreshing state until {@link #onRefreshComplete()}.
 */
public class PullToRefreshListView extends ListView {

	/**
	 * Asked to refresh the list; the refresh must end with {@link #onRefreshComplete()}.
	 */
	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int TAP_TO_REFRESH = 1;
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;

	/** Header stretch, in dip, past which releasing starts a refresh. */
	private static final int THRESHOLD_DIP = 60;

	/** The header stretches by half the finger's travel. */
	private static final float PULL_RESISTANCE = 2f;

	private OnRefreshListener mOnRefreshListener;

	private View mHeader;
	private TextView mText;
	private View mImage;
	private View mProgress;
	private int mHeaderPaddingTop;

	private int mState;
	private int mThreshold;
	/** Y where the pull started, or -1 while the list is not pulled at its top. */
	private float mPullStartY = -1;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mHeader = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		mText = (TextView) mHeader.findViewById(R.id.pull_to_refresh_text);
		mImage = mHeader.findViewById(R.id.pull_to_refresh_image);
		mProgress = mHeader.findViewById(R.id.pull_to_refresh_progress);
		mHeaderPaddingTop = mHeader.getPaddingTop();
		mHeader.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mState == TAP_TO_REFRESH) {
					startRefresh();
				}
			}
		});
		// Not selectable, so a tap on the header never reaches the item click listener.
		addHeaderView(mHeader, null, false);

		mThreshold = (int) (THRESHOLD_DIP * context.getResources().getDisplayMetrics().density + 0.5f);
		resetHeader();
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	/**
	 * Ends the refresh and puts the header back to its tap-to-refresh state.
	 */
	public void onRefreshComplete() {
		resetHeader();
	}

	/**
	 * Follows the pull here rather than in onTouchEvent, so that a touch listener set by the
	 * caller cannot hide the events from it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mState != REFRESHING) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				followPull(ev.getY());
				break;
			case MotionEvent.ACTION_UP:
				mPullStartY = -1;
				if (mState == RELEASE_TO_REFRESH) {
					startRefresh();
				} else if (mState == PULL_TO_REFRESH) {
					resetHeader();
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				mPullStartY = -1;
				if (mState == PULL_TO_REFRESH || mState == RELEASE_TO_REFRESH) {
					resetHeader();
				}
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private void followPull(float y) {
		if (!isAtTop()) {
			mPullStartY = -1;
			return;
		}
		if (mPullStartY < 0) {
			mPullStartY = y;
		}
		int pull = (int) ((y - mPullStartY) / PULL_RESISTANCE);
		if (pull > 0) {
			mHeader.setPadding(mHeader.getPaddingLeft(), mHeaderPaddingTop + pull,
					mHeader.getPaddingRight(), mHeader.getPaddingBottom());
			setState(pull > mThreshold ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
		} else if (mState != TAP_TO_REFRESH) {
			resetHeader();
		}
	}

	/**
	 * @return true when the header row is shown with its top at the top of the list
	 */
	private boolean isAtTop() {
		return getFirstVisiblePosition() == 0 && getChildCount() > 0
				&& getChildAt(0).getTop() >= getListPaddingTop();
	}

	private void startRefresh() {
		mHeader.setPadding(mHeader.getPaddingLeft(), mHeaderPaddingTop,
				mHeader.getPaddingRight(), mHeader.getPaddingBottom());
		setState(REFRESHING);
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh();
		}
	}

	private void resetHeader() {
		mHeader.setPadding(mHeader.getPaddingLeft(), mHeaderPaddingTop,
				mHeader.getPaddingRight(), mHeader.getPaddingBottom());
		setState(TAP_TO_REFRESH);
	}

	/**
	 * Shows the state's label; the arrow points down while pulling, up once release will
	 * refresh, and gives way to the progress spinner while refreshing.
	 */
	private void setState(int state) {
		if (state == mState) {
			return;
		}
		mState = state;
		switch (state) {
		case TAP_TO_REFRESH:
			mText.setText(R.string.pull_to_refresh_tap_label);
			mImage.setVisibility(View.GONE);
			mProgress.setVisibility(View.GONE);
			break;
		case PULL_TO_REFRESH:
			mText.setText(R.string.pull_to_refresh_pull_label);
			mImage.setRotation(0);
			mImage.setVisibility(View.VISIBLE);
			mProgress.setVisibility(View.GONE);
			break;
		case RELEASE_TO_REFRESH:
			mText.setText(R.string.pull_to_refresh_release_label);
			mImage.setRotation(180);
			mImage.setVisibility(View.VISIBLE);
			mProgress.setVisibility(View.GONE);
			break;
		case REFRESHING:
			mText.setText(R.string.pull_to_refresh_refreshing_label);
			mImage.setVisibility(View.GONE);
			mProgress.setVisibility(View.VISIBLE);
			break;
		}
	}
}
