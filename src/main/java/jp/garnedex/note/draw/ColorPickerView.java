/*
 * Lays out a fixed palette as a square grid of colored cells and reports the color under the
 * finger to a registered listener. The constructor builds one Cell per palette entry. The first
 * onDraw computes cell positions once from the view size. Touch handling then tests every cell
 * against the touch point. Both pressing and dragging report, so the listener may receive several
 * colors during one gesture.
 */
package jp.garnedex.note.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View{

	public interface OnColorPickListener{
		public void onColorPicked(int pickedColor);
	}

	private OnColorPickListener listener;

	public void setOnColorPickListener(OnColorPickListener listener){
		this.listener = listener;
	}

	//1行9色ずつ、各列に表示される色
	private static final int [] colors = {
		//黒・灰色系と基本色
		0x00000000, 0x00333333, 0x00888888, 0x00CCCCCC, 0x00FFFFFF, 0x00ED1C24, 0x00009D57, 0x000081C4, 0x00FCB131,
		//赤系
		0x00FFCCCC, 0x00FF989A, 0x00FF686D, 0x00FC3A41, 0x00ED1C24, 0x00C90B12, 0x009B0409, 0x00670204, 0x00330000,
		//橙系
		0x00FFCC99, 0x00FFAF6A, 0x00FF9642, 0x00FF7B1B, 0x00FF6600, 0x00E55800, 0x00BF4D00, 0x00984605, 0x006F3E0F,
		//黄系
		0x00FFFFCC, 0x00FFFF90, 0x00FFFF56, 0x00FFFF00, 0x00F4F400, 0x00D3D300, 0x00A4A400, 0x00696900, 0x00333300,
		//緑系
		0x0099FF99, 0x006BE688, 0x0042CF79, 0x001AB568, 0x00009D57, 0x00008142, 0x0000652C, 0x00004916, 0x00002D00,
		//水色系
		0x0099FFFF, 0x0068F5F5, 0x0040ECEC, 0x0018DEDE, 0x0000CCCC, 0x0000ACAC, 0x00008585, 0x00005E5E, 0x00003333,
		//青系
		0x00CCFFFF, 0x00A1D7FF, 0x0076ADFF, 0x005088FF, 0x003165FF, 0x001D47E2, 0x00112FBC, 0x00091893, 0x00000066,
		//紫系
		0x00CCCCFF, 0x00AC9AFF, 0x00977AFF, 0x007B50FF, 0x006633FF, 0x00541FEB, 0x004713D4, 0x003A09B5, 0x002E0099,
		//桃系
		0x00FFCCFF, 0x00F59CF5, 0x00ED7AED, 0x00E153E1, 0x00CC31CC, 0x00B01FB0, 0x00851185, 0x00570857, 0x00310031,
		};

	private Cell [] cells = new Cell[colors.length];

	/**
	 * Set once setup has run, and cell positions are not recomputed after that, so they reflect
	 * the size seen on the first draw.
	 */
	private boolean setuped = false;

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);

		for(int i = 0; i < cells.length; i++){
			// OR-ing with 0xff000000 replaces whatever alpha byte the table entry holds with full
			// opacity.
			cells[i] = new Cell(colors[i] | 0xff000000);
		}
	}

	private void setup(){
		int w = getWidth();
		int h = getHeight();

		int tmpL = w;
		if(h < tmpL){
			tmpL = h;
		}
		// The cell edge d is a tenth of the shorter side. For example, a 1000x800 view gives d =
		// 80, a grid 800 wide, and startX = 100 to center it horizontally.
		float d = tmpL / 10.f;

		//横10列×縦9行のマスを中央寄せで配置する。
		float ww = d * 10;
		float startX = (w - ww) / 2.0f;
		float startY = 0;
		int index = 0;
		// Columns are the outer loop, so consecutive palette entries fill one column top to
		// bottom, nine per column. Skipping column 1 leaves nine columns of nine, which matches
		// the 81 palette entries.
		for(int i = 0; i < 10; i++){
			for(int j = 0; j < 9; j++){

				//2列目(i == 1)は空けておく
				if(i == 1){
					continue;
				}
				float x = startX + d * i;
				float y = startY + d * j;

				cells[index].init(x, y, d, d);
				index++;
			}
		}

		setuped = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if(!setuped){
			setup();
		}

		Paint p = new Paint();

		for(int i = 0; i < cells.length; i++){
			cells[i].draw(canvas, p);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = true;
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Handling both DOWN and MOVE and returning true keeps the gesture's later events
			// coming here, so dragging across the grid keeps reporting colors.
			processTouchDown(event);
			break;

		default:
			ret = super.onTouchEvent(event);
		}
		return ret;
	}

	private void processTouchDown(MotionEvent event){
		float x = event.getX();
		float y = event.getY();

		for(int i = 0; i < cells.length; i++){
			boolean selected = cells[i].checkSelected(x, y);
			if(selected){
				listener.onColorPicked(cells[i].color);
			}
		}
	}

	private static class Cell{
		int color;
		float x, y;
		float w, h;

		private Cell(int color){
			this.color = color;
		}

		private void init(float x, float y, float w, float h){
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
		}

		private void draw(Canvas canvas, Paint p){
			p.setColor(color);
			canvas.drawRect(x + 1, y + 1, x + w - 1, y + h - 1, p);
		}
		private boolean checkSelected(float ax, float ay){
			// The bounds are strict, so a point on a cell edge matches no cell, and two
			// neighboring cells that share an edge can never both match.
			return x < ax && ax < x + w && y < ay && ay < y + h;
		}
	}
}
