// Replacement for the unserved Caldroid library (2.x API): only the members this app calls.
package com.roomorama.caldroid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The dates of one month's grid, in full weeks. Everything it shows comes from the fragment's
 * caldroidData: "selectedDates", "_backgroundForDateTimeMap", "startDayOfWeek" and
 * "sixWeeksInCalendar".
 */
public class CaldroidGridAdapter extends BaseAdapter {
    protected Context context;
    protected Resources resources;
    protected ArrayList<DateTime> datetimeList;
    protected int month;
    protected int year;
    protected ArrayList<DateTime> selectedDates;
    protected HashMap<DateTime, Object> selectedDatesMap = new HashMap<DateTime, Object>();
    protected HashMap<String, Object> caldroidData;
    protected HashMap<String, Object> extraData;
    protected DateTime today;

    @SuppressWarnings("unchecked")
    public CaldroidGridAdapter(Context context, int month, int year,
                               HashMap<String, Object> caldroidData,
                               HashMap<String, Object> extraData) {
        this.context = context;
        this.resources = context.getResources();
        this.month = month;
        this.year = year;
        this.caldroidData = caldroidData;
        this.extraData = extraData;

        selectedDates = (ArrayList<DateTime>) caldroidData.get("selectedDates");
        if (selectedDates != null) {
            for (DateTime dateTime : selectedDates) {
                selectedDatesMap.put(dateTime, 1);
            }
        }
        datetimeList = CalendarHelper.getFullWeeks(month, year,
                (Integer) caldroidData.get("startDayOfWeek"),
                (Boolean) caldroidData.get("sixWeeksInCalendar"));
    }

    protected DateTime getToday() {
        if (today == null) {
            today = CalendarHelper.convertDateToDateTime(new Date());
        }
        return today;
    }

    /**
     * Day number, grey for days of other months, the date's background resource if it has one,
     * and the selected state.
     */
    @SuppressWarnings("unchecked")
    protected void customizeTextView(int position, CellView cellView) {
        DateTime dateTime = datetimeList.get(position);
        // Colours are fixed here; Caldroid takes cell colours from its theme, honours a per-date
        // text-colour map, marks today, and sets the disabled state on disabled or out-of-range
        // dates.
        cellView.setTextColor(dateTime.getMonth() == month ? Color.BLACK : Color.LTGRAY);

        HashMap<DateTime, Integer> backgroundMap =
                (HashMap<DateTime, Integer>) caldroidData.get("_backgroundForDateTimeMap");
        Integer background = backgroundMap == null ? null : backgroundMap.get(dateTime);
        boolean selected = selectedDatesMap.containsKey(dateTime);
        if (background != null) {
            cellView.setBackgroundResource(background);
        } else {
            cellView.setBackgroundColor(selected ? 0xFFB3E5FC : Color.TRANSPARENT);
        }
        cellView.setSelected(selected);
        cellView.setText(Integer.toString(dateTime.getDay()));
    }

    @Override
    public int getCount() {
        return datetimeList.size();
    }

    @Override
    public Object getItem(int position) {
        return datetimeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CellView cellView = convertView == null ? new CellView(context) : (CellView) convertView;
        if (convertView == null) {
            cellView.setGravity(Gravity.CENTER);
            int padding = (int) (8 * resources.getDisplayMetrics().density);
            cellView.setPadding(padding, padding, padding, padding);
        }
        customizeTextView(position, cellView);
        return cellView;
    }
}
