/*
 * Drives manual entry for a blood glucose meter that records pre-meal glucose, post-meal glucose
 * or cholesterol. refreshView lays out two rows, a type choice at position 0 and a numeric value
 * at position 1, and resets the remembered type to pre-meal. When the choice changes,
 * onMeasureTypeSelected reconfigures the value row only if the reading moves between glucose and
 * cholesterol, using selectedMeasureTypeIndex as the previous type. convertFromManualMeasurement
 * finds both rows, expresses the number in both mmol/L and mg/dL and builds the request, adding a
 * glucose profile set for the two glucose types.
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
import hk.com.cynerex.android.projects.andesfit.manualMeasurement.entry.FiniteOptionEntry;
import hk.com.cynerex.android.projects.andesfit.manualMeasurement.entry.NumericEntry;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.metric.Metric;
import hk.com.cynerex.android.projects.andesfit.metric.standard.BloodCholesterolStandard;
import hk.com.cynerex.android.projects.andesfit.metric.standard.BloodGlucoseStandard;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.NumberPickerDialog;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.OptionWheelDialog;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BloodGlucoseMeterManualMeasurementHelper extends BaseManualMeasurementHelper {
    private static final String TAG = BloodGlucoseMeterManualMeasurementHelper.class.getSimpleName();

    /**
     * These indices match the order of the option strings added in refreshView; changing that
     * order breaks the glucose and cholesterol checks.
     */
    private static final int MEASURE_TYPE_INDEX_GLUCOSE_PRE_MEAL = 0;
    private static final int MEASURE_TYPE_INDEX_GLUCOSE_POST_MEAL = 1;
    private static final int MEASURE_TYPE_INDEX_CHOLESTEROL = 2;

    /**
     * Remembers the type the value row is currently set up for, so a new selection can be compared
     * against it.
     */
    private int selectedMeasureTypeIndex = MEASURE_TYPE_INDEX_GLUCOSE_PRE_MEAL;

    @Override
    public void refreshView(ManualMeasureArrayAdapter adapter, ImageView iconImageView, TextView titleTextView, Resources res, OptionWheelDialog optionWheelDialog, NumberPickerDialog numberPickerDialog) {
        adapter.clear();
        // Reset together with the rows, since a fresh FiniteOptionEntry starts at index 0, which
        // is pre-meal.
        selectedMeasureTypeIndex = MEASURE_TYPE_INDEX_GLUCOSE_PRE_MEAL;

        List<String> measureTypeList = new ArrayList<String>();
        measureTypeList.add(res.getString(R.string.blood_glucose_meter_manual_measurement_type_option_glucose_pre_meal));
        measureTypeList.add(res.getString(R.string.blood_glucose_meter_manual_measurement_type_option_glucose_post_meal));
        measureTypeList.add(res.getString(R.string.blood_glucose_meter_manual_measurement_type_option_cholesterol));

        FiniteOptionEntry measureTypeEntry = new FiniteOptionEntry(optionWheelDialog);
        measureTypeEntry.setLabel(res.getString(R.string.blood_glucose_meter_manual_measurement_label_type));
        measureTypeEntry.setOptionList(measureTypeList);
        adapter.add(measureTypeEntry);

        // The decimal count given here also sets the display pattern, "%.1f".
        NumericEntry valueEntry = new NumericEntry(numberPickerDialog, MeasurementType.GLUCOSE, 1);
        // Passing true also picks the user's preferred unit and a default value.
        adjustGlucoseNumericEntry(res, valueEntry, true);
        adapter.add(valueEntry);

        adapter.notifyDataSetChanged();

        iconImageView.setImageResource(R.drawable.device_ic_blood_glucose_meter_white);
        titleTextView.setText(R.string.blood_glucose_meter_module_title);
    }

    private void adjustGlucoseNumericEntry(Resources res, NumericEntry valueEntry, boolean withAdjustedValue) {
        valueEntry.setMeasurementType(MeasurementType.GLUCOSE);
        valueEntry.setDecimalPlaceCount(1);
        // This resets the unit selection to the first unit, so setSelectedUnit below must come
        // after it.
        valueEntry.setAvailableUnits(Metric.BLOOD_SUBSTANCE_CONCENTRATION_UNITS);
        valueEntry.setLabel(res.getString(R.string.blood_glucose_meter_measurement_label_glucose));
        // Glucose may be entered from 0 to 699.9, maximum first.
        valueEntry.setRange(699.9f, 0f);
        if (withAdjustedValue) {
            MeasurementUnit preferredMetricUnit = AuthenticatedUser.getInstance().getPreferredMetricUnit(MeasurementType.GLUCOSE);
            // The default of 100 is in mg/dL; when the user prefers mmol/L it goes through the
            // glucose conversion so the same level is shown in that unit.
            float defaultValue = 100f;
            switch (preferredMetricUnit) {
                case MMOL_PER_L:
                    defaultValue = BloodGlucoseStandard.mgPerDLToMmolPerL(defaultValue);
                    break;
                case MG_PER_DL:
                // Any other unit keeps 100 as is; if that unit is not among the available ones,
                // setSelectedUnit falls back to the first unit.
                default:
                    break;
            }
            valueEntry.setSelectedUnit(preferredMetricUnit);
            valueEntry.setValue(defaultValue);
        }
    }

    /**
     * Mirrors the glucose setup but with the cholesterol type and label, a range of 0 to 499.9,
     * and the cholesterol conversion for the mmol/L default.
     */
    private void adjustCholesterolNumericEntry(Resources res, NumericEntry valueEntry, boolean withAdjustedValue) {
        valueEntry.setMeasurementType(MeasurementType.CHOLESTEROL);
        valueEntry.setDecimalPlaceCount(1);
        valueEntry.setAvailableUnits(Metric.BLOOD_SUBSTANCE_CONCENTRATION_UNITS);
        valueEntry.setLabel(res.getString(R.string.blood_glucose_meter_measurement_label_cholesterol));
        valueEntry.setRange(499.9f, 0f);
        if (withAdjustedValue) {
            MeasurementUnit preferredMetricUnit = AuthenticatedUser.getInstance().getPreferredMetricUnit(MeasurementType.CHOLESTEROL);
            float defaultValue = 100f;
            switch (preferredMetricUnit) {
                case MMOL_PER_L:
                    defaultValue = BloodCholesterolStandard.mgPerDLToMmolPerL(defaultValue);
                    break;
                case MG_PER_DL:
                default:
                    break;
            }
            valueEntry.setSelectedUnit(preferredMetricUnit);
            valueEntry.setValue(defaultValue);
        }
    }

    /**
     * Expects the type entry's selected index to be updated already and compares it with
     * selectedMeasureTypeIndex. Moving between pre-meal and post-meal leaves the value row
     * untouched. Crossing to or from cholesterol reconfigures the row without a new default, so
     * the number stays as typed and, because setAvailableUnits runs, the unit returns to the first
     * available one.
     */
    public void onMeasureTypeSelected(Resources res, ManualMeasureArrayAdapter adapter) {
        // Only the exact two-row layout from refreshView is handled; any other row count returns
        // without even a redraw.
        if (adapter.getCount() != 2) {
            return;
        }

        BaseEntry measureTypeRow = adapter.getItem(0);
        BaseEntry valueRow = adapter.getItem(1);

        if (measureTypeRow instanceof FiniteOptionEntry && valueRow instanceof NumericEntry) {
            FiniteOptionEntry measureTypeEntry = (FiniteOptionEntry) measureTypeRow;
            NumericEntry valueEntry = (NumericEntry) valueRow;

            // Pre-meal and post-meal both count as glucose; only index 2 means cholesterol.
            boolean pastGlucose = (selectedMeasureTypeIndex != MEASURE_TYPE_INDEX_CHOLESTEROL);
            boolean nowGlucose = (measureTypeEntry.getSelectedIndex() != MEASURE_TYPE_INDEX_CHOLESTEROL);

            int newIndex = measureTypeEntry.getSelectedIndex();

            if (pastGlucose) {
                if (!nowGlucose) {
                    adjustCholesterolNumericEntry(res, valueEntry, false);
                }
            } else {
                if (nowGlucose) {
                    adjustGlucoseNumericEntry(res, valueEntry, false);
                }
            }

            // Stored even when no reconfiguration was needed, such as pre-meal to post-meal, so
            // the next comparison starts from the latest choice.
            selectedMeasureTypeIndex = newIndex;
        }

        // Redraws the list so the value row shows its new label and unit.
        adapter.notifyDataSetChanged();
    }

    @Override
    public MeasureCreateRequest.ApiMeasure convertFromManualMeasurement(ManualMeasureArrayAdapter adapter, UserProfile userProfile) {
        int total = adapter.getCount();
        NumericEntry valueEntry = null;
        FiniteOptionEntry measureTypeEntry = null;
        // Rows are found by class rather than position; a second row of either kind throws, and
        // rows of other kinds are skipped.
        for (int i = 0; i < total; i++) {
            BaseEntry row = adapter.getItem(i);
            if (row instanceof NumericEntry) {
                NumericEntry thisEntry = ((NumericEntry) row);
                if (valueEntry != null) {
                    throw new InvalidParameterException(String.format("Only one %s is allowed.", NumericEntry.class.getSimpleName()));
                } else {
                    valueEntry = thisEntry;
                }
            } else if (row instanceof FiniteOptionEntry) {
                FiniteOptionEntry thisEntry = ((FiniteOptionEntry) row);
                if (measureTypeEntry != null) {
                    throw new InvalidParameterException(String.format("Only one %s is allowed.", FiniteOptionEntry.class.getSimpleName()));
                } else {
                    measureTypeEntry = thisEntry;
                }
            }
        }

        // A row absent from the adapter is logged and gives null instead of a request.
        if (measureTypeEntry == null) {
            Log.e(TAG, "Insufficient Entry: Measure Type");
            return null;
        }

        if (valueEntry == null) {
            Log.e(TAG, "Insufficient Entry: Numeric Value");
            return null;
        }

        // The measure is stamped with the current time, not a time entered by the user.
        MeasureCreateRequest.ApiMeasure result = new MeasureCreateRequest.ApiMeasure(new Date(), MeasurementType.BLOOD_GLUCOSE_METER.toString());
        MeasureCreateRequest.ApiMeasureSet mainMeasureSet;
        MeasureCreateRequest.ApiMeasureSet secondaryMeasureSet = null;
        // Both glucose types produce a GLUCOSE set plus a GLUCOSE_PROFILE set; cholesterol
        // produces only its main set.
        if (measureTypeEntry.getSelectedIndex() != MEASURE_TYPE_INDEX_CHOLESTEROL) {
            mainMeasureSet = new MeasureCreateRequest.ApiMeasureSet(MeasurementType.GLUCOSE.toString());
            secondaryMeasureSet = new MeasureCreateRequest.ApiMeasureSet(MeasurementType.GLUCOSE_PROFILE.toString());
            // Glucose profile value: 2 = post-meal, 1 = pre-meal
            secondaryMeasureSet.addMeasureValue(measureTypeEntry.getSelectedIndex() == MEASURE_TYPE_INDEX_GLUCOSE_POST_MEAL ?
                    new MeasureCreateRequest.ApiMeasureValue(MeasurementUnit.ENUM.toString(), String.valueOf(2)) :
                    new MeasureCreateRequest.ApiMeasureValue(MeasurementUnit.ENUM.toString(), String.valueOf(1)));
        } else {
            mainMeasureSet = new MeasureCreateRequest.ApiMeasureSet(MeasurementType.CHOLESTEROL.toString());
        }

        float mmolPerLValue;
        float mgPerDLValue;

        // The number is kept as typed in its own unit and converted into the other one, with the
        // glucose or cholesterol conversion to match the chosen type; any unit other than mmol/L
        // is treated as mg/dL.
        switch (valueEntry.getSelectedUnit()) {
            case MMOL_PER_L:
                mmolPerLValue = valueEntry.getValue();
                if (measureTypeEntry.getSelectedIndex() != MEASURE_TYPE_INDEX_CHOLESTEROL) {
                    mgPerDLValue = BloodGlucoseStandard.mmolPerLToMgPerDL(valueEntry.getValue());
                } else {
                    mgPerDLValue = BloodCholesterolStandard.mmolPerLToMgPerDL(valueEntry.getValue());
                }
                break;
            case MG_PER_DL:
            default:
                if (measureTypeEntry.getSelectedIndex() != MEASURE_TYPE_INDEX_CHOLESTEROL) {
                    mmolPerLValue = BloodGlucoseStandard.mgPerDLToMmolPerL(valueEntry.getValue());
                } else {
                    mmolPerLValue = BloodCholesterolStandard.mgPerDLToMmolPerL(valueEntry.getValue());
                }
                mgPerDLValue = valueEntry.getValue();
                break;
        }

        // Locale.US keeps a dot as the decimal separator whatever the device locale; for example
        // 5.5 becomes "5.50000".
        MeasureCreateRequest.ApiMeasureValue mmolPerLMeasureValue = new MeasureCreateRequest.ApiMeasureValue(MeasurementUnit.MMOL_PER_L.toString(), String.format(Locale.US, "%.5f", mmolPerLValue));
        MeasureCreateRequest.ApiMeasureValue mgPerDLMeasureValue = new MeasureCreateRequest.ApiMeasureValue(MeasurementUnit.MG_PER_DL.toString(), String.format(Locale.US, "%.5f", mgPerDLValue));

        // Each main set carries both units, mmol/L first.
        mainMeasureSet.addMeasureValue(mmolPerLMeasureValue);
        mainMeasureSet.addMeasureValue(mgPerDLMeasureValue);

        result.addMeasureSet(mainMeasureSet);
        // The profile set follows the main set and is absent for cholesterol.
        if (secondaryMeasureSet != null) {
            result.addMeasureSet(secondaryMeasureSet);
        }

        return result;
    }
}
