/*
 * Builds a dialog in code with a spinner and a line of text beside it, with no layout file. The
 * message set through setMessage is written to the saved state and read back in onCreateDialog, so
 * it survives recreation. setMessage must be called before the dialog is shown, because the text
 * is read only when the dialog is built.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.gigspot.R;

/**
 * A spinner and a message while a request runs.
 */
public class LoadingDialog extends androidx.fragment.app.DialogFragment
{
	/**
	 * Read once, when the dialog is built, so a later change does not reach a dialog that is
	 * already showing.
	 */
	private String message;

	public void setMessage(String message)
	{
		this.message = message;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// After recreation this is a new instance whose field is null, so the saved copy replaces
		// it.
		if (savedInstanceState != null)
		{
			message = savedInstanceState.getString("message");
		}
		int padding = getResources().getDimensionPixelSize(R.dimen.dialog_text_box_margin);
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		layout.addView(new ProgressBar(getActivity()));
		TextView text = new TextView(getActivity());
		text.setPadding(padding, 0, 0, 0);
		text.setText(message);
		layout.addView(text);

		Dialog dialog = new AppCompatDialog(getActivity(), R.style.MyDialogNoTitleStyle);
		dialog.setContentView(layout);
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		state.putString("message", message);
		super.onSaveInstanceState(state);
	}
}
