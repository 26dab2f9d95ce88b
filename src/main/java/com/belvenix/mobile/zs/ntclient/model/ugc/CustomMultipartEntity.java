/*
 * Wraps the stream given to writeTo in a counting filter, so every byte the parent multipart
 * writer emits passes through it. Each write reports the running total to the listener on the
 * writing thread. A new counter is made for each writeTo call, so a second write of the same
 * entity starts again from zero.
 */
package com.belvenix.mobile.zs.ntclient.model.ugc;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * 带进度的上传实体
 * A multipart entity that tells its listener the running count of bytes written.
 */
public class CustomMultipartEntity extends MultipartEntity {
	/**
	 * Must not be null, because every write calls it.
	 */
	private final ProgressListener listener;

	public CustomMultipartEntity(ProgressListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		super.writeTo(new CountingOutputStream(outstream, listener));
	}

	public interface ProgressListener {
		void transferred(long num);
	}

	private static class CountingOutputStream extends FilterOutputStream {
		private final ProgressListener listener;
		private long transferred;

		public CountingOutputStream(OutputStream out, ProgressListener listener) {
			super(out);
			this.listener = listener;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// Sends the block to the wrapped stream in one call instead of FilterOutputStream's
			// default byte-by-byte loop, and counts it once.
			out.write(b, off, len);
			transferred += len;
			// Passes the running total, not len. For example, writes of 4096 and then 1000 bytes
			// report 4096 and then 5096.
			listener.transferred(transferred);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			transferred++;
			listener.transferred(transferred);
		}
	}
}
