/*
 * Reads, writes and deletes files by absolute path. Text is always UTF-8, and I/O errors are
 * rethrown unchecked as RuntimeException. getRootDir is the app's private files dir, under which
 * callers such as ProfileFiles build their paths.
 */
package util;

import com.cylara.mobiaudit.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import io.StreamReader;

/**
 * Plain file access on absolute paths under the app's files dir.
 */
public class Storage {

	public static File getRootDir() {
		return App.getContext().getFilesDir();
	}

	/**
	 * Null when the file does not exist.
	 */
	public static String readText(String path) {
		File file = new File(path);
		// A missing file returns null, but a file that exists and cannot be read still throws.
		if (!file.exists()) {
			return null;
		}
		try {
			InputStream is = new FileInputStream(file);
			try {
				return UrlUtils.bytesToString(StreamReader.readAllBytes(is));
			} finally {
				is.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Creates the parent folders first.
	 */
	public static void writeText(String path, String text, boolean append) {
		File file = new File(path);
		// The path must have a parent folder, since getParentFile returns null for a bare file
		// name. mkdirs does nothing when the folders already exist.
		file.getParentFile().mkdirs();
		try {
			// With append true the text goes to the end, as the encrypted log needs; with false
			// the file is replaced.
			OutputStream os = new FileOutputStream(file, append);
			try {
				os.write(text.getBytes("UTF-8"));
			} finally {
				os.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static boolean exists(String path) {
		return new File(path).exists();
	}

	public static void delete(String path) {
		// The result of delete is ignored, so a missing file is not an error.
		new File(path).delete();
	}

	public static void deleteDirectory(String path) {
		File dir = new File(path);
		// listFiles returns null for a plain file or a missing path, which ends the recursion
		// there. Children are deleted first because File.delete cannot remove a folder that is not
		// empty.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDirectory(child.getAbsolutePath());
			}
		}
		dir.delete();
	}
}
