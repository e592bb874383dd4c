/*
 * Lets the user draw on a canvas sized from the BookDto in the launching intent, then hands the
 * drawing to the preview screen. onTouch dispatches each DrawView touch by action to the
 * processTouch methods. In PEN and ERASER modes those methods build lines in the DrawModel from
 * model coordinates; in MOVE mode they pan the view or pinch-zoom it instead. The mode, the pen
 * colour and the two stroke widths live here and are pushed into the shared model when the mode, a
 * slider or the colour changes, so the model draws with whatever was set last. The eraser is
 * simply a white pen with its own width.
 */
package jp.garnedex.note.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarItem;

import jp.garnedex.R;
import jp.garnedex.config.ConfigPreferences;
import jp.garnedex.note.draw.ColorDisplayButton;
import jp.garnedex.note.draw.DrawModel;
import jp.garnedex.note.draw.DrawView;
import jp.garnedex.note.dto.BookDto;
import jp.garnedex.widget.CustomActionBarItem;
import jp.garnedex.widget.ToggleTouchableImageView;

public class BookDrawActivity extends NoteBaseActivity implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener {
	
	private enum Mode {
		MOVE,
		PEN,
		ERASER
	};
	
	/**
	 * Width that a slider at progress 100 stands for; both sliders hold their width as a
	 * percentage of this.
	 */
	private static final float MAX_STROKE_WIDTH = 50;
	
	private static final int REQUEST_COLOR_PICK = 1;
	
	private ToggleTouchableImageView moveButton;
	private ToggleTouchableImageView penButton;
	private ToggleTouchableImageView eraserButton;
	
	private LinearLayout penPanel;
	private LinearLayout eraserPanel;

	private DrawModel model;
	private DrawView drawView;

	private ColorDisplayButton colorButton;

	/**
	 * Reused output point for DrawView.calcPos, so touch handling does not allocate a PointF per
	 * event.
	 */
	private PointF tmpPiont = new PointF();

	private Mode mode;

	/**
	 * Raw view position of the previous touch event, used in MOVE mode to pan by the finger's
	 * movement since then.
	 */
	private float lastX;

	private float lastY;

	/**
	 * Finger spacing when the second pointer went down; the pinch scale is measured against this,
	 * not against the previous move.
	 */
	private float oldPointersDistance = 0;

	/**
	 * Midpoint of the two fingers at pinch start, kept as the zoom centre for the whole gesture.
	 */
	private PointF zoomingPos = new PointF();
	
	/**
	 * Set only by a two-finger pointer-down in MOVE mode and cleared on the next down or up; while
	 * set, moves zoom instead of pan.
	 */
	private boolean zooming = false;

	private BookDto bookDto;

	private SeekBar penSlider;

	private SeekBar eraserSlider;

	private int penColor = Color.BLACK;
	
	private float penStrokeWidth = 25;
	
	private float eraserStrokeWidth = 25;
	
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setActionBarContentView(R.layout.book_draw);
		this.setTitle("");
		
		customizeActionBar();

		// The intent must carry a BookDto under book_info, because the canvas size is read from it
		// here.
		this.bookDto = (BookDto) getIntent().getSerializableExtra("book_info");
		this.model = new DrawModel(bookDto.getCanvasWidth(), bookDto.geCanvasHeight());
		
		this.drawView = (DrawView) findViewById(R.id.panel_draw);
		this.drawView.setModel(model);
		this.drawView.setOnTouchListener(this);

		this.moveButton = (ToggleTouchableImageView) findViewById(R.id.btn_move);
		this.penButton = (ToggleTouchableImageView) findViewById(R.id.btn_pen);
		this.eraserButton = (ToggleTouchableImageView) findViewById(R.id.btn_eraser);
		this.colorButton = (ColorDisplayButton) findViewById(R.id.btn_book_draw_slider_pen_color);

		this.penPanel = (LinearLayout) findViewById(R.id.layout_book_draw_slider_pen);
		this.eraserPanel = (LinearLayout) findViewById(R.id.layout_draw_slider_eraser_bar);
		// Both panels start hidden; setMode then shows only the one for the current mode.
		this.penPanel.setVisibility(LinearLayout.GONE);
		this.eraserPanel.setVisibility(LinearLayout.GONE);
		
		this.penSlider = (SeekBar) findViewById(R.id.slider_book_draw_slider_pen);
		this.eraserSlider = (SeekBar) findViewById(R.id.slider_book_draw_slider_eraser);
		this.penSlider.setOnSeekBarChangeListener(this);
		this.eraserSlider.setOnSeekBarChangeListener(this);
		
		// The model starts with the pen settings, and each slider position comes from its width:
		// 25 * 100 / 50 gives progress 50.
		this.model.setColor(this.penColor);
		this.model.setStrokeWidth(penStrokeWidth);
		this.penSlider.setProgress((int) (penStrokeWidth * 100 / MAX_STROKE_WIDTH));
		this.eraserSlider.setProgress((int) (eraserStrokeWidth * 100 / MAX_STROKE_WIDTH));
		
		setMode(Mode.PEN);
		
		ConfigPreferences pref = this.getConfigPreferences();
		// The drawing hint is shown only while the preference says it has not been displayed.
		if ( !pref.isDrawingInstructionDisplayed()) {
			Toast.makeText(this, "書き終わったら画面右上の [投稿内容確認] を押してください。", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Swaps in an empty action bar with one post item; since it is the only item added, a click at
	 * position 0 is that item and opens the preview.
	 */
	public void customizeActionBar() {
		ActionBar actionBar = getActionBar_2();
		actionBar.setType(ActionBar.Type.Empty);
		
		ActionBarItem item = actionBar.newActionBarItem(CustomActionBarItem.class)
			.setDrawable(R.drawable.action_bar_post_drawing);
		actionBar.addItem(item);
		
		actionBar.setOnActionBarListener(new ActionBar.OnActionBarListener() {

			@Override
			public void onActionBarItemClicked(int position) {
				if (position == 0) {
					processMoveToPreview();
				}
			}
		});
	}
	
	/**
	 * Shows only the settings panel for the new mode and selects only its button; MOVE shows no
	 * panel. The model's colour and width are left alone, so the button handlers set them.
	 */
	private void setMode(Mode mode) {
		this.mode = mode;
		if (mode == Mode.MOVE) {
			this.penPanel.setVisibility(LinearLayout.GONE);
			this.eraserPanel.setVisibility(LinearLayout.GONE);
			this.moveButton.setSelected(true);
			this.penButton.setSelected(false);
			this.eraserButton.setSelected(false);
		} else if (mode == Mode.PEN) {
			this.penPanel.setVisibility(LinearLayout.VISIBLE);
			this.eraserPanel.setVisibility(LinearLayout.GONE);
			this.moveButton.setSelected(false);
			this.penButton.setSelected(true);
			this.eraserButton.setSelected(false);
		} else if (mode == Mode.ERASER) {
			this.penPanel.setVisibility(LinearLayout.GONE);
			this.eraserPanel.setVisibility(LinearLayout.VISIBLE);
			this.moveButton.setSelected(false);
			this.penButton.setSelected(false);
			this.eraserButton.setSelected(true);
		}
	}

	@Override
	protected void onResume() {
		drawView.onResume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		drawView.onPause();
		super.onPause();
	}

		
	public void onPostButtonClicked(View view) {
		processMoveToPreview();
	}

	public void onMoveButtonClicked(View view) {
		setMode(Mode.MOVE);
	}

	/**
	 * Puts the saved pen colour and width back into the model, since the eraser overwrote them.
	 */
	public void onPenButtonClicked(View view) {
		setMode(Mode.PEN);
		this.model.setColor(this.penColor);
		this.model.setStrokeWidth(this.penStrokeWidth);
	}

	/**
	 * Erasing draws in white with the eraser's own width, while penColor is kept for returning to
	 * PEN.
	 */
	public void onEraserButtonClicked(View view) {
		setMode(Mode.ERASER);
		this.model.setColor(Color.WHITE);
		this.model.setStrokeWidth(this.eraserStrokeWidth);
	}
	
	/**
	 * Opens the picker with the current pen colour; the choice comes back in onActivityResult
	 * under the same color extra.
	 */
	public void onColorButtonClicked(View view) {
		Intent intent = new Intent(this, BookColorPickActivity.class);
		intent.putExtra("color", this.penColor);
		this.startActivityForResult(intent, REQUEST_COLOR_PICK);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_COLOR_PICK && resultCode == RESULT_OK) {
			// Black is the fallback if the picker returns no color extra.
			int color = data.getIntExtra("color", Color.BLACK);
			onColorPicked(color);
		}
	}

	/**
	 * The view is reset after the model changes so the next invalidate redraws from the model's
	 * new state; redo below follows the same order.
	 */
	public void onUndoButtonClicked(View view) {
		model.undo();
		drawView.reset();
		drawView.invalidate();
	}

	public void onRedoButtonClicked(View view) {
		model.redo();
		drawView.reset();
		drawView.invalidate();
	}

	public boolean onTouch(View v, MotionEvent event) {
		
		boolean result = true;
		
		// ACTION_MASK drops the pointer-index bits, so a second finger's down or up compares equal
		// to ACTION_POINTER_DOWN or ACTION_POINTER_UP.
		int maskedAction =  event.getAction() & MotionEvent.ACTION_MASK;
		
		if (maskedAction == MotionEvent.ACTION_DOWN) {
			processTouchDown(event);
			
		} else if (maskedAction == MotionEvent.ACTION_POINTER_DOWN) {
			processTouchPointerDown(event);
			
		} else if (maskedAction == MotionEvent.ACTION_MOVE || 
				maskedAction == MotionEvent.ACTION_POINTER_UP) {
			// A finger lifting while another stays down is handled like a move.
			processTouchMove(event);
			
		} else if (maskedAction == MotionEvent.ACTION_UP) {
			processTouchUp();
			
		} else {
			// Any other action, such as a cancel, is reported as not consumed.
			result = false;
		}
		
		return result;
	}
	
	/**
	 * TOUCH_DOWN時の処理
	 * @param event
	 */
	private void processTouchDown(final MotionEvent event) {
		// The raw position is kept for panning, while the converted position starts a new line in
		// PEN or ERASER mode; in MOVE mode a fresh first finger clears any leftover zoom state.
		this.lastX = event.getX();
		this.lastY = event.getY();
		drawView.calcPos(lastX, lastY, tmpPiont);
		float ptX = tmpPiont.x;
		float ptY = tmpPiont.y;
		
		if (this.mode != Mode.MOVE) {
			model.startLine(ptX, ptY);
		} else {
			this.zooming = false;;
		}
	}
	
	/**
	 * TOUCH_POINTER_DOWN時の処理
	 * @param event
	 */
	private void processTouchPointerDown(final MotionEvent event) {
		// A pinch starts only in MOVE mode with exactly two fingers more than 10 pixels apart,
		// which keeps the later scale divisor away from zero.
		if (this.mode == Mode.MOVE) {
			if (event.getPointerCount() == 2) {
				this.oldPointersDistance = calcPointersDistance(event);
				if (oldPointersDistance > 10f) {
					this.drawView.saveMatrix();
					calcPointersCenter(event, this.zoomingPos);
					this.zooming = true;
				}	
			}
		}
	}
	
	/**
	 * TOUCH_MOVE時の処理
	 * @param event
	 */
	private void processTouchMove(final MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		
		if (this.mode != Mode.MOVE) {
			// In drawing modes each move adds its point, in model coordinates, to the line opened
			// on touch down.
			drawView.calcPos(x, y, tmpPiont);
			float newX = tmpPiont.x;
			float newY = tmpPiont.y;
			model.addLineElem(newX, newY);
		} else {
			if (!this.zooming) {
				// Panning uses raw view coordinates, so the shift is just how far the finger moved
				// since the last event.
				float diffX = x - this.lastX;
				float diffY = y - this.lastY;
				drawView.shift(diffX, diffY);
			} else {
				// If the finger count is no longer two mid-pinch, the zoom is left as it was.
				if (event.getPointerCount() == 2) {
					float newDistance = calcPointersDistance(event);
					if (newDistance > 10f) {
						// Scale is relative to the pinch start: fingers 100 apart at the start and
						// 150 apart now give 1.5.
						float scale = newDistance / this.oldPointersDistance;
						this.drawView.zoom(zoomingPos.x, zoomingPos.y, scale);
					}
				}
			}
		}
		
		// The position is stored in every mode so the next pan step starts from here.
		this.lastX = x;
		this.lastY = y;
		this.drawView.invalidate();
	}
	

	/**
	 * TOUCH_UP時の処理
	 */
	private void processTouchUp() {
		// Closes the line opened on touch down, or ends the pinch in MOVE mode.
		if (this.mode != Mode.MOVE) {
			model.endLine();
		} else {
			this.zooming = false;;
		}				
	}
	
	/**
	 * 2つのタッチ座標間の距離を算出する
	 * @param event
	 * @return
	 */
	private float calcPointersDistance(final MotionEvent event) {
		// Straight-line distance between pointers 0 and 1: offsets of 3 and 4 give 5.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}
	
	
	/**
	 * 2つのタッチ座標の中点を算出する
	 * @param event
	 * @param outPoint
	 */
	private void calcPointersCenter(final MotionEvent event, final PointF outPoint) {
		// Averages pointers 0 and 1: fingers at x 100 and 300 give a centre x of 200.
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		outPoint.set(x / 2, y / 2);
	}
	
	/**
	 * Passes the model and book info on to the preview, so the model must be serializable or
	 * parcelable to fit in the intent; this screen stays open underneath.
	 */
	private void processMoveToPreview() {
		final Intent intent = new Intent(BookDrawActivity.this, BookPreviewActivity.class);
		intent.putExtra("book_draw_model", this.model);
		intent.putExtra("book_info", this.bookDto);
		this.startActivity(intent);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Turns progress back into width: progress 50 gives 50 * 50 / 100 = 25. The width goes to
		// the model at once and is saved for whichever of pen or eraser is active, so switching
		// modes restores it.
		float strokeWidth = MAX_STROKE_WIDTH * seekBar.getProgress() / 100;
		
		this.model.setStrokeWidth(strokeWidth);
		if (this.mode == Mode.PEN) {
			this.penStrokeWidth = strokeWidth;
		} else if (this.mode == Mode.ERASER) {
			this.eraserStrokeWidth = strokeWidth;
		}
	}

	/**
	 * Keeps the saved pen colour, the model and the colour swatch in step.
	 */
	public void onColorPicked(int color) {
		this.penColor = color;
		this.model.setColor(color);
		this.colorButton.setColor(color);
	}
}
