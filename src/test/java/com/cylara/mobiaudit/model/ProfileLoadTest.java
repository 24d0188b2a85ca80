/*
 * Saves an inactive profile and a tour profile, loads both back from storage, and checks that
 * removing the tour returns the other profile to active.
 */
package com.cylara.mobiaudit.model;

import static org.junit.Assert.*;

import com.cylara.mobiaudit.dao.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ProfileManager.load runs once a process, so this class holds one test. */
@RunWith(RobolectricTestRunner.class)
public class ProfileLoadTest {

	@Test
	public void savedProfilesLoadBackAndAStoredTourStillEnds() {
		ProfileManager pm = ProfileManager.getInstance();
		Profile p = new Profile("ann", "pw", "https://b.example", false);
		p.setId("b");
		// Inactive but flagged as having been active; after removeTourProfiles, q is active again.
		p.setWasActive(true);
		p.setMspName("Acme");
		pm.insertProfile(p);
		Profile tour = new Profile("demo", "x", "https://demo.example");
		tour.setId("a"); // loads before "b"
		tour.setIsTour(true);
		pm.insertProfile(tour);
		pm.load();
		Profile q = pm.getProfile("b");
		// load replaced the inserted object with one read back from storage.
		assertNotSame(p, q);
		assertEquals("ann pw https://b.example Acme", q.getUsername() + " " + q.getPassword() + " " + q.getUrl() + " " + q.getMspName());
		pm.removeTourProfiles();
		assertEquals(1, pm.getCount());
		assertTrue(q.getActive());
	}
}
