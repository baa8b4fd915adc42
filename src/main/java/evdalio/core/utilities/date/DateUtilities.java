/*
 * Formats dates as text with SimpleDateFormat, using fixed or given patterns.
 */
package evdalio.core.utilities.date;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtilities {

	public static String formatTimestamp(Timestamp timestamp) {
		return formatDate(timestamp, "yyyy-MM-dd HH:mm:ss");
	}

	public static String formatDate(Date date) {
		return formatDate(date, "yyyy-MM-dd");
	}

	public static String formatDate(Date date, String pattern) {
		// Creates a formatter on every call, so concurrent callers share none; a null date throws
		// NullPointerException.
		return new SimpleDateFormat(pattern).format(date);
	}
}
