/*
 * Shows the detail of one stored measure, choosing the detail fragment by the major measurement
 * type the screen was opened with. makeExtras packs the type as a Serializable and the measure as
 * a Parcelable. onCreate reads them back through initFromBundle, from saved state if present or
 * else from the launch intent. On a first launch only, it hands them to addMeasureDetailFragment.
 * onSaveInstanceState writes both fields back under the same package-prefixed keys so they survive
 * recreation.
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
import hk.com.cynerex.android.projects.andesfit.db.model.Measure;
import hk.com.cynerex.android.projects.andesfit.fragment.bloodGlucoseMeter.BloodGlucoseMeterHistoryDetailFragment;
import hk.com.cynerex.android.projects.andesfit.fragment.bloodPressureMeter.BloodPressureMeterHistoryDetailFragment;
import hk.com.cynerex.android.projects.andesfit.fragment.oximeter.OximeterHistoryDetailFragment;
import hk.com.cynerex.android.projects.andesfit.fragment.thermometer.ThermometerHistoryDetailFragment;
import hk.com.cynerex.android.projects.andesfit.fragment.weighingScale.WeighingScaleHistoryDetailFragment;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.ui.ActionBarHelper;

public class HistoryDetailActivity extends BaseSessionRequiredInnerWithSharingActivity {

    public static final String TAG = "HistoryDetailActivity";

    private static final String KEY_MAJOR_MEASUREMENT_TYPE = "." + TAG + ".majorMeasurementType";
    /**
     * The measure travels as a Parcelable, so it must be read with getParcelable, not
     * getSerializable, under this key.
     */
    private static final String KEY_MEASURE = "." + TAG + ".measure";

    private MeasurementType majorMeasurementType;
    private Measure measure;

    public static Bundle makeExtras(MeasurementType majorMeasurementType, Measure measure) {
        String PREFIX = MainApplication.getAppPackageName();
        Bundle extras = new Bundle();
        extras.putSerializable(PREFIX + KEY_MAJOR_MEASUREMENT_TYPE, majorMeasurementType);
        extras.putParcelable(PREFIX + KEY_MEASURE, measure);
        return extras;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTitle(R.string.app_name);
        super.getActionBarHelper().setActionIcon(ActionBarHelper.VisibleActionBarIcon.BACK_ICON);

        setContentView(R.layout.activity_history_detail);

        // Saved state takes priority over the intent extras. With neither present, both fields
        // stay null.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        initFromBundle(bundle);

        // After recreation the fragment manager restores the detail fragment itself, so a fragment
        // is added only the first time.
        if (savedInstanceState == null) {
            addMeasureDetailFragment(majorMeasurementType, measure);
        }
    }

    /**
     * Each field changes only when its key is present, so a bundle lacking a key leaves the
     * earlier value in place.
     */
    private void initFromBundle(@Nullable Bundle bundle) {
        if (bundle != null) {
            String PREFIX = MainApplication.getAppPackageName();

            // Get majorMeasurementType
            String key = PREFIX + KEY_MAJOR_MEASUREMENT_TYPE;
            if (bundle.containsKey(key)) {
                this.majorMeasurementType = (MeasurementType) bundle.getSerializable(key);
            }

            // Get measure
            key = PREFIX + KEY_MEASURE;
            if (bundle.containsKey(key)) {
                measure = bundle.getParcelable(key);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        String PREFIX = MainApplication.getAppPackageName();
        outState.putSerializable(PREFIX + KEY_MAJOR_MEASUREMENT_TYPE, majorMeasurementType);
        outState.putParcelable(PREFIX + KEY_MEASURE, measure);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        initFromBundle(savedInstanceState);
    }


    /**
     * One fragment is built per type and tagged with that fragment class's own TAG. This lets an
     * already attached fragment of the same kind be found and left alone.
     */
    private void addMeasureDetailFragment(MeasurementType majorMeasurementType, Measure measure) {

        String tag = null;
        Fragment measureDetailFragment = null;

        // A switch on an enum needs a non-null value. A null majorMeasurementType throws
        // NullPointerException before any fragment is built, so the launch extras must carry a
        // type.
        switch (majorMeasurementType) {
            case BLOOD_GLUCOSE_METER:
                measureDetailFragment = BloodGlucoseMeterHistoryDetailFragment.newInstance(measure);
                tag = BloodGlucoseMeterHistoryDetailFragment.TAG;
                break;
            case BLOOD_PRESSURE:
                measureDetailFragment = BloodPressureMeterHistoryDetailFragment.newInstance(measure);
                tag = BloodPressureMeterHistoryDetailFragment.TAG;
                break;
            case OXIMETER:
                measureDetailFragment = OximeterHistoryDetailFragment.newInstance(measure);
                tag = OximeterHistoryDetailFragment.TAG;
                break;
            case TEMPERATURE:
                measureDetailFragment = ThermometerHistoryDetailFragment.newInstance(measure);
                tag = ThermometerHistoryDetailFragment.TAG;
                break;
            // SCALE and TOOTH_BRUSHING share the weighing-scale detail fragment. Any other type,
            // such as MEASURE_TAPE, matches no case and leaves measureDetailFragment null, so no
            // transaction runs and the container stays empty.
            case SCALE:
            case TOOTH_BRUSHING:
                measureDetailFragment = WeighingScaleHistoryDetailFragment.newInstance(measure);
                tag = WeighingScaleHistoryDetailFragment.TAG;
                break;
        }

        if (measureDetailFragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // The transaction is skipped when a fragment with this tag is already attached, so a
            // repeated call does not replace it with a fresh instance.
            Fragment detailFragment = fragmentManager.findFragmentByTag(tag);
            if (detailFragment == null) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.container, measureDetailFragment, tag);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commit();
            }
        }
    }

}
