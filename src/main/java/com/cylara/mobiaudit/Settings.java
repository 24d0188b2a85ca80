/*
 * Reads the user's settings from the default SharedPreferences on every call, with nothing cached,
 * so a changed preference shows on the next read.
 */
package com.cylara.mobiaudit;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's settings, kept in the default SharedPreferences.
 */
public class Settings {
	private final Context context;

	Settings(Context context) {
		this.context = context;
	}

	/**
	 * Whether profiles and logs are stored encrypted; off unless set.
	 */
	public boolean isEncrypted() {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREF_KEY_ENCRYPTED", false);
	}
}
