/*
 * Lets the user enter a measurement by hand for one device type and uploads it as a new measure.
 * The type comes from the launching Intent or from saved state, defaulting to temperature. A
 * helper chosen per type fills the list adapter with entry rows. Tapping a row records its index,
 * so the number picker or option wheel dialog can write the picked value back into that entry. The
 * create button has the helper convert the entries into an API measure and sends it through
 * CreateMeasureTaskExecutor. When switching is allowed, DeviceSelectionActivity can pick another
 * type, which rebuilds the list.
 */
package hk.com.cynerex.android.projects.andesfit.activity.manualMeasurement;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.BaseSessionRequiredInnerActivity;
import hk.com.cynerex.android.projects.andesfit.api.executor.CreateMeasureTaskExecutor;
import hk.com.cynerex.android.projects.andesfit.api.request.MeasureCreateRequest;
import hk.com.cynerex.android.projects.andesfit.db.dao.UserProfileDao;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;
import hk.com.cynerex.android.projects.andesfit.manualMeasurement.ManualMeasureArrayAdapter;
import hk.com.cynerex.android.projects.andesfit.manualMeasurement.entry.BaseEntry;
import hk.com.cynerex.android.projects.andesfit.manualMeasurement.entry.FiniteOptionEntry;
import hk.com.cynerex.android.projects.andesfit.manualMeasurement.entry.NumericEntry;
import hk.com.cynerex.android.projects.andesfit.manualMeasurement.helper.BaseManualMeasurementHelper;
import hk.com.cynerex.android.projects.andesfit.manualMeasurement.helper.BloodGlucoseMeterManualMeasurementHelper;
import hk.com.cynerex.android.projects.andesfit.manualMeasurement.helper.BloodPressureMeterManualMeasurementHelper;
import hk.com.cynerex.android.projects.andesfit.manualMeasurement.helper.MeasuringTapeManualMeasurementHelper;
import hk.com.cynerex.android.projects.andesfit.manualMeasurement.helper.OximeterManualMeasurementHelper;
import hk.com.cynerex.android.projects.andesfit.manualMeasurement.helper.ThermometerManualMeasurementHelper;
import hk.com.cynerex.android.projects.andesfit.manualMeasurement.helper.ToothbrushManualMeasurementHelper;
import hk.com.cynerex.android.projects.andesfit.manualMeasurement.helper.WeighingScaleManualMeasurementHelper;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.ui.ActionBarHelper;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.NumberPickerDialog;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.OptionWheelDialog;
import hk.com.cynerex.android.projects.andesfit.util.GoogleFitUtils;

public class ManualMeasurementActivity extends BaseSessionRequiredInnerActivity {

    private final static String TAG = "ManualMeasurementActivity";

    // Requested Extra Field
    public static final String EXTRA_SELECTED_MEASUREMENT_TYPE          = "." + ManualMeasurementActivity.TAG + ".selectedMeasurementType";
    /**
     * Like the type key, this one is stored with the app package name in front of it, both by
     * makeRequest and by onSaveInstanceState.
     */
    public static final String EXTRA_ALLOW_SWITCH_DEVICE_TYPE           = "." + ManualMeasurementActivity.TAG + ".allowSwitchDeviceType";

    // Returned Extra Field
    public static final String RETURNED_EXTRA_CREATED_DEVICE_TYPE       = "." + ManualMeasurementActivity.TAG + ".RETURNED_EXTRA_CREATED_DEVICE_TYPE";

    // Internal Constants
    private static final int REQUEST_SELECT_MAJOR_MEASUREMENT_TYPE             = 30516;

    /**
     * Stays false unless the request or saved state sets it. While it is false the device header
     * gets no click handler and the type cannot be changed.
     */
    private boolean allowSwitchDeviceType = false;

    private View selectDeviceView;
    private ImageView deviceIconView;
    private TextView deviceNameView;
    private ListView measureValueListView;
    private Button   createMeasureButton;

    /**
     * Position of the row the user last tapped, or -1 when there is none. Both dialog listeners
     * write their result into this row, and it is reset whenever the list is rebuilt for a new
     * device type.
     */
    private int activelyOpenedRowIndex = -1;
    private ManualMeasureArrayAdapter listAdapter;

    private MeasurementType selectedMeasurementType;    // Current selected MeasurementType
    /**
     * Replaced on every device change. It both fills the list and turns the filled list back into
     * an API measure, so the list contents only make sense to the helper that built them.
     */
    private BaseManualMeasurementHelper manualMeasurementHelper;    // Helper to convert current selected device measurements

    private NumberPickerDialog numberPickerDialog;
    private OptionWheelDialog optionWheelDialog;

    /**
     * Created on the first submit and reused for later ones, so its listener is attached once.
     */
    private CreateMeasureTaskExecutor createMeasureTaskExecutor;
    /**
     * Stays null when Google Fit is off for the current profile, and is handed to the executor as
     * is.
     */
    private GoogleApiClient googleApiClient = null;

    private UserProfile activeUserProfile;

    /**
     * Builds the extras a caller attaches to its Intent. The keys carry the app package name as a
     * prefix, matching what initFromBundle looks up.
     */
    public static Bundle makeRequest(MeasurementType requestedDeviceType, boolean allowSwitchDeviceType) {
        String appPackageName = MainApplication.getAppPackageName();

        Bundle bundle = new Bundle();
        bundle.putSerializable(appPackageName + EXTRA_SELECTED_MEASUREMENT_TYPE, requestedDeviceType);
        bundle.putSerializable(appPackageName + EXTRA_ALLOW_SWITCH_DEVICE_TYPE, allowSwitchDeviceType);

        return bundle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setTitle(R.string.actionbar_title_manual_measurement_main);
        super.getActionBarHelper()
                .setActionIcon(ActionBarHelper.VisibleActionBarIcon.BACK_ICON);

        // try to get request extras
        if(savedInstanceState == null) {
            // A fresh start reads the caller's extras and a recreation reads the saved state;
            // either way the type ends up non-null for the switch in refreshViewOnDeviceSelected.
            this.initFromBundle(getIntent().getExtras());
        } else {
            this.initFromBundle(savedInstanceState);
        }
        // Must exist before initUIElement, which attaches it to the list view.
        listAdapter = new ManualMeasureArrayAdapter(this);
        initUIElement();

        // Resolved once here and later passed to the helper when entries are converted into a
        // measure.
        activeUserProfile = UserProfileDao.getInstance().getById(AuthenticatedUser.getInstance().getDefaultProfileId());

        // Check if Google Fit is enabled for this active user profile
        if(AuthenticatedUser.getInstance().isGoogleFitEnabledForCurrentProfile()) {
            googleApiClient = GoogleFitUtils.newGoogleApiClientForGoogleFit(this);
        }

        // Initialize Option Wheel Dialog
        optionWheelDialog = new OptionWheelDialog(this);
        // Applies the chosen option only if the tapped row is still in range and is a
        // FiniteOptionEntry; a stale or -1 index is ignored.
        optionWheelDialog.setOptionWheelDialogListener(new OptionWheelDialog.OptionWheelDialogListener() {
            @Override
            public void onOptionSelected(int index) {
                // Refresh View to update selection
                if(activelyOpenedRowIndex >= 0 && activelyOpenedRowIndex < listAdapter.getCount()) {
                    BaseEntry entry = (BaseEntry) listAdapter.getItem(activelyOpenedRowIndex);
                    if(entry instanceof FiniteOptionEntry) {
                        ((FiniteOptionEntry)entry).setSelectedIndex(index);
                        listAdapter.notifyDataSetChanged();

                        // For the blood glucose helper, the helper is called with the resources
                        // and the adapter after the new index is stored, so it sees the updated
                        // selection.
                        if(manualMeasurementHelper instanceof BloodGlucoseMeterManualMeasurementHelper) {
                            ((BloodGlucoseMeterManualMeasurementHelper)manualMeasurementHelper).onMeasureTypeSelected(getResources(), listAdapter);
                        }
                    }
                }
            }
        });

        // Initialize Number Picker
        numberPickerDialog = new NumberPickerDialog(this);
        // Uses the same guard as the option wheel. The value and its unit are stored together on a
        // NumericEntry, so the entry keeps the unit the value was picked in.
        numberPickerDialog.setNumberPickerDialogListener(new NumberPickerDialog.NumberPickerDialogListener() {
            @Override
            public void onNumberPicked(float value, MeasurementUnit unit) {
                // Refresh View to update selection
                if(activelyOpenedRowIndex >= 0 && activelyOpenedRowIndex < listAdapter.getCount()) {
                    BaseEntry entry = (BaseEntry) listAdapter.getItem(activelyOpenedRowIndex);
                    if(entry instanceof NumericEntry) {
                        ((NumericEntry)entry).setValue(value);
                        ((NumericEntry)entry).setSelectedUnit(unit);
                        listAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        // Fill related fields
        refreshViewOnDeviceSelected();
    }

    /**
     * Reads only the keys that are present, so a bundle holding neither key leaves the current
     * values alone. For example, a launch with no extras leaves switching off and the type unset
     * until the fallback below.
     */
    private void initFromBundle(Bundle bundle) {
        if(bundle != null) {
            String appPackageName = MainApplication.getAppPackageName();

            // Required Extra Fields
            if (bundle.containsKey(appPackageName + EXTRA_SELECTED_MEASUREMENT_TYPE)) {
                selectedMeasurementType = (MeasurementType) bundle.getSerializable(appPackageName + EXTRA_SELECTED_MEASUREMENT_TYPE);
            }

            if (bundle.containsKey(appPackageName + EXTRA_ALLOW_SWITCH_DEVICE_TYPE)) {
                allowSwitchDeviceType = bundle.getBoolean(appPackageName + EXTRA_ALLOW_SWITCH_DEVICE_TYPE);
            }
        }

        // This fallback to TEMPERATURE ensures refreshViewOnDeviceSelected never switches on a
        // null type.
        if(selectedMeasurementType == null) {
            // Defaulting to thermometer
            selectedMeasurementType = MeasurementType.TEMPERATURE;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        String appPackageName = MainApplication.getAppPackageName();
        // Saved under the same prefixed keys that initFromBundle reads, so a recreated activity
        // keeps the chosen type and the switch flag.
        outState.putSerializable(appPackageName + EXTRA_SELECTED_MEASUREMENT_TYPE, selectedMeasurementType);
        outState.putBoolean(appPackageName + EXTRA_ALLOW_SWITCH_DEVICE_TYPE, allowSwitchDeviceType);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate on recreation and re-reads the same saved values that onCreate
        // already applied.
        initFromBundle(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initUIElement() {
        setContentView(R.layout.activity_manual_measurement);

        // SelectDeviceView
        selectDeviceView    = findViewById(R.id.selectDeviceView);
        deviceIconView      = (ImageView) findViewById(R.id.deviceIconView);
        deviceNameView      = (TextView)  findViewById(R.id.deviceNameView);

        // MeasureValueListView
        measureValueListView = (ListView) findViewById(R.id.measureValueListView);
        measureValueListView.setAdapter(listAdapter);
        // Records the tapped position before the entry's own onClick, because any dialog that
        // onClick opens reports back through activelyOpenedRowIndex.
        measureValueListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                activelyOpenedRowIndex = position;
                ((BaseEntry)listAdapter.getItem(position)).onClick();
            }
        });

        createMeasureButton = (Button) findViewById(R.id.createMeasureButton);

        // The header is clickable only when switching was requested. The picked type comes back
        // through onActivityResult under this request code.
        if(allowSwitchDeviceType) {
            selectDeviceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), DeviceSelectionActivity.class);
                    startActivityForResult(intent, REQUEST_SELECT_MAJOR_MEASUREMENT_TYPE);
                }
            });
        }

        createMeasureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addRemoteMeasure();
            }
        });
    }

    /**
     * Picks the helper for the current type, lets it refill the adapter, icon, name and dialogs,
     * and then clears the tapped row index. TEMPERATURE and any type without its own case land in
     * default. That branch also rewrites the selected type to TEMPERATURE, so the type returned on
     * success matches the helper in use.
     */
    private void refreshViewOnDeviceSelected() {
        // Determine which Helper class to generate Blank View for this selected Device Type
        switch (selectedMeasurementType) {
            case BLOOD_GLUCOSE_METER:
                manualMeasurementHelper = new BloodGlucoseMeterManualMeasurementHelper();
                break;
            case BLOOD_PRESSURE:
                manualMeasurementHelper = new BloodPressureMeterManualMeasurementHelper();
                break;
            case MEASURE_TAPE:
                manualMeasurementHelper = new MeasuringTapeManualMeasurementHelper();
                break;
            case OXIMETER:
                manualMeasurementHelper = new OximeterManualMeasurementHelper();
                break;
            case TOOTH_BRUSHING:
                manualMeasurementHelper = new ToothbrushManualMeasurementHelper();
                break;
            case SCALE:
                manualMeasurementHelper = new WeighingScaleManualMeasurementHelper();
                break;
            default:
                // Defaulting to thermometer
                selectedMeasurementType = MeasurementType.TEMPERATURE;
                manualMeasurementHelper = new ThermometerManualMeasurementHelper();
                break;
        }

        // Fill related fields
        manualMeasurementHelper.refreshView(listAdapter, deviceIconView, deviceNameView, ManualMeasurementActivity.this.getResources(), optionWheelDialog, numberPickerDialog);
        // Cleared so a late dialog result cannot land on a row of the previous device's list.
        activelyOpenedRowIndex = -1;
    }

    /**
     * A null result from the helper means it could not build a measure; the user gets a toast and
     * nothing is sent.
     */
    private void addRemoteMeasure() {
        // Attempt to create an API Measure Model from an Manual Measurement
        MeasureCreateRequest.ApiMeasure apiMeasure = manualMeasurementHelper.convertFromManualMeasurement(listAdapter, activeUserProfile);

        if(apiMeasure == null) {
            Toast.makeText(this, "Unable to create Measure Model to API", Toast.LENGTH_SHORT).show();
        } else {
            apiMeasure.setGoogleFitDeviceType(0);

            // Prepare API Wrapper
            AuthenticatedUser authenticatedUser = AuthenticatedUser.getInstance();
            // The request is scoped to the signed-in user's token and default profile, the same
            // profile used for the conversion above.
            MeasureCreateRequest measureCreateRequest = new MeasureCreateRequest(authenticatedUser.getUserId(), authenticatedUser.getUserToken(), authenticatedUser.getDefaultProfileId());
            measureCreateRequest.addEntry(apiMeasure);

            if(createMeasureTaskExecutor == null) {
                createMeasureTaskExecutor = new CreateMeasureTaskExecutor(this, getActionBarTitle(), googleApiClient);
                // On success the current selectedMeasurementType is returned under a
                // package-prefixed key and the screen closes. On failure only the button is
                // re-enabled, so the user can retry with the entries unchanged.
                createMeasureTaskExecutor.setTaskExecutorListener(new CreateMeasureTaskExecutor.TaskExecutorListener() {
                    @Override
                    public void onCreateSucceeded() {
                        // Return the created device type to the caller
                        Intent intent = new Intent();
                        intent.putExtra(MainApplication.getAppPackageName() + RETURNED_EXTRA_CREATED_DEVICE_TYPE, selectedMeasurementType);

                        ManualMeasurementActivity.this.setResult(RESULT_OK, intent);
                        ManualMeasurementActivity.this.finish();
                    }

                    @Override
                    public void onCreateFailed() {
                        createMeasureButton.setEnabled(true);
                    }
                });
            }

            // Disabled before the request runs, which blocks a second submit until the failure
            // callback re-enables it or success closes the screen.
            createMeasureButton.setEnabled(false);
            createMeasureTaskExecutor.execute(measureCreateRequest);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only a RESULT_OK reply to the device selection request is handled. Its key is read
        // without the package prefix, exactly as DeviceSelectionActivity writes it.
        if (requestCode == REQUEST_SELECT_MAJOR_MEASUREMENT_TYPE && resultCode == RESULT_OK) {
            MeasurementType measurementType = (MeasurementType) intent.getSerializableExtra(DeviceSelectionActivity.EXTRA_SELECTED_MEASUREMENT_TYPE);
            if(measurementType != null) {
                // The list is rebuilt only when the type actually changes, so choosing the same
                // device again keeps the values already entered.
                if(selectedMeasurementType == null || !selectedMeasurementType.equals(measurementType)) {
                    selectedMeasurementType = measurementType;

                    refreshViewOnDeviceSelected();
                }
            }
        }
    }
}
