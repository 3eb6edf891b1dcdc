/*
 * Restyles the weekday header cells of a Caldroid calendar: each cell view built by the library's
 * WeekdayArrayAdapter gets the app's regular typeface and the library's shared text color.
 */
package hk.com.cynerex.android.projects.andesfit.calendar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.roomorama.caldroid.WeekdayArrayAdapter;

import hk.com.cynerex.android.projects.andesfit.util.FontUtil;

import java.util.List;

/**
 * Weekday names above the calendar grid, in the app's regular font and the shared
 * WeekdayArrayAdapter.textColor.
 */
public class ThemedWeekdayArrayAdapter extends WeekdayArrayAdapter {
	private static final String TAG = ThemedWeekdayArrayAdapter.class.getSimpleName();

	public ThemedWeekdayArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast relies on the parent adapter building a TextView for each cell; recycled views
		// come back through convertView and are restyled on every call.
		TextView textView = (TextView) super.getView(position, convertView, parent);
		textView.setTypeface(FontUtil.getRegularTypeFace());
		textView.setTextColor(WeekdayArrayAdapter.textColor);
		return textView;
	}
}
