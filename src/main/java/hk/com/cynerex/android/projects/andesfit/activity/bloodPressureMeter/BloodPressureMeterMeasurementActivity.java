/*
 * Runs one blood pressure measurement from a Bluetooth LE cuff. It finds the device's notify and
 * write characteristics, shows the connection state, animates the cuff pressure as updates arrive,
 * then shows the final reading, coloured by interpreters, and uploads it. onCreate binds the views
 * and starts the adapter with the accepted device names. The base activity's overridden callbacks
 * then drive discovery, connection, disconnection and incoming readings. The field latestReading
 * is the shared state: once it is set, later readings are ignored, no connection is required any
 * more and saving is enabled. Clearing the reading restores the idle state, and leaving with an
 * unsaved reading asks for confirmation first.
 */
package hk.com.cynerex.android.projects.andesfit.activity.bloodPressureMeter;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.BaseBluetoothDeviceMeasurementActivity;
import hk.com.cynerex.android.projects.andesfit.api.executor.CreateMeasureTaskExecutor;
import hk.com.cynerex.android.projects.andesfit.api.request.MeasureCreateRequest;
import hk.com.cynerex.android.projects.andesfit.bluetooth.BluetoothLeService;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.IDeviceReadingParser;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.bloodPressureMeter.BloodPressureMeterCommandBuilder;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.bloodPressureMeter.BloodPressureMeterPumpingProgress;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.bloodPressureMeter.BloodPressureMeterReading;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.bloodPressureMeter.BloodPressureMeterReadingParser;
import hk.com.cynerex.android.projects.andesfit.measure.AbstractMeasurementInterpreter;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.metric.AbstractMetricFormatter;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.metric.unit.GenericMetricFormatter;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.ui.ActionBarHelper;
import hk.com.cynerex.android.projects.andesfit.util.FormattingUtil;
import hk.com.cynerex.android.projects.andesfit.view.AnimatableCircularProgressBar;
import hk.com.cynerex.android.projects.andesfit.view.DeviceConnectivityStatusView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Everything here runs on the main thread: the handler and disconnectHandler post their work to
 * it, and all view updates go through the fields bound in initUIElement.
 */
public class BloodPressureMeterMeasurementActivity extends BaseBluetoothDeviceMeasurementActivity {
    private static final String TAG = BloodPressureMeterMeasurementActivity.class.getSimpleName();

    /**
     * onReceiveDeviceReading looks up the final reading parcelable under this package-prefixed
     * key, so an intent tagged with any other name is ignored.
     */
    private final String keyBloodPressureMeterReading = MainApplication.getAppPackageName() +
            BloodPressureMeterReadingParser.EXTRA_BLOOD_PRESSURE_METER_READING;

    /**
     * Key under which onReceiveDeviceReading looks for pumping-progress updates; it is checked
     * before the reading key.
     */
    private final String keyBloodPressureMeterPumpingProgress = MainApplication.getAppPackageName() +
            BloodPressureMeterReadingParser.EXTRA_BLOOD_PRESSURE_METER_PUMPING_PROGRESS;

    // Bluetooth Command
    private BluetoothGattCharacteristic commandCharacteristic;

    /**
     * Used as the duration of each progress-circle animation on a pumping update, so one animation
     * ends in about the time the next update is expected.
     */
    private static final int PERIOD_RECEIVE_PUMP_PROGRESS_MILLISECOND = 1000;
    /**
     * Duration of the full-circle sweep shown once a complete reading arrives.
     */
    private static final int MEASURE_COMPLETION_ANIMATION_DURATION_MILLISECOND = 1000;

    // Constants
    private static final int MAX_PUMP_PRESSURE = 200;

    // State Tracker
    private BloodPressureMeterReading latestReading = null;
    /**
     * Set from each complete reading: unit code 1 selects kPa and any other code selects mmHg. It
     * is passed to the interpreters, the unit label and the upload.
     */
    private MeasurementUnit latestBloodPressureUnit = MeasurementUnit.MMHG;
    /**
     * The previous pump pressure, compared with each new update to tell inflation from release. It
     * starts at 0, so the first update always counts as an increase.
     */
    private float latestPumpPressure;

    // Metrics
    private AbstractMetricFormatter systolicFormatter = new GenericMetricFormatter();
    /**
     * Chooses the colour of the systolic value from the user's age, sex, unit and the value
     * itself; the diastolic interpreter below does the same for diastolic.
     */
    private AbstractMeasurementInterpreter systolicInterpreter = MeasurementType.makeMeasurementInterpreter(MeasurementType
            .SYS);
    private AbstractMetricFormatter diastolicFormatter = new GenericMetricFormatter();
    private AbstractMeasurementInterpreter diastolicInterpreter = MeasurementType.makeMeasurementInterpreter(MeasurementType
            .DIA);

    /**
     * The kPa and mmHg formatters are only called with an empty value, so they render the unit
     * label alone.
     */
    private AbstractMetricFormatter bloodPressureFormatterInMMHG = MeasurementUnit.makeMetricFormatter
            (MeasurementUnit.MMHG);
    private AbstractMetricFormatter bloodPressureFormatterInKPA = MeasurementUnit.makeMetricFormatter
            (MeasurementUnit.KPA);
    /**
     * Formats the pulse rate; refreshView sets its colour before each use, grey-like absent colour
     * with no reading and red with one.
     */
    private AbstractMetricFormatter pulseRateFormatter = MeasurementUnit.makeMetricFormatter(MeasurementUnit
            .PER_MINUTE);

    // Measurement Tracker
    private boolean hasUnsavedMeasurement = false;

    // Handler
    private Handler handler = new Handler();
    /**
     * Kept apart from handler so that onDeviceConnected can cancel a pending disconnect screen
     * with removeCallbacksAndMessages(null) without dropping the connect command or layout reveal
     * posted on handler.
     */
    private Handler disconnectHandler = new Handler();

    // UI Elements
    private AlertDialog discardReadingConfirmationDialog;

    /**
     * Shown once the status screen is hidden, and hidden again while waiting for a reconnection.
     */
    private View measurementLayout;
    private DeviceConnectivityStatusView connStatusView;
    private Button clearReadingButton;
    private Button createMeasureButton;
    private TextView measureDateView;
    private TextView measureTimeView;
    private TextView measurementStatusView;
    private AnimatableCircularProgressBar readingProgressCircle;
    private TextView systolicValueView;
    private TextView diastolicValueView;
    private TextView bloodPressureUnitView;
    private TextView pulseRateValueView;
    private ImageView bloodPressureMeterReadingAnimView;
    /**
     * Taken from the ImageView in initUIElement. Frame 0 is the idle picture and frame 1 is the
     * finished picture; it runs while the cuff pressure is changing.
     */
    private AnimationDrawable bloodPressureMeterReadingAnimationDrawable;

    // Network
    private CreateMeasureTaskExecutor createMeasureTaskExecutor;

    /**
     * With an unsaved reading, back only opens the discard dialog, whose OK button finishes the
     * activity as cancelled.
     */
    @Override
    public void onBackPressed() {
        if (hasUnsavedMeasurement) {
            discardReadingConfirmationDialog.show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The views are bound before the Bluetooth adapter is started, because the connection
     * callbacks touch connStatusView and measurementLayout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setTitle(R.string.blood_pressure_meter_module_title);
        super.getActionBarHelper().setActionIcon(ActionBarHelper.VisibleActionBarIcon.BACK_ICON);
        super.setContentView(R.layout.activity_blood_pressure_meter_measurement);

        initUIElement();

        // These names must agree with the cases in onGattServiceDiscovered. A device accepted here
        // but missing there would connect without any characteristic being set up.
        List<String> desiredDeviceList = new ArrayList<>();
        desiredDeviceList.add("Cynerex BP");
        desiredDeviceList.add("BPM");
        desiredDeviceList.add("BPM_01");
        desiredDeviceList.add("ClinkBlood");

        super.initializeBluetoothAdapter(desiredDeviceList.toArray(new String[desiredDeviceList.size()]));

        // Gives the systolic and diastolic values the same relative size in their formatted text.
        this.systolicFormatter.setMeasureValueRelativeSize(1.0f);
        this.diastolicFormatter.setMeasureValueRelativeSize(1.0f);
    }

    /**
     * Picks the service and characteristic UUIDs by device name. It turns on notifications for the
     * read characteristic and keeps the write characteristic for connectCommand. For a name in
     * neither case, nothing is enabled and commandCharacteristic is left as it was.
     */
    @Override
    protected void onGattServiceDiscovered(BluetoothLeService bluetoothService, String deviceName) {
        Log.d(TAG, "onGattServiceDiscovered: " + deviceName);
        BluetoothGattCharacteristic readCharacteristic;
        switch (deviceName) {
            case "Cynerex BP":
            case "BPM":
            case "BPM_01":
                readCharacteristic = null;
                // Only the first service with the matching UUID is scanned; the break after its
                // characteristic loop ends the search.
                for (BluetoothGattService gattService : bluetoothService.getSupportedGattServices()) {
                    if (gattService.getUuid().toString().equalsIgnoreCase("0000fff0-0000-1000-8000-00805f9b34fb")) {
                        for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {

                            final UUID characteristicUuid = gattCharacteristic.getUuid();

                            if (characteristicUuid.toString().equalsIgnoreCase("0000fff4-0000-1000-8000-00805f9b34fb")) {
                                // Read this characteristic
                                readCharacteristic = gattCharacteristic;
                                // Notifications on this characteristic carry the pumping updates
                                // and readings that arrive in onReceiveDeviceReading.
                                bluetoothService.setCharacteristicNotification(readCharacteristic, true, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            } else if (characteristicUuid.toString().equalsIgnoreCase("0000fff3-0000-1000-8000-00805f9b34fb")) {
                                // Command this characteristic
                                final int charaProp = gattCharacteristic.getProperties();
                                // & binds tighter than |, so this reads (prop & WRITE_NO_RESPONSE)
                                // | (prop & WRITE). The characteristic is kept if it allows either
                                // write mode.
                                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE |
                                        charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                                    commandCharacteristic = gattCharacteristic;
                                }
                            }
                        }
                        // Stops after the first matching service so that no other service is
                        // scanned.
                        break;
                    }
                }
                // Ends this case so that control does not fall through into the ClinkBlood case.
                break;

            // ClinkBlood devices use their own service and characteristic UUIDs with the same read
            // and command roles. Non-matching services are skipped with continue.
            case "ClinkBlood":
                for (BluetoothGattService gattService : bluetoothService.getSupportedGattServices()) {
                    if (!gattService.getUuid().toString().equalsIgnoreCase("00005970-6d75-4753-5053-676e6f6c7553")) {
                        continue;
                    }

                    for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                        final UUID characteristicUuid = gattCharacteristic.getUuid();

                        if (characteristicUuid.toString().equalsIgnoreCase("02005970-6d75-4753-5053-676e6f6c7553")) {
                            // Read this characteristic
                            readCharacteristic = gattCharacteristic;
                            // Same notification setup as the other devices, so this device's data
                            // reaches onReceiveDeviceReading the same way.
                            bluetoothService.setCharacteristicNotification(readCharacteristic, true, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        } else if (characteristicUuid.toString().equalsIgnoreCase("01005970-6d75-4753-5053-676e6f6c7553")) {
                            // Command this characteristic
                            final int charaProp = gattCharacteristic.getProperties();
                            // Same write-property test as above: either write mode is enough.
                            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE |
                                    charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                                commandCharacteristic = gattCharacteristic;
                            }
                        }
                    }
                    // Reached only for the matching service, so the scan ends after it.
                    break;
                }
                break;

            // Devices not named here get no characteristic setup.
            default:
                break;
        }
    }

    /**
     * The base activity turns notification data into intents with this parser;
     * onReceiveDeviceReading then reads its extras.
     */
    @Override
    protected IDeviceReadingParser makeDeviceReadingParser() {
        return new BloodPressureMeterReadingParser();
    }

    /**
     * Also decides in onDeviceDisconnected whether a lost link shows the reconnecting screen.
     */
    @Override
    protected boolean isDeviceConnectivityRequired() {
        // A connection is only needed until a complete reading has been taken
        return (latestReading == null);
    }

    /**
     * On the first connection (the status view is not yet connected), it shows the connected
     * status and sends the initial command. On every call it reveals the measurement layout two
     * seconds later.
     */
    @Override
    protected void onDeviceConnected() {
        Log.d(TAG, "onDeviceConnected: 123");
        // Cancels any pending reconnecting screen, so a link that returns within the 5 s grace
        // period of onDeviceDisconnected never shows it.
        disconnectHandler.removeCallbacksAndMessages(null);

        if (!connStatusView.isConnected()) {
            getActionBarHelper().hideActionBar();
            connStatusView.setConnected();
            connStatusView.setVisibility(View.VISIBLE);
            // Posted instead of called directly, so the command is written after this callback has
            // returned.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connectCommand();
                }
            });
        }

        // Posted on every call, even a reconnection. The connected status stays visible for 2*1000
        // = 2000 ms before the measurement layout and action bar come back.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connStatusView.setVisibility(View.GONE);
                measurementLayout.setVisibility(View.VISIBLE);
                getActionBarHelper().showActionBar();
                refreshView();
            }
        }, 2*1000);
    }

    /**
     * Only while no complete reading is held does a lost link switch back to the reconnecting
     * screen. After a reading, the user stays on the result.
     */
    @Override
    protected void onDeviceDisconnected() {
        Log.d(TAG, "onDeviceDisconnected: 123");
        if (isDeviceConnectivityRequired()) {
            // If the status view still shows connected, the screen change waits 5000 ms, otherwise
            // it happens at once (0 ms); onDeviceConnected cancels it if the link returns first.
            disconnectHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getActionBarHelper().hideActionBar();
                    connStatusView.setConnecting();
                    connStatusView.setVisibility(View.VISIBLE);
                    measurementLayout.setVisibility(View.GONE);
                }
            }, (connStatusView.isConnected())?5*1000:0);
        } else {
            // A complete reading is kept on screen, so losing the link changes nothing here.
            Log.d(TAG, "[onDeviceDisconnected] Currently we do not require a device connection. We stay in this screen.");
        }
    }

    /**
     * Progress is checked before the final reading, so an intent carrying both is handled as
     * progress only. Once latestReading is set, every intent is dropped until resetMeasurement
     * clears it.
     */
    @Override
    protected void onReceiveDeviceReading(Intent intent) {
        if (latestReading != null) {
            Log.d(TAG, "A complete reading has been taken, we ignore any further reading!");

        } else if (intent.hasExtra(keyBloodPressureMeterPumpingProgress)) {
            onReceiveBloodPressureMeterPumpingProgress(
                    (BloodPressureMeterPumpingProgress) intent.getParcelableExtra(keyBloodPressureMeterPumpingProgress));

        } else if (intent.hasExtra(keyBloodPressureMeterReading)) {
            onReceiveBloodPressureMeterReading((BloodPressureMeterReading)
                    intent.getParcelableExtra(keyBloodPressureMeterReading));

        }
    }

    /**
     * Does nothing if no writable command characteristic was found. The 0000fff3 characteristic
     * gets the time update command; any other one, which here means ClinkBlood's, gets the connect
     * command.
     */
    private void connectCommand() {
        if (commandCharacteristic != null) {
            if (commandCharacteristic.getUuid().toString().equalsIgnoreCase("0000fff3-0000-1000-8000-00805f9b34fb")) {
                super.issueCommand(commandCharacteristic, BloodPressureMeterCommandBuilder.updateTimeCommand());
            } else {
                super.issueCommand(commandCharacteristic, BloodPressureMeterCommandBuilder.setConnectCommand());
            }
        }
    }

    /**
     * Nulling latestReading makes connectivity required again and lets onReceiveDeviceReading
     * accept data again. The view is not refreshed here; the clear button's handler does that.
     */
    private void resetMeasurement() {
        this.hasUnsavedMeasurement = false;
        this.latestReading = null;
        this.latestPumpPressure = 0;

        // Stopping and showing frame 0 returns the animation to its idle picture, even if the
        // reset happens in the middle of pumping.
        this.bloodPressureMeterReadingAnimationDrawable.stop();
        this.bloodPressureMeterReadingAnimationDrawable.selectDrawable(0);

        measurementStatusView.setText(R.string.blood_pressure_meter_measurement_status_idle);
    }

    ////////////////////////////////////////////////////////////////////////////////
    //// Blood Pressure Meter Specific Handling
    ////////////////////////////////////////////////////////////////////////////////
    private void onReceiveBloodPressureMeterPumpingProgress(BloodPressureMeterPumpingProgress progress) {
        // The device state is inferred from the change of pressure
        if ((progress.getPressure() - latestPumpPressure) >= 0) {
            // We are in (pumping up state)
            this.readingProgressCircle.setProgressColor(getResources().getColor(R.color.blood_pressure_meter_measurement_cpb_pump_pressure_increase));
        } else {
            // We are in (pressure release state)
            this.readingProgressCircle.setProgressColor(getResources().getColor(R.color.blood_pressure_meter_measurement_cpb_pump_pressure_decrease));
        }

        // Stored only after the comparison above, so the next update is compared against this one.
        this.latestPumpPressure = progress.getPressure();

        // The pressure is mapped onto the circle as a fraction of 200. For example, 150 gives
        // 0.75, and 230 gives 1.15, which is clamped to 1.0 below.
        float realProgress = this.latestPumpPressure / ((float) MAX_PUMP_PRESSURE);
        if (realProgress > 1.0f) {
            realProgress = 1.0f;
        }

        this.readingProgressCircle.animateProgressTo(realProgress, PERIOD_RECEIVE_PUMP_PROGRESS_MILLISECOND);
        this.measurementStatusView.setText(R.string.blood_pressure_meter_measurement_status_in_progress);

        // The animation is started only when idle, so steady updates don't restart it from its
        // first frame.
        if (!this.bloodPressureMeterReadingAnimationDrawable.isRunning()) {
            this.bloodPressureMeterReadingAnimationDrawable.start();
        }
    }

    /**
     * Marks the reading unsaved so back asks for confirmation. Setting latestReading also stops
     * further device data and ends the need for a connection.
     */
    private void onReceiveBloodPressureMeterReading(final BloodPressureMeterReading reading) {
        this.hasUnsavedMeasurement = true;
        this.latestReading = reading;

        // Unit 1 is kPa
        if (this.latestReading.getUnit() == 1) {
            // Only unit code 1 maps to kPa; any other code, including unknown ones, falls back to
            // mmHg.
            this.latestBloodPressureUnit = MeasurementUnit.KPA;
        } else {
            this.latestBloodPressureUnit = MeasurementUnit.MMHG;
        }

        this.readingProgressCircle.setProgressColor(getResources().getColor(R.color
                .blood_pressure_meter_measurement_cpb_completed));
        // Stopping the pump animation and resetting to 0 first makes the completion fill always
        // sweep the whole circle over 1000 ms, wherever the pressure animation had reached.
        this.readingProgressCircle.stopAnimation();
        this.readingProgressCircle.setProgress(0);
        this.readingProgressCircle.animateProgressTo(1, MEASURE_COMPLETION_ANIMATION_DURATION_MILLISECOND);

        this.bloodPressureMeterReadingAnimationDrawable.stop();
        // Frame 1 is the finished picture and is held still.
        this.bloodPressureMeterReadingAnimationDrawable.selectDrawable(1);

        // The in-progress status text is cleared; resetMeasurement later restores the idle text.
        this.measurementStatusView.setText("");

        // Shows the new values and enables the save button.
        refreshView();
    }

    private void initUIElement() {
        // OK finishes the activity as cancelled and drops the reading. Cancel has an empty
        // handler, so it just closes the dialog and leaves the reading in place.
        this.discardReadingConfirmationDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.measurement_warning_discard_reading)
                .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithResultCanceled();
                    }
                })
                .setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();

        connStatusView = (DeviceConnectivityStatusView) findViewById(R.id.connStatusView);
        // Cancelling from the connection status screen leaves the activity with a cancelled
        // result.
        connStatusView.setListener(new DeviceConnectivityStatusView.DeviceConnectivityStatusViewListener() {
            @Override
            public void onCancelButtonClickedListener(View view) {
                BloodPressureMeterMeasurementActivity.this.finishWithResultCanceled();
            }
        });

        measurementLayout = findViewById(R.id.measurementLayout);
        measureDateView = (TextView) findViewById(R.id.measureDateView);
        measureTimeView = (TextView) findViewById(R.id.measureTimeView);
        measurementStatusView = (TextView) findViewById(R.id.measurementStatusView);
        readingProgressCircle = (AnimatableCircularProgressBar) findViewById(R.id.readingProgressCircle);

        clearReadingButton = (Button) findViewById(R.id.clearReadingButton);
        systolicValueView = (TextView) findViewById(R.id.systolicValueView);
        diastolicValueView = (TextView) findViewById(R.id.diastolicValueView);
        bloodPressureUnitView = (TextView) findViewById(R.id.bloodPressureUnitView);
        pulseRateValueView = (TextView) findViewById(R.id.pulseRateValueView);
        bloodPressureMeterReadingAnimView = (ImageView) findViewById(R.id.bloodPressureMeterReadingAnimView);
        // The cast needs the ImageView's drawable to be an AnimationDrawable, or a
        // ClassCastException is thrown during onCreate.
        bloodPressureMeterReadingAnimationDrawable = (AnimationDrawable) bloodPressureMeterReadingAnimView
                .getDrawable();

        // After resetting, it only redraws if still connected. Otherwise it calls
        // onDeviceConnectivityChanged, since no connection was required while a reading was held.
        clearReadingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BloodPressureMeterMeasurementActivity.this.resetMeasurement();
                if (isDeviceConnected()) {
                    refreshView();
                } else {
                    onDeviceConnectivityChanged();
                }
            }
        });

        createMeasureButton = (Button) findViewById(R.id.createMeasureButton);
        // The button is disabled at once, so further taps do nothing until onCreateFailed enables
        // it again or a success finishes the activity.
        createMeasureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createMeasureButton.setEnabled(false);
                // The upload is built on a later turn of the main thread; addRemoteMeasure checks
                // again that a reading still exists.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        addRemoteMeasure();
                    }
                });
            }
        });
    }

    /**
     * Date and time are reset to placeholders first and replaced only when the reading has a
     * creation time. Without a reading it shows placeholders, the mmHg label and absent pulse
     * colour, and disables saving.
     */
    private void refreshView() {
        this.measureDateView.setText(R.string.placeholder_wildcard);
        this.measureTimeView.setText(R.string.placeholder_wildcard);

        if (latestReading == null) {
            this.systolicValueView.setText(R.string.placeholder_wildcard);
            this.diastolicValueView.setText(R.string.placeholder_wildcard);
            this.bloodPressureUnitView.setText(this.bloodPressureFormatterInMMHG.format(""));
            this.pulseRateFormatter.setMeasureValueColorResourceId(R.color.measure_value_status_absent);
            this.pulseRateValueView.setText(pulseRateFormatter.format(getString(R.string.placeholder_wildcard)));

            this.createMeasureButton.setEnabled(false);

        } else {
            if (latestReading.getCreatedAt() != null) {
                this.measureDateView.setText(FormattingUtil.getInstance().formatDate(latestReading.getCreatedAt()));
                this.measureTimeView.setText(FormattingUtil.getInstance().formatTime(latestReading.getCreatedAt()));
            }

            // The interpreter takes the active profile's age and sex along with the unit, so the
            // same number can be coloured differently in kPa and in mmHg.
            this.systolicFormatter.setMeasureValueColorResourceId(systolicInterpreter.getMeasureValueColorResourceId(
                    getActiveUserProfile().getAge(),
                    getActiveUserProfile().isMale(),
                    this.latestBloodPressureUnit,
                    latestReading.getSystolic()
            ));
            this.systolicValueView.setText(systolicFormatter.format(String.valueOf(latestReading.getSystolic())));

            this.diastolicFormatter.setMeasureValueColorResourceId(diastolicInterpreter.getMeasureValueColorResourceId(
                    getActiveUserProfile().getAge(),
                    getActiveUserProfile().isMale(),
                    this.latestBloodPressureUnit,
                    latestReading.getDiastolic()
            ));
            this.diastolicValueView.setText(diastolicFormatter.format(String.valueOf(latestReading.getDiastolic())));

            // KPA selects the kPa label; every other unit shows mmHg, matching the two values set
            // in onReceiveBloodPressureMeterReading.
            switch (this.latestBloodPressureUnit) {
                case KPA:
                    this.bloodPressureUnitView.setText(this.bloodPressureFormatterInKPA.format(""));
                    break;

                default:
                    this.bloodPressureUnitView.setText(this.bloodPressureFormatterInMMHG.format(""));
                    break;
            }

            // The pulse colour is fixed and does not come from an interpreter, unlike systolic and
            // diastolic.
            this.pulseRateFormatter.setMeasureValueColorResourceId(R.color.text_themed_red);
            this.pulseRateValueView.setText(pulseRateFormatter.format(String.valueOf(latestReading.getPulseRate())));

            // Saving is enabled only in this branch, so the create button works only when a
            // reading exists.
            this.createMeasureButton.setEnabled(true);

        }
    }

    /**
     * Returns without doing anything if the reading was cleared between the tap and this posted
     * run. Otherwise it builds one request with the user's credentials and one measure holding
     * three sets: systolic and diastolic in the reading's unit, and pulse per minute.
     */
    private void addRemoteMeasure() {
        if (latestReading == null) {
            return;
        }

        // Credential
        AuthenticatedUser authenticatedUser = AuthenticatedUser.getInstance();
        // User id, token and default profile id come from the signed-in user at upload time.
        MeasureCreateRequest request = new MeasureCreateRequest(
                authenticatedUser.getUserId(),
                authenticatedUser.getUserToken(),
                authenticatedUser.getDefaultProfileId()
        );

        // The measure is stamped with the reading's own creation time, not the time of the upload.
        MeasureCreateRequest.ApiMeasure apiMeasure = new MeasureCreateRequest.ApiMeasure(
                latestReading.getCreatedAt(),
                MeasurementType.BLOOD_PRESSURE.toString()
        );
        apiMeasure.setDeviceManufacturer(latestReading.getDeviceManufacturer());
        apiMeasure.setDeviceName(latestReading.getDeviceName());
        apiMeasure.setDeviceAddress(latestReading.getDeviceAddress());
        apiMeasure.setGoogleFitDeviceType(0);

        // Measure Set: Systolic Blood Pressure
        MeasureCreateRequest.ApiMeasureSet apiSysMeasureSet = new MeasureCreateRequest.ApiMeasureSet(MeasurementType
                .SYS.toString());
        // Locale.US keeps a dot as the decimal separator whatever the device locale is; with %.5f,
        // a systolic of 120 is sent as 120.00000.
        apiSysMeasureSet.addMeasureValue(new MeasureCreateRequest.ApiMeasureValue(
                latestBloodPressureUnit.toString(),
                String.format(Locale.US, "%.5f", latestReading.getSystolic())
        ));
        apiMeasure.addMeasureSet(apiSysMeasureSet);

        // Measure Set: Diastolic Blood Pressure
        MeasureCreateRequest.ApiMeasureSet apiDiaMeasureSet = new MeasureCreateRequest.ApiMeasureSet(MeasurementType
                .DIA.toString());
        // Diastolic is sent in the same unit as systolic, so both sets agree with
        // latestBloodPressureUnit.
        apiDiaMeasureSet.addMeasureValue(new MeasureCreateRequest.ApiMeasureValue(
                latestBloodPressureUnit.toString(),
                String.format(Locale.US, "%.5f", latestReading.getDiastolic())
        ));
        apiMeasure.addMeasureSet(apiDiaMeasureSet);

        // Measure Set: Pulse
        MeasureCreateRequest.ApiMeasureSet apiPulseMeasureSet = new MeasureCreateRequest.ApiMeasureSet(MeasurementType
                .PULSE_BLOOD.toString());
        // Pulse always uses the per-minute unit, whatever unit the pressure values use.
        apiPulseMeasureSet.addMeasureValue(new MeasureCreateRequest.ApiMeasureValue(
                MeasurementUnit.PER_MINUTE.toString(),
                String.format(Locale.US, "%.5f", latestReading.getPulseRate())
        ));
        apiMeasure.addMeasureSet(apiPulseMeasureSet);


        // The request carries this single measure entry.
        request.addEntry(apiMeasure);

        // Created on the first save only and then reused, so the listener is attached once.
        // Success clears the unsaved flag, so finishing skips the discard dialog, and returns
        // RESULT_OK. Failure enables the button again so the user can retry.
        if (createMeasureTaskExecutor == null) {
            createMeasureTaskExecutor = new CreateMeasureTaskExecutor(this, getActionBarTitle(), getGoogleApiClient());

            createMeasureTaskExecutor.setTaskExecutorListener(new CreateMeasureTaskExecutor.TaskExecutorListener() {
                @Override
                public void onCreateSucceeded() {
                    BloodPressureMeterMeasurementActivity.this.hasUnsavedMeasurement = false;

                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void onCreateFailed() {
                    createMeasureButton.setEnabled(true);
                }
            });
        }
        // The result comes back through the listener above: success finishes the activity and
        // failure enables the save button again.
        createMeasureTaskExecutor.execute(request);
    }
}
