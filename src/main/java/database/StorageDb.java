/*
 * Deletes the profile's database whose name is the profile id followed by "_storage.db".
 */
package database;

import com.cylara.mobiaudit.App;

/**
 * The storage database of one profile.
 */
public class StorageDb {

	public static void delete(String profileId) {
		App.getContext().deleteDatabase(profileId + "_storage.db");
	}
}
