/*
 * Lets the user pick a color and returns it to the caller. The starting color arrives in the
 * "color" extra, defaulting to black, and is shown as both the current and the new color. Each
 * pick updates the new color; OK returns it with RESULT_OK, while cancel or back returns
 * RESULT_CANCELED.
 */
package jp.garnedex.note.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import greendroid.widget.ActionBar;

import jp.garnedex.R;
import jp.garnedex.note.draw.ColorDisplayView;
import jp.garnedex.note.draw.ColorPickerView;

public class BookColorPickActivity extends NoteBaseActivity implements ColorPickerView.OnColorPickListener {

	ColorDisplayView displayView;
	
	private int color;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Set first so leaving by cancel or back reports RESULT_CANCELED; only onOkButtonClicked
		// replaces it.
		setResult(RESULT_CANCELED);

		setActionBarContentView(R.layout.book_color_pick);
		
		setTitle("色を選択");

		customizeActionBar();
		
		ColorPickerView pickerView = (ColorPickerView)findViewById(R.id.colorpick_book_color_pick);
		displayView = (ColorDisplayView)findViewById(R.id.colordisplay_book_color_pick);

		pickerView.setOnColorPickListener(this);

		Intent i = getIntent();
		color = i.getIntExtra("color", Color.BLACK);
		displayView.setCurrentColor(color);
		// The current color keeps the starting value for comparison, while the new color follows
		// each pick.
		displayView.setNewColor(color);
	}

	private void customizeActionBar() {

		ActionBar actionBar = getActionBar_2();
		actionBar.setType(ActionBar.Type.Empty);
	}
	
	public void onOkButtonClicked(View view) {

		Intent intent = new Intent();
		// If nothing was picked, the starting color is returned unchanged.
		intent.putExtra("color", color);
		setResult(RESULT_OK, intent);

		// ok選択時は無条件でfinish()
		finish();
	}

	public void onCancelButtonClicked(View view) {

		finish();
	}

	@Override
	public void onColorPicked(int color) {

		this.color = color;
		displayView.setNewColor(color);
	}
}
