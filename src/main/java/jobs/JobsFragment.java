package jobs;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.dialogs.InputDialog;
import app.dialogs.LoadingDialog;
import app.dialogs.MessageDialog;
import app.dialogs.SelectDateDialog;
import app.dialogs.TextProvider;
import app.dialogs.ValueProvider;
import app.inbox.InboxAdapter;
import app.inbox.InboxFragment;

import com.gigspot.R;
import com.cylara.mobiaudit.MainActivity;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.SelectDateItem;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.InboxModel;
import com.cylara.mobiaudit.model.ProfileManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

import localization.LocalizedStrings;
import network.SurveyApi;
import sync.SyncManager;
import errors.NetworkException;
import errors.ServerException;
import util.DateUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class JobsFragment extends InboxFragment implements ValueProvider, TextProvider, SelectDateDialog.Listener {

	private ListView listView;

	public static Survey selectedSurvey;

	InboxAdapter adapter;

	private static boolean refreshPending = false;

	public JobsFragment() {
	}

	@Override
	public String getText() {
		return "MY JOBS";
	}

	@Override
	public int getValue() {
		return getBaseValue() + 10;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		listView = getListView(); // Specific ListView instance in this Fragment.
						// Used to recognize who started context menu.
		registerForContextMenu(listView);
		// Long-press goes through showContextMenu so selectedSurvey is set first. Returning true
		// consumes the event.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Survey survey = (Survey) listView.getAdapter().getItem(position);
				showContextMenu(survey);
				return true;
			}
		});
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.inbox_fragment_context, menu);
		setContextMenuTitles(menu);
		// selectedSurvey must be set before the menu opens. showContextMenu sets it before calling
		// openContextMenu.
		Survey survey = selectedSurvey;
		// Decline is hidden while the survey is submitting, when it is grayed, or when
		// isNotDecline is "1".
		if (survey.submitting || survey.grayed || "1".equals(survey.isNotDecline)) {
			menu.removeItem(R.id.contextmenu_decline);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.contextmenu_decline) {
			declineAfterSyncCheck();
		} else if (item.getItemId() == R.id.contextmenu_showid) {
			MessageDialog dialog = MessageDialog.newInstance();
			dialog.setTitle(getMyString("R.string.title_survey_id"));
			final String serverId = selectedSurvey.getServerID();
			final String id = selectedSurvey.getId();

			// The id is shown once when the local and server ids match; otherwise the local id
			// comes first, then the server id.
			final String displayId = serverId.equals(id) ? id : (id+" "+serverId);

			String message = getMyString("R.string.message_survey_id") + " " + displayId + "<br>";
			message += getMyString("R.string.message_proto_id") + " " + selectedSurvey.protoId + "<br>";
			message += getMyString("R.string.message_location_id") + " " + selectedSurvey.locid;
			dialog.setMessage(message);
			dialog.setButtonText(getMyString("R.string.button_ok"));
			dialog.show(getActivity().getSupportFragmentManager(), "SURVEY_ID_DIALOG");
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		InboxModel model = InboxModel.getInstance();
		InboxManager.getInstance();
		Survey survey = model.getSurvey(position);
		openSurvey(survey, false, true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The list is refreshed for this request code whatever the result. Only result 3452
		// schedules the decline dialog.
		if (requestCode == MainActivity.REQUEST_SURVEY) {
			refreshAdapter();
			if (resultCode == 3452) {
				refreshPending = true;
				String surveyId = data.getStringExtra("EXTRAKEY_SURVEY_ID");
				String profileId = data.getStringExtra("EXTRAKEY_PROFILE_ID");
				try {
					// If the lookup throws, the previous survey stays selected.
					selectedSurvey = InboxManager.getInstance().getInbox(profileId).getSurveyById(surveyId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		PreferenceManager.getDefaultSharedPreferences(getActivity());
		getString(R.string.pref_inbox_view_default);

		adapter = new InboxAdapter(inflater, InboxModel.getInstance(), this);
		InboxModel.getInstance().setAdapter(adapter);
		setListAdapter(adapter);

		View view = inflater.inflate(R.layout.gigspot_inbox_layout, container, false);

		this.setUpView(view);
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		// onCreateView also registers this adapter; resuming registers it again with the shared
		// model.
		InboxModel.getInstance().setAdapter(adapter);
		super.onResume();
		refreshAdapter();
		if (refreshPending) {
			// The flag is cleared first so the dialog shows once. Because the field is static, it
			// is shared by all instances.
			refreshPending = false;
			showDeclineReasonDialog();
		}
	}

	public void refreshAdapter() {
		try {
			// The adapter is re-read from the list. It is null until setListAdapter has run.
			adapter = ((InboxAdapter)getListAdapter());
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void showDeclineReasonDialog() {
		if (selectedSurvey == null) {
			return;
		}
		String message = null;
		// A non-blank package id adds the package notice above the common text.
		if ((selectedSurvey.getPackageID() != null) && !selectedSurvey.getPackageID().trim().equals("")) {
			message = getMyString("R.string.ma_message_decline_reason_package") + "<br/><br/>"
					+ getMyString("R.string.message_decline_reason");
		} else {
			message = getMyString("R.string.message_decline_reason");
		}
		InputDialog dialog = InputDialog.newInstance(getMyString("R.string.title_decline_reason"), message, getMyString("R.string.button_ok"), getMyString("R.string.button_cancel"), "");
		dialog.show(getActivity().getSupportFragmentManager(), "DECLINE_REASON");
	}

	private String getMyString(String string) {
		return LocalizedStrings.getInstance().getString(string);
	}

	private void requestDecline(Survey survey) {
		if (survey.getIsNotDecline() == true) {
			MessageDialog dialog = MessageDialog.newInstance();
			dialog.setTitle("");
			// getProfile() is not null here, because onClick only reaches this point for surveys
			// that have a profile.
			dialog.setMessage(getMyString("ma_message_no_decline").replace("%company%", survey.getProfile().getProfileStringInbox()));
			dialog.setButtonText(getMyString("R.string.button_ok"));
			dialog.show(getActivity().getSupportFragmentManager(), "notDecline");
		} else {
			// The decline flow reads selectedSurvey, so it is set before it runs.
			selectedSurvey = survey;
			declineAfterSyncCheck();
		}
	}

	private void declineAfterSyncCheck() {
		// Declining is blocked while a sync runs.
		if (SyncManager.getInstance().syncing) {
			MessageDialog dialog = MessageDialog.newInstance();
			dialog.setTitle(getMyString("R.string.title_warning"));
			dialog.setMessage(getMyString("R.string.message_error_syncing"));
			dialog.setButtonText(getMyString("R.string.button_ok"));
			dialog.show(getActivity().getSupportFragmentManager(), "message_error_syncing");
		} else {
			showDeclineReasonDialog();
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getTag() instanceof Survey) {
			final Survey survey = (Survey) view.getTag();
			// A grayed survey skips all button handling.
			if (survey.grayed) {
				super.onClick(view);
				return;
			}
			if (survey.getProfile() != null) {
				if (view.getId() == R.id.context_menu) {
					showContextMenu(survey);
					// This returns without calling super.onClick. The other buttons fall through
					// to it.
					return;
				} else if (view.getId() == R.id.surveyOpen || view.getId() == R.id.surveyOpenReturned
						|| view.getId() == R.id.surveyCreateNew) {
					openSurvey(survey, false, false);
				} else if (view.getId() == R.id.buttonCertOpen) {
					((MainActivity) getActivity()).openCertificate(survey);
				} else if (view.getId() == R.id.declineButton) {
					requestDecline(survey);
				} else if (view.getId() == R.id.buttonReschedule) {
					rescheduleSurvey(survey);
				}
			}
		}
		super.onClick(view);
	}

	private void setContextMenuTitles(ContextMenu menu) {
		menu.findItem(R.id.contextmenu_decline).setTitle(getMyString("R.string.button_decline"));
		menu.findItem(R.id.contextmenu_showid).setTitle(getMyString("R.string.button_show_survey_id"));
	}

	private void showContextMenu(Survey selectedSurvey) {
		// Assigns the static field; the parameter has the same name.
		this.selectedSurvey = selectedSurvey;
		getActivity().openContextMenu(listView);
	}

	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	public static String formatDate(Date date) {
		return dateFormat.format(date);
	}

	public static Date parseDate(String dateFormatted) {
		// Null or empty text means an open end. Malformed text throws a RuntimeException, which
		// rescheduleSurvey reports as a connection error.
		if (dateFormatted == null || "".equals(dateFormatted)) {
			return null;
		}
		try {
			return dateFormat.parse(dateFormatted);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Filled only when both ends are present; start and end are both blocked days.
	 */
	class DateRange {
		Date start;
		Date end;
	}

	class NoDatesException extends Exception {
	}

	private boolean isDateFree(ArrayList<DateRange> unselectableDateRanges, Date date) {
		for (DateRange dateRange : unselectableDateRanges) {
			// Both ends of a blocked range are inclusive.
			if (dateRange.start.compareTo(date) <= 0 && dateRange.end.compareTo(date) >= 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds the dated items for the reschedule dialog. A range with both ends is blocked; a range
	 * with only DateTo sets the lower bound; a range with only DateFrom sets the upper bound; a
	 * range with neither end is ignored. Throws NoDatesException when the bounds leave no day or
	 * no day is selectable.
	 */
	private String buildSelectableDates(JsonArray daysOfTheWeek, JsonArray dateRanges) throws NoDatesException {
		// Dates before the first selectable one are skipped,
		// later non-selectable dates are kept as disabled items

		// Closed ranges are unselectable; open-ended ranges bound the lowest and highest dates
		Date minDate = null;
		Date maxDate = null;
		ArrayList<DateRange> unselectableDateRanges = new ArrayList<DateRange>();
		for (int i = 0, s = dateRanges.size(); i < s; i++) {
			JsonObject rangeObj = dateRanges.get(i).getAsJsonObject();
			JsonElement dateFromE = rangeObj.get("DateFrom");
			JsonElement dateToE = rangeObj.get("DateTo");
			String dateFromStr = dateFromE.isJsonNull() ? null : dateFromE.getAsString();
			String dateToStr = dateToE.isJsonNull() ? null : dateToE.getAsString();
			DateRange range = new DateRange();
			range.start = parseDate(dateFromStr);
			range.end = parseDate(dateToStr);
			if (range.start != null && range.end != null) {
				unselectableDateRanges.add(range);
			}
			if (range.start == null && range.end != null) {
				// The latest DateTo wins, so the strictest lower bound applies. Example: ends D
				// and D+5 give a walk that starts at D+6.
				if (minDate == null) {
					minDate = range.end;
				} else if (minDate.compareTo(range.end) < 0) {
					minDate = range.end;
				}
			}
			if (range.start != null && range.end == null) {
				// The earliest DateFrom wins, so the strictest upper bound applies.
				if (maxDate == null) {
					maxDate = range.start;
				} else if (maxDate.compareTo(range.start) > 0) {
					maxDate = range.start;
				}
			}
		}
		// Days of week which are explicitly unselectable
		HashSet<Integer> daySet = new HashSet<Integer>();
		// Set handles duplicates
		for (int i = 0, s = daysOfTheWeek.size(); i < s; i++) {
			JsonObject dayRow = daysOfTheWeek.get(i).getAsJsonObject();
			final int dow = dayRow.get("DayOfTheWeek").getAsInt();
			daySet.add(dow);
		}
		// With no lower bound the walk starts after yesterday's midnight, so today is the first
		// day offered.
		if (minDate == null) {
			// Whole seconds, so with the fields below cleared it is exactly midnight, as parsed
			// dates are.
			Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
			now.setHours(0);
			now.setMinutes(0);
			now.setSeconds(0);
			Calendar cal = Calendar.getInstance();
			cal.setTime(now);
			cal.add(Calendar.DATE, -1);
			minDate = cal.getTime();
		}
		// With no upper bound, days run up to, but not including, 356 days after today's midnight.
		if (maxDate == null) {
			Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
			now.setHours(0);
			now.setMinutes(0);
			now.setSeconds(0);
			maxDate = new Date(now.getTime() + 30758400000l); // 356 days
		}
		// Equal or crossed bounds leave no day strictly between them.
		if (minDate.compareTo(maxDate) >= 0) {
			throw new NoDatesException();
		}

		ArrayList<SelectDateItem> list = new ArrayList<SelectDateItem>();
		// Walk day by day after minDate, at most 900 days
		Calendar day = Calendar.getInstance();
		day.setTime(minDate);
		boolean anySelectable = false;
		// The 900 cap limits the walk when a far DateFrom is given. With the default bounds the
		// walk stops after 356 days.
		for (int i = 0; i < 900; i++) {
			// The day is advanced before use, so minDate itself is never offered and the lower
			// bound is exclusive.
			day.add(Calendar.DATE, 1);
			Date date = day.getTime();
			// The upper bound is exclusive: a DateFrom of day D makes D-1 the last offered day.
			if (date.compareTo(maxDate) >= 0) {
				break;
			}
			boolean selectable = isDateFree(unselectableDateRanges, date);
			// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so DayOfTheWeek
			// values must use the same numbering to match.
			if (daySet.contains(day.get(Calendar.DAY_OF_WEEK))) {
				selectable = false;
			}
			if (selectable) {
				anySelectable = true;
			}
			if (anySelectable || selectable) {
				list.add(new SelectDateItem(date, selectable));
			}
		}

		if (list.size() == 0 || !anySelectable) {
			throw new NoDatesException();
		}
		String json = new Gson().toJson(list);
		return json;
	}

	private void rescheduleSurvey(final Survey survey) {
		showLoadingDialog(getMyString("ma_message_loading"));
		new AsyncTask<Void, Void, String>() {
			private Exception exception = null;

			@Override
			protected String doInBackground(Void... params) {
				String output = "";
				try {
					output = SurveyApi.getRescheduleDates(survey.getProfile(), survey.getServerID());
				} catch (NetworkException e) {
					e.printStackTrace();
					exception = e;
				} catch (ServerException e) {
					e.printStackTrace();
					exception = e;
				}
				return output;
			}

			@Override
			protected void onPostExecute(String output) {
				dismissLoadingDialog();
				// A failed request leaves exception set, or output empty, and ends in a connection
				// error.
				if (exception == null && output != null && !output.equals("")) {
					// Success
					JsonArray datasetData;
					try {
						JsonElement dataJe = JsonParser.parseString(output);
						datasetData = dataJe.getAsJsonObject().getAsJsonObject("dataset").getAsJsonArray("data");
					} catch (Exception e) {
						showErrorMessage(getMyString("ma_message_no_connection"));
						return;
					}
					boolean isPackage = survey.getPackageID() != null && !survey.getPackageID().equals("");
					final String title = getMyString(isPackage ? "ma_reschedule_job_title_package" : "ma_reschedule_job_title");
					// When the profile or its inbox string is missing, "MSP" fills the
					// placeholder.
					final String msgNoDates = getMyString(isPackage ? "ma_reschedule_job_message_no_dates_package" : "ma_reschedule_job_message_no_dates")
							.replace("%MSPNAME%", (survey.getProfile() != null && survey.getProfile().getProfileStringInbox() != null) ? survey.getProfile().getProfileStringInbox() : "MSP"); 
					JsonArray daysOfTheWeek = datasetData.get(0).getAsJsonArray();
					JsonArray dateRanges = datasetData.get(1).getAsJsonArray();
					// An empty range list goes straight to the no-dates message, without building
					// anything.
					if (dateRanges.size() == 0) {
						showMessage(title, msgNoDates);
						return;
					}
					String datesJson;
					try {
						datesJson = buildSelectableDates(daysOfTheWeek, dateRanges);
					} catch (NoDatesException e1) {
						showMessage(title, msgNoDates);
						return;
					} catch (Exception e) {
						e.printStackTrace();
						showErrorMessage(getMyString("ma_message_no_connection"));
						return;
					}
					String message = getMyString(isPackage ? "ma_reschedule_job_message_package" : "ma_reschedule_job_message");
					// The profile and survey ids travel in the dialog arguments, so onOk can find
					// the survey again when the dialog returns to this fragment.
					SelectDateDialog dialog = SelectDateDialog.newInstance(title, message, getMyString("ma_button_ok"), getMyString("ma_button_cancel"), datesJson, survey.getPlannedDate());
					Bundle bundle = dialog.getArguments();
					bundle.putString("SELECT_DATE_PROFILE_ID", survey.getProfile().getId());
					bundle.putString("SELECT_DATE_SURVEY_ID", survey.getId());
					dialog.setTargetFragment(JobsFragment.this, 123);
					dialog.show(getParentFragmentManager(), "FRAGMENT_TAG_SELECT_DATE");
				} else {
					showErrorMessage(getMyString("ma_message_no_connection"));
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
	}

	public void dismissLoadingDialog() {
		LoadingDialog fragment = (LoadingDialog) getFragmentManager().findFragmentByTag("DIALOG_LOADING");
		if (fragment != null) {
			// Allows state loss because the task may finish after the fragment's state has been
			// saved.
			fragment.dismissAllowingStateLoss();
		}
	}

	public void showLoadingDialog(String message) {
		LoadingDialog fragment = new LoadingDialog();
		fragment.setMessage(message);
		// The dialog cannot be cancelled, so every result path must dismiss it. Both onPostExecute
		// methods do this first.
		fragment.setCancelable(false);
		fragment.show(getFragmentManager(), "DIALOG_LOADING");
	}

	private void showMessage(String title, String msg) {
		MessageDialog dialog = MessageDialog.newInstance();
		dialog.setTitle(title);
		dialog.setMessage(msg);
		dialog.setButtonText(getMyString("R.string.button_ok"));
		dialog.show(getParentFragmentManager(), "message");
	}

	private void showErrorMessage(String msg) {
		MessageDialog dialog = MessageDialog.newInstance();
		dialog.setTitle(getMyString("R.string.title_error"));
		dialog.setMessage(msg);
		dialog.setButtonText(getMyString("R.string.button_ok"));
		dialog.show(getParentFragmentManager(), "message_submit_error");
	}

	public void openSurvey(Survey survey, boolean skipWelcome, boolean isScheduled) {
		openSurveyInActivity(survey, skipWelcome, isScheduled, null);
	}

	public void openSurveyInActivity(Survey survey, boolean skipWelcome, boolean isScheduled, String activity) {
		((MainActivity) getActivity()).openSurvey(survey, skipWelcome, isScheduled, activity);
	}

	@Override
	public void onCancel(SelectDateDialog dialog) {
	}

	@Override
	public void onOk(SelectDateDialog dialog) {
		final Date d = dialog.getChosenDate();
		if (d == null) {
			showErrorMessage(getMyString("ma_message_no_connection"));
			return;
		}
		Bundle bundle = dialog.getArguments();
		final String profileId = bundle.getString("SELECT_DATE_PROFILE_ID");
		final String surveyId = bundle.getString("SELECT_DATE_SURVEY_ID");
		final Profile profile = ProfileManager.getInstance().getProfile(profileId);
		showLoadingDialog(getMyString("ma_message_loading"));
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String output = null;
				try {
					// The date is sent as yyyy-MM-dd.
					output = SurveyApi.rescheduleSurvey(profile, surveyId, formatDate(d));
				} catch (NetworkException e) {
					e.printStackTrace();
				} catch (ServerException e) {
					e.printStackTrace();
				}
				return output;
			}

			@Override
			protected void onPostExecute(String output) {
				dismissLoadingDialog();
				// Output is null after a network or server exception.
				if (output == null) {
					showErrorMessage(getMyString("ma_message_no_connection"));
					return;
				}
				try {
					JsonElement dataJe = JsonParser.parseString(output);
					JsonArray parameters = dataJe.getAsJsonObject().getAsJsonObject("dataset").getAsJsonObject("schema").getAsJsonArray("parameters");
					JsonElement statParameter = null;
					// If several parameters are named Stat, the last one is used. A missing Stat
					// parameter or a failed return value check ends in a connection error.
					for (JsonElement je : parameters) {
						if (je.getAsJsonObject().get("name").getAsString().equals("Stat")) {
							statParameter = je.getAsJsonObject().get("returnvalue");
						}
					}
					if (statParameter == null) {
						throw new RuntimeException("Missing Stat param");
					}
					if (!statParameter.isJsonNull()) {
						throw new RuntimeException("Return value should be null: " + statParameter.getAsString());
					}
				} catch (Exception e) {
					e.printStackTrace();
					showErrorMessage(getMyString("ma_message_no_connection"));
					return;
				}
				// The survey is looked up again by id from the dialog arguments.
				Survey survey = InboxManager.getInstance().getInbox(profileId).getSurveyById(surveyId);
				boolean isPackage = survey.getPackageID() != null && !survey.getPackageID().equals("");
				final String title = getMyString(isPackage ? "ma_reschedule_job_title_package" : "ma_reschedule_job_title");
				final String message = getMyString(isPackage ? "ma_reschedule_job_message_success_package" : "ma_reschedule_job_message_success").replace("%date%", DateUtils.formatDisplayDate(d));
				showMessage(title, message);
				MainActivity activity = (MainActivity) getActivity();
				activity.refreshInbox(true);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
	}

}
