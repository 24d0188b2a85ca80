/*
 * Holds login data, activity flags, company details and per-profile passwords and identifiers for
 * one account. The two constructors chain, so a new profile starts active unless false is passed.
 * Once company details are filled in, getProfileStringInbox shows the company name in place of the
 * user name.
 */
package com.cylara.mobiaudit.dao;

/**
 * One account on one server. Stored with Gson by ProfileManager, so every field is persisted.
 */
public class Profile {
	private String id;
	private String username;
	private String password;
	private String url;
	/**
	 * Starts as true, but the four-argument constructor always overwrites it with its own
	 * argument.
	 */
	private boolean active = true;
	private boolean wasActive;
	private boolean isTour;
	private boolean MAJ;
	private boolean MAJLogedOut;
	private String identityAlias;
	private String mspName;
	private String mspEmail;
	private String mspPhone;
	private String mspId;
	private String cookieStore;
	private String storageDBPassword;
	private String geoTrackingDBPassword;
	/**
	 * Defaults to false and is only changed through setEncrytedFileFormatV2.
	 */
	private boolean encrytedFileFormatV2;
	private String GCMRegistrationId;
	private boolean OAuth;
	private String velocityUserUuid;
	private boolean mobalyticsDemo;
	/**
	 * Public and not transient, so it is written with the other fields whenever the profile is
	 * stored, and any code can change it without a setter.
	 */
	public boolean isFirstSync;

	public Profile(String username, String password, String url) {
		// Delegates to the full constructor with active set to true; id and every other field stay
		// at their defaults.
		this(username, password, url, true);
	}

	public Profile(String username, String password, String url, boolean active) {
		this.username = username;
		this.password = password;
		this.url = url;
		this.active = active;
	}

	/**
	 * The company name when the profile belongs to one, else the user name.
	 */
	public String getProfileStringInbox() {
		// Only null falls back: with mspName null and username "user1" the result is "user1",
		// while an empty mspName is returned as the empty string.
		return mspName != null ? mspName : username;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUrl() {
		return url;
	}

	public boolean getActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean getWasActive() {
		return wasActive;
	}

	public void setWasActive(boolean wasActive) {
		this.wasActive = wasActive;
	}

	public boolean getIsTour() {
		return isTour;
	}

	public void setIsTour(boolean isTour) {
		this.isTour = isTour;
	}

	public boolean isMAJ() {
		return MAJ;
	}

	public void setMAJ(boolean MAJ) {
		this.MAJ = MAJ;
	}

	public boolean isMAJLogedOut() {
		return MAJLogedOut;
	}

	public void setMAJLogedOut(boolean MAJLogedOut) {
		this.MAJLogedOut = MAJLogedOut;
	}

	public String getIdentityAlias() {
		return identityAlias;
	}

	public void setIdentityAlias(String identityAlias) {
		this.identityAlias = identityAlias;
	}

	public String getMspName() {
		return mspName;
	}

	public void setMspName(String mspName) {
		this.mspName = mspName;
	}

	public String getMspEmail() {
		return mspEmail;
	}

	public void setMspEmail(String mspEmail) {
		this.mspEmail = mspEmail;
	}

	public String getMspPhone() {
		return mspPhone;
	}

	public void setMspPhone(String mspPhone) {
		this.mspPhone = mspPhone;
	}

	public String getMspId() {
		return mspId;
	}

	public void setMspId(String mspId) {
		this.mspId = mspId;
	}

	/**
	 * Only a setter exists for this field, as for the registration id, OAuth flag and user uuid
	 * below; their values leave the object only when the whole profile is stored.
	 */
	public void setCookieStore(String cookieStore) {
		this.cookieStore = cookieStore;
	}

	public String getStorageDBPassword() {
		return storageDBPassword;
	}

	public void setStorageDBPassword(String storageDBPassword) {
		this.storageDBPassword = storageDBPassword;
	}

	public String getGeoTrackingDBPassword() {
		return geoTrackingDBPassword;
	}

	public void setGeoTrackingDBPassword(String geoTrackingDBPassword) {
		this.geoTrackingDBPassword = geoTrackingDBPassword;
	}

	public boolean isEncrytedFileFormatV2() {
		return encrytedFileFormatV2;
	}

	public void setEncrytedFileFormatV2(boolean encrytedFileFormatV2) {
		this.encrytedFileFormatV2 = encrytedFileFormatV2;
	}

	public void setGCMRegistrationId(String GCMRegistrationId) {
		this.GCMRegistrationId = GCMRegistrationId;
	}

	public void setOAuth(boolean OAuth) {
		this.OAuth = OAuth;
	}

	public void setVelocityUserUuid(String velocityUserUuid) {
		this.velocityUserUuid = velocityUserUuid;
	}

	public boolean isMobalyticsDemo() {
		return mobalyticsDemo;
	}
}
