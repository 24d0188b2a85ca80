/*
 * Drives job actions in the My Jobs list against the server held by AppDriver: declining with a
 * reason, a refused decline, accepting, submitting one job and submitting all. The driver is
 * static and made once, so every test reuses it. setUp logs in, opens My Jobs afresh and keeps the
 * fragment from content_frame, and tearDown lets pending work settle before the next test. Each
 * result is checked in the local list through AppDriver.job and in the server's record.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.cylara.mobiaudit.GigSpotMainActivity;
import com.gigspot.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import support.AppDriver;
import sync.SyncManager;

@RunWith(RobolectricTestRunner.class)
public class JobActionsTest {
	private static AppDriver driver;
	private GigSpotMainActivity activity;
	private JobsFragment jobs;

	@Before
	public void setUp() throws Exception {
		if (driver == null) {
			driver = new AppDriver();
		}
		activity = driver.startLoggedIn();
		driver.openMyJobs();
		jobs = (JobsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	@After
	public void tearDown() {
		AppDriver.settle();
	}

	/**
	 * Clicks a button inside the list row of the given job id.
	 */
	private void click(String id, int button) {
		driver.row(id).findViewById(button).performClick();
	}

	/**
	 * Returns the first EditText found depth-first, or null when the tree has none; used to reach
	 * the text field inside the reason dialog.
	 */
	private static EditText findEditText(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = findEditText(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void declineWithReasonRemovesTheJob() {
		click("J100", R.id.context_menu);
		// Choosing decline from the row's context menu opens the DECLINE_REASON dialog.
		jobs.onContextItemSelected(new RoboMenuItem(R.id.contextmenu_decline));
		AppDriver.waitFor(() -> driver.dialog("DECLINE_REASON") != null);
		AlertDialog reason = (AlertDialog) driver.dialog("DECLINE_REASON").getDialog();
		findEditText(reason.getWindow().getDecorView()).setText("Too far away");
		reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The job leaves the local list once the decline is done, and the server then records both
		// the flag and the typed reason.
		AppDriver.waitFor(() -> AppDriver.job("J100") == null);

		assertTrue(driver.server.job("J100").get("declined").getAsBoolean());
		assertEquals("Too far away", driver.server.job("J100").get("declineReason").getAsString());
	}

	@Test
	public void declineIsRefusedWhereNotAllowedAndWhileSyncing() {
		// A bare view with the declineButton id and the job as its tag is enough for onClick, so
		// J104's row need not be on screen.
		View decline = new View(activity);
		decline.setId(R.id.declineButton);
		decline.setTag(AppDriver.job("J104"));
		jobs.onClick(decline);
		AppDriver.waitFor(() -> driver.dialog("notDecline") != null);

		// refreshInbox starts a sync, and a decline during it is refused with
		// message_error_syncing before any reason dialog opens.
		activity.refreshInbox();
		click("J101", R.id.context_menu);
		jobs.onContextItemSelected(new RoboMenuItem(R.id.contextmenu_decline));
		AppDriver.waitFor(() -> driver.dialog("message_error_syncing") != null);
		assertNull(driver.dialog("DECLINE_REASON"));
		// The server is checked only after the sync ends, so neither job is declined at either
		// point.
		AppDriver.waitFor(() -> !SyncManager.getInstance().syncing);
		assertFalse(driver.server.job("J104").get("declined").getAsBoolean());
		assertFalse(driver.server.job("J101").get("declined").getAsBoolean());
	}

	@Test
	public void acceptSubmitAndSubmitAllChangeTheJobs() {
		click("J102", R.id.surveyAccept);
		// Accepting shows a loading dialog; the wait lasts until it closes and the local job no
		// longer needs acceptance.
		AppDriver.waitFor(() -> !AppDriver.job("J102").isAcceptanceRequired() && driver.dialog("DIALOG_LOADING") == null);
		assertFalse(driver.server.job("J102").get("acceptanceRequired").getAsBoolean());

		click("J103", R.id.surveySubmit);
		AppDriver.waitFor(() -> AppDriver.job("J103") == null);
		assertTrue(driver.server.job("J103").get("submitted").getAsBoolean());

		// The submit-all banner is visible while J108 waits to be submitted and hides once it has
		// been.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.messageSubmitAll).getVisibility());
		activity.findViewById(R.id.messageSubmitAllButton).performClick();
		AppDriver.waitFor(() -> AppDriver.job("J108") == null);
		assertTrue(driver.server.job("J108").get("submitted").getAsBoolean());
		assertEquals(View.GONE, activity.findViewById(R.id.messageSubmitAll).getVisibility());
	}
}
