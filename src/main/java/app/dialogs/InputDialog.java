/*
 * Asks the user for text, or for a decimal number, in an alert dialog and reports the answer to
 * the hosting activity when that activity implements Listener. newInstance puts the prompt strings
 * and the starting value in the arguments. The typed text is kept through onSaveInstanceState and
 * read back in onCreateDialog when the dialog is recreated. The positive button calls onInput with
 * the fragment tag; the negative button, back, and outside touches call onCancel.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.gigspot.R;
import com.cylara.mobiaudit.App;

public class InputDialog extends androidx.fragment.app.DialogFragment
{
	/**
	 * These flags are read only in onCreateDialog, so they must be set before the dialog is shown.
	 * They are plain fields rather than arguments, so a recreated fragment falls back to false.
	 */
	public boolean numeric = false;
	public boolean cancelOnTouch = false;

	EditText inputField;

	public interface Listener
	{
		void onInput(String input, String tag);
		void onCancel();
	}

	public static InputDialog newInstance(String title, String message, String yesButtonText, String noButtonText, String value)
	{
		InputDialog dialog = new InputDialog();

		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		args.putString("yes", yesButtonText);
		args.putString("no", noButtonText);
		args.putString("value", value);

		dialog.setArguments(args);
		return (dialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle state)
	{
		App app = App.getInstance();
		app.prepareDialog();

		String title = getArguments().getString("title");
		String message = getArguments().getString("message");
		String yes = getArguments().getString("yes");
		String no = getArguments().getString("no");

		String value = getArguments().getString("value");

		// Restore the value kept in onSaveInstanceState
		if(state != null)
		{
			String stateValue = state.getString("value");

			if(stateValue != null)
			{
				value = stateValue;
			}
		}

		inputField = new EditText(getActivity());
		inputField.setInputType(numeric ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		inputField.setSingleLine(false);
		inputField.setText(value);
		inputField.requestFocus();

		int padding = getResources().getDimensionPixelSize(R.dimen.dialog_text_box_margin);
		int maxWidth = getResources().getDimensionPixelSize(R.dimen.dialog_text_box_max_width);

		// The width is 80% of the activity's decor view, capped at dialog_text_box_max_width. A
		// 1000 px window gives 800 px, which the cap lowers if it is smaller. A decor view that
		// has not been laid out yet reports 0.
		double maxAsDouble = getActivity().getWindow().getDecorView().getWidth();
		maxAsDouble = maxAsDouble * 0.8;
		int dialogWidth = (int)maxAsDouble;
		if(dialogWidth > maxWidth)
		{
			dialogWidth = maxWidth;
		}

		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);
		Dialog d = builder.setTitle(title)
				.setMessage(Html.fromHtml(message))
				.setNegativeButton(no, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface di, int which)
					{
						FragmentActivity a = getActivity();

						if(a instanceof Listener)
						{
							((Listener)a).onCancel();
						}
					}
				})
				.setPositiveButton(yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface di, int which)
					{
						FragmentActivity a = getActivity();

						// Without a Listener host, the answer is dropped and the dialog still
						// closes.
						if(a instanceof Listener)
						{
							// The tag lets one activity tell apart several input dialogs that it
							// shows under different tags.
							String input = inputField.getText().toString();
							((Listener)a).onInput(input, getTag());
						}
					}
				})
				.setView(inputField, padding, padding, padding, padding)
				.setCancelable(true)
				.create();

		d.setCanceledOnTouchOutside(cancelOnTouch);

		// This is applied after create() so the computed width replaces the default window width.
		d.getWindow().setLayout(dialogWidth, LayoutParams.WRAP_CONTENT);
		return d;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		// Back, or a touch outside when allowed, answers as the negative button does.
		super.onCancel(dialog);
		FragmentActivity a = getActivity();
		if(a instanceof Listener)
		{
			((Listener)a).onCancel();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		// Keep the typed value when the dialog is recreated

		state.putString("value", inputField.getText().toString());
		super.onSaveInstanceState(state);
	}
}
