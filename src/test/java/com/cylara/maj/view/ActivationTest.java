/*
 * Opens the activation link with different tokens and checks what the login page shows. A fresh
 * token fills in the e-mail field and shows the success message. The same token again, or an
 * expired one, shows an error. With the server stopped, the no-connection message appears instead.
 */
package com.cylara.maj.view;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.cylara.mobiaudit.GigSpotMainActivity;
import com.gigspot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import support.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

	/**
	 * Each call builds a new activity from an ACTION_VIEW intent whose fragment ends in the token.
	 * It then waits for the DIALOG_LOADING fragment to go away, so the server's answer is on
	 * screen.
	 */
	private GigSpotMainActivity open(String token) {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.jobboard.example/getstarted#createAccountStep3/" + token));
		GigSpotMainActivity activity = Robolectric.buildActivity(GigSpotMainActivity.class, link).setup().get();
		AppDriver.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("DIALOG_LOADING") == null);
		return activity;
	}

	private static String text(GigSpotMainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void tokenLinksActivateOnceAndExpire() throws Exception {
		// Only the driver's stop is used below, to take the server away for the last link.
		AppDriver driver = new AppDriver();

		GigSpotMainActivity activity = open("Fresh-Token-1");
		assertEquals("new.shopper@example.com", text(activity, R.id.loginUsername));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.createProfileSuccessMessageWrapper).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.errorMessageWrapper).getVisibility());

		// The same token a second time must show the already-used message.
		activity = open("Fresh-Token-1");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.errorMessageWrapper).getVisibility());
		assertEquals("This email was not used for registration or the activation link is already used!", text(activity, R.id.errorMessage));

		// The expired token gets no success message, only an error mentioning the 48-hour limit.
		activity = open("expired-token-3");
		assertEquals(View.GONE, activity.findViewById(R.id.createProfileSuccessMessageWrapper).getVisibility());
		assertEquals(true, text(activity, R.id.errorMessage).contains("only valid for 48 hours"));

		// With the server stopped, the request cannot be answered, so the connection message shows
		// whatever the token.
		driver.stop();
		activity = open("used-token-2");
		assertEquals(activity.getString(R.string.ma_message_no_connection), text(activity, R.id.errorMessage));
	}
}
