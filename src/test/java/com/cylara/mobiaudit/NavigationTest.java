/*
 * Exercises the signed-in app against a JobServer whose data has one job name replaced by NAME.
 * Before each test a new driver and activity are built, and the driver's user logs in until a
 * WebFragment page shows. After each test, pending work settles, then the user logs out and the
 * server stops, even if settling throws. Small helpers read the title, page and URL, switch tabs,
 * find a job's position in My Jobs, click or scroll to its row, and wait for a tagged dialog
 * fragment. The tests cover tabs, recreation, resume timeouts, job pages and dialogs, push
 * notifications and sync states.
 */
package com.cylara.mobiaudit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.cylara.maj.view.WebFragment;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.fcm.GigSpotNotificationMessagingService;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.InboxModel;
import com.cylara.mobiaudit.model.ProfileManager;
import com.gigspot.R;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jobs.JobsFragment;
import navigation.NavigationBridge;
import support.AppDriver;
import sync.SyncManager;

/** Signed in as the driver's user: tabs, pages, My Jobs and its jobs, resume, push. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	AppDriver d;
	ActivityController<GigSpotMainActivity> c;
	GigSpotMainActivity a;

	/**
	 * Holds &, < and > so the start dialog's title shows whether the escaped name renders back to
	 * the plain text.
	 */
	static final String NAME = "Coffee & cake <visit>";

	/** The server's data with one text replaced. */
	static String data(String from, String to) throws Exception {
		// A temp copy is written each time, so the shared data file stays unchanged.
		// String.replace changes every occurrence, not only the first.
		Path data = Files.createTempFile("jobs", ".json");
		Files.writeString(data, Files.readString(Paths.get("stubs/jobserver-data.json")).replace(from, to));
		return data.toString();
	}

	@Before
	public void logIn() throws Exception {
		d = new AppDriver(data("Coffee shop visit", NAME));
		// setup takes the activity through create, start and resume. The controller is kept so
		// tests can pause, resume, recreate and send new intents.
		c = Robolectric.buildActivity(GigSpotMainActivity.class).setup();
		// The driver is handed this activity so that its login and My Jobs helpers act on it.
		a = d.activity = c.get();
		d.enterLogin(AppDriver.USER, AppDriver.PASSWORD);
		AppDriver.waitFor(() -> page() instanceof WebFragment);
	}

	@After
	public void logOut() {
		try {
			AppDriver.settle();
		} finally {
			a.logout();
			d.stop();
		}
	}

	String title() {
		return ((TextView) a.findViewById(R.id.maj_title)).getText().toString();
	}

	Fragment page() {
		return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	String url() {
		return ((WebFragment) page()).getUrl();
	}

	boolean checked(int id) {
		return ((ToggleButton) a.findViewById(id)).isChecked();
	}

	/**
	 * Clicks a tab, then checks that the header shows its title in upper case and that, of the
	 * four bottom toggles, only the clicked one is checked. For the profile tab none of the four
	 * may be checked.
	 */
	void tab(int id, String title) {
		a.findViewById(id).performClick();
		assertEquals(title.toUpperCase(), title());
		for (int t : new int[] { R.id.maj_nav_job_board, R.id.maj_nav_jobs, R.id.maj_nav_pay, R.id.maj_nav_companies }) {
			assertEquals(t == id, checked(t));
		}
	}

	int position(String jobId) {
		// My Jobs is opened first so the inbox model is loaded. A job missing from the list fails
		// the test with its id.
		d.openMyJobs();
		for (int i = 0; i < InboxModel.getInstance().getCount(); i++) {
			if (InboxModel.getInstance().getSurvey(i).getId().equals(jobId)) {
				return i;
			}
		}
		throw new AssertionError(jobId);
	}

	void openJob(String jobId) {
		int p = position(jobId);
		ListView list = ((JobsFragment) page()).getListView();
		// A null view with the position as id drives the list's item click listener directly,
		// without a rendered row.
		list.performItemClick(null, p, p);
		AppDriver.waitFor(() -> true);
	}

	View row(String jobId, int button) {
		int p = position(jobId);
		ListView list = ((JobsFragment) page()).getListView();
		// The job is scrolled to the top, so once the first visible position equals p, child 0 is
		// that job's row.
		list.setSelection(p);
		AppDriver.waitFor(() -> list.getFirstVisiblePosition() == p);
		return list.getChildAt(0).findViewById(button);
	}

	Dialog dialog(String tag) {
		AppDriver.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null);
		// Returns the Dialog held by the DialogFragment once a fragment with this tag exists.
		return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	String message(String tag) {
		// android.R.id.message is the AlertDialog's message text view.
		return ((TextView) dialog(tag).findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void tabsOpenWithTitleAndState() {
		tab(R.id.maj_nav_pay, a.getString(R.string.ma_maj_nav_my_pay));
		tab(R.id.maj_nav_companies, a.getString(R.string.ma_maj_nav_companies));
		tab(R.id.maj_nav_jobs, a.getString(R.string.ma_maj_nav_inbox));
		assertTrue(page() instanceof JobsFragment);
		tab(R.id.maj_nav_job_board, a.getString(R.string.ma_maj_nav_job_board));
		Fragment board = page();
		// Clicking the job board tab again must keep the same fragment rather than load a new
		// page.
		tab(R.id.maj_nav_job_board, a.getString(R.string.ma_maj_nav_job_board));
		assertSame(board, page());
		// The profile page has its own account title and keeps the bottom bar visible.
		tab(R.id.maj_nav_profile, a.getString(R.string.ma_maj_title_account));
		assertEquals(View.VISIBLE, a.findViewById(R.id.maj_nav_bar).getVisibility());
	}

	@Test
	public void recreationKeepsTitleTabBarsAndBadge() {
		// My Jobs is loaded first so that the badge holds the count of nine.
		d.openMyJobs();
		String badge = a.getString(R.string.ma_maj_nav_inbox) + " (9)";
		assertEquals(badge, ((TextView) a.findViewById(R.id.maj_nav_jobs)).getText().toString());
		a.findViewById(R.id.maj_nav_pay).performClick();
		// recreate destroys and rebuilds the activity. The new instance must restore the pay tab's
		// title and toggle, the header state and the same badge.
		a = c.recreate().get();
		assertEquals(a.getString(R.string.ma_maj_nav_my_pay).toUpperCase(), title());
		assertTrue(checked(R.id.maj_nav_pay));
		assertEquals(View.GONE, a.findViewById(R.id.maj_title_logo).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.maj_nav_bar).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.maj_header_panel).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.maj_back_button).getVisibility());
		assertEquals(badge, ((TextView) a.findViewById(R.id.maj_nav_jobs)).getText().toString());
	}

	@Test
	public void backAfterFiveMinutesReopensJobBoardAndChecksLoginAgain() {
		d.openMyJobs();
		a.findViewById(R.id.maj_nav_job_board).performClick();
		Fragment board = page();
		c.pause();
		// Set 301000 ms back, five minutes and one second, between pause and resume. On resume the
		// app counts as idle past five minutes and must build a new job board page.
		a.lastUseDate = new Date(System.currentTimeMillis() - 301000);
		c.resume();
		assertNotSame(board, page());
		assertEquals("file:///android_asset/wwwAPP/app.html#jobBoard", url());
		// Only an accepted login check sets it again
		SyncManager.getInstance().sessionActive = false;
		d.openMyJobs();
	}

	@Test
	public void backAfterAnHourReloads() {
		d.openMyJobs();
		InboxManager old = InboxManager.getInstance();
		c.pause();
		// 3601000 ms is one hour and one second. Past the hour, resume must replace the
		// InboxManager, and the nine jobs must load again.
		a.lastUseDate = new Date(System.currentTimeMillis() - 3601000);
		c.resume();
		assertNotSame(old, InboxManager.getInstance());
		AppDriver.waitFor(() -> InboxModel.getInstance().getCount() == 9);
	}

	@Test
	public void certificationsPageGetsCompanyAndIdsAndBackReturnsToMyJobs() {
		// J105 opens the certifications page instead of a start dialog. That page's
		// NavigationBridge carries the company key and the comma-joined certification ids as
		// arguments.
		openJob("J105");
		assertTrue(url().contains("#certificationsList"));
		WebFragment f = (WebFragment) page();
		// Robolectric's WebView shadow returns the object registered under that JavaScript
		// interface name.
		NavigationBridge bridge = (NavigationBridge) shadowOf((WebView) f.getView()).getJavascriptInterface("NavigationBridge");
		assertEquals("globex", bridge.getArgument("ARG_CERT_MSP"));
		assertEquals("C1,C2", bridge.getArgument("ARG_CERT_IDS"));
		// Back from the certifications page returns to the My Jobs list.
		a.onBackPressed();
		assertTrue(page() instanceof JobsFragment);
	}

	@Test
	public void startOpensSurveyPageWhoseDeclineResultAsksReason() {
		openJob("J100");
		AlertDialog start = (AlertDialog) dialog("START_SURVEY_DIALOG");
		assertEquals(NAME, ((TextView) start.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
		// Start launches the survey page as an activity for result, with the job's id on the
		// survey URL under its company's path.
		start.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor(() -> true);
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MobiAuditApplication.serverUrl + "/company/acme/mobiaudit/survey.asp?id=J100", started.intent.getDataString());
		c.pause();
		// The result is delivered between pause and resume as the system would deliver it. The
		// test expects result code 3452 to bring up the decline reason dialog.
		shadowOf(a).receiveResult(started.intent, 3452, started.intent);
		c.resume();
		assertTrue(message("DECLINE_REASON").endsWith(a.getString(R.string.message_decline_reason)));
	}

	@Test
	public void jobNeedingAcceptanceWarnsInsteadOfStarting() {
		// A job that still needs acceptance must show the acceptance warning and no start dialog.
		openJob("J102");
		assertEquals(a.getString(R.string.message_accept_required), message("SURVEY_ACCEPT_WARNING"));
		assertNull(a.getSupportFragmentManager().findFragmentByTag("START_SURVEY_DIALOG"));
	}

	@Test
	public void startWithoutSurveyAppShowsError() {
		openJob("J100");
		// checkActivities(true) makes Robolectric throw when no activity resolves an intent, so
		// pressing Start takes the error path. The test expects the message formatted with 404.
		shadowOf(a.getApplication()).checkActivities(true);
		((AlertDialog) dialog("START_SURVEY_DIALOG")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(String.format(a.getString(R.string.message_start_survey_error), 404), message("ERROR_DIALOG"));
	}

	@Test
	public void locationOpensMapApp() {
		// The location button starts a geo intent whose query is the job's address, URL-encoded
		// with %20 for spaces.
		row("J100", R.id.buttonLocation).performClick();
		assertEquals("geo:0,0?q=12%20Main%20St%2C%20Springfield", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void contextMenuShowsJobId() {
		// The second item of J100's context menu shows the job id. Selecting it opens a dialog
		// that starts with the localized label, a space, the id and a newline. J104's menu has
		// only one item.
		row("J100", R.id.context_menu).performClick();
		android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.button_show_survey_id), menu.getListView().getAdapter().getItem(1).toString());
		shadowOf(menu.getListView()).performItemClick(1);
		assertTrue(message("SURVEY_ID_DIALOG").startsWith(a.getString(R.string.message_survey_id) + " J100\n"));
		row("J104", R.id.context_menu).performClick();
		assertEquals(1, ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
	}

	@Test
	public void siteLinkWhileSignedInIsIgnored() {
		// A site link that arrives through onNewIntent while signed in must leave the current page
		// untouched.
		Fragment board = page();
		c.pause();
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.jobboard.example/getstarted#forgotPassword")));
		c.resume();
		assertSame(board, page());
	}

	@Test
	public void systemBackStepsBackInPage() {
		WebView web = (WebView) page().getView();
		// When the WebView can go back, system back steps back once inside the page and keeps the
		// same fragment.
		shadowOf(web).setCanGoBack(true);
		Fragment board = page();
		a.onBackPressed();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertSame(board, page());
	}

	@Test
	public void myJobsWithoutActiveProfileLetsOneBeTurnedOn() {
		d.openMyJobs();
		ProfileManager profiles = ProfileManager.getInstance();
		// Every active profile is switched off, so My Jobs shows the message asking for an active
		// profile.
		for (Profile profile : profiles.getActiveProfiles()) {
			profiles.toggleActive(profile.getId());
		}
		AppDriver.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("DIALOG_LOADING") == null);
		assertEquals(a.getString(R.string.message_active_profile), ((TextView) a.findViewById(R.id.inbox_empty_message)).getText().toString());
		// The edit dialog lists every profile. Tapping the first one turns it on, leaving exactly
		// one active.
		a.findViewById(R.id.button_edit_profiles).performClick();
		AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(profiles.getCount(), edit.getListView().getCount());
		edit.getListView().performItemClick(null, 0, 0);
		assertTrue(profiles.getProfileAt(0).getActive());
		assertEquals(1, profiles.getActiveProfiles().size());
		// Toggling the rest turns them back on. The loading dialog is then awaited so logOut finds
		// the usual state.
		for (int i = 1; i < profiles.getCount(); i++) {
			profiles.toggleActive(profiles.getProfileAt(i).getId());
		}
		AppDriver.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("DIALOG_LOADING") == null);
	}

	@Test
	public void submitAllAndHideButtons() {
		d.openMyJobs();
		// The submit-all bar shows in My Jobs, and its hide button must set it to GONE.
		View bar = a.findViewById(R.id.messageSubmitAll);
		assertEquals(View.VISIBLE, bar.getVisibility());
		a.findViewById(R.id.messageSubmitAllButtonHide).performClick();
		assertEquals(View.GONE, bar.getVisibility());
	}

	Notification push(String profileId) {
		// Builds a data-only message for the given profile and feeds it to a new messaging
		// service. Returns the notification posted under id 5323, or null if none was posted.
		Bundle data = new Bundle();
		data.putString("profile_id", profileId);
		data.putString("new_jobs_title", "3 new jobs");
		data.putString("new_jobs_body", "Near Springfield");
		data.putString("action", "JBOpen");
		Robolectric.buildService(GigSpotNotificationMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
		return shadowOf((NotificationManager) a.getSystemService(NotificationManager.class)).getNotification(5323);
	}

	@Test
	public void newJobsPushForKnownProfileOpensJobBoard() {
		// A push for an unknown profile id posts nothing.
		assertNull(push("unknown"));
		d.openMyJobs();
		Notification n = push(ProfileManager.getInstance().getLoggedInMajProfile().getId());
		assertEquals("3 new jobs", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Near Springfield", n.extras.getString(Notification.EXTRA_TEXT));
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		c.pause();
		// The notification's tap intent, delivered as a new intent, must open the job board page.
		c.newIntent(tap);
		c.resume();
		assertEquals("file:///android_asset/wwwAPP/app.html#jobBoard", url());
	}

	@Test
	public void secondPushWithinAMinuteIsSilent() {
		String id = ProfileManager.getInstance().getLoggedInMajProfile().getId();
		push(id);
		// The clock moves 61 seconds past the first push, so the next push alerts for everything.
		// A third push right after falls within the minute and only alerts for the group summary,
		// which leaves the notification itself silent.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
		assertEquals(Notification.GROUP_ALERT_ALL, push(id).getGroupAlertBehavior());
		assertEquals(Notification.GROUP_ALERT_SUMMARY, push(id).getGroupAlertBehavior());
	}

	@Test
	public void myJobsShowSyncingThenEmpty() {
		// A second user logs in, and My Jobs is expected to end on the empty-inbox message.
		a.logout();
		d.enterLogin("bob@example.com", "secret2");
		AppDriver.waitFor(() -> page() instanceof WebFragment);
		List<String> shown = new ArrayList<>();
		a.findViewById(R.id.maj_nav_jobs).performClick();
		TextView empty = a.findViewById(R.id.inbox_empty_message);
		// The watcher is added right after the tab click, so it records both the syncing text and
		// the later empty text.
		empty.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int i, int j, int k) {}
			public void onTextChanged(CharSequence s, int i, int j, int k) {}
			public void afterTextChanged(Editable s) { shown.add(s.toString()); }
		});
		AppDriver.waitFor(() -> shown.contains(a.getString(R.string.message_inbox_empty_no_tour_mode)));
		assertTrue(shown.contains(a.getString(R.string.message_syncronizing)));
	}

	@Test
	public void versionConflictBarsShowErrorsAndOpenStore() throws Exception {
		a.logout();
		d.stop();
		// A new server uses data in which every 10000 is replaced by 99999. After this change the
		// My Jobs sync must report a version conflict.
		d = new AppDriver(data("10000", "99999"));
		d.activity = a;
		d.enterLogin(AppDriver.USER, AppDriver.PASSWORD);
		AppDriver.waitFor(() -> page() instanceof WebFragment);
		a.findViewById(R.id.maj_nav_jobs).performClick();
		// Waits for an accepted session and a finished sync, so both bars reflect this sync's
		// results.
		AppDriver.waitFor(() -> SyncManager.getInstance().sessionActive && !SyncManager.getInstance().syncing);
		assertEquals(View.VISIBLE, a.findViewById(R.id.messageVersionConflict).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.messageSyncErrors).getVisibility());
		a.findViewById(R.id.messageSyncErrorsButton).performClick();
		// The sync error dialog lists each failing profile by company name, followed by its error
		// text.
		assertTrue(message("MESSAGE_DIALOG").contains("Globex & Sons: ERROR_VERSION_CONFLICT"));
		a.findViewById(R.id.messageVersionConflictButton).performClick();
		// The version conflict button opens the app's store page.
		assertEquals("market://details?id=com.gigspot", shadowOf(a).getNextStartedActivity().getDataString());
	}
}
