package hk.com.cynerex.android.projects.andesfit.metric.unit;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;

/**
 * The class of formatter for substance concentration in blood in mg/dL
 *
 */
public class BloodSubstanceConcentrationFormatterInMgPerDL extends BloodSubstanceConcentrationFormatter {
    /**
     * The constructor
     */
    public BloodSubstanceConcentrationFormatterInMgPerDL() {
        super();
        // Shares the MG_PER_DL unit id; only the unit label resource differs from the mmol/L
        // formatter.
        unitId = MeasurementUnit.MG_PER_DL.ordinal();
        metricUnitStringResourceId =
                R.string.metric_unit_concentration_of_substance_in_blood_milligram_per_deciliter;
    }
}
