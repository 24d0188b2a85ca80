/*
 * Holds a name and returns it unchanged from getNameUnescaped.
 */
package com.cylara.mobiaudit.dao;

/**
 * A selection of InboxModel, shown as a breadcrumb.
 */
public class Client {
	private String name;

	public String getNameUnescaped() {
		return name;
	}
}
