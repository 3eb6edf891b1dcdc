package hk.com.cynerex.android.projects.andesfit.metric;

import android.util.Log;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.util.FormattingUtil;

/**
 * The abstract class of metric formatter.
 *
 */
public abstract class AbstractMetricFormatter {
    protected final static String TAG = AbstractMetricFormatter.class.getSimpleName();

    /**
     * Holds a MeasurementUnit ordinal, or -1 when the formatter has no matching enum unit;
     * getUnit() returns null for -1.
     */
    protected int unitId = -1;
    protected int metricFormatStringResourceId = R.string.metric_format;
    protected int metricUnitStringResourceId = R.string.metric_unit_no_unit;
    protected float metricValueRelativeSize = 1.5f;
    protected int metricValueColorResourceId = 0;

    //-------------------------------------------------------------
    // Public
    //-------------------------------------------------------------
    /**
     * The method is used to format the display of the metric value.
     * @param metricValue The metric value to format.
     * @return The formatted metric value in string.
     */
    public CharSequence format(CharSequence metricValue) {
        // Every subclass shares this path; they differ only in the resource ids and the size and
        // colour set on this instance.
        return FormattingUtil.getInstance().formatMetricValue(
                metricFormatStringResourceId,
                metricUnitStringResourceId,
                metricValue,
                metricValueRelativeSize,
                metricValueColorResourceId);
    }

    /**
     * The method is used to get the unit id of the metric.
     * @return The unit id of the MeasurementUnit enum.
     */
    public final int getUnitId() {
        return unitId;
    }

    /**
     * The method is used to make the instance of MeasurementUnit from the unit id.
     * @return The MeasurementUnit instance.
     */
    public final MeasurementUnit getUnit() {
        // Negative ids mean no unit, so they skip the lookup and return null rather than throw.
        if (unitId > -1) {
            try {
                // The id is an ordinal, so reordering MeasurementUnit constants changes which unit
                // a stored id maps to.
                return MeasurementUnit.values()[unitId];
            } catch (ArrayIndexOutOfBoundsException e) {
                // An id at or past values().length is logged and treated as no unit, the same as
                // -1.
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * The method is used to get the unit string resource Id.
     * @return The unit string resource Id.
     */
    public final int getMetricUnitStringResourceId() {
        return metricUnitStringResourceId;
    }

    /**
     * The method is used to set the relative size of measure value.
     * @param measureValueRelativeSize The relative size of measure value.
     */
    public final void setMeasureValueRelativeSize(float measureValueRelativeSize) {
        this.metricValueRelativeSize = measureValueRelativeSize;
    }

    /**
     * The method is used to set the color Id of the measurement value.
     * @param measureValueColorResourceId The color Id of the measurement value.
     */
    public final void setMeasureValueColorResourceId(int measureValueColorResourceId) {
        this.metricValueColorResourceId = measureValueColorResourceId;
    }
}
