package hk.com.cynerex.android.projects.andesfit.metric.unit;

import hk.com.cynerex.android.projects.andesfit.metric.AbstractMetricFormatter;

/**
 * The class of generic metric formatter
 *
 */
public class GenericMetricFormatter extends AbstractMetricFormatter {
    public GenericMetricFormatter() {
        super();

        // Set to -1 so getUnit() returns null; the format and unit strings keep their defaults
        // unless the setters below change them.
        unitId = -1;
    }

    /**
     * The method is used to set metric format string resource Id.
     * @param id The resource Id from String XML.
     */
    public void setMetricFormatStringResourceId(int id) {
        // Only this class exposes these setters; the other formatters fix their resource ids in
        // their constructors.
        metricFormatStringResourceId = id;
    }

    /**
     * The method is used to set metric units string resource Id.
     * @param id The resource Id from String XML.
     */
    public void setMetricUnitStringResourceId(int id) {
        metricUnitStringResourceId = id;
    }
}
