/*
 * Shows a modal dialog of scrolling wheels for picking a number with up to three integer digits,
 * up to two decimal places and an optional unit, then passes the number and unit to a listener
 * when OK is pressed. Setters such as setRange, setInitialValue and setDecimalPlaceCount only
 * record values and clear an "applied" flag. onStart later applies them in a fixed order: decimal
 * places, then range (which sets the digit count and the options on each wheel), then the initial
 * value. Each wheel change rebuilds the number from the visible wheels and snaps the wheels back
 * to the maximum or minimum when it falls outside the range.
 */
package hk.com.cynerex.android.projects.andesfit.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.metric.AbstractMetricFormatter;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.util.FontUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class NumberPickerDialog extends AlertDialog {
    private static final String TAG = "NumberPickerDialog";
    /**
     * Number of fractional wheels in the layout; setDecimalPlaceCount clamps its input to 0..2.
     */
    private static final int MAX_DECIMAL_DIGIT = 2;
    /**
     * Number of integer wheels in the layout, so the picker can show at most three integer digits.
     */
    private static final int MAX_DIGIT = 3;

    private Context context;

    /**
     * Both adapter arrays are indexed from the least significant wheel: digit index 0 is the ones
     * wheel and index 2 the hundreds wheel, while decimal index 0 is the tenths wheel.
     */
    private OptionWheelAdapter[] digitOptionAdapterList;
    private OptionWheelAdapter[] decimalPlaceOptionAdapterList;
    private MetricUnitWheelAdapter metricUnitOptionAdapter;

    /**
     * For digitOptionAdapterList, allDigitsList and mostSignificantDigitOptions
     * When the range is applied, the most significant visible digit will apply the mostSignificantDigitOptions and the lower digits are allDigitsList.
     * For example, the max value is 99.9
     * the first digit view will set as allDigitsList and the second will be mostSignificantDigitOptions
     * And the more significant views will be hidden
     *
     * For decimalPlaceOptionAdapterList and allDigitsList
     * If the decimal place is 1, the first view will apply the allDigitsList and the 2nd view will be designated to invisible
     * If the decimal place is 2, both views will apply to allDigitsList
     *
     * For metricUnitOptionAdapter
     * It will present the available options if the size of option array more than one.
     * If there is only one choice, the selected metric unit will be shown as a text view.
     */
    private List<String> allDigitsList;
    /**
     * Rebuilt on each applyRangeConstraint call; for a maximum of 150 it holds "1","0". Adapters
     * copy lists they are given, so clearing this list later does not change an adapter until
     * setOptionList is called again.
     */
    private List<String> mostSignificantDigitOptions;

    private WheelView[] digitWheelViewList;
    private WheelView[] decimalPlaceWheelViewList;

    private TextView decimalPointView;

    private TextView metricUnitView;
    private WheelView metricUnitWheelView;

    private ListenerInterface listener;
    // cache the selected unit
    private MeasurementUnit selectedUnit;

    /**
     * Set whenever option lists or wheel positions change; onStart then redraws the visible
     * integer wheels and clears it.
     */
    private boolean requireInvalidateWheel = false;

    // The number of decimal place shown on the floating point number picker
    // Maximum option is 2
    private boolean appliedDecimalPlace = false;
    private int decimalPlaceCount = 0;

    // The maximum value set as range
    // And according the range, the option must be init again
    private boolean appliedRangeConstraint = false;
    private float maxValue = 1.0f;
    private float minValue = 0.0f;
    /**
     * Count of visible integer wheels, taken from the maximum value's integer part. It is replaced
     * by the range step on the first onStart, because appliedRangeConstraint starts false.
     */
    private int numberOfDigits = MAX_DIGIT;

    // The initial value is set according to max and min value range as above
    // And the displayed value will set according to it
    private boolean appliedPendingInitialValue = false;
    /**
     * Already clamped to the range in force when it was stored; it is written to the wheels in
     * onStart.
     */
    private float pendingInitialValue = 0.0f;

    /**
     * The button typeface is set only once, on the first onStart that runs.
     */
    private boolean appliedAppTypeFace = false;

    /**
     * Reused by every number read and emptied at the start of each read.
     */
    private StringBuilder pickedNumberStringBuilder;

    /**
     * Keeps the picked value inside [minValue, maxValue]. For example, with a range of 0..150,
     * scrolling the hundreds wheel to 1 while the tens wheel shows 9 gives 19x, and the wheels are
     * rewritten to 150.
     */
    private OnWheelChangedListener onWheelChangedListener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            // Reads all visible wheels, not only the one that moved, so the check covers the whole
            // number.
            float value = getPickedFloatingPointNumberFromViews();
            if (value > maxValue) {
                setValueToWheels(maxValue);
            } else if (value < minValue) {
                setValueToWheels(minValue);
            }
        }
    };

    /**
     * Builds the shared digit list and one adapter per wheel before initView, because initView
     * binds these adapters to the inflated wheels.
     */
    public NumberPickerDialog(Context context) {
        super(context);

        this.context = context;

        this.allDigitsList = new ArrayList<String>(10);
        // Digits go in descending order, so item 0 of a full wheel shows "9" and item 9 shows "0".
        for (int v=9; v>=0; v--) {
            this.allDigitsList.add(String.valueOf(v));
        }

        // Left empty until applyRangeConstraint fills it from the maximum value.
        this.mostSignificantDigitOptions = new ArrayList<String>(10);

        digitOptionAdapterList = new OptionWheelAdapter[MAX_DIGIT];
        for (int i=0;i<digitOptionAdapterList.length;i++) {
            digitOptionAdapterList[i] = new OptionWheelAdapter(context);
            digitOptionAdapterList[i].setOptionList(this.allDigitsList);
        }

        decimalPlaceOptionAdapterList = new OptionWheelAdapter[MAX_DECIMAL_DIGIT];
        for (int i=0;i<decimalPlaceOptionAdapterList.length;i++) {
            decimalPlaceOptionAdapterList[i] = new OptionWheelAdapter(context);
            decimalPlaceOptionAdapterList[i].setOptionList(this.allDigitsList);
        }

        metricUnitOptionAdapter = new MetricUnitWheelAdapter(context);

        pickedNumberStringBuilder = new StringBuilder(MAX_DIGIT);

        initView();
    }

    /**
     * Negative counts become 0 and counts above 2 become 2; the new count is shown on the next
     * onStart.
     */
    public void setDecimalPlaceCount(int count) {
        if (count < 0) {
            count = 0;
        } else if (count > MAX_DECIMAL_DIGIT) {
            count = MAX_DECIMAL_DIGIT;
        }

        this.decimalPlaceCount = count;
        this.appliedDecimalPlace = false;
    }

    public void setNumberPickerDialogListener(ListenerInterface listener) {
        this.listener = listener;
    }

    /**
     * The maximum comes first in the argument list. When either bound changes, the stored initial
     * value is clamped again into the new range and marked pending. Call this before
     * setInitialValue: with the default maximum of 1.0, setInitialValue(200) stores 1.0, and a
     * later setRange(300, 0) keeps 1.0.
     */
    public void setRange(float maxValue, float minValue) {
        if (this.maxValue != maxValue || this.minValue != minValue) {
            this.maxValue = maxValue;
            this.minValue = minValue;

            this.appliedRangeConstraint = false;

            // reset pending initial value
            setInitialValue(this.pendingInitialValue);
        }
    }

    /**
     * Clamps against the current range, e.g. range 0..150 with input 200 stores 150, and input -5
     * stores 0.
     */
    public void setInitialValue(float initialValue) {
        if (initialValue > this.maxValue) {
            initialValue = this.maxValue;
        } else if (initialValue < this.minValue) {
            initialValue = this.minValue;
        }
        this.pendingInitialValue = initialValue;
        this.appliedPendingInitialValue = false;
    }

    /**
     * Shows a fixed label and clears the stored unit, so OK reports a null unit unless the unit
     * adapter still holds options.
     */
    public void setUnit(CharSequence unit) {
        this.selectedUnit = null;

        metricUnitView.setText(unit);

        metricUnitView.setVisibility(View.VISIBLE);
        metricUnitWheelView.setVisibility(View.GONE);
    }

    /**
     * With a unit wheel in use, it selects the matching unit or falls back to the first option
     * when the unit is not in the list. Otherwise the unit becomes the fixed label. The choice
     * depends on the current option count, so call setUnitOption first.
     */
    public void setUnit(MeasurementUnit unit) {
        if (metricUnitOptionAdapter.getItemsCount() > 1) {
            int unitIndex = metricUnitOptionAdapter.indexOf(unit);
            if (unitIndex > -1) {
                this.selectedUnit = unit;
                metricUnitWheelView.setCurrentItem(unitIndex);
            } else {
                this.selectedUnit = metricUnitOptionAdapter.getItem(0);
                metricUnitWheelView.setCurrentItem(0);
            }
        } else {
            // clear all items
            metricUnitOptionAdapter.clear();

            // Stored directly because no wheel exists to read it from when OK is pressed.
            this.selectedUnit = unit;
            refreshViewOnSelectedUnitWithoutUnitOptions(null);
        }
    }

    /**
     * Two or more units fill the wheel and hide the label, and the selection is read from the
     * wheel when OK is pressed. One unit becomes the fixed label. None leaves an empty label and a
     * null unit.
     */
    public void setUnitOption(MeasurementUnit... unitOptions) {
        if (unitOptions.length > 1) {
            metricUnitOptionAdapter.setOptionList(unitOptions);

            metricUnitView.setVisibility(View.GONE);
            metricUnitWheelView.setVisibility(View.VISIBLE);
        } else {
            // Just display the selected metric unit
            metricUnitOptionAdapter.clear();
            if (unitOptions.length == 1) {
                this.selectedUnit = unitOptions[0];
                refreshViewOnSelectedUnitWithoutUnitOptions(null);
            } else {
                // If there is no option, set the unit to empty string
                setUnit("");
            }
        }
    }

    /**
     * Works like the array form, but labels come from each entry's formatter, and the wheel order
     * follows the map's iteration order.
     */
    public void setUnitOption(Map<MeasurementUnit, AbstractMetricFormatter> unitOptions) {
        if (unitOptions.size() > 1) {
            metricUnitOptionAdapter.setOptionMap(unitOptions);

            metricUnitView.setVisibility(View.GONE);
            metricUnitWheelView.setVisibility(View.VISIBLE);
        } else {
            // Just display the selected metric unit
            metricUnitOptionAdapter.clear();
            if (unitOptions.size() == 1) {
                // The only entry supplies both the unit and the formatter used for its label.
                Map.Entry<MeasurementUnit, AbstractMetricFormatter> option = unitOptions.entrySet().iterator().next();
                this.selectedUnit = option.getKey();
                refreshViewOnSelectedUnitWithoutUnitOptions(option.getValue());
            } else {
                // If there is no option, set the unit to empty string
                setUnit("");
            }
        }
    }

    /**
     * A null formatter means one is built from selectedUnit. The label is then shown in place of
     * the unit wheel.
     */
    private void refreshViewOnSelectedUnitWithoutUnitOptions(AbstractMetricFormatter metricFormatter) {
        if (metricFormatter == null) {
            AbstractMetricFormatter formatter = MeasurementUnit.makeMetricFormatter(this.selectedUnit);
            metricUnitView.setText(context.getString(formatter.getMetricUnitStringResourceId()));
        } else {
            metricUnitView.setText(context.getString(metricFormatter.getMetricUnitStringResourceId()));
        }

        metricUnitView.setVisibility(View.VISIBLE);
        metricUnitWheelView.setVisibility(View.GONE);
    }

    /**
     * The order matters. The range step sets numberOfDigits and each wheel's options, and
     * setValueToWheels relies on both to find the index of each digit. Wheels are redrawn only
     * after all option lists and positions have been set.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (!this.appliedDecimalPlace) {
            applyDecimalPlace();
        }

        if (!this.appliedRangeConstraint) {
            applyRangeConstraint();
        }

        // Applied once per pending value, so reopening the dialog keeps the user's last wheel
        // positions unless a setter marked the value pending again.
        if (!this.appliedPendingInitialValue) {
            setValueToWheels(this.pendingInitialValue);
            this.appliedPendingInitialValue = true;
        }

        // Only the visible integer wheels are redrawn here.
        if (this.requireInvalidateWheel) {
            for (int i=0;i<numberOfDigits;i++) {
                digitWheelViewList[i].invalidateWheel(true);
            }

            this.requireInvalidateWheel = false;
        }

        // The adapter raises this flag when its options are replaced, and it is cleared once the
        // wheel has been redrawn.
        if (metricUnitOptionAdapter.isRequireInvalidateWheel()) {
            metricUnitWheelView.invalidateWheel(true);
            metricUnitOptionAdapter.onWheelInvalidated();
        }

        // Both buttons are null-checked because getButton returns null for a button the dialog
        // does not have.
        if (!this.appliedAppTypeFace) {
            Button positiveButton = super.getButton(DialogInterface.BUTTON_POSITIVE);
            if (null != positiveButton) {
                positiveButton.setTypeface(FontUtil.getButtonTypeFace());
            }

            Button negativeButton = super.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (null != negativeButton) {
                negativeButton.setTypeface(FontUtil.getButtonTypeFace());
            }

            this.appliedAppTypeFace = true;
        }
    }

    /**
     * Inflates the content layout, collects the wheels into arrays indexed from least significant,
     * binds each wheel to the adapter with the same index, and installs the OK and Cancel
     * handlers.
     */
    private void initView() {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_number_picker_content, null);
        super.setView(view);

        WheelView digit0WheelView = (WheelView) view.findViewById(R.id.digit0WheelView);
        WheelView digit1WheelView = (WheelView) view.findViewById(R.id.digit1WheelView);
        WheelView digit2WheelView = (WheelView) view.findViewById(R.id.digit2WheelView);

        this.digitWheelViewList = new WheelView[MAX_DIGIT];
        this.digitWheelViewList[0] = digit0WheelView;
        this.digitWheelViewList[1] = digit1WheelView;
        this.digitWheelViewList[2] = digit2WheelView;

        for (int i=0;i<this.digitWheelViewList.length;i++) {
            setWheelViewTheme(this.digitWheelViewList[i]);
            this.digitWheelViewList[i].setViewAdapter(this.digitOptionAdapterList[i]);
        }

        this.decimalPointView = (TextView) view.findViewById(R.id.decimalPointView);

        WheelView decimalPoint0 = (WheelView) view.findViewById(R.id.decimalPoint0WheelView);
        WheelView decimalPoint1 = (WheelView) view.findViewById(R.id.decimalPoint1WheelView);

        this.decimalPlaceWheelViewList = new WheelView[MAX_DECIMAL_DIGIT];
        this.decimalPlaceWheelViewList[0] = decimalPoint0;
        this.decimalPlaceWheelViewList[1] = decimalPoint1;

        for (int i=0;i<this.decimalPlaceWheelViewList.length;i++) {
            setWheelViewTheme(this.decimalPlaceWheelViewList[i]);
            this.decimalPlaceWheelViewList[i].setViewAdapter(this.decimalPlaceOptionAdapterList[i]);
        }

        this.metricUnitView = (TextView) view.findViewById(R.id.metricUnitView);
        this.metricUnitWheelView = (WheelView) view.findViewById(R.id.metricUnitWheelView);
        setWheelViewTheme(this.metricUnitWheelView);
        this.metricUnitWheelView.setViewAdapter(this.metricUnitOptionAdapter);

        // When OK is pressed, the listener is called only if one is set, and the dialog is
        // dismissed either way.
        super.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // Apply user's selection
                    if (metricUnitOptionAdapter.getItemsCount() > 0) {
                        // A non-empty unit adapter means the unit wheel is in use, so its current
                        // item overrides any stored unit.
                        selectedUnit = metricUnitOptionAdapter.getItem(metricUnitWheelView.getCurrentItem());
                    }
                    listener.onNumberPicked(getPickedFloatingPointNumberFromViews(), selectedUnit);
                }

                dismiss();
            }
        });

        super.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        // Only the buttons close the dialog, not touches outside it.
        super.setCanceledOnTouchOutside(false);
    }

    /**
     * Joins the visible digits from most significant to least, then adds a dot and the visible
     * decimals. For example, tens 7, ones 2 and tenths 5 give "72.5", which becomes 72.5f; a
     * leading zero such as "072.5" parses to the same value.
     */
    private float getPickedFloatingPointNumberFromViews() {
        pickedNumberStringBuilder.setLength(0);

        for (int i=numberOfDigits-1;i>=0;i--) {
            CharSequence digit = digitOptionAdapterList[i].getItemText(digitWheelViewList[i].getCurrentItem());
            pickedNumberStringBuilder.append(digit);
        }

        if (decimalPlaceCount > 0) {
            pickedNumberStringBuilder.append('.');

            for (int i=0;i<decimalPlaceCount;i++) {
                // Each wheel's current item index is mapped through its own adapter, because the
                // option order is descending and differs on the most significant wheel.
                CharSequence digit = decimalPlaceOptionAdapterList[i].getItemText(decimalPlaceWheelViewList[i].getCurrentItem());
                pickedNumberStringBuilder.append(digit);
            }
        }

        return Float.valueOf(pickedNumberStringBuilder.toString());
    }

    /**
     * Shows the decimal point and the first decimalPlaceCount fractional wheels and hides the
     * others. With a count of 0, the point and both fractional wheels are hidden.
     */
    private void applyDecimalPlace() {
        // Continue to apply decimal place settings
        if (this.decimalPlaceCount > 0) {
            decimalPointView.setVisibility(View.VISIBLE);

            for (int i=0;i<decimalPlaceCount;i++) {
                this.decimalPlaceWheelViewList[i].setVisibility(View.VISIBLE);
            }

            for (int i=decimalPlaceCount;i<this.decimalPlaceWheelViewList.length;i++) {
                this.decimalPlaceWheelViewList[i].setVisibility(View.GONE);
            }
        } else {
            decimalPointView.setVisibility(View.GONE);

            for (int i=0;i<this.decimalPlaceWheelViewList.length;i++) {
                this.decimalPlaceWheelViewList[i].setVisibility(View.GONE);
            }
        }

        this.appliedDecimalPlace = true;

        this.requireInvalidateWheel = true;
    }

    /**
     * Takes the digit count from the floored maximum: 99.9 gives "99", so two wheels, and 150
     * gives "150", so three. Every wheel below the top one gets the full 9..0 list. The top wheel
     * gets options from its maximum digit down to 0, and higher wheels are hidden.
     */
    private void applyRangeConstraint() {
        // We will always floor the max value
        String integralPart = String.valueOf((int) java.lang.Math.floor(this.maxValue));
        numberOfDigits = integralPart.length();
        int digitIndexToSpecial = numberOfDigits - 1;

        for (int i = 0;i < digitIndexToSpecial; i++) {
            this.digitOptionAdapterList[i].setOptionList(allDigitsList);
            this.digitWheelViewList[i].setVisibility(View.VISIBLE);
        }

        // The first character of the integer part is the highest digit the top wheel may offer;
        // for "150" it is 1, giving options "1","0".
        String digitText = integralPart.substring(0, 1);
        int maxAvailableDigit = Integer.valueOf(digitText).intValue();
        this.mostSignificantDigitOptions.clear();
        for (;maxAvailableDigit>=0;maxAvailableDigit--) {
            this.mostSignificantDigitOptions.add(String.valueOf(maxAvailableDigit));
        }

        this.digitOptionAdapterList[digitIndexToSpecial].setOptionList(this.mostSignificantDigitOptions);
        this.digitWheelViewList[digitIndexToSpecial].setVisibility(View.VISIBLE);

        // Hide the rest
        for (int i=digitIndexToSpecial+1;i<this.digitWheelViewList.length;i++) {
            this.digitWheelViewList[i].setVisibility(View.GONE);
        }

        this.appliedRangeConstraint = true;

        this.requireInvalidateWheel = true;
    }

    /**
     * Rounds the value to decimalPlaceCount places, with Locale.US so the decimal separator is
     * always '.'. It then uses the integer part for the integer wheels and the characters after
     * the dot for the fractional wheels. For example, with one decimal place, 72.46 becomes
     * "72.5", the integer wheels get 2, 7 and 0, and the tenths wheel gets 5.
     */
    private void setValueToWheels(float value) {
        // 1st, parse the decimal part
        // if decimal place is greater than zero: add decimal point to string
        // else floor the value
        String strValue = String.format(Locale.US, String.format(Locale.US, "%%.%df", this.decimalPlaceCount), value);
        value = ((Float) Float.valueOf(strValue)).floatValue();
        int intValue = (int) java.lang.Math.floor(value);

        // Peels off one digit per wheel from the ones upward. Each wheel's change listener is
        // detached while its position is set, so setting a position does not trigger the range
        // check part-way through.
        for (int i=0;i<this.numberOfDigits;i++) {
            int digitValue = intValue % 10;
            // remove change listener of digit wheel to temporary disable it
            digitWheelViewList[i].removeChangingListener(onWheelChangedListener);
            int digitIndex = digitOptionAdapterList[i].indexOf(String.valueOf(digitValue));
            // A digit missing from a wheel's options falls back to item 0, which is the largest
            // option on that wheel.
            if (digitIndex > -1) {
                digitWheelViewList[i].setCurrentItem(digitIndex);
            } else {
                digitWheelViewList[i].setCurrentItem(0);
            }
            digitWheelViewList[i].addChangingListener(onWheelChangedListener);

            intValue /= 10;
        }

        if (this.decimalPlaceCount > 0) {
            // Fractional digits are read as characters after the dot of the formatted string,
            // which has exactly decimalPlaceCount of them.
            int dotIndex = strValue.indexOf('.');

            for (int i=0;i<this.decimalPlaceCount;i++) {
                int decimalPlaceValue = Integer.valueOf(String.valueOf(strValue.charAt(dotIndex + 1 + i)));

                decimalPlaceWheelViewList[i].removeChangingListener(onWheelChangedListener);
                int decimalPlaceIndex = decimalPlaceOptionAdapterList[i].indexOf(String.valueOf(decimalPlaceValue));

                if (decimalPlaceIndex > -1) {
                    decimalPlaceWheelViewList[i].setCurrentItem(decimalPlaceIndex);
                } else {
                    decimalPlaceWheelViewList[i].setCurrentItem(0);
                }
                decimalPlaceWheelViewList[i].addChangingListener(onWheelChangedListener);
            }
        }

        // Indicate Wheel to require invalidate
        // When dialog is invoked, it will be invalidated
        this.requireInvalidateWheel = true;
    }

    /**
     * Applies the same look to every wheel: three visible rows, no shadows, and the dialog's
     * background and foreground drawables.
     */
    private void setWheelViewTheme(WheelView wheel) {
        wheel.setVisibleItems(3);
        wheel.setDrawShadows(false);
        wheel.setWheelBackground(R.drawable.dialog_number_picker_background);
        wheel.setWheelForeground(R.drawable.dialog_number_picker_foreground);
    }

    /**
     * Keeps units and their display labels in two parallel lists with matching indices, so the
     * wheel position maps straight back to a unit.
     */
    private static class MetricUnitWheelAdapter extends AbstractWheelTextAdapter {
        private List<MeasurementUnit> unitList;
        private List<String> optionList;

        private boolean isRequireInvalidateWheel = false;

        public MetricUnitWheelAdapter(Context context) {
            super(context);

            this.unitList = new ArrayList<MeasurementUnit>();
            this.optionList = new ArrayList<String>();
        }

        /**
         * Replaces all options and builds each label from a formatter made for the unit. It flags
         * the wheel for a redraw on the next onStart.
         */
        public void setOptionList(MeasurementUnit... unitOptions) {
            this.unitList.clear();
            this.optionList.clear();

            for (MeasurementUnit unit : unitOptions) {
                this.unitList.add(unit);

                AbstractMetricFormatter formatter = MeasurementUnit.makeMetricFormatter(unit);
                this.optionList.add(context.getString(formatter.getMetricUnitStringResourceId()));
            }

            this.isRequireInvalidateWheel = true;
        }

        /**
         * Same as setOptionList, except each label comes from the formatter in the map entry.
         */
        public void setOptionMap(Map<MeasurementUnit, AbstractMetricFormatter> unitOptions) {
            this.unitList.clear();
            this.optionList.clear();

            for (Map.Entry<MeasurementUnit, AbstractMetricFormatter> option : unitOptions.entrySet()) {
                this.unitList.add(option.getKey());
                this.optionList.add(context.getString(option.getValue().getMetricUnitStringResourceId()));
            }

            this.isRequireInvalidateWheel = true;
        }

        /**
         * Returns null for an index outside the list.
         */
        @Override
        public CharSequence getItemText(int index) {
            if (index >= 0 && index < getItemsCount()) {
                return this.optionList.get(index);
            }
            return null;
        }

        @Override
        public int getItemsCount() {
            return this.optionList.size();
        }

        public MeasurementUnit getItem(int index) {
            if (index >= 0 && index < this.unitList.size()) {
                return this.unitList.get(index);
            }
            return null;
        }

        /**
         * Returns -1 when the unit is not among the options, which setUnit treats as "select the
         * first option".
         */
        public int indexOf(MeasurementUnit unit) {
            return this.unitList.indexOf(unit);
        }

        @Override
        protected void configureTextView(TextView view) {
            super.configureTextView(view);

            view.setTypeface(FontUtil.getNumericTypeFace());
        }

        /**
         * Empties both lists without flagging a redraw; callers hide the wheel when they clear it.
         */
        public void clear() {
            this.unitList.clear();
            this.optionList.clear();
        }

        /**
         * The flag is raised when options are replaced and cleared by onWheelInvalidated after
         * onStart redraws the wheel.
         */
        public boolean isRequireInvalidateWheel() {
            return isRequireInvalidateWheel;
        }

        public void onWheelInvalidated() {
            this.isRequireInvalidateWheel = false;
        }
    }

    /**
     * Serves a list of digit strings to one number wheel, in the numeric typeface.
     */
    private static class OptionWheelAdapter extends AbstractWheelTextAdapter {
        private List<String> optionList;

        public OptionWheelAdapter(Context context) {
            super(context);

            this.optionList = new ArrayList<String>();
        }

        /**
         * Copies the given list into the adapter's own list, so changes to the source list
         * afterwards do not reach the wheel.
         */
        public void setOptionList(List<String> optionList) {
            this.optionList.clear();
            this.optionList.addAll(optionList);
        }

        @Override
        public CharSequence getItemText(int index) {
            if (index >= 0 && index < getItemsCount()) {
                return this.optionList.get(index);
            }
            return null;
        }

        @Override
        public int getItemsCount() {
            return this.optionList.size();
        }

        /**
         * Matches digit strings exactly, e.g. "5"; returns -1 when the digit is not offered.
         */
        public int indexOf(String item) {
            return this.optionList.indexOf(item);
        }

        @Override
        protected void configureTextView(TextView view) {
            super.configureTextView(view);

            view.setTypeface(FontUtil.getNumericTypeFace());
        }
    }

    /**
     * Called only from the OK button, with the number read from the visible wheels and the unit
     * chosen as described in the OK handler.
     */
    public interface ListenerInterface {
        /**
         * Callback when user click ok button in NumberPickerDialog
         * @param number Picked number and convert to float
         * @param unit Selected unit
         */
        void onNumberPicked(float number, MeasurementUnit unit);
    }

    /**
     * Does nothing when a number is picked; a subclass can override onNumberPicked.
     */
    public static class NumberPickerDialogListener implements ListenerInterface {
        @Override
        public void onNumberPicked(float number, MeasurementUnit unit) {

        }
    }
}
