/*
 * Holds a named bitmap; unload recycles it and clears the reference, so repeated calls do nothing.
 */
package jp.garnedex.visual.view;

import android.graphics.Bitmap;

public class PlainTexParts {
	public String name;
	public Bitmap bitmap;

	public PlainTexParts(String name, Bitmap bitmap) {
		this.name = name;
		this.bitmap = bitmap;
	}

	public void unload() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}
}
