/*
 * Shared base for blood pressure interpreters, giving every subclass the same blood pressure value
 * format string.
 */
package hk.com.cynerex.android.projects.andesfit.measure.type;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.measure.AbstractMeasurementInterpreter;

public abstract class BloodPressure extends AbstractMeasurementInterpreter
{

    @Override
    public int getRawMetricValueFormatStringResId() {
        return R.string.metric_value_format_blood_pressure;
    }
}
