/*
 * Checks that an old multipleProfiles.txt, URL-encoded JSON keyed by profile id, is imported when
 * the main activity first starts. The import is announced in a PROFILES_IMPORTED message dialog
 * and written to the new profiles file. Profiles load only once per process, so starting the
 * activity here is that single load.
 */
package com.cylara.mobiaudit.model;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import app.dialogs.MessageDialog;
import com.cylara.mobiaudit.App;
import com.cylara.mobiaudit.GigSpotMainActivity;
import com.cylara.mobiaudit.dao.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import util.Storage;
import util.UrlUtils;

/** The import happens on the process's only profile load. */
@RunWith(RobolectricTestRunner.class)
public class ProfileImportTest {

	@Test
	public void oldProfilesAreImportedWithAWarningAtStart() {
		Storage.writeText(App.getBaseDir() + "multipleProfiles.txt", UrlUtils.encode(
				"{\"1\":{\"id\":\"1\",\"username\":\"ann\",\"active\":true},\"2\":{\"id\":\"2\",\"username\":\"bob\",\"active\":true}}"), false);
		ActivityController<GigSpotMainActivity> c = Robolectric.buildActivity(GigSpotMainActivity.class).setup();
		GigSpotMainActivity a = c.get();
		MessageDialog d = (MessageDialog) a.getSupportFragmentManager().findFragmentByTag("PROFILES_IMPORTED");
		// The message begins with the count, "2 " for the two entries.
		assertTrue(d.getArguments().getString("message").startsWith("2 "));
		((AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the dismissal finish before the activity is recreated.
		shadowOf(Looper.getMainLooper()).idle();
		// A recreated activity shows no warning, so it appears only once.
		assertNull(c.recreate().get().getSupportFragmentManager().findFragmentByTag("PROFILES_IMPORTED"));
		ProfileManager pm = ProfileManager.getInstance();
		assertEquals(2, pm.getActiveProfiles().size());
		for (Profile p : pm.getProfileList()) {
			// The list and getProfile give the same object for each id.
			assertSame(p, pm.getProfile(p.getId()));
		}
		assertTrue(Storage.exists(a.getFilesDir() + "/profiles"));
	}
}
