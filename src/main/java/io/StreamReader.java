/*
 * Collects all of a stream's bytes into one array.
 */
package io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream to its end. The stream is not closed.
 */
public class StreamReader {

	public static byte[] readAllBytes(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		// read returns -1 at the end, and with a non-empty buffer it blocks until a byte arrives,
		// so the loop stops only at the end of the stream.
		while ((n = is.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
