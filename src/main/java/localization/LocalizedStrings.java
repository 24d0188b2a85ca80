/*
 * Singleton that turns a key into a string resource of the app's context.
 */
package localization;

import android.content.Context;

import com.cylara.mobiaudit.App;

/**
 * Looks texts up by name among the string resources.
 */
public class LocalizedStrings {
	private static LocalizedStrings instance;

	public static synchronized LocalizedStrings getInstance() {
		if (instance == null) {
			instance = new LocalizedStrings();
		}
		return instance;
	}

	/**
	 * A leading "R.string." is dropped. A key with no string resource is returned as it is.
	 */
	public String getString(String key) {
		// "R.string.app_name" and "app_name" both look up the resource app_name.
		String name = key.startsWith("R.string.") ? key.substring("R.string.".length()) : key;
		Context context = App.getContext();
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		// getIdentifier returns 0 when no such resource exists, so the original key, prefix
		// included, is returned.
		return id == 0 ? key : context.getString(id);
	}
}
