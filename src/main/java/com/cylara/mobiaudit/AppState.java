package com.cylara.mobiaudit;

/**
 * State of the running app.
 */
public class AppState {
	/**
	 * Set once the server has accepted the signed-in user's login in this run.
	 */
	public static boolean sessionChecked = false;
}
