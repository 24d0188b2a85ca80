/*
 * Accepts inserts only. Each insert reads KEY_PROFILE_ID from the row to choose that profile's
 * database, opens it, writes the row into appent and closes it again. Query, update and delete
 * throw UnsupportedOperationException, and getType returns null.
 */
package blackbox;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stores the rows AppLogger inserts in the black-box database of the row's profile. Only insert is
 * offered.
 */
public class BlackBoxProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		BlackBoxDb helper = new BlackBoxDb(getContext(), values.getAsString("KEY_PROFILE_ID"));
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, and that
			// number is appended to the given uri.
			return ContentUris.withAppendedId(uri, db.insert("appent", null, values));
		} finally {
			// Closing in finally means no database stays open between calls, even when the insert
			// throws.
			helper.close();
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException("Insert only");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Insert only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Insert only");
	}
}
