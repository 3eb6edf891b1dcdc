/*
 * Supplies display resources for basal metabolic rate readings, always giving the absent-status
 * colour and a fixed description and icon, so no reading changes what is shown.
 */
package hk.com.cynerex.android.projects.andesfit.measure.type;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureValue;
import hk.com.cynerex.android.projects.andesfit.measure.AbstractMeasurementInterpreter;

public class BasalMetabolicRate extends AbstractMeasurementInterpreter
{
    @Override
    protected int getMeasureValueColorResourceId(HealthStatus healthStatus)
    {
        // The status argument is not read, so every status, including null, gets the absent
        // colour.
        return R.color.measure_value_status_absent;
    }

    @Override
    public int getMeasureValueTextualDescriptionStringResourceId(int age, boolean isMale, MeasureValue value)
    {
        return R.string.weighing_scale_measure_type_basal_metabolic_rate;
    }

    @Override
    public int getMeasureValueTextualIconResourceId(int age, boolean isMale, MeasureValue value)
    {
        return R.drawable.weighing_scale_ic_measure_type_textual_bmr;
    }
}
