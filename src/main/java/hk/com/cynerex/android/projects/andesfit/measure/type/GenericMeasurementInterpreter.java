/*
 * Returns the wildcard placeholder string as the description for every age, sex and value; all
 * other behavior is inherited from AbstractMeasurementInterpreter.
 */
package hk.com.cynerex.android.projects.andesfit.measure.type;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureValue;
import hk.com.cynerex.android.projects.andesfit.measure.AbstractMeasurementInterpreter;

public class GenericMeasurementInterpreter extends AbstractMeasurementInterpreter {

    @Override
    public int getMeasureValueTextualDescriptionStringResourceId(int age, boolean isMale, MeasureValue measureValue) {
        return R.string.placeholder_wildcard;
    }
}
