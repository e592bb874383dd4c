/*
 * Receives progress as one int named percent.
 */
package jp.garnedex.api;

public interface ProgressListener {
	void onProgress(int percent);
}
