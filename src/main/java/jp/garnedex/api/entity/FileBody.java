/*
 * Sends a file as one multipart part, reporting written byte counts to an optional listener in the
 * same way as the byte-array part, with the file's content length as the total.
 */
package jp.garnedex.api.entity;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import jp.garnedex.api.FileUploadListener;

/**
 * 送信したバイト数を FileUploadListener に通知するファイルのパート。
 */
public class FileBody extends org.apache.http.entity.mime.content.FileBody {

	private FileUploadListener listener;

	public FileBody(File file) {
		super(file);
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
		// The total is read once, before writing starts, and is passed unchanged with every
		// progress call.
		long totalBytes = getContentLength();
		super.writeTo(new UploadProgressOutputStream(out, listener, totalBytes));
		listener.onCompleted(totalBytes);
	}
}
