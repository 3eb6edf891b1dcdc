/*
 * Shows a chart of the default profile's blood-pressure history: systolic and diastolic mmHg
 * readings on the main y scale and pulse per minute on a second scale. onCreate runs initUIElement
 * first, because it assigns the graph view that everything after it uses. fetchDataAndRefreshView
 * then loads the measurements and turns each one into up to three day-aligned points. It sizes
 * both y scales from the largest readings and builds a line series and a tappable point series for
 * each reading. The point arrays and the two maxima are fields shared with refreshGraphView, which
 * reapplies them; a tap shows one point's value and posts that refresh through the Handler.
 */
package hk.com.cynerex.android.projects.andesfit.activity.bloodPressureMeter;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.OnDataPointTapListener;
import com.jjoe64.graphview.series.Series;

import hk.com.cynerex.android.projects.andesfit.GraphConstant;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.BaseGraphActivity;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureSetDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureValueDao;
import hk.com.cynerex.android.projects.andesfit.db.model.Measure;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureSet;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureValue;
import hk.com.cynerex.android.projects.andesfit.graph.CustomGraphView;
import hk.com.cynerex.android.projects.andesfit.graph.GraphUtils;
import hk.com.cynerex.android.projects.andesfit.graph.series.MeasurePointsGraphSeries;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BloodPressureMeterMeasureHistoryGraphActivity extends BaseGraphActivity {
    private static final String TAG = BloodPressureMeterMeasureHistoryGraphActivity.class.getSimpleName();

    private ThemedAlertDialog helpDialog;

    private ImageButton helpButton;

    private Button confirmButton;

    private CustomGraphView measureHistoryGraphView;

    private LineGraphSeries<DataPoint> systolicLineSeries;

    private MeasurePointsGraphSeries<DataPoint> systolicPointSeries;

    /**
     * Kept as a field so refreshGraphView can reset the line series and the point series from the
     * same array.
     */
    private DataPoint[] systolicPoints;

    /**
     * Upper bound of the main y scale: the largest systolic or diastolic raw value, then replaced
     * by the result of evaluateGraphGreatestY.
     */
    private float maxFirstScaleY = 0;

    private LineGraphSeries<DataPoint> diastolicLineSeries;

    private MeasurePointsGraphSeries<DataPoint> diastolicPointSeries;

    private DataPoint[] diastolicPoints;

    private LineGraphSeries<DataPoint> pulseRateLineSeries;

    private MeasurePointsGraphSeries<DataPoint> pulseRatePointSeries;

    private DataPoint[] pulseRatePoints;

    /**
     * Upper bound of the pulse scale, derived the same way as maxFirstScaleY but from pulse values
     * only.
     */
    private float maxSecondScaleY = 0;

    /**
     * Created without a Looper argument, so it binds to the thread that builds the activity;
     * posted refreshes run there after the tap callback has returned.
     */
    private Handler refreshGraphHandler = new Handler();

    private Runnable refreshGraphRunnable = new Runnable() {
        @Override
        public void run() {
            refreshGraphView();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUIElement();

        fetchDataAndRefreshView();
    }

    private void fetchDataAndRefreshView() {
        GraphUtils.initGraphTheme(measureHistoryGraphView);

        // The second scale carries pulse. Manual y bounds make the viewport keep the min and max
        // set in refreshGraphView instead of fitting them to the data.
        measureHistoryGraphView.setShowSecondScale(true);
        measureHistoryGraphView.getViewport().setYAxisBoundsManual(true);
        measureHistoryGraphView.getViewport().setScalable(true);
        measureHistoryGraphView.getViewport().setScrollable(true);


        // The last element of this list supplies the right edge of the x window further down.
        List<Measure> measurementList = MeasureDao.getInstance().getMeasurementsForChart(AuthenticatedUser.getInstance().getDefaultProfileId(),
                MeasurementType.BLOOD_PRESSURE.ordinal());
        List<DataPoint> systolicList = new ArrayList<>();
        List<DataPoint> diastolicList = new ArrayList<>();
        List<DataPoint> pulseList = new ArrayList<>();

        // Resetting here means a repeated fetch never keeps a maximum from earlier data.
        maxFirstScaleY = 0;
        maxSecondScaleY = 0;

        int size = measurementList.size();
        for (int i = 0; i < size; i++) {
            Measure measure = measurementList.get(i);

            // X Axis
            Date xAxisItem = measure.getCreatedAt();
            // The created-at Date is truncated in place, so every point of one measurement shares
            // the same midnight x value and the Measure's own timestamp is altered; milliseconds
            // are cleared too, so the points of one day stay in ascending order.
            xAxisItem.setHours(0);
            xAxisItem.setMinutes(0);
            xAxisItem.setSeconds(0);
            xAxisItem.setTime(xAxisItem.getTime() / 1000 * 1000);

            // 第一軸 Systolic
            MeasureSet systolicMeasureSet = MeasureSetDao.getInstance().getByMeasureIdAndMeasureSubTypeId(measure.getId(), MeasurementType.SYS.ordinal());

            // A missing set or value for one sub-type drops only that series' point for this
            // measurement, so the three lists can end up with different lengths.
            if (systolicMeasureSet != null) {
                MeasureValue systolicValue = MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(systolicMeasureSet.getId(),
                        MeasurementUnit.MMHG.ordinal());
                if (systolicValue != null) {
                    // A DataPoint built from a Date uses its millisecond time as x, so the value
                    // lands on the day's midnight.
                    systolicList.add(new DataPoint(xAxisItem, Double.valueOf(systolicValue.getRawValue())));

                    // Systolic and diastolic share one maximum because both are drawn against the
                    // main scale.
                    if (maxFirstScaleY < systolicValue.getRawValue()) {
                        maxFirstScaleY = systolicValue.getRawValue();
                    }
                }
            }

            // 第一軸 Diastolic
            MeasureSet diastolicMeasureSet = MeasureSetDao.getInstance().getByMeasureIdAndMeasureSubTypeId(measure.getId(),
                    MeasurementType.DIA.ordinal());
            if (diastolicMeasureSet != null) {
                MeasureValue diastolicValue = MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(diastolicMeasureSet.getId(),
                        MeasurementUnit.MMHG.ordinal());
                if (diastolicValue != null) {
                    diastolicList.add(new DataPoint(xAxisItem, Double.valueOf(diastolicValue.getRawValue())));

                    if (maxFirstScaleY < diastolicValue.getRawValue()) {
                        maxFirstScaleY = diastolicValue.getRawValue();
                    }
                }
            }

            // 第二軸 Pulse
            MeasureSet pulseMeasureSet = MeasureSetDao.getInstance().getByMeasureIdAndMeasureSubTypeId(measure.getId(),
                    MeasurementType.PULSE_BLOOD.ordinal());
            if (pulseMeasureSet != null) {
                MeasureValue pulseValue = MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(pulseMeasureSet.getId(),
                        MeasurementUnit.PER_MINUTE.ordinal());
                if (pulseValue != null) {
                    pulseList.add(new DataPoint(xAxisItem, Double.valueOf(pulseValue.getRawValue())));

                    if (maxSecondScaleY < pulseValue.getRawValue()) {
                        maxSecondScaleY = pulseValue.getRawValue();
                    }
                }
            }
        }

        // Get Greatest Y
        maxFirstScaleY = GraphConstant.evaluateGraphGreatestY(maxFirstScaleY);
        maxSecondScaleY = GraphConstant.evaluateGraphGreatestY(maxSecondScaleY);

        systolicPoints = GraphUtils.makeDataPointArray(systolicList);
        diastolicPoints = GraphUtils.makeDataPointArray(diastolicList);
        pulseRatePoints = GraphUtils.makeDataPointArray(pulseList);


        Date lastDate;
        // With no measurements the window falls back to the current day.
        if (measurementList.size() > 0) {
            lastDate = measurementList.get(measurementList.size() - 1).getCreatedAt();
        } else {
            lastDate = null;
        }

        // X Axis
        if (lastDate == null) {
            lastDate = new Date();
        }
        // The reference day is moved to the start of the day before the window is built from it.
        lastDate.setHours(0);
        lastDate.setMinutes(0);
        lastDate.setSeconds(0);

        Calendar cal = Calendar.getInstance();
        cal.setTime(lastDate);
        // The window runs from seven days before the last day to one day after it. For example, if
        // the last reading is on day D, minX is D−7 and maxX is D+1, an eight-day span whose nine
        // day boundaries match the nine horizontal labels set below.
        cal.add(Calendar.DATE, 1);
        measureHistoryGraphView.getViewport().setMaxX(cal.getTimeInMillis());

        // The Calendar is reset to lastDate before the subtraction, so the seven days count back
        // from the last day rather than from maxX.
        cal.setTime(lastDate);
        cal.add(Calendar.DATE, -7);
        measureHistoryGraphView.getViewport().setMinX(cal.getTimeInMillis());

        measureHistoryGraphView.getViewport().setXAxisBoundsManual(true);
        measureHistoryGraphView.getGridLabelRenderer().setNumHorizontalLabels(9);

        // Line series get their data now; the point series are filled only by the refreshGraphView
        // call at the end.
        systolicLineSeries = GraphUtils.makeLineGraphSeries(getResources(), R.color.graph_series_orange);
        systolicLineSeries.resetData(systolicPoints);

        diastolicLineSeries = GraphUtils.makeLineGraphSeries(getResources(), R.color.graph_series_yellow);
        diastolicLineSeries.resetData(diastolicPoints);

        pulseRateLineSeries = GraphUtils.makeLineGraphSeries(getResources(), R.color.graph_series_lime);
        pulseRateLineSeries.resetData(pulseRatePoints);

        systolicPointSeries = GraphUtils.makeMeasurePointsGraphSeries(getResources());
        // Hiding every label before showing the tapped one leaves at most one visible value in
        // this series; labels in the other two point series stay as they were.
        systolicPointSeries.setOnDataPointTapListener(new OnDataPointTapListener() {
            @Override
            public void onTap(Series series, DataPointInterface dataPoint) {
                systolicPointSeries.hideAllPointValue();
                systolicPointSeries.setPointValueVisible(dataPoint);

                refreshGraphHandler.post(refreshGraphRunnable);
            }
        });

        diastolicPointSeries = GraphUtils.makeMeasurePointsGraphSeries(getResources());
        diastolicPointSeries.setOnDataPointTapListener(new OnDataPointTapListener() {
            @Override
            public void onTap(Series series, DataPointInterface dataPoint) {
                diastolicPointSeries.hideAllPointValue();
                diastolicPointSeries.setPointValueVisible(dataPoint);

                refreshGraphHandler.post(refreshGraphRunnable);
            }
        });

        pulseRatePointSeries = GraphUtils.makeMeasurePointsGraphSeries(getResources());
        pulseRatePointSeries.setOnDataPointTapListener(new OnDataPointTapListener() {
            @Override
            public void onTap(Series series, DataPointInterface dataPoint) {
                pulseRatePointSeries.hideAllPointValue();
                pulseRatePointSeries.setPointValueVisible(dataPoint);

                refreshGraphHandler.post(refreshGraphRunnable);
            }
        });

        // The systolic and diastolic series go on the main scale, and the pulse series on the
        // second scale, so each is drawn against its own maximum.
        measureHistoryGraphView.addSeries(systolicLineSeries);
        measureHistoryGraphView.addSeries(systolicPointSeries);
        measureHistoryGraphView.addSeries(diastolicLineSeries);
        measureHistoryGraphView.addSeries(diastolicPointSeries);
        measureHistoryGraphView.getSecondScale().addSeries(pulseRateLineSeries);
        measureHistoryGraphView.getSecondScale().addSeries(pulseRatePointSeries);

        // This first refresh applies the y bounds and fills the point series for the first time.
        refreshGraphView();
    }

    private void initUIElement() {
        setContentView(R.layout.activity_blood_pressure_meter_measure_history_graph);

        // Help Dialog
        helpDialog = new ThemedAlertDialog(this);
        helpDialog.setTitle(R.string.blood_pressure_meter_help_dialog_title);
        helpDialog.setMessage(getString(R.string.blood_pressure_meter_help_dialog_content));

        // The listener does nothing; pressing OK only closes the dialog, since that is what an
        // alert dialog button does by default.
        helpDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Help Button
        helpButton = (ImageButton) findViewById(R.id.helpButton);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpDialog.show();
            }
        });
        helpButton.setVisibility(View.GONE);


        // Confirm Button
        confirmButton = (Button) findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this screen and returns to the one that opened it.
                finish();
            }
        });

        // This must be assigned before fetchDataAndRefreshView, which configures this view on its
        // first line.
        measureHistoryGraphView = (CustomGraphView) findViewById(R.id.measureHistoryGraphView);
    }

    /**
     * Called once at the end of fetchDataAndRefreshView and again after each point tap, so the y
     * bounds and series data always come from the current fields.
     */
    private void refreshGraphView() {
        // Both scales start at 0 rather than at the smallest reading; for example, readings of
        // 120/80 with a computed bound of M show from 0 to M.
        measureHistoryGraphView.getViewport().setMinY(0);
        measureHistoryGraphView.getViewport().setMaxY(maxFirstScaleY);

        measureHistoryGraphView.getSecondScale().setMinY(0);
        measureHistoryGraphView.getSecondScale().setMaxY(maxSecondScaleY);

        // Each line series and its point series are reset from the same array, so the lines and
        // the dots always show identical points.
        systolicLineSeries.resetData(systolicPoints);
        systolicPointSeries.resetData(systolicPoints);

        diastolicLineSeries.resetData(diastolicPoints);
        diastolicPointSeries.resetData(diastolicPoints);

        pulseRateLineSeries.resetData(pulseRatePoints);
        pulseRatePointSeries.resetData(pulseRatePoints);
    }
}
