/*
 * Lets the user pick one date from a list of allowed dates passed as a JSON array, in a dialog
 * with OK and Cancel that cannot be cancelled. newInstance packs the texts, the JSON and an
 * optional preselected date into the arguments. onCreate resolves the listener, onCreateDialog
 * sizes the window, and onCreateView fills the layout and the spinner. A placeholder entry sits
 * first and keeps OK disabled until a real date is chosen. The listener then reads the result
 * through getChosenDate.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.gigspot.R;
import com.cylara.mobiaudit.App;
import com.cylara.mobiaudit.dao.SelectDateItem;
import com.google.gson.reflect.TypeToken;
import json.JsonConverter;
import localization.LocalizedStrings;
import timeutil.DateTools;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SelectDateDialog extends androidx.fragment.app.DialogFragment {
	/**
	 * initialDate comes from the arguments. chosenDate follows the spinner selection and stays
	 * null while no dated item is selected.
	 */
	private Date initialDate, chosenDate;
	private ArrayAdapter<SelectDateItem> adapter;
	private Button okButton;
	private Listener listener;
	/**
	 * dialogWidth is set in onCreateDialog and read in onCreateView to size the title, so it
	 * relies on that call order.
	 */
	private int accentColor, disabledColor, dialogWidth;

	public static SelectDateDialog newInstance(String title, String message, String okButtonText, String cancelButtonText, String allowedDates, Date selectedDate) {
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putString(ARG_MESSAGE, message);
		args.putString(ARG_OK_BUTTON, okButtonText);
		args.putString(ARG_CANCEL_BUTTON, cancelButtonText);
		args.putString(ARG_ALLOWED_DATES, allowedDates);
		if (selectedDate != null) {
			// The date is stored as epoch milliseconds. The key is left out when there is no date,
			// and onCreateView tests for the key instead of a sentinel value.
			args.putLong(ARG_SELECTED_DATE, selectedDate.getTime());
		}

		SelectDateDialog dialog = new SelectDateDialog();
		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * The text colour is set explicitly along with the enabled state. Because of that, accentColor
	 * and disabledColor must be loaded before the first call, as onCreateView does.
	 */
	private void updateOkButton(boolean enable) {
		okButton.setEnabled(enable);
		okButton.setTextColor(enable ? accentColor : disabledColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A target fragment, when one is set, takes precedence over the activity. Whichever is
		// chosen must implement Listener, or this cast throws ClassCastException.
		listener = (Listener) (getTargetFragment() == null ? getActivity() : getTargetFragment());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		App app = App.getInstance();
		app.prepareDialog();

		Dialog d = new AppCompatDialog(getActivity(), R.style.MyDialogNoTitleStyle);

		// Set dialog window width and height
		int preferredWidth = getResources().getDimensionPixelSize(R.dimen.dialog_version_conflict_confirm);

		// The width is 90% of the decor view width, capped at the preferred dimension. A 600 px
		// window gives 540 px, which is used unless the preferred width is smaller.
		double maxAsDouble = getActivity().getWindow().getDecorView().getWidth();
		maxAsDouble = maxAsDouble * 0.9;
		int maxWidth = (int)maxAsDouble;
		int width = maxWidth > preferredWidth ? preferredWidth : maxWidth;

		d.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialogWidth = width;

		// Hide the title view if there is one
		View titleView = d.findViewById(R.id.title);
		if(titleView != null)
		{
			titleView.setVisibility(View.GONE);
		}

		d.setCancelable(false);

		return d;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// DialogFragment applies its own cancelable flag to the dialog, so it is also set here on
		// the fragment.
		setCancelable(false);

		accentColor = getResources().getColor(R.color.color_accent);
		disabledColor = getResources().getColor(R.color.color_maj_gray_button);

		String title = getArguments().getString(ARG_TITLE);
		String message = getArguments().getString(ARG_MESSAGE);
		String okButtonText = getArguments().getString(ARG_OK_BUTTON);
		String cancelButtonText = getArguments().getString(ARG_CANCEL_BUTTON);
		String allowedDatesJsonArray = getArguments().getString(ARG_ALLOWED_DATES);

		if (getArguments().containsKey(ARG_SELECTED_DATE)) {
			initialDate = new Date(getArguments().getLong(ARG_SELECTED_DATE));
		}

		View view = inflater.inflate(R.layout.select_date_dialog, container, false);

		okButton = view.findViewById(R.id.buttonOk);
		Button cancelButton = view.findViewById(R.id.buttonCancel);

		TextView titleTextView = view.findViewById(R.id.dialog_title);
		TextView messageTextView = view.findViewById(R.id.message);

		titleTextView.setText(title);
		messageTextView.setText(Html.fromHtml(message));
		okButton.setText(okButtonText);
		cancelButton.setText(cancelButtonText);
		updateOkButton(false);

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onOk(SelectDateDialog.this);
				dismiss();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onCancel(SelectDateDialog.this);
				dismiss();
			}
		});

		updateOkButton(false);
		titleTextView.setWidth(dialogWidth);

		JsonConverter converter = new JsonConverter();
		Type collectionType = new TypeToken<ArrayList<SelectDateItem>>(){}.getType();
		// The ArrayList type token lets the placeholder be inserted at index 0, which shifts every
		// real entry down by one position.
		List<SelectDateItem> dates = (List<SelectDateItem>) converter.fromJson(allowedDatesJsonArray, collectionType);
		dates.add(0, new PlaceholderItem());

		Spinner dateSpinner = view.findViewById(R.id.spinner);

		adapter = new ArrayAdapter<SelectDateItem>(getActivity(), android.R.layout.simple_spinner_item, dates) {
			@Override
			public boolean isEnabled(int position) {
				SelectDateItem item = getItem(position);
				return item.enabled;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				SelectDateItem item = getItem(position);
				View rootView = super.getView(position, convertView, parent);
				rootView.setEnabled(item.enabled);
				return rootView;
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				SelectDateItem item = getItem(position);
				View rootView = super.getDropDownView(position, convertView, parent);
				rootView.setEnabled(item.enabled);
				return rootView;
			}
		};

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dateSpinner.setAdapter(adapter);

		if (initialDate != null) {
			// The date is truncated to Calendar.DATE before the search, because Date.equals
			// compares exact milliseconds and the allowed dates are matched by equality.
			initialDate = DateTools.truncate(initialDate, Calendar.DATE);

			try {
				for (SelectDateItem item : dates) {
					// The placeholder has a null date and is skipped. With no match, the spinner
					// stays on the placeholder at position 0.
					if (item.date != null && item.date.equals(initialDate)) {
						dateSpinner.setSelection(adapter.getPosition(item));
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				SelectDateItem selectedItem = adapter.getItem(position);
				Date itemDate = selectedItem.date;
				if (itemDate != null) {
					chosenDate = itemDate;
					updateOkButton(true);
				} else {
					chosenDate = null;
					updateOkButton(false);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				chosenDate = null;
				updateOkButton(false);
			}
		});

		return view;
	}

	/**
	 * Meant to be read from Listener.onOk, which runs before dismiss. Returns null when no dated
	 * item is selected.
	 */
	public Date getChosenDate() {
		return chosenDate;
	}

	public interface Listener {
		void onOk(SelectDateDialog dialog);
		void onCancel(SelectDateDialog dialog);
	}

	private String getMyString(String key)
	{
		return LocalizedStrings.getInstance().getString(key);
	}

	/**
	 * The first list entry has a null date and enabled set to false. ArrayAdapter labels it
	 * through toString, which returns the localized ma_button_select text.
	 */
	private class PlaceholderItem extends SelectDateItem {
		public PlaceholderItem() {
			super(null, false);
		}

		@Override
		public String toString() {
			return getMyString("ma_button_select");
		}
	}

	/**
	 * Argument keys shared by newInstance and onCreateView.
	 */
	static final String ARG_TITLE = "ARG_TITLE",
			ARG_MESSAGE = "ARG_MESSAGE",
			ARG_OK_BUTTON = "ARG_OK_BUTTON",
			ARG_CANCEL_BUTTON = "ARG_CANCEL_BUTTON",
			ARG_ALLOWED_DATES = "ARG_ALLOWED_DATES",
			ARG_SELECTED_DATE = "ARG_SELECTED_DATE";
}
