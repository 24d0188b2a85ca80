/*
 * Shows the dialog that StartSurveyDialog.getErrorDialog builds for an error code and a request
 * code. Both codes are kept in the fragment arguments, so they survive the fragment being
 * recreated.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.cylara.mobiaudit.App;
import survey.StartSurveyDialog;

public final class ErrorDialog extends androidx.fragment.app.DialogFragment
{
	/**
	 * Call this before the dialog is shown. onCreateDialog reads both keys from the arguments and
	 * has no fallback if they are missing.
	 */
	public void setErrorCodes(int errorCode, int requestCode)
	{
		Bundle args = new Bundle();
		args.putInt("errorCode", errorCode);
		args.putInt("requestCode", requestCode);
		setArguments(args);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		App.getInstance().prepareDialog();

		Bundle args = getArguments();
		int errorCode = args.getInt("errorCode");
		int requestCode = args.getInt("requestCode");

		return (StartSurveyDialog.getErrorDialog(errorCode, getActivity(), requestCode));
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode)
	{
		// A failure to start the activity is only logged
		try
		{
			super.startActivityForResult(intent, requestCode);
		}
		catch(Exception t)
		{
			t.printStackTrace();
		}
	}
}
