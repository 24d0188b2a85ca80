/*
 * Exercises AppLogger's per-profile log files, plain and encrypted, and its black-box mode, along
 * with ProfileManager saving profiles under encryption. Files live under App.getBaseDir() plus the
 * profile id. Encryption is switched on through shared preferences before anything is written.
 * blackBoxMode is a static flag, so leaveBlackBoxMode clears it after every test to keep it from
 * reaching the next one.
 */
package com.cylara.mobiaudit.model;

import static org.junit.Assert.*;

import android.database.DatabaseUtils;
import android.preference.PreferenceManager;
import blackbox.BlackBoxDb;
import com.cylara.mobiaudit.App;
import com.cylara.mobiaudit.dao.Profile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import util.EncryptedStorage;
import util.Storage;

/** Only encryptedProfilesLoadBack loads profiles in this process. */
@RunWith(RobolectricTestRunner.class)
public class AppLoggerTest {
	/**
	 * One log line: an eight-digit date and a time, then tab-separated survey id and type, a
	 * number, a space and the message; readLog must return exactly two such lines, start then
	 * done.
	 */
	static final String LINE = "\\d{8} \\d\\d:\\d\\d:\\d\\d\tJ1\tSYNC\t\\d+ ";
	/**
	 * Folder that holds p1's log files.
	 */
	String dir = App.getBaseDir() + "p1/";

	@After
	public void leaveBlackBoxMode() {
		AppLogger.blackBoxMode = false;
	}

	void encrypt() {
		// commit writes synchronously, so the flag is in place before the next log or profile call
		// reads it.
		PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit().putBoolean("PREF_KEY_ENCRYPTED", true).commit();
	}

	@Test
	public void theLogIsWrittenReadAndCleared() {
		AppLogger.log("p1", "J1", "SYNC", "start");
		AppLogger.log("p1", "J1", "SYNC", "done");
		assertTrue(AppLogger.readLog("p1").matches(LINE + "start\n" + LINE + "done\n"));
		AppLogger.clearLog("p1");
		assertNull(AppLogger.readLog("p1"));
	}

	@Test
	public void theBackupLogIsReadAndCleared() {
		// bb.txt holds the backup log, which readBackupLog returns.
		Storage.writeText(dir + "bb.txt", "old\n", false);
		assertEquals("old\n", AppLogger.readBackupLog("p1"));
		AppLogger.clearBackupLog("p1");
		assertNull(AppLogger.readBackupLog("p1"));
	}

	@Test
	public void encryptedLogsReadBack() throws Exception {
		encrypt();
		AppLogger.log("p1", "J1", "SYNC", "start");
		AppLogger.log("p1", "J1", "SYNC", "done");
		// The main log lives in bbb.txt; with encryption on, the message text cannot be found in
		// the raw file, yet readLog returns it decrypted.
		assertFalse(Storage.readText(dir + "bbb.txt").contains("start"));
		assertTrue(AppLogger.readLog("p1").matches(LINE + "start\n" + LINE + "done\n"));
		EncryptedStorage.writeEncrypted(dir + "bb.txt", "old\n");
		assertEquals("old\n", AppLogger.readBackupLog("p1"));
	}

	@Test
	public void encryptedProfilesLoadBack() {
		encrypt();
		ProfileManager pm = ProfileManager.getInstance();
		Profile p = pm.getProfile(pm.addProfile("ann", "pw", "https://a.example"));
		// Likewise, the raw profiles file does not contain the username.
		assertFalse(Storage.readText(App.getContext().getFilesDir() + "/profiles").contains("ann"));
		pm.load();
		// load builds new Profile objects from the file, so the instance differs while the data
		// matches.
		assertNotSame(p, pm.getProfile(p.getId()));
		assertEquals("ann", pm.getProfile(p.getId()).getUsername());
	}

	@Test
	public void inBlackBoxModeRowsGoToTheProfilesDatabase() {
		AppLogger.blackBoxMode = true;
		// The apostrophe checks that the message reaches the SQL table intact.
		AppLogger.log("p1", "J1", "SYNC", "it's");
		AppLogger.writeLog("p1", "J1", "SYNC", "box only", true);
		// In black-box mode nothing reaches the text log, and the row written by writeLog with
		// true is absent from appent; only the log call's row is there.
		assertNull(AppLogger.readLog("p1"));
		try (BlackBoxDb db = new BlackBoxDb(App.getContext(), "p1")) {
			assertEquals("p1 J1 SYNC it's", DatabaseUtils.stringForQuery(db.getReadableDatabase(), "SELECT group_concat("
					+ "KEY_PROFILE_ID || ' ' || KEY_SURVEY_ID || ' ' || KEY_TYPE || ' ' || KEY_MESSAGE, '|') FROM appent", null));
		}
	}
}
