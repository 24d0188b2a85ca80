/*
 * Runs the app's main screen: it builds the header, a bottom bar of toggle tabs, a drawer and a
 * sync-error view, then sends the user at start to a deep link, the login screen, the job board or
 * the main flow. Most screens are local asset web pages opened through openFragment with a Bundle
 * of ARG_ keys. After opening one, each show method sets the header, back, profile, nav bar and
 * logo visibility and calls setNavPosition, which stores the inherited navPosition and re-syncs
 * the tabs through updateNavigationState. The navigation methods use the fields set in
 * setupNavigationButtons, which setupLayout calls, so the layout has to be set up before them.
 * View visibility is saved in onSaveInstanceState and reapplied in onRestoreInstanceState.
 */
package com.cylara.mobiaudit;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.gigspot.R;
import com.cylara.maj.view.MajLoginFragment;
import com.cylara.maj.view.SyncErrorView;
import com.cylara.maj.view.WebFragment;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.InboxModel;
import com.cylara.mobiaudit.model.ProfileManager;
import app.dialogs.MessageDialog;
import jobs.JobsFragment;
import navigation.MainFragment;
import sync.SyncManager;
import sync.SyncResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Silences lint's API-level warnings; the one newer call, setStatusBarColor in setupLayout, sits
 * behind an SDK version check.
 */
@SuppressLint("NewApi")
public class GigSpotMainActivity extends MainActivity {


	/**
	 * When set, the next showJobs that actually switches to the jobs screen clears it and calls
	 * reload(true). If jobs is already the current tab, showJobs returns early and the flag stays
	 * set.
	 */
	public boolean pendingJobsReturn;
	/**
	 * Created in setupNavigationButtons. openFragment and replaceFragment both hide it before they
	 * change screens. Only replaceFragment wraps that call in a try/catch.
	 */
	private SyncErrorView syncErrorView;

	/**
	 * updateNavigationState unchecks all four tabs and then checks the one whose view id equals
	 * navPosition, so position 0 leaves every tab unchecked.
	 */
	private ToggleButton jobBoardButton ;
	private ToggleButton jobsButton ;
	private ToggleButton payButton ;
	private ToggleButton companiesButton ;
	/**
	 * The profile button opens the account page, and the back button steps back in the current web
	 * fragment's history.
	 */
	private ImageButton profileButton ;
	private ImageButton backButton ;


    /**
     * Opens the deep-linked URL itself, in its original case, as a web page that needs no session.
     * Its fragment name MAJ_FRAGMENT_CREATE_PROFILE makes onFragmentFinished return to the login
     * screen. Position 0 leaves every tab unchecked.
     */
    private void openForgotPasswordChange(String passwordUrl) {

		Bundle args = new Bundle();
		args.putString("ARG_TITLE", getLocalizedString("ma_maj_title_forgot_password"));
		args.putString("ARG_URL", passwordUrl);
		args.putBoolean("ARG_SESSION_NEEDED", false);
		args.putString("ARG_FRAGMENT", "MAJ_FRAGMENT_CREATE_PROFILE");
		openFragment(args);
		setBackButtonVisible(true);
		setNavBarVisible(false);
		setProfileButtonVisible(false);
		setTitleLogoVisible(false);

		setNavPosition(0);
	}

	/**
	 * Does nothing when the current fragment is not a WebFragment.
	 */
	private  void goBackInWebView() {
		Fragment currentFragment = getCurrentFragment();
		if(currentFragment instanceof  WebFragment){
			WebFragment webFragment = (WebFragment) currentFragment;
			webFragment.goBack();
		}
	}

	/**
	 * Set by deferIntent; onResume clears it and reruns handleDeepLink on the activity's current
	 * intent.
	 */
	private boolean hasPendingIntent ;



	/**
	 * Returns true only when it has routed the user somewhere; routeOnStart then skips its own
	 * routing. The first phase runs only while no profile is signed in and matches site links. The
	 * second reads push notification extras, but a signed-out start whose action is not VIEW
	 * returns false before reaching it.
	 */
	private  boolean handleDeepLink() {

		// Deep links are only handled while no profile is signed in
		if(ProfileManager.getInstance().getLoggedInMajProfile() == null) {


			Intent intent = getIntent();

			if (intent == null) return false;
			if (!Intent.ACTION_VIEW.equals(intent.getAction())) return false;

			Uri data = intent.getData();
			if (data != null) {

				// Lowercased only for matching. The branches that pass the link on use
				// data.toString(), so tokens and URLs keep their case.
				String aLink = data.toString().toLowerCase();

				if (aLink.startsWith(MobiAuditApplication.siteUrl)) {

					// Branches are tried in order and the first match wins. For example
					// ".../getstarted#createaccountstep3/abc" does not end with
					// "/getstarted#createaccount", so it reaches the token branch. A site link
					// that matches no branch falls through to the notification check.
					if (aLink.endsWith("/getstarted") || aLink.endsWith("/getstarted#login") || aLink.endsWith("/app")) {

						showWelcome();
						return true;
					} else if (aLink.contains("/getstarted#forgotpasswordchange/")) {

						openForgotPasswordChange(data.toString());

						return true;

					} else if (aLink.endsWith("/getstarted#forgotpassword")) {

						showForgotPassword();

						return true;

					} else if (aLink.contains("/getstarted#createaccountstep3/")) {


						int index = aLink.indexOf("/getstarted#createaccountstep3/");

						// The marker "/getstarted#createaccountstep3/" is 31 characters long, so
						// the token is whatever follows it, in the link's own case. For
						// ".../getstarted#createAccountStep3/aBc" the token is "aBc".
						String aToken = data.toString().substring(index + 31);

						// A link that ends right at the marker gives an empty token and returns
						// false, so routeOnStart goes on with its normal path.
						if(aToken ==null || aToken.equals("")) return false;

						showWelcomeWithToken(false,aToken);

						return true;


					} else if (aLink.endsWith("/getstarted#createaccount")) {

						showCreateAccount();
						return true;
					}

				}
			}




		 }



		// Reached when a profile is signed in, or when a signed-out VIEW link matched no branch.
		Intent intent = getIntent();

		if (intent == null) return false;


		// Opened from a push notification
		if (intent.getBooleanExtra("EXTRAKEY_BACK_FROM_MAJ_NOTIFICATION", false)) {

			// get the target
			String target = intent.getStringExtra("EXTRAKEY_MAJ_NOTIFICATION_ACTION");

			// A notification without a target, or with any target other than "JBOpen", is left
			// unhandled and falls to the final false.
			if (target == null)
				return false;

			if (target.equals("JBOpen")) {
				showJobBoard();
				return  true;

			}

		}

		return false;

	}


	/**
	 * Sets texts and listeners each time the view is shown. Both buttons hide the view first and
	 * then call reauthenticate or logout.
	 */
	private void configureSyncErrorView(){


		syncErrorView.setMessage(getLocalizedString("ma_sync_wrong_password"));
		syncErrorView.setLogoutText(getLocalizedString("ma_maj_button_logout"));
		syncErrorView.setRetryText(getLocalizedString("ma_maj_button_retry"));

		syncErrorView.setOnRetryClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				syncErrorView.hide();
				GigSpotMainActivity.this.reauthenticate();
			}
		});

		syncErrorView.setOnLogoutClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				syncErrorView.hide();
				GigSpotMainActivity.this.logout();
			}
		});
	}

	private void showSyncError() {
		configureSyncErrorView();
		syncErrorView.show();
	}
	/**
	 * Reads only SyncManager's sessionInvalid flag and calls reauthenticate when it is set;
	 * otherwise does nothing.
	 */
	private void logoutIfSessionInvalid() {

		if (SyncManager.getInstance().sessionInvalid)
			reauthenticate();

	}

	/**
	 * Only the jobs position also restores the header, profile button and nav bar and hides the
	 * back button and logo; other positions change only the checked state. The login-fragment
	 * check runs last, so it overrides those settings even if navPosition is jobs.
	 */
	private  void updateNavigationState() {

		// Nothing to do before initialization
		if (MainActivity.currentFragmentClass == null)
			return;

		payButton.setChecked(false);
		jobBoardButton.setChecked(false);
		companiesButton.setChecked(false);
		jobsButton.setChecked(false);

		if (navPosition == R.id.maj_nav_jobs)
		{
			jobsButton.setChecked(true);
			setHeaderVisible(true);
			setProfileButtonVisible(true);
			setBackButtonVisible(false);
			setNavBarVisible(true);
			setTitleLogoVisible(false);

		}

		if (navPosition == R.id.maj_nav_job_board)
			jobBoardButton.setChecked(true);

		if (navPosition == R.id.maj_nav_pay)
			payButton.setChecked(true);

		if (navPosition == R.id.maj_nav_companies)
			companiesButton.setChecked(true);

		if (MajLoginFragment.class.getName().equals(MainActivity.currentFragmentClass)) {
			setBackButtonVisible(false);
			setProfileButtonVisible(false);

			findViewById(R.id.maj_nav_bar).setVisibility(View.GONE);
		}

	}

	/**
	 * Has to run after setContentView because every reference comes from findViewById. A
	 * ToggleButton swaps its text for textOn or textOff when its checked state changes, so all
	 * three are set to keep the label fixed. The jobs label is set elsewhere, through
	 * setInboxLabel and setInboxBadge.
	 */
	private  void setupNavigationButtons() {

		syncErrorView = new  SyncErrorView();
		syncErrorView.attach(findViewById(R.id.rootL));

		this.jobBoardButton = findViewById(R.id.maj_nav_job_board);
		this.jobsButton = findViewById(R.id.maj_nav_jobs);
		this.payButton  = findViewById(R.id.maj_nav_pay);
		this.companiesButton = findViewById(R.id.maj_nav_companies);
		this.profileButton= findViewById(R.id.maj_nav_profile);
		this.backButton = findViewById(R.id.maj_back_button);

		profileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAccount();
			}
		});

		jobBoardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showJobBoard();
			}
		});

		jobsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showJobs(false);
			}
		});
		payButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMyPay();
			}
		});
		companiesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCompanies();
			}
		});


		jobBoardButton.setText(getLocalizedString("ma_maj_nav_job_board"));
		jobBoardButton.setTextOn(getLocalizedString("ma_maj_nav_job_board"));
		jobBoardButton.setTextOff(getLocalizedString("ma_maj_nav_job_board"));

		payButton.setText(getLocalizedString("ma_maj_nav_my_pay"));
		payButton.setTextOn(getLocalizedString("ma_maj_nav_my_pay"));
		payButton.setTextOff(getLocalizedString("ma_maj_nav_my_pay"));

		companiesButton.setText(getLocalizedString("ma_maj_nav_companies"));
		companiesButton.setTextOn(getLocalizedString("ma_maj_nav_companies"));
		companiesButton.setTextOff(getLocalizedString("ma_maj_nav_companies"));

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				goBackInWebView();
		
			}
		});


	}


	/**
	 * The null check covers calls made before setupNavigationButtons has run. This sets the plain
	 * label with no count.
	 */
	@Override
	public void setInboxLabel() {

		if(jobsButton == null) {
			return;
		}
		jobsButton.setText(getLocalizedString("ma_maj_nav_inbox"));


	}


	/**
	 * The order matters: content view, then the tab buttons, then toolbar and drawer references,
	 * then the toggle, which needs both. setupDrawerItems runs only once the drawer fields are
	 * assigned.
	 */
	@Override
	protected void setupLayout() {

		this.setContentView(R.layout.maj_main_layout);
		this.setupNavigationButtons();


		toolbar = findViewById(R.id.my_toolbar);
		
		toolbar.setLogo(R.drawable.toolbar_icon);

		// This will find a reference to the Navigation Drawer in the layout

		drawerLayout = findViewById(R.id.drawer_layout);

		// The ScrimInsetsFrameLayout holding the drawer content
		drawer = findViewById(R.id.drawer);
		
		// Built after toolbar and drawerLayout are assigned, since it takes both.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.accessibility_drawer_open, R.string.accessibility_drawer_close);
		
		toolbar.setVisibility(View.GONE);


		setupDrawerItems();
      

		toolbar.setVisibility(View.GONE);


		drawerLayout.setFocusableInTouchMode(false);
		// Passes each drawer event on to drawerToggle so its indicator tracks the drawer. On close
		// it also clears drawerOpened.
		drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerStateChanged(int newState) {
				if (drawerToggle != null) {
					drawerToggle.onDrawerStateChanged(newState);
				}

			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				if (drawerToggle != null) {
					drawerToggle.onDrawerSlide(drawerView, slideOffset);
				}

			}

			@Override
			public void onDrawerOpened(View drawerView) {
				if (drawerToggle != null) {
					drawerToggle.onDrawerOpened(drawerView);
				}

			}

			@Override
			public void onDrawerClosed(View drawerView) {
				drawerOpened = false;

				if (drawerToggle != null) {
					drawerToggle.onDrawerClosed(drawerView);
				}

			}
		});

		
		drawerItemsContainer = findViewById(R.id.drawer_items_container);
		
		
		// Setup Status bar Background
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
		    Window w = getWindow();
		    // setStatusBarColor only takes effect when the translucent-status flag is cleared and
		    // system bar backgrounds are drawn, hence both flag changes come before it.
		    w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		    w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		    w.setStatusBarColor(this.getResources().getColor(R.color.color_primary_dark));
		    
		    
		    
		}

		

	}
	/**
	 * Priority: a handled deep link first; then no signed-in profile leads to the login screen.
	 * With a profile, a false checkStartupState opens the job board and a true one starts the main
	 * flow.
	 */
	@Override
	protected void routeOnStart() {

		ProfileManager profileManager = ProfileManager.getInstance();
		Profile defaultProfile = profileManager.getLoggedInMajProfile();


		if (handleDeepLink() == true) return;



		if (defaultProfile == null) {
			showWelcome();

		} else {


			if (checkStartupState() == false) {

				showJobBoard();

			} else {

				this.startMainFlow();

			}


		}

	}
	/**
	 * The login-check flags are reset so the next showJobs runs the check again. Sync results are
	 * cleared so old authentication errors are not read again by onSyncStateChanged. showWelcome
	 * then shows the login screen, or the job board if a profile is still reported as signed in.
	 */
	@Override
	public void logout() {

		
		App.getInstance().clearSession();
		

		loginChecked = false;
		AppState.sessionChecked = false;
		
		ProfileManager.getInstance().logOut();
		SyncManager.getInstance().sessionActive=false;
		SyncManager.getInstance().syncResults.clear();

		
		this.showWelcome();
		
		
	}
	/**
	 * backLocked drops repeated back events. In web back mode, or while a WebFragment is shown and
	 * current, back goes into the web page's history and stops there.
	 */
	@Override
	public void handleBack() {
		Fragment aFragment;


		// Avoid triggered more than once ...
		if (MainActivity.backLocked)
			return;



		if (MainActivity.webBackMode || isFragmentShown(WebFragment.class)) {
			aFragment = getCurrentFragment();
			if (aFragment instanceof WebFragment) {
				((WebFragment) aFragment).goBack();
				return;
			}
		}

		if (isFragmentShown(WebFragment.class) ) {
			aFragment = getCurrentFragment();
			if (aFragment != null) {
				if (aFragment instanceof WebFragment) {
					WebFragment aWfr = (WebFragment) aFragment;
					if ("MAJ_FRAGMENT_CREATE_PROFILE".equals(aWfr.getFragmentName())) {
						// return to Login fragment
						showWelcome();
						return;

					}
					else if ("MAJ_FRAGMENT_ONBOARDING".equals(aWfr.getFragmentName())) {
						// return to JobBoard
						showJobBoard();
						return;

					}



				}
			}
		}



		// Cases not handled above fall back to the base class's back handling.
		super.handleBack();
	}

	/**
	 * Only a flag is kept. The Intent passed in is not stored, because handleDeepLink later reads
	 * the activity's current intent instead.
	 */
	@Override
	protected boolean deferIntent(Intent intent) {

		// The intent is handled on the next resume
		hasPendingIntent = true;
		return false;
	}




	/**
	 * When a sync starts, scans the stored results for the signed-in profile, keyed by its id.
	 * Every result whose error message equals the authentication failure string shows the sync
	 * error view, which is reconfigured each time. The base handler runs whether or not a sync is
	 * running.
	 */
	@Override
	protected void onSyncStateChanged(boolean syncRunning) {

		if (syncRunning) {

			HashMap<String, ArrayList<SyncResult>> aMap = SyncManager.getInstance().syncResults;
			Profile aProfile = ProfileManager.getInstance().getLoggedInMajProfile();
			if (aMap != null && aProfile != null) {
				ArrayList<SyncResult> aResultsList = aMap.get(aProfile.getId());

				if (aResultsList != null) {

					for (SyncResult aResult : aResultsList) {

						Throwable aT = aResult.getError();

						if (aT == null) continue;

						// authentication failure
						 if ("ERROR_AUTHENTIVATION_FAILURE".equals(aT.getMessage())){
							 showSyncError();

						}
					}

				}

			}

		}

		super.onSyncStateChanged(syncRunning);

	}

	/**
	 * Writes the shared currentTitle into the custom header title before the base update runs.
	 */
	@Override
	protected void updateTitle() {
		
		TextView aTitleTextView = findViewById(R.id.maj_title);
		aTitleTextView.setText(MainActivity.currentTitle);
		
		
		
		super.updateTitle();
	}

	@Override
	public void showSurvey(Survey aSurvey) {
		
		openSurvey(aSurvey, false, false, null);
	}
	@Override
	public void refreshBadgeOnResume() {
		
		
		this.refreshInboxBadge();

	}
	/**
	 * If jobs is already the current tab, only the tabs and session are rechecked. Otherwise a new
	 * JobsFragment is made and kept as primaryFragment when it is the first main fragment class.
	 * Failing that, getMainFragment(0) is reused, and it is skipped if null; the position is set
	 * to jobs in either case.
	 */
	@Override
	public void showJobs(boolean showInboxLocked) {

		if (navPosition == R.id.maj_nav_jobs) {

			updateNavigationState();
			logoutIfSessionInvalid();
			return;
			
		}
		
		MainFragment aFragment;
		if (MobiAuditApplication.mainFragmentClasses[0] == JobsFragment.class) {
			 JobsFragment jobsFragment = new JobsFragment();
			 aFragment = jobsFragment;
			 primaryFragment = jobsFragment;
			 replaceFragment(aFragment);
		}
		else {
			aFragment = getMainFragment(0);	
			if (aFragment != null) {
				MainActivity.currentFragmentIndex = 0;
				// Send the order to deploy the top fragment
				replaceFragment(aFragment);
			}
		}


		if(showInboxLocked) {

			InboxModel.getInstance().sync(); // SYNC INBOX
		}

		
		setNavPosition(R.id.maj_nav_jobs);
		
		updateInboxState();
			
		// If flag to return is set..
		if (pendingJobsReturn) {
			pendingJobsReturn = false;
			reload(true);
		}
		
		 
		// The flag is set before runLoginCheck, so the check runs at most once until loginChecked
		// is cleared again, by logout or by onResume after a long absence on the job board.
		if (AppState.sessionChecked == false &&  loginCheckEnabled == true && loginChecked == false) {
		    // Set the flag that indicates a login verification has been done in
			// this cycle. 
			loginChecked = true;
			runLoginCheck();
		}

		 
		logoutIfSessionInvalid();

	
		// A pending drawer request is served once: the drawer opens if it is closed, and the flag
		// is always cleared.
		if (openDrawerPending) {  
			if (!drawerLayout.isDrawerOpen(drawer)) {
				drawerLayout.openDrawer(drawer);
			}
	
			
			openDrawerPending = false;
		}

	}
	/**
	 * Local tab state is applied after the base refresh, so it wins where both touch the same
	 * views.
	 */
	@Override
	protected  void refreshNavigation() {

		super.refreshNavigation();
		updateNavigationState();
	}
	/**
	 * Maps the finished web fragment's name to the next screen: create-profile pages go to the
	 * login screen and certification lists go to jobs. Other names, and fragments that are not web
	 * fragments, change nothing.
	 */
	@Override
	public void onFragmentFinished() {

		Fragment aFragment = getCurrentFragment();
		if (aFragment instanceof WebFragment) {
			WebFragment aWfr = (WebFragment) aFragment;
			if ("MAJ_FRAGMENT_CREATE_PROFILE".equals(aWfr.getFragmentName())) {
				 // return to Login fragment
				showWelcome();
				
				
				
			}
			else if ("MAJ_FRAGMENT_CERTIFICATIONS_FILTERED".equals(aWfr.getFragmentName()) ||
					 "MA_FRAGMENT_CERTIFICATIONS_LIST_FROM_INBOX".equals(aWfr.getFragmentName()) 	) {
 				showJobs(false);

			}
				

		}
		
	}
	/**
	 * If the job board is already current, only the tabs are re-synced. Otherwise the local asset
	 * page opens with fragment order 5, where pay uses 20 and companies 30. The job board is the
	 * only tab that shows the logo instead of the title.
	 */
	@Override
	public void showJobBoard() {

				
		if (navPosition == R.id.maj_nav_job_board) {
			updateNavigationState();
			return;
		}
		
		 
		Bundle aBundle = new Bundle();
		aBundle.putString("ARG_TITLE", getLocalizedString("ma_maj_nav_job_board").toUpperCase());
		aBundle.putString("ARG_URL", "file:///android_asset/wwwAPP/app.html#jobBoard");
		aBundle.putInt("ARG_FRAGMENT_ORDER", 5);
	
		openFragment(aBundle);
		
		
		setHeaderVisible(true);
		setProfileButtonVisible(true);
		setBackButtonVisible(false);
		setNavBarVisible(true);
		setTitleLogoVisible(true);
		    
		setNavPosition(R.id.maj_nav_job_board);

		
		return;
		
	}

	@Override
	public void showWelcome() {
		// showWelcome and showWelcomeMessage both end in showWelcomeWithToken with no token.
		this.showWelcomeMessage(false);

	}
	@Override
	public void showWelcomeMessage(boolean createProfileSuccess) {
		
		showWelcomeWithToken(createProfileSuccess, null);
		
	}

	/**
	 * startActivity throws ActivityNotFoundException if no installed app handles the VIEW intent.
	 */
	public void openContactUs() {
		Intent aIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MobiAuditApplication.siteUrl + "/Contact_Us"));
		startActivity(aIntent);

	}


	/**
	 * A signed-in profile is sent to the job board instead. Otherwise navigation is hidden and a
	 * new login fragment gets the success flag, plus the activation token only when it is
	 * non-null. replaceFragment's own updateNavigationState also sees the login fragment and hides
	 * the nav bar.
	 */
	@Override
	public void showWelcomeWithToken(boolean createProfileSuccess, String aToken) {
		
		if(ProfileManager.getInstance().getLoggedInMajProfile() != null) {
			showJobBoard();
			return;
		}
		// Disable all navigation
		setBackButtonVisible(false);
		setProfileButtonVisible(false);
		setHeaderVisible(false);
		setNavBarVisible(false);

		Fragment aFragment = new MajLoginFragment();

 		
		Bundle aBundle = new Bundle();
		aBundle.putBoolean("ARG_SHOW_CREATE_PROFILE_SUCCESS", createProfileSuccess);

		if (aToken != null) {
			aBundle.putString("ARG_PROFILE_ACTIVATION_TOKEN", aToken);
		}
		aFragment.setArguments(aBundle);
		
		
		replaceFragment(aFragment);

		setTitleLogoVisible(false);

		setNavPosition(0);
		
	}
	/**
	 * If the companies tab is current, only the tabs are refreshed and nothing opens. The page is
	 * named MAJ_FRAGMENT_CERTIFICATIONS_FILTERED, so onFragmentFinished returns to jobs. The MSP
	 * id and comma-separated cert ids go in as fragment arguments.
	 */
	public void showCertifications(String mspId, String certIDs) {
		
		if (navPosition == R.id.maj_nav_companies ) {
			updateNavigationState();
			return;
		}
		
		 
		Bundle aBundle = new Bundle();
		aBundle.putString("ARG_TITLE", "");
		aBundle.putString("ARG_URL", "file:///android_asset/wwwAPP/app.html#certificationsList/filter/GIGSPOT_APP_GUID_54321");
		aBundle.putString("ARG_FRAGMENT", "MAJ_FRAGMENT_CERTIFICATIONS_FILTERED");
		
		aBundle.putString("ARG_CERT_MSP", mspId);
		aBundle.putString("ARG_CERT_IDS", certIDs);
		
		
		openFragment(aBundle);
		
		setBackButtonVisible(false);
		setProfileButtonVisible(true);
		setNavBarVisible(true);
		setTitleLogoVisible(false);

		
		setNavPosition(0);

		
		return;
		
	}

	/**
	 * Same pattern as the other tabs: a repeat tap only re-syncs the tab state, and a first tap
	 * opens the page with fragment order 30.
	 */
	public void showCompanies() {
	
		
		if (navPosition == R.id.maj_nav_companies ) {
			updateNavigationState();
			return;
		}
		
		 
		Bundle aBundle = new Bundle();
		aBundle.putString("ARG_TITLE", getLocalizedString("ma_maj_nav_companies").toUpperCase());
		aBundle.putString("ARG_URL", "file:///android_asset/wwwAPP/app.html#companies");
		aBundle.putInt("ARG_FRAGMENT_ORDER", 30);
		openFragment(aBundle);
		
		
		setBackButtonVisible(false);
		setProfileButtonVisible(true);
		setNavBarVisible(true);
		setTitleLogoVisible(false);

		setNavPosition(R.id.maj_nav_companies);
		
		return;
	}

	/**
	 * Hides any sync error before the base class opens the new page.
	 */
	@Override
	protected void openFragment(Bundle aBundle) {

		syncErrorView.hide();
		super.openFragment(aBundle);

	}

	/**
	 * The back button is shown and the nav bar hidden. The MAJ_FRAGMENT_CREATE_PROFILE name makes
	 * onFragmentFinished lead back to the login screen.
	 */
	public void showCreateAccount() {

		Bundle aBundle = new Bundle();
		aBundle.putString("ARG_TITLE", getLocalizedString("ma_maj_title_create_profile"));
		aBundle.putString("ARG_URL", "file:///android_asset/wwwAPP/login.html#createAccount");
		aBundle.putBoolean("ARG_SESSION_NEEDED", false);
		aBundle.putString("ARG_FRAGMENT", "MAJ_FRAGMENT_CREATE_PROFILE");
		openFragment(aBundle);
		
		
		setBackButtonVisible(true);
		setNavBarVisible(false);
		setProfileButtonVisible(false);
		setTitleLogoVisible(false);

		setNavPosition(0);

	}

	/**
	 * Same layout rules as showCreateAccount, but opens the forgot-password page.
	 */
	public void showForgotPassword() {

		Bundle aBundle = new Bundle();
		aBundle.putString("ARG_TITLE", getLocalizedString("ma_maj_title_forgot_password"));
		aBundle.putString("ARG_URL", "file:///android_asset/wwwAPP/login.html#forgotPassword");
		aBundle.putBoolean("ARG_SESSION_NEEDED", false);
		aBundle.putString("ARG_FRAGMENT", "MAJ_FRAGMENT_CREATE_PROFILE");
		openFragment(aBundle);
		
		
		setBackButtonVisible(true);
		setNavBarVisible(false);
		setProfileButtonVisible(false);
		setTitleLogoVisible(false);
		

		setNavPosition(0);
	}

	/**
	 * Hides the action bar, then for migrated profiles stops the loading indicator and shows a
	 * warning dialog. A count above 1 gives the numbered message; 1 or less, including 0, gives
	 * the single-profile text.
	 */
	@Override
	public void checkImportedProfiles() {
		
		ActionBar actionBar = getSupportActionBar(); 
				
		if (actionBar != null)
			actionBar.hide();
		
		
		ProfileManager aProfileManager = ProfileManager.getInstance();
		
		if (aProfileManager.isMigrated()) {
			
			
			
			hideLoading();
			
			MessageDialog dialog = MessageDialog.newInstance();
	
			dialog.setTitle(getLocalizedString("R.string.title_warning"));
			String aBody = "";
			if (aProfileManager.getCount() > 1) {
				aBody = String.format("%d  profiles were imported from an older version of MobiAudit.", aProfileManager.getCount());
			}
			else {
				aBody = "One profile was imported from an older version of MobiAudit.";

			}
			
			dialog.setMessage(aBody);
			
			dialog.show(getSupportFragmentManager(), "PROFILES_IMPORTED");

		} else {
			ProfileManager.getInstance().getLoggedInMajProfile();
		}
	}

	public void showMyPay() {

		if (navPosition == R.id.maj_nav_pay ) {
			
			updateNavigationState();
			return;
		}
		
		 
		Bundle aBundle = new Bundle();
		aBundle.putString("ARG_TITLE", getLocalizedString("ma_maj_nav_my_pay").toUpperCase());
		aBundle.putString("ARG_URL", "file:///android_asset/wwwAPP/app.html#myPay");
		aBundle.putInt("ARG_FRAGMENT_ORDER", 20);
		
		openFragment(aBundle);
		
		
		setProfileButtonVisible(true);
		setBackButtonVisible(false);
		setNavBarVisible(true);
		setTitleLogoVisible(false);
		
		setNavPosition(R.id.maj_nav_pay);

		
		return;
	}
	
	/**
	 * The number is stored before the null check, so refreshInboxBadge and saved state can reapply
	 * it once the buttons exist. For example 3 gives the inbox label followed by " (3)", and 0
	 * still shows " (0)".
	 */
	@Override
	public void setInboxBadge(int aBadgeNumber) {
		
		/* Remember the badge number */
		inboxBadgeNumber = aBadgeNumber;

		
		if (jobsButton == null) {
			return;
		}
		
		String aNewLabel = getLocalizedString("ma_maj_nav_inbox") +  " ("+ inboxBadgeNumber+ ")"  ;
		jobsButton.setText(aNewLabel);
		jobsButton.setTextOff(aNewLabel);
		jobsButton.setTextOn(aNewLabel);
	}
	/**
	 * There is no current-position check, so each tap reopens the account page. Position 0
	 * unchecks every tab, and profile button visibility is left as it was.
	 */
	public void showAccount() {
		
		 
		Bundle aBundle = new Bundle();
		aBundle.putString("ARG_TITLE", getLocalizedString("ma_maj_title_account").toUpperCase());
		aBundle.putString("ARG_URL", "file:///android_asset/wwwAPP/app.html#myAccount");
		
		openFragment(aBundle);
		
		
		setNavBarVisible(true);
		setBackButtonVisible(false);
		setTitleLogoVisible(false);

		setNavPosition(0);
		
		
	}

	/**
	 * A survey with no cert list, an empty one or no MSP id gets the default survey screen;
	 * otherwise its certifications open. Both paths return true.
	 */
	@Override
	protected  boolean handleSurvey(Survey aSurvey) {


		String aCertList = aSurvey.getCertIDsCSV();
		String mspId =	aSurvey.getProfile().getMspId();



		if (aCertList == null || "".equals(aCertList) || mspId == null) {
			showDefaultSurveyScreen();
		}
		else {
			showCertifications(mspId, aCertList);
			
		}

		return true;      
	}


	/**
	 * Both extra steps are wrapped so that an exception there is printed rather than thrown. The
	 * hide comes before the swap, and the tab re-sync after it, so it sees the new
	 * currentFragmentClass.
	 */
	@Override
	protected  void replaceFragment(Fragment fra) {

		try {
			syncErrorView.hide();
		}
		catch (Exception aEx) {
			aEx.printStackTrace();
		}

		super.replaceFragment(fra);

		try {
			updateNavigationState();
		}
		catch (Exception aEx) {
			aEx.printStackTrace();
		}
	}


	/**
	 * Looks up the views each time rather than using the field. The separator follows the button,
	 * and GONE also removes both from the layout.
	 */
	@Override
	public void setBackButtonVisible(boolean visible) {
		View backButton = findViewById(R.id.maj_back_button);

		View backButtonSep = findViewById(R.id.maj_back_sep);

		backButton.setVisibility((visible) ? View.VISIBLE : View.GONE);
		backButtonSep.setVisibility((visible) ? View.VISIBLE : View.GONE);

	}
	/**
	 * The logo and the title text are never shown together.
	 */
	@Override
	public void setTitleLogoVisible(boolean visible) {

		TextView textView = findViewById(R.id.maj_title);
		View aLogo = findViewById(R.id.maj_title_logo);
		
		if (visible) {
			aLogo.setVisibility(View.VISIBLE);
			textView.setVisibility(View.GONE);
		
		}
		else {
			aLogo.setVisibility(View.GONE);
			textView.setVisibility(View.VISIBLE);
		}
		

	}

	public void openUrl(String url) {

		Intent aIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(aIntent);

	}

	/**
	 * Stores the title in the shared currentTitle so updateTitle shows the same text later.
	 */
	@Override
	public void setTitleText(String titleText) {
		TextView textView = findViewById(R.id.maj_title);
		MainActivity.currentTitle = titleText;
		textView.setText(MainActivity.currentTitle);
	}

	/**
	 * The top shadow is shown or hidden together with the header panel.
	 */
	@Override
	public void setHeaderVisible(boolean visible) {
		findViewById(R.id.maj_header_panel).setVisibility((visible) ? View.VISIBLE : View.GONE);

		findViewById(R.id.shadowTop).setVisibility((visible) ? View.VISIBLE : View.GONE);


	}

	/**
	 * While the on-screen back button is visible, system back only moves through web history and
	 * never reaches handleBack; otherwise handleBack decides.
	 */
	@Override
	public void onBackPressed() {
	
		// Avoid triggered more than once ...
		if (MainActivity.backLocked)
			return;
		
		
		View aButton =findViewById(R.id.maj_back_button);

		if (aButton != null && aButton.getVisibility() == View.VISIBLE) {
			goBackInWebView();
		}
		else {
			handleBack();

		}

	}

	/**
	 * Missing keys fall back to Bundle defaults of 0, false or null. setNavPosition runs
	 * updateNavigationState, which for the jobs position resets the header, buttons and logo. The
	 * logo is therefore applied after it so the saved value wins.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		int inboxBadgeNumber = savedInstanceState.getInt("STATE_INBOX_BADGE_NUMBER");
		setInboxBadge(inboxBadgeNumber);

		String titleText = savedInstanceState.getString("EXTRAKEY_CURRENT_FRAGMEN_TITLE");
		setTitleText(titleText);


		boolean headerVisibility = savedInstanceState.getBoolean("STATE_MAJ_HEADER_VISIBILITY");
		setHeaderVisible(headerVisibility);

		boolean backButtonVisibility = savedInstanceState.getBoolean("STATE_MAJ_BACKBUTTON_VISIBILITY");
		setBackButtonVisible(backButtonVisibility);

		boolean navBarVisibility = savedInstanceState.getBoolean("STATE_MAJ_NAV_VISIBILITY");
		setNavBarVisible(navBarVisibility);

		boolean profileButtonVisibility = savedInstanceState.getBoolean("STATE_MAJ_PROFILE_BUTTON_VISIBILITY");
		setProfileButtonVisible(profileButtonVisibility);

		int navPosition = savedInstanceState.getInt("STATE_MAJ_NAV_POSITION");
		setNavPosition(navPosition);

		boolean titleLogoVisibility = savedInstanceState.getBoolean("STATE_MAJ_TITLE_LOGO_VISIBILITY");
		setTitleLogoVisible(titleLogoVisibility);

		super.onRestoreInstanceState(savedInstanceState);


	}

	/**
	 * After more than 5 minutes (300000 ms) away on the job board page, the login check is rearmed
	 * and the board reopens. Any other page is reloaded only past one hour (3600000 ms). For
	 * example, 10 minutes away on the pay page does nothing, and 2 hours on the job board reopens
	 * it without a reload.
	 */
	@Override
	protected void onResume() {
		super.onResume();


		if (lastUseDate != null) {

			Date aNow = new Date();

			long aDiffLastUse = aNow.getTime() - lastUseDate.getTime();

            // Back after more than 5 minutes
            if (aDiffLastUse > 300000) {
                Fragment aFragment = getCurrentFragment();
                if (aFragment != null && aFragment instanceof WebFragment && "file:///android_asset/wwwAPP/app.html#jobBoard".equals(((WebFragment) aFragment).getUrl())) {
                    loginChecked = false;
                    // Set directly rather than through setNavPosition, so showJobBoard's
                    // already-current check does not stop it from reopening the page.
                    navPosition = 0;
                    showJobBoard();

                } else if (aDiffLastUse > 3600000) {
                    reload(false);
                }
            }
        }

		// Runs the deep link deferred by deferIntent, after the absence checks above.
		if (hasPendingIntent) {
			hasPendingIntent = false;
			handleDeepLink();
		}

		checkStartupState();

	}

	/**
	 * Each visibility is read from the live views. onRestoreInstanceState reads the same keys,
	 * except for the title.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt("STATE_MAJ_NAV_POSITION", navPosition);
		savedInstanceState.putBoolean("STATE_MAJ_HEADER_VISIBILITY", (findViewById(R.id.maj_header_panel).getVisibility() == View.VISIBLE));
		savedInstanceState.putBoolean("STATE_MAJ_BACKBUTTON_VISIBILITY", (findViewById(R.id.maj_back_button).getVisibility() == View.VISIBLE));
		savedInstanceState.putBoolean("STATE_MAJ_NAV_VISIBILITY", (findViewById(R.id.maj_nav_bar).getVisibility() == View.VISIBLE));
		savedInstanceState.putBoolean("STATE_MAJ_PROFILE_BUTTON_VISIBILITY", (findViewById(R.id.maj_nav_profile).getVisibility() == View.VISIBLE));
		savedInstanceState.putInt("STATE_INBOX_BADGE_NUMBER", inboxBadgeNumber);
		savedInstanceState.putBoolean("STATE_MAJ_TITLE_LOGO_VISIBILITY", (findViewById(R.id.maj_title_logo).getVisibility() == View.VISIBLE));

		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Every position change re-syncs the tabs at once.
	 */
	@Override
	protected  void setNavPosition(int aValue) {

		this.navPosition = aValue;
		updateNavigationState();

	}



	/**
	 * The bottom shadow is shown or hidden together with the nav bar.
	 */
	@Override
	public void setNavBarVisible(boolean visible) {
		findViewById(R.id.maj_nav_bar).setVisibility((visible) ? View.VISIBLE : View.GONE);

		findViewById(R.id.shadowBottom).setVisibility((visible) ? View.VISIBLE : View.GONE);
	}


	/**
	 * The separator is shown or hidden together with the profile button.
	 */
	@Override
	public void setProfileButtonVisible(boolean visible) {
		View profileButton = findViewById(R.id.maj_nav_profile);

		View profileButtonSep = findViewById(R.id.maj_nav_profile_sep);

		profileButton.setVisibility((visible) ? View.VISIBLE : View.GONE);
		profileButtonSep.setVisibility((visible) ? View.VISIBLE : View.GONE);


	}






	/**
	 * loginChecked is set first, so a later showJobs in the same cycle does not start a second
	 * check.
	 */
	@Override
	public void startMainFlow() {

		loginChecked = true;

		runLoginCheck();

	}

	/**
	 * Reapplies the stored count; does nothing before the tab buttons exist.
	 */
	@Override
	public void refreshInboxBadge () {
		if (jobsButton == null) {
	        return;
	    }
		setInboxBadge(inboxBadgeNumber);


	}











}
