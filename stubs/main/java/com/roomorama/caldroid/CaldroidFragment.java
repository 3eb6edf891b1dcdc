// Replacement for the unserved Caldroid library (2.x API): only the members this app calls.
package com.roomorama.caldroid;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import hirondelle.date4j.DateTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A month calendar: a header band with the previous-month arrow, the month title and the
 * next-month arrow, a row of weekday names and a grid of the month's dates in full weeks. The view
 * is built in code; only the date grid comes from the layout getGridViewRes names, if any.
 * Arguments: "month" (1-based), "year", SIX_WEEKS_IN_CALENDAR; ENABLE_SWIPE is accepted, but
 * months change through the arrows only.
 */
public class CaldroidFragment extends Fragment {
    private static final String TAG = CaldroidFragment.class.getSimpleName();

    public static final String ENABLE_SWIPE = "enableSwipe";
    public static final String SIX_WEEKS_IN_CALENDAR = "sixWeeksInCalendar";
    protected static final int SUNDAY = 1;

    protected int month = -1;
    protected int year = -1;
    /**
     * Fixed at Sunday, as nothing here reads a start-day argument; Caldroid itself takes one under
     * START_DAY_OF_WEEK ("startDayOfWeek").
     */
    protected int startDayOfWeek = SUNDAY;
    protected boolean sixWeeksInCalendar = true;
    protected HashMap<String, Object> caldroidData = new HashMap<String, Object>();
    protected HashMap<String, Object> extraData = new HashMap<String, Object>();
    protected ArrayList<DateTime> selectedDates = new ArrayList<DateTime>();
    protected HashMap<DateTime, Integer> backgroundForDateTimeMap = new HashMap<DateTime, Integer>();

    private CaldroidListener caldroidListener;
    private TextView monthTitleTextView;
    private Button leftArrowButton;
    private Button rightArrowButton;
    private GridView dateGridView;
    private CaldroidGridAdapter datesGridAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DateTime today = CalendarHelper.convertDateToDateTime(new Date());
        Bundle args = getArguments();
        if (args != null) {
            month = args.getInt("month", today.getMonth());
            year = args.getInt("year", today.getYear());
            sixWeeksInCalendar = args.getBoolean(SIX_WEEKS_IN_CALENDAR, true);
        } else {
            month = today.getMonth();
            year = today.getYear();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        int arrowSize = (int) (48 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout header = new RelativeLayout(context);
        root.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        leftArrowButton = new Button(context);
        leftArrowButton.setBackgroundResource(android.R.drawable.ic_media_previous);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(arrowSize, arrowSize);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        header.addView(leftArrowButton, params);

        monthTitleTextView = new TextView(context);
        monthTitleTextView.setTextSize(18);
        params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.setMargins(0, arrowSize / 4, 0, arrowSize / 4);
        header.addView(monthTitleTextView, params);

        rightArrowButton = new Button(context);
        rightArrowButton.setBackgroundResource(android.R.drawable.ic_media_next);
        params = new RelativeLayout.LayoutParams(arrowSize, arrowSize);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        header.addView(rightArrowButton, params);

        leftArrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prevMonth();
            }
        });
        rightArrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextMonth();
            }
        });

        GridView weekdayGridView = new GridView(context);
        weekdayGridView.setNumColumns(7);
        weekdayGridView.setAdapter(getNewWeekdayAdapter());
        root.addView(weekdayGridView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        int gridViewRes = getGridViewRes();
        dateGridView = gridViewRes != 0
                ? (GridView) inflater.inflate(gridViewRes, root, false) : new GridView(context);
        dateGridView.setNumColumns(7);
        dateGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every cell reaches the listener, days of the adjoining months included; Caldroid
                // returns early for dates that are disabled or outside its min and max dates, none
                // of which this stub keeps.
                if (caldroidListener != null) {
                    DateTime dateTime = datesGridAdapter.datetimeList.get(position);
                    caldroidListener.onSelectDate(CalendarHelper.convertDateTimeToDate(dateTime), view);
                }
            }
        });
        // Keeps the layout's own size when inflated; a built grid gets match_parent x wrap_content.
        root.addView(dateGridView);

        refreshView();
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (caldroidListener != null) {
            caldroidListener.onCaldroidViewCreated();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        monthTitleTextView = null;
        leftArrowButton = null;
        rightArrowButton = null;
        dateGridView = null;
        datesGridAdapter = null;
    }

    /** The layout of the date grid (a GridView); 0 builds a plain GridView. */
    protected int getGridViewRes() {
        // Caldroid returns its bundled date-grid layout here, not 0.
        return 0;
    }

    public void setCaldroidListener(CaldroidListener caldroidListener) {
        this.caldroidListener = caldroidListener;
    }

    public TextView getMonthTitleTextView() {
        return monthTitleTextView;
    }

    public Button getLeftArrowButton() {
        return leftArrowButton;
    }

    public Button getRightArrowButton() {
        return rightArrowButton;
    }

    /** Shared data the grid adapters read. */
    public HashMap<String, Object> getCaldroidData() {
        // Only these four keys; Caldroid's map also holds entries such as "disableDates",
        // "_minDateTime" and "_maxDateTime".
        caldroidData.clear();
        caldroidData.put("selectedDates", selectedDates);
        caldroidData.put("_backgroundForDateTimeMap", backgroundForDateTimeMap);
        caldroidData.put("startDayOfWeek", startDayOfWeek);
        caldroidData.put("sixWeeksInCalendar", sixWeeksInCalendar);
        return caldroidData;
    }

    /** Replaces every date background with the given drawable resource ids. */
    public void setBackgroundResourceForDates(HashMap<Date, Integer> backgroundForDateMap) {
        backgroundForDateTimeMap.clear();
        for (Map.Entry<Date, Integer> entry : backgroundForDateMap.entrySet()) {
            backgroundForDateTimeMap.put(CalendarHelper.convertDateToDateTime(entry.getKey()), entry.getValue());
        }
    }

    /** Selects every day from fromDate to toDate, both included. */
    public void setSelectedDates(Date fromDate, Date toDate) {
        // Unlike Caldroid, this stub clears the selection before any check. Caldroid returns early
        // and keeps the old selection when either date is null or fromDate is after toDate. Here a
        // reversed range leaves nothing selected, and a null date fails inside the conversion.
        selectedDates.clear();
        DateTime date = CalendarHelper.convertDateToDateTime(fromDate);
        DateTime lastDate = CalendarHelper.convertDateToDateTime(toDate);
        while (!date.gt(lastDate)) {
            selectedDates.add(date);
            date = date.plusDays(1);
        }
    }

    /** Shows the month of the date. */
    public void moveToDate(Date date) {
        DateTime dateTime = CalendarHelper.convertDateToDateTime(date);
        month = dateTime.getMonth();
        year = dateTime.getYear();
        refreshView();
    }

    private void prevMonth() {
        if (--month < 1) {
            month = 12;
            year--;
        }
        refreshView();
    }

    private void nextMonth() {
        if (++month > 12) {
            month = 1;
            year++;
        }
        refreshView();
    }

    /**
     * Redraws the title and the date grid from the current month and data. Does nothing while the
     * view does not exist; it is drawn when it is created.
     */
    public void refreshView() {
        if (dateGridView == null) {
            return;
        }
        refreshMonthTitleTextView();
        datesGridAdapter = getNewDatesGridAdapter(month, year);
        dateGridView.setAdapter(datesGridAdapter);
    }

    protected void refreshMonthTitleTextView() {
        Calendar firstDateOfMonth = Calendar.getInstance();
        firstDateOfMonth.clear();
        firstDateOfMonth.set(year, month - 1, 1);
        // The title keeps SimpleDateFormat's mixed case; Caldroid formats it with
        // DateUtils.formatDateRange and upper-cases it.
        monthTitleTextView.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault())
                .format(firstDateOfMonth.getTime()));
    }

    /** Weekday names, starting from startDayOfWeek. */
    protected ArrayList<String> getDaysOfWeek() {
        ArrayList<String> daysOfWeek = new ArrayList<String>();
        SimpleDateFormat format = new SimpleDateFormat("EEE", Locale.getDefault());
        Calendar day = Calendar.getInstance();
        day.set(Calendar.DAY_OF_WEEK, startDayOfWeek);
        for (int i = 0; i < 7; i++) {
            // Caldroid upper-cases these names; here they stay as the "EEE" pattern gives them.
            daysOfWeek.add(format.format(day.getTime()));
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return daysOfWeek;
    }

    public WeekdayArrayAdapter getNewWeekdayAdapter() {
        return new WeekdayArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, getDaysOfWeek());
    }

    public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
        return new CaldroidGridAdapter(getActivity(), month, year, getCaldroidData(), extraData);
    }
}
