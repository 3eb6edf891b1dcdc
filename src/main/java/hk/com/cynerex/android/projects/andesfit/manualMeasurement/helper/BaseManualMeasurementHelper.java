/*
 * Defines the two steps of a device-specific manual entry screen. refreshView fills the adapter
 * with that device's rows, wires them to the dialogs and sets the header icon and title.
 * convertFromManualMeasurement later reads those rows back and builds the API measure object, or
 * returns null.
 */
package hk.com.cynerex.android.projects.andesfit.manualMeasurement.helper;

import android.content.res.Resources;
import android.widget.ImageView;
import android.widget.TextView;

import hk.com.cynerex.android.projects.andesfit.api.request.MeasureCreateRequest;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;
import hk.com.cynerex.android.projects.andesfit.manualMeasurement.ManualMeasureArrayAdapter;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.NumberPickerDialog;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.OptionWheelDialog;

public abstract class BaseManualMeasurementHelper {
    public abstract void refreshView(ManualMeasureArrayAdapter adapter, ImageView iconImageView, TextView titleTextView, Resources res, OptionWheelDialog optionWheelDialog, NumberPickerDialog numberPickerDialog);
    public abstract MeasureCreateRequest.ApiMeasure convertFromManualMeasurement(ManualMeasureArrayAdapter adapter, UserProfile userProfile);
}
