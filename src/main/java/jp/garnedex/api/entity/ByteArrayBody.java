/*
 * Sends an in-memory byte array as one multipart part and, once a listener is set, reports running
 * byte counts during the write and a completion call with the full length afterwards.
 */
package jp.garnedex.api.entity;

import java.io.IOException;
import java.io.OutputStream;

import jp.garnedex.api.FileUploadListener;

/**
 * 送信したバイト数を FileUploadListener に通知するバイト配列のパート。
 */
public class ByteArrayBody extends org.apache.http.entity.mime.content.ByteArrayBody {

	private FileUploadListener listener;

	public ByteArrayBody(byte[] data, String mimeType, String filename) {
		super(data, mimeType, filename);
	}

	/**
	 * null なら通知しない。
	 */
	public void setFileUploadListener(FileUploadListener listener) {
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		if (listener == null) {
			super.writeTo(out);
			return;
		}
		long totalBytes = getContentLength();
		// Counting happens in the wrapping stream; onCompleted runs only after the parent has
		// written the whole array without throwing.
		super.writeTo(new UploadProgressOutputStream(out, listener, totalBytes));
		listener.onCompleted(totalBytes);
	}
}
