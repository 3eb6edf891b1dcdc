/*
 * Runs one thermometer measurement over Bluetooth LE, from connecting to the device through
 * showing the reading to saving it to the server. The base activity scans for the listed device
 * names and reports connection changes and parsed readings. This class subscribes to the matching
 * GATT characteristic, stores each incoming reading in latestReading and redraws the screen from
 * that field and visibleTemperatureUnit in refreshView. The save button sends both Celsius and
 * Fahrenheit values through CreateMeasureTaskExecutor and closes the screen when the save
 * succeeds. The hasUnsavedMeasurement flag makes the back button ask before it throws away a
 * reading.
 */
package hk.com.cynerex.android.projects.andesfit.activity.thermometer;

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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.BaseBluetoothDeviceMeasurementActivity;
import hk.com.cynerex.android.projects.andesfit.api.executor.CreateMeasureTaskExecutor;
import hk.com.cynerex.android.projects.andesfit.api.request.MeasureCreateRequest;
import hk.com.cynerex.android.projects.andesfit.bluetooth.BluetoothLeService;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.IDeviceReadingParser;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.thermometer.ThermometerReading;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.thermometer.ThermometerReadingParser;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;
import hk.com.cynerex.android.projects.andesfit.measure.AbstractMeasurementInterpreter;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.metric.AbstractMetricFormatter;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.metric.standard.TemperatureStandard;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.ui.ActionBarHelper;
import hk.com.cynerex.android.projects.andesfit.util.FormattingUtil;
import hk.com.cynerex.android.projects.andesfit.view.AnimatableCircularProgressBar;
import hk.com.cynerex.android.projects.andesfit.view.DeviceConnectivityStatusView;
import hk.com.cynerex.android.projects.andesfit.view.ReadingMeter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * <p>Class name: ThermometerMeasurementActivity</p>
 * <p>Description: Activity for managing Thermometer measurement.</p>
 *
 */
public class ThermometerMeasurementActivity extends BaseBluetoothDeviceMeasurementActivity {

    /**
     * Log tag used by the connect and disconnect callbacks.
     */
    private static final String TAG = "ThermometerMeasurementActivity";
    
    
    /** The key of the thermometer reading (data sent by the {@code ThermometerReadingParser}). */
    private final String keyThermometerReading = MainApplication.getAppPackageName() + ThermometerReadingParser.KEY_THERMOMETER_READING;
    
    
    /**
     * Shared by two steps in onReceiveMeasurement: it is the length of the progress-circle fill
     * and also the delay before the meter pointer moves, so the pointer starts once the circle is
     * full.
     */
    private final static int MEASURE_COMPLETION_ANIMATION_DURATION_MILLISECOND = 1000;
    
    
    /** The temperature within the measure currently visible in the UI. */
    private float visibleTemperature = 0;
    
    /** The measure currently visible in the UI. */
    private ThermometerReading latestReading = null;
    
    
    /**
     * Only one of these two is visible at a time: the status view while connecting, and the
     * measurement layout once a connection or a reading exists.
     */
    private DeviceConnectivityStatusView connStatusView;
    private View measurementLayout;
    
    private TextView measureDateView;
    private TextView measureTimeView;
    private TextView measureTypeView;
    private AnimatableCircularProgressBar readingProgressCircle;
    private Button clearReadingButton;
    private TextView measurementInstructionView;
    private ViewGroup measurementReadingLayout;
   
    private TextView measureValueView;
    private Button toggleMeasureUnitButton;
    private Button createMeasureButton;
    private ReadingMeter readingMeter;
    private TextView surfaceModeDetailedDescView;
    
    /**
     * Built once in initUIElement and only shown from onBackPressed while a reading is unsaved.
     */
    private AlertDialog discardReadingConfirmationDialog;
    
    /** 
     * The measurement unit to be used for temperature. 
     * 
     */
    private MeasurementUnit visibleTemperatureUnit;
    
    /** 
     * Used for formatting and color mapping the temperature measure values. 
     * 
     */
    private AbstractMeasurementInterpreter bodyTemperatureInterpreter = MeasurementType.makeMeasurementInterpreter(MeasurementType.TEMPERATURE_BODY);
    /**
     * One interpreter per temperature kind, picked in refreshView by the reading's temperature
     * type. Only the body interpreter supplies parameters for the meter.
     */
    private AbstractMeasurementInterpreter surfaceTemperatureInterpreter = MeasurementType.makeMeasurementInterpreter(MeasurementType.TEMPERATURE_SURFACE);
    /**
     * Used only to build the label on the unit toggle button.
     */
    private AbstractMetricFormatter temperatureFormatterInC = MeasurementUnit.makeMetricFormatter(MeasurementUnit.DEGREE_CELSIUS);
    private AbstractMetricFormatter temperatureFormatterInF = MeasurementUnit.makeMetricFormatter(MeasurementUnit.DEGREE_FAHRENHEIT);
    
    /** True if the latest reading has not been saved yet (i.e. the user is asked for confirmation before leaving the activity). */
    private boolean hasUnsavedMeasurement = false;
    
    /**
     * Runs the UI delays: the switch from status view to measurement layout, the pointer animation
     * and the posted save. It is kept apart from disconnectHandler so that clearing disconnect
     * tasks never cancels these.
     */
    private Handler handler = new Handler();
    private Runnable readingMeterAnimationRunnable;
    
    private CreateMeasureTaskExecutor createMeasureTaskExecutor;
        
    /**
     * Holds only the delayed "show connecting" task. onDeviceConnected clears it all at once with
     * removeCallbacksAndMessages(null).
     */
    private Handler disconnectHandler = new Handler();
    
        
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        super.setTitle(R.string.thermometer_module_title);
        super.getActionBarHelper().setActionIcon(ActionBarHelper.VisibleActionBarIcon.BACK_ICON);
        super.setContentView(R.layout.activity_thermometer_measurement);
        
        // The views must be found before anything calls refreshView, which reads every one of
        // them.
        this.initUIElement();
        
        // Read once here. Later unit changes come from the toggle button.
        this.visibleTemperatureUnit = AuthenticatedUser.getInstance().getPreferredMetricUnit(MeasurementType.TEMPERATURE);
        
        // The base adapter only connects to devices with these names, and onGattServiceDiscovered
        // switches on the same strings, so the two lists must be kept in step.
        List<String> deviceNames = new ArrayList<String>();
        deviceNames.add("Tem BH");
        deviceNames.add("TEMP");
        deviceNames.add("ClinkBlood");
        super.initializeBluetoothAdapter(deviceNames.toArray(new String[deviceNames.size()]));
        
        // Created once so the same instance can be posted after each reading and after each unit
        // toggle. Because it reads visibleTemperature at run time, it uses whatever value
        // refreshView computed last.
        this.readingMeterAnimationRunnable = new Runnable() {
            public void run() {
                readingMeter.animatePointerLevelTo(visibleTemperature);
            }
        };
    }
    
    @Override
    protected void onGattServiceDiscovered(BluetoothLeService bluetoothService, String deviceNameDiscovered) {
        // A name not listed here gets no subscription, so no readings arrive for it. The first two
        // names share the standard thermometer service, and the third uses its own service and
        // characteristic.
        switch(deviceNameDiscovered) {
            case "Tem BH":
            case "TEMP":
                // Only the first matching Health Thermometer service is used.
                for (BluetoothGattService service : bluetoothService.getSupportedGattServices()) {
                    if (service.getUuid().toString().equalsIgnoreCase("00001809-0000-1000-8000-00805f9b34fb")) {
                        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                            if (characteristic.getUuid().toString().equalsIgnoreCase("00002a1c-0000-1000-8000-00805f9b34fb")) {
                                // Asks for indications, which the device sends with
                                // acknowledgement, not plain notifications.
                                bluetoothService.setCharacteristicNotification(characteristic, true, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                            }
                        }
                        break;
                    }
                }
                break;
                
            // Same search as above, but on a different service and characteristic and with plain
            // notifications.
            case "ClinkBlood": 
                for (BluetoothGattService service : bluetoothService.getSupportedGattServices()) {
                    
                    if (service.getUuid().toString().equalsIgnoreCase("0000fc00-0000-1000-8000-00805f9b34fb")) {
                        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                            if (characteristic.getUuid().toString().equalsIgnoreCase("0000fca1-0000-1000-8000-00805f9b34fb")) {
                                
                                bluetoothService.setCharacteristicNotification(characteristic, true, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            }
                        }
                        // Ends the service loop after the first matching service, as in the case
                        // above.
                        break;
                    }
                }
                break;
                
        }
       
    }
    
    @Override
    protected IDeviceReadingParser makeDeviceReadingParser() {
        // The base class uses this parser to turn incoming characteristic data into the intents
        // handled by onReceiveDeviceReading.
        return new ThermometerReadingParser();
    }
    
    @Override
    protected boolean isDeviceConnectivityRequired() {
        // The answer is fixed at true, so this screen reports that it needs a device connection.
        return true;
    }
    
    @Override
    protected void onDeviceConnected() {
        Log.d(TAG, "onDeviceConnected: 123");

        // Cancels a pending "connecting" switch queued by onDeviceDisconnected. Example: if the
        // link drops and comes back within the 5000 ms delay, the screen never leaves the
        // measurement layout.
        disconnectHandler.removeCallbacksAndMessages(null);

        // Skips the status change when the view already shows connected, so a repeated connect
        // event does not hide the action bar again.
        if (!this.connStatusView.isConnected()) {
            this.getActionBarHelper().hideActionBar();
            this.connStatusView.setConnected();
            this.connStatusView.setVisibility(View.VISIBLE);
        }

        // Keeps the connected status on screen for 2000 ms before it swaps to the measurement
        // layout and redraws from the current reading.
        handler.postDelayed(new Runnable() {
            public void run() {
                connStatusView.setVisibility(View.GONE);
                measurementLayout.setVisibility(View.VISIBLE);
                getActionBarHelper().showActionBar();

                refreshView();
            }
        }, 2000);
    }
    
    @Override
    protected void onDeviceDisconnected() {
        Log.d(TAG, "onDeviceDisconnected: 123");

        // With no reading held, the screen falls back to the connecting status. After a real
        // connection it waits 5000 ms, so a quick reconnect can cancel the switch; if the view
        // never showed connected, the switch happens at once. With a reading held, the screen
        // stays so the reading can still be saved or cleared.
        if (this.latestReading == null) {

            disconnectHandler.postDelayed(new Runnable() {
                public void run() {
                    getActionBarHelper().hideActionBar();
                    connStatusView.setConnecting();
                    connStatusView.setVisibility(View.VISIBLE);
                    measurementLayout.setVisibility(View.GONE);
                }
            }, this.connStatusView.isConnected() ? 5000: 0);

        } else {
            Log.d(TAG, "[onDeviceDisconnected] Currently we do not require a device connection. We stay in this screen.");
        }
    }

    @Override
    protected void onReceiveDeviceReading(Intent intent) {
        // Intents without the thermometer extra are ignored.
        if (intent.hasExtra(this.keyThermometerReading)) {
            ThermometerReading reading = intent.getParcelableExtra(this.keyThermometerReading);
            reading.setTemperatureType(ThermometerReading.TemperatureType.Tympanum); // Readings are always treated as tympanic temperature.
            // The forced Tympanum type means refreshView and addRemoteMeasure treat every device
            // reading as body temperature.
            onReceiveMeasurement(reading);
        }
    }
    
    /**
     * The order of steps matters. The pointer is hidden and the circle is reset to 0 before it
     * fills to 1 over the shared duration. refreshView runs at once and sets visibleTemperature,
     * so the pointer animation posted for when the fill ends moves to the new value. The unsaved
     * flag is set so that back asks before discarding. Protected, so other callers can feed in a
     * reading directly.
     */
    protected void onReceiveMeasurement(ThermometerReading reading) {
        this.readingMeter.hidePointer();
        this.readingProgressCircle.stopAnimation();
        this.readingProgressCircle.setProgress(0f);
        this.readingProgressCircle.animateProgressTo(1.0f, MEASURE_COMPLETION_ANIMATION_DURATION_MILLISECOND);
        this.handler.postDelayed(this.readingMeterAnimationRunnable, MEASURE_COMPLETION_ANIMATION_DURATION_MILLISECOND);
        
        this.hasUnsavedMeasurement = true;
        this.latestReading = reading;  
        this.refreshView();
    }
    
    
    private void initUIElement() {
        // The OK button leaves the screen with a cancelled result. The Cancel listener does
        // nothing, so the dialog just closes and the reading stays.
        this.discardReadingConfirmationDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.measurement_warning_discard_reading)
                .setPositiveButton(this.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithResultCanceled();
                    }
                })
                .setNegativeButton(this.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        
        
        this.connStatusView = (DeviceConnectivityStatusView)this.findViewById(R.id.connStatusView);
        // Cancelling from the status view leaves the screen the same way the discard dialog does.
        connStatusView.setListener(new DeviceConnectivityStatusView.DeviceConnectivityStatusViewListener() {

            @Override
            public void onCancelButtonClickedListener(View view) {
                finishWithResultCanceled();
            }
        });

        
        this.measurementLayout = findViewById(R.id.measurementLayout);
        
        this.measureDateView = (TextView) this.findViewById(R.id.measureDateView);
        this.measureTimeView = (TextView) this.findViewById(R.id.measureTimeView);
        this.measureTypeView = (TextView) this.findViewById(R.id.measureTypeView);
        this.readingProgressCircle = (AnimatableCircularProgressBar) this.findViewById(R.id.readingProgressCircle);
        this.clearReadingButton = (Button) this.findViewById(R.id.clearReadingButton);
        this.measurementInstructionView = (TextView) this.findViewById(R.id.measurementInstructionView);
        this.measurementReadingLayout = (ViewGroup) this.findViewById(R.id.measurementReadingLayout);
        this.measureValueView = (TextView) this.findViewById(R.id.measureValueView);
        this.toggleMeasureUnitButton = (Button) this.findViewById(R.id.toggleMeasureUnitButton);
        
        
        // Clearing drops the reading and the unsaved flag. When connected, refreshView shows the
        // instruction view. When not connected, the base connectivity handling runs instead,
        // because the disconnect callback had kept the measurement screen only while a reading
        // existed.
        this.clearReadingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                hasUnsavedMeasurement = false;
                latestReading = null;
                
                if (isDeviceConnected()) {
                    refreshView();
                } else {
                    onDeviceConnectivityChanged(); // force the layout change
                }
            }
        });
        
       
        // Flips between the two units. refreshView recomputes visibleTemperature and the meter
        // scale in the new unit, and the pointer is then animated at once, with no delay, to the
        // converted value.
        this.toggleMeasureUnitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (visibleTemperatureUnit.equals(MeasurementUnit.DEGREE_CELSIUS)) {
                    visibleTemperatureUnit = MeasurementUnit.DEGREE_FAHRENHEIT;
                } else {
                    visibleTemperatureUnit = MeasurementUnit.DEGREE_CELSIUS;
                }

                refreshView();
                handler.post(readingMeterAnimationRunnable);
            }
        });

        this.createMeasureButton = (Button)this.findViewById(R.id.createMeasureButton);
        // The button is disabled at once so repeated taps cannot start more than one save.
        // onCreateFailed turns it back on for a retry, and addRemoteMeasure runs later from the
        // handler instead of inside the click.
        this.createMeasureButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                createMeasureButton.setEnabled(false);

                ThermometerMeasurementActivity.this.handler.post(new Runnable() {
                    public void run() {
                        addRemoteMeasure();
                    }
                });
            }
        });
        
        this.readingMeter = (ReadingMeter)this.findViewById(R.id.readingMeter);
        
        this.surfaceModeDetailedDescView = (TextView)this.findViewById(R.id.surfaceModeDetailedDescView);
    }

       
    
     /**
      * Redraws the whole measurement area from latestReading and visibleTemperatureUnit, and
      * leaves visibleTemperature in the shown unit for the pointer animation. With no reading it
      * shows the instruction view and disables saving; otherwise it fills in date, type, colours,
      * value and unit label and enables saving.
      */
     private void refreshView() {
         
         // NOTE: reset them, they will be set properly later
         this.measureDateView.setText(R.string.placeholder_wildcard);
         // Date and time stay as placeholders when the reading has no creation time.
         this.measureTimeView.setText(R.string.placeholder_wildcard);
         
         if (latestReading == null) {
             this.measureTypeView.setText(null);
             this.measurementInstructionView.setVisibility(View.VISIBLE);
             this.measurementReadingLayout.setVisibility(View.GONE);
             this.readingProgressCircle.setProgress(0.0f);

             this.createMeasureButton.setEnabled(false);
             this.surfaceModeDetailedDescView.setVisibility(View.GONE);
             this.readingMeter.setVisibility(View.GONE);
             
         } else {
                  
             this.measurementInstructionView.setVisibility(View.GONE);
             this.measurementReadingLayout.setVisibility(View.VISIBLE);
             
                 if (this.latestReading.getCreatedAt() != null) {
                     this.measureDateView.setText(FormattingUtil.getInstance().formatDate(this.latestReading.getCreatedAt()));
                     this.measureTimeView.setText(FormattingUtil.getInstance().formatTime(this.latestReading.getCreatedAt()));
                 }
                 
                 // Forehead maps to surface temperature, and any other type, or none, maps to body
                 // temperature.
                 MeasurementType measureType = MeasurementType.TEMPERATURE_BODY; // Default to body temperature
                 int rawMetricValueStringFormat;
                 int markerColor;
                 int progressColor;
                 
                 if (this.latestReading.getTemperatureType() != null) {
                     switch(this.latestReading.getTemperatureType()) {
                     case Forehead:
                         measureType = MeasurementType.TEMPERATURE_SURFACE;
                         break;
                     default:
                         measureType = MeasurementType.TEMPERATURE_BODY;
                         break;
                     }
                 }
                 
                 // The user's age and sex select the colour band, and for body temperature the
                 // meter scale too.
                 UserProfile currentUserProfile = this.getActiveUserProfile();
                 
                 switch(measureType) {
                 case TEMPERATURE_SURFACE:
                     rawMetricValueStringFormat = this.surfaceTemperatureInterpreter.getRawMetricValueFormatStringResId();
                     // Colours are looked up with the reading's own unit and raw value, so they do
                     // not change when the shown unit is toggled.
                     markerColor = this.getResources().getColor(this.surfaceTemperatureInterpreter.getMeasureValueColorResourceId(currentUserProfile.getAge(), currentUserProfile.isMale(), this.latestReading.getUnit(), this.latestReading.getTemperature()));
                     progressColor = this.getResources().getColor(this.surfaceTemperatureInterpreter.getMeasureValueProgressBarColorId(currentUserProfile.getAge(), currentUserProfile.isMale(), this.latestReading.getUnit(), this.latestReading.getTemperature()));
                     
                     this.measureTypeView.setText(this.getString(R.string.thermometer_measurement_measure_type_temperature_surface));
                     // Surface readings show a text description in place of the meter.
                     this.surfaceModeDetailedDescView.setVisibility(View.VISIBLE);
                     this.readingMeter.setVisibility(View.GONE);
                     
                     break;
                     
                 case TEMPERATURE_BODY:
                 default:
                     rawMetricValueStringFormat = this.bodyTemperatureInterpreter.getRawMetricValueFormatStringResId();
                     markerColor = this.getResources().getColor(this.bodyTemperatureInterpreter.getMeasureValueColorResourceId(currentUserProfile.getAge(), currentUserProfile.isMale(), this.latestReading.getUnit(), this.latestReading.getTemperature()));
                     progressColor = this.getResources().getColor(this.bodyTemperatureInterpreter.getMeasureValueProgressBarColorId(currentUserProfile.getAge(), currentUserProfile.isMale(), this.latestReading.getUnit(), this.latestReading.getTemperature()));
                     
                     this.measureTypeView.setText(this.getString(R.string.thermometer_measurement_measure_type_temperature_body));
                     this.surfaceModeDetailedDescView.setVisibility(View.GONE);
                     this.readingMeter.setVisibility(View.VISIBLE);
                     
                     // The meter scale is built in the shown unit, so it matches the
                     // visibleTemperature value the pointer animates to.
                     this.readingMeter.setMeterParam(this.bodyTemperatureInterpreter.getMeterParam(this.getResources(), currentUserProfile.getAge(), currentUserProfile.isMale(), this.visibleTemperatureUnit));
                     
                     
                     break;
                 }
                 
                 this.readingProgressCircle.setProgressColor(progressColor);
                 this.measureValueView.setTextColor(markerColor);
                     
                 // Update the actual displayed value. 
                 if (this.visibleTemperatureUnit.equals(MeasurementUnit.DEGREE_CELSIUS)) {
                     switch(this.latestReading.getUnit()) {
                     case DEGREE_FAHRENHEIT:
                         visibleTemperature = TemperatureStandard.fahrenheitToCelsius(latestReading.getTemperature());
                         break;
                     default: // DEGREE_CELSIUS
                         visibleTemperature = latestReading.getTemperature();
                         break;
                     }
                     // The toggle is labelled with the formatter for the unit now on screen.
                     toggleMeasureUnitButton.setText(this.temperatureFormatterInC.format(""));
                 } else {
                     switch(this.latestReading.getUnit()) {
                     case DEGREE_FAHRENHEIT:
                         visibleTemperature = latestReading.getTemperature();
                         break;
                     default: // DEGREE_CELSIUS
                         visibleTemperature = TemperatureStandard.celsiusToFahrenheit(latestReading.getTemperature());
                         break;
                     }
                     toggleMeasureUnitButton.setText(this.temperatureFormatterInF.format(""));
                 }
                 
                 // Status codes reported by the device for out-of-range readings (low / high).
                 if (this.latestReading.getStatus() == 111) {
                     // The low or high label replaces the number, but the colours are still set
                     // and saving stays enabled.
                     this.measureValueView.setText(this.getString(R.string.thermometer_manual_measurement_label_low));
                 } else if (this.latestReading.getStatus() == 113) {
                     this.measureValueView.setText(this.getString(R.string.thermometer_manual_measurement_label_high));
                 } else {
                     this.measureValueView.setText(this.getString(rawMetricValueStringFormat, Float.valueOf(visibleTemperature)));
                 }
                 
                 this.createMeasureButton.setEnabled(true);
         }
     } 
     
     

    /**
     * Does nothing when there is no reading. Otherwise it builds one request for the signed-in
     * user's default profile, holding one TEMPERATURE entry stamped with the reading's time and
     * device details, and one measure set typed body or surface by the same rule refreshView uses.
     */
    private void addRemoteMeasure() {
        if (this.latestReading != null) {
            AuthenticatedUser authUser = AuthenticatedUser.getInstance();
            MeasureCreateRequest request = new MeasureCreateRequest(authUser.getUserId(), authUser.getUserToken(), authUser.getDefaultProfileId());
            MeasureCreateRequest.ApiMeasure apiMeasureEntry = new MeasureCreateRequest.ApiMeasure(this.latestReading.getCreatedAt(), MeasurementType.TEMPERATURE.toString());
            apiMeasureEntry.setDeviceManufacturer(this.latestReading.getDeviceManufacturer());
            apiMeasureEntry.setDeviceName(this.latestReading.getDeviceName());
            apiMeasureEntry.setDeviceAddress(this.latestReading.getDeviceAddress());
            apiMeasureEntry.setGoogleFitDeviceType(0);
           
            MeasureCreateRequest.ApiMeasureSet measureSet;
            if (this.latestReading.getTemperatureType() == null) {
                measureSet = new MeasureCreateRequest.ApiMeasureSet(MeasurementType.TEMPERATURE_BODY.toString());
            } else {
                switch(this.latestReading.getTemperatureType()) {
                case Forehead:
                    measureSet = new MeasureCreateRequest.ApiMeasureSet(MeasurementType.TEMPERATURE_SURFACE.toString());
                    break;
                    
                case Tympanum:
                default:
                    measureSet = new MeasureCreateRequest.ApiMeasureSet(MeasurementType.TEMPERATURE_BODY.toString());
                    break;
                }
            }
            
            MeasureCreateRequest.ApiMeasureValue measureValueInC;
            MeasureCreateRequest.ApiMeasureValue measureValueInF;
            // Both units are sent whatever the device reported, and both come from the one raw
            // value. Locale.US keeps a dot as the decimal mark on every device. Example: a Celsius
            // reading of 37.0 is sent as "37.00000" under DEGREE_CELSIUS, plus its
            // celsiusToFahrenheit value to five places under DEGREE_FAHRENHEIT.
            switch (this.latestReading.getUnit()) {
            case DEGREE_FAHRENHEIT:
                measureValueInC = new MeasureCreateRequest.ApiMeasureValue(MeasurementUnit.DEGREE_CELSIUS.toString(), String.format(Locale.US, "%.5f", TemperatureStandard.fahrenheitToCelsius(this.latestReading.getTemperature())));
                measureValueInF = new MeasureCreateRequest.ApiMeasureValue(MeasurementUnit.DEGREE_FAHRENHEIT.toString(), String.format(Locale.US, "%.5f", this.latestReading.getTemperature()));
                break;
            default: // DEGREE_CELSIUS
                measureValueInC = new MeasureCreateRequest.ApiMeasureValue(MeasurementUnit.DEGREE_CELSIUS.toString(), String.format(Locale.US, "%.5f", this.latestReading.getTemperature()));
                measureValueInF = new MeasureCreateRequest.ApiMeasureValue(MeasurementUnit.DEGREE_FAHRENHEIT.toString(), String.format(Locale.US, "%.5f", TemperatureStandard.celsiusToFahrenheit(this.latestReading.getTemperature())));
                break;
            }
            measureSet.addMeasureValue(measureValueInC);
            measureSet.addMeasureValue(measureValueInF);

            apiMeasureEntry.addMeasureSet(measureSet);
            request.addEntry(apiMeasureEntry);
            
            // The executor and its listener are created on the first save and reused when a failed
            // save is retried.
            if (this.createMeasureTaskExecutor == null) {
                this.createMeasureTaskExecutor = new CreateMeasureTaskExecutor(ThermometerMeasurementActivity.this, this.getActionBarTitle(), this.getGoogleApiClient());
                this.createMeasureTaskExecutor.setTaskExecutorListener(new CreateMeasureTaskExecutor.TaskExecutorListener() {

                    @Override
                    public void onCreateSucceeded() {
                        // The flag is cleared before finish so that closing the screen does not
                        // bring up the discard prompt.
                        hasUnsavedMeasurement = false;
                        setResult(RESULT_OK);
                        finish();
                    }
                    
                    @Override
                    public void onCreateFailed() {
                        // Re-enables the button that the click handler disabled, so the user can
                        // try again.
                        createMeasureButton.setEnabled(true);
                    }
                });
            }
            this.createMeasureTaskExecutor.execute(request);
        }
    }
    

    
   
    @Override
    public void onBackPressed() {
        // With an unsaved reading, back only opens the confirmation, and leaving happens through
        // the dialog's OK button.
        if (this.hasUnsavedMeasurement) {
            this.discardReadingConfirmationDialog.show();
        } else {
            super.onBackPressed();
        }
    }
    
    
}
