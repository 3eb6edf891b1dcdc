package hk.com.cynerex.android.projects.andesfit.metric.unit;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;

/**
 * The class of formatter for time duration in minute
 *
 */
public class TimeDurationFormatterInMinute extends TimeDurationFormatter {
    /**
     * The constructor
     */
    public TimeDurationFormatterInMinute() {
        super();
        // The ordinal of MINUTE is the unit that makeMetricFormatter maps to this formatter.
        unitId = MeasurementUnit.MINUTE.ordinal();
        metricUnitStringResourceId = R.string.metric_unit_time_duration_minute;
    }
}
