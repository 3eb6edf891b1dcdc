/*
 * Draws each day cell of the themed calendar grid. getView reuses or inflates a cell and passes it
 * to customizeTextView. That method sets the text color by whether the day falls in the displayed
 * month, and picks one of eight backgrounds from three flags: today, measured and selected. The
 * measured flag comes from hasMeasurementData, which looks up the background map Caldroid keeps in
 * caldroidData.
 */
package hk.com.cynerex.android.projects.andesfit.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.CellView;

import hirondelle.date4j.DateTime;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.util.FontUtil;

import java.util.HashMap;

public class ThemedCaldroidGridAdapter extends CaldroidGridAdapter {
	private static final String TAG = ThemedCaldroidGridAdapter.class.getSimpleName();

	public ThemedCaldroidGridAdapter(Context context, int month, int year,
			HashMap<String, Object> caldroidData,
			HashMap<String, Object> extraData) {
		super(context, month, year, caldroidData, extraData);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		CellView cellView;
		
		if (convertView == null) {
			// A new cell is inflated only when the list has no recycled view to give back.
			cellView = (CellView) inflater.inflate(R.layout.calendar_date_cell, null);
		} else {
			cellView = (CellView) convertView;
		}
		
		// Customize date cell text view
		customizeTextView(position, cellView);

		return cellView;
	}
	
	@Override
	protected void customizeTextView(int position, CellView cellView) {
		cellView.setTypeface(FontUtil.getRegularTypeFace());

		// The padding is read before the background is changed, because setting a background
		// drawable can replace the view's padding. It is put back after the background is set.
		int topPadding = cellView.getPaddingTop();
		int leftPadding = cellView.getPaddingLeft();
		int bottomPadding = cellView.getPaddingBottom();
		int rightPadding = cellView.getPaddingRight();

		DateTime dateTime = this.datetimeList.get(position);
		
		//  Set text color for date cell (resource id)
		int textColor;
		// The grid also shows days from the months on either side, and those days get the inactive
		// text color.
		if (dateTime.getMonth() != this.month) {
			textColor = R.color.calendar_date_cell_text_inactive;
		} else {
			textColor = R.color.calendar_date_cell_text_active;
		}
		
		//  Set cell background for date cell (resource id)
		int backgroundColor;
		
		// For example, today with a measurement and selected gives today_with_data_selected, while
		// another day with neither gives day_without_data.
		boolean dateIsSelected = selectedDates != null && selectedDatesMap.containsKey(dateTime);
		if (dateTime.equals(getToday())) {
			if (hasMeasurementData(dateTime)) {
				backgroundColor = dateIsSelected ? R.drawable.calendar_date_cell_today_with_data_selected : R.drawable.calendar_date_cell_today_with_data;
			} else {
				backgroundColor = dateIsSelected ? R.drawable.calendar_date_cell_today_without_data_selected : R.drawable.calendar_date_cell_today_without_data;
			}
		} else {
			if (hasMeasurementData(dateTime)) {
				backgroundColor = dateIsSelected ? R.drawable.calendar_date_cell_day_with_data_selected : R.drawable.calendar_date_cell_day_with_data;
			} else {
				backgroundColor = dateIsSelected ? R.drawable.calendar_date_cell_day_without_data_selected : R.drawable.calendar_date_cell_day_without_data;
			}
		}

		if (textColor > 0) {
			cellView.setTextColor(resources.getColor(textColor));
		}
		if (backgroundColor > 0) {
			cellView.setSelected(dateIsSelected);
			cellView.setBackgroundResource(backgroundColor);
		}

		cellView.setText(Integer.toString(dateTime.getDay()));

		cellView.setSelected(dateIsSelected);
		cellView.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);

		cellView.setSelected(dateIsSelected);
}
	
	protected boolean hasMeasurementData(DateTime dateTime) {
		boolean hasData = false;
		// Reads the date-to-drawable map that the fragment filled through
		// setBackgroundResourceForDates, keyed by DateTime. The result is false when the map is
		// missing, when the date has no entry, or when the entry holds any drawable other than the
		// with-data one, such as the fragment's placeholder.
		HashMap<DateTime, Integer> bgMap = (HashMap<DateTime, Integer>)caldroidData.get("_backgroundForDateTimeMap");
		
		//  Check whether the date has the with-data background
		if (bgMap != null && bgMap.get(dateTime) != null) {
			int colorInfo = (int)bgMap.get(dateTime);
			if (colorInfo == R.drawable.calendar_date_cell_day_with_data) {
				hasData = true;
			}
		}
		
		return hasData;
	}

}
