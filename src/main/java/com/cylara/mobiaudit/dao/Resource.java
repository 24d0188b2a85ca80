/*
 * Holds a resource's URL and local file name, and derives a missing name from the URL.
 */
package com.cylara.mobiaudit.dao;

import util.UrlUtils;

/**
 * A file that the inbox refers to.
 */
public class Resource {
	private String url;
	private String fileName;

	/**
	 * Older inbox files have no file name; it is derived from the URL.
	 */
	public void migrate() {
		// Null and "" both count as missing; a name already set is kept.
		if (fileName == null || fileName.equals("")) {
			fileName = UrlUtils.toFileName(url);
		}
	}
}
