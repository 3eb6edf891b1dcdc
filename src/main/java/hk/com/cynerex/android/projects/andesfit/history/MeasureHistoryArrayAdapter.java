/*
 * Feeds measurement-history rows to a list: getView turns each MeasureHistoryRowData into a
 * MeasureHistoryRow, reusing recycled rows, then picks the reading text size from the item's major
 * measurement type.
 */
package hk.com.cynerex.android.projects.andesfit.history;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.view.row.MeasureHistoryRow;

public class MeasureHistoryArrayAdapter extends ArrayAdapter<MeasureHistoryRowData> {

	public MeasureHistoryArrayAdapter(Context context) {
		// The layout id only satisfies ArrayAdapter, since getView builds rows itself.
		super(context, R.layout.row_measure_history);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MeasureHistoryRow row;
		// The cast assumes recycled views always came from this adapter.
		if (convertView == null)
			row = new MeasureHistoryRow(getContext());
		else
			row = (MeasureHistoryRow) convertView;

		MeasureHistoryRowData data = getItem(position);
		// Both branches below set a size, so a reused row never keeps the previous item's size.
		row.fillData(data);
		
		// blood glucose readings use a smaller font size
		if (data.majorMeasurementType != null && data.majorMeasurementType.equals(MeasurementType.BLOOD_GLUCOSE_METER))
			row.setSmallerReadingTextSize();
		else
			row.setNormalReadingTextSize();

		return row;
	}

}
