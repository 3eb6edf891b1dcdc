/*
 * Supplies only the fixed muscle percentage description string for any age, sex or value;
 * everything else is inherited unchanged from AbstractMeasurementInterpreter.
 */
package hk.com.cynerex.android.projects.andesfit.measure.type;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureValue;
import hk.com.cynerex.android.projects.andesfit.measure.AbstractMeasurementInterpreter;

public class BodyMusclePercentage extends AbstractMeasurementInterpreter {
    @Override
    public int getMeasureValueTextualDescriptionStringResourceId(int age, boolean isMale, MeasureValue measureValue) {
        return R.string.weighing_scale_measure_type_muscle_percentage;
    }
}
