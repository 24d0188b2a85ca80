/*
 * Checks how InboxManager reads a profile's inbox file, including its fallback to a ".tmp" copy,
 * and that InboxModel.save writes surveys and geo locations so that they load again. Each test
 * adds a fresh profile through the ProfileManager singleton, then calls load, which resets
 * InboxManager and lets App load the inboxes the way the inbox screen does.
 */
package com.cylara.mobiaudit.model;

import static org.junit.Assert.*;

import com.cylara.mobiaudit.App;
import com.cylara.mobiaudit.dao.GeoLocation;
import com.cylara.mobiaudit.dao.Survey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import util.Storage;

@RunWith(RobolectricTestRunner.class)
public class InboxManagerTest {
	/**
	 * Inbox JSON with two surveys; format fills in the first id, and its plannedDate is in epoch
	 * milliseconds.
	 */
	static final String FILE = "{\"inboxJSONLocal\":{\"surveys\":[{\"id\":\"%s\",\"plannedDate\":1700000000000},{\"id\":\"s2\"}]}}";
	ProfileManager pm = ProfileManager.getInstance();
	String id = pm.addProfile("ann", "pw", "https://a.example");
	/**
	 * The profile id is followed directly by "data.txt", with no separator.
	 */
	String path = App.getBaseDir() + id + "data.txt";

	/** A fresh start: the inbox screen loads the inboxes. */
	List<Survey> load() {
		// Without the reset, the cached instance would keep serving what it loaded earlier.
		InboxManager.reset();
		App.getInstance().onInboxShown();
		return InboxManager.getInstance().getInbox(id).getSurveys();
	}

	@Test
	public void anEmptyInboxFileFallsBackToItsTmpCopy() {
		Storage.writeText(path, "", false);
		Storage.writeText(path + ".tmp", String.format(FILE, "s1"), false);
		Survey s = load().get(0);
		assertEquals("s1", s.getId());
		// A loaded survey points to the same Profile instance the manager holds.
		assertSame(pm.getProfile(id), s.getProfile());
	}

	@Test
	public void theMainFileWinsAndWithNoFileTheInboxIsEmpty() {
		Storage.writeText(path, String.format(FILE, "main"), false);
		Storage.writeText(path + ".tmp", String.format(FILE, "tmp"), false);
		assertEquals("main", load().get(0).getId());
		Storage.delete(path);
		Storage.delete(path + ".tmp");
		assertTrue(load().isEmpty());
		// An id whose inbox was never loaded gives null.
		assertNull(InboxManager.getInstance().getDbPassResources("not-loaded"));
	}

	@Test
	public void aSavedInboxLoadsBack() {
		FileStorage.writeInboxFile(id, String.format(FILE, "s1"));
		List<Survey> surveys = load();
		// subList(1, 2) is the second survey, s2; it is copied into a new list so the removal does
		// not work through a view of the list being changed.
		InboxManager.getInstance().removeSurveys(new ArrayList<>(surveys.subList(1, 2)));
		InboxModel.getInstance().save();
		surveys = load();
		assertEquals(1, surveys.size());
		// plannedDate 1700000000000 ms comes back as the same Date after save and load.
		assertEquals(new Date(1700000000000L), surveys.get(0).getPlannedDate());
	}

	@Test
	public void geoLocationsArePutAndRemoved() {
		load();
		InboxManager im = InboxManager.getInstance();
		ArrayList<GeoLocation> list = im.getGeoLocationList(id, "u4pru");
		list.add(new GeoLocation());
		im.putGeoLocations(id, "u4pru", list);
		// An empty list is stored under its key as well, as the last assertion shows.
		im.putGeoLocations(id, "u4prv", new ArrayList<>());
		InboxModel.getInstance().save();
		load();
		im = InboxManager.getInstance();
		assertEquals(1, im.getGeoLocationList(id, "u4pru").size());
		im.removeGeoLocation(id, "u4pru");
		InboxModel.getInstance().save();
		load();
		// Once u4pru is removed, only the key holding the empty list remains.
		assertEquals(Arrays.asList("u4prv"), new ArrayList<>(InboxManager.getInstance().getGeoLocations(id).keySet()));
	}
}
