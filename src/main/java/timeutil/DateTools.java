/*
 * Rounds a date down to the day, hour, minute or second in the device's default time zone.
 */
package timeutil;

import java.util.Calendar;
import java.util.Date;

/**
 * Date rounding.
 */
public class DateTools {

	/**
	 * Clears the fields below the given one; Calendar.DATE gives the start of that day.
	 */
	public static Date truncate(Date date, int field) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Only SECOND has a break, so each case clears its own field and falls through to clear
		// every lower one. For MINUTE, 14:35:12.500 becomes 14:35:00.000. Any other field throws.
		switch (field) {
			case Calendar.DATE:
				cal.set(Calendar.HOUR_OF_DAY, 0);
			case Calendar.HOUR_OF_DAY:
				cal.set(Calendar.MINUTE, 0);
			case Calendar.MINUTE:
				cal.set(Calendar.SECOND, 0);
			case Calendar.SECOND:
				cal.set(Calendar.MILLISECOND, 0);
				break;
			default:
				throw new IllegalArgumentException("Unsupported field " + field);
		}
		return cal.getTime();
	}
}
