// Replacement for the unserved Caldroid library (2.x API): only the members this app calls.
package com.roomorama.caldroid;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Conversions between Date and date-only DateTime, and the days a month grid shows.
 */
public class CalendarHelper {

    /** The date part only, in the default time zone. */
    public static DateTime convertDateToDateTime(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return DateTime.forDateOnly(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH));
    }

    /** Midnight at the start of the day, in the default time zone. */
    public static Date convertDateTimeToDate(DateTime dateTime) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(dateTime.getYear(), dateTime.getMonth() - 1, dateTime.getDay());
        return cal.getTime();
    }

    /**
     * The days of the month (1-based) in full weeks starting on startDayOfWeek (1 = Sunday), with
     * days of the months around it filling the first and last weeks; six weeks when asked.
     */
    public static ArrayList<DateTime> getFullWeeks(int month, int year, int startDayOfWeek,
                                                   boolean sixWeeksInCalendar) {
        DateTime firstDate = DateTime.forDateOnly(year, month, 1);
        DateTime lastDate = firstDate.plusDays(firstDate.getNumDaysInMonth() - 1);

        int daysBefore = (firstDate.getWeekDay() - startDayOfWeek + 7) % 7;
        DateTime date = firstDate.minusDays(daysBefore);

        ArrayList<DateTime> dates = new ArrayList<DateTime>();
        while (!date.gt(lastDate) || dates.size() % 7 != 0
                || (sixWeeksInCalendar && dates.size() < 42)) {
            dates.add(date);
            date = date.plusDays(1);
        }
        return dates;
    }
}
