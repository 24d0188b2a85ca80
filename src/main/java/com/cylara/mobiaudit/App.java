/*
 * Holds the process-wide context and Settings in a static instance that init sets once.
 * getInstance, getContext and getSettings therefore work only after MobiAuditApplication.onCreate
 * has run; before that, getContext and getSettings throw a NullPointerException. It also gives the
 * data folder paths under Storage's root and a shared bitmap cache bounded by size.
 */
package com.cylara.mobiaudit;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.webkit.CookieManager;

import com.cylara.mobiaudit.model.InboxManager;

import localization.LocalizedStrings;
import util.Storage;

/**
 * App-wide state, made by MobiAuditApplication when the process starts.
 */
public class App {
	private static App instance;

	/**
	 * Static and created when the class loads, so the cache exists even before init.
	 */
	public static BitmapCache bitmapCache = new BitmapCache();

	private final Context context;
	private final Settings settings;

	private App(Context context) {
		this.context = context;
		this.settings = new Settings(context);
	}

	static void init(Context context) {
		instance = new App(context);
	}

	public static App getInstance() {
		return instance;
	}

	public static Context getContext() {
		return instance.context;
	}

	public static Settings getSettings() {
		return instance.settings;
	}

	/**
	 * The data folder relative to Storage.getRootDir().
	 */
	public static String getDataFolder() {
		return "data/";
	}

	/**
	 * The absolute data folder, ending in "/".
	 */
	public static String getBaseDir() {
		// For a root of /x this returns /x/data/.
		return Storage.getRootDir().getAbsolutePath() + "/" + getDataFolder();
	}

	public void prepareDialog() {
		// Only calls LocalizedStrings.getInstance and drops the result, so whatever that call does
		// happens now rather than at first use.
		LocalizedStrings.getInstance();
	}

	public void onInboxShown() {
		InboxManager.getInstance().loadOnce();
	}

	/**
	 * Signs the web pages out.
	 */
	public void clearSession() {
		// With a null callback the cookies are removed without a report of when removal ends.
		CookieManager.getInstance().removeAllCookies(null);
	}

	/**
	 * Decoded images by file path, up to 4 MB.
	 */
	public static class BitmapCache extends LruCache<String, Bitmap> {

		public BitmapCache() {
			// The limit is in bytes (4 * 1024 * 1024 = 4194304), because sizeOf counts bytes.
			super(4 * 1024 * 1024);
		}

		@Override
		protected int sizeOf(String key, Bitmap value) {
			// Each entry counts its pixel bytes, so a 1000 x 1000 ARGB_8888 bitmap (4,000,000
			// bytes) nearly fills the cache on its own.
			return value.getByteCount();
		}

		public Bitmap getBitmap(String path) {
			// Returns null when the path was never cached or has been evicted.
			return get(path);
		}
	}
}
