/*
 * Models a row holding a number in one of several units. The constructor fixes the display pattern
 * from the decimal count. setAvailableUnits builds one formatter per unit and must run before
 * display, click or getSelectedUnit, and setSelectedUnit must come after it because it resets the
 * selection. getItemText formats the value for the selected unit, and onClick copies decimals,
 * range, units and value into the number picker dialog.
 */
package hk.com.cynerex.android.projects.andesfit.manualMeasurement.entry;

import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.metric.AbstractMetricFormatter;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.NumberPickerDialog;

public class NumericEntry extends BaseEntry {
    private static final String TAG = NumericEntry.class.getSimpleName();

    private MeasurementType measurementType;
    private int decimalPlaceCount;
    private MeasurementUnit[] availableUnits;
    private int selectedUnitIndex;
    private float value;
    private float maxValue;
    private float minValue;

    private String format;
    private AbstractMetricFormatter[] metricFormatters;

    private NumberPickerDialog numberPickerDialog;

    public NumericEntry(NumberPickerDialog numberPickerDialog, MeasurementType measurementType, int decimalPlaceCount) {
        this.numberPickerDialog = numberPickerDialog;
        this.measurementType = measurementType;
        this.decimalPlaceCount = decimalPlaceCount;

        // A doubled percent sign yields a literal one, so a count of 1 produces the pattern "%.1f"
        // and a value of 100 is shown as "100.0".
        format = String.format("%%.%df", decimalPlaceCount);
    }

    @Override
    public CharSequence getItemText() {
        return metricFormatters[selectedUnitIndex].format(String.format(format, value));
    }

    @Override
    public void onClick() {
        numberPickerDialog.setDecimalPlaceCount(decimalPlaceCount);
        // The dialog takes the upper bound first, matching the argument order of setRange.
        numberPickerDialog.setRange(maxValue, minValue);
        numberPickerDialog.setUnitOption(availableUnits);
        numberPickerDialog.setUnit(availableUnits[selectedUnitIndex]);
        numberPickerDialog.setInitialValue(value);
        numberPickerDialog.show();
    }

    public MeasurementType getMeasurementType() {
        return measurementType;
    }

    public void setMeasurementType(MeasurementType measurementType) {
        this.measurementType = measurementType;
    }

    public MeasurementUnit[] getAvailableUnits() {
        return availableUnits;
    }

    public void setAvailableUnits(MeasurementUnit... availableUnits) {
        this.availableUnits = availableUnits;
        // Formatters are kept parallel to the units array, so index i of both arrays refers to the
        // same unit.
        metricFormatters = new AbstractMetricFormatter[availableUnits.length];
        int i = 0;
        for (MeasurementUnit unit : availableUnits) {
            metricFormatters[i] = MeasurementUnit.makeMetricFormatter(unit);
            metricFormatters[i].setMeasureValueRelativeSize(1.0f);
            i += 1;
        }
        // Replacing the units falls back to the first one, discarding any earlier selection.
        selectedUnitIndex = 0;
    }

    public MeasurementUnit getSelectedUnit() {
        return availableUnits[selectedUnitIndex];
    }

    public void setSelectedUnit(MeasurementUnit selectedUnit) {
        int i = 0;
        for (MeasurementUnit unit : availableUnits) {
            if (unit.equals(selectedUnit)) {
                selectedUnitIndex = i;
                return;
            }
            i += 1;
        }
        // A unit not in the list selects the first unit rather than keeping the old index.
        selectedUnitIndex = 0;
    }

    public int getDecimalPlaceCount() {
        return decimalPlaceCount;
    }

    public void setDecimalPlaceCount(int decimalPlaceCount) {
        this.decimalPlaceCount = decimalPlaceCount;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    /**
     * Maximum comes first; for example setRange(299f, 0f) allows 0 to 299.
     */
    public void setRange(float max, float min) {
        this.maxValue = max;
        this.minValue = min;
    }
}
