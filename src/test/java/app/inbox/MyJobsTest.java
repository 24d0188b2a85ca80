/*
 * Checks the My Jobs list for a logged-in user against the JobServer's data. It covers row texts,
 * the overdue marker, the tab's count badge, and a pull-to-refresh that picks up a job accepted
 * elsewhere. It also covers the swipe layout when it has no list, and the sync error panel after a
 * refused login. One AppDriver is created by the first test and reused by the rest through a
 * static field. Each test starts a fresh logged-in activity, and tearDown calls AppDriver.settle
 * afterwards.
 */
package app.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cylara.maj.view.MajLoginFragment;
import com.cylara.mobiaudit.GigSpotMainActivity;
import com.cylara.mobiaudit.inbox.parts.EmptySupportedSwipeRefreshLayout;
import com.cylara.mobiaudit.model.InboxModel;
import com.cylara.mobiaudit.model.ProfileManager;
import com.gigspot.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import network.SurveyApi;
import support.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class MyJobsTest {
	private static AppDriver driver;
	private GigSpotMainActivity activity;

	@Before
	public void setUp() throws Exception {
		if (driver == null) {
			driver = new AppDriver();
		}
		activity = driver.startLoggedIn();
	}

	@After
	public void tearDown() {
		AppDriver.settle();
	}

	private String rowText(String id, int view) {
		return ((TextView) driver.row(id).findViewById(view)).getText().toString();
	}

	@Test
	public void myJobsListsTheJobsAndPullFetchesAgain() throws Exception {
		driver.openMyJobs();
		// Nine jobs are expected, and the tab badge checked below must show the same count in
		// parentheses.
		assertEquals(9, InboxModel.getInstance().getCount());
		assertEquals("Bakery audit (overdue)", rowText("J101", R.id.surveyTitle));
		// The overdue job's date ends with a space and the localized overdue word; the other job's
		// date must not contain it at all.
		assertTrue(rowText("J101", R.id.surveyStartDate).endsWith(" " + activity.getString(R.string.ma_maj_overdue)));
		assertFalse(rowText("J100", R.id.surveyStartDate).contains(activity.getString(R.string.ma_maj_overdue)));
		// The profile column shows the name of the company the job belongs to.
		assertEquals("Acme Audits", rowText("J100", R.id.surveyProfile));
		assertEquals(activity.getString(R.string.ma_maj_nav_inbox) + " (" + InboxModel.getInstance().getCount() + ")",
				((TextView) activity.findViewById(R.id.maj_nav_jobs)).getText().toString());

		// Accepted on another device, then pulled down here
		assertTrue(AppDriver.job("J102").isAcceptanceRequired());
		// The acceptance goes straight through SurveyApi rather than the UI, so only a refresh can
		// bring it into the list.
		SurveyApi.acceptSurvey(AppDriver.job("J102").getProfile(), "J102");
		SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh);
		// SwipeRefreshLayout keeps its listener in the private mListener field. Reflection calls
		// it directly, as a pull gesture would, without simulating touches.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
		// Passes once the refreshed inbox holds J102 and it no longer needs acceptance.
		AppDriver.waitFor(() -> AppDriver.job("J102") != null && !AppDriver.job("J102").isAcceptanceRequired());
	}

	@Test
	public void swipeLayoutWithoutTheListAsksItsOwnChild() {
		// The layout gets only a FrameLayout child and is measured to exactly 100 by 100 pixels.
		// An empty FrameLayout cannot scroll up, so canChildScrollUp must be false.
		EmptySupportedSwipeRefreshLayout swipe = new EmptySupportedSwipeRefreshLayout(activity, null);
		swipe.addView(new FrameLayout(activity));
		swipe.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
		assertFalse(swipe.canChildScrollUp());
	}

	@Test
	public void refusedLoginShowsSyncErrorWhoseLogoutEndsTheSession() {
		// The password was changed elsewhere since the last start
		ProfileManager.getInstance().getLoggedInMajProfile().setPassword("outdated");
		// Opening My Jobs starts a sync with the outdated password, which the server refuses.
		activity.findViewById(R.id.maj_nav_jobs).performClick();
		ViewGroup root = activity.findViewById(R.id.rootL);
		// The error panel is the root layout's last child. Its first child holds the message and
		// its third is the logout button.
		ViewGroup panel = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
		AppDriver.waitFor(() -> panel.getVisibility() == View.VISIBLE);
		assertEquals(activity.getString(R.string.ma_sync_wrong_password), ((TextView) panel.getChildAt(0)).getText().toString());

		// Logging out from the panel must hide it, show the login page and leave no logged-in
		// profile.
		panel.getChildAt(2).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MajLoginFragment);
		assertEquals(null, ProfileManager.getInstance().getLoggedInMajProfile());
	}
}
