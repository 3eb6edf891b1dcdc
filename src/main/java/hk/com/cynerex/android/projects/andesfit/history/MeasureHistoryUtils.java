/*
 * Builds the display data for one history row from a stored measure, plus a one-line share text
 * built from that same row. makeFromMeasure fills a MeasureHistoryRowData with placeholder
 * readings, records the measure's id, type and creation time, then hands the row to the collector
 * for that measurement type. Each collector fetches the measure's MeasureSets by subtype ordinal
 * through MeasureSetDao and the matching MeasureValue by unit ordinal through MeasureValueDao. It
 * then asks a measurement interpreter for the icon, title, colour and number format, judged by the
 * owner's age and sex. Any icon or title still missing afterwards is filled by calling the
 * interpreter with age 0, male and no value. The DAOs and AuthenticatedUser are reached as shared
 * singletons, and none of the methods keep state between calls.
 */
package hk.com.cynerex.android.projects.andesfit.history;

import android.content.Context;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureSetDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureValueDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.UserProfileDao;
import hk.com.cynerex.android.projects.andesfit.db.model.Measure;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureSet;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureValue;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;
import hk.com.cynerex.android.projects.andesfit.measure.AbstractMeasurementInterpreter;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.measure.type.BloodGlucose;
import hk.com.cynerex.android.projects.andesfit.measure.type.ThermometerTemperatureBody;
import hk.com.cynerex.android.projects.andesfit.metric.AbstractMetricFormatter;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.metric.unit.GenericMetricFormatter;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.util.FormattingUtil;

/**
 * Static helpers only; every method works on the row object passed in or created locally.
 */
public class MeasureHistoryUtils {

    private static final String TAG = "BloodGlucoseMeterMeasureHistoryDetailView";

    /**
     * The measurementType argument is read only when measure is null, because a non-null measure
     * either supplies its own type or returns early. With a null measure the argument must be
     * non-null, since switching on a null enum throws NullPointerException. The row then gets
     * placeholders plus the default icon and titles from the chosen collector.
     */
    public static MeasureHistoryRowData makeFromMeasure(Context context, Measure measure, MeasurementType measurementType){
        MeasureHistoryRowData rowData;
        rowData = new MeasureHistoryRowData();

        // Placeholders go in first so that any reading a collector cannot find still shows the
        // wildcard string in the "absent" colour instead of staying null.
        rowData.reading1ValueTextColor = context.getResources().getColor(R.color.measure_value_status_absent);
        rowData.reading1Value = context.getString(R.string.placeholder_wildcard);
        rowData.reading2ValueTextColor = context.getResources().getColor(R.color.measure_value_status_absent);
        rowData.reading2Value = context.getString(R.string.placeholder_wildcard);

        if ( measure != null ){
            rowData.measureLocalId = measure.getId();
            MeasurementType measurementType1 = measure.getMeasurementType();
            // A stored measure without a type returns here with only its id and the placeholders
            // set. No collector runs, so the icon, titles and showReading2Layout keep their field
            // defaults.
            if ( measurementType1 == null ){
                return rowData;
            }

            rowData.majorMeasurementType = measurementType1;

            // Without a creation time readingDate stays null, and makeShareText then leaves out
            // the bracketed date.
            if (measure.getCreatedAt() != null ){
                FormattingUtil formattingUtil = FormattingUtil.getInstance();
                rowData.readingDate = context.getString(
                        R.string.measure_history_row_measure_datetime_format,
                        formattingUtil.formatDate(measure.getCreatedAt()),
                        formattingUtil.formatTime(measure.getCreatedAt()));
            }

        }

        // Only reached with a null type when measure was null, which lets callers build an empty
        // row for a given device type.
        if ( rowData.majorMeasurementType == null ){
            rowData.majorMeasurementType = measurementType;
        }

        // Each case picks the collector that knows which subtypes and units that device stores.
        // Types outside these five fall to default and leave the row as built above.
        switch ( rowData.majorMeasurementType ){
            case BLOOD_GLUCOSE_METER:
                collectDataFromBloodGlocuseMeter(context, measure, rowData);
                break;
            case BLOOD_PRESSURE:
                collectDataFromBloodPressureMeter(context, measure, rowData);
                break;
            case OXIMETER:
                collectDataFromOximeter(context, measure, rowData);
                break;
            case TEMPERATURE:
                collectDataFromThermometer(context, measure, rowData);
                break;
            case SCALE:
                collectDataFromWeighingScale(context, measure, rowData);
                break;
            default:
                break;
        }

        return rowData;
    }

    /**
     * The text that shares a reading: what its history row shows, its readings with their titles
     * and its date, e.g. "Weight 68.5 kg, BMI 25.2 (12/12/26 8:00 AM)". Null when the measure is
     * no longer stored.
     */
    public static String makeShareText(Context context, int measureLocalId) {
        // The measure is loaded again by local id, so the text reflects what is stored now rather
        // than a row built earlier.
        Measure measure = MeasureDao.getInstance().getById(measureLocalId);
        if ( measure == null ){
            return null;
        }

        // The measure's own type is passed, but makeFromMeasure ignores it anyway because the
        // measure is non-null.
        MeasureHistoryRowData rowData = makeFromMeasure(context, measure, measure.getMeasurementType());
        StringBuilder text = new StringBuilder();
        // String.valueOf turns the formatted value, or the placeholder, into plain text, and trim
        // drops padding the format string may add. For example, title "Weight" and value " 68.5
        // kg" give "Weight 68.5 kg".
        text.append(rowData.reading1Title).append(' ').append(String.valueOf(rowData.reading1Value).trim());
        // The second reading is added only when the collector switched that layout on. The
        // thermometer sets it off, so temperature text has a single reading.
        if ( rowData.showReading2Layout ){
            text.append(", ").append(rowData.reading2Title).append(' ').append(String.valueOf(rowData.reading2Value).trim());
        }
        if ( rowData.readingDate != null ){
            text.append(" (").append(rowData.readingDate).append(')');
        }
        return text.toString();
    }

    /**
     * Fills reading 1 from the glucose subtype and reading 2 from the cholesterol subtype of the
     * same measure. Both are looked up in the user's preferred glucose unit.
     */
    private static void collectDataFromBloodGlocuseMeter(Context context, Measure measure, MeasureHistoryRowData rowData){
        rowData.showReading2Layout = true;

        // Created directly rather than through the factory so that the glucose profile found below
        // can be set on it before it interprets the value.
        BloodGlucose bloodGlucose = new BloodGlucose();
        AbstractMeasurementInterpreter cholesterol = MeasurementType.makeMeasurementInterpreter(MeasurementType
                .CHOLESTEROL);

        if ( measure != null ){
            UserProfile profile = measure.getProfile();
            // The profile is refreshed through UserProfileDao before its age and sex are passed to
            // the interpreters below.
            UserProfileDao.getInstance().refresh(profile);
            // The same preferred unit is used for the cholesterol lookup further down. A value
            // stored only in another unit is not found and its reading keeps the placeholder.
            MeasurementUnit inputMeasurementUnit = AuthenticatedUser.getInstance()
                    .getPreferredMetricUnit(MeasurementType.GLUCOSE);

            MeasureSet glucoseMeasureSet = MeasureSetDao.getInstance().getByMeasureIdAndMeasureSubTypeId(
                    measure.getId(), MeasurementType.GLUCOSE.ordinal());
            // The glucose profile is looked for only when a glucose set exists, since it only
            // affects how the glucose value is judged.
            if ( glucoseMeasureSet != null ){
                MeasureSet glucoseProfileMeasureSet = MeasureSetDao.getInstance().getByMeasureIdAndMeasureSubTypeId(
                        measure.getId(), MeasurementType.GLUCOSE_PROFILE.ordinal());
                if ( glucoseProfileMeasureSet != null ){
                    MeasureValue glucoseProfileMeasureValue = MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(
                            glucoseProfileMeasureSet.getId(), MeasurementUnit.ENUM.ordinal());
                    if ( glucoseProfileMeasureValue != null ){
                        // The raw value is truncated to int, so a stored 2.0 gives POST_MEAL and
                        // 1.0, 0.0 or any other value gives PRE_MEAL. With no profile value,
                        // bloodGlucose keeps whatever profile its constructor set.
                        if ( 2 == (int) glucoseProfileMeasureValue.getRawValue() ){
                            bloodGlucose.setGlucoseProfile(BloodGlucose.GlucoseProfile.POST_MEAL);
                        } else {
                            bloodGlucose.setGlucoseProfile(BloodGlucose.GlucoseProfile.PRE_MEAL);
                        }
                    }
                }

                MeasureValue measureValue = MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(
                        glucoseMeasureSet.getId(), inputMeasurementUnit.ordinal());

                // Icon and title are requested even when measureValue is null, leaving it to the
                // interpreter to choose the no-reading variant for this owner.
                rowData.iconResId = bloodGlucose.getMeasureValueIconResourceId(profile.getAge(), profile.isMale(),
                        measureValue);
                rowData.reading1Title = context.getString(bloodGlucose.getMeasureValueTextualDescriptionStringResourceId(
                        profile.getAge(), profile.isMale(), measureValue));
                // Colour and number are set only for a real value; otherwise the absent colour and
                // wildcard from makeFromMeasure remain.
                if ( measureValue != null ){
                    rowData.reading1ValueTextColor = context.getResources().getColor(
                            bloodGlucose.getMeasureValueColorResourceId(profile.getAge(), profile.isMale(), measureValue));

                    AbstractMetricFormatter abstractMetricFormatter = MeasurementUnit.makeMetricFormatter(
                            measureValue.getMeasurementUnit());
                    // Glucose and cholesterol values are formatted with a relative size of 1.75.
                    // The other collectors keep the formatter's own setting.
                    abstractMetricFormatter.setMeasureValueRelativeSize(1.75f);
                    // The interpreter's format string resource is filled with the raw number
                    // first, and the unit's formatter then styles that text.
                    rowData.reading1Value = abstractMetricFormatter.format(context.getString(
                            bloodGlucose.getRawMetricValueFormatStringResId(), measureValue.getRawValue()));
                }

            }

            MeasureSet choleterolMeasureSet = MeasureSetDao.getInstance().getByMeasureIdAndMeasureSubTypeId(
                    measure.getId(), MeasurementType.CHOLESTEROL.ordinal());
            // Cholesterol is looked up whether or not a glucose set was found, so either reading
            // can appear alone.
            if ( choleterolMeasureSet != null ){
                MeasureValue measureValue = MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(
                        choleterolMeasureSet.getId(), inputMeasurementUnit.ordinal());

                // This overwrites the glucose icon, so when both subtypes are stored the row shows
                // the cholesterol icon.
                rowData.iconResId = cholesterol.getMeasureValueIconResourceId(profile.getAge(), profile.isMale(),
                        measureValue);
                rowData.reading2Title = context.getString(cholesterol.getMeasureValueTextualDescriptionStringResourceId(
                        profile.getAge(), profile.isMale(), measureValue));
                if ( measureValue != null ){
                    rowData.reading2ValueTextColor = context.getResources().getColor(
                            cholesterol.getMeasureValueColorResourceId(profile.getAge(), profile.isMale(), measureValue));

                    AbstractMetricFormatter abstractMetricFormatter = MeasurementUnit.makeMetricFormatter(
                            measureValue.getMeasurementUnit());
                    abstractMetricFormatter.setMeasureValueRelativeSize(1.75f);
                    rowData.reading2Value = abstractMetricFormatter.format(context.getString(
                            cholesterol.getRawMetricValueFormatStringResId(), measureValue.getRawValue()));
                }

            }
        }

        // Zero or below means no collector step set an icon. The fallback asks for the icon of an
        // absent reading with age 0 and male, which only serve as neutral inputs.
        if ( rowData.iconResId <= 0 ){
            rowData.iconResId = bloodGlucose.getMeasureValueIconResourceId(0, true, null);
        }

        // Titles stay null only when the matching set was missing, and a title is always needed
        // for the row and the share text.
        if ( rowData.reading1Title == null ){
            rowData.reading1Title = context.getString(bloodGlucose.getMeasureValueTextualDescriptionStringResourceId(
                    0, true, null));
        }

        if ( rowData.reading2Title == null ){
            rowData.reading2Title = context.getString(cholesterol.getMeasureValueTextualDescriptionStringResourceId(
                    0, true, null));
        }

    }

    /**
     * Fills reading 1 with systolic and reading 2 with diastolic pressure. Both are always read in
     * mmHg, whatever unit the user prefers, so a value stored only in another unit shows the
     * placeholder.
     */
    private static void collectDataFromBloodPressureMeter(Context context, Measure measure, MeasureHistoryRowData rowData){
        rowData.showReading2Layout = true;

        AbstractMeasurementInterpreter systolicInterpreter = MeasurementType.makeMeasurementInterpreter(MeasurementType.SYS);
        AbstractMeasurementInterpreter diastolicInterpreter = MeasurementType.makeMeasurementInterpreter(MeasurementType.DIA);

        if ( measure != null) {

            UserProfile profile = measure.getProfile();

            // Refreshed before age and sex are used by both interpreters below.
            UserProfileDao.getInstance().refresh(profile);

            MeasureSet systolicBloodPressureMeasureSet = MeasureSetDao.getInstance().getByMeasureIdAndMeasureSubTypeId(
                    measure.getId(), MeasurementType.SYS.ordinal());
            if ( systolicBloodPressureMeasureSet != null) {
                MeasureValue measureValue = MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(
                        systolicBloodPressureMeasureSet.getId(), MeasurementUnit.MMHG.ordinal());

                // Only the systolic reading sets the icon; the diastolic block leaves it
                // untouched.
                rowData.iconResId = systolicInterpreter.getMeasureValueIconResourceId(profile.getAge(),
                        profile.isMale(), measureValue);
                rowData.reading1Title = context.getString(systolicInterpreter.getMeasureValueTextualDescriptionStringResourceId(
                        profile.getAge(), profile.isMale(), measureValue));
                if (measureValue != null) {
                    rowData.reading1ValueTextColor = context.getResources().getColor(systolicInterpreter.getMeasureValueColorResourceId(
                            profile.getAge(), profile.isMale(), measureValue));

                    // Unlike the glucose collector, the formatter keeps its default relative size
                    // here.
                    rowData.reading1Value = MeasurementUnit.makeMetricFormatter(measureValue.getMeasurementUnit()).format(
                            context.getString(systolicInterpreter.getRawMetricValueFormatStringResId(), measureValue.getRawValue()));
                }
            }

            MeasureSet measureSet = MeasureSetDao.getInstance().getByMeasureIdAndMeasureSubTypeId(
                    measure.getId(), MeasurementType.DIA.ordinal());
            // Diastolic is read independently of systolic, so a measure with only one of them
            // still fills that reading.
            if ( measureSet != null) {
                MeasureValue measureValue = MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(measureSet.getId(),
                        MeasurementUnit.MMHG.ordinal());

                rowData.reading2Title = context.getString(diastolicInterpreter.getMeasureValueTextualDescriptionStringResourceId(
                        profile.getAge(), profile.isMale(), measureValue));
                if (measureValue != null) {
                    rowData.reading2ValueTextColor = context.getResources().getColor(diastolicInterpreter.getMeasureValueColorResourceId(
                            profile.getAge(), profile.isMale(), measureValue));

                    rowData.reading2Value = MeasurementUnit.makeMetricFormatter(measureValue.getMeasurementUnit()).format(
                            context.getString(diastolicInterpreter.getRawMetricValueFormatStringResId(), measureValue.getRawValue()));
                }
            }
        }

        // Same fallbacks as the other collectors: an absent-reading icon and titles, judged with
        // age 0, male and no value.
        if ( rowData.iconResId <= 0 ){
            rowData.iconResId = systolicInterpreter.getMeasureValueIconResourceId(0, true, null);
        }

        if ( rowData.reading1Title == null ){
            rowData.reading1Title = context.getString(systolicInterpreter.getMeasureValueTextualDescriptionStringResourceId(
                    0, true, null));
        }

        if ( rowData.reading2Title == null ){
            rowData.reading2Title = context.getString(diastolicInterpreter.getMeasureValueTextualDescriptionStringResourceId(
                    0, true, null));
        }
    }

    /**
     * Fills reading 1 with oxygen saturation read in percent and reading 2 with pulse read per
     * minute. Both units are fixed, not taken from user preferences.
     */
    private static void collectDataFromOximeter(Context context, Measure measure, MeasureHistoryRowData rowData){
        rowData.showReading2Layout = true;

        AbstractMeasurementInterpreter interpreter = MeasurementType.makeMeasurementInterpreter(MeasurementType.SPO2);
        AbstractMeasurementInterpreter pulseInterpreter = MeasurementType.makeMeasurementInterpreter(MeasurementType.PULSE);

        if ( measure != null){
            UserProfile profile = measure.getProfile();
            UserProfileDao.getInstance().refresh(profile);

            MeasureSet spo2MeasureSet = MeasureSetDao.getInstance().getByMeasureIdAndMeasureSubTypeId(
                    measure.getId(), MeasurementType.SPO2.ordinal());

            if (spo2MeasureSet != null ){

                MeasureValue measureValue = MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(
                        spo2MeasureSet.getId(), MeasurementUnit.PERCENTAGE.ordinal());

                // The icon follows the SpO2 reading only; pulse never changes it.
                rowData.iconResId = interpreter.getMeasureValueIconResourceId(profile.getAge(),
                        profile.isMale(), measureValue);
                rowData.reading1Title = context.getString(interpreter.getMeasureValueTextualDescriptionStringResourceId(
                        profile.getAge(), profile.isMale(), measureValue));
                if ( measureValue != null ){
                    rowData.reading1ValueTextColor = context.getResources().getColor(
                            interpreter.getMeasureValueColorResourceId(profile.getAge(), profile.isMale(), measureValue));

                    rowData.reading1Value = MeasurementUnit.makeMetricFormatter(measureValue.getMeasurementUnit()).format(
                            context.getString(interpreter.getRawMetricValueFormatStringResId(), measureValue.getRawValue()));
                }
            }

            MeasureSet pulseMeasureSet = MeasureSetDao.getInstance().getByMeasureIdAndMeasureSubTypeId(
                    measure.getId(), MeasurementType.PULSE.ordinal());

            // Pulse is handled even when no SpO2 set exists, and the fallbacks below fill
            // whichever title is still missing.
            if (pulseMeasureSet != null ){

                MeasureValue measureValue = MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(
                        pulseMeasureSet.getId(), MeasurementUnit.PER_MINUTE.ordinal());

                rowData.reading2Title = context.getString(pulseInterpreter.getMeasureValueTextualDescriptionStringResourceId(
                        profile.getAge(), profile.isMale(), measureValue));
                if ( measureValue != null ){
                    rowData.reading2ValueTextColor = context.getResources().getColor(
                            pulseInterpreter.getMeasureValueColorResourceId(profile.getAge(), profile.isMale(), measureValue));

                    rowData.reading2Value = MeasurementUnit.makeMetricFormatter(measureValue.getMeasurementUnit()).format(
                            context.getString(pulseInterpreter.getRawMetricValueFormatStringResId(), measureValue.getRawValue()));
                }
            }
        }

        // Interpreters are created before the null check so the fallbacks still work when measure
        // is null.
        if ( rowData.iconResId <= 0 ){
            rowData.iconResId = interpreter.getMeasureValueIconResourceId(0, true, null);
        }

        if ( rowData.reading1Title == null ){
            rowData.reading1Title = context.getString(interpreter.getMeasureValueTextualDescriptionStringResourceId(
                    0, true, null));
        }

        if ( rowData.reading2Title == null ){
            rowData.reading2Title = context.getString(pulseInterpreter.getMeasureValueTextualDescriptionStringResourceId(
                    0, true, null));
        }

    }

    /**
     * Shows one reading, so the second layout is switched off and only reading 1 is filled.
     */
    private static void collectDataFromThermometer(Context context, Measure measure, MeasureHistoryRowData rowData){
        rowData.showReading2Layout = false;
        if ( measure != null ){

            UserProfile profile = measure.getProfile();
            UserProfileDao.getInstance().refresh(profile);

            // Takes the measure's first set whatever its subtype. The interpreter is then chosen
            // from that set's subtype, so each temperature subtype is judged by its own rules.
            MeasureSet measureSet = MeasureSetDao.getInstance().getFirstByMeasureId(measure.getId());
            if ( measureSet != null ){
                // The value is read in the user's preferred temperature unit; a value stored only
                // in another unit leaves the placeholder.
                MeasurementUnit measurementUnit = AuthenticatedUser.getInstance().getPreferredMetricUnit(
                        MeasurementType.TEMPERATURE);
                MeasureValue measureValue = MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(
                        measureSet.getId(), measurementUnit.ordinal());

                AbstractMeasurementInterpreter interpreter = MeasurementType.makeMeasurementInterpreter(measureSet.getMeasurementSubType());

                // Here the title is set before the icon, but both come from the same interpreter
                // and inputs, so the order has no effect.
                rowData.reading1Title = context.getString(interpreter.getMeasureValueTextualDescriptionStringResourceId(
                        measure.getProfile().getAge(), measure.getProfile().isMale(), measureValue));
                rowData.iconResId = interpreter.getMeasureValueIconResourceId(measure.getProfile().getAge(),
                        measure.getProfile().isMale(), measureValue);

                if (measureValue != null ){

                    rowData.reading1ValueTextColor = context.getResources().getColor(
                            interpreter.getMeasureValueColorResourceId(profile.getAge(), profile.isMale(), measureValue));

                    rowData.reading1Value = MeasurementUnit.makeMetricFormatter(measureValue.getMeasurementUnit()).format(
                            context.getString(interpreter.getRawMetricValueFormatStringResId(), measureValue.getRawValue()));
                }
            }
        }

        // Fallbacks use the body-temperature interpreter, since with no set found there is no
        // subtype to choose from.
        AbstractMeasurementInterpreter interpreter = new ThermometerTemperatureBody();
        if ( rowData.iconResId <= 0 ){
            rowData.iconResId = interpreter.getMeasureValueIconResourceId(0, true, null);
        }

        if ( rowData.reading1Title == null ){
            rowData.reading1Title = context.getString(interpreter.getMeasureValueTextualDescriptionStringResourceId(
                    0, true, null));
        }
    }

    /**
     * Fills reading 1 with weight in the user's preferred weight unit and reading 2 with BMI read
     * in kg per square metre.
     */
    private static void collectDataFromWeighingScale(Context context, Measure measure, MeasureHistoryRowData rowData){
        rowData.showReading2Layout = true;

        AbstractMeasurementInterpreter weightInterpreter = MeasurementType.makeMeasurementInterpreter(MeasurementType.WEIGHT);
        AbstractMeasurementInterpreter bmiInterpreter = MeasurementType.makeMeasurementInterpreter(MeasurementType.BMI);

        if ( measure != null ){

            UserProfile profile = measure.getProfile();
            UserProfileDao.getInstance().refresh(profile);

            MeasurementUnit inputMeasurementUnit = AuthenticatedUser.getInstance().getPreferredMetricUnit(
                    MeasurementType.WEIGHT);

            MeasureSet weightMeasureSet = MeasureSetDao.getInstance().getByMeasureIdAndMeasureSubTypeId(
                    measure.getId(), MeasurementType.WEIGHT.ordinal());

            if ( weightMeasureSet != null ){
                MeasureValue measureValue = MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(
                        weightMeasureSet.getId(), inputMeasurementUnit.ordinal());

                // The icon follows weight only; the BMI block never sets it.
                rowData.iconResId = weightInterpreter.getMeasureValueIconResourceId(profile.getAge(),
                        profile.isMale(), measureValue);
                rowData.reading1Title = context.getString(weightInterpreter.getMeasureValueTextualDescriptionStringResourceId(
                        profile.getAge(), profile.isMale(), measureValue));
                if ( measureValue != null ){
                    rowData.reading1ValueTextColor = context.getResources().getColor(
                            weightInterpreter.getMeasureValueColorResourceId(profile.getAge(), profile.isMale(), measureValue));

                    rowData.reading1Value = MeasurementUnit.makeMetricFormatter(measureValue.getMeasurementUnit()).format(
                            context.getString(weightInterpreter.getRawMetricValueFormatStringResId(), measureValue.getRawValue()));
                }
            }

            MeasureSet bmiMeasureSet = MeasureSetDao.getInstance().getByMeasureIdAndMeasureSubTypeId(
                    measure.getId(), MeasurementType.BMI.ordinal());

            // BMI is looked up even without a weight set, so a measure holding only BMI still
            // fills reading 2.
            if ( bmiMeasureSet != null ){
                MeasureValue measureValue = MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(
                        bmiMeasureSet.getId(), MeasurementUnit.KG_PER_M2.ordinal());

                rowData.reading2Title = context.getString(bmiInterpreter.getMeasureValueTextualDescriptionStringResourceId(
                        profile.getAge(), profile.isMale(), measureValue));
                if ( measureValue != null ){
                    rowData.reading2ValueTextColor = context.getResources().getColor(
                            bmiInterpreter.getMeasureValueColorResourceId(profile.getAge(), profile.isMale(), measureValue));

                    // BMI is styled by GenericMetricFormatter instead of a formatter made from the
                    // value's unit, unlike every other reading here.
                    rowData.reading2Value = new GenericMetricFormatter().format(
                            context.getString(bmiInterpreter.getRawMetricValueFormatStringResId(), measureValue.getRawValue()));
                }
            }
        }

        // Same fallbacks as the other collectors, using the weight interpreter for the icon and
        // each interpreter for its own title.
        if ( rowData.iconResId <= 0 ){
            rowData.iconResId = weightInterpreter.getMeasureValueIconResourceId(0, true, null);
        }

        if ( rowData.reading1Title == null ){
            rowData.reading1Title = context.getString(weightInterpreter.getMeasureValueTextualDescriptionStringResourceId(
                    0, true, null));
        }

        if ( rowData.reading2Title == null ){
            rowData.reading2Title = context.getString(bmiInterpreter.getMeasureValueTextualDescriptionStringResourceId(
                    0, true, null));
        }

    }

    private static void makeFromMeasuringTape(Context context, Measure measure, MeasureHistoryRowData rowData){
    }

}
