/*
 * Hosts the history list for one major measurement type. makeExtrasWithoutDeviceFilter builds
 * launch extras holding only that type. onCreate reads the type from saved state or the intent
 * through initFromBundle, and on a first launch only it creates the list fragment with that type
 * and puts it in the container. onSaveInstanceState stores the type under the same
 * package-prefixed key so it comes back after recreation.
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
import hk.com.cynerex.android.projects.andesfit.fragment.history.HistoryListFragment;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.ui.ActionBarHelper;

public class HistoryListActivity extends BaseSessionRequiredInnerWithSharingActivity {

    public static final String TAG = "HistoryListActivity";

    private static final String KEY_MAJOR_MEASUREMENT_TYPE = "." + TAG + ".majorMeasurementType";

    private MeasurementType majorMeasurementType;

    /**
     * The type may be null and is stored as such. The key is still present, so initFromBundle
     * reads null back.
     */
    public static Bundle makeExtrasWithoutDeviceFilter(MeasurementType majorMeasurementType) {
        String PREFIX = MainApplication.getAppPackageName();

        Bundle extras = new Bundle();
        extras.putSerializable(PREFIX + KEY_MAJOR_MEASUREMENT_TYPE, majorMeasurementType);
        return extras;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTitle(R.string.app_name);
        super.getActionBarHelper().setActionIcon(ActionBarHelper.VisibleActionBarIcon.BACK_ICON);

        setContentView(R.layout.activity_history_list);

        // Saved state is preferred to the launch intent. With neither present, the type stays null
        // and the fragment is built with null.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        initFromBundle(bundle);

        // After recreation the fragment manager restores the list fragment, so one is created only
        // on a first launch. The tag lookup also skips creation if a list fragment is already
        // attached.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment historyListFragment = fragmentManager.findFragmentByTag(HistoryListFragment.TAG);
            if (historyListFragment == null) {
                historyListFragment = HistoryListFragment.newInstance(majorMeasurementType);
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.container, historyListFragment, HistoryListFragment.TAG);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commit();
            }
        }

    }

    /**
     * The field changes only when the key is present, so a bundle without it keeps the current
     * value.
     */
    private void initFromBundle(@Nullable Bundle bundle) {
        if (bundle != null) {
            String PREFIX = MainApplication.getAppPackageName();

            // Get majorMeasurementType
            String key = PREFIX + KEY_MAJOR_MEASUREMENT_TYPE;
            if (bundle.containsKey(key)) {
                this.majorMeasurementType = (MeasurementType) bundle.getSerializable(key);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        String PREFIX = MainApplication.getAppPackageName();
        outState.putSerializable(PREFIX + KEY_MAJOR_MEASUREMENT_TYPE, majorMeasurementType);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This re-reads the same saved bundle that onCreate already used, so the field gets the
        // same value again.
        initFromBundle(savedInstanceState);
    }

}
