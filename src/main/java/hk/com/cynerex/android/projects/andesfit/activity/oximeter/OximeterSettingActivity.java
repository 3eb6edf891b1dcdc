/*
 * Lets a signed-in user edit four oximeter alert limits, held in one UserProfilePreference: a high
 * and a low bound for oxygen saturation and for pulse rate. The preference comes from the saved
 * state if there is one, else the intent extras, else the authenticated user's default, and it is
 * written back to the bundle whenever the state is saved. Tapping a row opens a number picker
 * whose range is bounded by the paired limit. Picking a value writes it into the in-memory
 * preference and redraws every row through refreshView. Nothing is persisted until the save button
 * stores the preference through the DAO and shows a dialog whose dismissal closes the activity.
 */
package hk.com.cynerex.android.projects.andesfit.activity.oximeter;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.BaseSessionRequiredInnerActivity;
import hk.com.cynerex.android.projects.andesfit.db.dao.UserProfilePreferenceDao;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfilePreference;
import hk.com.cynerex.android.projects.andesfit.metric.AbstractMetricFormatter;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.metric.unit.FrequencyFormatterInPerMinute;
import hk.com.cynerex.android.projects.andesfit.metric.unit.PercentageFormatter;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.ui.ActionBarHelper;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.NumberPickerDialog;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedAlertDialog;
import hk.com.cynerex.android.projects.andesfit.view.row.SimpleSettingRow;

/**
 * A {@code BaseSessionRequiredInnerActivity} used as device setting activity.
 * <p>
 * For edit user setting {@code UserProfilePreference}.
 * </p>
 */
public class OximeterSettingActivity extends BaseSessionRequiredInnerActivity {

    /**
     * The log tag.
     */
    public static final String TAG = OximeterSettingActivity.class.getSimpleName();

    /**
     * The bundle key to keep user profile preference preference data.
     */
    private final static String KEY_USER_PROFILE_PREFERENCE = "." + TAG + ".userProfilePreference";


    /**
     * The oximeter oxygen saturation level (SpO2) alert high limit setting settings section view.
     */
    private SimpleSettingRow oxygenSaturationLevelAlertHighLimitSettingRow;
    /**
     * The oximeter oxygen saturation level (SpO2) alert low limit setting settings section view.
     */
    private SimpleSettingRow oxygenSaturationLevelAlertLowLimitSettingRow;
    /**
     * The oximeter pulse rate alert high limit setting settings section view.
     */
    private SimpleSettingRow pulseRateAlertHighLimitSettingRow;
    /**
     * The oximeter pulse rate alert low limit setting settings section view.
     */
    private SimpleSettingRow pulseRateAlertLowLimitSettingRow;
    /**
     * The oxygen saturation level alert high limit number picker dialog.
     */
    private NumberPickerDialog oxygenSaturationLevelAlertHighLimitDialog;
    /**
     * The oxygen saturation level alert low limit number picker dialog.
     */
    private NumberPickerDialog oxygenSaturationLevelAlertLowLimitDialog;
    /**
     * The pulse rate alert high limit number picker dialog.
     */
    private NumberPickerDialog pulseRateAlertHighLimitDialog;
    /**
     * The pulse rate alert low limit number picker dialog.
     */
    private NumberPickerDialog pulseRateAlertLowLimitDialog;
    /**
     * The saved setting dialog.
     */
    private ThemedAlertDialog savedDialog;
    /**
     * The save button.
     */
    private Button saveButton;


    /**
     * The user profile preference holder.
     */
    private UserProfilePreference userProfilePreference;
    /**
     * The percentage metric data formatter.
     */
    private AbstractMetricFormatter percentageFormatter;
    /**
     * The frequency in per minute metric data formatter.
     */
    private AbstractMetricFormatter frequencyFormatterInPerMinute;

    /**
     * Builds the model, then the layout, the rows, the formatters and the pickers, in that order.
     * The row click listeners set up in initUIElement read the picker fields only when a row is
     * tapped, so creating the pickers after them still works. refreshView first runs from
     * onResume, after the formatters exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null saved state wins over the launch extras, so a preference edited before
        // recreation is not replaced by what the caller passed.
        Bundle inBundle = savedInstanceState != null ?
                savedInstanceState : getIntent().getExtras();
        initFromBundle(inBundle);

        // Neither bundle held the key, so the activity starts from the authenticated user's
        // default preference. All later code dereferences this field without a null check.
        if (userProfilePreference == null) {
            userProfilePreference = AuthenticatedUser.getInstance().getDefaultUserProfilePreference();
        }

        super.setTitle(R.string.actionbar_title_device_setting);
        // The layout must be set before initUIElement, whose findViewById calls would otherwise
        // find no views.
        setContentView(R.layout.activity_oximeter_setting);

        initUIElement();


        // The formatters supply both the unit handed to each picker and the row text in
        // refreshView, so they must exist before the pickers are configured.
        percentageFormatter = new PercentageFormatter();
        percentageFormatter.setMeasureValueRelativeSize(1);
        frequencyFormatterInPerMinute = new FrequencyFormatterInPerMinute();
        frequencyFormatterInPerMinute.setMeasureValueRelativeSize(1);


        oxygenSaturationLevelAlertHighLimitDialog = new NumberPickerDialog(this);
        oxygenSaturationLevelAlertHighLimitDialog.setUnit(this.percentageFormatter.getUnit());

        oxygenSaturationLevelAlertHighLimitDialog.setNumberPickerDialogListener(new NumberPickerDialog.NumberPickerDialogListener() {
            @Override
            public void onNumberPicked(float value, MeasurementUnit unit) {
                // The picked float is cast to int, which drops any fraction (95.0 becomes 95). The
                // row is redrawn, but nothing is saved yet.
                userProfilePreference.setOximeterOxygenSaturationLevelAlertHighLimit((int) value);
                OximeterSettingActivity.this.refreshView();
            }
        });

        oxygenSaturationLevelAlertLowLimitDialog = new NumberPickerDialog(this);
        oxygenSaturationLevelAlertLowLimitDialog.setUnit(this.percentageFormatter.getUnit());

        oxygenSaturationLevelAlertLowLimitDialog.setNumberPickerDialogListener(new NumberPickerDialog.NumberPickerDialogListener() {
            @Override
            public void onNumberPicked(float value, MeasurementUnit unit) {
                userProfilePreference.setOximeterOxygenSaturationLevelAlertLowLimit((int) value);
                OximeterSettingActivity.this.refreshView();
            }
        });


        // The pulse pickers take their unit from the per-minute formatter instead of the
        // percentage formatter.
        pulseRateAlertHighLimitDialog = new NumberPickerDialog(this);
        pulseRateAlertHighLimitDialog.setUnit(this.frequencyFormatterInPerMinute.getUnit());

        pulseRateAlertHighLimitDialog.setNumberPickerDialogListener(new NumberPickerDialog.NumberPickerDialogListener() {
            @Override
            public void onNumberPicked(float value, MeasurementUnit unit) {
                userProfilePreference.setOximeterPulseRateAlertHighLimit((int) value);
                OximeterSettingActivity.this.refreshView();
            }
        });

        pulseRateAlertLowLimitDialog = new NumberPickerDialog(this);
        pulseRateAlertLowLimitDialog.setUnit(this.frequencyFormatterInPerMinute.getUnit());

        pulseRateAlertLowLimitDialog.setNumberPickerDialogListener(new NumberPickerDialog.NumberPickerDialogListener() {
            @Override
            public void onNumberPicked(float value, MeasurementUnit unit) {
                userProfilePreference.setOximeterPulseRateAlertLowLimit((int) value);
                OximeterSettingActivity.this.refreshView();
            }
        });
    }

    /**
     * Restore the UI state from the given bundle.
     * <p/>
     * @param bundle The saved state or the intent extras.
     */
    private void initFromBundle(Bundle bundle) {
        // get savedInstanceState
        if (bundle != null) {
            // The key is prefixed with the app package name. onSaveInstanceState builds the same
            // key, so the two must stay in step.
            String key = MainApplication.getAppPackageName() + KEY_USER_PROFILE_PREFERENCE;
            if (bundle.containsKey(key)) {
                // Replaces any current preference. If the key is absent the field keeps its value,
                // which during onCreate is still null.
                userProfilePreference = bundle.getParcelable(key);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        String key = MainApplication.getAppPackageName() + KEY_USER_PROFILE_PREFERENCE;
        // Stores the preference together with its unsaved edits, so a recreated activity gets them
        // back through initFromBundle.
        outState.putParcelable(key, userProfilePreference);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads the same key again after onCreate has already done so, and replaces the field with
        // the stored preference.
        initFromBundle(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        getActionBarHelper().setActionIcon(ActionBarHelper.VisibleActionBarIcon.BACK_ICON);

        // Redraws every row on each resume. This is the first time the rows show values after
        // onCreate.
        this.refreshView();
    }

    private void initUIElement() {
        this.oxygenSaturationLevelAlertHighLimitSettingRow = (SimpleSettingRow) findViewById(R.id.oxygenSaturationLevelAlertHighLimitSettingRow);
        this.oxygenSaturationLevelAlertHighLimitSettingRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The range is passed upper end first. The high limit may run from one above the
                // current low limit up to 100, so a low limit of 90 gives 91 to 100, and the high
                // limit always stays above the low limit.
                oxygenSaturationLevelAlertHighLimitDialog.setRange(100, userProfilePreference.getOximeterOxygenSaturationLevelAlertLowLimit() + 1);
                oxygenSaturationLevelAlertHighLimitDialog.setInitialValue(userProfilePreference.getOximeterOxygenSaturationLevelAlertHighLimit());
                oxygenSaturationLevelAlertHighLimitDialog.show();
            }
        });

        this.oxygenSaturationLevelAlertLowLimitSettingRow = (SimpleSettingRow) findViewById(R.id.oxygenSaturationLevelAlertLowLimitSettingRow);
        this.oxygenSaturationLevelAlertLowLimitSettingRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The low limit may run from 50 up to one below the current high limit, so a high
                // limit of 100 gives 50 to 99.
                oxygenSaturationLevelAlertLowLimitDialog.setRange(userProfilePreference.getOximeterOxygenSaturationLevelAlertHighLimit() - 1, 50);
                oxygenSaturationLevelAlertLowLimitDialog.setInitialValue(userProfilePreference.getOximeterOxygenSaturationLevelAlertLowLimit());
                oxygenSaturationLevelAlertLowLimitDialog.show();
            }
        });

        this.pulseRateAlertHighLimitSettingRow = (SimpleSettingRow) findViewById(R.id.pulseRateAlertHighLimitSettingRow);
        this.pulseRateAlertHighLimitSettingRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pulse high limit runs from one above the current low limit up to 250, so a
                // low limit of 50 gives 51 to 250.
                pulseRateAlertHighLimitDialog.setRange(250, userProfilePreference.getOximeterPulseRateAlertLowLimit() + 1);
                pulseRateAlertHighLimitDialog.setInitialValue(userProfilePreference.getOximeterPulseRateAlertHighLimit());
                pulseRateAlertHighLimitDialog.show();
            }
        });

        this.pulseRateAlertLowLimitSettingRow = (SimpleSettingRow) findViewById(R.id.pulseRateAlertLowLimitSettingRow);
        this.pulseRateAlertLowLimitSettingRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pulse low limit runs from 5 up to one below the current high limit, so a
                // high limit of 120 gives 5 to 119.
                pulseRateAlertLowLimitDialog.setRange(userProfilePreference.getOximeterPulseRateAlertHighLimit() - 1, 5);
                pulseRateAlertLowLimitDialog.setInitialValue(userProfilePreference.getOximeterPulseRateAlertLowLimit());
                pulseRateAlertLowLimitDialog.show();
            }
        });

        this.savedDialog = new ThemedAlertDialog(this);
        this.savedDialog.setTitle(this.getActionBarTitle());
        this.savedDialog.setMessage(getString(R.string.oximeter_device_setting_dialog_saved));
        // The OK handler is empty because the dialog closes itself. Finishing the activity is left
        // to the dismiss listener below.
        this.savedDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        // Every dismissal finishes the activity, whether it comes from OK or from another way of
        // closing the dialog, so the user leaves the screen after saving.
        this.savedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                OximeterSettingActivity.this.finish();
            }
        });

        this.saveButton = (Button) findViewById(R.id.saveButton);
        this.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the only place in this class that persists the edited preference. Picker
                // changes stay in memory until this point.
                UserProfilePreferenceDao.getInstance().save(OximeterSettingActivity.this.userProfilePreference);
                savedDialog.show();
            }
        });
    }

    /**
     * Refresh the view with the model data.
     */
    private void refreshView() {
        // Each int limit is handed to the formatter as its decimal string. All four rows are
        // rewritten on every call, so a change to one limit never leaves another row stale.
        oxygenSaturationLevelAlertHighLimitSettingRow.setValueViewText(percentageFormatter.format(
                String.valueOf(userProfilePreference.getOximeterOxygenSaturationLevelAlertHighLimit())));

        oxygenSaturationLevelAlertLowLimitSettingRow.setValueViewText(percentageFormatter.format(
                String.valueOf(userProfilePreference.getOximeterOxygenSaturationLevelAlertLowLimit())));

        pulseRateAlertHighLimitSettingRow.setValueViewText(frequencyFormatterInPerMinute.format(
                String.valueOf(userProfilePreference.getOximeterPulseRateAlertHighLimit())));

        pulseRateAlertLowLimitSettingRow.setValueViewText(frequencyFormatterInPerMinute.format(
                String.valueOf(userProfilePreference.getOximeterPulseRateAlertLowLimit())));
    }
}
