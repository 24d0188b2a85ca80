/*
 * Formats a date in the device locale's medium date style, with no time part.
 */
package util;

import java.text.DateFormat;
import java.util.Date;

/**
 * Dates as the screens show them.
 */
public class DateUtils {

	public static String formatDisplayDate(Date date) {
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
	}
}
