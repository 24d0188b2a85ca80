/*
 * Keeps one SQLite file per profile, named after the profile id, and creates its single appent
 * table when the file is first opened. The static delete removes that file through App's context,
 * so App must be initialized first.
 */
package blackbox;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cylara.mobiaudit.App;

/**
 * The black-box database of one profile: the log rows AppLogger sends in black-box mode.
 */
public class BlackBoxDb extends SQLiteOpenHelper {

	public BlackBoxDb(Context context, String profileId) {
		super(context, databaseName(profileId), null, 1);
	}

	private static String databaseName(String profileId) {
		// For profile "p1" the file is "p1_blackbox.db".
		return profileId + "_blackbox.db";
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The column names are the same keys BlackBoxProvider inserts, so the ContentValues are
		// stored as they are.
		db.execSQL("CREATE TABLE appent (_id INTEGER PRIMARY KEY AUTOINCREMENT, KEY_PROFILE_ID TEXT, KEY_SURVEY_ID TEXT, KEY_TYPE TEXT, KEY_MESSAGE TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 exists
	}

	public static void delete(String profileId) {
		App.getContext().deleteDatabase(databaseName(profileId));
	}
}
