package jp.garnedex.api;

/**
 * Byte-count callbacks for a file upload. APIAsyncTask publishes uploadedBytes as task progress.
 */
public interface FileUploadListener {

	/**
	 * 途中経過の通知を受け取る。
	 * 
	 * @param uploadedBytes
	 * @param totalBytes
	 */
	public void onProgress(long uploadedBytes, long totalBytes);

	/**
	 * アップロード完了を通知する。
	 */
	public void onCompleted(long totalBytes);
}
