/*
 * Labels temperatures in Fahrenheit, unitId 6 (DEGREE_FAHRENHEIT). It has no conversion logic of
 * its own; converting to and from Celsius is done in TemperatureStandard.
 */
package hk.com.cynerex.android.projects.andesfit.metric.unit;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;

/**
 * The class of formatter for temperature in Fahrenheit
 *
 */
public class TemperatureFormatterInFahrenheit extends TemperatureFormatter {
    /**
     * The constructor
     */
    public TemperatureFormatterInFahrenheit() {
        super();
        unitId = MeasurementUnit.DEGREE_FAHRENHEIT.ordinal();
        metricUnitStringResourceId = R.string.metric_unit_temperature_fahrenheit;
    }
}
