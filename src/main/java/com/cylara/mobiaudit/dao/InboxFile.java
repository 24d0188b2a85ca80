/*
 * Pairs the stored Inbox with a map of GeoLocation lists, so one object carries the whole content
 * of a profile's inbox file.
 */
package com.cylara.mobiaudit.dao;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The content of a profile's inbox file.
 */
public class InboxFile {
	private Inbox inboxJSONLocal;
	/**
	 * Each key maps to a list of points; both fields stay null until their setters run.
	 */
	private HashMap<String, ArrayList<GeoLocation>> geoLocations;

	public Inbox getInboxJSONLocal() {
		return inboxJSONLocal;
	}

	public void setInboxJSONLocal(Inbox inboxJSONLocal) {
		this.inboxJSONLocal = inboxJSONLocal;
	}

	public HashMap<String, ArrayList<GeoLocation>> getGeoLocations() {
		return geoLocations;
	}

	public void setGeoLocations(HashMap<String, ArrayList<GeoLocation>> geoLocations) {
		this.geoLocations = geoLocations;
	}
}
