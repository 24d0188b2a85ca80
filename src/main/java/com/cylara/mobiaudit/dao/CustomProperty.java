/*
 * Holds one name and value pair that Survey.getCustomPropertiesString turns into a bold label
 * line.
 */
package com.cylara.mobiaudit.dao;

/**
 * A named value the server attaches to a job.
 */
public class CustomProperty {
	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
