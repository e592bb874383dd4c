/*
 * A short-lived dialog announces a switch between visual, text and Twitter cheer modes.
 * newInstance puts the mode and event id into the arguments. onCreateView builds the event header
 * and a three-slot mode strip from them and schedules DialogDismiss to close the dialog after two
 * seconds. Tapping the content or outside it also closes it, and onDismiss removes the pending
 * callback so the timer can't fire after that.
 */
package jp.garnedex.visual.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garnedex.R;
import jp.garnedex.util.CommonUtil;

public class ModeTransitionFragment extends DialogFragment {

	public static final String BUNDLE_MODE = "mode";
	public static final String BUNDLE_EVENT_ID = "eventId";
	
    /**
     * The modes run in the order visual, text, Twitter, and the strip shows each mode's neighbours
     * on its left and right.
     */
    public static final int MODE_VISUAL = 1;

    public static final int MODE_TEXT = 2;
    
    public static final int MODE_TWITTER = 3;
    
    private static final int DIALOG_DISPLAY_DURATION_MS = 2000;

	private Handler dismissHandler;

	private DialogDismiss dialogDismissRunner;

	private final String TAG = getClass().getSimpleName();

	public static ModeTransitionFragment newInstance(int mode, int eventId) {
		Bundle args = new Bundle();
		args.putInt(BUNDLE_MODE, mode);
		args.putInt(BUNDLE_EVENT_ID, eventId);
		ModeTransitionFragment frag = new ModeTransitionFragment();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int style = DialogFragment.STYLE_NO_FRAME;
		int theme = R.style.Theme_JOC_BasicDialog_White;
		this.setStyle(style, theme);
		setCancelable(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		// Values come from the arguments set in newInstance, which are kept across recreation.
		Bundle bundle = getArguments();
		// eventId defaults to 0, and 0 means no event icon. A missing mode also reads as 0, which
		// matches no case below and leaves the slot texts as laid out.
		int eventId = bundle.getInt(BUNDLE_EVENT_ID, 0);
		int mode = bundle.getInt(BUNDLE_MODE);
    	View view = inflater.inflate(
                R.layout.mode_transition_dialog, container, false);
		ImageView imgEvent = (ImageView)view.findViewById(R.id.img_event_icon);
		TextView txtEventTitle = (TextView)view.findViewById(R.id.txt_mode_transition_title);
		// Visual and text modes show the event name and, when there is an event id, its icon.
		// Twitter mode hides both and shows the Twitter image instead.
		if (mode != MODE_TWITTER) {
			String eventName = CommonUtil.getEventName(getActivity(), eventId);
			txtEventTitle.setText(eventName);
			if (eventId != 0) {
				imgEvent.setImageDrawable(CommonUtil.getEventDrawable(getActivity(), eventId));
			} else {
				imgEvent.setVisibility(ImageView.GONE);
			}
		} else {
			imgEvent.setVisibility(View.GONE);
			txtEventTitle.setVisibility(View.GONE);
			view.findViewById(R.id.img_twitter).setVisibility(View.VISIBLE);
		}
		
		TextView txtRight = (TextView) view
	            .findViewById(R.id.txt_mode_transition_right);
        TextView txtLeft = (TextView) view
                .findViewById(R.id.txt_mode_transition_left);
        TextView txtCenter = (TextView) view
                .findViewById(R.id.txt_mode_transition_center);
        final String visualMode = "ビジュアル\n応援\nモード"; 
        final String textMode = "テキスト\n応援\nモード"; 
        final String twitterMode = "いつもの\nTwitter\nモード"; 

        // The current mode sits in the centre with its neighbours on either side. MODE_TEXT (2)
        // shows visual, text and Twitter from left to right. Visual hides the left slot and
        // Twitter hides the right, as nothing lies beyond them.
        switch (mode) {
        case MODE_VISUAL:
        	view.findViewById(R.id.view_mode_transition_left).setVisibility(View.INVISIBLE);
        	txtCenter.setText(visualMode);
        	txtRight.setText(textMode);
        	break;
        	
        case MODE_TEXT:
        	txtLeft.setText(visualMode);
        	txtCenter.setText(textMode);
        	txtRight.setText(twitterMode);
        	
        	break;
        	
        case MODE_TWITTER:
        	txtLeft.setText(textMode);
        	txtCenter.setText(twitterMode);
        	view.findViewById(R.id.view_mode_transition_right).setVisibility(View.INVISIBLE);
        	break;
        	
        }
        
        // The handler and runnable are kept in fields so that onDismiss can cancel exactly this
        // callback.
        dismissHandler = new Handler();
        dialogDismissRunner = new DialogDismiss();
		dismissHandler.postDelayed(dialogDismissRunner, DIALOG_DISPLAY_DURATION_MS);
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// dismiss is skipped once the fragment is detached, and an IllegalStateException
				// from dismiss is caught and ignored. DialogDismiss applies the same guard for the
				// timer.
				if (isAdded()) {
					try {
						dismiss();
					} catch (IllegalStateException x) {
						
					}
				}
			}
		});
		return view;
	}

	private final class DialogDismiss implements Runnable {
		
		public void run() {
			if (isAdded()) {
				try {
					dismiss();
				} catch (IllegalStateException x) {
					
				}
			}
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// This relies on onCreateView having created the handler and runnable.
		dismissHandler.removeCallbacks(dialogDismissRunner);
		super.onDismiss(dialog);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Dialog dialog = getDialog();
		// A touch outside the dialog cancels it. The last width assignment wins, so the window
		// spans the full screen width.
		dialog.setCanceledOnTouchOutside(true);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int width = (int)(metrics.widthPixels * 0.9);
		lp.width = width;
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		dialog.getWindow().setAttributes(lp);
	}

}
