/*
 * Static helpers that read a whole stream into bytes or a string, or write a string out, in a
 * single call.
 */
package com.dalnonex.lib.common.io.file.util;

import com.dalnonex.io.buffer.ExposedByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes whole streams; every method closes the stream it is given.
 */
public final class TextFileReader {

	private TextFileReader() {
	}

	public static byte[] readBytes(InputStream in) throws IOException {
		try {
			ExposedByteArrayOutputStream out = new ExposedByteArrayOutputStream();
			out.readFrom(in);
			return out.toByteArray();
		} finally {
			// The stream is closed in finally, so it is released even when reading throws.
			in.close();
		}
	}

	public static String readString(InputStream in, String encoding) throws IOException {
		// An unknown encoding name throws UnsupportedEncodingException, and by then the stream has
		// already been read and closed.
		return new String(readBytes(in), encoding);
	}

	public static void writeString(CharSequence text, OutputStream out, String encoding) throws IOException {
		try {
			out.write(text.toString().getBytes(encoding));
		} finally {
			out.close();
		}
	}
}
