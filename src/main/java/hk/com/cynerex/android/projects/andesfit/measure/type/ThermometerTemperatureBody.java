/*
 * Classifies body-temperature readings by age band and turns the result into colours, icons and a
 * meter. translateHealthStatus converts Fahrenheit readings to Celsius and compares them with the
 * HealthStandard fever bounds for one of four age bands: 2 and under, 3 to 10, 11 to 65, and over
 * 65. The icon methods call it and map the status to drawables. getMeterParam takes the same band
 * bounds, converts them to Fahrenheit when needed so they sit on the reading's scale, builds a
 * three-segment meter, and caches it in meterParamMap per unit and band. Sex is accepted but never
 * used.
 */
package hk.com.cynerex.android.projects.andesfit.measure.type;

import android.content.res.Resources;

import hk.com.cynerex.android.projects.andesfit.HealthStandard;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureValue;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.metric.standard.TemperatureStandard;
import hk.com.cynerex.android.projects.andesfit.util.MathUtils;
import hk.com.cynerex.android.projects.andesfit.view.ReadingMeter.MeterParam;
import hk.com.cynerex.android.projects.andesfit.view.ReadingMeter.MeterSegment;

import java.util.HashMap;
import java.util.Map;

public class ThermometerTemperatureBody extends ThermometerTemperature
{
    @SuppressWarnings("unused")
    private static final String TAG = "ThermometerTemperatureBody";
    
    /**
     * Created on the first getMeterParam call; holds at most one meter for each pair of unit and
     * age band.
     */
    private Map<Integer, MeterParam> meterParamMap;

    /**
     * Checks run from the low end: a value below the band's warning bound is NORMAL, one at or
     * below its inclusive danger bound is HIGH_WARNING, and anything higher reaches the final
     * HIGH_DANGER return. There is no low-temperature status.
     */
    @Override
    protected HealthStatus translateHealthStatus(int age, boolean isMale, MeasurementUnit unit, float rawValue)
    {
        // A null unit skips every check and returns NORMAL, whatever the value.
        if (unit != null)
        {
            // The thresholds are in Celsius, so a Fahrenheit reading is converted first; any other
            // unit is compared as it is.
            if (unit.equals(MeasurementUnit.DEGREE_FAHRENHEIT))
                rawValue = TemperatureStandard.fahrenheitToCelsius(rawValue);
            
            // Bands are chosen by an inclusive upper age: age 2 uses the first band, 3 the second,
            // 65 the third and 66 the last. A zero or negative age also lands in the first band.
            if (age <= 2)
            {
                if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_BODY_TEMPERATURE_IN_CELSIUS_AGE_UPTO_2_FEVER_WARNING_UPPER_BOUND) < 0)
                {
                    return HealthStatus.NORMAL;
                }
                else
                if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_BODY_TEMPERATURE_IN_CELSIUS_AGE_UPTO_2_FEVER_DANGER_UPPER_BOUND_INCLUSIVE) <= 0)
                {
                    return HealthStatus.HIGH_WARNING;
                }
            }
            else
            if (age <= 10)
            {
                if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_BODY_TEMPERATURE_IN_CELSIUS_AGE_UPTO_10_FEVER_WARNING_UPPER_BOUND) < 0)
                {
                    return HealthStatus.NORMAL;
                }
                else
                if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_BODY_TEMPERATURE_IN_CELSIUS_AGE_UPTO_10_FEVER_DANGER_UPPER_BOUND_INCLUSIVE) <= 0)
                {
                    return HealthStatus.HIGH_WARNING;
                }
            }
            else
            if (age <= 65)
            {
                if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_BODY_TEMPERATURE_IN_CELSIUS_AGE_UPTO_65_FEVER_WARNING_UPPER_BOUND) < 0)
                {
                    return HealthStatus.NORMAL;
                }
                else
                if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_BODY_TEMPERATURE_IN_CELSIUS_AGE_UPTO_65_FEVER_DANGER_UPPER_BOUND_INCLUSIVE) <= 0)
                {
                    return HealthStatus.HIGH_WARNING;
                }
            }
            else
            {
                if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_BODY_TEMPERATURE_IN_CELSIUS_AGE_65_UP_FEVER_WARNING_UPPER_BOUND) < 0)
                {
                    return HealthStatus.NORMAL;
                }
                else
                if (MathUtils.compareFloat(rawValue, HealthStandard.THRESHOLD_BODY_TEMPERATURE_IN_CELSIUS_AGE_65_UP_FEVER_DANGER_UPPER_BOUND_INCLUSIVE) <= 0)
                {
                    return HealthStatus.HIGH_WARNING;
                }
            }
            // Reached from any band when the reading is above that band's inclusive danger bound;
            // a value exactly on the danger bound is still HIGH_WARNING, while any value above it
            // is HIGH_DANGER.
            return HealthStatus.HIGH_DANGER;
        }
        return HealthStatus.NORMAL;
    }

    /**
     * A null status gives the absent colour, HIGH_WARNING and HIGH_DANGER give the warning and
     * danger colours, and NORMAL or any other status falls through to the normal colour.
     */
    @Override
    protected int getMeasureValueColorResourceId(HealthStatus healthStatus)
    {
        if (healthStatus != null)
        {
            switch (healthStatus)
            {
                case HIGH_WARNING:
                    return R.color.measure_value_status_warning;
                case HIGH_DANGER:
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
     * measure value's unit and raw value go through translateHealthStatus together with the age,
     * and the resulting status picks the warning, danger or normal body icon.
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
                case HIGH_WARNING:
                    return R.drawable.thermometer_ic_measure_type_textual_body_warning;
                case HIGH_DANGER:
                    return R.drawable.thermometer_ic_measure_type_textual_body_danger;
                case NORMAL:
                default: break;
            }
            return R.drawable.thermometer_ic_measure_type_textual_body_normal;
        }
        else
        {
            return R.drawable.thermometer_ic_measure_type_textual_body_absent;
        }
    }

    /**
     * Uses the same classification as the textual icon but for the history-row drawables; the
     * absent case uses the shared absent row drawable rather than a body-specific one.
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
                case HIGH_WARNING:
                    return R.drawable.thermometer_ic_measure_type_plain_history_row_body_warning;
                case HIGH_DANGER:
                    return R.drawable.thermometer_ic_measure_type_plain_history_row_body_danger;
                case NORMAL:
                default: break;
            }
            return R.drawable.thermometer_ic_measure_type_plain_history_row_body_normal;
        }
        else
        {
            return R.drawable.thermometer_ic_measure_type_plain_history_row_absent;
        }
    }

    @Override
    public MeterParam getMeterParam(Resources resources, int age, boolean isMale, MeasurementUnit unit)
    {
        // The cache is keyed by unit ordinal and age band, so each band gets its own meter per unit.
        if (meterParamMap == null)
            meterParamMap = new HashMap<>();
        
        // A null unit is treated as Celsius, so it shares the Celsius cache entries.
        if (unit == null)
            unit = MeasurementUnit.DEGREE_CELSIUS;
        
        // The band index is 0 for ages up to 2, 1 up to 10, 2 up to 65 and 3 above that, matching
        // translateHealthStatus. Because the index stays below 4, each pair of unit and band gets
        // a distinct key: for example, ordinal 1 and age 30 give 1 * 4 + 2 = 6.
        int cacheKey = unit.ordinal() * 4 + (age <= 2 ? 0 : age <= 10 ? 1 : age <= 65 ? 2 : 3);
        if (meterParamMap.containsKey(cacheKey))
        {
            return meterParamMap.get(cacheKey);
        }
        // age
        float warningLimit;
        float warningLimit2;
        // Picks the same band constants that translateHealthStatus compares against, so the meter
        // boundaries line up with the status a reading receives.
        if (age <= 2)
        {
            warningLimit = HealthStandard.THRESHOLD_BODY_TEMPERATURE_IN_CELSIUS_AGE_UPTO_2_FEVER_WARNING_UPPER_BOUND;
            warningLimit2 = HealthStandard.THRESHOLD_BODY_TEMPERATURE_IN_CELSIUS_AGE_UPTO_2_FEVER_DANGER_UPPER_BOUND_INCLUSIVE;
        }
        else
        if (age <= 10)
        {
            warningLimit = HealthStandard.THRESHOLD_BODY_TEMPERATURE_IN_CELSIUS_AGE_UPTO_10_FEVER_WARNING_UPPER_BOUND;
            warningLimit2 = HealthStandard.THRESHOLD_BODY_TEMPERATURE_IN_CELSIUS_AGE_UPTO_10_FEVER_DANGER_UPPER_BOUND_INCLUSIVE;
        }
        else
        if (age <= 65)
        {
            warningLimit = HealthStandard.THRESHOLD_BODY_TEMPERATURE_IN_CELSIUS_AGE_UPTO_65_FEVER_WARNING_UPPER_BOUND;
            warningLimit2 = HealthStandard.THRESHOLD_BODY_TEMPERATURE_IN_CELSIUS_AGE_UPTO_65_FEVER_DANGER_UPPER_BOUND_INCLUSIVE;
        }
        else
        {
            warningLimit = HealthStandard.THRESHOLD_BODY_TEMPERATURE_IN_CELSIUS_AGE_65_UP_FEVER_WARNING_UPPER_BOUND;
            warningLimit2 = HealthStandard.THRESHOLD_BODY_TEMPERATURE_IN_CELSIUS_AGE_65_UP_FEVER_DANGER_UPPER_BOUND_INCLUSIVE;
        }
        
        // Conversion happens after the band is chosen and before the span is computed, so diff and
        // the bounds below are in the display unit. Fahrenheit readings are converted the other
        // way in translateHealthStatus, so both comparisons use one scale.
        if (unit.equals(MeasurementUnit.DEGREE_FAHRENHEIT))
        {
            warningLimit = TemperatureStandard.celsiusToFahrenheit(warningLimit);
            warningLimit2 = TemperatureStandard.celsiusToFahrenheit(warningLimit2);
        }
        // The meter extends one warning-band width beyond each limit: for example, limits of 10
        // and 12 give diff 2, lowerBound 8 and upperBound 14.
        float diff = warningLimit2 - warningLimit;
        
        float lowerBound = warningLimit - diff;
        float upperBound = warningLimit2 + diff;
        
        MeterParam meterParam = new MeterParam();
        meterParam.lowerBound = lowerBound;
        meterParam.upperBound = upperBound;
        // Segments are ordered NORMAL, HIGH_WARNING, HIGH_DANGER, with limits at warningLimit,
        // warningLimit2 and the upper bound, and each is coloured through
        // getMeasureValueColorResourceId so it matches the status colours.
        meterParam.meterSegments = new MeterSegment[3];
        meterParam.meterSegments[0] = new MeterSegment(warningLimit, resources.getColor(getMeasureValueColorResourceId(HealthStatus.NORMAL)),
                                                       resources.getString(R.string.thermometer_body_temperature_meter_normal));
        meterParam.meterSegments[1] = new MeterSegment(warningLimit2, resources.getColor(getMeasureValueColorResourceId(HealthStatus.HIGH_WARNING)),
                                                       resources.getString(R.string.thermometer_body_temperature_meter_fever_warning));
        meterParam.meterSegments[2] = new MeterSegment(meterParam.upperBound, resources.getColor(getMeasureValueColorResourceId(HealthStatus.HIGH_DANGER)),
                                                       resources.getString(R.string.thermometer_body_temperature_meter_fever_danger));
        // The meter, with colours and strings taken from the Resources of this first call, is
        // stored under the band-aware key and returned unchanged on later calls for the same unit
        // and band.
        meterParamMap.put(cacheKey, meterParam);
        return meterParam;
    }
    
    @Override
    public int getMeasureValueTextualDescriptionStringResourceId(int age, boolean isMale,
                                                                 MeasureValue measureValue)
    {
        // One description string serves every reading, age and sex, including a null measure
        // value.
        return R.string.thermometer_measure_type_temperature_body;
    }
    
}
