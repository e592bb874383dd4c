/*
 * Shows a page number as a level of the indicator image, then hides the view by sliding it up two
 * seconds after each show call. The view starts invisible; show makes it visible and posts the
 * animation, and the end of the animation sets it invisible again.
 */
package jp.garnedex.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.garnedex.R;

/**
 * 
 *ページ番号を表示し、一定時間後にスライドアップで隠すインジケータ
 * 
 *
 */
public class PageIndicator extends LinearLayout {

	private static final int INDICATOR_DISPLAY_DURATION_MS = 2000;

	private ImageView indicator;

	private Animation slideUpAnimation;


	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.page_indicator, this);

		this.indicator = (ImageView) findViewById(R.id.img_page_indicator);

		// Loaded once and reused for every hide.
		slideUpAnimation = AnimationUtils.loadAnimation(context,
				R.anim.status_time_slide_up);

		setVisibility(View.INVISIBLE);
	}

	public void setPage(int page) {
		// The image changes with the page only where its drawable reacts to the level.
		indicator.setImageLevel(page);
	}

	public void show() {
		setVisibility(View.VISIBLE);

		// start a timer to slide up
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			public void run() {
				startAnimation(slideUpAnimation);
			}
		}, INDICATOR_DISPLAY_DURATION_MS);
	}

	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		// Hiding only at the end lets the slide play out; the next show makes the view visible
		// again.
		setVisibility(View.INVISIBLE);
	}
}
