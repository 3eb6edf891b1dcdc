/*
 * Describes perfusion-index readings with fixed resources. Every method returns the same colour,
 * icon, description or format resource whatever the age, sex or measure value passed, including
 * null. The colour is always the absent-status colour, so this class never yields a warning or
 * danger colour.
 */
package hk.com.cynerex.android.projects.andesfit.measure.type;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureValue;
import hk.com.cynerex.android.projects.andesfit.measure.AbstractMeasurementInterpreter;

public class PerfusionIndex extends AbstractMeasurementInterpreter
{
    /**
     * Ignores the status, even a null one, and always returns the absent colour.
     */
    @Override
    protected int getMeasureValueColorResourceId(HealthStatus healthStatus)
    {
        return R.color.measure_value_status_absent;
    }

    @Override
    public int getMeasureValueIconResourceId(int age, boolean isMale, MeasureValue measureValue)
    {
        return R.drawable.oximeter_ic_measure_type_plain_history_row_normal;
    }

    @Override
    public int getMeasureValueTextualDescriptionStringResourceId(int age, boolean isMale, MeasureValue measureValue)
    {
        return R.string.oximeter_measure_type_perfusion_index;
    }

    @Override
    public int getMeasureValueTextualIconResourceId(int age, boolean isMale, MeasureValue measureValue)
    {
        return R.drawable.oximeter_ic_measure_type_textual_perfusion_index;
    }
    @Override
    public int getRawMetricValueFormatStringResId()
    {
        return R.string.metric_value_format_perfusion_index;
    }
    
}
