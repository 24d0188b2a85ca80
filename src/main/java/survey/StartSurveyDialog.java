/*
 * Builds the confirmation dialog shown before a survey starts, plus a static dialog for a failed
 * start. setSurvey and setInboxFragment must both be called before the dialog is shown, because
 * onCreateDialog reads the survey's name and the Start button hands that survey to the inbox
 * fragment. Cancel has no listener, so AlertDialog just dismisses. All button and title texts come
 * from LocalizedStrings by key rather than from Android string resources.
 */
package survey;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;

import androidx.appcompat.app.AlertDialog;

import com.cylara.mobiaudit.dao.Survey;
import com.gigspot.R;

import app.inbox.InboxFragment;
import localization.LocalizedStrings;

/**
 * Asks before a survey is started. Start opens it through the inbox fragment without this welcome.
 */
public class StartSurveyDialog extends androidx.fragment.app.DialogFragment {
	private Survey survey;
	private InboxFragment inboxFragment;

	public void setSurvey(Survey survey) {
		this.survey = survey;
	}

	public void setInboxFragment(InboxFragment inboxFragment) {
		this.inboxFragment = inboxFragment;
	}

	private static String getMyString(String key) {
		return LocalizedStrings.getInstance().getString(key);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Html.fromHtml turns the escaped name back into plain text: the navigation test expects a
		// name containing & and angle brackets to appear in the title unchanged.
		return new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle)
				.setTitle(Html.fromHtml(survey.getEscapedName()))
				.setPositiveButton(getMyString("button_start"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The true flag requests the start without the welcome step.
						inboxFragment.openSurvey(survey, true);
					}
				})
				.setNegativeButton(getMyString("button_cancel"), null)
				.create();
	}

	/**
	 * Tells that the survey could not be started, with the error code.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		// The localized message is run through String.format with the int code, so it must hold
		// one placeholder that accepts an int, such as %d.
		return new AlertDialog.Builder(activity, R.style.AlertDialogStyle)
				.setTitle(getMyString("title_error"))
				.setMessage(String.format(getMyString("message_start_survey_error"), errorCode))
				.setPositiveButton(getMyString("button_ok"), null)
				.create();
	}
}
