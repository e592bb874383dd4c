package jp.garnedex.visual.calc;

/**
 * センサーの値から低周波の成分のみを取り出すフィルタ。
 */
public class LowPassFilter {
	private static final float DEFAULT_FACTOR = 0.1f;
	private float factor = DEFAULT_FACTOR;

	private Vector3f storedValues = new Vector3f();

	/**
	 * Factor is the weight of the new sample. 1 passes input through unchanged, and smaller values
	 * smooth more.
	 */
	public LowPassFilter(float factor) {
		this.factor = factor;
	}

	public LowPassFilter() {
		this(DEFAULT_FACTOR);
	}

	/**
	 * 与えられたベクトルにフィルターをかけ、その結果で元のベクトル値を上書きする。
	 *
	 * @param vector
	 */
	public void processReplace(Vector3f vector) {
		/* 格納済みの値と今回の値を factor で重み付けした移動平均を取る。
		 */
		storedValues.x = vector.x * factor + storedValues.x * (1 - factor);
		storedValues.y = vector.y * factor + storedValues.y * (1 - factor);
		storedValues.z = vector.z * factor + storedValues.z * (1 - factor);

		// Output is the running average. State persists across calls, so each instance should
		// serve a single sensor stream.
		vector.x = this.storedValues.x;
		vector.y = this.storedValues.y;
		vector.z = this.storedValues.z;
	}
}
