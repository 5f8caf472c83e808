/*
 * Reads a stream to its end, either into memory or into another stream, both through the same
 * buffered copy loop.
 */
package com.android.comment.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers. kb is the copy buffer's size in kilobytes. Neither method closes a stream.
 */
public class DataUtils {

	/** Reads in to its end and returns the bytes. */
	public static byte[] getInStreamData(InputStream in, int kb) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeInStreamDataToOutStream(in, out, kb);
		return out.toByteArray();
	}

	/** Copies in to its end into out. */
	public static void writeInStreamDataToOutStream(InputStream in, OutputStream out, int kb)
			throws IOException {
		// kb of 4 gives a 4096-byte buffer; a negative kb throws NegativeArraySizeException.
		byte[] buffer = new byte[kb * 1024];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		out.flush();
	}
}
