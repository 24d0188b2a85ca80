/*
 * Runs the app once without a device. main starts a JobServer on a port the system picks and
 * passes its base URL through a system property. It then runs the nested Start class as a single
 * Robolectric test, stops the server, and exits with 0 on success or 1 on failure. Start points
 * the app at that server, builds the main activity, and prints the title and every visible text in
 * the view tree.
 */
package com.gigspot.start;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cylara.mobiaudit.GigSpotMainActivity;
import com.cylara.mobiaudit.MainActivity;
import com.cylara.mobiaudit.MobiAuditApplication;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

import stubserver.JobServer;

/**
 * Does the host's part: starts the replacement server on a free local port, points the app at it,
 * starts the app's activity under Robolectric and prints what the first screen shows.
 */
public class Launcher {

	public static void main(String[] args) throws Exception {
		JobServer server = new JobServer(Paths.get("stubs/jobserver-data.json"));
		// Port 0 lets the system choose a free port; the number returned is the one the URL below
		// is built from.
		int port = server.start(0);
		System.out.println("Server: http://127.0.0.1:" + port);
		// The app runs in Robolectric's own class loader: the URL goes over as a property
		System.setProperty("launcher.serverUrl", "http://127.0.0.1:" + port);
		// JUnitCore runs Start synchronously, so the server is stopped only after the screen has
		// been printed.
		Result result = new JUnitCore().run(new RobolectricTestRunner(Start.class));
		server.stop();
		if (!result.wasSuccessful()) {
			// Only the first failure's trace is printed.
			System.out.println(result.getFailures().get(0).getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Start {
		@Test
		public void start() {
			// Set before the activity is built, so the app's first requests already go to the
			// JobServer.
			MobiAuditApplication.serverUrl = System.getProperty("launcher.serverUrl");
			GigSpotMainActivity activity = Robolectric.buildActivity(GigSpotMainActivity.class).setup().get();
			System.out.println("Title: " + MainActivity.currentTitle);
			print(activity.getWindow().getDecorView());
		}

		private static void print(View view) {
			// isShown is false when the view or any ancestor is hidden, so hidden subtrees are
			// skipped whole.
			if (!view.isShown()) {
				return;
			}
			// Empty text fields print their hint in brackets instead. The EditText test comes
			// first because an EditText is also a TextView.
			if (view instanceof EditText && ((EditText) view).getText().length() == 0) {
				System.out.println("[" + ((EditText) view).getHint() + "]");
			} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				System.out.println(((TextView) view).getText());
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					print(((ViewGroup) view).getChildAt(i));
				}
			}
		}
	}
}
