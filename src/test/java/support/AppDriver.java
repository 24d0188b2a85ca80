/*
 * Drives the app under Robolectric against an in-process JobServer. The constructor starts the
 * server and points MobiAuditApplication.serverUrl at it. startLoggedIn builds the activity and
 * logs in, openMyJobs waits for the first sync, and then row, job and dialog read the screen. The
 * app's requests run on background threads, so every wait goes through waitFor, which pumps the
 * main looper until its condition holds.
 */
package support;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.cylara.maj.view.WebFragment;
import com.cylara.mobiaudit.GigSpotMainActivity;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.InboxModel;
import com.cylara.mobiaudit.model.ProfileManager;
import com.gigspot.R;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubserver.JobServer;
import sync.SyncManager;

/**
 * Drives the app under Robolectric against the replacement server, as a user would.
 */
public final class AppDriver {
	/**
	 * Must match an account in the data file: the server compares the user name trimmed and in any
	 * case, and the password exactly.
	 */
	public static final String USER = "ann@example.com";
	public static final String PASSWORD = "secret1";

	public final JobServer server;
	public final int port;
	public GigSpotMainActivity activity;

	public AppDriver() throws IOException {
		this("stubs/jobserver-data.json");
	}

	public AppDriver(String dataFile) throws IOException {
		server = new JobServer(Paths.get(dataFile));
		// Port 0 lets the system pick a free port; the actual one is kept for building serverUrl.
		port = server.start(0);
		MobiAuditApplication.serverUrl = "http://127.0.0.1:" + port;
	}

	/**
	 * Starts the activity; each test's new application reads the default server URL again.
	 */
	public GigSpotMainActivity start() {
		MobiAuditApplication.serverUrl = "http://127.0.0.1:" + port;
		// setup() takes the activity through create, start and resume, so its views exist on
		// return.
		activity = Robolectric.buildActivity(GigSpotMainActivity.class).setup().get();
		return activity;
	}

	/**
	 * Runs the main looper until the condition holds; the app's requests run on other threads.
	 */
	public static void waitFor(BooleanSupplier condition) {
		// A 15-second limit, after which fail() throws an AssertionError out of the test.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out");
			}
			// Runs the work background tasks have posted to the main thread, so the condition can
			// change.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// One more pass handles anything posted just before the condition became true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits until no task of the app runs and nothing waits on the main looper: what is left when
	 * a test ends is lost with its looper, or lands in the next test.
	 */
	public static void settle() {
		// Relies on AsyncTask's shared pool being a ThreadPoolExecutor, which exposes the active
		// count and the queue.
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() && !SyncManager.getInstance().syncing
				&& shadowOf(Looper.getMainLooper()).isIdle());
	}

	/**
	 * Types the credentials on the login screen and presses Log in.
	 */
	public void enterLogin(String user, String password) {
		((EditText) activity.findViewById(R.id.loginUsername)).setText(user);
		((EditText) activity.findViewById(R.id.loginPassword)).setText(password);
		activity.findViewById(R.id.login).performClick();
	}

	/**
	 * Starts the app, logs in unless a user still is, and waits for the job board.
	 */
	public GigSpotMainActivity startLoggedIn() {
		start();
		if (ProfileManager.getInstance().getLoggedInMajProfile() == null) {
			enterLogin(USER, PASSWORD);
		}
		// Login is done once a WebFragment fills content_frame.
		waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof WebFragment);
		return activity;
	}

	/**
	 * Opens My Jobs and waits until the first sync has listed the jobs and the activity's login
	 * check, with the sync it starts, has ended.
	 */
	public void openMyJobs() {
		activity.findViewById(R.id.maj_nav_jobs).performClick();
		waitFor(() -> SyncManager.getInstance().sessionActive && !SyncManager.getInstance().syncing
				&& InboxModel.getInstance().getCount() > 0);
		settle();
	}

	/**
	 * The listed job of that id, or null.
	 */
	public static Survey job(String id) {
		for (Survey survey : InboxModel.getInstance().getSurveys()) {
			if (survey.getId().equals(id)) {
				return survey;
			}
		}
		return null;
	}

	/**
	 * A row of My Jobs as its adapter makes it.
	 */
	public View row(String id) {
		ListView list = activity.findViewById(android.R.id.list);
		// Assumes the adapter's positions follow InboxModel's list. A null convertView makes the
		// adapter build a new row rather than return one that is on screen.
		return list.getAdapter().getView(InboxModel.getInstance().getSurveys().indexOf(job(id)), null, list);
	}

	public DialogFragment dialog(String tag) {
		// Null when no fragment has this tag.
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	public void stop() {
		// Settles first so no pending request reaches a stopped server.
		settle();
		server.stop();
	}
}
