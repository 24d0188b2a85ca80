/*
 * Holds a profile's survey and resource lists plus a password string, and finds or removes surveys
 * in that list.
 */
package com.cylara.mobiaudit.dao;

import java.util.ArrayList;
import java.util.List;

/**
 * The jobs and resources of one profile.
 */
public class Inbox {
	private List<Survey> surveys = new ArrayList<Survey>();
	private List<Resource> resources = new ArrayList<Resource>();
	private String dbPassResources;

	public List<Survey> getSurveys() {
		return surveys;
	}

	public List<Resource> getResources() {
		return resources;
	}

	public String getDbPassResources() {
		return dbPassResources;
	}

	/**
	 * Linear search by Survey.getId that returns the first match, or null when no survey matches.
	 */
	public Survey getSurveyById(String id) {
		for (Survey survey : surveys) {
			if (survey.getId().equals(id)) {
				return survey;
			}
		}
		return null;
	}

	/**
	 * Survey does not override equals, so this removes that exact object and nothing else.
	 */
	public void removeSurvey(Survey survey) {
		surveys.remove(survey);
	}
}
