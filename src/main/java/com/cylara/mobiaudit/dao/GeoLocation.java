/*
 * A latitude and longitude pair, kept in lists in the geoLocations map of InboxFile.
 */
package com.cylara.mobiaudit.dao;

/**
 * A point kept with the inbox.
 */
public class GeoLocation {
	private double latitude;
	private double longitude;
}
