/*
 * Gives the toothbrush a manual-entry screen with no input rows: refreshView only resets the list
 * and sets the device icon and title, and conversion yields nothing.
 */
package hk.com.cynerex.android.projects.andesfit.manualMeasurement.helper;

import android.content.res.Resources;
import android.widget.ImageView;
import android.widget.TextView;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.api.request.MeasureCreateRequest.ApiMeasure;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;
import hk.com.cynerex.android.projects.andesfit.manualMeasurement.ManualMeasureArrayAdapter;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.NumberPickerDialog;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.OptionWheelDialog;

public class ToothbrushManualMeasurementHelper extends BaseManualMeasurementHelper {
    private static final String TAG = "ToothbrushManualMeasurementHelper";

    @Override
    public void refreshView(ManualMeasureArrayAdapter adapter, ImageView image, TextView title, Resources resources, OptionWheelDialog optionDialog, NumberPickerDialog pickerDialog) {
        // Clearing and then notifying leaves the list visibly empty, removing any rows placed
        // there before.
        adapter.clear();
        adapter.notifyDataSetChanged();

        image.setImageResource(R.drawable.device_ic_toothbrush_blue);
        title.setText(R.string.toothbrush_module_title);
    }

    @Override
    public ApiMeasure convertFromManualMeasurement(ManualMeasureArrayAdapter adapter, UserProfile userProfile) {
        // Always null, whatever the adapter holds, so a manual toothbrush entry never produces a
        // measure.
        return null;
    }
}
