/*
 * Abstract common parent of the body and surface temperature interpreters; it adds no behaviour.
 */
package hk.com.cynerex.android.projects.andesfit.measure.type;

import hk.com.cynerex.android.projects.andesfit.measure.AbstractMeasurementInterpreter;

public abstract class ThermometerTemperature extends AbstractMeasurementInterpreter
{
    public ThermometerTemperature() {}
}
