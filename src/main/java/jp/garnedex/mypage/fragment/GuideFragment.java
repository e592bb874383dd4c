/*
 * Shows a paged how-to-play screen held in a ViewFlipper and lets the user move between pages with
 * horizontal flicks. onCreateView inflates the layout, stores the flipper and the indicator image,
 * then calls configureFlickGesture. That method scales the swipe thresholds to the screen density
 * and sends touches on the flipper through a GestureDetector. The detector's listener reads those
 * thresholds and both view fields, so it needs configureFlickGesture to have run first.
 */
package jp.garnedex.mypage.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import jp.garnedex.R;

public class GuideFragment extends Fragment {
    private final String TAG = getClass().getSimpleName();
    
    private ViewFlipper viewFlipper;
    private ImageView indicator; 

    private int REL_SWIPE_MIN_DISTANCE ;
    private int REL_SWIPE_MAX_OFF_PATH;
    private int REL_SWIPE_THRESHOLD_VELOCITY;

    public static GuideFragment newInstance() {
        GuideFragment f = new GuideFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View view;
        try {
            view = inflater.inflate(R.layout.mypage_guide, container, false);
        } catch (OutOfMemoryError e) {
            view = null;
            System.gc();
        }
        if (view != null) {
            ((TextView)view.findViewById(R.id.txt_header_title)).setText("遊び方");
            indicator = (ImageView)view.findViewById(R.id.indicator);
            viewFlipper = (ViewFlipper)view.findViewById(R.id.viewflipper);
            configureFlickGesture();
        }
        return view;
    }
    
    /**フリックに関する設定*/
    private void configureFlickGesture(){
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Converts density-independent sizes to pixels with rounding; for example, at densityDpi
        // 320 the minimum distance is (int)(120 * 320 / 160 + 0.5) = 240 px.
        REL_SWIPE_MIN_DISTANCE = (int)(120.0f * dm.densityDpi / 160.0f + 0.5);
        REL_SWIPE_MAX_OFF_PATH = (int)(250.0f * dm.densityDpi / 160.0f + 0.5);
        REL_SWIPE_THRESHOLD_VELOCITY = (int)(200.0f * dm.densityDpi / 160.0f + 0.5);
        
    	final GestureDetector gestureDetector = new GestureDetector(new MyGestureDetector());
    	viewFlipper.setOnTouchListener(new View.OnTouchListener() {
    		@Override
    		public boolean onTouch(View v, MotionEvent event) {
    			// The flipper's touch result is the inverse of whether the detector reported the
    			// event as consumed.
    			return !(gestureDetector.onTouchEvent(event));
    		}
		});
    }
    
    private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling that drifts vertically by more than the off-path limit is ignored as not
            // horizontal.
            if (Math.abs(e1.getY() - e2.getY()) > REL_SWIPE_MAX_OFF_PATH) {
                return false;
            }
            // A leftward fling (start X greater than end X) that is both long and fast enough
            // advances a page; the index check stops at page 2, so pages 0 to 2 are reachable.
            if (e1.getX() - e2.getX() > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
                if (viewFlipper.getDisplayedChild() < 2) {
                	viewFlipper.showNext();
                    // The indicator's image level is set to the new page index so that it tracks
                    // the flipper.
                    indicator.setImageLevel(viewFlipper.getDisplayedChild());
                }
            } else if (e2.getX() - e1.getX() > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
                // A rightward fling goes back a page, but never below page 0.
                if (viewFlipper.getDisplayedChild() > 0) {
                    viewFlipper.showPrevious();
                    indicator.setImageLevel(viewFlipper.getDisplayedChild());
                }
            }
            // Returns false in every case, including after a page change.
            return false;
        }
    }
}
