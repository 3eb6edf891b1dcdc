/*
 * Presents a fixed list of seven device rows and hands the tapped one back to the activity that
 * started it. Each row's click handler passes one MeasurementType to onDeviceChosen, which packs
 * it into a result Intent under EXTRA_SELECTED_MEASUREMENT_TYPE and closes the screen. The caller
 * must therefore start this activity for a result and read that key in onActivityResult.
 */
package hk.com.cynerex.android.projects.andesfit.activity.manualMeasurement;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.BaseSessionRequiredInnerActivity;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.ui.ActionBarHelper;
import hk.com.cynerex.android.projects.andesfit.view.row.SimpleSettingRow;

public class DeviceSelectionActivity extends BaseSessionRequiredInnerActivity {

    /**
     * Also forms part of the result extra key below, so renaming it changes the key the caller
     * reads through that constant.
     */
    public static final String TAG = "DeviceSelectionActivity";

    // Returned Extra Field
    public static final String EXTRA_SELECTED_MEASUREMENT_TYPE          = "." + DeviceSelectionActivity.TAG + ".selectedMeasurementType";

    /**
     * Filled in initUIElement and used only to attach the click handlers there.
     */
    private SimpleSettingRow deviceBloodGlucoseMeterRow;
    private SimpleSettingRow deviceBloodPressureMeterRow;
    private SimpleSettingRow deviceMeasuringTapeRow;
    private SimpleSettingRow deviceOximeterRow;
    private SimpleSettingRow deviceThermometerRow;
    private SimpleSettingRow deviceToothbrushRow;
    private SimpleSettingRow deviceWeighingScaleRow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setTitle(R.string.actionbar_title_manual_measurement_select_device);
        super.getActionBarHelper()
                .setActionIcon(ActionBarHelper.VisibleActionBarIcon.BACK_ICON);

        initUIElement();
    }

    /**
     * The layout must be set before the lookups. Each cast assumes the layout declares these ids
     * as SimpleSettingRow views; a missing id would leave a null row and fail at
     * setOnClickListener.
     */
    private void initUIElement() {
        setContentView(R.layout.activity_device_selection);

        deviceBloodGlucoseMeterRow  = (SimpleSettingRow) findViewById(R.id.deviceBloodGlucoseMeterRow);
        deviceBloodPressureMeterRow = (SimpleSettingRow) findViewById(R.id.deviceBloodPressureMeterRow);
        deviceMeasuringTapeRow      = (SimpleSettingRow) findViewById(R.id.deviceMeasuringTapeRow);
        deviceOximeterRow           = (SimpleSettingRow) findViewById(R.id.deviceOximeterRow);
        deviceThermometerRow        = (SimpleSettingRow) findViewById(R.id.deviceThermometerRow);
        deviceToothbrushRow         = (SimpleSettingRow) findViewById(R.id.deviceToothbrushRow);
        deviceWeighingScaleRow      = (SimpleSettingRow) findViewById(R.id.deviceWeighingScaleRow);

        // Each row sends exactly one type, and the row and enum names differ in places: the
        // thermometer row sends TEMPERATURE and the weighing scale row sends SCALE. Keep this
        // mapping in step with the caller's handling of the returned type.
        deviceBloodGlucoseMeterRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeviceChosen(MeasurementType.BLOOD_GLUCOSE_METER);
            }
        });

        deviceBloodPressureMeterRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeviceChosen(MeasurementType.BLOOD_PRESSURE);
            }
        });

        deviceMeasuringTapeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeviceChosen(MeasurementType.MEASURE_TAPE);
            }
        });

        deviceOximeterRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeviceChosen(MeasurementType.OXIMETER);
            }
        });

        deviceThermometerRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeviceChosen(MeasurementType.TEMPERATURE);
            }
        });

        deviceToothbrushRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeviceChosen(MeasurementType.TOOTH_BRUSHING);
            }
        });

        deviceWeighingScaleRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeviceChosen(MeasurementType.SCALE);
            }
        });
    }

    /**
     * The extra key is used without the app package prefix that the caller adds to its own keys,
     * so the reader must use this constant as is. Leaving by the back button sets no result, which
     * Android reports as RESULT_CANCELED.
     */
    private void onDeviceChosen(MeasurementType measurementType) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_SELECTED_MEASUREMENT_TYPE, measurementType);

        DeviceSelectionActivity.this.setResult(RESULT_OK, intent);
        DeviceSelectionActivity.this.finish();
    }
}
