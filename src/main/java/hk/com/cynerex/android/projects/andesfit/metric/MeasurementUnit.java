/*
 * Lists the measurement units and turns a unit, or its numeric id, into the formatter that labels
 * values in that unit. A unit's id is its ordinal, which each formatter stores as its unitId and
 * which AbstractMetricFormatter.getUnit indexes back into values(), so reordering or inserting
 * constants changes which unit an existing id means. The int overload checks the range, maps the
 * id to a constant and hands it to the enum overload. Any id or constant with no matching case,
 * including ENUM, yields a GenericMetricFormatter, so neither overload returns null.
 */
package hk.com.cynerex.android.projects.andesfit.metric;

import android.util.Log;

import hk.com.cynerex.android.projects.andesfit.metric.unit.BMIFormatter;
import hk.com.cynerex.android.projects.andesfit.metric.unit.BMRFormatterInCaloriePerDay;
import hk.com.cynerex.android.projects.andesfit.metric.unit.BloodSubstanceConcentrationFormatterInMMolPerL;
import hk.com.cynerex.android.projects.andesfit.metric.unit.BloodSubstanceConcentrationFormatterInMgPerDL;
import hk.com.cynerex.android.projects.andesfit.metric.unit.EnergyFormatterInKCal;
import hk.com.cynerex.android.projects.andesfit.metric.unit.FrequencyFormatterInPerMinute;
import hk.com.cynerex.android.projects.andesfit.metric.unit.GenericMetricFormatter;
import hk.com.cynerex.android.projects.andesfit.metric.unit.LengthFormatterInCM;
import hk.com.cynerex.android.projects.andesfit.metric.unit.LengthFormatterInInch;
import hk.com.cynerex.android.projects.andesfit.metric.unit.PercentageFormatter;
import hk.com.cynerex.android.projects.andesfit.metric.unit.PressureFormatterInKPA;
import hk.com.cynerex.android.projects.andesfit.metric.unit.PressureFormatterInMMHG;
import hk.com.cynerex.android.projects.andesfit.metric.unit.TemperatureFormatterInCelsius;
import hk.com.cynerex.android.projects.andesfit.metric.unit.TemperatureFormatterInFahrenheit;
import hk.com.cynerex.android.projects.andesfit.metric.unit.TimeDurationFormatterInMinute;
import hk.com.cynerex.android.projects.andesfit.metric.unit.WeightFormatterInKG;
import hk.com.cynerex.android.projects.andesfit.metric.unit.WeightFormatterInPound;
import hk.com.cynerex.android.projects.andesfit.metric.unit.WeightFormatterInStone;

/**
 * The enumeration of measurement units.
 *
 */
public enum MeasurementUnit {
    /**
     * Length
     */
    CM,
    /**
     * Ordinals follow declaration order: CM is 0 and INCH is 1.
     */
    INCH,
    /**
     * Weight
     */
    KG,
    /**
     * KG, POUND and STONE take ordinals 2, 3 and 4.
     */
    POUND,
    STONE,
    /**
     * Temperature
     */
    DEGREE_CELSIUS,
    /**
     * DEGREE_CELSIUS is 5 and DEGREE_FAHRENHEIT is 6.
     */
    DEGREE_FAHRENHEIT,
    /**
     * Pressure
     */
    KPA,
    MMHG,
    /**
     * Substance concentration in blood
     */
    MG_PER_DL,
    /**
     * MG_PER_DL is 9 and MMOL_PER_L is 10.
     */
    MMOL_PER_L,
    /**
     * Energy
     */
    KILOCALORIE,
    /**
     * Percentage
     */
    PERCENTAGE,
    /**
     * Frequency
     */
    PER_MINUTE,
    /**
     * Time duration
     */
    MINUTE,

    /**
     * BMI
     */
    KG_PER_M2,

    /**
     * BMR
     */
    CALORIES_PER_DAY,

    /**
     * Enumeration: the number of units
     */
    ENUM;

    /**
     * The method is used for generating AbstractMetricFormatter from unit id.
     * @param unitId The unit Id of AbstractMetricFormatter.
     * @return The AbstractMetricFormatter.
     */
    public static AbstractMetricFormatter makeMetricFormatter(int unitId) {
        // Negative ids never reach the array lookup, so the -1 that GenericMetricFormatter and
        // LengthFormatterInM hold maps straight to a generic formatter.
        if (unitId >= 0) {
            try {
                // For example, id 1 gives INCH and then a LengthFormatterInInch, while id 17 gives
                // ENUM, which has no switch case and so gives a generic formatter.
                return makeMetricFormatter(MeasurementUnit.values()[unitId]);
            } catch (ArrayIndexOutOfBoundsException e) {
                // An id of 18 or more is past the end of values(); it is logged as a warning
                // rather than rethrown, and control falls through to the fallback.
                Log.w(MeasurementUnit.class.getSimpleName(),
                        e.getMessage(),
                        e);
            }
        }
        // Both the negative and the out-of-range paths end here.
        return new GenericMetricFormatter();
    }

    /**
     * The method is used for generating AbstractMetricFormatter from MeasurementUnit.
     * @param measurementUnit The MeasurementUnit of AbstractMetricFormatter.
     * @return The AbstractMetricFormatter.
     */
    public static AbstractMetricFormatter makeMetricFormatter(MeasurementUnit measurementUnit) {
        // Switching on a null enum would throw a NullPointerException, so null is sent to the
        // generic fallback instead.
        if (measurementUnit != null) {
            // Each real unit has its own case; ENUM has none and drops out of the switch.
            switch (measurementUnit) {
                // Length
                case CM:
                    return new LengthFormatterInCM();

                case INCH:
                    // INCH gives the long-label inch formatter, not LengthFormatterInInchShort,
                    // even though both store the same unitId.
                    return new LengthFormatterInInch();

                // Weight
                case KG:
                    return new WeightFormatterInKG();

                case POUND:
                    return new WeightFormatterInPound();

                case STONE:
                    return new WeightFormatterInStone();

                // Temperature
                case DEGREE_CELSIUS:
                    return new TemperatureFormatterInCelsius();

                case DEGREE_FAHRENHEIT:
                    return new TemperatureFormatterInFahrenheit();

                // Pressure
                case KPA:
                    return new PressureFormatterInKPA();

                case MMHG:
                    return new PressureFormatterInMMHG();

                // Substance concentration in blood
                case MG_PER_DL:
                    return new BloodSubstanceConcentrationFormatterInMgPerDL();

                case MMOL_PER_L:
                    return new BloodSubstanceConcentrationFormatterInMMolPerL();

                // Energy
                case KILOCALORIE:
                    return new EnergyFormatterInKCal();

                // Percentage
                case PERCENTAGE:
                    // PERCENTAGE gives the plain percentage formatter, never the oxygen-saturation
                    // one that shares its id.
                    return new PercentageFormatter();

                // Frequency
                case PER_MINUTE:
                    return new FrequencyFormatterInPerMinute();

                // Time duration
                case MINUTE:
                    return new TimeDurationFormatterInMinute();

                // BMI
                case KG_PER_M2:
                    return new BMIFormatter();

                // BMR
                case CALORIES_PER_DAY:
                    return new BMRFormatterInCaloriePerDay();
            }
        }
        // Reached for null and for ENUM.
        return new GenericMetricFormatter();

    }
}
