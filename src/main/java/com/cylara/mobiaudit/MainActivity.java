/*
 * Abstract base activity. onCreate loads profiles, has the subclass build the layout, and
 * registers this activity with ProfileManager, SyncManager and InboxManager; on a fresh start it
 * also routes to the first screen. Navigation swaps fragments in content_frame through
 * replaceFragment, which also sets the title and the slide direction. Survey actions run on an
 * AsyncTask behind a loading dialog and update the inbox on the main thread when done. Sync
 * reports arrive through syncStateChanged and redraw the inbox bars. The public static fields are
 * shared by every instance.
 */
package com.cylara.mobiaudit;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gigspot.R;
import com.cylara.maj.view.WebFragment;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.InboxModel;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.util.view.ScrimInsetsFrameLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import app.dialogs.ErrorDialog;
import app.dialogs.InputDialog;
import app.dialogs.LoadingDialog;
import app.dialogs.MessageDialog;
import app.dialogs.TextProvider;
import app.dialogs.ValueProvider;
import app.inbox.InboxFragment;
import dialogs.TitleProvider;
import jobs.JobsFragment;
import localization.LocalizedStrings;
import navigation.MainFragment;
import network.SurveyApi;
import surveys.SurveyParser;
import sync.ProfileSyncClient;
import sync.SyncManager;
import sync.SyncResult;

/**
 * The base of the app's one activity: fragment navigation, the inbox and its sync, and the job
 * actions. The subclass lays out the screen and decides where each route leads.
 */
public abstract class MainActivity extends AppCompatActivity implements InputDialog.Listener, ProfileManager.ProfileListener {

	/**
	 * Request code for the survey page started for result. It is also passed to the ErrorDialog
	 * when no app can open that page.
	 */
	public static final int REQUEST_SURVEY = 5648;

	/**
	 * Set by replaceFragment to the class name of the fragment just shown.
	 */
	public static String currentFragmentClass;
	/**
	 * Written into the saved state and passed to setTitle by updateTitle.
	 */
	public static String currentTitle;
	public static boolean backLocked = false;
	public static boolean webBackMode = false;
	/**
	 * Index into MobiAuditApplication.mainFragmentClasses of the drawer row tapped last.
	 */
	public static int currentFragmentIndex = 0;

	protected int navPosition = 0;
	protected Toolbar toolbar;
	protected DrawerLayout drawerLayout;
	protected ScrimInsetsFrameLayout drawer;
	protected ActionBarDrawerToggle drawerToggle;
	protected boolean drawerOpened = false;
	protected LinearLayout drawerItemsContainer;
	protected boolean loginChecked = false;
	protected boolean loginCheckEnabled = true;
	/**
	 * The fragment handleBack returns to. When it is already showing, or is null, back finishes
	 * the activity.
	 */
	protected Fragment primaryFragment;
	protected boolean openDrawerPending = false;
	protected int inboxBadgeNumber = 0;
	protected Date lastUseDate;

	public InboxFragment inboxFragment;
	public SwipeRefreshLayout swipeRefreshLayout;
	public View syncErrorsMessage;
	public View versionConflictMessage;
	public View submitAllMessage;

	// The survey of the last openSurvey, for showDefaultSurveyScreen
	private Survey openedSurvey;
	/**
	 * Set by hideSubmitAllMessage and cleared when a sync ends, so the submit-all bar stays hidden
	 * only until then.
	 */
	private boolean submitAllHidden = false;

	protected abstract void setupLayout();

	protected abstract void routeOnStart();

	public abstract void logout();

	public abstract void setInboxLabel();

	public abstract void setInboxBadge(int badgeNumber);

	public abstract void refreshInboxBadge();

	public abstract void refreshBadgeOnResume();

	public abstract void setTitleText(String titleText);

	public abstract void setHeaderVisible(boolean visible);

	public abstract void setBackButtonVisible(boolean visible);

	public abstract void setNavBarVisible(boolean visible);

	public abstract void setProfileButtonVisible(boolean visible);

	public abstract void setTitleLogoVisible(boolean visible);

	public abstract void showWelcome();

	public abstract void showWelcomeMessage(boolean createProfileSuccess);

	public abstract void showWelcomeWithToken(boolean createProfileSuccess, String token);

	public abstract void showJobBoard();

	public abstract void showJobs(boolean showInboxLocked);

	public abstract void showSurvey(Survey survey);

	public abstract void startMainFlow();

	public abstract void checkImportedProfiles();

	public abstract void onFragmentFinished();

	protected abstract boolean handleSurvey(Survey survey);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Profiles load first, so they are in memory before the layout and the listeners are set
		// up.
		ProfileManager.getInstance().load();
		setupLayout();
		setInboxLabel();
		ProfileManager.getInstance().setListener(this);
		// Sync reports come back through syncStateChanged.
		SyncManager.getInstance().setListener(this);
		InboxManager.getInstance().attach(this);
		// A restored activity keeps the fragment it had, and its import warning was already shown
		if (savedInstanceState == null) {
			checkImportedProfiles();
			routeOnStart();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("EXTRAKEY_CURRENT_FRAGMEN_TITLE", currentTitle);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Records when the activity last left the foreground.
		lastUseDate = new Date();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshBadgeOnResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// setIntent comes first, so getIntent returns the new intent during routing. The default
		// deferIntent returns true, so routing happens at once.
		if (deferIntent(intent)) {
			routeOnStart();
		}
	}

	/**
	 * True when the new intent is to be routed at once; a subclass that handles it later returns
	 * false.
	 */
	protected boolean deferIntent(Intent intent) {
		return true;
	}

	public String getLocalizedString(String key) {
		return LocalizedStrings.getInstance().getString(key);
	}

	/**
	 * True when a survey waits to be started.
	 */
	protected boolean checkStartupState() {
		return SyncManager.getInstance().getStartSurveyCommand() != null;
	}

	// --- navigation

	protected Fragment getCurrentFragment() {
		return getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	protected boolean isFragmentShown(Class<?> fragmentClass) {
		return fragmentClass.isInstance(getCurrentFragment());
	}

	/**
	 * Shows the fragment at once and takes its title. It slides in from the right when its value is
	 * higher than the one it replaces, else from the left.
	 */
	protected void replaceFragment(Fragment fragment) {
		// Read before the transaction, because after the commit the content frame holds the new
		// fragment.
		Fragment current = getCurrentFragment();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (current instanceof ValueProvider && fragment instanceof ValueProvider) {
			// The animation is set only when both fragments are ValueProviders. Going from 1 to 2
			// slides in from the right, going from 2 to 1 slides in from the left, and equal
			// values count as forward.
			if (((ValueProvider) fragment).getValue() >= ((ValueProvider) current).getValue()) {
				transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
			} else {
				transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
		}
		// commitNow runs at once, so the title code below sees the new fragment. Allowing state
		// loss lets the commit run after onSaveInstanceState without throwing.
		transaction.replace(R.id.content_frame, fragment).commitNowAllowingStateLoss();
		currentFragmentClass = fragment.getClass().getName();
		// TitleProvider takes precedence when a fragment implements both.
		if (fragment instanceof TitleProvider) {
			setTitleText(((TitleProvider) fragment).getTitle());
		} else if (fragment instanceof TextProvider) {
			setTitleText(((TextProvider) fragment).getText());
		}
		updateTitle();
	}

	protected void openFragment(Bundle args) {
		WebFragment fragment = new WebFragment();
		fragment.setArguments(args);
		replaceFragment(fragment);
	}

	protected MainFragment getMainFragment(int index) {
		try {
			// Class.newInstance needs a public no-argument constructor. Any failure, including an
			// index outside the array, is rethrown as an unchecked RuntimeException.
			return (MainFragment) MobiAuditApplication.mainFragmentClasses[index].newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * One drawer row per main fragment.
	 */
	protected void setupDrawerItems() {
		LinearLayout container = findViewById(R.id.drawer_items_container);
		// Cleared first, so refreshNavigation can rebuild the drawer without duplicate rows.
		container.removeAllViews();
		for (int i = 0; i < MobiAuditApplication.mainFragmentClasses.length; i++) {
			// Copied into a final local so each listener captures its own row's index.
			final int index = i;
			TextView row = new TextView(this);
			// An instance is created only to read its text. Tapping the row creates another one.
			row.setText(getMainFragment(i).getText());
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					currentFragmentIndex = index;
					replaceFragment(getMainFragment(index));
					drawerLayout.closeDrawer(drawer);
				}
			});
			container.addView(row);
		}
	}

	protected void refreshNavigation() {
		setupDrawerItems();
	}

	public void resetNavigation() {
		navPosition = 0;
		refreshNavigation();
	}

	protected void setNavPosition(int value) {
		navPosition = value;
	}

	protected void updateTitle() {
		setTitle(currentTitle);
	}

	public void handleBack() {
		if (primaryFragment != null && getCurrentFragment() != primaryFragment) {
			replaceFragment(primaryFragment);
		} else {
			finish();
		}
	}

	// --- surveys

	/**
	 * With skipWelcome the survey's page is opened for result; else the subclass decides.
	 */
	public void openSurvey(Survey survey, boolean skipWelcome, boolean isScheduled, String message) {
		// Kept for showDefaultSurveyScreen, which starts the inbox flow on the survey passed here
		// last.
		openedSurvey = survey;
		// Without skipWelcome the subclass's handleSurvey takes over.
		if (!skipWelcome) {
			handleSurvey(survey);
			return;
		}
		Uri page = Uri.parse(SurveyApi.getBaseUrl(survey.getProfile()) + "/mobiaudit/survey.asp?id=" + survey.getServerID());
		Intent intent = new Intent(Intent.ACTION_VIEW, page);
		intent.putExtra("EXTRAKEY_SURVEY_ID", survey.getId());
		intent.putExtra("EXTRAKEY_PROFILE_ID", survey.getProfile().getId());
		try {
			// Started from inboxFragment, so the result goes to that fragment's onActivityResult.
			// inboxFragment must be set before this call.
			inboxFragment.startActivityForResult(intent, REQUEST_SURVEY);
		} catch (ActivityNotFoundException e) {
			ErrorDialog dialog = new ErrorDialog();
			dialog.setErrorCodes(404, REQUEST_SURVEY);
			dialog.show(getSupportFragmentManager(), "ERROR_DIALOG");
		}
	}

	public void showDefaultSurveyScreen() {
		inboxFragment.startSurveyFlow(openedSurvey);
	}

	public void openCertificate(Survey survey) {
		handleSurvey(survey);
	}

	public void submitSurvey(Survey survey) {
		runSurveyAction(survey, "submit", null);
	}

	public void acceptSurvey(Survey survey) {
		runSurveyAction(survey, "accept", null);
	}

	@Override
	public void onInput(String input, String tag) {
		if ("DECLINE_REASON".equals(tag)) {
			// The reason comes from the input dialog tagged DECLINE_REASON. It applies to
			// JobsFragment.selectedSurvey, which must still hold the survey the user was asked
			// about.
			runSurveyAction(JobsFragment.selectedSurvey, "decline", input);
		}
	}

	@Override
	public void onCancel() {
		// Nothing was asked of the server yet
	}

	/**
	 * Sends a submit, accept or decline. On success a submitted or declined survey leaves its
	 * inbox and an accepted one needs no acceptance; a refusal or no reply shows the connection
	 * error. While it runs the survey counts as submitting.
	 */
	private void runSurveyAction(final Survey survey, final String action, final String reason) {
		final SyncManager syncManager = SyncManager.getInstance();
		// Both flags are set before refreshViews, so the list redraws with the survey marked busy.
		// onPostExecute clears them whatever the outcome.
		survey.submitting = true;
		syncManager.syncingSurveyKey = survey.getKey();
		refreshViews();
		// showLoading does nothing if a loading dialog already exists, so several actions started
		// together share one dialog.
		showLoading();
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					String reply;
					// Any action other than submit or accept is sent as a decline.
					if (action.equals("submit")) {
						reply = SurveyApi.submitSurvey(survey.getProfile(), survey.getServerID());
					} else if (action.equals("accept")) {
						reply = SurveyApi.acceptSurvey(survey.getProfile(), survey.getServerID());
					} else {
						reply = SurveyApi.declineSurvey(survey.getProfile(), survey.getServerID(), reason);
					}
					// Success means readStat found no status in the reply. Any exception, such as
					// a network failure, counts as failure.
					return SurveyApi.readStat(reply) == null;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean success) {
				// onPostExecute runs on the main thread, so views and the inbox are touched only
				// from here.
				hideLoading();
				survey.submitting = false;
				syncManager.syncingSurveyKey = null;
				if (success) {
					if (action.equals("accept")) {
						survey.setAcceptanceRequired(false);
					} else {
						ArrayList<Survey> done = new ArrayList<Survey>();
						done.add(survey);
						// Submitted and declined surveys leave the inbox. An accepted survey
						// stays, with its acceptance flag cleared.
						InboxManager.getInstance().removeSurveys(done);
					}
					// The inbox is saved only after a successful action.
					InboxModel.getInstance().save();
				} else {
					showMessage(getLocalizedString("title_error"), getLocalizedString("ma_message_no_connection"));
				}
				refreshViews();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void showSurveyLocation(Survey survey) {
		// A geo URI at 0,0 with a query asks a maps app to search for the encoded location text.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(survey.getLocation()))));
	}

	// --- inbox and sync

	public void refreshInbox() {
		refreshInbox(false);
	}

	/**
	 * The spinner is only turned on here. onSyncStateChanged turns it off when the sync reports
	 * that it has ended.
	 */
	public void refreshInbox(boolean showSpinner) {
		if (showSpinner) {
			setRefreshing(true);
		}
		InboxModel.getInstance().sync();
	}

	/**
	 * Loads the inbox files again, and with resync fetches them first.
	 */
	public void reload(boolean resync) {
		// The manager is reset and then attached again, as onCreate does.
		InboxManager.reset();
		InboxManager.getInstance().attach(this);
		if (resync) {
			InboxModel.getInstance().sync();
		}
	}

	/**
	 * Logs the signed-in user in again. No reply changes nothing; a refusal is recorded as that
	 * profile's sync error; on success the company profiles follow the reply and the inboxes are
	 * synced.
	 */
	protected void runLoginCheck() {
		// Does nothing when no user is logged in.
		final Profile profile = ProfileManager.getInstance().getLoggedInMajProfile();
		if (profile == null) {
			return;
		}
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return ProfileSyncClient.sendProfile(profile);
			}

			@Override
			protected void onPostExecute(String xml) {
				// A null reply means no answer, and everything is left as it was.
				if (xml == null) {
					return;
				}
				SyncManager syncManager = SyncManager.getInstance();
				// A refusal is detected by searching the raw XML text, before any parsing.
				if (xml.contains("stat=\"authenticationFailure\"")) {
					ArrayList<SyncResult> results = new ArrayList<SyncResult>();
					results.add(new SyncResult(new Exception("ERROR_AUTHENTIVATION_FAILURE")));
					// The single error result replaces that profile's earlier results.
					// onSyncStateChanged(true) then redraws the bars, so the sync errors bar
					// shows, and it also turns the spinner on.
					syncManager.syncResults.put(profile.getId(), results);
					onSyncStateChanged(true);
					return;
				}
				try {
					SurveyParser parser = SurveyParser.parse(xml);
					// The session is marked active only after the reply parses. A parse error is
					// printed and changes nothing else.
					syncManager.sessionActive = true;
					ProfileManager.getInstance().syncProfiles(parser.getSurveys());
					InboxModel.getInstance().sync();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void reauthenticate() {
		// The invalid flag is cleared before the new login check starts.
		SyncManager.getInstance().sessionInvalid = false;
		runLoginCheck();
	}

	/**
	 * How SyncManager reports: each profile's result (true) and the end of a sync (false).
	 */
	public void syncStateChanged(boolean syncRunning) {
		onSyncStateChanged(syncRunning);
	}

	protected void onSyncStateChanged(boolean syncRunning) {
		// When a sync ends, the submit-all bar may show again.
		if (!syncRunning) {
			submitAllHidden = false;
		}
		setRefreshing(syncRunning);
		updateInboxMessages();
		if (inboxFragment != null) {
			inboxFragment.updateEmptyState();
		}
	}

	public void onInboxesLoaded() {
		updateInboxState();
	}

	public void updateInboxState() {
		setInboxBadge(InboxModel.getInstance().getCount());
	}

	public void refreshViews() {
		// The adapter is cast to BaseAdapter, so the inbox list must use one.
		if (inboxFragment != null && inboxFragment.getListAdapter() != null) {
			((BaseAdapter) inboxFragment.getListAdapter()).notifyDataSetChanged();
		}
		updateInboxState();
		updateInboxMessages();
		if (inboxFragment != null) {
			inboxFragment.updateEmptyState();
		}
	}

	@Override
	public void onProfilesChanged() {
		refreshViews();
	}

	public void setRefreshing(boolean refreshing) {
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setRefreshing(refreshing);
		}
	}

	/**
	 * Shows the sync errors bar when a sync result has an error, the version conflict bar when one
	 * of them is a version conflict, and the submit-all bar when a listed survey is complete.
	 */
	public void updateInboxMessages() {
		boolean syncErrors = false;
		boolean versionConflict = false;
		for (ArrayList<SyncResult> results : SyncManager.getInstance().syncResults.values()) {
			for (SyncResult result : results) {
				if (result.getError() != null) {
					syncErrors = true;
					// The |= keeps the flag once it is set. For example, errors "X" and
					// "ERROR_VERSION_CONFLICT" show both the sync errors bar and the version
					// conflict bar.
					versionConflict |= "ERROR_VERSION_CONFLICT".equals(result.getError().getMessage());
				}
			}
		}
		boolean complete = false;
		for (Survey survey : InboxModel.getInstance().getSurveys()) {
			// A stat of "complete" marks a survey as ready to submit.
			complete |= "complete".equals(survey.getStat());
		}
		setVisible(syncErrorsMessage, syncErrors);
		setVisible(versionConflictMessage, versionConflict);
		// A complete survey keeps the bar hidden after hideSubmitAllMessage, until the next sync
		// ends.
		setVisible(submitAllMessage, complete && !submitAllHidden);
	}

	private static void setVisible(View view, boolean visible) {
		// Bar views that are null are skipped, so a layout without them still works.
		if (view != null) {
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public void showSyncErrors() {
		StringBuilder message = new StringBuilder();
		for (Map.Entry<String, ArrayList<SyncResult>> entry : SyncManager.getInstance().syncResults.entrySet()) {
			Profile profile = ProfileManager.getInstance().getProfile(entry.getKey());
			for (SyncResult result : entry.getValue()) {
				if (result.getError() != null) {
					// Profile names are HTML-escaped because MessageDialog renders HTML. When the
					// profile is not found, its id is shown instead.
					message.append("<b>").append(TextUtils.htmlEncode(profile == null ? entry.getKey() : profile.getProfileStringInbox()))
							.append("</b>: ").append(result.getError().getMessage()).append("<br>");
				}
			}
		}
		showMessage(getLocalizedString("title_sync_errors"), message.toString());
	}

	public void submitAllSurveys() {
		// Iterates over a copy, because a successful submit removes the survey from the inbox
		// list. Each complete survey starts its own background submit.
		for (Survey survey : new ArrayList<Survey>(InboxModel.getInstance().getSurveys())) {
			if ("complete".equals(survey.getStat())) {
				submitSurvey(survey);
			}
		}
	}

	/**
	 * Until the next sync ends.
	 */
	public void hideSubmitAllMessage() {
		submitAllHidden = true;
		updateInboxMessages();
	}

	/**
	 * Opens the app's page in the store.
	 */
	public void resolveVersionConflict() {
		// A market: URI opens the store app at this package.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
	}

	// --- dialogs

	private void showMessage(String title, String message) {
		MessageDialog dialog = MessageDialog.newInstance();
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setButtonText(getLocalizedString("button_ok"));
		dialog.show(getSupportFragmentManager(), "MESSAGE_DIALOG");
	}

	public void showLoading() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Skipped when a loading dialog already exists, or once state is saved, because showNow
		// would throw then.
		if (fragmentManager.findFragmentByTag("DIALOG_LOADING") == null && !fragmentManager.isStateSaved()) {
			LoadingDialog dialog = new LoadingDialog();
			dialog.setMessage(getLocalizedString("ma_message_loading"));
			// Not cancelable, so only hideLoading closes it.
			dialog.setCancelable(false);
			dialog.showNow(fragmentManager, "DIALOG_LOADING");
		}
	}

	public void hideLoading() {
		LoadingDialog dialog = (LoadingDialog) getSupportFragmentManager().findFragmentByTag("DIALOG_LOADING");
		if (dialog != null) {
			// Allowing state loss lets it close even when the reply arrives after the activity has
			// saved its state.
			dialog.dismissAllowingStateLoss();
		}
	}

	public void showAddProfile() {
		showWelcome();
	}

	/**
	 * Ticks the active profiles; each tick toggles one.
	 */
	public void showEditProfiles() {
		// The copy fixes the order, so the which index in the listener points to the same profile
		// as names.
		final ArrayList<Profile> profiles = new ArrayList<Profile>(ProfileManager.getInstance().getProfileList());
		String[] names = new String[profiles.size()];
		boolean[] active = new boolean[profiles.size()];
		for (int i = 0; i < profiles.size(); i++) {
			names[i] = profiles.get(i).getProfileStringInbox();
			active[i] = profiles.get(i).getActive();
		}
		new AlertDialog.Builder(this, R.style.AlertDialogStyle)
				.setTitle(getLocalizedString("title_edit_profiles"))
				.setMultiChoiceItems(names, active, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						// Each tap flips that profile at once. OK only closes the dialog.
						ProfileManager.getInstance().toggleActive(profiles.get(which).getId());
					}
				})
				.setPositiveButton(getLocalizedString("button_ok"), null)
				.show();
	}

	public void startDemoTour() {
		// refreshViews runs afterwards, so the list and badge show the demo profile.
		ProfileManager.getInstance().addDemoProfile();
		refreshViews();
	}
}
