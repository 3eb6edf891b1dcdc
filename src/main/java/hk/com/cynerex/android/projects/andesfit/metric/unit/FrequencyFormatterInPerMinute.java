/*
 * Formats per-minute frequencies. It sets the unitId to PER_MINUTE and the matching unit label,
 * and inherits every other formatting default.
 */
package hk.com.cynerex.android.projects.andesfit.metric.unit;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;

/**
 * The class of formatter for frequency per minute
 *
 */
public class FrequencyFormatterInPerMinute extends FrequencyFormatter {
    /**
     * The constructor
     */
    public FrequencyFormatterInPerMinute() {
        super();
        unitId = MeasurementUnit.PER_MINUTE.ordinal();
        metricUnitStringResourceId = R.string.metric_unit_frequency_per_minute;
    }
}
