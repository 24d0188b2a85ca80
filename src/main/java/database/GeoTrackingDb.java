/*
 * Deletes the profile's database whose name is the profile id followed by "_geotracking.db".
 */
package database;

import com.cylara.mobiaudit.App;

/**
 * The geotracking database of one profile.
 */
public class GeoTrackingDb {

	public static void delete(String profileId) {
		App.getContext().deleteDatabase(profileId + "_geotracking.db");
	}
}
