/*
 * Deletes the profile's database whose name is the profile id followed by "_cache.db".
 */
package database;

import com.cylara.mobiaudit.App;

/**
 * The cache database of one profile.
 */
public class CacheDb {

	public static void delete(String profileId) {
		App.getContext().deleteDatabase(profileId + "_cache.db");
	}
}
