/*
 * Lets the user pick which measurement history to view from a list of rows and returns the choice
 * to the calling activity. initUIElement inflates the layout and finds one row for all history and
 * one row per device kind. It gives each row a click listener that calls
 * onHistoryMeasureTypeSelected with a fixed type. That method puts the type in a result intent
 * under the package-prefixed extra key, sets RESULT_OK and finishes, so each tap ends the screen
 * with exactly one answer.
 */
package hk.com.cynerex.android.projects.andesfit.activity.history;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.BaseSessionRequiredInnerActivity;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.ui.ActionBarHelper;
import hk.com.cynerex.android.projects.andesfit.view.row.SimpleSettingRow;

public class MeasurementSourceSelectionActivity extends BaseSessionRequiredInnerActivity {

    public static final String TAG = "MeasurementSourceSelectionActivity";

    /**
     * This key is public because the caller reads the result with it. Like the other keys here it
     * is only a suffix, and the reader must prepend the app package name to match.
     */
    public static final String EXTRA_SELECTED_HISTORY_MEASURE_TYPE = "." + TAG + ".majorMeasurementType";

    private SimpleSettingRow allHistoryRow;
    private SimpleSettingRow deviceBloodGlucoseMeterRow;
    private SimpleSettingRow deviceBloodPressureMeterRow;
    private SimpleSettingRow deviceMeasuringTapeRow;
    private SimpleSettingRow deviceOximeterRow;
    private SimpleSettingRow deviceThermometerRow;
    private SimpleSettingRow deviceToothbrushRow;
    private SimpleSettingRow deviceWeighingScaleRow;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        super.setTitle(R.string.actionbar_title_measurement_history_select_source);
        super.getActionBarHelper().setActionIcon(ActionBarHelper.VisibleActionBarIcon.BACK_ICON);

        initUIElement();
    }

    /**
     * findViewById works only after setContentView, so the layout is set first. Each cast assumes
     * the layout declares that id as a SimpleSettingRow; otherwise a ClassCastException is thrown.
     */
    private void initUIElement() {
        setContentView(R.layout.activity_measurement_source_selection);

        allHistoryRow = (SimpleSettingRow) findViewById(R.id.allHistoryRow);
        deviceBloodGlucoseMeterRow = (SimpleSettingRow) findViewById(R.id.deviceBloodGlucoseMeterRow);
        deviceBloodPressureMeterRow = (SimpleSettingRow) findViewById(R.id.deviceBloodPressureMeterRow);
        deviceMeasuringTapeRow = (SimpleSettingRow) findViewById(R.id.deviceMeasuringTapeRow);
        deviceOximeterRow = (SimpleSettingRow) findViewById(R.id.deviceOximeterRow);
        deviceThermometerRow = (SimpleSettingRow) findViewById(R.id.deviceThermometerRow);
        deviceToothbrushRow = (SimpleSettingRow) findViewById(R.id.deviceToothbrushRow);
        deviceWeighingScaleRow = (SimpleSettingRow) findViewById(R.id.deviceWeighingScaleRow);

        // The all-history row passes null, so RESULT_OK with a null type stands for all history.
        // This differs from backing out, which leaves the default RESULT_CANCELED.
        allHistoryRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHistoryMeasureTypeSelected(null);
            }
        });

        deviceBloodGlucoseMeterRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHistoryMeasureTypeSelected(MeasurementType.BLOOD_GLUCOSE_METER);
            }
        });

        deviceBloodPressureMeterRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHistoryMeasureTypeSelected(MeasurementType.BLOOD_PRESSURE);
            }
        });

        deviceMeasuringTapeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHistoryMeasureTypeSelected(MeasurementType.MEASURE_TAPE);
            }
        });

        deviceOximeterRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHistoryMeasureTypeSelected(MeasurementType.OXIMETER);
            }
        });

        deviceThermometerRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHistoryMeasureTypeSelected(MeasurementType.TEMPERATURE);
            }
        });

        deviceToothbrushRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHistoryMeasureTypeSelected(MeasurementType.TOOTH_BRUSHING);
            }
        });

        deviceWeighingScaleRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHistoryMeasureTypeSelected(MeasurementType.SCALE);
            }
        });

    }

    /**
     * A null type still sets the key in the result intent. setResult is called before finish so
     * that the result is delivered to the caller when the activity closes.
     */
    private void onHistoryMeasureTypeSelected(MeasurementType type) {
        String PREFIX = MainApplication.getAppPackageName();

        Intent returnBundle = new Intent();
        returnBundle.putExtra(PREFIX + EXTRA_SELECTED_HISTORY_MEASURE_TYPE, type);
        setResult(Activity.RESULT_OK, returnBundle);
        finish();
    }
}
