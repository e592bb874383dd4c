/*
 * Shows the model's drawing through an offscreen bitmap the size of the model, painted onto the
 * view through a matrix that fits, pans and zooms it. Lines are rendered into the bitmap
 * incrementally. calcPos maps view touches back to model coordinates through an inverse matrix
 * that is recomputed after every matrix change. setModel must come before onResume and before the
 * first draw, since both read the model's size, and drawing does nothing until onResume has
 * created the bitmap.
 */
package jp.garnedex.note.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class DrawView extends View{

	private Paint paint = new Paint();
	private Bitmap offscreenBitmap;
	private Canvas offscreenCanvas;
	private DrawModel model;

	private DrawRenderer renderer = new DrawRenderer();

	/**
	 * ピンチ操作・移動で使用する表示用の行列。
	 */
	private Matrix matrix = new Matrix();

	private Matrix savedMatrix = new Matrix();
	private Matrix invMatrix = new Matrix();

	/**
	 * The number of model lines already painted into the offscreen bitmap; zero makes the next
	 * draw repaint from the first line.
	 */
	private int drawnLineSize = 0;

	private float initialScale = 1.f;
	private Matrix initialMatrix = new Matrix();

	private boolean setuped = false;

	public DrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setModel(DrawModel model){
		this.model = model;
	}

	public void reset(){
		drawnLineSize = 0;
		if(offscreenBitmap != null){
			paint.setColor(Color.WHITE);
			int w = offscreenBitmap.getWidth();
			int h = offscreenBitmap.getHeight();
			offscreenCanvas.drawRect(new Rect(0, 0, w, h), paint);
		}
	}

	private void setup(){
		setuped = true;

		float dw = getWidth();
		float dh = getHeight();

		float mw = model.getWidth();
		float mh = model.getHeight();

		float scaleW = dw / mw;
		float scaleH = dh / mh;

		//縦幅、横幅のうち、小さい方に合わせる
		initialScale = scaleW;
		// Taking the smaller ratio keeps the whole model visible. A 1000x500 model in an 800x600
		// view gives ratios 0.8 and 1.2, so the scale is 0.8 and the offsets are 0 and 100.
		if(initialScale > scaleH){
			initialScale = scaleH;
		}

		//縦と横の真ん中に配置
		float mcx = mw * initialScale / 2.f;
		float mcy = mh * initialScale / 2.f;

		float ddx = dw / 2.f - mcx;
		float ddy = dh / 2.f - mcy;

		matrix.setScale(initialScale, initialScale);
		matrix.postTranslate(ddx, ddy);

		initialMatrix.set(matrix);

		//座標計算のために、逆行列も計算しておく
		matrix.invert(invMatrix);


		setuped = true;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if(model != null){
			if(!setuped){
				setup();
			}

			if(offscreenBitmap != null){
				// The bitmap keeps earlier output, so rendering restarts at the last line drawn in
				// the previous pass instead of at zero.
				int startIndex = drawnLineSize - 1;
				if(startIndex < 0){
					startIndex = 0;
				}
				renderer.renderModel(offscreenCanvas, model, paint, startIndex, 0, 0);

				canvas.drawBitmap(offscreenBitmap, matrix, paint);

				drawnLineSize = model.getLineSize();
			}
		}
	}

	private float [] tmpPoints = new float[2];
	public void shift(float dx, float dy){
		matrix.postTranslate(dx, dy);

		//座標計算のために、逆行列も計算しておく
		matrix.invert(invMatrix);
	}

	/**
	 * ペン入力(viewの座標)を逆行列でアプリ内部の座標に変換する。
	 */
	public void calcPos(float ox, float oy, PointF outPoint){

		tmpPoints[0] = ox;
		tmpPoints[1] = oy;
		invMatrix.mapPoints(tmpPoints);
		outPoint.x = tmpPoints[0];
		outPoint.y = tmpPoints[1];
	}

	public void saveMatrix(){
		savedMatrix.set(matrix);
	}

	private float [] tmpMatrixValues = new float[16];
	private Matrix tmpMatrix = new Matrix();
	public void zoom(float cx, float cy, float deltaScale){

		// Scaling always starts from the matrix stored by saveMatrix, so deltaScale is the total
		// factor since that call, not a per-event step.
		tmpMatrix.set(savedMatrix);

		tmpMatrix.postScale(deltaScale, deltaScale, cx, cy);

		//初期スケールより縮小されていた場合は初期状態に戻す
		tmpMatrix.getValues(tmpMatrixValues);
		// Index 0 is the x scale, which equals the overall scale while only scaling and
		// translation are applied. Falling below the fitted scale restores the initial matrix,
		// which also undoes any pan.
		float currentScale = tmpMatrixValues[0];
		if(currentScale < initialScale){
			matrix.set(initialMatrix);
		}
		else{
			matrix.set(tmpMatrix);
		}

		//座標計算のために、逆行列も計算しておく
		matrix.invert(invMatrix);
	}

	public void onResume(){
		createBitmap();
	}

	public void onPause(){
		releaseBitmap();
	}

	private void createBitmap(){

		if(offscreenBitmap != null){
			offscreenBitmap.recycle();
		}

		offscreenBitmap = Bitmap.createBitmap(model.getWidth(), model.getHeight(), Bitmap.Config.RGB_565);
		offscreenCanvas = new Canvas(offscreenBitmap);
		reset();
	}

	private void releaseBitmap(){

		if(offscreenBitmap != null){
			offscreenBitmap.recycle();
			offscreenBitmap = null;
			offscreenCanvas = null;
		}
		reset();
	}

}
