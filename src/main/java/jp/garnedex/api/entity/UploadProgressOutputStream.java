/*
 * Passes bytes through to the wrapped stream, keeps a running count and reports it together with
 * the fixed expected total after every write.
 */
package jp.garnedex.api.entity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jp.garnedex.api.FileUploadListener;

/**
 * 書き込んだバイト数の累計を FileUploadListener に通知する出力ストリーム。
 */
class UploadProgressOutputStream extends FilterOutputStream {

	private final FileUploadListener listener;
	private final long totalBytes;
	private long uploadedBytes = 0;

	UploadProgressOutputStream(OutputStream out, FileUploadListener listener, long totalBytes) {
		super(out);
		this.listener = listener;
		this.totalBytes = totalBytes;
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		uploadedBytes++;
		listener.onProgress(uploadedBytes, totalBytes);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// A whole block goes to the wrapped stream in one call and is reported once: writing 4096
		// and then 1000 bytes of a 5096-byte part gives onProgress(4096, 5096), then
		// onProgress(5096, 5096).
		out.write(b, off, len);
		uploadedBytes += len;
		listener.onProgress(uploadedBytes, totalBytes);
	}
}
