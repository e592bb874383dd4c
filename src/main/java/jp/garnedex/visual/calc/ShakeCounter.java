package jp.garnedex.visual.calc;

/**
 * 加速度センサーの値から、「振った回数」をカウントし、その回数をgetCount()で受け取れるようにする為のクラス。
 */
public class ShakeCounter {
	private LowPassFilter lowPassFilter;
	private HighPassFilter highPassFilter;

	private static final float SHAKE_DOT_THRESHOLD = 0.05f;

	private int count;
	private Vector3f currentValues;
	private Vector3f lastPos;
	private Vector3f lastDir;
	private Vector3f delta;

	public ShakeCounter() {
		this.lowPassFilter = new LowPassFilter();
		this.highPassFilter = new HighPassFilter();
		this.currentValues = new Vector3f();
		this.delta = new Vector3f();
	}

	public int getCount() {
		return this.count;
	}

	public void onSensorValueChanged(float x, float y, float z) {
		currentValues.set(x, y, z);
		// The low-pass removes jitter and the high-pass then removes the slowly varying part, such
		// as gravity. Order matters because both filters keep state.
		lowPassFilter.processReplace(currentValues);
		highPassFilter.processReplace(currentValues);

		/* 前回からの変化量ベクトルの向きが前回と逆向きになったら、1回振ったとみなす。
		 */
		if (lastPos == null) {
			lastPos = new Vector3f(currentValues);
		} else {
			delta.sub(currentValues, lastPos);

			// The first delta only seeds the direction, so no shake can be counted before the
			// third sample.
			if (lastDir == null) {
				lastDir = new Vector3f();
				lastDir.set(delta);
				lastPos.set(currentValues);
			} else {
				float dot = Vector3f.dot(lastDir, delta);
				// A reversal counts only when the dot product is below -0.05, which ignores small
				// opposing noise.
				if (dot < -SHAKE_DOT_THRESHOLD) {
					this.count++;
				}

				lastPos.set(currentValues);
				lastDir.set(delta);
			}
		}
	}
}
