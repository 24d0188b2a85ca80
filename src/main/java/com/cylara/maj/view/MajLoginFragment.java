/*
 * Shows a login form and signs a user in by sending the entered credentials to the server on a
 * background task. The reply is parsed into a survey list, and the profile is then stored and the
 * job board opened. If a different user's logged-out profile still has saved surveys, a confirm
 * dialog comes first, and its click handler resumes the same completion step. On each resume it
 * also checks its arguments for an activation token, posts it to the server and shows a success
 * banner or an error. The error box and the success banner exclude each other: showing one hides
 * the other.
 */
package com.cylara.maj.view;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gigspot.R;
import com.cylara.mobiaudit.App;
import com.cylara.mobiaudit.GigSpotMainActivity;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.InboxModel;
import com.cylara.mobiaudit.model.ProfileManager;
import app.dialogs.LoadingDialog;

import dialogs.ConfirmDialogFragment;
import dialogs.TitleProvider;
import dialogs.ToolbarMenuProvider;
import http.HttpRequest;
import localization.LocalizedStrings;
import msp.SyncItem;
import surveys.SurveyParser;
import sync.ProfileSyncClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MajLoginFragment extends Fragment implements TitleProvider, ToolbarMenuProvider, DialogInterface.OnClickListener
{
	/**
	 * Set by onSyncComplete and read by completeLogin, which may run later from the confirm
	 * dialog, so it holds the profile from the latest successful sync.
	 */
	private Profile profile;
	private EditText usernameField;
	private EditText passwordField;
	/**
	 * Server survey list from the last sync, handed to ProfileManager.syncProfiles when login
	 * completes.
	 */
	private List<SyncItem> surveys;
	/**
	 * Only assigned from the arguments in onCreateView and stays false when there are none.
	 */
	private boolean showCreateProfileSuccess;
	/**
	 * Kept after onCreateView so the background task callbacks and showError can reach views in
	 * the inflated layout.
	 */
	private View rootView;
	
	/**
	 * Compares trimmed usernames with the stored logged-out profile, so "bob " matches "bob",
	 * while "Bob" does not because equals is case-sensitive. Returns false when no such profile
	 * exists.
	 */
	private boolean isSameUser(String username)
	{
		Profile loggedOutProfile = ProfileManager.getInstance().getLoggedOutMajProfile();
		if (loggedOutProfile == null)
			return false;
		
		return username.trim().equals(loggedOutProfile.getUsername().trim());
	}
	
	/**
	 * Returns true at the first inbox survey whose saved flag is set. Returns false whenever there
	 * is no logged-out profile, whatever the inbox holds.
	 */
	private boolean hasUnsavedSurveys()
	{
		Profile loggedOutProfile = ProfileManager.getInstance().getLoggedOutMajProfile();
		if (loggedOutProfile == null)
			return false;
		
		List<Survey> surveys = InboxModel.getInstance().getSurveys();
		for (Survey survey : surveys)
		{
			if (survey.saved)
				return true;
		}
		
		return false;
	}
	
	private boolean hasSavedProfile()
	{
		Profile loggedOutProfile = ProfileManager.getInstance().getLoggedOutMajProfile();
		return loggedOutProfile != null;
	}
	
	/**
	 * Shows the loading dialog, sends the profile off the main thread, and back on the main thread
	 * turns the reply into either an error message or a call to onSyncComplete.
	 */
	private void syncProfile(final Profile profile)
	{
		showLoadingDialog(getLocalizedString("R.string.message_loading"));
		
    	AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() 
    	{
    		@Override
			protected String doInBackground(Void... params) 
    		{
				return ProfileSyncClient.sendProfile(profile);
			}
    		
    		@Override
    		protected void onPostExecute(String xml) 
    		{
    			dismissLoadingDialog();
    			
				// A null reply is reported as being unable to reach the server.
				if (xml == null)
				{
					showError(getLocalizedString("R.string.title_error"), 
							getLocalizedString("R.string.sync_unable_to_connect_to_server")+
							" "+getLocalizedString("R.string.sync_try_again"));
					return;
				}
				
				// This is an exact substring match on the whole element, so only a reply that
				// carries it verbatim is reported as a wrong password. Any other reply goes on to
				// the parser.
				String authFailure = "<Response stat=\"authenticationFailure\"><Error>Authentication Failure</Error></Response>";
				if (xml.contains(authFailure))
				{
					showError(getLocalizedString("R.string.title_error"), 
							getLocalizedString("R.string.sync_wrong_password")
						);
					return;
				}
				
				try
				{
					SurveyParser surveyParser = SurveyParser.parse(xml);
					ArrayList<SyncItem> serverSurveys = surveyParser.getSurveys();
					// The server's username and alias replace the typed values before the profile
					// is stored.
					profile.setUsername(surveyParser.getUsername());
					profile.setIdentityAlias(surveyParser.getIdentityAlias());
					
					onSyncComplete(serverSurveys, profile);
				} 
				catch (Exception e)
				{
					// Besides parse errors, any exception thrown from onSyncComplete or
					// completeLogin inside the try also lands here and is shown as a sync failure.
					e.printStackTrace();
					showError(getLocalizedString("R.string.title_error"), 
							getLocalizedString("R.string.sync_sync_faild")+
							" "+getLocalizedString("R.string.sync_try_again"));
				}
				
				super.onPostExecute(xml);
			}
    	};
		// Running on the thread pool instead of the default serial executor keeps this task from
		// queuing behind the activation task.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Marks the pending tag and sets this fragment as the shared listener so onClick can tell this
	 * dialog apart. The old username is formatted into the warning, and nothing is shown when no
	 * logged-out profile exists.
	 */
	private void confirmDataLoss()
	{
		Profile loggedOutProfile = ProfileManager.getInstance().getLoggedOutMajProfile();
		if (loggedOutProfile == null)
			return;
		
		ConfirmDialogFragment.setPendingTag("CONFIRM_DATA_LOSS");
		
		ConfirmDialogFragment confirmDialog = ConfirmDialogFragment.newInstance();
		confirmDialog.setTitle(getLocalizedString("R.string.title_warning"));
		confirmDialog.setMessage(String.format(getLocalizedString("message_confirm_lose_profile_data"), loggedOutProfile.getUsername()));
		confirmDialog.setNegativeText(getLocalizedString("R.string.button_cancel"));
		confirmDialog.setPositiveText(getLocalizedString("R.string.button_ok"));
		confirmDialog.show(getActivity().getSupportFragmentManager(), "CONFIRM_DATA_LOSS");
		
		ConfirmDialogFragment.setListener(this);
	}
	
	/**
	 * For the same user it only logs the stored profile in again with the new password. Otherwise
	 * it removes all profiles and inserts the new one. Either way it then syncs the server surveys
	 * and switches the host activity, which it casts to the main activity type, to the job board.
	 */
	private void completeLogin()
	{
		if (isSameUser(profile.getUsername()))
			ProfileManager.getInstance().logIn(profile.getPassword());
		else
		{
			ProfileManager.getInstance().removeAll();
			ProfileManager.getInstance().insertProfile(profile);
		}
		
		ProfileManager.getInstance().syncProfiles(surveys);
		
		GigSpotMainActivity activity = (GigSpotMainActivity)getActivity();
		activity.resetNavigation();
		activity.showJobBoard();
	}
	
	/**
	 * Rejects a blank or whitespace-only email first, then password, each with its own message.
	 * The untrimmed values are what get sent. A fresh profile gets a random UUID id and the MAJ
	 * flag before syncing.
	 */
	private void attemptLogin(String username, String password)
	{
		hideErrorMessage();
		
		if ("".equals(username.trim()))
		{
			showError(getLocalizedString("R.string.title_all_fileds_required"), getLocalizedString("R.string.ma_maj_login_enter_email"));
			return;
		}
		
		if ("".equals(password.trim()))
		{
			showError(getLocalizedString("R.string.title_all_fileds_required"), getLocalizedString("R.string.ma_maj_login_enter_password"));
			return;
		}
			
		Profile profile = new Profile(username, password, "");
		profile.setId(UUID.randomUUID().toString());
		profile.setMAJ(true);
		
		syncProfile(profile);
	}
    
	/**
	 * Runs on every resume but consumes the token: the key is removed and the bundle stored back,
	 * so a later resume does not post it again.
	 */
	private void handleActivationToken()
    {
		Bundle arguments = getArguments();
		if (arguments == null)
			return;
		
    	if (!arguments.containsKey("ARG_PROFILE_ACTIVATION_TOKEN"))
    		return;

    	final String token = arguments.getString("ARG_PROFILE_ACTIVATION_TOKEN", null);
    	arguments.remove("ARG_PROFILE_ACTIVATION_TOKEN");
    	setArguments(arguments);
    	
    	showLoadingDialog(getLocalizedString("ma_message_loading"));
    	new AsyncTask<Void, Void, Void>()
    	{
    		String email = null;
    		String status = null;
    		
			@Override
			protected Void doInBackground(Void... params) 
			{
				// quotes and backslashes in the token must not end the JSON string value
				String escapedToken = String.valueOf(token).replace("\\", "\\\\").replace("\"", "\\\"");
				// The request is an exec call with the escaped token as its single
				// AuthenticationToken parameter. A null token reaches it as the text null through
				// String.valueOf.
				String data = String.format(Locale.US, "{\"action\":\"exec\",\"dataset\":{\"datasetname\":\"/Apps/com.MobiAuditJobs/MAJAggregator_SecurityUsers_CreateMAJShopper\",\"dataformat\":\"json\"," +
						"\"datafieldproperties\":{\"columns\":[\"name\"]}},\"parameters\":[{\"name\":\"AuthenticationToken\",\"value\":\"%s\"}]}", escapedToken);
				try
				{
					// The JSON is sent form-encoded as the post field. Every Java runtime supports
					// ISO-8859-1, so the catch is not expected to run.
					data = "post=" + URLEncoder.encode(data, "ISO-8859-1");
				}
				catch (UnsupportedEncodingException e1)
				{
					e1.printStackTrace();
				}
				
				String url = String.format(Locale.US, "%s/mobiaudit/getDataSet.asp?compressed=true&utfnobom=true", MobiAuditApplication.serverUrl);
				HttpRequest request = new HttpRequest();
				request.setUrl(url);
				request.setBody(data);
				String result = request.execute();
				
				try
				{
					// A null or non-JSON result throws here and leaves both email and status null.
					JSONObject json = new JSONObject(result);
					JSONArray datasetData = json.getJSONObject("dataset").getJSONArray("data");
					JSONObject jsonObject = datasetData.getJSONArray(1).getJSONObject(0);
					status = jsonObject.getString("stat");
					if ("ok".equals(status))
						email = jsonObject.getString("Email");
				}
				catch (Exception e)
				{
					// an unreadable response leaves the status null, shown as a connection error
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result)
			{
				dismissLoadingDialog();
				
				// A status other than these four values only dismisses the dialog and shows
				// nothing else.
				if (status == null)
					showError(getLocalizedString("R.string.title_error"), getLocalizedString("ma_message_no_connection"));
				else if (status.equals("ok"))
				{
					hideErrorMessage();
					((TextView)rootView.findViewById(R.id.createProfileSuccessMessage)).setText("Congratulations! Your account is set up. You may now log into JobBoard!");
					rootView.findViewById(R.id.createProfileSuccessMessageWrapper).setVisibility(View.VISIBLE);
					// Prefills the login field with the email the server returned for the
					// activated account.
					usernameField.setText(email);
				}
				else if (status.equals("Authentication token is not valid!"))
					showError(getLocalizedString("R.string.title_error"), "This email was not used for registration or the activation link is already used!");
				else if (status.equals("Authentication token has expired!"))
					showError(getLocalizedString("R.string.title_error"), "We're sorry, but your email verification link has expired. To protect your privacy the link is only valid for 48 hours after signup. Please enter your email address below to restart the sign up process.");
			}
    	}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
	
	/**
	 * Stores the sync result before choosing a path, because completeLogin reads it later.
	 * Example: logged-out profile "ann", login as "bob", inbox has a saved survey, so the confirm
	 * dialog is shown. Logging in as "ann" completes directly.
	 */
	private void onSyncComplete(List<SyncItem> serverSurveys, Profile profile)
	{
		this.surveys = serverSurveys;
		this.profile = profile;
		
		if (hasSavedProfile() && !isSameUser(profile.getUsername()) && hasUnsavedSurveys())
		{
			confirmDataLoss();
		}
		else
		{
			completeLogin();
		}
	}
	
	/**
	 * The lookup goes through the activity. Any failure, such as a detached fragment or a missing
	 * view, is printed and ignored.
	 */
	private void hideErrorMessage()
	{
		try
		{
			View errorMessageWrapper = getActivity().findViewById(R.id.errorMessageWrapper);
			errorMessageWrapper.setVisibility(View.GONE);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Hides the success banner and puts only the message into the error box. Failures are printed,
	 * not thrown.
	 */
	private void showError(String title, String message)
	{
		try 
		{
			rootView.findViewById(R.id.createProfileSuccessMessageWrapper).setVisibility(View.GONE);
			TextView warningMessage = getActivity().findViewById(R.id.errorMessage);
			warningMessage.setText(message);
			
			View errorMessageWrapper = getActivity().findViewById(R.id.errorMessageWrapper);
			errorMessageWrapper.setVisibility(View.VISIBLE);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	private String getLocalizedString(String key)
	{
		return LocalizedStrings.getInstance().getString(key);
	}
	
	private void setupLayoutStrings(View rootView)
	{
		usernameField.setHint(getLocalizedString("ma_maj_login_email_hint"));
		passwordField.setHint(getLocalizedString("ma_maj_login_password_hint"));
		((Button)rootView.findViewById(R.id.login)).setText(getLocalizedString("ma_maj_button_login"));
		((TextView)rootView.findViewById(R.id.forgot_password)).setText(Html.fromHtml("<u>"+getLocalizedString("ma_maj_button_forgot_password")+"<\\u>"));
		((TextView)rootView.findViewById(R.id.create_profile)).setText(Html.fromHtml("<u>"+getLocalizedString("ma_maj_button_create_account")+"<\\u>"));
		((TextView)rootView.findViewById(R.id.labelIntro)).setText(Html.fromHtml(getLocalizedString("ma_maj_login_intro1")));
		((TextView)rootView.findViewById(R.id.labelIntro2)).setText(Html.fromHtml(getLocalizedString("ma_maj_login_intro2")));
		((TextView)rootView.findViewById(R.id.labelNoAccount)).setText(Html.fromHtml(getLocalizedString("maj_login_label_no_account")));
		((TextView)rootView.findViewById(R.id.terms_of_use)).setText(Html.fromHtml("<u>"+getLocalizedString("maj_login_terms_of_use")+"<\\u>"));
		((TextView)rootView.findViewById(R.id.privacy_policy)).setText(Html.fromHtml("<u>"+getLocalizedString("maj_login_privacy_policy")+"<\\u>"));
		((TextView)rootView.findViewById(R.id.cookie_policy)).setText(Html.fromHtml("<u>"+getLocalizedString("maj_login_cookie_policy")+"<\\u>"));
		((TextView)rootView.findViewById(R.id.contact_us)).setText(Html.fromHtml("<u>"+getLocalizedString("maj_login_contact_us")+"<\\u>"));
		((TextView)rootView.findViewById(R.id.createProfileSuccessMessage)).setText(getLocalizedString("ma_maj_create_profile_success"));
	}
	
	/**
	 * Finds the dialog by the same tag showLoadingDialog uses, so it does nothing when none is
	 * showing.
	 */
	public void dismissLoadingDialog()
	{
		try 
		{
			LoadingDialog loadingDialog = (LoadingDialog)getActivity().getSupportFragmentManager().findFragmentByTag("DIALOG_LOADING");
			if (loadingDialog != null)
				loadingDialog.dismiss();
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Not cancelable, so the user cannot close it while a task runs. Without a try block, calling
	 * this while detached from the activity throws.
	 */
	public void showLoadingDialog(String message)
	{
		LoadingDialog loadingDialog = new LoadingDialog();
		loadingDialog.setMessage(message);
		loadingDialog.setCancelable(false);
		loadingDialog.show(getActivity().getSupportFragmentManager(), "DIALOG_LOADING");
	}

	@Override
	public String getTitle() 
	{
		// Upper-cases with the default locale.
		return getLocalizedString("ma_maj_title_login").toUpperCase();
	}

	@Override
	public int getMenuResId() 
	{
		return 0;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		// Checks the shared pending tag so that only the data-loss dialog resumes the login.
		if ("CONFIRM_DATA_LOSS".equals(ConfirmDialogFragment.getPendingTag()))
			completeLogin();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Clears the session each time the login view is built.
		App.getInstance().clearSession();
		
		rootView = inflater.inflate(R.layout.maj_login, container, false);
		usernameField = rootView.findViewById(R.id.loginUsername); 
		passwordField = rootView.findViewById(R.id.loginPassword);
		passwordField.setTypeface(Typeface.DEFAULT);
		
		rootView.findViewById(R.id.create_profile).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((GigSpotMainActivity)getActivity()).showCreateAccount();
			}
		});
        
		rootView.findViewById(R.id.forgot_password).setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				((GigSpotMainActivity)getActivity()).showForgotPassword();
			}
		});
        
		rootView.findViewById(R.id.terms_of_use).setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				((GigSpotMainActivity)getActivity()).openUrl("https://www.jobboard.example/Terms_of_Use/");
			}
		});
		
		rootView.findViewById(R.id.privacy_policy).setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				((GigSpotMainActivity)getActivity()).openUrl("https://www.jobboard.example/Privacy_Policy/");
			}
		});
		
		rootView.findViewById(R.id.cookie_policy).setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				((GigSpotMainActivity)getActivity()).openUrl("https://www.jobboard.example/Cookie_Policy");
			}
		});
		
		rootView.findViewById(R.id.contact_us).setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				((GigSpotMainActivity)getActivity()).openContactUs();
			}
		});
        
		rootView.findViewById(R.id.login).setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				String username = usernameField.getText().toString();
				String password = passwordField.getText().toString();
				
				attemptLogin(username, password);
			}
		});
		
        Bundle args = getArguments();
        if (args != null)
        {
        	// getBoolean yields false when the key is missing.
        	showCreateProfileSuccess = args.getBoolean("ARG_SHOW_CREATE_PROFILE_SUCCESS");
        }
        
        if (showCreateProfileSuccess)
        {
        	rootView.findViewById(R.id.createProfileSuccessMessageWrapper).setVisibility(View.VISIBLE);
        }
        
        setupLayoutStrings(rootView);
        
		return rootView;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Token handling runs here, after onCreateView, so its callback can reach rootView and
		// usernameField.
		handleActivationToken();
	}
}
