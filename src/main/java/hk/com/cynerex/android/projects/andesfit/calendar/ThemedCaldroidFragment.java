/*
 * Themes a Caldroid month calendar. The constructor starts it on the current month with swipe and
 * the six-week layout turned off. Lifecycle hooks restyle the weekday labels, the month title and
 * the arrow buttons, and the overridden factory methods give Caldroid themed weekday and date-grid
 * adapters. Callers mark measured days with setBackgroundForDatesWithMeasurement, and the grid
 * adapter later reads that background map back to choose each cell's look. A date passed to
 * setSelectedDate is kept so that onResume can move the calendar to its month.
 */
package hk.com.cynerex.android.projects.andesfit.calendar;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.CalendarHelper;
import com.roomorama.caldroid.WeekdayArrayAdapter;

import hirondelle.date4j.DateTime;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.util.FontUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ThemedCaldroidFragment extends CaldroidFragment {
	private static final String TAG = ThemedCaldroidFragment.class.getSimpleName();
	private Calendar firstDateOfMonth = Calendar.getInstance();
	private Date selectedDate;

	public ThemedCaldroidFragment() {
		super();
		//  Set up initial month for Caldroid ( Calendar months are zero-based, CaldroidFragment months are one-based )
		Calendar cal = Calendar.getInstance();

        Bundle args = new Bundle();
        args.putInt("month", cal.get(Calendar.MONTH) + 1);
        args.putInt("year", cal.get(Calendar.YEAR));
        args.putBoolean(CaldroidFragment.ENABLE_SWIPE, false);
        args.putBoolean(CaldroidFragment.SIX_WEEKS_IN_CALENDAR, false);

        super.setArguments(args);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// textColor is a static field on WeekdayArrayAdapter, so the color set here applies to the
		// adapter that getNewWeekdayAdapter builds later. It is set in onAttach because
		// getResources needs an attached fragment, and attach comes before Caldroid creates its
		// views.
		WeekdayArrayAdapter.textColor = getResources().getColor(R.color.calendar_text_default);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		TextView monthTitleTextView = super.getMonthTitleTextView();
		
		monthTitleTextView.setBackgroundResource(R.color.calendar_window_bg);
		monthTitleTextView.setTextColor(getResources().getColor(R.color.calendar_text_default));
		monthTitleTextView.setTypeface(FontUtil.getRegularTypeFace());

		// If the title's layout params are not RelativeLayout params, the cast fails and the error
		// is logged. The colors and typeface set above still stay in place.
		try {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) monthTitleTextView.getLayoutParams();
			
			params.setMargins(0, 0, 0, 0);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			
			monthTitleTextView.setLayoutParams(params);
		} catch (ClassCastException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		
		// Paints up to two ancestors of the title, parent then grandparent, with the window color.
		// It stops at the first ancestor that is null or not a ViewGroup.
		ViewParent empty = monthTitleTextView.getParent();
		if (empty != null && empty instanceof ViewGroup) {
			((ViewGroup) empty).setBackgroundResource(R.color.calendar_window_bg);
			
			empty = empty.getParent();
			if (empty != null && empty instanceof ViewGroup) {
				((ViewGroup) empty).setBackgroundResource(R.color.calendar_window_bg);
			}
		}
		
		int arrowSize = (int) getResources().getDimension(R.dimen.calendar_month_navigator_arrow_dimen);
		
		Button button = super.getLeftArrowButton();
		// These casts are not guarded, so both arrow buttons must sit in a RelativeLayout. Each
		// arrow gets the same square size, taken from the dimension resource.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
		
		params.width = arrowSize;
		params.height = arrowSize;
		button.setLayoutParams(params);
		
		button.setBackgroundResource(R.drawable.calendar_month_navigator_arrow_leftward);
		
		button = super.getRightArrowButton();
		params = (RelativeLayout.LayoutParams) button.getLayoutParams();
		
		params.width = arrowSize;
		params.height = arrowSize;
		button.setLayoutParams(params);
		
		button.setBackgroundResource(R.drawable.calendar_month_navigator_arrow_rightward);
	}
	
	public void setSelectedDate(Date date) {
		selectedDate = date;
        // Passing the same date as both the start and the end of the range selects exactly one
        // day.
        super.setSelectedDates(date, date);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (selectedDate != null) {
			// Without this call the calendar would show the month set in the constructor rather
			// than the month holding the selected date.
			super.moveToDate(selectedDate);
		}
	}
	
	@Override
	protected void refreshMonthTitleTextView() {
		// year and month are Caldroid's one-based fields, so month 3 becomes Calendar index 2. The
		// shared Calendar is reused on every call, so year, month and day must all be reset each
		// time.
		firstDateOfMonth.set(Calendar.YEAR, year);
		firstDateOfMonth.set(Calendar.MONTH, month - 1);
		firstDateOfMonth.set(Calendar.DAY_OF_MONTH, 1);
		SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.calendar_title_pattern_month_and_year));
		String monthAndYear = dateFormat.format(firstDateOfMonth.getTime());
		super.getMonthTitleTextView().setText(monthAndYear);
	}
	
	/**
	 * Weekday names, starting from startDayOfWeek.
	 */
	@Override
	protected ArrayList<String> getDaysOfWeek() {
		final int dayOfWeekCount = 7;
		ArrayList<String> dow = new ArrayList<String>();
		SimpleDateFormat dowFormat = new SimpleDateFormat("EEE", Locale.getDefault());
		// The fixed date is only an anchor. Shifting it by startDayOfWeek - SUNDAY gives the first
		// column's weekday, and the next six days follow in order, formatted as short names for
		// the default locale.
		DateTime now = new DateTime(2013, 2, 17, 0, 0, 0, 0);
		now = now.plusDays(startDayOfWeek - SUNDAY);
		for (int day = 0; day < dayOfWeekCount; day++) {
			String text = dowFormat.format(CalendarHelper.convertDateTimeToDate(now));
			dow.add(text);
			now = now.plusDays(1);
		}
		return dow;
	}

	@Override
	public WeekdayArrayAdapter getNewWeekdayAdapter() {
		return new ThemedWeekdayArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, getDaysOfWeek());
	}

	@Override
	public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
		// getCaldroidData is passed on so the adapter can read the date background map that
		// setBackgroundResourceForDates fills.
		return new ThemedCaldroidGridAdapter(getActivity(), month, year, getCaldroidData(), extraData);
	}

	public void setBackgroundForDatesWithMeasurement(List<java.util.Date> measuredDates) {
		HashMap<java.util.Date, Integer> dates = new HashMap<java.util.Date, Integer>();
		
		// A date listed twice ends up as a single entry in the HashMap. The grid adapter treats a
		// day as measured only when its value is exactly this with-data drawable.
		for (Date date : measuredDates) {
			dates.put(date, R.drawable.calendar_date_cell_day_with_data);
		}
		
		// Placeholder entry when no date has a measurement
		if (dates.size() == 0) {
			// The placeholder uses the without-data drawable, so hasMeasurementData never counts
			// it as a measured day. It only keeps the map handed to Caldroid from being empty.
			dates.put(new Date(115, 7, 1), R.drawable.calendar_date_cell_day_without_data);
		}
		
		super.setBackgroundResourceForDates(dates);
	}

	@Override
	protected int getGridViewRes() {
		return R.layout.calendar_date_grid;
	}

}
