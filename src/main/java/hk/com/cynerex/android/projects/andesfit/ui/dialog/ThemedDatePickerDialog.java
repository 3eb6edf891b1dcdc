/*
 * A date picker dialog that applies app fonts to its title, its day, month and year spinners and
 * its two buttons on the first start, and that sets date bounds in two steps. The font changes
 * happen in onStart so the platform views exist by then. Any view that is missing by name, or is
 * of another type, is skipped, and a flag keeps later starts from repeating the work.
 */
package hk.com.cynerex.android.projects.andesfit.ui.dialog;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.util.FontUtil;

public class ThemedDatePickerDialog extends DatePickerDialog {

    private static final String TAG = ThemedDatePickerDialog.class.getSimpleName();

    /**
     * A millisecond offset used only by setMinDate and setMaxDate for their first, temporary
     * bound.
     */
    private static final long UPDATE_MIN_MAX_DATE_HACK_OFFSET_TIMESTAMP_MILLSEC = 31968000000L;

    private boolean appliedAppTypeFace = false;

    public ThemedDatePickerDialog(Context context, int themeResId, OnDateSetListener listener, int year, int month, int day) {
        super(context, themeResId, listener, year, month, day);
    }

    public ThemedDatePickerDialog(Context context, OnDateSetListener listener, int year, int month, int day) {
        super(context, listener, year, month, day);
    }

    @Override
    public void onStart() {
        super.onStart();

        if(!appliedAppTypeFace) {
            Resources resources = getContext().getResources();

            // Title font
            int alertTitleId = resources.getIdentifier("alertTitle", "id", "android");
            if (alertTitleId > 0) {
                View tv = this.findViewById(alertTitleId);
                if (tv != null && tv instanceof TextView) {
                    ((TextView) tv).setTypeface(FontUtil.getRegularTypeFace());
                }
            }

            // Numeric picker font
            String[] numericPickerIds = {"day","month","year"};
            // Looks up each platform id by name; ids missing from the current layout come back as
            // 0 and are skipped, as are views that are not NumberPickers.
            for(int i = 0; i < 3; ++i) {
                int numPickerId = resources.getIdentifier(numericPickerIds[i], "id", "android");
                if (numPickerId > 0) {
                    View numericPickerView = this.findViewById(numPickerId);
                    if (numericPickerView != null && numericPickerView instanceof NumberPicker) {
                        FontUtil.setNumberPickerFont((NumberPicker)numericPickerView, FontUtil.getRegularTypeFace());
                    }
                }
            }

            // Button font
            Button positiveButton = this.getButton(DialogInterface.BUTTON_POSITIVE);
            if(positiveButton != null) {
                // On the first start, the labels are replaced with the app's OK and Cancel
                // strings, overriding whatever text the platform or caller set.
                positiveButton.setText(R.string.button_ok);
                positiveButton.setTypeface(FontUtil.getButtonTypeFace());
            }
            Button negativeButton = this.getButton(DialogInterface.BUTTON_NEGATIVE);
            if(negativeButton != null) {
                negativeButton.setText(R.string.button_cancel);
                negativeButton.setTypeface(FontUtil.getButtonTypeFace());
            }
            appliedAppTypeFace = true;
        }
    }

    // Set an offset bound first, then the real one, so the picker refreshes its range
    public void setMinDate(long minDate) {
        // For a minDate m, the picker first gets m minus the offset and then m, so the bound that
        // stays in effect is exactly m.
        getDatePicker().setMinDate(minDate - UPDATE_MIN_MAX_DATE_HACK_OFFSET_TIMESTAMP_MILLSEC);
        getDatePicker().setMinDate(minDate);
    }
    public void setMaxDate(long maxDate) {
        // Mirrors setMinDate: the bound is first pushed past maxDate by the offset, then settles
        // on maxDate itself.
        getDatePicker().setMaxDate(maxDate + UPDATE_MIN_MAX_DATE_HACK_OFFSET_TIMESTAMP_MILLSEC);
        getDatePicker().setMaxDate(maxDate);
    }
}
