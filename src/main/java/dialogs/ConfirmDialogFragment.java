/*
 * Builds an alert dialog from strings kept in the fragment's arguments, while the pending tag and
 * the click listener are static and shared by every instance. newInstance must come first, because
 * the setters write into the Bundle it creates.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;

import androidx.appcompat.app.AlertDialog;

import com.gigspot.R;

/**
 * A question with two buttons. The pending tag names the question that waits for an answer: the
 * positive button calls the listener, then clears it; the negative button only clears it.
 */
public class ConfirmDialogFragment extends androidx.fragment.app.DialogFragment
{
	private static String pendingTag;
	/**
	 * Static, so the last listener set serves every dialog, and no click clears it.
	 */
	private static DialogInterface.OnClickListener listener;

	public static void setPendingTag(String tag)
	{
		pendingTag = tag;
	}

	public static String getPendingTag()
	{
		return pendingTag;
	}

	public static void setListener(DialogInterface.OnClickListener newListener)
	{
		listener = newListener;
	}

	public static ConfirmDialogFragment newInstance()
	{
		ConfirmDialogFragment dialog = new ConfirmDialogFragment();
		// The setters store into this Bundle; without it getArguments would return null and they
		// would throw.
		dialog.setArguments(new Bundle());
		return dialog;
	}

	public void setTitle(String title)
	{
		getArguments().putString("title", title);
	}

	public void setMessage(String message)
	{
		getArguments().putString("message", message);
	}

	public void setNegativeText(String text)
	{
		getArguments().putString("negative", text);
	}

	public void setPositiveText(String text)
	{
		getArguments().putString("positive", text);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		return new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle)
				.setTitle(args.getString("title"))
				.setMessage(Html.fromHtml(args.getString("message", "")))
				.setPositiveButton(args.getString("positive"), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if (listener != null)
						{
							listener.onClick(dialog, which);
						}
						// Cleared only after the listener has run, so the listener can still read
						// the tag.
						pendingTag = null;
					}
				})
				.setNegativeButton(args.getString("negative"), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						pendingTag = null;
					}
				})
				.create();
	}
}
