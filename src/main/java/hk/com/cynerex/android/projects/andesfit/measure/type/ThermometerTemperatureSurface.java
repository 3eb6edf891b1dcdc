/*
 * Supplies fixed display resources for surface-temperature readings. The icons, description and
 * colour ignore age, sex, unit and value, and no health status is computed in this class. The
 * progress bar colour is always the blue device-reading resource.
 */
package hk.com.cynerex.android.projects.andesfit.measure.type;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureValue;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;

public class ThermometerTemperatureSurface extends ThermometerTemperature
{
    /**
     * Every status, including null, maps to the absent colour, so surface readings never take a
     * warning or danger colour from this class.
     */
    @Override
    protected int getMeasureValueColorResourceId(HealthStatus healthStatus)
    {
        return R.color.measure_value_status_absent;
    }

    @Override
    public int getMeasureValueIconResourceId(int age, boolean isMale, MeasureValue measureValue)
    {
        return R.drawable.thermometer_ic_measure_type_plain_history_row_surface;
    }

    @Override
    public int getMeasureValueTextualDescriptionStringResourceId(int age, boolean isMale, MeasureValue measureValue)
    {
        return R.string.thermometer_measure_type_temperature_surface;
    }

    @Override
    public int getMeasureValueTextualIconResourceId(int age, boolean isMale, MeasureValue measureValue)
    {
        return R.drawable.thermometer_ic_measure_type_textual_surface_present;
    }

    /**
     * Returns the same blue stroke colour for any age, sex, unit and raw value.
     */
    @Override
    public int getMeasureValueProgressBarColorId(int age, boolean isMale, MeasurementUnit unit, float rawValue)
    {
        return R.color.device_reading_cpb_stroke_foreground_blue;
    }
}
