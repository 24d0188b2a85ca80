/*
 * Exercises rescheduling from My Jobs end to end. Each test starts the app logged in, presses a
 * job row's reschedule button, and then checks the offered dates, the dialog text or the job's
 * state on the in-process JobServer. One AppDriver, and so one server whose changes stay in
 * memory, serves every test, so each test works on its own job.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.text.Html;
import android.widget.Spinner;
import android.widget.TextView;


import com.cylara.mobiaudit.GigSpotMainActivity;
import com.cylara.mobiaudit.dao.SelectDateItem;
import com.gigspot.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import app.dialogs.SelectDateDialog;
import network.SurveyApi;
import support.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class RescheduleTest {
	/**
	 * Static so the server and its port outlive a single test; a job rescheduled or declined here
	 * stays that way for later tests.
	 */
	private static AppDriver driver;
	private GigSpotMainActivity activity;

	@Before
	public void setUp() throws Exception {
		if (driver == null) {
			driver = new AppDriver();
		}
		activity = driver.startLoggedIn();
		driver.openMyJobs();
	}

	@After
	public void tearDown() {
		AppDriver.settle();
	}

	private void reschedule(String id) {
		driver.row(id).findViewById(R.id.buttonReschedule).performClick();
		// Done once the loading dialog is gone and either the date picker or a message dialog
		// shows; which one appears depends on whether the job has free days.
		AppDriver.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("DIALOG_LOADING") == null
				&& (driver.dialog("FRAGMENT_TAG_SELECT_DATE") != null || driver.dialog("message") != null));
	}

	private String message(String tag) {
		return ((TextView) driver.dialog(tag).getDialog().findViewById(android.R.id.message)).getText().toString();
	}

	private static LocalDate day(SelectDateItem item) {
		// Converts in the system zone, as JobServer does for planned dates, so the result compares
		// with LocalDate.now() and with the server's yyyy-MM-dd text.
		return item.date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	}

	@Test
	public void chosenFreeDayMovesTheJob() {
		reschedule("J100");
		SelectDateDialog dates = (SelectDateDialog) driver.dialog("FRAGMENT_TAG_SELECT_DATE");
		Spinner spinner = dates.getView().findViewById(R.id.spinner);
		spinner.setSelection(2);
		// The dialog takes the selected date only after the main looper runs.
		AppDriver.waitFor(() -> dates.getChosenDate() != null);
		LocalDate chosen = day((SelectDateItem) spinner.getItemAtPosition(2));
		dates.getView().findViewById(R.id.buttonOk).performClick();
		AppDriver.waitFor(() -> driver.dialog("message") != null);

		// LocalDate.toString() gives yyyy-MM-dd, the form the server stores in plannedOn.
		assertEquals(chosen.toString(), driver.server.job("J100").get("plannedOn").getAsString());
		assertTrue(message("message").contains(util.DateUtils.formatDisplayDate(dates.getChosenDate())));
	}

	@Test
	public void datesOfferOnlyFreeDaysWithinTheBounds() {
		reschedule("J107");
		Spinner spinner = driver.dialog("FRAGMENT_TAG_SELECT_DATE").getView().findViewById(R.id.spinner);
		LocalDate today = LocalDate.now();
		List<LocalDate> offered = new ArrayList<LocalDate>();
		for (int i = 1; i < spinner.getCount(); i++) {
			SelectDateItem item = (SelectDateItem) spinner.getItemAtPosition(i);
			// Every listed date must lie from today+1 through today+21, disabled ones included.
			assertTrue(day(item).isAfter(today) && !day(item).isAfter(today.plusDays(21)));
			if (item.enabled) {
				offered.add(day(item));
			}
		}
		List<LocalDate> free = new ArrayList<LocalDate>();
		// The expected free days for J107 are the 21-day window minus days 3 to 5 and weekends.
		// For example, starting on a Monday, days 1 and 2 (Tue, Wed) are free, days 3 to 6 (Thu to
		// Sun) are not, and day 7 (Mon) is free.
		for (int d = 1; d <= 21; d++) {
			LocalDate date = today.plusDays(d);
			if ((d < 3 || d > 5) && date.getDayOfWeek() != DayOfWeek.SATURDAY && date.getDayOfWeek() != DayOfWeek.SUNDAY) {
				free.add(date);
			}
		}
		assertEquals(free, offered);
		assertTrue(((SelectDateItem) spinner.getItemAtPosition(1)).enabled);
	}

	@Test
	public void jobWithoutFreeDayShowsNoDates() {
		reschedule("J106");
		// The expected text fills the placeholder with J106's company name and then renders it
		// from HTML to plain text.
		assertEquals(Html.fromHtml(activity.getString(R.string.ma_reschedule_job_message_no_dates_package).replace("%MSPNAME%", "Globex & Sons")).toString(),
				message("message"));
	}

	@Test
	public void refusedRescheduleShowsTheConnectionError() throws Exception {
		reschedule("J101");
		SelectDateDialog dates = (SelectDateDialog) driver.dialog("FRAGMENT_TAG_SELECT_DATE");
		Spinner spinner = dates.getView().findViewById(R.id.spinner);
		spinner.setSelection(1);
		AppDriver.waitFor(() -> dates.getChosenDate() != null);
		// Meanwhile the job was declined on another device
		SurveyApi.declineSurvey(AppDriver.job("J101").getProfile(), "J101", "busy");
		// The server now answers notFound, because openJob skips declined jobs; the app must
		// report that as no connection.
		dates.getView().findViewById(R.id.buttonOk).performClick();
		AppDriver.waitFor(() -> driver.dialog("message_submit_error") != null);
		assertEquals(activity.getString(R.string.ma_message_no_connection), message("message_submit_error"));
		// Declining only flags the job, so it still exists on the server and no plannedOn was
		// written.
		assertNotNull(driver.server.job("J101"));
		assertEquals(false, driver.server.job("J101").has("plannedOn"));
	}
}
