/*
 * Runs one background sync over the active profiles. Each profile's inbox is fetched. A reply
 * holding inboxJSONLocal is written whole to that profile's inbox file, and any other reply
 * becomes a SyncResult carrying an error. Results are published per profile to the main thread and
 * stored in syncResults. After the last profile, InboxManager is reset and reattached to the
 * listener, so the inbox is reloaded once per sync. The syncing flag blocks overlapping runs and
 * is cleared only in onPostExecute.
 */
package sync;

import android.os.AsyncTask;

import com.cylara.mobiaudit.MainActivity;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.FileStorage;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.sync.dao.StartSurveyCommand;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;

import network.SurveyApi;

/**
 * Fetches the inbox of every active profile from its server and stores it in the profile's inbox
 * file, then has InboxManager load the files again.
 */
public class SyncManager {
	private static SyncManager instance;

	public boolean syncing = false;
	public String syncingSurveyKey;
	public boolean sessionInvalid = false;
	public boolean sessionActive = false;
	/**
	 * The results of the last sync, by profile id.
	 */
	public HashMap<String, ArrayList<SyncResult>> syncResults = new HashMap<>();

	private MainActivity listener;

	public static synchronized SyncManager getInstance() {
		if (instance == null) {
			instance = new SyncManager();
		}
		return instance;
	}

	/**
	 * Nothing in the app creates a start command yet.
	 */
	public StartSurveyCommand getStartSurveyCommand() {
		return null;
	}

	public void setListener(MainActivity listener) {
		this.listener = listener;
	}

	/**
	 * Does nothing while a sync runs. The listener hears of each profile's result (true) and of the
	 * end (false), on the main thread.
	 */
	public void sync() {
		if (syncing) {
			return;
		}
		syncing = true;
		// The list is taken on the calling thread before the task starts, so a profile activated
		// mid-run waits for the next sync.
		final ArrayList<Profile> profiles = ProfileManager.getInstance().getActiveProfiles();
		new AsyncTask<Void, Object, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				for (Profile profile : profiles) {
					// Each profile gets a fresh one-element list. Its entry in syncResults is
					// replaced rather than merged, and this class never removes entries of
					// profiles that are no longer synced.
					ArrayList<SyncResult> results = new ArrayList<SyncResult>();
					results.add(syncProfile(profile));
					// publishProgress hands the id and list to onProgressUpdate on the main
					// thread, so syncResults is only written on that thread.
					publishProgress(profile.getId(), results);
				}
				return null;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void onProgressUpdate(Object... values) {
				syncResults.put((String) values[0], (ArrayList<SyncResult>) values[1]);
				if (listener != null) {
					listener.syncStateChanged(true);
				}
			}

			@Override
			protected void onPostExecute(Void result) {
				// Cleared before the reload and the listener call, so a sync requested from
				// syncStateChanged(false) is not ignored.
				syncing = false;
				InboxManager.reset();
				InboxManager.getInstance().attach(listener);
				if (listener != null) {
					listener.syncStateChanged(false);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private SyncResult syncProfile(Profile profile) {
		try {
			String reply = SurveyApi.getInbox(profile);
			// Parse errors, and replies that are not a JSON object, throw here and end up in the
			// catch below as that profile's error result.
			if (JsonParser.parseString(reply).getAsJsonObject().has("inboxJSONLocal")) {
				FileStorage.writeInboxFile(profile.getId(), reply);
				return new SyncResult(null);
			}
			// The two known stat values map to fixed messages that screens show. For example, the
			// navigation test expects ERROR_VERSION_CONFLICT in the sync error dialog. Any other
			// stat becomes the message as it stands.
			String stat = SurveyApi.readStat(reply);
			if ("authenticationFailure".equals(stat)) {
				// Nothing in this class resets sessionInvalid to false.
				sessionInvalid = true;
				return new SyncResult(new Exception("ERROR_AUTHENTIVATION_FAILURE"));
			}
			if ("versionConflict".equals(stat)) {
				return new SyncResult(new Exception("ERROR_VERSION_CONFLICT"));
			}
			return new SyncResult(new Exception(stat));
		} catch (Exception e) {
			e.printStackTrace();
			return new SyncResult(e);
		}
	}
}
