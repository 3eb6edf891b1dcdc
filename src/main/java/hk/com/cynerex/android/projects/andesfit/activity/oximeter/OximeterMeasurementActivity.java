/*
 * Runs one pulse-oximeter measurement session over Bluetooth LE, from finding the device's
 * characteristics to uploading an averaged result. On connect it sends alert limits from the
 * user's profile, then turns each valid reading into live text and two scrolling graphs. Readings
 * are averaged in two tiers: per-metric intermediate evaluators collect the readings of one
 * 30-second progress-circle cycle, and each cycle's average is committed to a final evaluator that
 * yields the result at completion. A session starts on the first valid reading while the
 * measurement layout is visible, and completes when an invalid reading or a disconnect arrives
 * after more than one cycle, otherwise it resets. Once complete, later readings are ignored, the
 * save button is enabled, and a successful upload closes the screen with RESULT_OK.
 */
package hk.com.cynerex.android.projects.andesfit.activity.oximeter;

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
import android.widget.ImageView;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.series.DataPoint;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.BaseBluetoothDeviceMeasurementActivity;
import hk.com.cynerex.android.projects.andesfit.api.executor.CreateMeasureTaskExecutor;
import hk.com.cynerex.android.projects.andesfit.api.request.MeasureCreateRequest;
import hk.com.cynerex.android.projects.andesfit.bluetooth.BluetoothLeService;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.IDeviceReadingParser;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.oximeter.OximeterCommandBuilder;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.oximeter.OximeterReadingParser;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.oximeter.response.OximeterReading;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfilePreference;
import hk.com.cynerex.android.projects.andesfit.graph.series.CurveGraphSeries;
import hk.com.cynerex.android.projects.andesfit.measure.AbstractMeasurementInterpreter;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.metric.AbstractMetricFormatter;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.metric.unit.PercentageFormatterForOxygenSaturationLevel;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.ui.ActionBarHelper;
import hk.com.cynerex.android.projects.andesfit.util.AverageEvaluator;
import hk.com.cynerex.android.projects.andesfit.util.FormattingUtil;
import hk.com.cynerex.android.projects.andesfit.view.AnimatableCircularProgressBar;
import hk.com.cynerex.android.projects.andesfit.view.DeviceConnectivityStatusView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OximeterMeasurementActivity extends BaseBluetoothDeviceMeasurementActivity {
    public static final String TAG = OximeterMeasurementActivity.class.getSimpleName();
    private final String packageName = MainApplication.getAppPackageName();
    /**
     * Extra key under which onReceiveDeviceReading looks for a parsed reading: the app package
     * name followed by the parser's extra name, so both sides must build the key the same way.
     */
    private final String keyOximeterReading = packageName + OximeterReadingParser.EXTRA_OXIMETER_READING;
    /**
     * Assigned in onGattServiceDiscovered only when the matched characteristic allows write or
     * write-without-response; otherwise it stays null and issueSetAlertLimitCommand still passes
     * it to issueCommand.
     */
    private BluetoothGattCharacteristic commandCharacteristic;

    /**
     * measurementCycle must exceed this for an invalid reading or a disconnect to complete the
     * session instead of resetting it. measurementCycle becomes 1 when the first cycle starts and
     * 2 when the second starts at the 30-second mark, so completion needs about 30 seconds of
     * measuring.
     */
    private static final int MIN_MEASUREMENT_CYCLE = 1;
    /**
     * refreshView shows the completed status once measurementCycle exceeds 4. The cycle runnable
     * runs at 0, 30, 60, 90 and 120 seconds, leaving the counter at 5 after the 120-second run.
     */
    private static final int RECOMMENDED_MEASUREMENT_CYCLE = 4;
    /**
     * Last valid reading. It supplies the completion time when the device disconnects and the
     * device details for the upload; addRemoteMeasure does nothing while it is null.
     */
    private OximeterReading latestOximeterReading = null;

    private DeviceConnectivityStatusView connStatusView;
    private TextView measureDateView;
    private TextView measureTimeView;
    private TextView measurementElapsedTimeView;
    private TextView measurementStatusView;
    private AnimatableCircularProgressBar readingProgressCircle;
    private View measurementLayout;
    private TextView measureValueView;
    private Button createMeasureButton;
    private CreateMeasureTaskExecutor createMeasureTaskExecutor;
    private AlertDialog discardReadingConfirmationDialog;
    /**
     * Final evaluators hold one entry per finished cycle, while the intermediate ones collect the
     * raw readings of the current cycle and are emptied by commitIntermediateReading.
     */
    private AverageEvaluator finalOxygenSaturationLevelAverageEvaluator;
    private AverageEvaluator intermediateOxygenSaturationLevelAverageEvaluator;
    /**
     * Shown and uploaded value. During a session it is the latest raw reading;
     * onMeasurementComplete replaces it with the final average when any cycle was committed.
     */
    private float latestOxygenSaturationLevel = 0f;
    /**
     * maxDataPoints for appendData, so the graph keeps only the newest 10 points and scrolls as
     * new ones arrive.
     */
    private static final int MAX_OXYGEN_SATURATION_LEVEL_POINT = 10;
    private AbstractMeasurementInterpreter oxygenSaturationLevelInterpreter =
        MeasurementType.makeMeasurementInterpreter(MeasurementType.SPO2);
    private AbstractMetricFormatter percentageMetricFormatterForOxygenSaturationLevel =
        new PercentageFormatterForOxygenSaturationLevel();

    private CurveGraphSeries<DataPoint> oxygenSaturationLevelLineSeries;
    private GraphView oxygenSaturationLevelGraphView;
    private AverageEvaluator finalPerfusionIndexAverageEvaluator;
    private AverageEvaluator intermediatePerfusionIndexAverageEvaluator;
    private float latestPerfusionIndex = 0f;
    private static final int MAX_PERFUSION_INDEX_POINT = 10;
    private AbstractMeasurementInterpreter perfusionIndexInterpreter =
        MeasurementType.makeMeasurementInterpreter(MeasurementType.PI);
    private AbstractMetricFormatter percentageMetricFormatterForPerfusionIndex =
        MeasurementUnit.makeMetricFormatter(MeasurementUnit.PERCENTAGE);
    private CurveGraphSeries<DataPoint> perfusionIndexLineSeries;
    private GraphView perfusionIndexGraphView;
    private AverageEvaluator finalPulseRateAverageEvaluator;
    private AverageEvaluator intermediatePulseRateAverageEvaluator;
    private float latestPulseRate = 0f;
    private AbstractMeasurementInterpreter pulseRateInterpreter =
        MeasurementType.makeMeasurementInterpreter(MeasurementType.PULSE);
    private AbstractMetricFormatter frequencyMetricFormatterInPerMinute =
        MeasurementUnit.makeMetricFormatter(MeasurementUnit.PER_MINUTE);
    /**
     * These x positions only grow, including across resets, so each appended point lies to the
     * right of the previous one.
     */
    private double oxygenSaturationLevelGraphX = 0;
    private double perfusionIndexGraphX = 0;
    /**
     * Once set, readings are ignored, disconnects no longer reset the screen, and both repeating
     * runnables stop rescheduling.
     */
    private boolean hasCompletedMeasurement = false;
    /**
     * While set, the back button shows the discard confirmation instead of leaving.
     */
    private boolean hasUnsavedMeasurement = false;
    private TextView pulseRateView;
    private Date measurementStartedAt;
    private Date measurementCompletedAt;
    private TextView perfusionIndexView;
    private ImageView measurementReadingPresenceView;

    /**
     * Each Handler is created with the activity on the main thread, so every posted runnable runs
     * on the UI thread, one after another.
     */
    private Handler handler = new Handler();
    private int measurementCycle = 0;
    private Handler animateCircularProgressBarHandler = new Handler();
    private Handler disconnectHandler = new Handler();
    /**
     * Cycle timer: each run commits the readings gathered since the previous run, colours the
     * circle by cycle count, restarts its fill and schedules itself 30 seconds later until the
     * session completes.
     */
    private Runnable animateCircularProgressBarRunnable = new Runnable() {
        @Override
        public void run() {
            // resetMeasurement and onDestroy clear the start time, which makes an already queued
            // run end the loop here.
            if (measurementStartedAt == null) return;
            // The commit comes before the completion check, so the readings of the cycle that just
            // ended become one entry in the final averages.
            commitIntermediateReading();
            if (!hasCompletedMeasurement) {
                // Colour by cycles already started: 0 gives red for the first 30 seconds, 1 to 3
                // give yellow up to 120 seconds, and any higher count gives green.
                switch (measurementCycle) {
                    case 0:
                        readingProgressCircle.setProgressColor(getResources().getColor(R.color.device_reading_cpb_stroke_foreground_red));
                        break;
                    case 1:
                    case 2:
                    case 3:
                        readingProgressCircle.setProgressColor(getResources().getColor(R.color.device_reading_cpb_stroke_foreground_yellow));
                        break;
                    default:
                        readingProgressCircle.setProgressColor(getResources().getColor(R.color.device_reading_cpb_stroke_foreground_green));
                        break;
                }
                readingProgressCircle.setProgress(0);
                // The fill duration equals the reschedule delay, so the circle fills exactly once
                // per cycle.
                readingProgressCircle.animateProgressTo(1, CIRCULAR_PROGRESS_BAR_CYCLE_PERIOD_MILLISEC);
                // Incremented after the colour is chosen, so case 0 applies to the first cycle.
                measurementCycle++;
                animateCircularProgressBarHandler.postDelayed(this, CIRCULAR_PROGRESS_BAR_CYCLE_PERIOD_MILLISEC);
            }
        }
    };
    private static final int CIRCULAR_PROGRESS_BAR_CYCLE_PERIOD_MILLISEC = 30 * 1000; // 30 seconds
    /**
     * After completion, replays a single one-second full sweep of the circle.
     */
    private Runnable animateCircularProgressBarOnCompletedRunnable = new Runnable() {
        @Override
        public void run() {
            readingProgressCircle.setProgress(0);
            readingProgressCircle.animateProgressTo(1, MEASURE_COMPLETION_ANIMATION_DURATION);
        }
    };
    private static final int MEASURE_COMPLETION_ANIMATION_DURATION = 1000;
    private Handler monitorMeasurementStageHandler = new Handler();
    /**
     * Once-a-second monitor: updates the elapsed time, refreshes the values and, after completion,
     * switches the screen to its finished state and stops.
     */
    private Runnable monitorMeasurementStageRunnable = new Runnable() {
         @Override
         public void run() {
             if (measurementStartedAt == null) return;
             Date currentTime = new Date();
             // Whole seconds since the start; for example 125 seconds shows as "02:05".
             long elapsedTime = (currentTime.getTime() - measurementStartedAt.getTime())/1000;
             measurementElapsedTimeView.setText(String.format("%02d:%02d", elapsedTime/60, elapsedTime%60));
             refreshView();
             if (hasCompletedMeasurement) {
                 refreshViewOnMeasurementCompleted();
             }
             // Checked again after the refresh so that a completed session still gets one final
             // refresh before the loop stops.
             if (measurementStartedAt == null || hasCompletedMeasurement) return;
             monitorMeasurementStageHandler.postDelayed(this, 1*1000);
         }
    };

    @Override
    public void onBackPressed() {
        if (hasUnsavedMeasurement) {
            discardReadingConfirmationDialog.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTitle(R.string.oximeter_module_title);
        super.getActionBarHelper().setActionIcon(ActionBarHelper.VisibleActionBarIcon.BACK_ICON);
        super.setContentView(R.layout.activity_oximeter_measurement);
        initUIElement();
        List<String> deviceNameList = new ArrayList<>();
        deviceNameList.add("Medical");
        deviceNameList.add("OXI");
        deviceNameList.add("My Oximeter");
        // The same three names are matched in onGattServiceDiscovered, so a name added here also
        // needs a case there.
        super.initializeBluetoothAdapter(deviceNameList.toArray(new String[deviceNameList.size()]));

        // Created here, not at declaration; resetMeasurement and commitIntermediateReading rely on
        // them being non-null.
        finalOxygenSaturationLevelAverageEvaluator = new AverageEvaluator();
        intermediateOxygenSaturationLevelAverageEvaluator = new AverageEvaluator();
        finalPulseRateAverageEvaluator = new AverageEvaluator();
        intermediatePulseRateAverageEvaluator = new AverageEvaluator();
        finalPerfusionIndexAverageEvaluator = new AverageEvaluator();
        intermediatePerfusionIndexAverageEvaluator = new AverageEvaluator();
        percentageMetricFormatterForPerfusionIndex.setMeasureValueColorResourceId(R.color.oximeter_measurement_perfusion_index_text);
        percentageMetricFormatterForOxygenSaturationLevel.setMeasureValueRelativeSize(2f);
        frequencyMetricFormatterInPerMinute.setMeasureValueColorResourceId(R.color.oximeter_measurement_pulse_rate_text);
        // initUIElement must run first, since the series are added to the graph views it looks up.
        oxygenSaturationLevelLineSeries = new CurveGraphSeries<>();
        oxygenSaturationLevelLineSeries.setThickness((int)getResources().getDimension(R.dimen.oximeter_measurement_perfusion_index_graph_series_thickness));
        oxygenSaturationLevelLineSeries.setColor(getResources().getColor(R.color.oximeter_measurement_graph_series_oxygen_saturation_level));
        oxygenSaturationLevelLineSeries.setDrawBackground(true);
        oxygenSaturationLevelLineSeries.setBackgroundColor(getResources().getColor(R.color.oximeter_measurement_graph_series_oxygen_saturation_level));
        oxygenSaturationLevelGraphView.addSeries(oxygenSaturationLevelLineSeries);
        perfusionIndexLineSeries = new CurveGraphSeries<>();
        perfusionIndexLineSeries.setColor(getResources().getColor(R.color.oximeter_measurement_graph_series_perfusion_index));
        perfusionIndexGraphView.addSeries(perfusionIndexLineSeries);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the start time makes any runnable still queued on another handler return at
        // once.
        measurementStartedAt = null;
        latestOximeterReading = null;
        animateCircularProgressBarHandler.removeCallbacksAndMessages(null);
        monitorMeasurementStageHandler.removeCallbacksAndMessages(null);
        handler.removeCallbacksAndMessages(null);
    }



    @Override
    protected void onGattServiceDiscovered(BluetoothLeService bluetoothLeService, String selectedDeviceName) {
        switch (selectedDeviceName) {
            case "Medical":
            case "OXI":
            case "My Oximeter":
                // Only the first service with the matching UUID is used. One of its
                // characteristics has notifications turned on for incoming readings, and the other
                // becomes the command channel.
                List<BluetoothGattService> gattServices = bluetoothLeService.getSupportedGattServices();
                for (BluetoothGattService gattService: gattServices) {
                    if (gattService.getUuid().toString().equalsIgnoreCase("CDEACB80-5235-4C07-8846-93A37EE6B86D")) {
                        for (BluetoothGattCharacteristic gattCharacteristic: gattService.getCharacteristics()){
                            String gattCharUuidStr = gattCharacteristic.getUuid().toString();
                            if (gattCharUuidStr.equalsIgnoreCase("CDEACB81-5235-4C07-8846-93A37EE6B86D")) {
                                bluetoothLeService.setCharacteristicNotification(gattCharacteristic, true, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            } else if (gattCharUuidStr.equalsIgnoreCase("CDEACB82-5235-4C07-8846-93A37EE6B86D")) {
                                int characteristicProperties = gattCharacteristic.getProperties();
                                // Each mask keeps one property bit, so the OR is positive when
                                // either write mode is supported.
                                if (((characteristicProperties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) | (characteristicProperties & BluetoothGattCharacteristic.PROPERTY_WRITE)) > 0) {
                                    commandCharacteristic = gattCharacteristic;
                                }
                            }
                        }
                        // Stops after the matched service, so later services are never examined.
                        return;
                    }
                }
                break;
        }
    }

    @Override
    protected IDeviceReadingParser makeDeviceReadingParser() {
        return new OximeterReadingParser();
    }

    /**
     * We do not require a connection once the measurement is completed.
     */
    @Override
    protected boolean isDeviceConnectivityRequired() {
        // onDeviceDisconnected consults this, so after completion a disconnect leaves the result
        // on screen.
        return !hasCompletedMeasurement;
    }

    @Override
    protected void onDeviceConnected() {
        Log.d(TAG, "onDeviceConnected: 123");
        // Cancels a pending disconnect reset, so a reconnect within its delay keeps the current
        // session.
        disconnectHandler.removeCallbacksAndMessages(null);
        getActionBarHelper().hideActionBar();
        connStatusView.setConnected();
        connStatusView.setVisibility(View.VISIBLE);
        // Posted rather than called directly, so the alert-limit command is sent after this
        // callback returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                issueSetAlertLimitCommand();
            }
        });
        // Shows the connected banner for 2 seconds before revealing the measurement layout;
        // readings that arrive in that time are dropped by the visibility check in
        // onReceiveOximeterReading.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connStatusView.setVisibility(View.GONE);
                measurementLayout.setVisibility(View.VISIBLE);
                getActionBarHelper().showActionBar();
                refreshView();
            }
        }, 2000);
    }


    /**
     * Reads the four SpO2 and pulse-rate alert limits from the default profile preference, builds
     * the command with OximeterCommandBuilder and writes it to commandCharacteristic through the
     * base class.
     */
    private void issueSetAlertLimitCommand() {
        final UserProfilePreference userProfilePreference = AuthenticatedUser.getInstance().getDefaultUserProfilePreference();
        super.issueCommand(commandCharacteristic,
            OximeterCommandBuilder.setAlertLimit(
                userProfilePreference.getOximeterOxygenSaturationLevelAlertHighLimit(),
                userProfilePreference.getOximeterOxygenSaturationLevelAlertLowLimit(),
                userProfilePreference.getOximeterPulseRateAlertHighLimit(),
                userProfilePreference.getOximeterPulseRateAlertLowLimit()
            ));
    }


    @Override
    protected void onDeviceDisconnected() {
        Log.d(TAG, "onDeviceDisconnected: 123");
        if (isDeviceConnectivityRequired()) {
            // A disconnect after more than one cycle completes the session, stamped with the last
            // reading's time.
            if (measurementCycle > MIN_MEASUREMENT_CYCLE) {
                onMeasurementComplete(latestOximeterReading.getCreatedAt());
            } else {
                // Otherwise the screen goes back to connecting and the session resets, after 5
                // seconds if the banner still shows connected, or at once if not. A reconnect
                // within those 5 seconds cancels this.
                disconnectHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getActionBarHelper().hideActionBar();
                        connStatusView.setConnecting();
                        connStatusView.setVisibility(View.VISIBLE);
                        measurementLayout.setVisibility(View.GONE);
                        resetMeasurement();
                    }
                }, connStatusView.isConnected() ? 5000 : 0);
            }
        } else {
            Log.d(TAG, "[onDeviceDisconnected] Currently we do not require a device connection. We stay in this screen.");
        }
    }

    @Override
    protected void onReceiveDeviceReading(Intent intent) {
        if (hasCompletedMeasurement) {
            Log.d(TAG, "A complete reading has been taken, we ignore any further reading!");
            return;
        }

        // Intents without the oximeter key are ignored.
        if (intent.hasExtra(keyOximeterReading)) {
            onReceiveOximeterReading((OximeterReading) intent.getParcelableExtra(keyOximeterReading));
        }
    }

    /**
     * Clears hasUnsavedMeasurement, so after a reset the back button asks for confirmation only
     * once new readings start a measurement. Both animation loops are cancelled, and the save
     * button is disabled until the next completion.
     */
    private void resetMeasurement() {
        hasUnsavedMeasurement = false;
        hasCompletedMeasurement = false;
        // The graph series and their x positions are kept, so old points stay visible after a
        // reset.
        measurementCycle = 0;
        measurementStartedAt = null;
        measurementCompletedAt = null;
        finalOxygenSaturationLevelAverageEvaluator.reset();
        finalPulseRateAverageEvaluator.reset();
        finalPerfusionIndexAverageEvaluator.reset();
        intermediateOxygenSaturationLevelAverageEvaluator.reset();
        intermediatePulseRateAverageEvaluator.reset();
        intermediatePerfusionIndexAverageEvaluator.reset();
        readingProgressCircle.stopAnimation();
        readingProgressCircle.setProgress(0);
        animateCircularProgressBarHandler.removeCallbacks(animateCircularProgressBarRunnable);
        monitorMeasurementStageHandler.removeCallbacks(monitorMeasurementStageRunnable);
        createMeasureButton.setEnabled(false);
    }

    /**
     * Marks the session as unsaved and pads each graph with 10 zero points so the scrolling window
     * is full from the start; on the SpO2 graph these points lie below its fixed 80 to 110 range.
     * It then starts both repeating runnables.
     */
    private void onMeasurementStart(Date startDateTime) {
        measurementStartedAt = startDateTime;
        hasUnsavedMeasurement = true;
        for (int i = 0; i < MAX_OXYGEN_SATURATION_LEVEL_POINT; i++) {
            oxygenSaturationLevelLineSeries.appendData(new DataPoint(oxygenSaturationLevelGraphX, 0), true, MAX_OXYGEN_SATURATION_LEVEL_POINT);
            oxygenSaturationLevelGraphX++;
        }
        for (int i = 0; i < MAX_PERFUSION_INDEX_POINT; i++) {
            perfusionIndexLineSeries.appendData(new DataPoint(perfusionIndexGraphX, 0), true, MAX_PERFUSION_INDEX_POINT);
            perfusionIndexGraphX++;
        }
        animateCircularProgressBarHandler.post(animateCircularProgressBarRunnable);
        monitorMeasurementStageHandler.post(monitorMeasurementStageRunnable);
    }

    /**
     * Ends the cycle loop, plays the completion sweep, stamps the date and time, and commits the
     * partial last cycle before the final averages replace the shown values. If getAverage is the
     * arithmetic mean, cycle averages of 97, 98 and 96 give 97; with no committed cycle, the last
     * raw value stays.
     */
    private void onMeasurementComplete(Date completedAt) {
        measurementCompletedAt = completedAt;
        hasCompletedMeasurement = true;
        readingProgressCircle.stopAnimation();
        animateCircularProgressBarHandler.removeCallbacks(animateCircularProgressBarRunnable);
        animateCircularProgressBarHandler.post(animateCircularProgressBarOnCompletedRunnable);
        measureDateView.setText(FormattingUtil.getInstance().formatDate(completedAt));
        measureTimeView.setText(FormattingUtil.getInstance().formatTime(completedAt));
        commitIntermediateReading();
        latestOxygenSaturationLevel = finalOxygenSaturationLevelAverageEvaluator.getCount() > 0 ? finalOxygenSaturationLevelAverageEvaluator.getAverage() : latestOxygenSaturationLevel;
        latestPulseRate = finalPulseRateAverageEvaluator.getCount() > 0 ? finalPulseRateAverageEvaluator.getAverage() : latestPulseRate;
        latestPerfusionIndex = finalPerfusionIndexAverageEvaluator.getCount() > 0 ? finalPerfusionIndexAverageEvaluator.getAverage() : latestPerfusionIndex;
    }

    private void onReceiveOximeterReading(OximeterReading oximeterReading) {
        // Zero values or a pulse rate of 255 are not treated as a reading
        boolean hasValidReading = true;
        hasValidReading = hasValidReading && oximeterReading.getOxygenSaturationLevel() != 0;
        hasValidReading = hasValidReading && oximeterReading.getPulseRate() != 0;
        hasValidReading = hasValidReading && oximeterReading.getPerfusionIndex() != 0;
        hasValidReading = hasValidReading && oximeterReading.getPulseRate() != 255;

        // An invalid reading before the session starts is simply dropped. After the start, it
        // completes the session after more than one cycle and resets it otherwise.
        if (!hasValidReading) {
            if (measurementStartedAt != null) {
                if (measurementCycle > MIN_MEASUREMENT_CYCLE) {
                    onMeasurementComplete(oximeterReading.getCreatedAt());
                } else {
                    resetMeasurement();
                }
            }
            return;
        }

        // Valid readings are dropped while the connection banner is shown or the layout is hidden
        // after a disconnect.
        if (measurementLayout.getVisibility() != View.VISIBLE) {
            return;
        }

        // The first accepted reading starts the session, stamped with the reading's own time.
        if (measurementStartedAt == null) {
            onMeasurementStart(oximeterReading.getCreatedAt());
        }

        // The reading goes to the intermediate evaluators and to both graphs; the cycle timer
        // later folds the intermediate values into the final ones.
        this.latestOximeterReading = oximeterReading;
        this.latestOxygenSaturationLevel = oximeterReading.getOxygenSaturationLevel();
        intermediateOxygenSaturationLevelAverageEvaluator.addItem(latestOxygenSaturationLevel);

        this.latestPulseRate = oximeterReading.getPulseRate();
        intermediatePulseRateAverageEvaluator.addItem(latestPulseRate);

        this.latestPerfusionIndex = (float)oximeterReading.getPerfusionIndex();
        intermediatePerfusionIndexAverageEvaluator.addItem(latestPerfusionIndex);

        oxygenSaturationLevelLineSeries.appendData(
            new DataPoint(oxygenSaturationLevelGraphX, oximeterReading.getOxygenSaturationLevel()),
            true,
            MAX_OXYGEN_SATURATION_LEVEL_POINT);
        oxygenSaturationLevelGraphX += 1;

        perfusionIndexLineSeries.appendData(
            new DataPoint(perfusionIndexGraphX, oximeterReading.getPerfusionIndex()),
            true,
            MAX_PERFUSION_INDEX_POINT);
        perfusionIndexGraphX += 1;
        refreshView();
    }

    /**
     * Commits each metric on its own; a metric with no readings in the cycle adds nothing. Each
     * cycle counts equally whatever its size: if getAverage is the mean, cycles of 96 and 98 and
     * then 99 alone give (97 + 99) / 2 = 98, not the plain mean of about 97.67.
     */
    private void commitIntermediateReading() {
        if (intermediateOxygenSaturationLevelAverageEvaluator.getCount() > 0) {
            finalOxygenSaturationLevelAverageEvaluator.addItem(intermediateOxygenSaturationLevelAverageEvaluator.getAverage());
            intermediateOxygenSaturationLevelAverageEvaluator.reset();
        }
        if (intermediatePulseRateAverageEvaluator.getCount() > 0) {
            finalPulseRateAverageEvaluator.addItem(intermediatePulseRateAverageEvaluator.getAverage());
            intermediatePulseRateAverageEvaluator.reset();
        }
        if (intermediatePerfusionIndexAverageEvaluator.getCount() > 0) {
            finalPerfusionIndexAverageEvaluator.addItem(intermediatePerfusionIndexAverageEvaluator.getAverage());
            intermediatePerfusionIndexAverageEvaluator.reset();
        }
    }

    private void initUIElement() {
        // The positive button leaves through finishWithResultCanceled; the negative button only
        // dismisses the dialog, so the session continues.
        discardReadingConfirmationDialog = new AlertDialog.Builder(this)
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
        // Cancelling while connecting leaves the screen without a result.
        connStatusView.setListener(new DeviceConnectivityStatusView.DeviceConnectivityStatusViewListener() {
            @Override
            public void onCancelButtonClickedListener(View cancelButtonView) {
                finishWithResultCanceled();
            }
        });
        measurementLayout = findViewById(R.id.measurementLayout);
        measureDateView = (TextView) findViewById(R.id.measureDateView);
        measureTimeView = (TextView) findViewById(R.id.measureTimeView);
        measurementElapsedTimeView = (TextView)findViewById(R.id.measurementElapsedTimeView);
        measurementStatusView = (TextView)findViewById(R.id.measurementStatusView);
        readingProgressCircle = (AnimatableCircularProgressBar)findViewById(R.id.readingProgressCircle);
        measureValueView = (TextView)findViewById(R.id.measureValueView);
        createMeasureButton = (Button) findViewById(R.id.createMeasureButton);
        createMeasureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before the upload is posted, so repeated taps send once; onCreateFailed
                // turns it back on.
                createMeasureButton.setEnabled(false);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        addRemoteMeasure();
                    }
                });
            }
        });
        measurementReadingPresenceView = (ImageView) findViewById(R.id.measurementReadingPresenceView);
        pulseRateView = (TextView)findViewById(R.id.pulseRateView);
        oxygenSaturationLevelGraphView = (GraphView) findViewById(R.id.oxygenSaturationLevelGraphView);
        // Both graphs hide their labels and grid and use fixed Y ranges: 80 to 110 for SpO2 and -1
        // to 20 for perfusion index.
        oxygenSaturationLevelGraphView.getGridLabelRenderer().setPadding(0);
        oxygenSaturationLevelGraphView.getGridLabelRenderer().setVerticalLabelsVisible(false);
        oxygenSaturationLevelGraphView.getGridLabelRenderer().setHorizontalLabelsVisible(false);
        oxygenSaturationLevelGraphView.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.NONE);
        oxygenSaturationLevelGraphView.getViewport().setYAxisBoundsManual(true);
        oxygenSaturationLevelGraphView.getViewport().setMinY(80);
        oxygenSaturationLevelGraphView.getViewport().setMaxY(110);
        perfusionIndexGraphView = (GraphView) findViewById(R.id.perfusionIndexGraphView);
        perfusionIndexGraphView.getGridLabelRenderer().setPadding(0);
        perfusionIndexGraphView.getGridLabelRenderer().setVerticalLabelsVisible(false);
        perfusionIndexGraphView.getGridLabelRenderer().setHorizontalLabelsVisible(false);
        perfusionIndexGraphView.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.NONE);
        perfusionIndexGraphView.getViewport().setYAxisBoundsManual(true);
        perfusionIndexGraphView.getViewport().setMinY(-1);
        perfusionIndexGraphView.getViewport().setMaxY(20);
        perfusionIndexView = (TextView) findViewById(R.id.perfusionIndexView);
    }

    /**
     * Shows placeholders and disables the save button until a session starts. During a session it
     * sets the status text, colours the SpO2 value through its interpreter from the active
     * profile's age and sex, and formats the three latest values.
     */
    private void refreshView() {
        if (measurementStartedAt == null) {
            measureDateView.setText(R.string.placeholder_wildcard);
            measureTimeView.setText(R.string.placeholder_wildcard);
            measurementElapsedTimeView.setText(null);
            measureValueView.setText(percentageMetricFormatterForOxygenSaturationLevel.format(getString(R.string.placeholder_wildcard)));
            pulseRateView.setText(frequencyMetricFormatterInPerMinute.format(getString(R.string.placeholder_wildcard)));
            perfusionIndexView.setText(percentageMetricFormatterForPerfusionIndex.format(getString(R.string.placeholder_wildcard)));
            measurementReadingPresenceView.setEnabled(false);
            createMeasureButton.setEnabled(false);
        } else {
            // After completion the status is left alone, so the text set by
            // refreshViewOnMeasurementCompleted is not overwritten by the monitor's next refresh.
            if (!hasCompletedMeasurement) {
                if (measurementCycle > RECOMMENDED_MEASUREMENT_CYCLE) {
                    measurementStatusView.setText(R.string.oximeter_measurement_status_completed);
                } else {
                    measurementStatusView.setText(R.string.oximeter_measurement_status_in_progress);
                }
            }
            percentageMetricFormatterForOxygenSaturationLevel.setMeasureValueColorResourceId(
                oxygenSaturationLevelInterpreter.getMeasureValueColorResourceId(
                    getActiveUserProfile().getAge(),
                    getActiveUserProfile().isMale(),
                    MeasurementUnit.PERCENTAGE,
                    latestOxygenSaturationLevel));
            measureValueView.setText(percentageMetricFormatterForOxygenSaturationLevel.format(
                getString(oxygenSaturationLevelInterpreter.getRawMetricValueFormatStringResId(), latestOxygenSaturationLevel)));
            pulseRateView.setText(frequencyMetricFormatterInPerMinute.format(
                getString(pulseRateInterpreter.getRawMetricValueFormatStringResId(), latestPulseRate)));
            perfusionIndexView.setText(percentageMetricFormatterForPerfusionIndex.format(
                getString(perfusionIndexInterpreter.getRawMetricValueFormatStringResId(), latestPerfusionIndex)));
            measurementReadingPresenceView.setEnabled(true);
        }
    }

    /**
     * Called from the monitor runnable once the session has completed; this is where saving
     * becomes possible.
     */
    private void refreshViewOnMeasurementCompleted() {
        createMeasureButton.setEnabled(true);
        measurementStatusView.setText(R.string.oximeter_measurement_interpretation_evaluated);
    }

    /**
     * Builds one measure stamped with the completion time, holding SpO2, pulse rate and perfusion
     * index sets, and sends it for the authenticated user's default profile.
     */
    private void addRemoteMeasure() {
        if (latestOximeterReading == null) return;

        final AuthenticatedUser authenticatedUser = AuthenticatedUser.getInstance();
        final MeasureCreateRequest measureCreateRequest = new MeasureCreateRequest(
            authenticatedUser.getUserId(),
            authenticatedUser.getUserToken(),
            authenticatedUser.getDefaultProfileId());
        final MeasureCreateRequest.ApiMeasure measure = new MeasureCreateRequest.ApiMeasure(
            measurementCompletedAt,
            MeasurementType.OXIMETER.toString());
        measure.setDeviceManufacturer(latestOximeterReading.getDeviceManufacturer());
        measure.setDeviceName(latestOximeterReading.getDeviceName());
        measure.setDeviceAddress(latestOximeterReading.getDeviceAddress());
        measure.setGoogleFitDeviceType(0);

        MeasureCreateRequest.ApiMeasureSet oxygenSaturationLevelSet = new MeasureCreateRequest.ApiMeasureSet(MeasurementType.SPO2.toString());
        // Locale.US keeps a period as the decimal separator, so 97.5 is sent as "97.50000"
        // whatever the device's locale.
        oxygenSaturationLevelSet.addMeasureValue(new MeasureCreateRequest.ApiMeasureValue(
            MeasurementUnit.PERCENTAGE.toString(),
            String.format(Locale.US, "%.5f", latestOxygenSaturationLevel)));
        measure.addMeasureSet(oxygenSaturationLevelSet);

        MeasureCreateRequest.ApiMeasureSet pulseRateSet = new MeasureCreateRequest.ApiMeasureSet(MeasurementType.PULSE.toString());
        pulseRateSet.addMeasureValue(new MeasureCreateRequest.ApiMeasureValue(
            MeasurementUnit.PER_MINUTE.toString(),
            String.format(Locale.US, "%.5f", latestPulseRate)));
        measure.addMeasureSet(pulseRateSet);

        MeasureCreateRequest.ApiMeasureSet perfusionIndexSet = new MeasureCreateRequest.ApiMeasureSet(MeasurementType.PI.toString());
        perfusionIndexSet.addMeasureValue(new MeasureCreateRequest.ApiMeasureValue(
            MeasurementUnit.PERCENTAGE.toString(),
            String.format(Locale.US, "%.5f", latestPerfusionIndex)));
        measure.addMeasureSet(perfusionIndexSet);
        measureCreateRequest.addEntry(measure);

        // Created once and reused on retries. Success clears the unsaved flag so finishing does
        // not prompt, then closes with RESULT_OK; failure only re-enables the button.
        if (createMeasureTaskExecutor == null) {
            createMeasureTaskExecutor = new CreateMeasureTaskExecutor(
                this,
                getActionBarTitle(),
                getGoogleApiClient());
            createMeasureTaskExecutor.setTaskExecutorListener(new CreateMeasureTaskExecutor.TaskExecutorListener() {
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
        createMeasureTaskExecutor.execute(measureCreateRequest);
    }

}
