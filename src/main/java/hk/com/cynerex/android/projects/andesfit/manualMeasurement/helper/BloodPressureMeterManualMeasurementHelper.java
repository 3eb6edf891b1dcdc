/*
 * Drives manual entry for a blood pressure meter. refreshView lays out three whole-number rows,
 * systolic, diastolic and pulse rate, each with one unit, a starting value and a range of 0 to
 * 299, all sharing one number picker dialog. convertFromManualMeasurement finds the rows by their
 * measurement type rather than position and builds a blood pressure request with one measure set
 * per reading, each carrying a single value in that row's unit.
 */
package hk.com.cynerex.android.projects.andesfit.manualMeasurement.helper;

import android.content.res.Resources;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.api.request.MeasureCreateRequest;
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

public class BloodPressureMeterManualMeasurementHelper extends BaseManualMeasurementHelper {
    private static final String TAG = BloodPressureMeterManualMeasurementHelper.class.getSimpleName();

    @Override
    public void refreshView(ManualMeasureArrayAdapter adapter, ImageView iconImageView, TextView titleTextView, Resources res, OptionWheelDialog optionWheelDialog, NumberPickerDialog numberPickerDialog) {
        // Clearing first means repeated calls replace the rows rather than adding more.
        adapter.clear();

        // A decimal count of 0 gives the pattern "%.0f", so 120 shows as "120".
        NumericEntry systolicEntry = new NumericEntry(numberPickerDialog, MeasurementType.SYS, 0);
        // A single unit becomes a one-element array, and the selection is that unit.
        systolicEntry.setAvailableUnits(MeasurementUnit.MMHG);
        // The starting values 120, 80 and 90 are what the rows show before the user edits them.
        systolicEntry.setValue(120f);
        systolicEntry.setLabel(res.getString(R.string.blood_pressure_meter_measure_type_blood_pressure_systolic));
        // Maximum first: the picker allows 0 to 299.
        systolicEntry.setRange(299f, 0f);
        adapter.add(systolicEntry);

        NumericEntry diastolicEntry = new NumericEntry(numberPickerDialog, MeasurementType.DIA, 0);
        diastolicEntry.setAvailableUnits(MeasurementUnit.MMHG);
        diastolicEntry.setValue(80f);
        diastolicEntry.setLabel(res.getString(R.string.blood_pressure_meter_measure_type_blood_pressure_diastolic));
        diastolicEntry.setRange(299f, 0f);
        adapter.add(diastolicEntry);

        // Pulse rate uses a per-minute unit instead of mmHg but the same whole-number format and
        // range.
        NumericEntry pulseRateEntry = new NumericEntry(numberPickerDialog, MeasurementType.PULSE_BLOOD, 0);
        pulseRateEntry.setAvailableUnits(MeasurementUnit.PER_MINUTE);
        pulseRateEntry.setValue(90f);
        pulseRateEntry.setLabel(res.getString(R.string.blood_pressure_meter_measure_type_pulse_rate));
        pulseRateEntry.setRange(299f, 0f);
        adapter.add(pulseRateEntry);

        // Tells the list to redraw with the three new rows.
        adapter.notifyDataSetChanged();

        iconImageView.setImageResource(R.drawable.device_ic_blood_pressure_meter_white);
        titleTextView.setText(R.string.blood_pressure_meter_module_title);
    }

    @Override
    public MeasureCreateRequest.ApiMeasure convertFromManualMeasurement(ManualMeasureArrayAdapter adapter, UserProfile userProfile) {
        int total = adapter.getCount();
        NumericEntry systolicEntry = null;
        NumericEntry diastolicEntry = null;
        NumericEntry pulseRateEntry = null;
        // If two rows share a type, the later one wins; rows of other types, or of any other
        // class, are ignored.
        for (int i = 0; i < total; i++) {
            BaseEntry row = adapter.getItem(i);
            if (row instanceof NumericEntry) {
                NumericEntry thisEntry = ((NumericEntry) row);
                switch (thisEntry.getMeasurementType()) {
                    case SYS:
                        systolicEntry = thisEntry;
                        break;
                    case DIA:
                        diastolicEntry = thisEntry;
                        break;
                    case PULSE_BLOOD:
                        pulseRateEntry = thisEntry;
                        break;
                }
            }
        }

        // Each reading is required; the first one absent is logged and null is returned.
        if (systolicEntry == null) {
            Log.e(TAG, "Insufficient Entry: Systolic");
            return null;
        }

        if (diastolicEntry == null) {
            Log.e(TAG, "Insufficient Entry: Diastolic");
            return null;
        }

        if (pulseRateEntry == null) {
            Log.e(TAG, "Insufficient Entry: Pulse Rate");
            return null;
        }

        // Timestamped with the current time when the conversion runs.
        MeasureCreateRequest.ApiMeasure result = new MeasureCreateRequest.ApiMeasure(new Date(), MeasurementType.BLOOD_PRESSURE.toString());

        MeasureCreateRequest.ApiMeasureSet systolicMeasureSet = new MeasureCreateRequest.ApiMeasureSet(MeasurementType.SYS.toString());
        // The unit comes from the row rather than being fixed, and Locale.US with "%.5f" keeps a
        // dot separator, so 120 becomes "120.00000".
        systolicMeasureSet.addMeasureValue(new MeasureCreateRequest.ApiMeasureValue(systolicEntry.getSelectedUnit().toString(), String.format(Locale.US, "%.5f", systolicEntry.getValue())));
        result.addMeasureSet(systolicMeasureSet);

        MeasureCreateRequest.ApiMeasureSet diastolicMeasureSet = new MeasureCreateRequest.ApiMeasureSet(MeasurementType.DIA.toString());
        diastolicMeasureSet.addMeasureValue(new MeasureCreateRequest.ApiMeasureValue(diastolicEntry.getSelectedUnit().toString(), String.format(Locale.US, "%.5f", diastolicEntry.getValue())));
        result.addMeasureSet(diastolicMeasureSet);

        MeasureCreateRequest.ApiMeasureSet pulseRateMeasureSet = new MeasureCreateRequest.ApiMeasureSet(MeasurementType.PULSE_BLOOD.toString());
        pulseRateMeasureSet.addMeasureValue(new MeasureCreateRequest.ApiMeasureValue(pulseRateEntry.getSelectedUnit().toString(), String.format(Locale.US, "%.5f", pulseRateEntry.getValue())));
        // Sets are added in the order systolic, diastolic, pulse rate.
        result.addMeasureSet(pulseRateMeasureSet);

        return result;
    }
}
