/*
 * Drives the login page through a fresh AppDriver and activity per test. A blank e-mail, an empty
 * password, a wrong password and a stopped server each show their own error without adding
 * profiles. A good login stores the user's profile plus one profile per company and opens the job
 * board. A second user's login later asks before replacing the first user's saved jobs.
 */
package com.cylara.maj.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.cylara.mobiaudit.GigSpotMainActivity;
import com.cylara.mobiaudit.MainActivity;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.InboxModel;
import com.cylara.mobiaudit.model.ProfileManager;
import com.gigspot.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import support.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private AppDriver driver;
	private GigSpotMainActivity activity;

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
		activity = driver.start();
	}

	@After
	public void tearDown() {
		driver.stop();
	}

	private void assertError(int message, Runnable attempt) {
		// The wrapper is hidden and the text cleared first, so the wait below only ends on an
		// error raised by this attempt, not one left from the previous attempt.
		activity.findViewById(R.id.errorMessageWrapper).setVisibility(View.GONE);
		((TextView) activity.findViewById(R.id.errorMessage)).setText("");
		attempt.run();
		AppDriver.waitFor(() -> activity.findViewById(R.id.errorMessageWrapper).getVisibility() == View.VISIBLE);
		// startsWith lets the shown text carry more after the resource message.
		assertTrue(((TextView) activity.findViewById(R.id.errorMessage)).getText().toString().startsWith(activity.getString(message)));
	}

	@Test
	public void refusedLoginsShowTheirErrors() {
		int profiles = ProfileManager.getInstance().getCount();
		// An e-mail of only a space counts as missing.
		assertError(R.string.ma_maj_login_enter_email, () -> driver.enterLogin(" ", AppDriver.PASSWORD));
		assertError(R.string.ma_maj_login_enter_password, () -> driver.enterLogin(AppDriver.USER, ""));
		assertError(R.string.sync_wrong_password, () -> driver.enterLogin(AppDriver.USER, "wrong"));
		driver.stop();
		// After stop, the same valid login fails on the connection instead.
		assertError(R.string.sync_unable_to_connect_to_server, () -> driver.enterLogin(AppDriver.USER, AppDriver.PASSWORD));
		// None of the refused logins may have stored a profile.
		assertEquals(profiles, ProfileManager.getInstance().getCount());
	}

	@Test
	public void loginStoresProfilesAndAsksBeforeReplacingSavedJobs() {
		driver.enterLogin(AppDriver.USER, AppDriver.PASSWORD);
		AppDriver.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof WebFragment);

		ProfileManager profiles = ProfileManager.getInstance();
		Profile maj = profiles.getLoggedInMajProfile();
		assertEquals(AppDriver.USER, maj.getUsername());
		assertEquals("Ann Tester", maj.getIdentityAlias());
		List<String> companies = new ArrayList<String>();
		// The company profiles are the active ones for which isMAJ is false; each must carry the
		// login password.
		for (Profile profile : profiles.getActiveProfiles()) {
			if (!profile.isMAJ()) {
				companies.add(profile.getMspName());
				assertEquals(AppDriver.PASSWORD, profile.getPassword());
			}
		}
		assertEquals(2, companies.size());
		assertTrue(companies.contains("Acme Audits"));
		// A successful login ends on the job board page of the bundled web app, with the tab title
		// in upper case.
		assertEquals("file:///android_asset/wwwAPP/app.html#jobBoard", ((WebFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getUrl());
		assertEquals(activity.getString(R.string.ma_maj_nav_job_board).toUpperCase(), MainActivity.currentTitle);

		// Ann's jobs are listed and one is saved; she logs out and Bob logs in
		driver.openMyJobs();
		Survey saved = InboxModel.getInstance().getSurvey(0);
		// Marking one of the first user's jobs saved is what makes the next login stop at the
		// CONFIRM_DATA_LOSS dialog.
		saved.saved = true;
		activity.logout();
		assertNotNull(profiles.getLoggedOutMajProfile());
		driver.enterLogin("bob@example.com", "secret2");
		AppDriver.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("CONFIRM_DATA_LOSS") != null);
		// While that dialog is unanswered, the logged-out profile still belongs to the first user
		// and the login page stays in place.
		assertEquals(AppDriver.USER, profiles.getLoggedOutMajProfile().getUsername());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MajLoginFragment);
	}
}
