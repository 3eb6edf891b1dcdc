package hk.com.cynerex.android.projects.andesfit;

import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Constants of the REST API.
 */
public class ApiConstant {
	/**
	 * Log tag; the class name stays readable in logcat output.
	 */
	private static final String TAG = ApiConstant.class.getSimpleName();

	/**
	 * Date-times travel as UTC text in this pattern, e.g. "2024-01-31T08:05:09.123Z".
	 */
	public static final String API_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	private static SimpleDateFormat makeApiDateTimeFormat() {
		// A new formatter per call, because SimpleDateFormat is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat(API_DATE_TIME_FORMAT, Locale.US);
		// UTC is required because the pattern ends in a literal 'Z'. A formatter in local time
		// would shift every sent and parsed instant by the device's offset.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	/**
	 * @return The date, or null for empty or unparsable text.
	 */
	public static Date parseApiDateTime(String text) {
		if (TextUtils.isEmpty(text)) {
			return null;
		}
		try {
			return makeApiDateTimeFormat().parse(text);
		} catch (ParseException e) {
			// The failure is logged, not thrown, so callers must treat null as "no date".
			Log.w(TAG, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * @return The text, or null for a null date.
	 */
	public static String formatApiDateTime(Date date) {
		if (date == null) {
			return null;
		}
		return makeApiDateTimeFormat().format(date);
	}
}
