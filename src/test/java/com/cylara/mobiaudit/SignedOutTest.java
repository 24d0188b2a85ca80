/*
 * Drives the main activity under Robolectric with no profile stored and checks where incoming view
 * links, the login screen's buttons and push messages lead. open builds and fully sets up a fresh
 * activity for each intent and keeps both the controller and the activity in fields, so page and
 * assertPage always inspect the activity opened most recently. A test can keep driving that same
 * controller, for example pausing it and handing it a new intent, instead of building another
 * activity.
 */
package com.cylara.mobiaudit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cylara.maj.view.MajLoginFragment;
import com.cylara.maj.view.WebFragment;
import com.cylara.mobiaudit.fcm.GigSpotNotificationMessagingService;
import com.gigspot.R;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


/** Without any profile: links into the app, the login screen's links and pages, push messages. */
@RunWith(RobolectricTestRunner.class)
public class SignedOutTest {
	/**
	 * Base of the incoming links; the part after "#" picks the page, as in SITE + "createAccount".
	 */
	static final String SITE = "https://www.jobboard.example/getstarted#";
	/**
	 * Both fields are set by open, so every test must call open or link before page or assertPage,
	 * or these are null.
	 */
	ActivityController<GigSpotMainActivity> c;
	GigSpotMainActivity a;

	void open(Intent intent) {
		// setup() takes the activity through create, start and resume, so its views and first
		// fragment exist when this returns.
		c = Robolectric.buildActivity(GigSpotMainActivity.class, intent).setup();
		a = c.get();
	}

	void link(String url) {
		open(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	Fragment page() {
		// The fragment now in content_frame is the screen the user sees.
		return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/**
	 * Checks a web page reached from the login flow: the loaded URL, the header title text, a
	 * visible title and back button, and the bottom nav bar gone.
	 */
	void assertPage(String url, int title) {
		assertEquals(url, ((WebFragment) page()).getUrl());
		assertEquals(a.getString(title), ((TextView) a.findViewById(R.id.maj_title)).getText().toString());
		assertTrue(a.findViewById(R.id.maj_title).isShown());
		assertTrue(a.findViewById(R.id.maj_back_button).isShown());
		assertEquals(View.GONE, a.findViewById(R.id.maj_nav_bar).getVisibility());
	}

	@Test
	public void welcomeLinkReturnsToLogin() {
		link(SITE + "createAccount");
		// The activity is paused before newIntent and resumed after it, the order in which the
		// platform hands a new intent to a running activity. The path here is capitalised
		// "GetStarted", unlike SITE, and it still leads back to the login screen.
		c.pause();
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.jobboard.example/GetStarted#login")));
		c.resume();
		assertTrue(page() instanceof MajLoginFragment);
	}

	@Test
	public void createAccountLinkOpensPageWhoseBackButtonReturnsToLogin() {
		link(SITE + "createAccount");
		// The "createAccount" fragment of the web link is mapped onto the bundled login.html
		// asset, keeping the same fragment.
		assertPage("file:///android_asset/wwwAPP/login.html#createAccount", R.string.ma_maj_title_create_profile);
		a.findViewById(R.id.maj_back_button).performClick();
		assertTrue(page() instanceof MajLoginFragment);
	}

	@Test
	public void forgotPasswordLinkOpensPageWhichSystemBackLeaves() {
		link(SITE + "forgotPassword");
		assertPage("file:///android_asset/wwwAPP/login.html#forgotPassword", R.string.ma_maj_title_forgot_password);
		// onBackPressed is the system back, unlike the header back button clicked in the previous
		// test.
		a.onBackPressed();
		assertTrue(page() instanceof MajLoginFragment);
	}

	@Test
	public void passwordChangeLinkOpensAsGiven() {
		link(SITE + "forgotPasswordChange/AbC-12");
		// With a token after forgotPasswordChange, the link is loaded from the site unchanged
		// rather than from the asset, yet it carries the forgot-password title.
		assertPage(SITE + "forgotPasswordChange/AbC-12", R.string.ma_maj_title_forgot_password);
	}

	@Test
	public void myJobsWithoutProfileOffersToAddOne() {
		// A plain intent without data, with no profile stored.
		open(new Intent());
		a.showJobs(false);
		// With no profile, the inbox shows the no-profile message and hides the edit button, and
		// the add button leads to the login screen.
		assertEquals(a.getString(R.string.message_inbox_no_profile), ((TextView) a.findViewById(R.id.inbox_empty_message)).getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.button_edit_profiles).getVisibility());
		a.findViewById(R.id.button_add_profile).performClick();
		assertTrue(page() instanceof MajLoginFragment);
	}

	@Test
	public void loginLinksOpenPagesOrBrowser() {
		open(new Intent());
		a.findViewById(R.id.create_profile).performClick();
		assertPage("file:///android_asset/wwwAPP/login.html#createAccount", R.string.ma_maj_title_create_profile);
		a.findViewById(R.id.maj_back_button).performClick();
		// The header back button has just returned to login, so forgot_password is on screen to
		// click.
		a.findViewById(R.id.forgot_password).performClick();
		assertPage("file:///android_asset/wwwAPP/login.html#forgotPassword", R.string.ma_maj_title_forgot_password);
		a.findViewById(R.id.maj_back_button).performClick();
		assertTrue(page() instanceof MajLoginFragment);
		a.findViewById(R.id.terms_of_use).performClick();
		// Terms and contact open outside the app; shadowOf records each started intent instead of
		// launching it, and getNextStartedActivity hands them out in order.
		assertEquals("https://www.jobboard.example/Terms_of_Use/", shadowOf(a).getNextStartedActivity().getDataString());
		a.findViewById(R.id.contact_us).performClick();
		assertEquals("https://www.jobboard.example/Contact_Us", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void pushWithNotificationIsShownByBaseService() {
		open(new Intent());
		// The bundle is raw message data: RemoteMessage reads the "gcm.n." keys as the
		// notification part, while new_jobs_title and new_jobs_body stay plain data entries.
		Bundle data = new Bundle();
		data.putString("gcm.n.e", "1");
		data.putString("gcm.n.title", "Welcome");
		data.putString("gcm.n.body", "Jobs are waiting");
		data.putString("new_jobs_title", "3 new jobs");
		data.putString("new_jobs_body", "Near Springfield");
		// The service is created directly and handed the message synchronously, with no Firebase
		// connection involved.
		Robolectric.buildService(GigSpotNotificationMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
		// The title and text come from the notification part, not from the new_jobs entries, and
		// tapping the notification opens the main activity.
		Notification n = shadowOf((NotificationManager) a.getSystemService(NotificationManager.class)).getNotification(5324);
		assertEquals("Welcome", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Jobs are waiting", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(GigSpotMainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
