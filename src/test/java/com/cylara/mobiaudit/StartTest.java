/*
 * Starts the main activity with no profile stored and checks that the login screen appears: its
 * title, field hints and button texts, with the nav bar and the error area hidden.
 */
package com.cylara.mobiaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cylara.maj.view.MajLoginFragment;
import com.gigspot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void withoutProfileTheLoginScreenShows() {
		GigSpotMainActivity activity = Robolectric.buildActivity(GigSpotMainActivity.class).setup().get();

		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MajLoginFragment);
		// The title is compared upper-cased, so the header shows the login title string in
		// capitals rather than as stored.
		assertEquals(activity.getString(R.string.ma_maj_title_login).toUpperCase(), ((TextView) activity.findViewById(R.id.maj_title)).getText().toString());
		assertEquals(activity.getString(R.string.ma_maj_login_email_hint), ((EditText) activity.findViewById(R.id.loginUsername)).getHint().toString());
		assertEquals(activity.getString(R.string.ma_maj_login_password_hint), ((EditText) activity.findViewById(R.id.loginPassword)).getHint().toString());
		assertEquals(activity.getString(R.string.ma_maj_button_login), ((TextView) activity.findViewById(R.id.login)).getText().toString());
		assertEquals(activity.getString(R.string.maj_login_contact_us), ((TextView) activity.findViewById(R.id.contact_us)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.maj_nav_bar).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.errorMessageWrapper).getVisibility());
	}
}
