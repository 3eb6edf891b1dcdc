/*
 * Runs one measurement from a Bluetooth blood glucose meter: it finds the meter's command and
 * notification characteristics, sends a timed handshake, accepts the first valid reading, shows
 * it, and saves it to the server. A reading with a positive glucose value moves through a second
 * screen where the user picks pre-meal or post-meal before saving. A reading with only a positive
 * cholesterol value can be saved at once. The fields currentStage and currentVisibleScreen
 * together decide which screen, help layout and bottom-button label and action
 * refreshViewOnChangedStage shows. Glucose and cholesterol are both kept in mg/dL and mmol/L, so
 * switching the display unit only re-reads stored values.
 */
package hk.com.cynerex.android.projects.andesfit.activity.bloodGlucoseMeter;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.BaseBluetoothDeviceMeasurementActivity;
import hk.com.cynerex.android.projects.andesfit.api.executor.CreateMeasureTaskExecutor;
import hk.com.cynerex.android.projects.andesfit.api.request.MeasureCreateRequest;
import hk.com.cynerex.android.projects.andesfit.bluetooth.BluetoothLeService;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.IDeviceReadingParser;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.bloodGlucoseMeter.BloodGlucoseMeterCommandBuilder;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.bloodGlucoseMeter.BloodGlucoseMeterReading;
import hk.com.cynerex.android.projects.andesfit.bluetooth.device.bloodGlucoseMeter.BloodGlucoseMeterReadingParser;
import hk.com.cynerex.android.projects.andesfit.db.model.Measure;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureValue;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.measure.type.BloodCholesterol;
import hk.com.cynerex.android.projects.andesfit.measure.type.BloodGlucose;
import hk.com.cynerex.android.projects.andesfit.metric.AbstractMetricFormatter;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.metric.standard.BloodCholesterolStandard;
import hk.com.cynerex.android.projects.andesfit.metric.standard.BloodGlucoseStandard;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.ui.ActionBarHelper;
import hk.com.cynerex.android.projects.andesfit.util.FormattingUtil;
import hk.com.cynerex.android.projects.andesfit.util.MathUtils;
import hk.com.cynerex.android.projects.andesfit.view.AnimatableCircularProgressBar;
import hk.com.cynerex.android.projects.andesfit.view.DeviceConnectivityStatusView;
import hk.com.cynerex.android.projects.andesfit.view.MeasureValueDetailView;
import hk.com.cynerex.android.projects.andesfit.view.ReadingMeter;
import hk.com.cynerex.android.projects.andesfit.view.ThemedToggleButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BloodGlucoseMeterMeasurementActivity extends BaseBluetoothDeviceMeasurementActivity {
  private static final String TAG = BloodGlucoseMeterMeasurementActivity.class.getSimpleName();

  /**
   * Time, in milliseconds, that the reading ring takes to animate from empty to full once a
   * reading arrives.
   */
  private static final int MEASURE_COMPLETION_ANIMATION_DURATION_MILLISECOND = 1000;

  /***********************************************************************
   * Interface Construction
   **********************************************************************/
  private DeviceConnectivityStatusView connStatusView;

  /**
   * Built once in initUIElement and shown by onBackPressed; OK ends the activity as cancelled, and
   * Cancel only closes the dialog.
   */
  private AlertDialog discardReadingConfirmationDialog;

  /**
   * The two scroll views are never shown together; refreshViewOnChangedStage makes only the one
   * matching currentVisibleScreen visible.
   */
  private ScrollView basicMeasurementScrollView;

  private ScrollView glucoseProfileSelectionScrollView;

  /**
   * Hidden while the connection status view is showing, and shown 2000 ms after a connection.
   */
  private View measurementLayout;

  private TextView measureDateView;
  private TextView measureTimeView;

  private TextView measurementStatusView;
  private AnimatableCircularProgressBar readingProgressCircle;

  private TextView glucoseLabelView;
  private TextView glucoseValueView;
  private Button toggleGlucoseUnitButton;

  private TextView cholesterolLabelView;
  private TextView cholesterolValueView;
  private Button toggleCholesterolUnitButton;

  /**
   * Three help layouts, one per stage group; refreshViewOnChangedStage hides all of them and then
   * shows at most one.
   */
  private ViewGroup initialAidLayout;

  private ViewGroup glucoseAidLayout;
  private MeasureValueDetailView glucoseDetailView;
  private ThemedToggleButton glucoseProfileToggleButton;
  private ReadingMeter glucoseReadingMeter;

  private ViewGroup cholesterolAidLayout;
  private ReadingMeter cholesterolReadingMeter;

  /**
   * One button with two jobs: its label, enabled state and click listener are reassigned on each
   * refreshViewOnChangedStage, either opening the profile screen or saving.
   */
  private Button createMeasureButton;



  /***********************************************************************
   * FILED
   **********************************************************************/

  private final String keyBloodGlucoseMeterReading = MainApplication.getAppPackageName() +
      BloodGlucoseMeterReadingParser.EXTRA_BLOOD_GLUCOSE_METER_READING;

  /**
   * Set during service discovery only if the characteristic allows writing; until then it stays
   * null, and it is the target of the time-unit and current-reading commands.
   */
  private BluetoothGattCharacteristic commandCharacteristic;
  /**
   * Target of the handshaking-data command; set only when the characteristic supports a write with
   * response.
   */
  private BluetoothGattCharacteristic commandCharacteristicAdfb27;

  /**
   * Moves from WAITING_FOR_READING to GLUCOSE_WAITING_FOR_PROFILE_SELECTION, then to
   * GLUCOSE_COMPLETED after a profile is picked, or straight to CHOLESTEROL_COMPLETED; it returns
   * to waiting only when a reading has no value.
   */
  private Stage currentStage = Stage.WAITING_FOR_READING;
  /**
   * Changed only by the Next-step listener and by a back press on the profile screen.
   */
  private VisibleScreen currentVisibleScreen = VisibleScreen.BASIC_MEASUREMENT_SCREEN;

  /**
   * Reused placeholders that exist only to feed glucoseDetailView; they are filled on each
   * profile-screen refresh and are never sent to the server.
   */
  private Measure dummyMeasureRecord = new Measure();
  private MeasureValue dummyMeasureValueRecord = new MeasureValue();

  /**
   * Created lazily on the first save and then reused, so later save attempts keep the same
   * listener.
   */
  private CreateMeasureTaskExecutor createMeasureTaskExecutor;

  /**
   * Non-null means a reading with a positive value has been accepted; onReceiveDeviceReading then
   * drops all further readings from the device.
   */
  private BloodGlucoseMeterReading latestReading = null;

  /**
   * Holds the chosen glucose profile, which starts as UNKNOWN in onCreate; it drives meter ranges,
   * detail rendering and the profile value sent on save.
   */
  private BloodGlucose glucoseInterpreter = new BloodGlucose();
  private BloodCholesterol cholesterolInterpreter = new BloodCholesterol();

  private AbstractMetricFormatter bloodSubConcentrationFormatterInMgPerDl = MeasurementUnit.makeMetricFormatter(
      MeasurementUnit.MG_PER_DL);
  private AbstractMetricFormatter bloodSubConcentrationFormatterInMmolPerL = MeasurementUnit.makeMetricFormatter(
      MeasurementUnit.MMOL_PER_L);

  /**
   * All four values are written together for each accepted reading: the device's own unit is
   * copied and the other unit is converted, so a unit switch needs no new conversion.
   */
  private float glucoseValueInMgPerDl;
  private float glucoseValueInMmolPerL;
  private float cholesterolValueInMgPerDl;
  private float cholesterolValueInMmolPerL;

  /**
   * One display unit is shared by glucose and cholesterol; it starts from the user's preferred
   * glucose unit and toggles between MMOL_PER_L and MG_PER_DL.
   */
  private MeasurementUnit activeBloodSubConcentrationUnit;

  /**
   * Set by every error-free reading and cleared only when the server save succeeds.
   */
  private boolean hasUnsavedMeasurement = false;

  /**
   * Two handlers are used so that onDeviceConnected can cancel pending disconnect callbacks
   * without also cancelling the handshake posts queued on the other one.
   */
  private Handler handler = new Handler();
  private Handler disconnectHandler = new Handler();

  /***********************************************************************
   * Activity LifeCycle
   **********************************************************************/

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    // The layout must be set before initUIElement, which looks up every view by id; the Bluetooth
    // adapter is started last, so connection callbacks find the views ready.
    super.onCreate(savedInstanceState);

    // UX Orchestrate
    super.setTitle(R.string.blood_glucose_meter_module_title);
    super.getActionBarHelper().setActionIcon(
        ActionBarHelper.VisibleActionBarIcon.BACK_ICON);
    super.setContentView(R.layout.activity_blood_glucose_meter_measurement);

    initUIElement();

    activeBloodSubConcentrationUnit = AuthenticatedUser.getInstance().getPreferredMetricUnit(MeasurementType.GLUCOSE);
    // UNKNOWN until the user taps a profile option; a reading alone never sets the profile.
    glucoseInterpreter.setGlucoseProfile(BloodGlucose.GlucoseProfile.UNKNOWN);

    // Initialize Bluetooth
    final List<String> connectableDeviceName = new ArrayList<>();
    // Only devices advertising one of these three names are connected; the same names are matched
    // again in onGattServiceDiscovered.
    connectableDeviceName.add("Cynerex GL");
    connectableDeviceName.add("GLU");
    connectableDeviceName.add("GLU_01");
    super.initializeBluetoothAdapter(connectableDeviceName.toArray(new String[connectableDeviceName.size()]));
  }

  /**
   * Before any reading, back leaves normally; on the profile screen it returns to the basic
   * screen; in every other case it asks before the reading is discarded.
   */
  @Override
  public void onBackPressed() {
    switch (currentStage) {
      case WAITING_FOR_READING:
        super.onBackPressed();
        break;
      default:
        switch (currentVisibleScreen) {
          case GLUCOSE_PROFILE_SELECTION_SCREEN:
            currentVisibleScreen = VisibleScreen.BASIC_MEASUREMENT_SCREEN;
            refreshViewOnChangedStage();
            break;
          default:
            // prompt before exit
            discardReadingConfirmationDialog.show();
            break;
        }
    }
  }

  /***********************************************************************
   * BaseBluetoothDeviceMeasurementActivity Callbacks
   **********************************************************************/
  @Override
  protected void onGattServiceDiscovered(BluetoothLeService bluetoothLeService, String deviceName) {
    // Names outside the three listed fall out of the switch, so no characteristic is captured for
    // them.
    switch (deviceName) {
      case "Cynerex GL":
        // Fall through;
      case "GLU":
        // Fall through;
      case "GLU_01":
        Log.i(TAG, "onGattServiceDiscovered: deviceName: " + deviceName);

        // Only the first Blood Glucose service (0xFFF0) is used.
        List<BluetoothGattService> services = bluetoothLeService.getSupportedGattServices();
        // Characteristics of the first matching service are scanned and then the loop breaks, so a
        // second service with the same UUID is ignored.
        for (BluetoothGattService bluetoothGattService : services) {
          String serviceUuid = bluetoothGattService.getUuid().toString();
          if (serviceUuid.equalsIgnoreCase("0000fff0-0000-1000-8000-00805f9b34fb")) {
            final List<BluetoothGattCharacteristic> gattCharacteristics =
                bluetoothGattService.getCharacteristics();
            // Loops through available Characteristics.
            for (final BluetoothGattCharacteristic characteristic : gattCharacteristics) {
              String characteristicUuid = characteristic.getUuid().toString();
              // Notifications on this characteristic deliver readings, which reach
              // onReceiveDeviceReading through the base class.
              if (characteristicUuid.equalsIgnoreCase("0000fff4-0000-1000-8000-00805f9b34fb")) {
                //Then subscribe to the notification of that service
                bluetoothLeService.setCharacteristicNotification(characteristic, true,
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
              } else if (characteristicUuid.equalsIgnoreCase("0000fff3-0000-1000-8000-00805f9b34fb")) {
                final int charaProp = characteristic.getProperties();
                // Because & binds tighter than |, this ORs the two masked bits, so the
                // characteristic is kept if it allows a write with or without a response.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                  commandCharacteristic = characteristic;
                }
              } else if (characteristicUuid.equalsIgnoreCase("0000fff1-0000-1000-8000-00805f9b34fb")) {
                final int charaProp = characteristic.getProperties();
                // Unlike the previous branch, only a write with response qualifies here.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                    commandCharacteristicAdfb27 = characteristic;
                }
              }
            }
            break;
          }
        }
        break;
    }
  }

  /**
   * The base class uses this parser to turn notification data into the Intent extra read in
   * onReceiveDeviceReading.
   */
  @Override
  protected IDeviceReadingParser makeDeviceReadingParser() {
    return new BloodGlucoseMeterReadingParser();
  }

  /**
   * Once a value has been taken, losing the device no longer hides the measurement screen; only
   * waiting for a reading needs a live connection.
   */
  @Override
  protected boolean isDeviceConnectivityRequired() {
    boolean isDeviceConnectivityRequired = true;
    // A null stage is treated as needing the connection.
    if (currentStage != null) {
      switch (currentStage) {
        case GLUCOSE_WAITING_FOR_PROFILE_SELECTION:
          // Fall through;
        case GLUCOSE_COMPLETED:
          // Fall through;
        case CHOLESTEROL_COMPLETED:
          isDeviceConnectivityRequired = false;
          break;
      }
    }
    return isDeviceConnectivityRequired;
  }

  @Override
  protected void onDeviceConnected() {
    Log.d(TAG, "onDeviceConnected: 123");

    // Cancels a queued switch to the connecting screen, so a reconnect within the 5000 ms grace
    // period in onDeviceDisconnected leaves the measurement screen showing.
    disconnectHandler.removeCallbacksAndMessages(null);

    getActionBarHelper().hideActionBar();
    connStatusView.setConnected();
    connStatusView.setVisibility(View.VISIBLE);
    // Hand-Shaking Process
    {
      // 1) set time unit
      handler.postDelayed(new Runnable() {
        public void run() {
          issueSetTimeUnitCommand();
        }
      }, 500);
      // 2) request device current reading
      handler.postDelayed(new Runnable() {
        public void run() {
          issueRequestDeviceCurrentReadingCommand();
        }
      }, 1500);
      // 3) handshaking data
      handler.postDelayed(new Runnable() {
        // The posts run by delay, not by source order: the time-unit command goes at 500 ms,
        // handshaking data at 1000 ms and the current-reading request at 1500 ms.
        public void run() {
          issueHandshakingDataCommand();
        }
      }, 1000);
    }

    // Show Measurement UI
    handler.postDelayed(new Runnable() {
      // Runs after the last handshake command, at 2000 ms, so the status view stays up for the
      // whole handshake before the measurement layout replaces it.
      public void run() {
        connStatusView.setVisibility(View.GONE);
        measurementLayout.setVisibility(View.VISIBLE);
        getActionBarHelper().showActionBar();
        refreshViewOnChangedStage();
        refreshBasicMeasurementScrollView();
      }
    }, 2000);
  }

  @Override
  protected void onDeviceDisconnected() {
    Log.d(TAG, "onDeviceDisconnected: 123");
    // Checks the stage at disconnect time; once a reading has been taken, the screen is left as it
    // is.
    if (isDeviceConnectivityRequired()) {
      // Example: a drop while the status view reports connected waits 5000 ms, and a reconnect in
      // that window cancels this; if it did not report connected, the connecting screen shows at
      // once.
      disconnectHandler.postDelayed(new Runnable() {

        @Override
        public void run() {
          getActionBarHelper().hideActionBar();
          connStatusView.setConnecting();
          connStatusView.setVisibility(View.VISIBLE);
          measurementLayout.setVisibility(View.GONE);
        }
      }, connStatusView.isConnected() ? 5000 : 0);
    } else {
      Log.d(TAG, "[onDeviceDisconnected] Currently we do not require a device connection. We stay in this screen.");
    }
  }

  @Override
  protected void onReceiveDeviceReading(Intent readingIntent) {
    // The reading is accepted only once; after the first valid value every later notification is
    // logged and dropped.
    if (latestReading != null) {
      Log.d(TAG, "A complete reading has been taken, we ignore any further reading!");
      return;
    }
    if (readingIntent.hasExtra(keyBloodGlucoseMeterReading)) {
      BloodGlucoseMeterReading reading = readingIntent.getParcelableExtra(keyBloodGlucoseMeterReading);
      onReceiveBloodGlucoseMeterReading(reading);
    }
  }

  /***********************************************************************
   * IMPLEMENTATION
   **********************************************************************/

  private void issueSetTimeUnitCommand() {
    // issueCommand is called with whatever commandCharacteristic holds when the delayed post runs,
    // which is null if discovery found no writable match.
    super.issueCommand(commandCharacteristic,
        BloodGlucoseMeterCommandBuilder.setTimeAndUnit());
  }

  private void issueRequestDeviceCurrentReadingCommand() {
    super.issueCommand(commandCharacteristic,
        BloodGlucoseMeterCommandBuilder.requestDeviceCurrentReading());
  }

  private void issueHandshakingDataCommand() {
    // Uses the second command characteristic, not the one used by the other two commands.
    super.issueCommand(commandCharacteristicAdfb27,
        BloodGlucoseMeterCommandBuilder.handshakingData());
  }

  private void onReceiveBloodGlucoseMeterReading(BloodGlucoseMeterReading reading) {
    // An error reading returns before any state changes, so latestReading stays null and the next
    // reading is still accepted.
    if (reading.getError() != null) {
      Log.w(TAG, String.format("onReceiveBloodGlucoseMeterReading error from reading: %s", reading.getError()));
      return;
    }

    // mark as unSaved.
    hasUnsavedMeasurement = true;

    // Stored before the stage checks below; the no-value branch clears it again.
    latestReading = reading;

    // A unit code of 1 means the device reported mmol/L; any other code is read as mg/dL.
    if (reading.getUnit() == 1) {
      // Reading reported in mmol/L.
      glucoseValueInMmolPerL = reading.getGlucose();
      glucoseValueInMgPerDl = BloodGlucoseStandard.mmolPerLToMgPerDL(reading.getGlucose());
      cholesterolValueInMmolPerL = reading.getCholesterol();
      cholesterolValueInMgPerDl = BloodCholesterolStandard.mmolPerLToMgPerDL(reading.getCholesterol());
    } else {
      // Reading reported in mg/dL otherwise.
      glucoseValueInMmolPerL = BloodGlucoseStandard.mgPerDLToMmolPerL(reading.getGlucose());
      glucoseValueInMgPerDl = reading.getGlucose();
      cholesterolValueInMmolPerL = BloodCholesterolStandard.mgPerDLToMmolPerL(reading.getCholesterol());
      cholesterolValueInMgPerDl = reading.getCholesterol();
    }

    // Proceed to next stage, show reading.
    if (MathUtils.compareFloat(reading.getGlucose(), 0f) > 0) {
      // Glucose takes priority: a reading with both values positive is treated as glucose only,
      // and its cholesterol is never shown or saved.
      currentStage = Stage.GLUCOSE_WAITING_FOR_PROFILE_SELECTION;
      refreshViewOnReceivedGlucoseData();
    } else if (MathUtils.compareFloat(reading.getCholesterol(), 0f) > 0) {
      currentStage = Stage.CHOLESTEROL_COMPLETED;
      refreshViewOnReceivedCholesterolData();
    } else {
      // Example: glucose 0 and cholesterol 0 fall here, so the stage returns to waiting and the
      // ring is reset to empty.
      currentStage = Stage.WAITING_FOR_READING;
      // A reading with neither value is not kept, so the next one is accepted.
      latestReading = null;
      refreshViewOnReceivedBadData();
    }
    // The stage refresh runs after the data refresh so the help layout and button match the new
    // stage.
    refreshViewOnChangedStage();

    // Reset measurement status
    measurementStatusView.setText("");
    // Runs again after refreshViewOnChangedStage has already refreshed the basic screen, with the
    // status text now cleared.
    refreshBasicMeasurementScrollView();
  }


  /**
   * Must run before any refreshViewOnChangedStage, because it creates the two listeners that
   * method assigns to createMeasureButton.
   */
  private void initUIElement() {
    discardReadingConfirmationDialog =
        new AlertDialog.Builder(this)
            .setMessage(R.string.measurement_warning_discard_reading)
            .setPositiveButton(
                getString(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int p) {
                    // Ends without saving, whether or not hasUnsavedMeasurement is set.
                    finishWithResultCanceled();
                  }
                })
            .setNegativeButton(
                getString(R.string.button_cancel),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int p) {
                    // Not Implement
                  }
                })
            .create();

    // The status view's cancel button ends the activity as cancelled, the same as confirming the
    // discard dialog.
    this.connStatusView = (DeviceConnectivityStatusView) findViewById(R.id.connStatusView);
    this.connStatusView.setListener(new DeviceConnectivityStatusView.DeviceConnectivityStatusViewListener() {
      @Override
      public void onCancelButtonClickedListener(View cancelButton) {
        finishWithResultCanceled();
      }
    });

    this.basicMeasurementScrollView = (ScrollView) findViewById(R.id.basicMeasurementScrollView);

    this.measurementLayout = findViewById(R.id.measurementLayout);

    this.glucoseProfileSelectionScrollView = (ScrollView) findViewById(R.id.glucoseProfileSelectionScrollView);

    this.measureDateView = (TextView) findViewById(R.id.measureDateView);
    this.measureTimeView = (TextView) findViewById(R.id.measureTimeView);

    this.measurementStatusView = (TextView) findViewById(R.id.measurementStatusView);
    this.readingProgressCircle = (AnimatableCircularProgressBar) findViewById(R.id.readingProgressCircle);

    this.glucoseLabelView = (TextView) findViewById(R.id.glucoseLabelView);
    this.glucoseValueView = (TextView) findViewById(R.id.glucoseValueView);
    this.toggleGlucoseUnitButton = (Button) findViewById(R.id.toggleGlucoseUnitButton);

    this.cholesterolLabelView = (TextView) findViewById(R.id.cholesterolLabelView);
    this.cholesterolValueView = (TextView) findViewById(R.id.cholesterolValueView);
    this.toggleCholesterolUnitButton = (Button) findViewById(R.id.toggleCholesterolUnitButton);

    this.initialAidLayout = (ViewGroup) findViewById(R.id.initialHelpLayout);

    this.glucoseAidLayout = (ViewGroup) findViewById(R.id.glucoseHelpLayout);
    this.glucoseDetailView = (MeasureValueDetailView) findViewById(R.id.glucoseDetailView);
    this.glucoseProfileToggleButton = (ThemedToggleButton) findViewById(R.id.glucoseProfileToggleButton);
    this.glucoseReadingMeter = (ReadingMeter) findViewById(R.id.glucoseReadingMeter);

    this.cholesterolAidLayout = (ViewGroup) findViewById(R.id.cholesterolHelpLayout);
    this.cholesterolReadingMeter = (ReadingMeter) findViewById(R.id.cholesterolReadingMeter);

    this.createMeasureButton = (Button) findViewById(R.id.createMeasureButton);

    this.toggleGlucoseUnitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Both header buttons pass the shared current unit, so each click flips glucose and
        // cholesterol display together.
        toggleUnitAndRefresh(activeBloodSubConcentrationUnit);
      }
    });

    this.toggleCholesterolUnitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleUnitAndRefresh(activeBloodSubConcentrationUnit);
      }
    });

    // glucoseDetailView
    this.glucoseDetailView.setListener(new MeasureValueDetailView.MeasureValueViewListener() {
      @Override
      public void onToggleUnitButtonClicked(View view, MeasurementUnit unit) {
        // The detail view reports its own unit, and the toggle flips away from that unit rather
        // than from activeBloodSubConcentrationUnit.
        toggleUnitAndRefresh(unit);
      }
    });

    // Option index 0 is pre-meal and index 1 is post-meal; the click handler below relies on this
    // order.
    this.glucoseProfileToggleButton.setOptionList(new CharSequence[]{
        getString(R.string.blood_glucose_meter_measure_type_desc_glucose_pre_meal),
        getString(R.string.blood_glucose_meter_measure_type_desc_glucose_post_meal)});
    this.glucoseProfileToggleButton.clearSelection();
    this.glucoseProfileToggleButton.setButtonTextSize(getResources().getDimension(R.dimen.toggle_button_text_size_small));
    this.glucoseProfileToggleButton.setToggleButtonListener(new ThemedToggleButton.ToggleButtonListener() {
      @Override
      public void onButtonClicked(int position) {
        // Any position other than 1 is treated as pre-meal.
        if (position == 1) {
          glucoseInterpreter.setGlucoseProfile(BloodGlucose.GlucoseProfile.POST_MEAL);
        } else {
          // Assume PRE_MEAL ALWAYS.
          glucoseInterpreter.setGlucoseProfile(BloodGlucose.GlucoseProfile.PRE_MEAL);
        }
        // Picking a profile completes the glucose stage, which enables Save on the profile screen.
        currentStage = Stage.GLUCOSE_COMPLETED;
        refreshViewOnChangedStage();
      }
    });

    this.createMeasureListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Disabled before the save is posted, so repeated taps cannot queue a second request; only
        // onCreateFailed enables it again.
        createMeasureButton.setEnabled(false);
        handler.post(new Runnable() {
          @Override
          public void run() {
            addRemoteMeasure();
          }
        });
      }
    };

    this.advancedToGlucoseProfileSelectionListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Disabled here, but refreshViewOnChangedStage sets the label and enabled state again for
        // the new screen.
        createMeasureButton.setEnabled(false);
        currentVisibleScreen = VisibleScreen.GLUCOSE_PROFILE_SELECTION_SCREEN;
        refreshViewOnChangedStage();
      }
    };
  }

  /***********************************************************************
   * UX Orchestrate
   **********************************************************************/
  private void toggleUnitAndRefresh(MeasurementUnit currentUnit) {
    // toggle!
    switch (currentUnit) {
      // Any unit other than MMOL_PER_L, MG_PER_DL included, switches to MMOL_PER_L.
      case MMOL_PER_L:
        activeBloodSubConcentrationUnit = MeasurementUnit.MG_PER_DL;
        break;
      default:
        activeBloodSubConcentrationUnit = MeasurementUnit.MMOL_PER_L;
        break;
    }
    // Only the visible screen is redrawn; the hidden one is rebuilt when refreshViewOnChangedStage
    // next shows it.
    switch (currentVisibleScreen) {
      case GLUCOSE_PROFILE_SELECTION_SCREEN:
        refreshGlucoseProfileSelectionScrollView();
        break;
      default:
        refreshBasicMeasurementScrollView();
        break;
    }
  }

  /**
   * The ring is always green for glucose, because no profile is known yet to grade the value.
   */
  private void refreshViewOnReceivedGlucoseData() {
    // Progress bar.
    readingProgressCircle.setProgressColor(
        getResources().getColor(R.color.device_reading_cpb_stroke_foreground_green));

    // Assume measurement is completed.
    // reading progress circle -> filled 100%
    readingProgressCircle.stopAnimation();
    // Reset to 0 before animating, so the ring always fills from empty even if a previous
    // animation had stopped partway.
    readingProgressCircle.setProgress(0);
    readingProgressCircle.animateProgressTo(1, MEASURE_COMPLETION_ANIMATION_DURATION_MILLISECOND);
  }

  /**
   * The ring colour grades the cholesterol value against the active profile's age and sex in the
   * current display unit.
   */
  private void refreshViewOnReceivedCholesterolData() {
    float valueInCurrentUnit = getReadingByUnit(MeasurementType.CHOLESTEROL,
        activeBloodSubConcentrationUnit);

    // Progress bar.
    readingProgressCircle.setProgressColor(
        getResources().getColor(cholesterolInterpreter.getMeasureValueProgressBarColorId(
            getActiveUserProfile().getAge(),
            getActiveUserProfile().isMale(),
            activeBloodSubConcentrationUnit,
            valueInCurrentUnit)));

    // Assume measurement is completed.
    // reading progress circle -> filled 100%
    readingProgressCircle.stopAnimation();
    readingProgressCircle.setProgress(0);
    readingProgressCircle.animateProgressTo(1, MEASURE_COMPLETION_ANIMATION_DURATION_MILLISECOND);
  }

  /**
   * Empties the ring without animation and without changing its colour.
   */
  private void refreshViewOnReceivedBadData() {
    readingProgressCircle.setProgress(0);
  }

  /**
   * Resets every stage-dependent view to hidden and the button to a disabled Next step, then turns
   * back on only what the current screen and stage need.
   */
  private void refreshViewOnChangedStage() {
    this.basicMeasurementScrollView.setVisibility(View.GONE);
    this.glucoseProfileSelectionScrollView.setVisibility(View.GONE);

    this.glucoseReadingMeter.setVisibility(View.GONE);

    this.initialAidLayout.setVisibility(View.GONE);
    this.glucoseAidLayout.setVisibility(View.GONE);
    this.cholesterolAidLayout.setVisibility(View.GONE);

    this.createMeasureButton.setText(R.string.button_next_step);
    this.createMeasureButton.setEnabled(false);

    // Choose Screen
    switch (currentVisibleScreen) {
      case GLUCOSE_PROFILE_SELECTION_SCREEN:
        this.glucoseProfileSelectionScrollView.setVisibility(View.VISIBLE);
        this.refreshGlucoseProfileSelectionScrollView();
        break;
      default:
        this.basicMeasurementScrollView.setVisibility(View.VISIBLE);
        this.refreshBasicMeasurementScrollView();
        break;
    }

    // Choose Aid
    switch (currentStage) {
      case CHOLESTEROL_COMPLETED:
        this.cholesterolAidLayout.setVisibility(View.VISIBLE);

        this.createMeasureButton.setText(R.string.button_save);
        this.createMeasureButton.setEnabled(true);
        this.createMeasureButton.setOnClickListener(this.createMeasureListener);
        break;
      // On the profile screen the button reads Save but stays disabled from the reset above until
      // a profile is picked.
      case GLUCOSE_WAITING_FOR_PROFILE_SELECTION:
        switch (currentVisibleScreen) {
          case GLUCOSE_PROFILE_SELECTION_SCREEN:
            this.refreshGlucoseProfileSelectionScrollView();

            this.createMeasureButton.setText(R.string.button_save);
            break;
          default:
            this.glucoseAidLayout.setVisibility(View.VISIBLE);

            this.createMeasureButton.setText(R.string.button_next_step);
            this.createMeasureButton.setEnabled(true);
            this.createMeasureButton.setOnClickListener(this.advancedToGlucoseProfileSelectionListener);
            break;
        }
        break;
      // The reading meter is shown only on the profile screen once a profile exists, because its
      // ranges depend on that profile.
      case GLUCOSE_COMPLETED:
        switch (currentVisibleScreen) {
          case GLUCOSE_PROFILE_SELECTION_SCREEN:
            this.glucoseReadingMeter.setVisibility(View.VISIBLE);

            this.createMeasureButton.setText(R.string.button_save);
            this.createMeasureButton.setEnabled(true);
            this.createMeasureButton.setOnClickListener(this.createMeasureListener);
            break;
          default:
            this.glucoseAidLayout.setVisibility(View.VISIBLE);

            this.createMeasureButton.setText(R.string.button_next_step);
            this.createMeasureButton.setEnabled(true);
            this.createMeasureButton.setOnClickListener(this.advancedToGlucoseProfileSelectionListener);
            break;
        }
        break;
      // While waiting for a reading, only the initial help shows and the button stays a disabled
      // Next step.
      default:
        initialAidLayout.setVisibility(View.VISIBLE);
        break;
    }
  }

  /**
   * Returns the stored value for the pair; any unit other than MMOL_PER_L gives mg/dL, and any
   * other measurement type gives 0.
   */
  private float getReadingByUnit(MeasurementType measurementType, MeasurementUnit unit) {
    float value = 0;
    switch (measurementType) {
      case GLUCOSE:
        switch (unit) {
          case MMOL_PER_L:
            value = glucoseValueInMmolPerL;
            break;
          default:
            value = glucoseValueInMgPerDl;
            break;
        }
        break;
      case CHOLESTEROL:
        switch (unit) {
          case MMOL_PER_L:
            value = cholesterolValueInMmolPerL;
            break;
          default:
            value = cholesterolValueInMgPerDl;
            break;
        }
        break;
    }
    return value;
  }

  /**
   * Placeholders are set first and overwritten only when a reading with a creation time exists.
   */
  private void refreshBasicMeasurementScrollView() {

    // Time and Date
    measureDateView.setText(R.string.placeholder_wildcard);
    measureTimeView.setText(R.string.placeholder_wildcard);
    AbstractMetricFormatter bloodSubConcentrationFormatter;
    // Any unit other than MMOL_PER_L uses the mg/dL formatter.
    switch (activeBloodSubConcentrationUnit) {
      case MMOL_PER_L:
        bloodSubConcentrationFormatter = bloodSubConcentrationFormatterInMmolPerL;
        break;
      default:
        // mg/dL fallback
        bloodSubConcentrationFormatter = bloodSubConcentrationFormatterInMgPerDl;
        break;
    }

    // Both unit buttons show the active formatter's output for an empty value, so their text
    // follows the shared unit.
    toggleGlucoseUnitButton.setText(bloodSubConcentrationFormatter.format(""));
    toggleCholesterolUnitButton.setText(bloodSubConcentrationFormatter.format(""));

    // With no reading, both values show placeholders and grey labels.
    if (latestReading != null) {
      if (latestReading.getCreatedAt() != null) {
        measureDateView.setText(FormattingUtil.getInstance().formatDate(latestReading.getCreatedAt()));
        measureTimeView.setText(FormattingUtil.getInstance().formatTime(latestReading.getCreatedAt()));
      }

      // Glucose
      if (currentStage.equals(Stage.GLUCOSE_WAITING_FOR_PROFILE_SELECTION) ||
          currentStage.equals(Stage.GLUCOSE_COMPLETED)) {
        // Glucose is shown in green, with no range colour, because the profile that sets its
        // ranges is picked on the next screen.
        float valueInCurrentUnit = getReadingByUnit(MeasurementType.GLUCOSE,
            activeBloodSubConcentrationUnit);

        glucoseLabelView.setTextColor(Color.BLACK);
        glucoseValueView.setTextColor(getResources().getColor(R.color.text_themed_green));
        glucoseValueView.setText(getString(glucoseInterpreter.getRawMetricValueFormatStringResId(), valueInCurrentUnit));
      } else {
        glucoseLabelView.setTextColor(getResources().getColor(R.color.text_themed_gray));
        glucoseValueView.setTextColor(getResources().getColor(R.color.text_themed_gray));
        glucoseValueView.setText(R.string.placeholder_wildcard);
      }

      // Cholesterol
      if (currentStage.equals(Stage.CHOLESTEROL_COMPLETED)) {
        // Cholesterol text colour and meter ranges depend on the active profile's age and sex and
        // on the display unit, so they are recomputed on every refresh.
        float valueInCurrentUnit = getReadingByUnit(MeasurementType.CHOLESTEROL,
            activeBloodSubConcentrationUnit);

        cholesterolLabelView.setTextColor(Color.BLACK);
        cholesterolValueView.setTextColor(getResources().getColor(cholesterolInterpreter.getMeasureValueColorResourceId(
            getActiveUserProfile().getAge(),
            getActiveUserProfile().isMale(),
            activeBloodSubConcentrationUnit,
            valueInCurrentUnit)));
        cholesterolValueView.setText(getString(cholesterolInterpreter.getRawMetricValueFormatStringResId(), valueInCurrentUnit));

        cholesterolReadingMeter.setMeterParam(cholesterolInterpreter.getMeterParam(
            getResources(),
            getActiveUserProfile().getAge(),
            getActiveUserProfile().isMale(),
            activeBloodSubConcentrationUnit));
        cholesterolReadingMeter.setPointerLevel(valueInCurrentUnit);
      } else {
        cholesterolLabelView.setTextColor(getResources().getColor(R.color.text_themed_gray));
        cholesterolValueView.setTextColor(getResources().getColor(R.color.text_themed_gray));
        cholesterolValueView.setText(R.string.placeholder_wildcard);
      }
    } else {
      // Unlike the branch above, the value colours are left unchanged here.
      glucoseLabelView.setTextColor(getResources().getColor(R.color.text_themed_gray));
      glucoseValueView.setText(R.string.placeholder_wildcard);
      cholesterolLabelView.setTextColor(getResources().getColor(R.color.text_themed_gray));
      cholesterolValueView.setText(R.string.placeholder_wildcard);
    }
  }

  /**
   * Dereferences latestReading, so it may only run after a reading has been accepted; the
   * Next-step button is enabled only in stages that have one.
   */
  private void refreshGlucoseProfileSelectionScrollView() {
    float valueInCurrentUnit = getReadingByUnit(MeasurementType.GLUCOSE,
        activeBloodSubConcentrationUnit);

    dummyMeasureRecord.setUserProfile(getActiveUserProfile());
    dummyMeasureRecord.setCreatedAt(latestReading.getCreatedAt());

    dummyMeasureValueRecord.setRawValue(valueInCurrentUnit);
    // The unit is stored as the enum ordinal, so reordering MeasurementUnit changes which unit
    // this id maps to.
    dummyMeasureValueRecord.setMeasureUnitId(activeBloodSubConcentrationUnit.ordinal());

    glucoseDetailView.fillData(
        glucoseInterpreter, dummyMeasureRecord, dummyMeasureValueRecord);
    glucoseReadingMeter.setMeterParam(glucoseInterpreter.getMeterParam(
        getResources(),
        getActiveUserProfile().getAge(),
        getActiveUserProfile().isMale(),
        activeBloodSubConcentrationUnit
    ));
    glucoseReadingMeter.setPointerLevel(valueInCurrentUnit);
  }

  /**
   * Builds one measure entry from latestReading and posts it; on success the activity closes with
   * RESULT_OK.
   */
  private void addRemoteMeasure() {
    // Returns without sending unless a reading exists and the stage is a completed one; the
    // glucose stage that still waits for a profile does not qualify.
    if (latestReading == null || !(currentStage.equals(Stage.GLUCOSE_COMPLETED) || currentStage.equals(Stage.CHOLESTEROL_COMPLETED))) {
      return;
    }

    // Prepare values of the measure
    AuthenticatedUser user = AuthenticatedUser.getInstance();
    // The request is addressed with the signed-in user's id, token and default profile id.
    MeasureCreateRequest request = new MeasureCreateRequest(
        user.getUserId(), user.getUserToken(), user.getDefaultProfileId());

    MeasureCreateRequest.ApiMeasure apiMeasure =
        new MeasureCreateRequest.ApiMeasure(
            latestReading.getCreatedAt(),
        MeasurementType.BLOOD_GLUCOSE_METER.toString());
    apiMeasure.setDeviceManufacturer(latestReading.getDeviceManufacturer());
    apiMeasure.setDeviceName(latestReading.getDeviceName());
    apiMeasure.setDeviceAddress(latestReading.getDeviceAddress());
    apiMeasure.setGoogleFitDeviceType(0);

    MeasureCreateRequest.ApiMeasureSet apiMeasureSet;
    MeasureCreateRequest.ApiMeasureValue apiMeasureValue;

    if (currentStage.equals(Stage.GLUCOSE_COMPLETED)) {
      apiMeasureSet = new MeasureCreateRequest.ApiMeasureSet(MeasurementType.GLUCOSE.toString());
      // Both units are sent with five decimals in Locale.US, so the decimal point is always a dot;
      // for example 5.5 becomes "5.50000".
      apiMeasureValue = new MeasureCreateRequest.ApiMeasureValue(
          MeasurementUnit.MG_PER_DL.toString(),
          String.format(Locale.US, "%.5f", glucoseValueInMgPerDl));
      apiMeasureSet.addMeasureValue(apiMeasureValue);
      apiMeasureValue = new MeasureCreateRequest.ApiMeasureValue(
          MeasurementUnit.MMOL_PER_L.toString(),
          String.format(Locale.US, "%.5f", glucoseValueInMmolPerL));
      apiMeasureSet.addMeasureValue(apiMeasureValue);
      apiMeasure.addMeasureSet(apiMeasureSet);

      // The profile is sent as an ENUM value: 2 for post-meal and 1 for any other profile.
      apiMeasureSet = new MeasureCreateRequest.ApiMeasureSet(MeasurementType.GLUCOSE_PROFILE.toString());
      if (BloodGlucose.GlucoseProfile.POST_MEAL.equals(glucoseInterpreter.getGlucoseProfile())) {
        apiMeasureValue = new MeasureCreateRequest.ApiMeasureValue(
            MeasurementUnit.ENUM.toString(),
            String.valueOf(2));
      } else {
        apiMeasureValue = new MeasureCreateRequest.ApiMeasureValue(
            MeasurementUnit.ENUM.toString(),
            String.valueOf(1));
      }
      apiMeasureSet.addMeasureValue(apiMeasureValue);
      apiMeasure.addMeasureSet(apiMeasureSet);
    } else if (currentStage.equals(Stage.CHOLESTEROL_COMPLETED)) {
      apiMeasureSet = new MeasureCreateRequest.ApiMeasureSet(MeasurementType.CHOLESTEROL.toString());
      apiMeasureValue = new MeasureCreateRequest.ApiMeasureValue(
          MeasurementUnit.MG_PER_DL.toString(),
          String.format(Locale.US, "%.5f", cholesterolValueInMgPerDl));
      apiMeasureSet.addMeasureValue(apiMeasureValue);
      apiMeasureValue = new MeasureCreateRequest.ApiMeasureValue(
          MeasurementUnit.MMOL_PER_L.toString(),
          String.format(Locale.US, "%.5f", cholesterolValueInMmolPerL));
      apiMeasureSet.addMeasureValue(apiMeasureValue);
      apiMeasure.addMeasureSet(apiMeasureSet);
    }
    request.addEntry(apiMeasure);

    // The listener is attached only when the executor is first created, so a retry after failure
    // reuses both.
    if (createMeasureTaskExecutor == null) {
      createMeasureTaskExecutor = new CreateMeasureTaskExecutor(
          this, this.getActionBarTitle(), this.getGoogleApiClient());
      createMeasureTaskExecutor.setTaskExecutorListener(new CreateMeasureTaskExecutor.TaskExecutorListener() {
        @Override
        public void onCreateSucceeded() {
          // Cleared before finish so the result reflects a stored measurement.
          hasUnsavedMeasurement = false;
          setResult(RESULT_OK);
          finish();
        }

        @Override
        public void onCreateFailed() {
          // Re-enables the button so the user can retry the same request.
          createMeasureButton.setEnabled(true);
        }
      });
    }

    //store the measurement data on server
    createMeasureTaskExecutor.execute(request);

  }

  /***********************************************************************
   * INTERNAL CONSTANT
   **********************************************************************/
  private enum VisibleScreen {
    /**
     * Which of the two scroll views is shown; it is independent of the stage.
     */
    BASIC_MEASUREMENT_SCREEN,
    GLUCOSE_PROFILE_SELECTION_SCREEN
  }

  /**
   * Progress of the single measurement; its order is not used, only the names are compared.
   */
  private enum Stage {
    WAITING_FOR_READING,
    GLUCOSE_WAITING_FOR_PROFILE_SELECTION,
    GLUCOSE_COMPLETED,
    CHOLESTEROL_COMPLETED,
  }

  /***********************************************************************
   * Listener
   **********************************************************************/
  private View.OnClickListener advancedToGlucoseProfileSelectionListener;
  /**
   * Both listeners are created in initUIElement and handed to createMeasureButton by
   * refreshViewOnChangedStage, depending on the stage.
   */
  private View.OnClickListener createMeasureListener;
}
