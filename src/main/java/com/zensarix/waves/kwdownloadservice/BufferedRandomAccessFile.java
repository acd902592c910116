package com.zensarix.waves.kwdownloadservice;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 带写缓冲的RandomAccessFile，seek和close前写出缓冲
 *
 */
public class BufferedRandomAccessFile extends RandomAccessFile {
	private byte[] buf = new byte[64 * 1024];
	private int count;

	public BufferedRandomAccessFile(File file, String mode) throws FileNotFoundException {
		super(file, mode);
	}

	private void flushBuffer() throws IOException {
		if (count > 0) {
			super.write(buf, 0, count);
			count = 0;
		}
	}

	@Override
	public void write(int b) throws IOException {
		if (count == buf.length) {
			flushBuffer();
		}
		buf[count++] = (byte) b;
	}

	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (len > buf.length - count) {
			flushBuffer();
		}
		if (len >= buf.length) {
			super.write(b, off, len);
			return;
		}
		System.arraycopy(b, off, buf, count, len);
		count += len;
	}

	@Override
	public void seek(long pos) throws IOException {
		flushBuffer();
		super.seek(pos);
	}

	@Override
	public long getFilePointer() throws IOException {
		return super.getFilePointer() + count;
	}

	@Override
	public void close() throws IOException {
		flushBuffer();
		super.close();
	}
}
