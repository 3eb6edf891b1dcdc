/*
 * Shows each manual-measurement entry as a label/value row in a list. getView builds a
 * SimpleSettingRow, or reuses the recycled one, and fills it from the entry's label and display
 * text, so rows reflect current entry data whenever the adapter is notified.
 */
package hk.com.cynerex.android.projects.andesfit.manualMeasurement;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.manualMeasurement.entry.BaseEntry;
import hk.com.cynerex.android.projects.andesfit.view.row.SimpleSettingRow;

public class ManualMeasureArrayAdapter extends ArrayAdapter<BaseEntry> {

    public ManualMeasureArrayAdapter(Context context) {
        super(context, R.layout.row_simple_setting);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        SimpleSettingRow simpleSettingRow;

        // Recycled views are cast back, so every view this adapter hands out must be a
        // SimpleSettingRow.
        if (row == null) {
            simpleSettingRow = new SimpleSettingRow(getContext());
        } else {
            simpleSettingRow = (SimpleSettingRow) row;
        }

        BaseEntry baseEntry = getItem(position);
        simpleSettingRow.setLabelViewText(baseEntry.getLabel());
        simpleSettingRow.setValueViewText(baseEntry.getItemText());

        return simpleSettingRow;
    }
}
