/*
 * Sets up the measuring tape screen with no entry rows. refreshView empties the adapter and only
 * updates the header icon and title, and convertFromManualMeasurement returns null for any input,
 * so no measure is built for this device.
 */
package hk.com.cynerex.android.projects.andesfit.manualMeasurement.helper;

import android.content.res.Resources;
import android.widget.ImageView;
import android.widget.TextView;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.api.request.MeasureCreateRequest;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;
import hk.com.cynerex.android.projects.andesfit.manualMeasurement.ManualMeasureArrayAdapter;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.NumberPickerDialog;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.OptionWheelDialog;

public class MeasuringTapeManualMeasurementHelper extends BaseManualMeasurementHelper {
    private static final String TAG = MeasuringTapeManualMeasurementHelper.class.getSimpleName();

    @Override
    public void refreshView(ManualMeasureArrayAdapter adapter, ImageView iconImageView, TextView titleTextView, Resources res, OptionWheelDialog optionWheelDialog, NumberPickerDialog numberPickerDialog) {
        adapter.clear();

        // The notify is still needed so any rows present before the clear disappear from the
        // screen.
        adapter.notifyDataSetChanged();

        // This helper uses the black icon variant, where the other helpers use white ones.
        iconImageView.setImageResource(R.drawable.device_ic_measuring_tape_black);
        titleTextView.setText(R.string.measuring_tape_module_title);
    }

    @Override
    public MeasureCreateRequest.ApiMeasure convertFromManualMeasurement(ManualMeasureArrayAdapter adapter, UserProfile userProfile) {
        // Callers get null here, the same result the other helpers give when a required row is
        // absent.
        return null;
    }
}
