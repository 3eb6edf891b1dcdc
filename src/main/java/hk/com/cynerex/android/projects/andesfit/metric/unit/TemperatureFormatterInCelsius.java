/*
 * Labels temperatures in Celsius, unitId 5 (DEGREE_CELSIUS). It has no conversion logic of its
 * own; converting to and from Fahrenheit is done in TemperatureStandard.
 */
package hk.com.cynerex.android.projects.andesfit.metric.unit;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;

/**
 * The class of formatter for temperature in Celsius
 *
 */
public class TemperatureFormatterInCelsius extends TemperatureFormatter {
    /**
     * The constructor
     */
    public TemperatureFormatterInCelsius() {
        super();
        unitId = MeasurementUnit.DEGREE_CELSIUS.ordinal();
        metricUnitStringResourceId = R.string.metric_unit_temperature_celsius;
    }
}
