package com.cylara.mobiaudit;

/**
 * State of the running app.
 */
public class AppState {
	/**
	 * While set, showJobs runs no login check; logout clears it. The login check itself leaves it
	 * alone, so the check runs again in each cycle that loginChecked allows.
	 */
	public static boolean sessionChecked = false;
}
