/*
 * Checks that when the encrypted profiles file cannot be decrypted, loading goes on with no
 * profiles and a later addProfile does not write over that file.
 */
package com.cylara.mobiaudit.model;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;

import com.cylara.mobiaudit.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import util.Storage;

/** ProfileManager.load runs once a process, so this class holds one test. */
@RunWith(RobolectricTestRunner.class)
public class ProfileUnreadableTest {

	@Test
	public void aProfilesFileThatCannotBeReadIsNotOverwritten() {
		PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit().putBoolean("PREF_KEY_ENCRYPTED", true).commit();
		// Cut short: not even the IV is there to decrypt with
		String path = App.getContext().getFilesDir() + "/profiles";
		Storage.writeText(path, "cut", false);
		ProfileManager pm = ProfileManager.getInstance();
		pm.load();
		pm.addProfile("ann", "pw", "https://a.example");
		assertEquals(1, pm.getCount());
		// The add counts in memory (1 profile), yet the stored file keeps its original contents.
		assertEquals("cut", Storage.readText(path));
	}
}
