package hk.com.cynerex.android.projects.andesfit.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import hk.com.cynerex.android.projects.andesfit.MainApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats dates, times, names and metric values for display, in the current locale and the
 * device's date and 12/24-hour settings.
 */
public class FormattingUtil {

    private static final String TAG = FormattingUtil.class.getSimpleName();

    /**
     * "%s", "%1$s" (any argument number) and "%%".
     */
    private static final Pattern FORMAT_SPECIFIER = Pattern.compile("%(?:(\\d+)\\$)?s|%%");

    private static FormattingUtil instance;

    private final Context context;

    private FormattingUtil(Context context) {
        this.context = context;
    }

    public static synchronized FormattingUtil getInstance() {
        if (instance == null) {
            // Built from the application context, which the static field can hold for the process
            // life.
            instance = new FormattingUtil(MainApplication.getAppContext());
        }
        return instance;
    }

    /**
     * The date in the device's short date format, e.g. "1/31/24".
     */
    public String formatDate(Date date) {
        // The device's date setting is read again on every call.
        return android.text.format.DateFormat.getDateFormat(context).format(date);
    }

    /**
     * The time in the device's 12 or 24-hour format, e.g. "8:05 PM" or "20:05".
     */
    public String formatTime(Date date) {
        return android.text.format.DateFormat.getTimeFormat(context).format(date);
    }

    /**
     * The full weekday name in the current locale, e.g. "Wednesday".
     */
    public String formatWeekday(Date date) {
        // A new formatter each call, since SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("EEEE", Locale.getDefault()).format(date);
    }

    /**
     * Fills the format string (value first, unit second) with the value, enlarged by
     * relativeSize and coloured when valueColorResId is not 0, and the unit string.
     */
    public CharSequence formatMetricValue(int formatResId, int unitResId, CharSequence value,
                                          float relativeSize, int valueColorResId) {
        Resources res = context.getResources();
        SpannableString styledValue = new SpannableString(value);
        // EXCLUSIVE_EXCLUSIVE so text inserted at either edge does not take on the size or colour.
        styledValue.setSpan(new RelativeSizeSpan(relativeSize), 0, styledValue.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (valueColorResId != 0) {
            styledValue.setSpan(new ForegroundColorSpan(res.getColor(valueColorResId)), 0,
                    styledValue.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return formatSpannable(res.getString(formatResId), styledValue, res.getString(unitResId));
    }

    /**
     * First and last name joined by a space; an empty or missing part is left out.
     */
    public static String formatUserName(String firstName, String lastName) {
        if (TextUtils.isEmpty(firstName)) {
            return TextUtils.isEmpty(lastName) ? "" : lastName;
        }
        if (TextUtils.isEmpty(lastName)) {
            return firstName;
        }
        return firstName + " " + lastName;
    }

    /**
     * Like String.format for "%s" and "%1$s" specifiers (and "%%"), but keeps the spans of the
     * format and of CharSequence arguments.
     */
    public static CharSequence formatSpannable(CharSequence format, Object... args) {
        SpannableStringBuilder result = new SpannableStringBuilder(format);
        Matcher matcher = FORMAT_SPECIFIER.matcher(format);
        int nextArgIndex = 0;
        // Offset between positions in the format and in the result, as replacements change lengths.
        int shift = 0;
        while (matcher.find()) {
            CharSequence replacement;
            // "%%" consumes no argument.
            if (matcher.group().equals("%%")) {
                replacement = "%";
            } else {
                // A numbered specifier does not move the running index: "%2$s %s" uses args[1] and
                // then args[0]. A number past args.length, or "%0$s", throws an index exception.
                int argIndex = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : nextArgIndex++;
                Object arg = args[argIndex];
                replacement = arg instanceof CharSequence ? (CharSequence) arg : String.valueOf(arg);
            }
            // The matcher gives positions in the unchanged format, so shift moves them onto the
            // result.
            result.replace(matcher.start() + shift, matcher.end() + shift, replacement);
            // "%s kg" with "72.5" replaces 2 characters with 4, so later matches move 2 to the
            // right.
            shift += replacement.length() - (matcher.end() - matcher.start());
        }
        return result;
    }
}
