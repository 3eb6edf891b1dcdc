package hk.com.cynerex.android.projects.andesfit.metric;

/**
 * The supporting class for MeasurementUnit
 *
 */
public class Metric {
    /**
     * The list of substance concentration in blood measurement units
     */
    public final static MeasurementUnit[] BLOOD_SUBSTANCE_CONCENTRATION_UNITS = {
            MeasurementUnit.MG_PER_DL,
            MeasurementUnit.MMOL_PER_L };

    /**
     * The list of length measurement units
     */
    public final static MeasurementUnit[] LENGTH_UNITS = {
            MeasurementUnit.CM,
            MeasurementUnit.INCH
    };

    /**
     * The list of temperature measurement units
     */
    public final static MeasurementUnit[] TEMPERATURE_UNITS = {
            MeasurementUnit.DEGREE_FAHRENHEIT,
            MeasurementUnit.DEGREE_CELSIUS
    };

    /**
     * The list of weight measurement units
     */
    public final static MeasurementUnit[] WEIGHT_UNITS = {
            MeasurementUnit.KG,
            MeasurementUnit.POUND,
            MeasurementUnit.STONE
    };
}
