/*
 * Lets a signed-in user choose the preferred unit for weight, temperature, length and blood
 * substance concentration, all kept in one UserProfilePreference. The preference comes from the
 * saved state, else the intent extras, else the user's default, else a new one linked to the
 * default user profile. Each toggle button lists the units of one Metric group in the same order
 * as a backing list, so a clicked position maps to a unit, and that unit's enum ordinal is stored
 * as the preferred id. refreshView maps the stored ordinals back to toggle positions. The action
 * bar save button persists the preference, and a dialog then closes the activity.
 */
package hk.com.cynerex.android.projects.andesfit.activity.profile;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.BaseSessionRequiredInnerActivity;
import hk.com.cynerex.android.projects.andesfit.db.dao.UserProfilePreferenceDao;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfilePreference;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.metric.Metric;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.ui.ActionBarHelper;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedAlertDialog;
import hk.com.cynerex.android.projects.andesfit.view.ThemedToggleButton;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@code BaseSessionRequiredInnerActivity} used to edit the preferred metric units
 * of the {@code UserProfilePreference}.
 */
public class MetricUnitPreferenceActivity extends BaseSessionRequiredInnerActivity {

    /**
     * The log tag name of this class.
     */
    public static final String TAG = MetricUnitPreferenceActivity.class.getSimpleName();

    /**
     * The bundle key to save and restore the user profile preference.
     */
    private final static String KEY_USER_PROFILE_PREFERENCE =
            "." + TAG + ".userProfilePreference";


    /**
     * The preferred weight unit option.
     */
    private List<MeasurementUnit> weightUnitOptions;
    /**
     * The preferred temperature unit option.
     */
    private List<MeasurementUnit> temperatureUnitOptions;
    /**
     * The preferred length displayed unit option.
     */
    private List<MeasurementUnit> lengthUnitOptions;
    /**
     * The preferred blood substance Concentration unit option.
     */
    private List<MeasurementUnit> bloodSubstanceUnitOptions;

    /**
     * The weight unit option view.
     */
    private ThemedToggleButton weightUnitToggleButton;
    /**
     * The temperature unit option view.
     */
    private ThemedToggleButton temperatureUnitToggleButton;
    /**
     * The length unit option view.
     */
    private ThemedToggleButton lengthUnitToggleButton;
    /**
     * The blood substance unit option view.
     */
    private ThemedToggleButton bloodSubstanceUnitToggleButton;
    /**
     * The user profile preference holder.
     */
    private UserProfilePreference userProfilePreference;


    /**
     * Model, action bar and layout are set up first. The option lists must be filled before
     * initUIElement, because the toggle labels are built from them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // try to get parameters
        Bundle inBundle = savedInstanceState != null ?
                savedInstanceState : getIntent().getExtras();
        initFromBundle(inBundle);

        if (this.userProfilePreference == null) {
            this.userProfilePreference = AuthenticatedUser.getInstance().getDefaultUserProfilePreference();
            // The field is still null when the user has no default preference. A fresh preference
            // is then created and linked to the default user profile, so the rest of the activity
            // never sees null.
            if (this.userProfilePreference == null) {
                this.userProfilePreference = new UserProfilePreference();
                this.userProfilePreference.setUserProfile(AuthenticatedUser.getInstance().getDefaultUserProfile());
            }
        }


        getActionBarHelper().setActionIcon(ActionBarHelper.VisibleActionBarIcon.BACK_ICON);
        // The text add-on button acts as the save action. Its clicks arrive in
        // onAddonButtonClicked.
        getActionBarHelper().enableTextAddonButton(getString(R.string.button_save));

        setContentView(R.layout.activity_metric_unit_preference);

        // Each list keeps the order of its Metric group. Toggle positions are indexes into these
        // lists, so the labels from convertList, the lookups in the listeners and the indexOf
        // calls in refreshView all rely on that shared order.
        weightUnitOptions = new ArrayList<MeasurementUnit>();
        for (MeasurementUnit weightUnit : Metric.WEIGHT_UNITS) {
            weightUnitOptions.add(weightUnit);
        }
        temperatureUnitOptions = new ArrayList<MeasurementUnit>();
        for (MeasurementUnit temperatureUnit : Metric.TEMPERATURE_UNITS) {
            temperatureUnitOptions.add(temperatureUnit);
        }
        lengthUnitOptions = new ArrayList<MeasurementUnit>();
        for (MeasurementUnit lengthUnit : Metric.LENGTH_UNITS) {
            lengthUnitOptions.add(lengthUnit);
        }
        bloodSubstanceUnitOptions = new ArrayList<MeasurementUnit>();
        for (MeasurementUnit bloodSubstanceUnit : Metric.BLOOD_SUBSTANCE_CONCENTRATION_UNITS) {
            bloodSubstanceUnitOptions.add(bloodSubstanceUnit);
        }

        initUIElement();
    }

    /**
     * Initialize the activity content with the given bundle parameters.
     *
     * @param bundle The bundle.
     */
    private void initFromBundle(Bundle bundle) {
        // get savedInstanceState
        if (bundle != null) {
            String key = MainApplication.getAppPackageName() + KEY_USER_PROFILE_PREFERENCE;
            if (bundle.containsKey(key)) {
                // This key matches the one built in onSaveInstanceState. When the key is absent
                // the field is left untouched, so the fallbacks in onCreate apply.
                this.userProfilePreference = bundle.getParcelable(key);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the preference with its unsaved unit choices, so recreation restores them instead
        // of the stored values.
        outState.putParcelable(MainApplication.getAppPackageName() + KEY_USER_PROFILE_PREFERENCE, this.userProfilePreference);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        initFromBundle(savedInstanceState);
    }

    // life cycle start
    @Override
    public void onResume() {
        super.onResume();

        super.setTitle(R.string.metric_unit_preference_module_title);

        // Selects the toggle positions from the model on every resume, including after state has
        // been restored.
        refreshView();
    }

    @Override
    public void onAddonButtonClicked(View v) {
        super.onAddonButtonClicked(v);

        // Persists all four preferred unit ids at once. Toggle clicks only change the in-memory
        // preference.
        UserProfilePreferenceDao.getInstance().save(this.userProfilePreference);

        ThemedAlertDialog saveSucceedAlertDialog = new ThemedAlertDialog(this);
        saveSucceedAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only this OK button finishes the activity; no dismiss listener is set on
                        // this dialog.
                        MetricUnitPreferenceActivity.this.finish();
                    }
                });
        saveSucceedAlertDialog.setMessage(
                getString(R.string.metric_unit_preference_save_succeeded)
        );
        saveSucceedAlertDialog.setTitle(null);
        saveSucceedAlertDialog.show();
    }

    private void initUIElement() {
        this.weightUnitToggleButton =
                (ThemedToggleButton) findViewById(R.id.weightUnitToggleButton);
        this.temperatureUnitToggleButton =
                (ThemedToggleButton) findViewById(R.id.temperatureUnitToggleButton);
        this.lengthUnitToggleButton =
                (ThemedToggleButton) findViewById(R.id.lengthUnitToggleButton);
        this.bloodSubstanceUnitToggleButton =
                (ThemedToggleButton) findViewById(R.id.bloodSubstanceUnitToggleButton);

        // Labels are built in list order, so position n in the toggle is
        // bloodSubstanceUnitOptions.get(n).
        this.bloodSubstanceUnitToggleButton.setOptionList(convertList(this.bloodSubstanceUnitOptions));

        this.bloodSubstanceUnitToggleButton.setToggleButtonListener(new ThemedToggleButton.ToggleButtonListener() {
            @Override
            public void onButtonClicked(int selectedPosition) {
                MeasurementUnit unit = bloodSubstanceUnitOptions.get(selectedPosition);
                // The unit's enum ordinal is stored as its id, and refreshView reverses this with
                // MeasurementUnit.values(). Reordering the enum constants would therefore change
                // what already stored ids mean.
                userProfilePreference.setPreferredBloodSubstanceConcentrationUnitId(unit.ordinal());
            }
        });

        this.lengthUnitToggleButton.setOptionList(convertList(this.lengthUnitOptions));

        this.lengthUnitToggleButton.setToggleButtonListener(new ThemedToggleButton.ToggleButtonListener() {
            @Override
            public void onButtonClicked(int selectedPosition) {
                MeasurementUnit unit = lengthUnitOptions.get(selectedPosition);
                userProfilePreference.setPreferredLengthUnitId(unit.ordinal());
            }
        });

        this.temperatureUnitToggleButton.setOptionList(convertList(this.temperatureUnitOptions));

        this.temperatureUnitToggleButton.setToggleButtonListener(new ThemedToggleButton.ToggleButtonListener() {
            @Override
            public void onButtonClicked(int selectedPosition) {
                MeasurementUnit unit = temperatureUnitOptions.get(selectedPosition);
                userProfilePreference.setPreferredTemperatureUnitId(unit.ordinal());
            }
        });

        this.weightUnitToggleButton.setOptionList(convertList(this.weightUnitOptions));

        this.weightUnitToggleButton.setToggleButtonListener(new ThemedToggleButton.ToggleButtonListener() {
            @Override
            public void onButtonClicked(int selectedPosition) {
                MeasurementUnit unit = weightUnitOptions.get(selectedPosition);
                userProfilePreference.setPreferredWeightUnitId(unit.ordinal());
            }
        });
    }

    /**
     * Builds one label per unit, in list order. The formatter made for each unit supplies a string
     * resource id, and an id of zero or below yields an empty label, so array positions still line
     * up with list indexes.
     */
    private CharSequence[] convertList(List<MeasurementUnit> measurementUnits) {
        CharSequence[] charSequenceArray = new CharSequence[measurementUnits.size()];

        int i = 0;
        for (MeasurementUnit unit : measurementUnits) {
            int unitStringResourceId = MeasurementUnit.makeMetricFormatter(unit).getMetricUnitStringResourceId();
            if (unitStringResourceId > 0) {
                charSequenceArray[i++] = getString(unitStringResourceId);
            } else {
                charSequenceArray[i++] = "";
            }
        }

        return charSequenceArray;
    }

    /**
     * Refresh the UI element from the data model.
     */
    private void refreshView() {
        try {
            // Treats the stored id as an enum ordinal. An id below zero or past the last constant
            // throws ArrayIndexOutOfBoundsException, which is logged and leaves the toggle's
            // selection unchanged. A valid unit that is not in this group's list makes indexOf
            // return -1.
            MeasurementUnit unit = MeasurementUnit.values()[userProfilePreference.getPreferredBloodSubstanceConcentrationUnitId()];
            this.bloodSubstanceUnitToggleButton.setSelectedIndex(bloodSubstanceUnitOptions.indexOf(unit));
        } catch (ArrayIndexOutOfBoundsException ex) {
            Log.w(TAG, ex.getMessage(), ex);
        }

        try {
            // The same lookup is repeated for length. Each of the four blocks catches its own
            // exception, so one bad id does not stop the other toggles from being selected.
            MeasurementUnit unit = MeasurementUnit.values()[userProfilePreference.getPreferredLengthUnitId()];
            this.lengthUnitToggleButton.setSelectedIndex(lengthUnitOptions.indexOf(unit));
        } catch (ArrayIndexOutOfBoundsException ex) {
            Log.w(TAG, ex.getMessage(), ex);
        }

        try {
            MeasurementUnit unit = MeasurementUnit.values()[userProfilePreference.getPreferredTemperatureUnitId()];
            this.temperatureUnitToggleButton.setSelectedIndex(temperatureUnitOptions.indexOf(unit));
        } catch (ArrayIndexOutOfBoundsException ex) {
            Log.w(TAG, ex.getMessage(), ex);
        }

        try {
            MeasurementUnit unit = MeasurementUnit.values()[userProfilePreference.getPreferredWeightUnitId()];
            this.weightUnitToggleButton.setSelectedIndex(weightUnitOptions.indexOf(unit));
        } catch (ArrayIndexOutOfBoundsException ex) {
            Log.w(TAG, ex.getMessage(), ex);
        }
    }
}
