/*
 * Shows a titled message with one button that closes it. The setters write into the arguments
 * bundle created by newInstance, so the texts survive recreation without extra saved state. Use
 * newInstance rather than the constructor: a dialog built with the constructor has no arguments,
 * and the setters would hit a null bundle.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;

import androidx.appcompat.app.AlertDialog;

import com.gigspot.R;
import localization.LocalizedStrings;

/**
 * A message with one button that closes it. The texts are kept in the arguments.
 */
public class MessageDialog extends androidx.fragment.app.DialogFragment
{
	public static MessageDialog newInstance()
	{
		MessageDialog dialog = new MessageDialog();
		dialog.setArguments(new Bundle());
		return dialog;
	}

	public void setTitle(String title)
	{
		getArguments().putString("title", title);
	}

	/**
	 * The message may hold simple HTML.
	 */
	public void setMessage(String message)
	{
		getArguments().putString("message", message);
	}

	public void setButtonText(String text)
	{
		getArguments().putString("button", text);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		String button = args.getString("button");
		// With no button text set, the localized button_ok text is used.
		if (button == null)
		{
			button = LocalizedStrings.getInstance().getString("button_ok");
		}
		// A missing message is rendered as empty text. The null listener means the positive button
		// only closes the dialog.
		return new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle)
				.setTitle(args.getString("title"))
				.setMessage(Html.fromHtml(args.getString("message", "")))
				.setPositiveButton(button, null)
				.create();
	}
}
