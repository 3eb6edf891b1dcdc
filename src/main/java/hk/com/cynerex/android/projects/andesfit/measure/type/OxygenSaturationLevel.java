/*
 * Maps a blood-oxygen reading to a health status, and then to the colour, icon and meter resources
 * that display it. translateHealthStatus is the one place where a raw value is classified. The two
 * icon methods call it with the measure value's unit and raw value and pick a drawable for each
 * status, while the colour method turns a status into a colour resource. getMeterParam builds a
 * three-segment meter from fixed numbers, reuses the colour method so the segments match the
 * status colours, and caches the result per unit in meterParamMap. Age, sex and unit never affect
 * the classification.
 */
package hk.com.cynerex.android.projects.andesfit.measure.type;

import android.content.res.Resources;

import hk.com.cynerex.android.projects.andesfit.HealthStandard;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureValue;
import hk.com.cynerex.android.projects.andesfit.measure.AbstractMeasurementInterpreter;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.util.MathUtils;
import hk.com.cynerex.android.projects.andesfit.view.ReadingMeter.MeterParam;
import hk.com.cynerex.android.projects.andesfit.view.ReadingMeter.MeterSegment;

import java.util.HashMap;
import java.util.Map;

public class OxygenSaturationLevel extends AbstractMeasurementInterpreter
{
    @SuppressWarnings("unused")
    private static final String TAG = "OxygenSaturationLevel";
    
    /**
     * Created on the first getMeterParam call and keyed by MeasurementUnit ordinal; the meter
     * built for each key uses no argument except Resources, so every entry holds the same bounds
     * and segment limits.
     */
    private Map<Integer, MeterParam> meterParamMap;

    /**
     * Classifies in two steps against HealthStandard bounds: a value that compareFloat reports as
     * below the danger bound is LOW_DANGER, otherwise one below the warning bound is LOW_WARNING,
     * and everything else is NORMAL.
     */
    @Override
    protected HealthStatus translateHealthStatus(int age, boolean isMale, MeasurementUnit unit,
                                                 float rawValue)
    {
        // Values of -1 or lower skip both checks and come back NORMAL, so a reading such as -1 is
        // never reported as LOW_DANGER.
        if (rawValue > -1)
        {
            // The danger test runs first, so a value below both bounds is reported LOW_DANGER
            // rather than LOW_WARNING.
            if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_OXYGEN_SATURATION_LEVEL_IN_SPO2_LOW_DANGER_UPPER_BOUND) < 0)
            {
                return HealthStatus.LOW_DANGER;
            }
            else
            if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_OXYGEN_SATURATION_LEVEL_IN_SPO2_LOW_WARNING_UPPER_BOUND) < 0)
            {
                return HealthStatus.LOW_WARNING;
            }
        }
        return HealthStatus.NORMAL;
    }

    /**
     * A null status maps to the absent colour, LOW_WARNING and LOW_DANGER map to the warning and
     * danger colours, and any other status, NORMAL or not, falls through to the normal colour.
     */
    @Override
    protected int getMeasureValueColorResourceId(HealthStatus healthStatus)
    {
        if (healthStatus != null)
        {
            switch (healthStatus)
            {
                case LOW_WARNING:
                    return R.color.measure_value_status_warning;
                case LOW_DANGER:
                    return R.color.measure_value_status_danger;
                case NORMAL:
                default: break;
            }
        }
        else
        {
            return R.color.measure_value_status_absent;
        }
        return R.color.measure_value_status_normal;
    }
    
    /**
     * A null measure value returns the absent textual icon without classifying; otherwise the
     * status from translateHealthStatus selects the warning, danger or normal textual icon.
     */
    @Override
    public int getMeasureValueTextualIconResourceId(int age, boolean isMale, MeasureValue measureValue)
    {
        if (measureValue != null)
        {
            HealthStatus healthStatus = translateHealthStatus(age, isMale,
                                                              measureValue.getMeasurementUnit(), measureValue.getRawValue());
            switch (healthStatus)
            {
                case LOW_WARNING:
                    return R.drawable.oximeter_ic_measure_type_textual_oxygen_saturation_warning;
                case LOW_DANGER:
                    return R.drawable.oximeter_ic_measure_type_textual_oxygen_saturation_danger;
                case NORMAL:
                default: break;
            }
            return R.drawable.oximeter_ic_measure_type_textual_oxygen_saturation_normal;
        }
        else
        {
            return R.drawable.oximeter_ic_measure_type_textual_oxygen_saturation_absent;
        }
    }    
    /**
     * Uses the same classification as the textual icon but returns the plain history-row
     * drawables, with the absent row drawable for a null measure value.
     */
    @Override
    public int getMeasureValueIconResourceId(int age, boolean isMale, MeasureValue measureValue)
    {
        if (measureValue != null)
        {
            HealthStatus healthStatus = translateHealthStatus(age, isMale,
                                                              measureValue.getMeasurementUnit(), measureValue.getRawValue());
            switch (healthStatus)
            {
                case LOW_WARNING:
                    return R.drawable.oximeter_ic_measure_type_plain_history_row_warning;
                case LOW_DANGER:
                    return R.drawable.oximeter_ic_measure_type_plain_history_row_danger;
                case NORMAL:
                default: break;
            }
            return R.drawable.oximeter_ic_measure_type_plain_history_row_normal;
        }
        else
        {
            return R.drawable.oximeter_ic_measure_type_plain_history_row_absent;
        }
    }

    /**
     * Builds the meter once per unit and afterwards returns the cached object, so its colours and
     * strings come from the Resources passed on that first call; age and sex are not used.
     */
    @Override
    public MeterParam getMeterParam(Resources resources, int age, boolean isMale, MeasurementUnit unit)
    {
        if (meterParamMap == null)
            meterParamMap = new HashMap<>();
        
        // A null unit is treated as PERCENTAGE, so null and PERCENTAGE share one cache entry.
        if (unit == null)
            unit = MeasurementUnit.PERCENTAGE;
        
        if (meterParamMap.containsKey(unit.ordinal()))
        {
            return meterParamMap.get(unit.ordinal());
        }
        // Fixed meter values: lowerBound is 95 - 10 = 85 and upperBound is 100, so the meter spans
        // 85 to 100 with segment limits at 90 and 95.
        float warningLimit = 90;
        float warningLimit2 = 95;
        float lowerBound = warningLimit2 - 10;
        float upperBound = 100;
        
        MeterParam meterParam = new MeterParam();
        meterParam.lowerBound = lowerBound;
        meterParam.upperBound = upperBound;
        // Segments are ordered LOW_DANGER, LOW_WARNING, NORMAL, with limits 90, 95 and the upper
        // bound 100, and each is coloured through getMeasureValueColorResourceId so it matches the
        // status colours used elsewhere.
        meterParam.meterSegments = new MeterSegment[3];
        meterParam.meterSegments[0] = new MeterSegment(warningLimit, resources.getColor(getMeasureValueColorResourceId(HealthStatus.LOW_DANGER)),
                                                       resources.getString(R.string.oximeter_oxygen_saturation_meter_low_danger));
        meterParam.meterSegments[1] = new MeterSegment(warningLimit2, resources.getColor(getMeasureValueColorResourceId(HealthStatus.LOW_WARNING)),
                                                       resources.getString(R.string.oximeter_oxygen_saturation_meter_low_warning));
        meterParam.meterSegments[2] = new MeterSegment(meterParam.upperBound, resources.getColor(getMeasureValueColorResourceId(HealthStatus.NORMAL)),
                                                       resources.getString(R.string.oximeter_oxygen_saturation_meter_normal));
        // Stored under the same ordinal key that is checked above, so the next call for this unit
        // returns this same instance.
        meterParamMap.put(unit.ordinal(), meterParam);
        return meterParam;
    }
    
    @Override
    public int getMeasureValueTextualDescriptionStringResourceId(int age, boolean isMale,
                                                                 MeasureValue measureValue)
    {
        // The description string is the same for every reading, age and sex, including a null
        // measure value.
        return R.string.oximeter_measure_type_oxygen_saturation_level;
    }
    @Override
    public int getRawMetricValueFormatStringResId()
    {
        return R.string.metric_value_format_oxygen_saturation_level;
    }
    
}
