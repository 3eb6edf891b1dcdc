/*
 * Builds the manual-entry form for a body-composition scale and converts it into an upload
 * request. refreshView places five numeric rows in the adapter (weight, fat, bone, water, muscle)
 * and presets weight in the user's preferred unit. convertFromManualMeasurement finds the rows
 * again by measurement type and expresses weight in kilograms, pounds and stones. It then derives
 * BMI and BMR from the profile's height, sex and age. The result is one ApiMeasure of type SCALE
 * with seven sets, or null if any of the five rows is missing.
 */
package hk.com.cynerex.android.projects.andesfit.manualMeasurement.helper;

import android.content.res.Resources;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import hk.com.cynerex.android.projects.andesfit.HealthStandard;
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
import hk.com.cynerex.android.projects.andesfit.metric.Metric;
import hk.com.cynerex.android.projects.andesfit.metric.standard.WeightStandard;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.NumberPickerDialog;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.OptionWheelDialog;

import java.util.Date;
import java.util.Locale;

public class WeighingScaleManualMeasurementHelper extends BaseManualMeasurementHelper {
    private static final String TAG = "WeighingScaleManualMeasurementHelper";

    @Override
    public void refreshView(ManualMeasureArrayAdapter adapter, ImageView image, TextView title, Resources resources, OptionWheelDialog optionDialog, NumberPickerDialog pickerDialog) {
        adapter.clear();

        { // measure body weight
            // The weight preset is defined as 70.5 kg and converted for the preferred unit. POUND
            // uses kgToPound, STONE uses kgToStone, and KG or any other unit keeps 70.5 as it is.
            NumericEntry entry = new NumericEntry(pickerDialog, MeasurementType.WEIGHT, 1);
            entry.setAvailableUnits(Metric.WEIGHT_UNITS);

            MeasurementUnit preferredUnit = AuthenticatedUser.getInstance().getPreferredMetricUnit(MeasurementType.WEIGHT);
            float value;
            switch(preferredUnit) {
                case POUND:
                    value = WeightStandard.kgToPound(70.5F);
                    break;
                case STONE:
                    value = WeightStandard.kgToStone(70.5F);
                    break;
                case KG:
                default:
                    value = 70.5F;
                    break;
            }
            entry.setSelectedUnit(preferredUnit);
            entry.setValue(value);
            entry.setLabel(resources.getString(R.string.weighing_scale_measure_type_body_weight));
            // The bound pair 999.9 and 0 is not converted, so the same numbers apply whichever
            // weight unit is selected.
            entry.setRange(999.9F, 0F);
            adapter.add(entry);
        }
        { // measure body fat percentage
            NumericEntry entry = new NumericEntry(pickerDialog, MeasurementType.FAT, 1);
            entry.setAvailableUnits(MeasurementUnit.PERCENTAGE);
            entry.setValue(20.5F);
            entry.setLabel(resources.getString(R.string.weighing_scale_measure_type_body_fat_percentage));
            entry.setRange(100F, 0F);
            adapter.add(entry);
        }
        { // measure bone weight
            // Bone is offered only in KG, and its value is later sent in the selected unit without
            // conversion.
            NumericEntry entry = new NumericEntry(pickerDialog, MeasurementType.BONE, 1);
            entry.setAvailableUnits(MeasurementUnit.KG);
            entry.setValue(20.5F);
            entry.setLabel(resources.getString(R.string.weighing_scale_measure_type_bone_weight));
            entry.setRange(299.9F, 0F);
            adapter.add(entry);
        }
        { // measure water percentage
            // The water and muscle rows are percentages, even though the conversion method holds
            // them in variables named with Weight.
            NumericEntry entry = new NumericEntry(pickerDialog, MeasurementType.WATER, 1);
            entry.setAvailableUnits(MeasurementUnit.PERCENTAGE);
            entry.setValue(10.5F);
            entry.setLabel(resources.getString(R.string.weighing_scale_measure_type_water_percentage));
            entry.setRange(100F, 0F);
            adapter.add(entry);
        }
        { // measure muscle percentage
            NumericEntry entry = new NumericEntry(pickerDialog, MeasurementType.MUSCLE, 1);
            entry.setAvailableUnits(MeasurementUnit.PERCENTAGE);
            entry.setValue(15.5F);
            entry.setLabel(resources.getString(R.string.weighing_scale_measure_type_muscle_percentage));
            entry.setRange(100F, 0F);
            adapter.add(entry);
        }

        // Tell the list view about the five new rows in one go.
        adapter.notifyDataSetChanged();

        image.setImageResource(R.drawable.device_ic_weighing_scale_white);
        title.setText(R.string.weighing_scale_module_title);
    }

    @Override
    public ApiMeasure convertFromManualMeasurement(ManualMeasureArrayAdapter adapter, UserProfile userProfile) {
        // Rows are matched by measurement type, so order does not matter. A later row of the same
        // type replaces an earlier one, and rows of other types or other classes are ignored.
        final int count = adapter.getCount();

        // initialize local variables as placeholder
        NumericEntry bodyWeightEntry = null;
        NumericEntry fatPercentageEntry = null;
        NumericEntry muscleWeightEntry = null;
        NumericEntry waterWeightEntry = null;
        NumericEntry boneWeightEntry = null;

        for(int i=0; i<count; i++) {
            BaseEntry entry = adapter.getItem(i);
            if(entry instanceof NumericEntry) {
                NumericEntry numericEntry = (NumericEntry) entry;
                switch(numericEntry.getMeasurementType()) {
                    case WEIGHT:
                        bodyWeightEntry = numericEntry;
                        break;
                    case FAT:
                        fatPercentageEntry = numericEntry;
                        break;
                    case BONE:
                        boneWeightEntry = numericEntry;
                        break;
                    case WATER:
                        waterWeightEntry = numericEntry;
                        break;
                    case MUSCLE:
                        muscleWeightEntry = numericEntry;
                        break;
                }
            }
        }
        // The checks run in a fixed order and stop at the first missing row, logging it and
        // returning null rather than a partial measure.
        if(bodyWeightEntry == null) {
            Log.e(TAG, "Insufficient Entry: Body Weight");
            return null;
        }
        if(fatPercentageEntry == null) {
            Log.e(TAG, "Insufficient Entry: Fat Ratio");
            return null;
        }
        if(boneWeightEntry == null) {
            Log.e(TAG, "Insufficient Entry: Bone Weight");
            return null;
        }
        if(waterWeightEntry == null) {
            Log.e(TAG, "Insufficient Entry: Water Percentage");
            return null;
        }
        if(muscleWeightEntry == null) {
            Log.e(TAG, "Insufficient Entry: Muscle Percentage");
            return null;
        }

        ApiMeasure apiMeasure = new ApiMeasure(new Date(), MeasurementType.SCALE.toString());
        // bmr is declared outside the weight block because the BMR set is built last, after fat,
        // bone, water and muscle.
        float bodyWeightInKg = 0F;
        float bodyWeightInPound = 0F;
        float bodyWeightInStone = 0F;
        float bmr = 0F;
        { // appending body weight set
            // The entered value is kept exactly for its own unit, and the other units are derived
            // through kilograms. For 154 entered in POUND, kg comes from poundToKG(154) and stone
            // from kgToStone of that kg value, not straight from pounds. KG and any unlisted unit
            // share the first branch.
            switch(bodyWeightEntry.getSelectedUnit()) {
                case KG:
                default:
                    bodyWeightInKg = bodyWeightEntry.getValue();
                    bodyWeightInPound = WeightStandard.kgToPound(bodyWeightInKg);
                    bodyWeightInStone = WeightStandard.kgToStone(bodyWeightInKg);
                    break;
                case POUND:
                    bodyWeightInKg = WeightStandard.poundToKG(bodyWeightEntry.getValue());
                    bodyWeightInPound = bodyWeightEntry.getValue();
                    bodyWeightInStone = WeightStandard.kgToStone(bodyWeightInKg);
                    break;
                case STONE:
                    bodyWeightInKg = WeightStandard.stoneToKG(bodyWeightEntry.getValue());
                    bodyWeightInPound = WeightStandard.kgToPound(bodyWeightInKg);
                    bodyWeightInStone = bodyWeightEntry.getValue();
                    break;
            }
            // userProfile is dereferenced here, so this method needs a non-null profile. Height is
            // in centimetres and is divided by 100 for BMI, so 170 cm becomes 1.7 m, while BMR
            // receives the centimetre value unchanged.
            float height = (float) userProfile.getHeightInCm();
            // BMI and BMR stay 0 when no height is known
            float bmi = userProfile.getHeightInCm() > 0 ? HealthStandard.evaluateBMI(bodyWeightInKg, height / 100) : 0F;
            if(userProfile.getHeightInCm() > 0) {
                // Male profiles use evaluateBMRForMale and every other profile uses
                // evaluateBMRForFemale. Both take weight in kg, height in cm and the profile's
                // age.
                if (userProfile.isMale()) {
                    bmr = HealthStandard.evaluateBMRForMale(bodyWeightInKg, height, userProfile.getAge());
                } else {
                    bmr = HealthStandard.evaluateBMRForFemale(bodyWeightInKg, height, userProfile.getAge());
                }
            }

            // The weight set carries three values, kg, pound and stone, in that order, each
            // formatted to five decimals with a '.' separator.
            ApiMeasureSet apiMeasureSet = new ApiMeasureSet(bodyWeightEntry.getMeasurementType().toString());
            { // appending body weight in full units
                ApiMeasureValue apiMeasureValue = new ApiMeasureValue(
                        MeasurementUnit.KG.toString(),
                        String.format(Locale.US, "%.5f", bodyWeightInKg));
                ApiMeasureValue apiMeasureInPoundValue = new ApiMeasureValue(
                        MeasurementUnit.POUND.toString(),
                        String.format(Locale.US, "%.5f", bodyWeightInPound));
                ApiMeasureValue apiMeasureInStoneValue = new ApiMeasureValue(
                        MeasurementUnit.STONE.toString(),
                        String.format(Locale.US, "%.5f", bodyWeightInStone));
                apiMeasureSet.addMeasureValue(apiMeasureValue);
                apiMeasureSet.addMeasureValue(apiMeasureInPoundValue);
                apiMeasureSet.addMeasureValue(apiMeasureInStoneValue);
            }
            // The weight set is attached before apiMeasureSet is reassigned below for BMI, so
            // reusing the variable does not lose it.
            apiMeasure.addMeasureSet(apiMeasureSet);
            { // appending BMI set
                apiMeasureSet = new ApiMeasureSet(MeasurementType.BMI.toString());
                // BMI is sent in KG_PER_M2 and comes out as "0.00000" when the profile has no
                // positive height.
                ApiMeasureValue apiMeasureValue = new ApiMeasureValue(
                        MeasurementUnit.KG_PER_M2.toString(),
                        String.format(Locale.US, "%.5f", bmi));
                apiMeasureSet.addMeasureValue(apiMeasureValue);
                apiMeasure.addMeasureSet(apiMeasureSet);
            }
        }
        { // appending fat ratio in percentage unit
            // Fat, bone, water and muscle are each sent as a single value in whatever unit their
            // row has selected, with no conversion.
            ApiMeasureSet apiMeasureSet = new ApiMeasureSet(fatPercentageEntry.getMeasurementType().toString());
            { // appending percentage value
                ApiMeasureValue apiMeasureValue = new ApiMeasureValue(
                        fatPercentageEntry.getSelectedUnit().toString(),
                        String.format(Locale.US, "%.5f", fatPercentageEntry.getValue()));
                apiMeasureSet.addMeasureValue(apiMeasureValue);
            }
            apiMeasure.addMeasureSet(apiMeasureSet);
        }
        { // appending bone weight in kilogram unit
            ApiMeasureSet apiMeasureSet = new ApiMeasureSet(boneWeightEntry.getMeasurementType().toString());
            { // appending weight value
                ApiMeasureValue apiMeasureValue = new ApiMeasureValue(
                        boneWeightEntry.getSelectedUnit().toString(),
                        String.format(Locale.US, "%.5f", boneWeightEntry.getValue()));
                apiMeasureSet.addMeasureValue(apiMeasureValue);
            }
            apiMeasure.addMeasureSet(apiMeasureSet);
        }
        { // appending water ratio in percentage unit
            ApiMeasureSet apiMeasureSet = new ApiMeasureSet(waterWeightEntry.getMeasurementType().toString());
            { // appending percentage value
                ApiMeasureValue apiMeasureValue = new ApiMeasureValue(
                        waterWeightEntry.getSelectedUnit().toString(),
                        String.format(Locale.US, "%.5f", waterWeightEntry.getValue()));
                apiMeasureSet.addMeasureValue(apiMeasureValue);
            }
            apiMeasure.addMeasureSet(apiMeasureSet);
        }
        { // appending muscle ratio in percentage unit
            ApiMeasureSet apiMeasureSet = new ApiMeasureSet(muscleWeightEntry.getMeasurementType().toString());
            { // appending percentage value
                ApiMeasureValue apiMeasureValue = new ApiMeasureValue(
                        muscleWeightEntry.getSelectedUnit().toString(),
                        String.format(Locale.US, "%.5f", muscleWeightEntry.getValue()));
                apiMeasureSet.addMeasureValue(apiMeasureValue);
            }
            apiMeasure.addMeasureSet(apiMeasureSet);
        }
        { // appending basal metabolic rate in calories per day unit
            // BMR is sent in CALORIES_PER_DAY, using the value computed in the weight block.
            ApiMeasureSet apiMeasureSet = new ApiMeasureSet(MeasurementType.BMR.toString());
            { // appending calories value
                ApiMeasureValue apiMeasureValue = new ApiMeasureValue(
                        MeasurementUnit.CALORIES_PER_DAY.toString(),
                        String.format(Locale.US, "%.5f", bmr));
                apiMeasureSet.addMeasureValue(apiMeasureValue);
            }
            apiMeasure.addMeasureSet(apiMeasureSet);
        }

        // Sets appear in the order weight, BMI, fat, bone, water, muscle, BMR.
        return apiMeasure;
    }
}
