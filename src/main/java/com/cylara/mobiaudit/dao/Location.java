/*
 * Carries the id and raw text of a location; getLocationUnescaped returns the text without any
 * escaping.
 */
package com.cylara.mobiaudit.dao;

/**
 * A selection of InboxModel, shown as a breadcrumb.
 */
public class Location {
	private String locID;
	private String location;

	public String getLocID() {
		return locID;
	}

	public String getLocationUnescaped() {
		return location;
	}
}
