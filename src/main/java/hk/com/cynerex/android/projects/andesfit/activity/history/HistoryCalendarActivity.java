/*
 * Hosts a calendar view of measurement history for one major measurement type, opened on a chosen
 * date. Callers build the launch extras with makeExtras. onCreate reads them through
 * initFromBundle, taking the saved state instead after recreation, and on a first launch only it
 * creates the calendar fragment with those values and places it in the container.
 * onSaveInstanceState writes the same two fields under the same keys, so the fields survive
 * recreation while the fragment manager restores the fragment itself.
 */
package hk.com.cynerex.android.projects.andesfit.activity.history;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.BaseSessionRequiredInnerWithSharingActivity;
import hk.com.cynerex.android.projects.andesfit.fragment.history.HistoryCalendarFragment;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.ui.ActionBarHelper;

import java.util.Date;

public class HistoryCalendarActivity extends BaseSessionRequiredInnerWithSharingActivity {

    public static final String TAG = "HistoryCalendarActivity";

    /**
     * Both keys are only suffixes. Every read and write prepends the app package name, so
     * makeExtras, initFromBundle and onSaveInstanceState must all build the full key the same way.
     */
    private static final String KEY_MAJOR_MEASUREMENT_TYPE = "." + TAG + ".majorMeasurementType";
    private static final String EXTRA_SELECTED_DATE = "." + TAG + ".selectedDate";

    private MeasurementType majorMeasurementType;
    private Date selectedDate;

    /**
     * Either argument may be null. A null is still stored under its key, and because the key is
     * present, initFromBundle reads it back as null.
     */
    public static Bundle makeExtras(MeasurementType majorMeasurementType, Date selectedDate) {
        String PREFIX = MainApplication.getAppPackageName();

        Bundle extras = new Bundle();
        extras.putSerializable(PREFIX + KEY_MAJOR_MEASUREMENT_TYPE, majorMeasurementType);
        extras.putSerializable(PREFIX + EXTRA_SELECTED_DATE, selectedDate);
        return extras;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTitle(R.string.app_name);
        super.getActionBarHelper().setActionIcon(ActionBarHelper.VisibleActionBarIcon.BACK_ICON);

        setContentView(R.layout.activity_history_calendar);

        // After recreation the saved state wins over the launch intent, so the fields reflect what
        // onSaveInstanceState wrote last. A launch with no extras leaves both fields null.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        initFromBundle(bundle);

        // This runs on a first launch only. After recreation the fragment manager re-adds the
        // existing fragment, and replacing it here would throw away the restored one.
        if (savedInstanceState == null) {
            FragmentManager fragmentMananger = getSupportFragmentManager();
            Fragment historyCalendarFragment = fragmentMananger.findFragmentByTag(HistoryCalendarFragment.TAG);
            if (historyCalendarFragment == null) {
                historyCalendarFragment = HistoryCalendarFragment.newInstance(majorMeasurementType, selectedDate);
                FragmentTransaction ft = fragmentMananger.beginTransaction();
                ft.replace(R.id.container, historyCalendarFragment, HistoryCalendarFragment.TAG);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commit();
            }
        }
    }

    /**
     * Each value is copied only when its key is present, so a missing key keeps the field's
     * current value instead of clearing it. A null bundle changes nothing.
     */
    private void initFromBundle(@Nullable Bundle from) {
        if (from != null) {
            String PREFIX = MainApplication.getAppPackageName();

            String key = PREFIX + KEY_MAJOR_MEASUREMENT_TYPE;
            if (from.containsKey(key)) {
                majorMeasurementType = (MeasurementType) from.getSerializable(key);
            }

            key = PREFIX + EXTRA_SELECTED_DATE;
            if (from.containsKey(key)) {
                selectedDate = (Date) from.getSerializable(key);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        String PREFIX = MainApplication.getAppPackageName();
        // The fields are written even when null, so a later restore finds the keys and sets the
        // fields back to null.
        outState.putSerializable(PREFIX + KEY_MAJOR_MEASUREMENT_TYPE, majorMeasurementType);
        outState.putSerializable(PREFIX + EXTRA_SELECTED_DATE, selectedDate);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This reapplies the fields after onCreate has already read them from the same bundle, and
        // the second read gives the same values.
        initFromBundle(savedInstanceState);
    }
}
