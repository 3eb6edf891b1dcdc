/*
 * Builds the manual-entry form for a pulse oximeter and turns the filled-in form into an upload
 * request. refreshView fills the adapter with three numeric rows for SpO2, pulse and perfusion
 * index. convertFromManualMeasurement later reads those rows back out of the adapter by their
 * MeasurementType, so both methods must use the same three types. The result is one ApiMeasure of
 * type OXIMETER holding one set per reading, or null when any of the three rows is missing.
 */
package hk.com.cynerex.android.projects.andesfit.manualMeasurement.helper;

import android.content.res.Resources;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.api.request.MeasureCreateRequest.ApiMeasure;
import hk.com.cynerex.android.projects.andesfit.api.request.MeasureCreateRequest.ApiMeasureSet;
import hk.com.cynerex.android.projects.andesfit.api.request.MeasureCreateRequest.ApiMeasureValue;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;
import hk.com.cynerex.android.projects.andesfit.manualMeasurement.ManualMeasureArrayAdapter;
import hk.com.cynerex.android.projects.andesfit.manualMeasurement.entry.BaseEntry;
import hk.com.cynerex.android.projects.andesfit.manualMeasurement.entry.NumericEntry;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.NumberPickerDialog;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.OptionWheelDialog;

import java.util.Date;
import java.util.Locale;

public class OximeterManualMeasurementHelper extends BaseManualMeasurementHelper {
    private static final String TAG = "OximeterManualMeasurementHelper";

    @Override
    public void refreshView(ManualMeasureArrayAdapter adapter, ImageView image, TextView title, Resources resources, OptionWheelDialog optionDialog, NumberPickerDialog pickerDialog) {
        // Clearing first drops whatever rows the adapter already holds, so calling refreshView
        // again does not stack a second copy of the three rows.
        adapter.clear();

        { // Oxygen Saturation Level (SpO2)
            // Preset to 90 and bounded by the pair 100 and 0. convertFromManualMeasurement finds
            // this row again through MeasurementType.SPO2, not through its position in the list.
            NumericEntry entry = new NumericEntry(pickerDialog, MeasurementType.SPO2, 0);
            entry.setAvailableUnits(MeasurementUnit.PERCENTAGE);
            entry.setValue(90);
            entry.setLabel(resources.getString(R.string.oximeter_measure_type_oxygen_saturation_level));
            entry.setRange(100, 0);
            adapter.add(entry);
        }
        { // Pulse Rate (PR)
            NumericEntry entry = new NumericEntry(pickerDialog, MeasurementType.PULSE, 0);
            entry.setAvailableUnits(MeasurementUnit.PER_MINUTE);
            entry.setValue(80);
            entry.setLabel(resources.getString(R.string.oximeter_measure_type_pulse_rate));
            // Pulse takes a wider bound, up to 299 per minute, than the two percentage rows, and
            // starts at 80.
            entry.setRange(299, 0);
            adapter.add(entry);
        }
        { // Perfusion Index (PI)
            NumericEntry entry = new NumericEntry(pickerDialog, MeasurementType.PI, 0);
            entry.setAvailableUnits(MeasurementUnit.PERCENTAGE);
            entry.setValue(10);
            entry.setLabel(resources.getString(R.string.oximeter_measure_type_perfusion_index));
            entry.setRange(100, 0);
            adapter.add(entry);
        }

        // Notify once after all three adds so the list view picks up the complete set of rows.
        adapter.notifyDataSetChanged();

        image.setImageResource(R.drawable.device_ic_oximeter_white);
        title.setText(R.string.oximeter_module_title);
    }

    @Override
    public ApiMeasure convertFromManualMeasurement(ManualMeasureArrayAdapter adapter, UserProfile userProfile) {
        final int count = adapter.getCount();

        // initialize local variables as placeholder
        NumericEntry spo2Entry = null;
        NumericEntry pulseEntry = null;
        NumericEntry piEntry = null;

        // Rows are matched by measurement type, so their order in the adapter does not matter. If
        // two rows share a type, the later one wins because each match overwrites the variable.
        // Rows that are not NumericEntry, or carry another type, are skipped.
        for(int i=0; i<count; i++) {
            BaseEntry entry = adapter.getItem(i);
            if(entry instanceof NumericEntry) {
                NumericEntry numericEntry = (NumericEntry) entry;
                switch(numericEntry.getMeasurementType()) {
                    case SPO2:
                        spo2Entry = numericEntry;
                        break;
                    case PULSE:
                        pulseEntry = numericEntry;
                        break;
                    case PI:
                        piEntry = numericEntry;
                        break;
                }
            }
        }
        // All three readings are required. The first missing one is logged and null is returned
        // instead of a partial measure.
        if(spo2Entry == null) {
            Log.e(TAG, "Insufficient Entry: Oxygen Saturation Level");
            return null;
        }
        if(pulseEntry == null) {
            Log.e(TAG, "Insufficient Entry: Pulse Rate");
            return null;
        }
        if(piEntry == null) {
            Log.e(TAG, "Insufficient Entry: Perfusion Index");
            return null;
        }

        // The timestamp is taken at conversion time, not when the values were picked.
        ApiMeasure apiMeasure = new ApiMeasure(new Date(), MeasurementType.OXIMETER.toString());

        { // appending oxygen saturation level
            ApiMeasureSet apiMeasureSet = new ApiMeasureSet(spo2Entry.getMeasurementType().toString());
            { // appending percentage value
                // Locale.US fixes the decimal separator as '.', whatever the device locale, and
                // %.5f gives five decimals, so a pulse of 80 is sent as "80.00000". The unit
                // string is whichever unit the row has selected.
                ApiMeasureValue apiMeasureValue = new ApiMeasureValue(
                        spo2Entry.getSelectedUnit().toString(),
                        String.format(Locale.US, "%.5f", spo2Entry.getValue()));
                apiMeasureSet.addMeasureValue(apiMeasureValue);
            }
            apiMeasure.addMeasureSet(apiMeasureSet);
        }
        { // appending pulse rate
            ApiMeasureSet apiMeasureSet = new ApiMeasureSet(pulseEntry.getMeasurementType().toString());
            { // appending rate value
                ApiMeasureValue apiMeasureValue = new ApiMeasureValue(
                        pulseEntry.getSelectedUnit().toString(),
                        String.format(Locale.US, "%.5f", pulseEntry.getValue()));
                apiMeasureSet.addMeasureValue(apiMeasureValue);
            }
            apiMeasure.addMeasureSet(apiMeasureSet);
        }
        { // appending perfusion index
            ApiMeasureSet apiMeasureSet = new ApiMeasureSet(piEntry.getMeasurementType().toString());
            { // appending percentage value
                ApiMeasureValue apiMeasureValue = new ApiMeasureValue(
                        piEntry.getSelectedUnit().toString(),
                        String.format(Locale.US, "%.5f", piEntry.getValue()));
                apiMeasureSet.addMeasureValue(apiMeasureValue);
            }
            apiMeasure.addMeasureSet(apiMeasureSet);
        }

        // Sets are in the order SpO2, pulse rate, perfusion index.
        return apiMeasure;
    }
}
