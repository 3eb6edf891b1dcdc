/*
 * Labels oxygen saturation percentages. It stores the same PERCENTAGE unitId as
 * PercentageFormatter, so getUnit() returns PERCENTAGE for both, and only its unit label string
 * differs.
 */
package hk.com.cynerex.android.projects.andesfit.metric.unit;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.metric.AbstractMetricFormatter;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;

/**
 * The class of formatter for percentage oxygen saturation level
 *
 */
public class PercentageFormatterForOxygenSaturationLevel extends AbstractMetricFormatter {
    /**
     * The constructor
     */
    public PercentageFormatterForOxygenSaturationLevel() {
        super();
        unitId = MeasurementUnit.PERCENTAGE.ordinal();
        metricUnitStringResourceId = R.string.metric_unit_percentage_oxygen_saturation_level;
    }
}
