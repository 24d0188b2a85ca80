/*
 * On process start, replaces serverUrl with the server_url resource and then creates App, so App
 * and its Settings exist before any activity runs. Also holds the main activity class and the main
 * fragment classes from which MainActivity builds its drawer.
 */
package com.cylara.mobiaudit;

import android.app.Application;

import com.gigspot.R;

import jobs.JobsFragment;

/**
 * The application: holds the app-wide settings and starts App.
 */
public class MobiAuditApplication extends Application {
	/**
	 * The server of profiles that have no URL of their own. Read from the server_url string, and
	 * may be pointed elsewhere after start.
	 */
	public static String serverUrl = "https://www.jobboard.example";
	public static String siteUrl = "https://www.jobboard.example";
	public static Class<?> MAIN_ACTIVITY = GigSpotMainActivity.class;
	public static Class<?>[] mainFragmentClasses = { JobsFragment.class };

	@Override
	public void onCreate() {
		super.onCreate();
		// serverUrl is set before App.init.
		serverUrl = getString(R.string.server_url);
		App.init(this);
	}
}
