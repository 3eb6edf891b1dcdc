/*
 * Runs one weighing-scale measurement session with one of four named Bluetooth LE scales and shows
 * the result. Control moves from onGattServiceDiscovered, which finds characteristics and enables
 * notifications, to onDeviceConnected, which counts connection callbacks and starts per-scale
 * setup, to onReceiveDeviceReading, which routes each parsed Intent, advances the sa85t write
 * chain and merges readings. latestWeightScaleReading is the shared state: refreshView draws it,
 * isDeviceConnectivityRequired reads its final flag, and addRemoteMeasure packs it into a
 * MeasureCreateRequest for CreateMeasureTaskExecutor when the user saves. While a final reading is
 * unsaved, a back press asks for confirmation before the screen closes.
 */
package hk.com.cynerex.android.projects.andesfit.activity.weighingScale;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import hk.com.cynerex.android.projects.andesfit.HealthStandard;
import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.BaseBluetoothDeviceMeasurementActivity;
import hk.com.cynerex.android.projects.andesfit.api.executor.CreateMeasureTaskExecutor;
import hk.com.cynerex.android.projects.andesfit.api.request.MeasureCreateRequest;
import hk.com.cynerex.android.projects.andesfit.bluetooth.BluetoothLeService;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.BaseReading;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.IDeviceReadingParser;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.weighingScale.BMIScaleReading;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.weighingScale.FatScaleReading;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.weighingScale.WeighingScaleReadingParser;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.weighingScale.WeightingScaleCommandBuilder;
import hk.com.cynerex.android.projects.andesfit.measure.AbstractMeasurementInterpreter;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.metric.AbstractMetricFormatter;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.metric.standard.WeightStandard;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.ui.ActionBarHelper;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedAlertDialog;
import hk.com.cynerex.android.projects.andesfit.util.FormattingUtil;
import hk.com.cynerex.android.projects.andesfit.view.AnimatableCircularProgressBar;
import hk.com.cynerex.android.projects.andesfit.view.DeviceConnectivityStatusView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The overridden hooks below supply the scale-specific parts: the parser, discovery, connection
 * and disconnection handling, and the handling of each delivered reading.
 */
public class WeighingScaleMeasurementActivity extends BaseBluetoothDeviceMeasurementActivity {
    private static final String TAG = WeighingScaleMeasurementActivity.class.getSimpleName();
    /**
     * Length of the blue progress sweep started by onMeasurementStart; onReceivedFinalReading
     * stops it as soon as a final reading arrives.
     */
    private static final int MEASURE_IN_PROGRESS_ANIMATION_DURATION_MILLISECOND = 30 * 1000;   // 30 seconds
    /**
     * Length of the green sweep that onReceivedFinalReading plays once.
     */
    private static final int MEASURE_COMPLETION_ANIMATION_DURATION_MILLISECOND = 1 * 1000;     // 1 seconds
    /**
     * Intent extra keys, each the app package name followed by a parser constant.
     * onReceiveDeviceReading tests them in a fixed order, and only the first key present in an
     * Intent is handled.
     */
    private final String keyBMIScaleReading = MainApplication.getAppPackageName() + WeighingScaleReadingParser.KEY_BMI_SCALE_READING;
    private final String keyFatScaleReadingParser = MainApplication.getAppPackageName() + WeighingScaleReadingParser.KEY_FAT_SCALE_READING;
    private final String keySa85tWriteSuccess = MainApplication.getAppPackageName() + WeighingScaleReadingParser.KEY_SA85T_WRITE_SUCCESS;
    private final String keySa85tReadSuccess = MainApplication.getAppPackageName() + WeighingScaleReadingParser.KEY_SA85T_READ_SUCCESS;
    private final String keySa85tIntermediateComplete = MainApplication.getAppPackageName() + WeighingScaleReadingParser.KEY_SA85T_INTERMEDIATE_COMPLETE;
    private final String keyItekIntermediateComplete = MainApplication.getAppPackageName() + WeighingScaleReadingParser.KEY_ITEK_INTERMEDIATE_COMPLETE;
    private DeviceConnectivityStatusView connStatusView;
    private Button clearReadingButton;
    private Button createMeasureButton;
    private Button toggleMeasureUnitButton;
    private View measurementLayout;
    private TextView measureDateView;
    private TextView measureTimeView;
    private TextView measurementStatusView;
    private AnimatableCircularProgressBar readingProgressCircle;
    private TextView bodyWeightView;
    private TextView bmiView;
    private TextView fatPercentageView;
    private TextView boneWeightView;
    private TextView waterPercentageView;
    private TextView musclePercentageWeightView;
    private TextView bmrView;
    /**
     * Step counter for the sa85t write chain: 0 before any write success, 1 after the time/unit
     * sync, 2 after the user info write. onDeviceDisconnected sets it back to 0 while a reading is
     * still needed.
     */
    private int sa85tState = 0;
    private AlertDialog discardReadingConfirmationDialog;
    /**
     * Created on the first save and reused after that, so the listener is attached only once.
     */
    private CreateMeasureTaskExecutor createMeasureTaskExecutor;
    /**
     * Interpreters supply the format string and the value color for each measurement type.
     * Formatters are applied to the formatted number, or to the placeholder, before it is
     * displayed.
     */
    private AbstractMeasurementInterpreter bodyWeightInterpreter = MeasurementType.makeMeasurementInterpreter(MeasurementType.WEIGHT);
    private AbstractMeasurementInterpreter boneWeightInterpreter = MeasurementType.makeMeasurementInterpreter(MeasurementType.BONE);
    private AbstractMetricFormatter weightFormatterInKG = MeasurementUnit.makeMetricFormatter(MeasurementUnit.KG);
    private AbstractMetricFormatter weightFormatterInPound = MeasurementUnit.makeMetricFormatter(MeasurementUnit.POUND);
    private AbstractMetricFormatter weightFormatterInStone = MeasurementUnit.makeMetricFormatter(MeasurementUnit.STONE);
    private AbstractMeasurementInterpreter bmiInterpreter = MeasurementType.makeMeasurementInterpreter(MeasurementType.BMI);
    private AbstractMeasurementInterpreter bodyFatRatioInterpreter = MeasurementType.makeMeasurementInterpreter(MeasurementType.FAT);
    private AbstractMetricFormatter fatPercentageFormatter = MeasurementUnit.makeMetricFormatter(MeasurementUnit.PERCENTAGE);
    private AbstractMeasurementInterpreter waterPercentageInterpreter = MeasurementType.makeMeasurementInterpreter(MeasurementType.WATER);
    private AbstractMetricFormatter waterPercentageFormatter = MeasurementUnit.makeMetricFormatter(MeasurementUnit.PERCENTAGE);
    private AbstractMeasurementInterpreter musclePercentageInterpreter = MeasurementType.makeMeasurementInterpreter(MeasurementType.MUSCLE);
    private AbstractMetricFormatter musclePercentageFormatter = MeasurementUnit.makeMetricFormatter(MeasurementUnit.PERCENTAGE);
    private AbstractMeasurementInterpreter bmrInterpreter = MeasurementType.makeMeasurementInterpreter(MeasurementType.BMR);
    private AbstractMetricFormatter bmrFormatter = MeasurementUnit.makeMetricFormatter(MeasurementUnit.CALORIES_PER_DAY);
    /**
     * Unit the body weight is currently shown in. It starts from the user's preferred weight unit
     * and is cycled by toggleMeasureUnitButton. It changes the display only: addRemoteMeasure
     * always sends all three units.
     */
    private MeasurementUnit visibleBodyWeightUnit;
    /**
     * True from a final reading until the reading is saved or a new measurement starts; it decides
     * whether a back press needs confirmation.
     */
    private boolean hasUnsavedMeasurement = false;
    /**
     * One reading object serves the whole activity. It is reset rather than replaced, so it is
     * never null.
     */
    private WeightScaleReading latestWeightScaleReading = new WeightScaleReading();
    /**
     * Number of onDeviceConnected calls since the counter was last reset; cases 1 to 3 of
     * onDeviceConnected pick their setup step from it.
     */
    private int connectivityChangeCount = 0;
    /**
     * Characteristics captured in onGattServiceDiscovered for the Itek and sa85t scales. They stay
     * null until found and are not cleared on disconnect. Each issue method skips its write while
     * its target is null.
     */
    private BluetoothGattCharacteristic characteristicItekFFF1;
    private BluetoothGattCharacteristic characteristicItekFFF2;
    private BluetoothGattCharacteristic characteristicItekFFF3;
    private BluetoothGattCharacteristic characteristicSa85tFFF1;
    private BluetoothGattCharacteristic characteristicSa85tFFF2;
    private BluetoothGattCharacteristic characteristicSa85tFFF3;

    /**
     * Service handed over in onGattServiceDiscovered. onDeviceConnected uses it to enable further
     * sa85t notifications, so discovery has to run before the connected callback that needs it.
     */
    private BluetoothLeService mBluetoothLeService;
    /**
     * Created with the activity on the main thread. Every delayed command and every animation
     * restart is posted here, so they run on the UI thread in post order.
     */
    private Handler handler = new Handler();
    /**
     * Bluetooth name of the connected scale, one of the four listed in onCreate. While it is
     * empty, every name check in onDeviceConnected fails.
     */
    private String deviceName = "";
    /**
     * Built on first use by showError and reused afterwards.
     */
    private ThemedAlertDialog errorDialog;
    private String sa85tResultString = "";

    /**
     * Without an unsaved final reading the back press goes through. Otherwise the discard dialog
     * appears: its OK closes the screen with a canceled result, and its cancel leaves everything
     * as it is.
     */
    @Override
    public void onBackPressed() {
        if (!hasUnsavedMeasurement) {
            super.onBackPressed();
        } else {
            discardReadingConfirmationDialog.show();
        }

        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setTitle(R.string.weighing_scale_module_title);
        super.getActionBarHelper().setActionIcon(ActionBarHelper.VisibleActionBarIcon.BACK_ICON);
        // The content view has to be set before initUIElement, because every findViewById there
        // looks up views in this layout.
        super.setContentView(R.layout.activity_weighing_scale_measurement);

        this.initUIElement();

        // refreshView switches on this unit, so it has to be set before the first redraw.
        this.visibleBodyWeightUnit = AuthenticatedUser.getInstance().getPreferredMetricUnit(MeasurementType.WEIGHT);

        // These four names are the ones onGattServiceDiscovered and onDeviceConnected branch on. A
        // name added here without a matching case gets no notifications enabled, because the
        // switch has no default.
        List<String> deviceBluetoothNames = new ArrayList<>();
        deviceBluetoothNames.add("Cynerex Scales");
        deviceBluetoothNames.add("SCALES");
        deviceBluetoothNames.add("Chipsea-BLE");
        deviceBluetoothNames.add("SDIC");
        this.initializeBluetoothAdapter(deviceBluetoothNames.toArray(new String[]{}));
    }

    /**
     * Stores the service and the name for onDeviceConnected. Then it looks for the fff0 service
     * and enables notifications on the characteristic each scale reports through. UUIDs are
     * compared as strings ignoring letter case.
     */
    @Override
    protected void onGattServiceDiscovered(BluetoothLeService bluetoothLeService, String deviceBluetoothName) {
        this.mBluetoothLeService = bluetoothLeService;
        this.deviceName = deviceBluetoothName;
        switch (deviceBluetoothName) {
            case "SCALES":
            case "Cynerex Scales":
                // enable FFF4 for notification
                for (BluetoothGattService discoveredService : bluetoothLeService.getSupportedGattServices()) {
                    // Only the first fff0 service is searched here; the break after its
                    // characteristics ends the outer loop.
                    if (discoveredService.getUuid().toString().equalsIgnoreCase("0000fff0-0000-1000-8000-00805f9b34fb")) {
                        for (BluetoothGattCharacteristic discoveredCharacteristic : discoveredService.getCharacteristics()) {
                            if (discoveredCharacteristic.getUuid().toString().equalsIgnoreCase("0000fff4-0000-1000-8000-00805f9b34fb")) {
                                bluetoothLeService.setCharacteristicNotification(discoveredCharacteristic, true, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            }
                        }
                        break;
                    }
                }
                break;

            case "Chipsea-BLE":
                // enable FFF1 for notification
                for (BluetoothGattService discoveredService : bluetoothLeService.getSupportedGattServices()) {
                    if (discoveredService.getUuid().toString().equalsIgnoreCase("0000fff0-0000-1000-8000-00805f9b34fb")) {
                        for (BluetoothGattCharacteristic discoveredCharacteristic : discoveredService.getCharacteristics()) {
                            String uuidString = discoveredCharacteristic.getUuid().toString();
                            if (uuidString.equalsIgnoreCase("0000fff1-0000-1000-8000-00805f9b34fb")) {
                                this.characteristicItekFFF1 = discoveredCharacteristic;
                            }
                            if (uuidString.equalsIgnoreCase("0000fff2-0000-1000-8000-00805f9b34fb")) {
                                this.characteristicItekFFF2 = discoveredCharacteristic;
                            }
                            // Notification on fff1 waits until fff2 has also been found. The check
                            // sits inside the loop, so it fires on the characteristic that
                            // completes the pair and on each one after it.
                            if (this.characteristicItekFFF1 != null && this.characteristicItekFFF2 != null) {
                                bluetoothLeService.setCharacteristicNotification(this.characteristicItekFFF1, true, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            }
                        }
                        break;
                    }
                }
                break;

            case "SDIC":
                // enable FFF1 for notification
                for (BluetoothGattService discoveredService : bluetoothLeService.getSupportedGattServices()) {
                    // Unlike the other two cases there is no break here, so every fff0 service is
                    // scanned.
                    if (discoveredService.getUuid().toString().equalsIgnoreCase("0000fff0-0000-1000-8000-00805f9b34fb")) {
                        for (BluetoothGattCharacteristic discoveredCharacteristic : discoveredService.getCharacteristics()) {
                            String uuidString = discoveredCharacteristic.getUuid().toString();
                            Log.i(TAG, "onGattServiceDiscovered: " + uuidString + "  prop: " +discoveredCharacteristic.getProperties());
                            if (uuidString.equalsIgnoreCase("0000fff1-0000-1000-8000-00805f9b34fb")) {
                                this.characteristicSa85tFFF1 = discoveredCharacteristic;
                            }
                            if (uuidString.equalsIgnoreCase("0000fff2-0000-1000-8000-00805f9b34fb")) {
                                // fff2 is kept only if it supports write without response.
                                // Otherwise it stays null, notification on fff1 is never enabled
                                // below, and every sa85t command aimed at fff2 is skipped.
                                if ((discoveredCharacteristic.getProperties()&BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)>0){
                                    this.characteristicSa85tFFF2 = discoveredCharacteristic;
                                }
                            }
                            if (uuidString.equalsIgnoreCase("0000fff3-0000-1000-8000-00805f9b34fb")) {
                                this.characteristicSa85tFFF3 = discoveredCharacteristic;
                            }
                            // All three characteristics are needed before fff1 notifications
                            // start. fff2 and fff3 notifications are enabled later, on the first
                            // and second onDeviceConnected calls.
                            if (this.characteristicSa85tFFF1 != null &&
                                    this.characteristicSa85tFFF2 != null &&
                                    this.characteristicSa85tFFF3 != null) {
                                bluetoothLeService.setCharacteristicNotification(this.characteristicSa85tFFF1, true, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            }
                        }
                    }
                }

        }
    }

    /**
     * Returns a fresh WeighingScaleReadingParser; its KEY_ constants are the ones used to build
     * the extra keys above.
     */
    @Override
    protected IDeviceReadingParser makeDeviceReadingParser() {
        return new WeighingScaleReadingParser();
    }

    /**
     * Connectivity matters only until a final reading arrives. After that, onDeviceDisconnected
     * keeps the result on screen. The Clear button makes connectivity required again by resetting
     * the reading.
     */
    @Override
    protected boolean isDeviceConnectivityRequired() {
        return !latestWeightScaleReading.hasFinalReading;
    }

    /**
     * Each call bumps connectivityChangeCount, and the count picks the step. Call 1 shows the
     * connected status, schedules the switch to the measurement layout two seconds later and
     * starts scale-specific setup. Calls 2 and 3 continue the sa85t setup, and later calls only
     * hide the action bar.
     */
    @Override
    protected void onDeviceConnected() {
        // The bar is hidden on every call; only the two-second runnable of call 1 shows it again.
        super.getActionBarHelper().hideActionBar();

        this.connectivityChangeCount++;
        Log.i(TAG, "onDeviceConnected: connectivityChangeCount: " + connectivityChangeCount);
        switch (connectivityChangeCount) {
            case 1:
                this.connStatusView.setConnected();
                this.connStatusView.setVisibility(View.VISIBLE);
                this.readingProgressCircle.stopAnimation();
                // After two seconds the status view gives way to the measurement layout and a new
                // measurement begins. The reading is cleared first, so refreshView draws
                // placeholders while onMeasurementStart restarts the blue sweep.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connStatusView.setVisibility(View.GONE);
                        measurementLayout.setVisibility(View.VISIBLE);
                        getActionBarHelper().showActionBar();
                        latestWeightScaleReading.reset();
                        WeighingScaleMeasurementActivity.this.onMeasurementStart();
                        WeighingScaleMeasurementActivity.this.refreshView();
                    }
                }, 2000);

                // This is sa85t setup step 1 of 3, fff2 notifications. Step 2 (call 2) enables
                // fff3, and step 3 (call 3) schedules the time/unit sync, whose reported write
                // success starts the sa85tState chain.
                if (deviceName.equals("SDIC")) {
                    mBluetoothLeService.setCharacteristicNotification(characteristicSa85tFFF2, true, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }

                // The Itek scale gets its first sync command 100 ms after the first connected
                // call. Further syncs follow each intermediate-complete reading.
                if (deviceName.equals("Chipsea-BLE")) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            issueItekSyncCommand();
                        }
                    }, 100);
                }

                break;

            case 2:
                if (deviceName.equals("SDIC")) {
                    mBluetoothLeService.setCharacteristicNotification(characteristicSa85tFFF3, true, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                break;

            case 3:
                if (deviceName.equals("SDIC")) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            issueSyncTimeUnitCommand();
                        }
                    }, 100);
                }
                break;
        }


    }

    /**
     * Each issue method writes one builder-made command through the base class and only logs the
     * returned flag, so a failed write is neither retried nor shown to the user. This one is the
     * first link of the sa85t chain and goes to fff2.
     */
    private void issueSyncTimeUnitCommand() {
        if (characteristicSa85tFFF2 != null) {
            boolean result = super.issueCommandWtihReturn(characteristicSa85tFFF2, WeightingScaleCommandBuilder.sa85tSyncTimeUnit());
            Log.i(TAG, "issueSyncTimeUnitCommand: 0000fff2: " + result);
        }
    }

    /**
     * Second link of the write chain, sent after the first write success; the payload is built
     * from the active user profile.
     */
    private void issueSetUserInfoCommand() {
        if (characteristicSa85tFFF2 != null) {
            boolean result = super.issueCommandWtihReturn(characteristicSa85tFFF2, WeightingScaleCommandBuilder.sa85tSetUserInfo(super.getActiveUserProfile()));
            Log.i(TAG, "issueSetUserInfoCommand: 0000fff2: " + result);
        }
    }

    /**
     * Third link, sent after the second write success; also built from the active user profile.
     */
    private void issueGetResultCommand() {
        if (characteristicSa85tFFF2 != null) {
            boolean result = super.issueCommandWtihReturn(characteristicSa85tFFF2, WeightingScaleCommandBuilder.sa85tGetResult(super.getActiveUserProfile()));
            Log.i(TAG, "issueGetResultCommand: 0000fff2: " + result);
        }
    }

    /**
     * Sent whenever the parser reports a read-success extra. Unlike the other sa85t commands, it
     * goes to fff1.
     */
    private void issueReadSuccessCommand() {
        if (characteristicSa85tFFF1 != null) {
            boolean result = super.issueCommandWtihReturn(characteristicSa85tFFF1, WeightingScaleCommandBuilder.sa85tReadSuccess());
            Log.i(TAG, "issueReadSuccessCommand: 0000fff1: " + result);
        }
    }

    /**
     * Sync command for the Itek scale, built from the active user profile. It is sent 100 ms after
     * the first connection and again after each intermediate-complete reading.
     */
    private void issueItekSyncCommand() {
        if (characteristicItekFFF2 != null) {
            boolean result = super.issueCommandWtihReturn(characteristicItekFFF2, WeightingScaleCommandBuilder.issueItekSyncCommand(super.getActiveUserProfile()));
            Log.i(TAG, "issueItekSyncCommand: 0000fff2: " + result);
        }
    }

    /**
     * While a reading is still needed, both counters go back to 0, so the next connection replays
     * every setup step from call 1, and the screen returns to the connecting state. Once a final
     * reading is held, the disconnect is only logged and the result stays visible for saving.
     */
    @Override
    protected void onDeviceDisconnected() {
        if (this.isDeviceConnectivityRequired()) {
            super.getActionBarHelper().hideActionBar();

            this.connectivityChangeCount = 0;
            this.sa85tState = 0;
            this.connStatusView.setConnecting();
            this.connStatusView.setVisibility(View.VISIBLE);
            this.measurementLayout.setVisibility(View.GONE);
        } else {
            Log.d(TAG, "[onDeviceDisconnected] Currently we do not require a device connection. We stay in this screen.");
        }
    }

    /**
     * Routes one parsed Intent by the extra it carries. Once a final reading exists, every Intent
     * is dropped, including write and read acknowledgements, so no further command is sent either.
     */
    @Override
    protected void onReceiveDeviceReading(Intent intent) {
        if (latestWeightScaleReading.hasFinalReading) {
            Log.d(TAG, "A final reading has been taken, we ignore any further reading!");
            return;
        }

        // BMI and fat readings each have their own merge method; the two intermediate-complete
        // extras also carry a BMIScaleReading parcel.
        if (intent.hasExtra(keyBMIScaleReading)) {
            onReceiveMeasurementFromBMIScale((BMIScaleReading) intent.getParcelableExtra(keyBMIScaleReading));
        } else if (intent.hasExtra(keyFatScaleReadingParser)) {
            onReceiveMeasurementFromFatScale((FatScaleReading) intent.getParcelableExtra(keyFatScaleReadingParser));
        } else if (intent.hasExtra(keySa85tWriteSuccess)) {

            boolean written = intent.getBooleanExtra(keySa85tWriteSuccess, false);
            if (written) {
                // The "SDIC" exchange is a chain of writes. Each reported write success advances
                // sa85tState and posts the next command 100 ms later: the time and unit sync leads
                // to the user info write (state 1), which leads to the get-result write (state 2).
                // Later successes move the state past 2 and trigger nothing. The state returns to
                // 0 in onDeviceDisconnected while a reading is still needed, so a new session
                // repeats these steps.
                sa85tState++;
                switch (sa85tState) {
                    case 1:
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                issueSetUserInfoCommand();
                            }
                        }, 100);
                        break;

                    case 2:
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                issueGetResultCommand();
                            }
                        }, 100);
                        break;
                }
            }
        } else if (intent.hasExtra(keySa85tReadSuccess)) {
            // The scale reported a read; only the presence of the extra matters here, and its
            // value is not read.
            this.issueReadSuccessCommand();
        } else if (intent.hasExtra(keySa85tIntermediateComplete)) {
            this.onReceiveMeasurementFromBMIScale((BMIScaleReading) intent.getParcelableExtra(keySa85tIntermediateComplete));
        } else if (intent.hasExtra(keyItekIntermediateComplete)) {
            // The Itek scale is re-synced 100 ms after each intermediate-complete reading. The
            // reading itself is merged at once, without waiting for that write.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    issueItekSyncCommand();
                }
            }, 100);
            this.onReceiveMeasurementFromBMIScale((BMIScaleReading) intent.getParcelableExtra(keyItekIntermediateComplete));
        }
    }

    /**
     * Merges the reading and calls onReceivedFinalReading only on the change from not-final to
     * final. Example: two non-final readings followed by a final one call it once, on the third;
     * any later Intent is already dropped by onReceiveDeviceReading.
     */
    private void onReceiveMeasurementFromBMIScale(BMIScaleReading bmiScaleReading) {
        boolean hasFinalReadingBeforeUpdate = this.latestWeightScaleReading.hasFinalReading;

        this.latestWeightScaleReading.useReadingFromBMIScaleReading(bmiScaleReading);

        if (!hasFinalReadingBeforeUpdate && this.latestWeightScaleReading.hasFinalReading) {
            onReceivedFinalReading();
        }

        this.refreshView();
    }

    /**
     * Same edge check as the BMI path; only the merge method that fills the reading differs.
     */
    private void onReceiveMeasurementFromFatScale(FatScaleReading fatScaleReading) {
        boolean hasFinalReadingBeforeUpdate = this.latestWeightScaleReading.hasFinalReading;

        this.latestWeightScaleReading.useReadingFromFatScaleReading(fatScaleReading);

        if (!hasFinalReadingBeforeUpdate && this.latestWeightScaleReading.hasFinalReading) {
            onReceivedFinalReading();
        }

        this.refreshView();
    }

    /**
     * Starts waiting for a reading: nothing is unsaved yet, and the circle is swept from 0 to full
     * in blue over 30 seconds. The stop happens now while the restart is posted, so the restart
     * runs after the caller's refreshView, which also sets progress to 0 when no reading is
     * present.
     */
    private void onMeasurementStart() {
        this.hasUnsavedMeasurement = false;
        this.readingProgressCircle.stopAnimation();

        handler.post(new Runnable() {
            @Override
            public void run() {
                readingProgressCircle.setProgressColor(getResources().getColor(R.color.device_reading_cpb_stroke_foreground_blue));
                readingProgressCircle.setProgress(0.0f);
                readingProgressCircle.animateProgressTo(1.0f, MEASURE_IN_PROGRESS_ANIMATION_DURATION_MILLISECOND);
            }
        });
    }

    /**
     * A fat-ratio error still counts as a final reading. The error dialog is shown, but the
     * reading is marked unsaved, and refreshView enables the save button with fat shown as the
     * placeholder.
     */
    private void onReceivedFinalReading() {
        if (this.latestWeightScaleReading.hasError) {
            showError(getString(R.string.weighing_scale_measurement_bad_fat_ratio_reading_error), getString(R.string.dialog_title_error));
        }

        this.hasUnsavedMeasurement = true;
        this.readingProgressCircle.stopAnimation();

        handler.post(new Runnable() {
            @Override
            public void run() {
                readingProgressCircle.setProgressColor(getResources().getColor(R.color.device_reading_cpb_stroke_foreground_green));
                readingProgressCircle.setProgress(0.0f);
                readingProgressCircle.animateProgressTo(1.0f, MEASURE_COMPLETION_ANIMATION_DURATION_MILLISECOND);
            }
        });
    }

    /**
     * Runs once from onCreate, after setContentView. It builds the discard dialog and binds all
     * views and button listeners.
     */
    private void initUIElement() {
        // Built once and reused by onBackPressed. OK finishes with a canceled result, and the
        // empty cancel listener just lets the dialog close.
        this.discardReadingConfirmationDialog = new AlertDialog.Builder(this).setMessage(R.string.measurement_warning_discard_reading)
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
                }).create();

        this.connStatusView = (DeviceConnectivityStatusView) findViewById(R.id.connStatusView);
        // Cancel on the connection status view closes the screen with a canceled result, whatever
        // state the reading is in.
        this.connStatusView.setListener(new DeviceConnectivityStatusView.DeviceConnectivityStatusViewListener() {
            @Override
            public void onCancelButtonClickedListener(View sender) {
                finishWithResultCanceled();
            }
        });

        this.measurementLayout = findViewById(R.id.measurementLayout);

        this.measureDateView = (TextView) findViewById(R.id.measureDateView);
        this.measureTimeView = (TextView) findViewById(R.id.measureTimeView);
        this.measurementStatusView = (TextView) findViewById(R.id.measurementStatusView);
        this.readingProgressCircle = (AnimatableCircularProgressBar) findViewById(R.id.readingProgressCircle);
        this.clearReadingButton = (Button) findViewById(R.id.clearReadingButton);
        this.bodyWeightView = (TextView) findViewById(R.id.bodyWeightView);
        this.toggleMeasureUnitButton = (Button) findViewById(R.id.toggleMeasureUnitButton);
        this.bmiView = (TextView) findViewById(R.id.bmiView);
        this.fatPercentageView = (TextView) findViewById(R.id.fatPercentageView);
        this.boneWeightView = (TextView) findViewById(R.id.boneWeightView);
        this.waterPercentageView = (TextView) findViewById(R.id.waterPercentageView);
        this.musclePercentageWeightView = (TextView) findViewById(R.id.musclePercentageWeightView);
        this.bmrView = (TextView) findViewById(R.id.bmrView);

        // Clear throws away the current reading. If the device is still connected, a new
        // measurement starts at once. Otherwise onDeviceConnectivityChanged is called, with
        // isDeviceConnectivityRequired true again because the reset cleared hasFinalReading.
        // hasUnsavedMeasurement is cleared only once onMeasurementStart runs.
        this.clearReadingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                latestWeightScaleReading.reset();
                if (isDeviceConnected()) {
                    WeighingScaleMeasurementActivity.this.onMeasurementStart();
                    WeighingScaleMeasurementActivity.this.refreshView();
                } else {
                    onDeviceConnectivityChanged();
                }
            }
        });

        // Cycles the displayed weight unit KG, POUND, STONE, then back to KG; any other unit jumps
        // to POUND. Example: starting from POUND, three taps give STONE, KG, POUND. Only the
        // display changes.
        this.toggleMeasureUnitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (visibleBodyWeightUnit) {
                    case KG:
                        visibleBodyWeightUnit = MeasurementUnit.POUND;
                        break;
                    case POUND:
                        visibleBodyWeightUnit = MeasurementUnit.STONE;
                        break;
                    case STONE:
                        visibleBodyWeightUnit = MeasurementUnit.KG;
                        break;
                    default:
                        visibleBodyWeightUnit = MeasurementUnit.POUND;
                }

                WeighingScaleMeasurementActivity.this.refreshView();
            }
        });


        this.createMeasureButton = (Button) findViewById(R.id.createMeasureButton);
        this.createMeasureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled at once so a second tap cannot start another request. The
                // failure listener in addRemoteMeasure enables it again, and success closes the
                // screen.
                createMeasureButton.setEnabled(false);

                // addRemoteMeasure runs in a later main-thread message, after this click handler
                // has returned.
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
     * Redraws every field from latestWeightScaleReading and visibleBodyWeightUnit. It runs after
     * each merge, after a unit toggle and when a measurement starts. Date and time fall back to
     * placeholders first and are filled only when the reading has a timestamp.
     */
    private void refreshView() {
        this.measureDateView.setText(R.string.placeholder_wildcard);
        this.measureTimeView.setText(R.string.placeholder_wildcard);
        // Before any reading arrives, every value shows the placeholder and the save button stays
        // off. Bone, water, muscle and BMR keep their current text color, since only the first
        // three views get the absent color.
        if (!latestWeightScaleReading.hasIntermiateReading) {
            this.measurementStatusView.setText(R.string.weighing_scale_measurement_status_in_progress);
            this.readingProgressCircle.setProgress(0.0f);
            this.createMeasureButton.setEnabled(false);
            this.bodyWeightView.setTextColor(getResources().getColor(R.color.measure_value_status_absent));
            this.bodyWeightView.setText(R.string.placeholder_wildcard);
            this.bmiView.setTextColor(getResources().getColor(R.color.measure_value_status_absent));
            this.bmiView.setText(R.string.placeholder_wildcard);
            this.fatPercentageView.setTextColor(getResources().getColor(R.color.measure_value_status_absent));
            this.fatPercentageView.setText(R.string.placeholder_wildcard);
            this.boneWeightView.setText(R.string.placeholder_wildcard);
            this.waterPercentageView.setText(R.string.placeholder_wildcard);
            this.musclePercentageWeightView.setText(R.string.placeholder_wildcard);
            this.bmrView.setText(R.string.placeholder_wildcard);

        } else {
            if (latestWeightScaleReading.createdAt != null) {
                this.measureDateView.setText(FormattingUtil.getInstance().formatDate(latestWeightScaleReading.createdAt));
                this.measureTimeView.setText(FormattingUtil.getInstance().formatTime(latestWeightScaleReading.createdAt));
            }

            // Saving is possible only with a final reading. An intermediate reading is shown with
            // the in-progress status and the button off.
            if (latestWeightScaleReading.hasFinalReading) {
                this.measurementStatusView.setText("");
                this.createMeasureButton.setEnabled(true);

            } else {
                this.measurementStatusView.setText(R.string.weighing_scale_measurement_status_in_progress);
                this.createMeasureButton.setEnabled(false);
            }

            float bodyWeight;
            // Weight is shown in the chosen unit, and the toggle button's text is that unit's
            // formatter applied to an empty string. Any other unit falls back to KG and is stored,
            // so the next toggle moves to POUND.
            switch (visibleBodyWeightUnit) {
                case POUND:
                    bodyWeight = latestWeightScaleReading.bodyWeightInPound;
                    this.toggleMeasureUnitButton.setText(this.weightFormatterInPound.format(""));
                    break;
                case KG:
                    bodyWeight = latestWeightScaleReading.bodyWeightInKg;
                    this.toggleMeasureUnitButton.setText(this.weightFormatterInKG.format(""));
                    break;
                case STONE:
                    bodyWeight = latestWeightScaleReading.bodyWeightInStone;
                    this.toggleMeasureUnitButton.setText(this.weightFormatterInStone.format(""));
                    break;
                default:
                    bodyWeight = latestWeightScaleReading.bodyWeightInKg;
                    this.toggleMeasureUnitButton.setText(this.weightFormatterInKG.format(""));
                    this.visibleBodyWeightUnit = MeasurementUnit.KG;
                    break;
            }
            // Text color comes from the interpreter, which is given the profile's age and sex, the
            // displayed unit and the value.
            this.bodyWeightView.setTextColor(getResources().getColor(this.bodyWeightInterpreter.getMeasureValueColorResourceId(super.getActiveUserProfile().getAge(), super.getActiveUserProfile().isMale(), this.visibleBodyWeightUnit, bodyWeight)));
            this.bodyWeightView.setText(getString(this.bodyWeightInterpreter.getRawMetricValueFormatStringResId(), bodyWeight));

            this.bmiView.setTextColor(getResources().getColor(this.bmiInterpreter.getMeasureValueColorResourceId(super.getActiveUserProfile().getAge(), super.getActiveUserProfile().isMale(), this.visibleBodyWeightUnit, latestWeightScaleReading.bmi)));
            this.bmiView.setText(getString(this.bmiInterpreter.getRawMetricValueFormatStringResId(), latestWeightScaleReading.bmi));

            // Fat is colored even when it is 0, but a value of 0 or less shows the placeholder.
            // The BMI-scale path always leaves fat at 0.
            this.fatPercentageView.setTextColor(getResources().getColor(this.bodyFatRatioInterpreter.getMeasureValueColorResourceId(super.getActiveUserProfile().getAge(), super.getActiveUserProfile().isMale(), MeasurementUnit.PERCENTAGE, latestWeightScaleReading.fatPercentage)));
            if (latestWeightScaleReading.fatPercentage > 0.0f) {
                this.fatPercentageView.setText(this.fatPercentageFormatter.format(getString(this.bodyFatRatioInterpreter.getRawMetricValueFormatStringResId(), latestWeightScaleReading.fatPercentage)));
            } else {
                this.fatPercentageView.setText(this.fatPercentageFormatter.format(getString(R.string.placeholder_wildcard)));
            }

            // Zero means the scale gave no value. The BMI-scale path sets bone, water, muscle and
            // BMR to 0, so for those scales these four show the unit-formatted placeholder.
            if (latestWeightScaleReading.boneWeightInKg > 0.0f) {
                this.boneWeightView.setText(this.weightFormatterInKG.format(getString(this.boneWeightInterpreter.getRawMetricValueFormatStringResId(), latestWeightScaleReading.boneWeightInKg)));
            } else {
                this.boneWeightView.setText(this.weightFormatterInKG.format(getString(R.string.placeholder_wildcard)));
            }

            if (latestWeightScaleReading.waterPercentage > 0.0f) {
                this.waterPercentageView.setText(this.waterPercentageFormatter.format(getString(this.waterPercentageInterpreter.getRawMetricValueFormatStringResId(), latestWeightScaleReading.waterPercentage)));
            } else {
                this.waterPercentageView.setText(this.waterPercentageFormatter.format(getString(R.string.placeholder_wildcard)));
            }

            if (latestWeightScaleReading.musclePercentage > 0.0f) {
                this.musclePercentageWeightView.setText(this.musclePercentageFormatter.format(getString(this.musclePercentageInterpreter.getRawMetricValueFormatStringResId(), latestWeightScaleReading.musclePercentage)));
            } else {
                this.musclePercentageWeightView.setText(this.musclePercentageFormatter.format(getString(R.string.placeholder_wildcard)));
            }

            if (latestWeightScaleReading.bmr > 0.0f) {
                this.bmrView.setText(this.bmrFormatter.format(getString(this.bmrInterpreter.getRawMetricValueFormatStringResId(), latestWeightScaleReading.bmr)));
            } else {
                this.bmrView.setText(this.bmrFormatter.format(getString(R.string.placeholder_wildcard)));
            }
        }
    }


    /**
     * Packs the current reading into one MeasureCreateRequest entry of type SCALE with seven
     * measure sets and starts the upload. It is reached only through the save button, which
     * refreshView enables only with a final reading, so sourceReading has already been set by a
     * merge method.
     */
    private void addRemoteMeasure() {
        if (latestWeightScaleReading != null) {
            AuthenticatedUser authenticatedUser = AuthenticatedUser.getInstance();
            // User id, token and default profile id come from the AuthenticatedUser singleton.
            MeasureCreateRequest request = new MeasureCreateRequest(authenticatedUser.getUserId(), authenticatedUser.getUserToken(), authenticatedUser.getDefaultProfileId());

            // Device details come from whichever scale reading was merged last.
            MeasureCreateRequest.ApiMeasure measureEntry = new MeasureCreateRequest.ApiMeasure(latestWeightScaleReading.createdAt, MeasurementType.SCALE.toString());
            measureEntry.setDeviceManufacturer(latestWeightScaleReading.sourceReading.getDeviceManufacturer());
            measureEntry.setDeviceName(latestWeightScaleReading.sourceReading.getDeviceName());
            measureEntry.setDeviceAddress(latestWeightScaleReading.sourceReading.getDeviceAddress());
            measureEntry.setGoogleFitDeviceType(5);

            MeasureCreateRequest.ApiMeasureSet weightMeasureSet = new MeasureCreateRequest.ApiMeasureSet(MeasurementType.WEIGHT.toString());
            // Every number is sent as text with five decimals and Locale.US, so the decimal
            // separator is a dot whatever the device locale; 72.5 kg becomes "72.50000". Weight is
            // sent in all three units whatever unit is displayed.
            MeasureCreateRequest.ApiMeasureValue weightMeasureValueInKG = new MeasureCreateRequest.ApiMeasureValue(MeasurementUnit.KG.toString(), String.format(Locale.US, "%.5f", latestWeightScaleReading.bodyWeightInKg));
            MeasureCreateRequest.ApiMeasureValue weightMeasureValueInPound = new MeasureCreateRequest.ApiMeasureValue(MeasurementUnit.POUND.toString(), String.format(Locale.US, "%.5f", latestWeightScaleReading.bodyWeightInPound));
            MeasureCreateRequest.ApiMeasureValue weightMeasureValueInStone = new MeasureCreateRequest.ApiMeasureValue(MeasurementUnit.STONE.toString(), String.format(Locale.US, "%.5f", latestWeightScaleReading.bodyWeightInStone));
            weightMeasureSet.addMeasureValue(weightMeasureValueInKG);
            weightMeasureSet.addMeasureValue(weightMeasureValueInPound);
            weightMeasureSet.addMeasureValue(weightMeasureValueInStone);
            measureEntry.addMeasureSet(weightMeasureSet);

            MeasureCreateRequest.ApiMeasureSet bmiMeasureSet = new MeasureCreateRequest.ApiMeasureSet(MeasurementType.BMI.toString());
            bmiMeasureSet.addMeasureValue(new MeasureCreateRequest.ApiMeasureValue(MeasurementUnit.KG_PER_M2.toString(), String.format(Locale.US, "%.5f", latestWeightScaleReading.bmi)));
            measureEntry.addMeasureSet(bmiMeasureSet);

            MeasureCreateRequest.ApiMeasureSet bodyFatRatioMeasureSet = new MeasureCreateRequest.ApiMeasureSet(MeasurementType.FAT.toString());
            // Zero values are sent as "0.00000" rather than left out, so a weight-only reading
            // still produces fat, bone, water, muscle and BMR sets.
            bodyFatRatioMeasureSet.addMeasureValue(new MeasureCreateRequest.ApiMeasureValue(MeasurementUnit.PERCENTAGE.toString(), String.format(Locale.US, "%.5f", latestWeightScaleReading.fatPercentage)));
            measureEntry.addMeasureSet(bodyFatRatioMeasureSet);

            MeasureCreateRequest.ApiMeasureSet boneWeightMeasureSet = new MeasureCreateRequest.ApiMeasureSet(MeasurementType.BONE.toString());
            boneWeightMeasureSet.addMeasureValue(new MeasureCreateRequest.ApiMeasureValue(MeasurementUnit.KG.toString(), String.format(Locale.US, "%.5f", latestWeightScaleReading.boneWeightInKg)));
            measureEntry.addMeasureSet(boneWeightMeasureSet);

            MeasureCreateRequest.ApiMeasureSet waterRatioMeasureSet = new MeasureCreateRequest.ApiMeasureSet(MeasurementType.WATER.toString());
            waterRatioMeasureSet.addMeasureValue(new MeasureCreateRequest.ApiMeasureValue(MeasurementUnit.PERCENTAGE.toString(), String.format(Locale.US, "%.5f", latestWeightScaleReading.waterPercentage)));
            measureEntry.addMeasureSet(waterRatioMeasureSet);

            MeasureCreateRequest.ApiMeasureSet muscleRatioMeasureSet = new MeasureCreateRequest.ApiMeasureSet(MeasurementType.MUSCLE.toString());
            muscleRatioMeasureSet.addMeasureValue(new MeasureCreateRequest.ApiMeasureValue(MeasurementUnit.PERCENTAGE.toString(), String.format(Locale.US, "%.5f", latestWeightScaleReading.musclePercentage)));
            measureEntry.addMeasureSet(muscleRatioMeasureSet);

            MeasureCreateRequest.ApiMeasureSet bmrMeasureSet = new MeasureCreateRequest.ApiMeasureSet(MeasurementType.BMR.toString());
            bmrMeasureSet.addMeasureValue(new MeasureCreateRequest.ApiMeasureValue(MeasurementUnit.CALORIES_PER_DAY.toString(), String.format(Locale.US, "%.5f", latestWeightScaleReading.bmr)));
            measureEntry.addMeasureSet(bmrMeasureSet);

            request.addEntry(measureEntry);

            // On its first save the executor gets a listener. Success clears the unsaved flag,
            // returns RESULT_OK and closes the screen; failure only re-enables the save button, so
            // a retry reuses the same executor.
            if (this.createMeasureTaskExecutor == null) {
                this.createMeasureTaskExecutor = new CreateMeasureTaskExecutor(WeighingScaleMeasurementActivity.this, super.getActionBarTitle(), super.getGoogleApiClient());
                this.createMeasureTaskExecutor.setTaskExecutorListener(new CreateMeasureTaskExecutor.TaskExecutorListener() {
                    @Override
                    public void onCreateSucceeded() {
                        hasUnsavedMeasurement = false;
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onCreateFailed() {
                        createMeasureButton.setEnabled(true);
                    }
                });
            }

            createMeasureTaskExecutor.execute(request);
        }
    }

    /**
     * Shows the error with no title.
     */
    private void showError(String message) {
        showError(message, null);
    }

    /**
     * Builds one dialog on first use and reuses it. A dialog still showing from an earlier error
     * is dismissed first; then its message and title are replaced and it is shown again. A null
     * title is passed straight to setTitle.
     */
    private void showError(String message, String title) {
        if (this.errorDialog == null) {
            this.errorDialog = new ThemedAlertDialog(this);
            // The empty listener only adds an OK button; pressing it closes the dialog.
            this.errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
        } else {
            if (this.errorDialog.isShowing()) {
                this.errorDialog.dismiss();
            }
        }

        this.errorDialog.setMessage(message);
        this.errorDialog.setTitle(title);
        this.errorDialog.show();
    }

    /**
     * Merged view of the latest scale reading. It is an inner class so the merge methods can reach
     * the activity's active user profile for height. A value of 0 stands for "not measured"
     * throughout, and refreshView relies on this to show placeholders.
     */
    private class WeightScaleReading {
        /**
         * Kept for addRemoteMeasure's device details. reset does not clear it, so it holds the
         * last merged reading until the next merge.
         */
        public BaseReading sourceReading;
        public boolean hasError = false;
        /**
         * True once any reading has been merged since the last reset; refreshView shows values
         * only when it is set.
         */
        public boolean hasIntermiateReading = false;
        public boolean hasFinalReading = false;
        public Date createdAt;
        public float bodyWeightInKg;
        public float bodyWeightInPound;
        public float bodyWeightInStone;
        public float bmi;
        public float bmr;
        public float boneWeightInKg;
        public float waterPercentage;
        public float musclePercentage;
        public float fatPercentage;

        /**
         * Returns every flag and value to the empty state, with createdAt null. As a result
         * refreshView draws placeholders and isDeviceConnectivityRequired becomes true.
         */
        public void reset() {
            this.hasError = false;
            this.hasIntermiateReading = false;
            this.hasFinalReading = false;
            this.createdAt = null;
            this.bodyWeightInKg = 0.0f;
            this.bodyWeightInPound = 0.0f;
            this.bodyWeightInStone = 0.0f;
            this.bmi = 0.0f;
            this.bmr = 0.0f;
            this.boneWeightInKg = 0.0f;
            this.waterPercentage = 0.0f;
            this.musclePercentage = 0.0f;
            this.fatPercentage = 0.0f;
        }

        /**
         * Fills the reading from a weight-only scale. Weight is stored in kg, pounds and stone,
         * all from the one value the scale sent. BMI comes from the profile height, and every
         * body-composition value is cleared.
         */
        public void useReadingFromBMIScaleReading(BMIScaleReading bmiScaleReading) {
            this.sourceReading = bmiScaleReading;
            this.hasIntermiateReading = true;
            this.hasFinalReading = bmiScaleReading.isFinalValue();
            this.createdAt = bmiScaleReading.getCreatedAt();

            // A reading with no unit is taken as kilograms.
            MeasurementUnit sourceUnit = bmiScaleReading.getUnit() == null
                    ? MeasurementUnit.KG
                    : bmiScaleReading.getUnit();
            switch (sourceUnit) {
                case POUND:
                    // Pounds are converted to kg first, and stone is derived from that kg value,
                    // so kg is the common base that BMI uses.
                    this.bodyWeightInKg = WeightStandard.poundToKG((float) bmiScaleReading.getWeight());
                    this.bodyWeightInPound = (float) bmiScaleReading.getWeight();
                    this.bodyWeightInStone = WeightStandard.kgToStone(this.bodyWeightInKg);
                    break;
                case STONE:
                    this.bodyWeightInKg = WeightStandard.stoneToKG((float) bmiScaleReading.getWeight());
                    this.bodyWeightInPound = WeightStandard.kgToPound(this.bodyWeightInKg);
                    this.bodyWeightInStone = (float) bmiScaleReading.getWeight();
                    break;
                default:
                    this.bodyWeightInKg = (float) bmiScaleReading.getWeight();
                    this.bodyWeightInPound = WeightStandard.kgToPound((float) bmiScaleReading.getWeight());
                    this.bodyWeightInStone = WeightStandard.kgToStone((float) bmiScaleReading.getWeight());
                    break;
            }

            // BMI needs the profile height in metres, so 170 cm is passed as 1.7. With no positive
            // height, BMI stays 0 and refreshView shows that 0 rather than a placeholder.
            float height = (float) WeighingScaleMeasurementActivity.super.getActiveUserProfile().getHeightInCm();
            if (height > 0.0f) {
                this.bmi = HealthStandard.evaluateBMI(this.bodyWeightInKg, height / 100.0f);
            } else {
                this.bmi = 0.0f;
            }

            // Clearing these stops values from an earlier fat-scale reading from carrying over to
            // a weight-only one; the error flag is reset as well.
            this.bmr = 0.0f;
            this.boneWeightInKg = 0.0f;
            this.waterPercentage = 0.0f;
            this.musclePercentage = 0.0f;
            this.fatPercentage = 0.0f;
            this.hasError = false;
        }

        /**
         * Fills the reading from a body-composition scale, which reports weight in kg. Pounds and
         * stone are derived from that kg value.
         */
        public void useReadingFromFatScaleReading(FatScaleReading fatScaleReading) {
            this.sourceReading = fatScaleReading;
            this.hasIntermiateReading = true;
            this.hasFinalReading = fatScaleReading.isFinalValue();
            this.createdAt = fatScaleReading.getCreatedAt();

            this.bodyWeightInKg = (float) fatScaleReading.getBodyWeightInKg();
            this.bodyWeightInPound = WeightStandard.kgToPound(this.bodyWeightInKg);
            this.bodyWeightInStone = WeightStandard.kgToStone(this.bodyWeightInKg);

            // The height from the scale wins when it is positive; otherwise the profile height is
            // used. Example: the scale reports 0 and the profile says 165 cm, so BMI is computed
            // with 1.65 m.
            float height = (float) (fatScaleReading.getBodyHeightInCm() > 0.0
                    ? fatScaleReading.getBodyHeightInCm()
                    : WeighingScaleMeasurementActivity.super.getActiveUserProfile().getHeightInCm());
            if (height > 0.0f) {
                this.bmi = HealthStandard.evaluateBMI(this.bodyWeightInKg, height / 100.0f);
            } else {
                this.bmi = 0.0f;
            }

            this.bmr = (float) fatScaleReading.getBasalMetabolicRate();
            this.boneWeightInKg = (float) fatScaleReading.getBoneWeightInKg();
            this.waterPercentage = (float) fatScaleReading.getWaterPercentage();
            this.musclePercentage = (float) fatScaleReading.getMusclePercentage();
            // A fat error zeroes the fat value, which refreshView shows as the placeholder, and
            // sets hasError so onReceivedFinalReading shows the error dialog. All other body
            // values are kept.
            if (fatScaleReading.isHasFatPercentageError()) {
                this.fatPercentage = 0.0f;
                this.hasError = true;
            } else {
                this.fatPercentage = (float) fatScaleReading.getFatPercentage();
                this.hasError = false;
            }
        }
    }
}
