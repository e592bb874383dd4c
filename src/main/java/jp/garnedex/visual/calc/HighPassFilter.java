package jp.garnedex.visual.calc;

/**
 * センサーの値を低周波数変換し、元の値から引くことで高周波の成分のみを取り出すフィルタ。
 */
public class HighPassFilter {
	private static final float DEFAULT_FACTOR = 0.1f;
	private float factor = DEFAULT_FACTOR;

	private Vector3f storedValues = new Vector3f(); // フィルタされた値を格納する

	public HighPassFilter(float factor) {
		this.factor = factor;
	}

	public HighPassFilter() {
		this(DEFAULT_FACTOR);
	}

	/**
	 * 与えられたベクトルにフィルターをかけ、その結果で元のベクトル値を上書きする。
	 *
	 * @param vector
	 */
	public void processReplace(Vector3f vector) {
		// Exponential moving average. With factor 0.1 and a steady input of 10, the stored value
		// goes 1, 1.9, 2.71, … and approaches 10.
		storedValues.x = vector.x * factor + storedValues.x * (1 - factor);
		storedValues.y = vector.y * factor + storedValues.y * (1 - factor);
		storedValues.z = vector.z * factor + storedValues.z * (1 - factor);

		// Subtracting the average leaves only the change, so the outputs 9, 8.1, … decay toward 0.
		vector.x -= this.storedValues.x;
		vector.y -= this.storedValues.y;
		vector.z -= this.storedValues.z;
	}
}
