/*
 * Carries one flag, read through isRunSync and set by no method here.
 */
package com.cylara.mobiaudit.sync.dao;

/**
 * A request to start a survey once the inboxes are loaded.
 */
public class StartSurveyCommand {
	private boolean runSync;

	public boolean isRunSync() {
		return runSync;
	}
}
