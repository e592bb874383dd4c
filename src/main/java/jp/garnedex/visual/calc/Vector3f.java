/*
 * Mutable three-component float vector for sensor math; set and sub write into the receiver
 * instead of returning a new vector, and dot returns a scalar.
 */
package jp.garnedex.visual.calc;

/**
 * センサー値の計算に使う3次元ベクトル。
 */
public class Vector3f {
	public float x;
	public float y;
	public float z;

	public Vector3f() {
	}

	public Vector3f(Vector3f v) {
		set(v);
	}

	public void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void set(Vector3f v) {
		set(v.x, v.y, v.z);
	}

	/**
	 * このベクトルを a - b にする。
	 */
	public void sub(Vector3f a, Vector3f b) {
		set(a.x - b.x, a.y - b.y, a.z - b.z);
	}

	/**
	 * 内積を返す。
	 */
	public static float dot(Vector3f a, Vector3f b) {
		// For example (1,2,3)·(4,5,6) = 4 + 10 + 18 = 32.
		return a.x * b.x + a.y * b.y + a.z * b.z;
	}
}
