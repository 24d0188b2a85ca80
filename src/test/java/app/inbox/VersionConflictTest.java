package app.inbox;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.cylara.mobiaudit.GigSpotMainActivity;
import com.cylara.mobiaudit.model.InboxModel;
import com.gigspot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import support.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class VersionConflictTest {

	@Test
	public void tooOldAppShowsTheVersionConflictBar() throws Exception {
		String data = new String(Files.readAllBytes(Paths.get("stubs/jobserver-data.json")), "UTF-8");
		File newer = File.createTempFile("jobserver", ".json");
		Files.write(newer.toPath(), data.replaceFirst("\"minAppVersion\": *\\d+", "\"minAppVersion\": 99999").getBytes("UTF-8"));
		AppDriver driver = new AppDriver(newer.getPath());
		GigSpotMainActivity activity = driver.startLoggedIn();

		activity.findViewById(R.id.maj_nav_jobs).performClick();
		AppDriver.waitFor(() -> activity.findViewById(R.id.messageVersionConflict).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.messageSyncErrors).getVisibility());
		assertEquals(0, InboxModel.getInstance().getCount());
		driver.stop();
	}
}
