/*
 * Checks the history calendar reached from the weighing-scale page. It opens on the month of the
 * last reading with reading days marked, lists a day's readings when that day is selected, and
 * steps between months with its arrows. It also leads to the full newest-first list, and after a
 * recreate it holds exactly one calendar fragment. The helpers read the calendar through its
 * views: dateGrid finds the date GridView by a depth-first search, markedDays builds each cell
 * from the grid's adapter and keeps those whose background came from a with-data drawable, and
 * selectDay clicks the active cell for a date.
 */
package hk.com.cynerex.android.projects.andesfit.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.MainActivity;
import hk.com.cynerex.android.projects.andesfit.activity.history.HistoryCalendarActivity;
import hk.com.cynerex.android.projects.andesfit.activity.history.HistoryListActivity;
import hk.com.cynerex.android.projects.andesfit.calendar.ThemedCaldroidFragment;

public class HistoryCalendarTest extends HistoryTestCase {

    /**
     * Backgrounds of cells with readings: plain, selected, today, and today selected.
     */
    private static final List<Integer> WITH_DATA = Arrays.asList(R.drawable.calendar_date_cell_day_with_data,
            R.drawable.calendar_date_cell_day_with_data_selected, R.drawable.calendar_date_cell_today_with_data,
            R.drawable.calendar_date_cell_today_with_data_selected);

    private static GridView dateGrid(View view) {
        // Matches a grid of seven columns holding more than seven cells, so a single seven-cell
        // row does not match.
        if (view instanceof GridView && ((GridView) view).getNumColumns() == 7
                && ((GridView) view).getAdapter().getCount() > 7) {
            return (GridView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView grid = dateGrid(((ViewGroup) view).getChildAt(i));
                if (grid != null) {
                    return grid;
                }
            }
        }
        // Null when no child matches; callers then fail on the null grid.
        return null;
    }

    /** The days the calendar marks as having readings. */
    private static List<String> markedDays(HistoryCalendarActivity calendar) {
        GridView grid = dateGrid(calendar.findViewById(R.id.calendarContainer));
        List<String> days = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each cell is built fresh from the adapter with no view to reuse, then judged by the
            // resource its background was created from.
            TextView cell = (TextView) grid.getAdapter().getView(i, null, grid);
            if (WITH_DATA.contains(shadowOf(cell.getBackground()).getCreatedFromResId())) {
                days.add(cell.getText().toString());
            }
        }
        return days;
    }

    private static void selectDay(HistoryCalendarActivity calendar, Date day) {
        GridView grid = dateGrid(calendar.findViewById(R.id.calendarContainer));
        // Day of month in local time, as the cell text shows it.
        String dayText = String.valueOf(day.getDate());
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            TextView cell = (TextView) grid.getAdapter().getView(i, null, grid);
            // The colour check picks the cell in the active text colour over any same-numbered
            // cell drawn in another colour.
            if (cell.getText().toString().equals(dayText) && cell.getCurrentTextColor()
                    == calendar.getResources().getColor(R.color.calendar_date_cell_text_active)) {
                grid.performItemClick(cell, i, i);
                return;
            }
        }
        // No matching active cell fails the test.
        throw new AssertionError("no day " + dayText);
    }

    private static String monthTitle(Date day) {
        // Title as the default locale writes it: the full month name and the four-digit year.
        return new SimpleDateFormat("MMMM yyyy").format(day);
    }

    @Test
    public void lastReadingOpensTheMonthWithItsReadingDaysMarked() {
        // Noon on the 1st of the previous month, for one reading there.
        Calendar previousMonth = Calendar.getInstance();
        previousMonth.add(Calendar.MONTH, -1);
        previousMonth.set(Calendar.DAY_OF_MONTH, 1);
        previousMonth.set(Calendar.HOUR_OF_DAY, 12);
        // another day of this month with two readings: the day before, or on the 1st the day after
        int otherDaysAgo = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == 1 ? -1 : 1;
        Date today = sameDateInUtc(daysAgo(0, 12));
        Date otherDay = sameDateInUtc(daysAgo(otherDaysAgo, 10));
        // Four readings: one last month, two on the other day (10:00 and 14:00) and one today.
        // Today's is the newest unless the other day is tomorrow.
        serverReading("SCALE", sameDateInUtc(previousMonth.getTime()), "WEIGHT:KG=71,POUND=156.53,STONE=11.18");
        serverReading("SCALE", otherDay, "WEIGHT:KG=70,POUND=154.32,STONE=11.02");
        serverReading("SCALE", sameDateInUtc(daysAgo(otherDaysAgo, 14)), "WEIGHT:KG=69.5,POUND=153.22,STONE=10.94");
        serverReading("SCALE", today, "WEIGHT:KG=68.5,POUND=151.02,STONE=10.79");
        MainActivity main = openMain();
        openFromMenu(main, R.id.navigatorWeighingScaleView);

        main.findViewById(R.id.historyDetailView).performClick();
        HistoryCalendarActivity calendar = follow(main, HistoryCalendarActivity.class);
        // The calendar opens on the current month.
        assertTrue(screenText(calendar).contains(monthTitle(today)));
        assertTrue(markedDays(calendar).containsAll(Arrays.asList(
                String.valueOf(otherDay.getDate()), String.valueOf(today.getDate()))));
        ListView list = calendar.findViewById(R.id.measureListView);
        // One row before any day is picked.
        assertEquals(1, list.getAdapter().getCount());

        // Selecting the other day lists both of its readings, including the 14:00 one at 69.5 kg.
        selectDay(calendar, otherDay);
        settle();
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(screenText(calendar).contains("69.5 kg"));

        // The previous arrow shows last month, whose first marked cell is the 1st; the next arrow
        // then returns to the current month.
        dateGridParentButton(calendar, true).performClick();
        settle();
        assertTrue(screenText(calendar).contains(monthTitle(previousMonth.getTime())));
        assertEquals("1", markedDays(calendar).get(0));
        dateGridParentButton(calendar, false).performClick();
        settle();
        assertTrue(screenText(calendar).contains(monthTitle(today)));

        // "view all": the device's whole list, newest first
        calendar.findViewById(R.id.addonTextButton).performClick();
        HistoryListActivity all = follow(calendar, HistoryListActivity.class);
        ListView allList = all.findViewById(R.id.measureListView);
        // All four readings across both months.
        assertEquals(4, allList.getAdapter().getCount());
        // Newest first: today's 68.5 when the other day was yesterday, or the other day's 14:00
        // reading of 69.5 when it is tomorrow.
        assertTrue(String.valueOf(((MeasureHistoryRowData) allList.getAdapter().getItem(0)).reading1Value)
                .contains(otherDaysAgo > 0 ? "68.5" : "69.5"));
    }

    @Test
    public void aRecreatedCalendarScreenHoldsOneCalendar() {
        Date today = sameDateInUtc(daysAgo(0, 12));
        serverReading("SCALE", today, "WEIGHT:KG=68.5,POUND=151.02,STONE=10.79");
        MainActivity main = openMain();
        openFromMenu(main, R.id.navigatorWeighingScaleView);
        main.findViewById(R.id.historyDetailView).performClick();
        // Built through a controller from the intent main started, so the screen can be recreated.
        ActivityController<HistoryCalendarActivity> screen = Robolectric.buildActivity(
                HistoryCalendarActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        screen.recreate();
        settle();
        int calendars = 0;
        // Counts ThemedCaldroidFragment instances among the fragment manager's fragments after the
        // recreate.
        for (Fragment fragment : screen.get().getSupportFragmentManager().getFragments()) {
            calendars += fragment instanceof ThemedCaldroidFragment ? 1 : 0;
        }
        assertEquals(1, calendars);
        // Exactly today's day is marked, as only one reading is seeded.
        assertEquals(Arrays.asList(String.valueOf(today.getDate())), markedDays(screen.get()));
    }

    /** The calendar's previous (left) or next (right) month arrow. */
    private static View dateGridParentButton(HistoryCalendarActivity calendar, boolean previous) {
        // The arrows sit in the first child of the grid's parent: previous is that header's first
        // child, next its last.
        ViewGroup root = (ViewGroup) dateGrid(calendar.findViewById(R.id.calendarContainer)).getParent();
        ViewGroup header = (ViewGroup) root.getChildAt(0);
        return previous ? header.getChildAt(0) : header.getChildAt(header.getChildCount() - 1);
    }
}
