/*
 * Holds a server URL with a company's name, email, phone and id, the same values that Profile
 * keeps in its msp fields.
 */
package msp;

import java.util.ArrayList;
import java.util.List;

/**
 * One company the user works for, as the login reply lists it.
 */
public class SyncItem {
	private String url;
	private String mspName;
	private String mspEmail;
	private String mspPhone;
	private String mspId;

	public SyncItem(String url, String mspName, String mspEmail, String mspPhone, String mspId) {
		this.url = url;
		this.mspName = mspName;
		this.mspEmail = mspEmail;
		this.mspPhone = mspPhone;
		this.mspId = mspId;
	}

	/**
	 * Keeps the items' order and any duplicate URLs; an empty list gives an empty list.
	 */
	public static List<String> getUrls(List<SyncItem> items) {
		List<String> urls = new ArrayList<String>();
		for (SyncItem item : items) {
			urls.add(item.getUrl());
		}
		return urls;
	}

	public String getUrl() {
		return url;
	}

	public String getMspName() {
		return mspName;
	}

	public String getMspEmail() {
		return mspEmail;
	}

	public String getMspPhone() {
		return mspPhone;
	}

	public String getMspId() {
		return mspId;
	}
}
