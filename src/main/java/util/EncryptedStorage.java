/*
 * Encrypts app data with one AES key that getKey creates on first use and stores Base64-encoded in
 * the default SharedPreferences. Every later call reads that same key back. There are two formats.
 * Streams carry a raw 16-byte IV ahead of the cipher text. Logs hold one Base64 line per entry, IV
 * plus cipher text, appended to a file through Storage. Decryption needs the stored key: if the
 * preference is removed, a new key is made and earlier data can no longer be read.
 */
package util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.cylara.mobiaudit.App;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import io.StreamReader;

/**
 * AES (CBC) with a random key made on first use and kept in the default SharedPreferences. Each
 * stream or entry starts with its own random IV.
 */
public class EncryptedStorage {
	private static final String PREF_KEY = "PREF_KEY_STORAGE_KEY";

	private static SecretKeySpec getKey() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		String encoded = settings.getString(PREF_KEY, null);
		if (encoded == null) {
			// A 16-byte key gives AES-128.
			byte[] key = new byte[16];
			new SecureRandom().nextBytes(key);
			encoded = Base64.encodeToString(key, Base64.NO_WRAP);
			// commit writes synchronously, so the key is stored before any data encrypted with it
			// can be written.
			settings.edit().putString(PREF_KEY, encoded).commit();
		}
		return new SecretKeySpec(Base64.decode(encoded, Base64.NO_WRAP), "AES");
	}

	private static Cipher getCipher(int mode, byte[] iv) throws IOException {
		try {
			// PKCS5 padding always adds at least one byte up to the next 16-byte block: 20 bytes
			// of text become 32 bytes of cipher text, and exactly 16 also become 32.
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, getKey(), new IvParameterSpec(iv));
			return cipher;
		} catch (GeneralSecurityException e) {
			// Security exceptions are wrapped in IOException so callers handle a single checked
			// type.
			throw new IOException(e);
		}
	}

	public static OutputStream encryptStream(OutputStream os) throws IOException {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		// The IV goes out unencrypted before the cipher stream wraps os, which is where
		// decryptStream expects to read it.
		os.write(iv);
		// Only closing the returned stream writes the final padded block, so the stream must be
		// closed for the data to be complete.
		return new CipherOutputStream(os, getCipher(Cipher.ENCRYPT_MODE, iv));
	}

	public static InputStream decryptStream(InputStream is) throws IOException {
		byte[] iv = new byte[16];
		int read = 0;
		// read may return fewer bytes than asked, so the loop keeps reading until all 16 IV bytes
		// are in. End of stream before then throws.
		while (read < iv.length) {
			int n = is.read(iv, read, iv.length - read);
			if (n < 0) {
				throw new IOException("Missing IV");
			}
			read += n;
		}
		return new CipherInputStream(is, getCipher(Cipher.DECRYPT_MODE, iv));
	}

	/**
	 * Appends one entry as a line of Base64 (IV and cipher text).
	 */
	public static void writeEncrypted(String path, String text) throws IOException {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		byte[] data;
		try {
			// The whole text is encrypted in one doFinal call, unlike the streaming methods above.
			data = getCipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes("UTF-8"));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		byte[] entry = new byte[iv.length + data.length];
		System.arraycopy(iv, 0, entry, 0, iv.length);
		System.arraycopy(data, 0, entry, iv.length, data.length);
		// NO_WRAP keeps each entry on one line, so the newline is the only separator. Append mode
		// keeps the earlier entries.
		Storage.writeText(path, Base64.encodeToString(entry, Base64.NO_WRAP) + "\n", true);
	}

	/**
	 * The entries written by writeEncrypted, decrypted and joined.
	 */
	public static String readEncryptedLog(String path) {
		// A missing file gives null, not an empty string.
		String text = Storage.readText(path);
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// Each non-empty line is decoded, its first 16 bytes become the IV and the rest is
		// decrypted. For example, a 64-byte entry yields 48 bytes of cipher text. Decrypted
		// entries are concatenated with no separator between them.
		for (String line : text.split("\n")) {
			if (line.isEmpty()) {
				continue;
			}
			byte[] entry = Base64.decode(line, Base64.NO_WRAP);
			byte[] iv = new byte[16];
			System.arraycopy(entry, 0, iv, 0, iv.length);
			try {
				byte[] data = getCipher(Cipher.DECRYPT_MODE, iv).doFinal(entry, iv.length, entry.length - iv.length);
				sb.append(UrlUtils.bytesToString(data));
			} catch (GeneralSecurityException | IOException e) {
				// One undecodable or undecryptable line aborts the whole read with a
				// RuntimeException; lines are never skipped.
				throw new RuntimeException(e);
			}
		}
		return sb.toString();
	}

	/**
	 * The backup log has the same format as the log.
	 */
	public static String readEncryptedBackupLog(String path) {
		return readEncryptedLog(path);
	}
}
