/*
 * Builds the manual-entry form for a thermometer and converts it into an upload request.
 * refreshView puts a two-choice row (body or surface) and a temperature row into the adapter, with
 * the temperature preset in the user's preferred unit. convertFromManualMeasurement finds those
 * rows by class, chooses a body or surface set from the option's selected index, and sends the
 * temperature in both Celsius and Fahrenheit. The option order built in refreshView matters,
 * because index 1 is read as surface. Null is returned when either row is missing.
 */
package hk.com.cynerex.android.projects.andesfit.manualMeasurement.helper;

import android.content.res.Resources;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.api.request.MeasureCreateRequest.ApiMeasure;
import hk.com.cynerex.android.projects.andesfit.api.request.MeasureCreateRequest.ApiMeasureSet;
import hk.com.cynerex.android.projects.andesfit.api.request.MeasureCreateRequest.ApiMeasureValue;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;
import hk.com.cynerex.android.projects.andesfit.manualMeasurement.ManualMeasureArrayAdapter;
import hk.com.cynerex.android.projects.andesfit.manualMeasurement.entry.BaseEntry;
import hk.com.cynerex.android.projects.andesfit.manualMeasurement.entry.FiniteOptionEntry;
import hk.com.cynerex.android.projects.andesfit.manualMeasurement.entry.NumericEntry;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.metric.Metric;
import hk.com.cynerex.android.projects.andesfit.metric.standard.TemperatureStandard;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.NumberPickerDialog;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.OptionWheelDialog;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ThermometerManualMeasurementHelper extends BaseManualMeasurementHelper {
    private static final String TAG = "ThermometerManualMeasurementHelper";

    @Override
    public void refreshView(ManualMeasureArrayAdapter adapter, ImageView image, TextView title, Resources resources, OptionWheelDialog optionDialog, NumberPickerDialog pickerDialog) {
        adapter.clear();

        { // Temperature Type
            // Order is significant: body is index 0 and surface is index 1, and
            // convertFromManualMeasurement keys on index 1 for surface. Reordering these strings
            // would swap how readings are filed.
            List<String> pickerOption = new ArrayList<>();
            pickerOption.add(resources.getString(R.string.thermometer_manual_measurement_temperature_type_body));
            pickerOption.add(resources.getString(R.string.thermometer_manual_measurement_temperature_type_surface));

            // This row carries no measurement type; convertFromManualMeasurement recognises it
            // only by being a FiniteOptionEntry.
            FiniteOptionEntry entry = new FiniteOptionEntry(optionDialog);
            entry.setLabel(resources.getString(R.string.thermometer_manual_measurement_label_temperature_type));
            entry.setOptionList(pickerOption);
            adapter.add(entry);
        }

        { // Temperature
            NumericEntry entry = new NumericEntry(pickerDialog, MeasurementType.TEMPERATURE, 1);
            entry.setAvailableUnits(Metric.TEMPERATURE_UNITS);

            // The preset is defined as 92.6 in Fahrenheit and converted when another unit is
            // preferred. Any unit other than DEGREE_FAHRENHEIT falls into the Celsius branch, so
            // the preset is either 92.6 or fahrenheitToCelsius(92.6).
            MeasurementUnit preferredUnit = AuthenticatedUser.getInstance().getPreferredMetricUnit(MeasurementType.TEMPERATURE);
            float value = 92.6F;
            switch(preferredUnit) {
                case DEGREE_FAHRENHEIT:
                    value = 92.6F;
                    break;
                case DEGREE_CELSIUS:
                default:
                    value = TemperatureStandard.fahrenheitToCelsius(92.6F);
                    break;
            }
            entry.setSelectedUnit(preferredUnit);
            entry.setValue(value);
            entry.setLabel(resources.getString(R.string.thermometer_manual_measurement_label_temperature));
            // The bound pair 199.9 and 0 is applied unchanged in both units; it is not converted
            // the way the preset value is.
            entry.setRange(199.9F, 0F);
            adapter.add(entry);
        }

        adapter.notifyDataSetChanged();

        image.setImageResource(R.drawable.device_ic_thermometer_white);
        title.setText(R.string.thermometer_module_title);
    }

    @Override
    public ApiMeasure convertFromManualMeasurement(ManualMeasureArrayAdapter adapter, UserProfile userProfile) {
        final int count = adapter.getCount();

        // initialize local variables as placeholder
        FiniteOptionEntry temperatureTypeEntry = null;
        NumericEntry temperatureEntry = null;

        // Entries are told apart by class. A second FiniteOptionEntry, or a NumericEntry arriving
        // after a TEMPERATURE row has been taken, throws InvalidParameterException rather than
        // returning null. A NumericEntry of any other type is not stored.
        for(int i=0; i<count; i++) {
            BaseEntry entry = adapter.getItem(i);
            if(entry instanceof NumericEntry) {
                NumericEntry numericEntry = (NumericEntry) entry;
                if(temperatureEntry != null) {
                    throw new InvalidParameterException(String.format("Only one %s is allowed.", "NumericEntry"));
                }
                switch(numericEntry.getMeasurementType()) {
                    case TEMPERATURE:
                        temperatureEntry = numericEntry;
                        break;
                }
            } else if(entry instanceof FiniteOptionEntry) {
                FiniteOptionEntry finiteOptionEntry = (FiniteOptionEntry) entry;
                if(temperatureTypeEntry != null) {
                    throw new InvalidParameterException(String.format("Only one %s is allowed.", "FiniteOptionEntry"));
                }
                temperatureTypeEntry = finiteOptionEntry;
            }
        }
        // Missing rows are only logged and give null, unlike the duplicate case above, which
        // throws.
        if(temperatureTypeEntry == null) {
            Log.e(TAG, "Insufficient Entry: Temperature Type");
            return null;
        }
        if(temperatureEntry == null) {
            Log.e(TAG, "Insufficient Entry: Temperature");
            return null;
        }

        // The outer measure is typed TEMPERATURE, while the single set inside it is
        // TEMPERATURE_BODY or TEMPERATURE_SURFACE.
        ApiMeasure apiMeasure = new ApiMeasure(new Date(), MeasurementType.TEMPERATURE.toString());
        { // appending temperature set
            ApiMeasureSet apiMeasureSet;
            // Any selected index other than 1 is filed as body temperature, so index 0 and every
            // other value take this branch.
            if(temperatureTypeEntry.getSelectedIndex() != 1 /* is not surface index */) {
                // appending body temperature set
                apiMeasureSet = new ApiMeasureSet(MeasurementType.TEMPERATURE_BODY.toString());
            } else {
                // appending surface temperature set
                apiMeasureSet = new ApiMeasureSet(MeasurementType.TEMPERATURE_SURFACE.toString());
            }

            // performing temperature value conversion, both Celsius and Fahrenheit values are sent
            float celsiusValue = 0F;
            float fahrenheitValue = 0F;
            // Whatever unit the row is in, both values are produced: the entered number is kept
            // exactly for its own unit and the other one is derived. For example, 37.0 entered in
            // Celsius sends "37.00000" as Celsius plus celsiusToFahrenheit(37.0) as Fahrenheit.
            // Units other than Fahrenheit are treated as Celsius.
            switch(temperatureEntry.getSelectedUnit()) {
                case DEGREE_FAHRENHEIT:
                    celsiusValue = TemperatureStandard.fahrenheitToCelsius(temperatureEntry.getValue());
                    fahrenheitValue = temperatureEntry.getValue();
                    break;
                case DEGREE_CELSIUS:
                default:
                    celsiusValue = temperatureEntry.getValue();
                    fahrenheitValue = TemperatureStandard.celsiusToFahrenheit(temperatureEntry.getValue());
                    break;
            }
            // Celsius is added before Fahrenheit. Both are formatted with five decimals and a '.'
            // separator.
            ApiMeasureValue apiMeasureValue = new ApiMeasureValue(MeasurementUnit.DEGREE_CELSIUS.toString(), String.format(Locale.US, "%.5f", celsiusValue));
            ApiMeasureValue apiMeasureValueInFahrenheit = new ApiMeasureValue(MeasurementUnit.DEGREE_FAHRENHEIT.toString(), String.format(Locale.US, "%.5f", fahrenheitValue));
            apiMeasureSet.addMeasureValue(apiMeasureValue);
            apiMeasureSet.addMeasureValue(apiMeasureValueInFahrenheit);
            apiMeasure.addMeasureSet(apiMeasureSet);
        }

        return apiMeasure;
    }
}
