/*
 * Holds one job's server fields, display flags and custom properties, and derives display text
 * from them: an escaped name and location, a formatted planned date, a certificate count and an
 * HTML list of properties. The profile link is transient, so Gson neither writes nor reads it, and
 * it must be set after every load before getKey is called.
 */
package com.cylara.mobiaudit.dao;

import android.text.Html;

import java.util.Date;
import java.util.List;

import util.DateUtils;

/**
 * One job of an inbox, as the server sends it and the inbox file keeps it.
 */
public class Survey {
	public boolean grayed;
	public boolean saved;
	public boolean submitting;
	public String isNotDecline;
	public String protoId;
	public String locid;

	private String id;
	private String serverID;
	private String name;
	private String location;
	private String locationLogo;
	private Date plannedDate;
	private String packageID;
	private String stat;
	private String allowSendIncomplete;
	private String certIDsCSV;
	private boolean acceptanceRequired;
	private boolean returnedToShopper;
	private boolean hasAttachments;
	private Integer warnings;
	private boolean sync;
	private boolean template;
	private List<CustomProperty> customProperties;

	// Set when the inbox is loaded; not stored with the survey
	private transient Profile profile;

	/**
	 * Needs profile to be set, else this throws NullPointerException; profile id "p1" and survey
	 * id "42" give "p1_42", which keeps equal survey ids of different profiles apart.
	 */
	public String getKey() {
		return profile.getId() + "_" + id;
	}

	public String getEscapedName() {
		// A null name becomes "" before escaping, so the result is never null.
		return Html.escapeHtml(name == null ? "" : name);
	}

	public String getEscapedLocation() {
		return Html.escapeHtml(location == null ? "" : location);
	}

	public String getLocationLogoUnescaped() {
		return locationLogo;
	}

	public boolean isCertificationRequired() {
		// Text made only of whitespace counts as no certification.
		return certIDsCSV != null && !certIDsCSV.trim().equals("");
	}

	public int getCertIDsCount() {
		int count = 0;
		if (certIDsCSV != null) {
			// Blank entries are skipped, so "a, ,b" gives 2 and null gives 0.
			for (String certId : certIDsCSV.split(",")) {
				if (!certId.trim().equals("")) {
					count++;
				}
			}
		}
		return count;
	}

	public boolean getIsNotDecline() {
		// Only the exact string "1" yields true; null, "0" or "true" all give false.
		return "1".equals(isNotDecline);
	}

	public String getPlannedForInbox() {
		return plannedDate == null ? "" : DateUtils.formatDisplayDate(plannedDate);
	}

	/**
	 * One "<b>name</b>: value<br>" per property, or null when there are none.
	 */
	public String getCustomPropertiesString() {
		// Null and empty lists both give null, not an empty string.
		if (customProperties == null || customProperties.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (CustomProperty property : customProperties) {
			// Name "Floor" and value "2" give "<b>Floor</b>: 2<br>"; entries follow the list order
			// with nothing between them.
			sb.append("<b>").append(property.getName()).append("</b>: ").append(property.getValue()).append("<br>");
		}
		return sb.toString();
	}

	public String getId() {
		return id;
	}

	public String getServerID() {
		return serverID;
	}

	public String getLocation() {
		return location;
	}

	public Date getPlannedDate() {
		return plannedDate;
	}

	public String getPackageID() {
		return packageID;
	}

	public String getStat() {
		return stat;
	}

	public String getAllowSendIncomplete() {
		return allowSendIncomplete;
	}

	public String getCertIDsCSV() {
		return certIDsCSV;
	}

	public boolean isAcceptanceRequired() {
		return acceptanceRequired;
	}

	public void setAcceptanceRequired(boolean acceptanceRequired) {
		this.acceptanceRequired = acceptanceRequired;
	}

	public boolean isReturnedToShopper() {
		return returnedToShopper;
	}

	public boolean isHasAttachments() {
		return hasAttachments;
	}

	public Integer getWarnings() {
		return warnings;
	}

	public boolean getSync() {
		return sync;
	}

	public boolean getSaved() {
		return saved;
	}

	public boolean getGrayed() {
		return grayed;
	}

	public boolean isTemplate() {
		return template;
	}

	public List<CustomProperty> getCustomProperties() {
		return customProperties;
	}

	public Profile getProfile() {
		return profile;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}
}
