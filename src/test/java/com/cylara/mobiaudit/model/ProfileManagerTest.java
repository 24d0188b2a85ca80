/*
 * Works the ProfileManager singleton: logging out and back in, syncing company profiles from a
 * list of SyncItems, the demo tour, toggling a profile active, and removing a profile along with
 * its files. The singleton lives on across tests in the process, so removeAll runs before each
 * one. InboxModel fills asynchronously, and waitFor polls until the expected count appears.
 */
package com.cylara.mobiaudit.model;

import static org.junit.Assert.*;
import static support.AppDriver.waitFor;

import android.content.Context;
import com.cylara.mobiaudit.App;
import com.cylara.mobiaudit.GigSpotMainActivity;
import com.cylara.mobiaudit.dao.Profile;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import msp.SyncItem;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import support.AppDriver;
import util.Storage;

@RunWith(RobolectricTestRunner.class)
public class ProfileManagerTest {
	ProfileManager pm = ProfileManager.getInstance();

	@Before
	public void dropActiveProfilesOfEarlierTests() {
		pm.removeAll();
	}

	@Test
	public void loggingOutAndBackInKeepsTheProfile() throws Exception {
		// stop in finally shuts the driver down even when an assertion fails.
		AppDriver d = new AppDriver();
		try {
			GigSpotMainActivity a = d.startLoggedIn();
			Profile maj = pm.getLoggedInMajProfile();
			int count = pm.getCount();
			a.logout();
			// Logging out keeps the same MAJ profile object, now as the logged-out one rather than
			// deleted.
			assertSame(maj, pm.getLoggedOutMajProfile());
			d.enterLogin(AppDriver.USER, AppDriver.PASSWORD);
			waitFor(() -> pm.getLoggedInMajProfile() != null);
			assertSame(maj, pm.getLoggedInMajProfile());
			// Logging in again brings back that same object, and no profile is added.
			assertEquals(count, pm.getCount());
		} finally {
			d.stop();
		}
	}

	@Test
	public void syncProfilesAddsAndRemovesCompanies() {
		// A MAJ profile with an empty URL; the synced company profile c below carries its username
		// and password.
		Profile maj = new Profile("ann", "pw", "");
		maj.setId("maj");
		maj.setMAJ(true);
		pm.insertProfile(maj);
		String a = pm.addProfile("ann", "pw", "https://a.example");
		String b = pm.addProfile("ann", "pw", "https://b.example");
		// b already exists and stays, c is new with name, email, phone and id, and a is not
		// listed, so it is removed.
		List<SyncItem> items = Arrays.asList(new SyncItem("https://b.example", "B", "", "", ""), new SyncItem("https://c.example", "C", "c@c.example", "1", "9"));
		// true because the profiles changed; the same items a second time change nothing and give
		// false.
		assertTrue(pm.syncProfiles(items));
		assertNull(pm.getProfile(a));
		assertNotNull(pm.getProfile(b));
		// The newly added profile sits last.
		Profile c = pm.getProfileAt(pm.getCount() - 1);
		assertEquals("ann pw https://c.example C c@c.example 1 9", c.getUsername() + " " + c.getPassword() + " " + c.getUrl() + " "
				+ c.getMspName() + " " + c.getMspEmail() + " " + c.getMspPhone() + " " + c.getMspId());
		// The MAJ profile, b and c are the three active ones.
		assertEquals(3, pm.getActiveProfiles().size());
		assertFalse(pm.syncProfiles(items));
	}

	@Test
	public void theDemoTourRestoresEachActiveFlag() {
		String on = pm.addProfile("ann", "pw", "https://a.example");
		Profile off = new Profile("bob", "pw", "https://b.example", false);
		off.setId("off");
		pm.insertProfile(off);
		// Adding the demo leaves it the only active profile.
		pm.addDemoProfile();
		List<Profile> active = pm.getActiveProfiles();
		assertTrue(active.size() == 1 && active.get(0).getIsTour());
		pm.removeTourProfiles();
		assertNull(pm.getProfile(active.get(0).getId()));
		assertTrue(pm.getProfile(on).getActive());
		// off stays inactive: only profiles that were active before the tour get their flag back.
		assertFalse(off.getActive());
	}

	@Test
	public void toggleActiveDropsAndReloadsTheInbox() {
		String id = pm.addProfile("ann", "pw", "https://a.example");
		FileStorage.writeInboxFile(id, "{\"inboxJSONLocal\":{\"surveys\":[{\"id\":\"s1\"}]}}");
		InboxManager.reset();
		// Starting the activity loads the inbox in the background, so the count is awaited.
		Robolectric.buildActivity(GigSpotMainActivity.class).setup();
		InboxModel m = InboxModel.getInstance();
		waitFor(() -> m.getCount() == 1);
		assertFalse(pm.toggleActive(id).getActive());
		// Turning the profile off drops its surveys at once; turning it on reloads them in the
		// background, hence waitFor.
		assertEquals(0, m.getCount());
		assertTrue(pm.toggleActive(id).getActive());
		waitFor(() -> m.getCount() == 1);
	}

	@Test
	public void removeProfileDeletesItsFilesAndDatabases() {
		Context c = App.getContext();
		String id = pm.addProfile("ann", "pw", "https://a.example");
		FileStorage.writeInboxFile(id, "{}");
		AppLogger.log(id, "J1", "T", "m");
		Storage.writeText(c.getFilesDir() + "/" + id + "/f", "x", false);
		for (String db : new String[] { "_geotracking", "_storage", "_cache", "_blackbox" }) {
			// One database per suffix, each named id + suffix + ".db".
			c.openOrCreateDatabase(id + db + ".db", 0, null).close();
		}
		pm.removeProfile(id);
		assertNull(pm.getProfile(id));
		// Databases may be deleted after removeProfile returns, so this waits; afterwards no file
		// under the base dir starts with the id and the profile's folder in the files dir is gone.
		waitFor(() -> c.databaseList().length == 0);
		assertEquals("[]", Arrays.toString(new File(App.getBaseDir()).list((dir, n) -> n.startsWith(id))));
		assertFalse(new File(c.getFilesDir(), id).exists());
	}
}
