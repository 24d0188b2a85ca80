/*
 * Wraps the standard library's UTF-8 conversions and rethrows UnsupportedEncodingException
 * unchecked; every Java platform must support UTF-8, so those catches do not fire.
 */
package util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URL and text helpers, all in UTF-8.
 */
public class UrlUtils {

	/**
	 * Every character that is not a letter, digit, dot or dash becomes an underscore.
	 */
	public static String toFileName(String url) {
		// For example, x:y/z?q=1 becomes x_y_z_q_1.
		return url.replaceAll("[^A-Za-z0-9.\\-]", "_");
	}

	public static String bytesToString(byte[] bytes) {
		try {
			return new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public static String encode(String text) {
		try {
			// This is form encoding: a space becomes + and an & becomes %26.
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
