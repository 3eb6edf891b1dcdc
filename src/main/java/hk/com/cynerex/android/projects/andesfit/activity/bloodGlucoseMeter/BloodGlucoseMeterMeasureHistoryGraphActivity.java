/*
 * Shows a history graph of the default profile's blood glucose meter readings: before-meal
 * glucose, after-meal glucose and cholesterol, all in one concentration unit chosen by the caller
 * through makeRequest. onCreate reads that unit from the saved state or the intent, builds the
 * views, then loads every reading once from the DAOs into DataPoint arrays and the shared
 * maxFirstScaleY. Glucose readings are reduced to the latest one per day and meal profile, and
 * every plotted point is moved to midnight of its day. refreshGraphView then sets the y-axis title
 * and bounds and pushes the cached arrays into the six series; point taps re-run it through a
 * Handler without querying again.
 */
package hk.com.cynerex.android.projects.andesfit.activity.bloodGlucoseMeter;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.OnDataPointTapListener;
import com.jjoe64.graphview.series.Series;

import hk.com.cynerex.android.projects.andesfit.GraphConstant;
import hk.com.cynerex.android.projects.andesfit.MainApplication;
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
import hk.com.cynerex.android.projects.andesfit.metric.standard.BloodCholesterolStandard;
import hk.com.cynerex.android.projects.andesfit.metric.standard.BloodGlucoseStandard;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BloodGlucoseMeterMeasureHistoryGraphActivity extends BaseGraphActivity {
    /**
     * Also forms the middle of the bundle key below, so renaming it changes the key under which
     * saved state and requests are read.
     */
    private static final String TAG = "BloodGlucoseMeterMeasureHistoryGraphActivity";
    /**
     * Starts with a dot because the package name is put in front where it is used; for a package
     * a.b the full key is
     * a.b.BloodGlucoseMeterMeasureHistoryGraphActivity.bloodSubstanceConcentrationSeriesUnit.
     */
    private static final String KEY_BLOOD_SUBSTANCE_CONCENTRATION_SERIES_UNIT = "." + TAG
            + ".bloodSubstanceConcentrationSeriesUnit";

    /**
     * Builds the extras a caller puts on the intent that opens this activity; initFromBundle reads
     * the same key, and any unit other than mg/dL or mmol/L is replaced there by mg/dL.
     */
    public static Bundle makeRequest(MeasurementUnit bloodSubstanceConcentrationSeriesUnit) {
        String packageName = MainApplication.getAppPackageName();
        Bundle bundle = new Bundle();
        bundle.putSerializable(packageName + KEY_BLOOD_SUBSTANCE_CONCENTRATION_SERIES_UNIT,
                bloodSubstanceConcentrationSeriesUnit);
        return bundle;
    }

    // ui elements
    private Button confirmButton;
    private ImageButton helpButton;
    private ThemedAlertDialog helpDialog;
    private CustomGraphView measureHistoryGraphView;
    private TextView graphYAxisTitleView;

    // vars
    // unit in which all series are shown
    private MeasurementUnit bloodSubstanceConcentrationSeriesUnit = MeasurementUnit.MG_PER_DL;

    // graph series
    private DataPoint[] glucosePreMealPoints;
    /**
     * The line and point series of one reading kind share the same DataPoint array; the line draws
     * the trend and the point series draws tappable dots.
     */
    private LineGraphSeries<DataPoint> glucosePreMealLineSeries;
    private MeasurePointsGraphSeries<DataPoint> glucosePreMealPointSeries;

    private DataPoint[] glucosePostMealPoints;
    private LineGraphSeries<DataPoint> glucosePostMealLineSeries;
    private MeasurePointsGraphSeries<DataPoint> glucosePostMealPointSeries;

    /**
     * The three point arrays are built once per fetch and reused by every refreshGraphView call,
     * so a tap redraw shows the same data without touching the database.
     */
    private DataPoint[] cholesterolPoints;
    private LineGraphSeries<DataPoint> cholesterolLineSeries;
    private MeasurePointsGraphSeries<DataPoint> cholesterolPointSeries;

    /**
     * Largest raw value over the cholesterol and glucose readings, later rounded up by
     * GraphConstant; refreshGraphView uses it as the top of the y axis, and it stays 0 until
     * fetchDataAndRefreshView has run.
     */
    private float maxFirstScaleY = 0;

    /**
     * Created on the thread that builds the activity, so posted refreshes run on that thread's
     * looper after the current tap has been handled.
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

        // Saved state wins over intent extras, so after recreation the unit is the one last saved,
        // not the one first requested.
        initFromBundle((savedInstanceState == null) ? getIntent().getExtras() : savedInstanceState);
        // Must run before the fetch, which uses measureHistoryGraphView and needs the layout set
        // and the view found first; the other order would dereference a null graph.
        initUIElement();
        fetchDataAndRefreshView();
    }

    private void initFromBundle(Bundle bundle) {
        // A missing bundle or key keeps the field default of mg/dL; a null stored under the key is
        // caught by the check below.
        if (bundle != null) {
            String key = MainApplication.getAppPackageName() + KEY_BLOOD_SUBSTANCE_CONCENTRATION_SERIES_UNIT;
            if (bundle.containsKey(key)) {
                bloodSubstanceConcentrationSeriesUnit = (MeasurementUnit) bundle.getSerializable(key);
            }
        }

        // Only mg/dL and mmol/L pass, because refreshGraphView handles mmol/L on its own and
        // treats everything else as mg/dL.
        if (bloodSubstanceConcentrationSeriesUnit == null) {
            bloodSubstanceConcentrationSeriesUnit = MeasurementUnit.MG_PER_DL;
        } else {
            switch (bloodSubstanceConcentrationSeriesUnit) {
                case MG_PER_DL:
                case MMOL_PER_L:
                    // supported unit
                    break;
                default:
                    bloodSubstanceConcentrationSeriesUnit = MeasurementUnit.MG_PER_DL;
                    break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the unit under the same key initFromBundle reads, so the chosen unit survives
        // recreation.
        String packageName  = MainApplication.getAppPackageName();
        outState.putSerializable(packageName + KEY_BLOOD_SUBSTANCE_CONCENTRATION_SERIES_UNIT,
                bloodSubstanceConcentrationSeriesUnit);
        super.onSaveInstanceState(outState);
    }

    private void fetchDataAndRefreshView() {
        GraphUtils.initGraphTheme(measureHistoryGraphView);

        // Manual y bounds make the viewport use the min and max set in refreshGraphView instead of
        // fitting the data.
        measureHistoryGraphView.getViewport().setYAxisBoundsManual(true);
        // Lets the user zoom and scroll away from the day window set further down.
        measureHistoryGraphView.getViewport().setScalable(true);
        measureHistoryGraphView.getViewport().setScrollable(true);

        AuthenticatedUser authenticatedUser = AuthenticatedUser.getInstance();
        List<Measure> measurements;
        List<DataPoint> bloodSubstanceConcentrationPoints;

        // get points by date of cholesterol
        measurements = MeasureDao.getInstance().getMeasurementsForChartIncludeSubType(
                authenticatedUser.getDefaultProfileId(), MeasurementType.BLOOD_GLUCOSE_METER.ordinal(),
                MeasurementType.CHOLESTEROL.ordinal());
        bloodSubstanceConcentrationPoints = new ArrayList<>();
        // Reset before both loops, so the maximum covers only this fetch's cholesterol and glucose
        // readings.
        maxFirstScaleY = 0;
        for (int i = 0, n = measurements.size(); i < n; i++) {
            Measure measure = measurements.get(i);
            Date date = measure.getCreatedAt();
            // Clears the time of day, milliseconds included, so each cholesterol point falls on
            // its day's grid position.
            date.setHours(0);
            date.setMinutes(0);
            date.setSeconds(0);
            date.setTime(date.getTime() / 1000 * 1000);

            // fetch cholesterol, which is on 1st scale
            MeasureSet measureSet = MeasureSetDao.getInstance().getByMeasureIdAndMeasureSubTypeId(measure.getId(),
                    MeasurementType.CHOLESTEROL.ordinal());
            MeasureValue measureValue = null;
            DataPoint dataPoint = null;
            // Measurements without a cholesterol set are skipped, as are those with no value in
            // the chosen unit below; neither counts toward the maximum.
            if (null == measureSet) { continue; }
            // Looked up by the unit's ordinal, so the value is the one stored in that unit and is
            // not converted here.
            measureValue = MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(measureSet.getId(),
                    bloodSubstanceConcentrationSeriesUnit.ordinal());
            if (null == measureValue) { continue; }

            float value = measureValue.getRawValue();
            dataPoint = new DataPoint(date, value);
            bloodSubstanceConcentrationPoints.add(dataPoint);

            // update max 1st scale y
            if (maxFirstScaleY < value) {
                maxFirstScaleY = value;
            }
        }
        // GraphUtils.makeDataPointArray turns the list into the array that both cholesterol series
        // share.
        cholesterolPoints = GraphUtils.makeDataPointArray(bloodSubstanceConcentrationPoints);

        // get points by date of glucose
        List<Measure> glucoseMeasurements = MeasureDao.getInstance().getMeasurementsForChartForGlucose(
                authenticatedUser.getDefaultProfileId(), MeasurementType.BLOOD_GLUCOSE_METER.ordinal(),
                MeasurementType.GLUCOSE.ordinal());
        List<DataPoint> bloodGlucosePreMealPoints = new ArrayList<>();
        List<DataPoint> bloodGlucosePostMealPoints = new ArrayList<>();

        // Mutable holder for the reading kept for one day in one meal list; its fields are
        // overwritten in place when a later reading of the same day turns up.
        class glucoseTime {
            public Date date;
            public Double value;
            public glucoseTime(Date mDate, Double mValue) {
                date = mDate;
                value = mValue;
            }
        }
        // Each list holds at most one entry per local calendar day, in the order each day first
        // appears in the query result.
        ArrayList<glucoseTime> tempPreTimeArryList = new ArrayList<glucoseTime>();
        ArrayList<glucoseTime> tempPostTimeArryList = new ArrayList<glucoseTime>();
        for (int i = 0, n = glucoseMeasurements.size(); i < n; i++) {
            Measure measure = glucoseMeasurements.get(i);
            // The full time of day is kept here, since it decides which of two same-day readings
            // is the later one; it is cleared only after grouping.
            Date date = measure.getCreatedAt();

            // fetch glucose, which is on 1st scale
            MeasureSet measureSet = MeasureSetDao.getInstance().getByMeasureIdAndMeasureSubTypeId(measure.getId(),
                    MeasurementType.GLUCOSE.ordinal());
            // The first value of this set gives the meal profile code that picks the list below.
            MeasureSet profileSet = MeasureSetDao.getInstance().getByMeasureIdAndMeasureSubTypeId(measure.getId(),
                    MeasurementType.GLUCOSE_PROFILE.ordinal());

            MeasureValue measureValue = null;
            DataPoint dataPoint = null;
            if (null == measureSet) { continue; }
            measureValue = MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(measureSet.getId(),
                    bloodSubstanceConcentrationSeriesUnit.ordinal());
            if (null == measureValue) { continue; }

            // check glucose profile: 1 is before meal, 2 is after meal; keep the latest value per day
            dataPoint = new DataPoint(date, measureValue.getRawValue());
            MeasureValue measureValueOfProfileSet = profileSet.getMeasureValueCollection().iterator().next();
            float valueOfProfileSet = measureValueOfProfileSet.getRawValue();
            // Exact float comparison: code 1 goes to the pre-meal list and code 2 to the post-meal
            // list, while any other code goes to neither list but still counts toward the maximum
            // below.
            if (valueOfProfileSet == 1.0F) {
                boolean find = false;
                for (int j = 0; j < tempPreTimeArryList.size(); j++ ){
                    glucoseTime aGlucoseTime = tempPreTimeArryList.get(j);
                    // Days match on the local year, month and day of month from the Date getters,
                    // so readings at 08:00 and 21:00 on the same date share one entry.
                    if ((aGlucoseTime.date.getYear() == date.getYear())
                            && (aGlucoseTime.date.getMonth() == date.getMonth())
                            && (aGlucoseTime.date.getDate() == date.getDate())
                    ){
                        // Strictly later wins: with pre-meal readings of 100 at 08:00 and 120 at
                        // 09:30 on one day, the entry ends as 09:30 and 120 whichever arrives
                        // first; an equal timestamp keeps the first.
                        if(date.getTime() > aGlucoseTime.date.getTime()){
                            aGlucoseTime.date = date;
                            aGlucoseTime.value = (double) measureValue.getRawValue();
                        }
                        find = true;
                        break;
                    }
                }
                // No entry for this day yet, so this reading starts one.
                if( !find )
                    tempPreTimeArryList.add(new glucoseTime(date, (double)measureValue.getRawValue()));
            } else if (valueOfProfileSet == 2.0F) {
                boolean find = false;
                for (int j = 0; j < tempPostTimeArryList.size(); j++ ){
                    glucoseTime aGlucoseTime = tempPostTimeArryList.get(j);
                    if ((aGlucoseTime.date.getYear() == date.getYear())
                            && (aGlucoseTime.date.getMonth() == date.getMonth())
                            && (aGlucoseTime.date.getDate() == date.getDate())
                    ){
                        if(date.getTime() > aGlucoseTime.date.getTime()){
                            aGlucoseTime.date = date;
                            aGlucoseTime.value = (double) measureValue.getRawValue();
                        }
                        find = true;
                        break;
                    }
                }
                if( !find )
                    tempPostTimeArryList.add(new glucoseTime(date, (double)measureValue.getRawValue()));
            }

            // update max 1st scale y
            if (maxFirstScaleY < measureValue.getRawValue()) {
                // Every glucose reading found counts here, including ones later replaced by a
                // same-day reading and ones whose profile is neither 1 nor 2, so the axis top can
                // sit above every plotted point.
                maxFirstScaleY = measureValue.getRawValue();
            }
        }
        // Only the kept readings are moved to midnight, so each one sits on its day's grid line
        // like the cholesterol points.
        for (int i = 0; i < tempPreTimeArryList.size(); i++ ){

            glucoseTime aGlucoseTime = tempPreTimeArryList.get(i);
            aGlucoseTime.date.setHours(0);
            aGlucoseTime.date.setMinutes(0);
            aGlucoseTime.date.setSeconds(0);
            DataPoint dataPoint = new DataPoint(aGlucoseTime.date, aGlucoseTime.value);
            bloodGlucosePreMealPoints.add(dataPoint);

        }
        // Same step for the post-meal list.
        for (int i = 0; i < tempPostTimeArryList.size(); i++ ){

            glucoseTime aGlucoseTime = tempPostTimeArryList.get(i);
            aGlucoseTime.date.setHours(0);
            aGlucoseTime.date.setMinutes(0);
            aGlucoseTime.date.setSeconds(0);
            DataPoint dataPoint = new DataPoint(aGlucoseTime.date, aGlucoseTime.value);
            bloodGlucosePostMealPoints.add(dataPoint);

        }
        // Rounds the raw maximum of cholesterol and glucose up to the graph's top value.
        maxFirstScaleY = GraphConstant.evaluateGraphGreatestY(maxFirstScaleY);
        glucosePreMealPoints = GraphUtils.makeDataPointArray(bloodGlucosePreMealPoints);
        glucosePostMealPoints = GraphUtils.makeDataPointArray(bloodGlucosePostMealPoints);
        // decide graph range
        Date maxDate = null;
        // The x range ends at the date of the last reading of the device, glucose or cholesterol.
        // Without one, today is used instead.
        Measure lastDeviceMeasure = MeasureDao.getInstance().getLatestMeasure(
                authenticatedUser.getDefaultProfileId(), MeasurementType.BLOOD_GLUCOSE_METER.ordinal());
        if (lastDeviceMeasure != null) {
            maxDate = lastDeviceMeasure.getCreatedAt();
        }
        if (maxDate == null) { maxDate = new Date(); }
        // Clearing the time makes the window edges fall on midnights, matching the day positions
        // of the points.
        maxDate.setHours(0);
        maxDate.setMinutes(0);
        maxDate.setSeconds(0);

        // Worked range: a last reading on the 10th gives max x at midnight of the 11th and min x
        // at midnight of the 4th, seven whole days with the 10th last.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(maxDate);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        measureHistoryGraphView.getViewport().setMaxX(calendar.getTimeInMillis());
        calendar.setTime(maxDate);
        calendar.add(Calendar.DAY_OF_MONTH, -6);
        measureHistoryGraphView.getViewport().setMinX(calendar.getTimeInMillis());
        measureHistoryGraphView.getViewport().setXAxisBoundsManual(true);
        // Eight labels match the eight midnights from the 4th to the 11th in the example above,
        // one per day boundary.
        measureHistoryGraphView.getGridLabelRenderer().setNumHorizontalLabels(8);

        // init series
        glucosePreMealLineSeries = GraphUtils.makeLineGraphSeries(getResources(), R.color.graph_series_orange);
        // Line series get their data now and again in refreshGraphView; the point series get
        // theirs only there, at the end of this method.
        glucosePreMealLineSeries.resetData(glucosePreMealPoints);
        glucosePostMealLineSeries = GraphUtils.makeLineGraphSeries(getResources(), R.color.graph_series_yellow);
        glucosePostMealLineSeries.resetData(glucosePostMealPoints);
        cholesterolLineSeries = GraphUtils.makeLineGraphSeries(getResources(), R.color.graph_series_lime);
        cholesterolLineSeries.resetData(cholesterolPoints);

        glucosePreMealPointSeries = GraphUtils.makeMeasurePointsGraphSeries(getResources());
        // A tap shows the value of just the tapped point in this series, leaving the other series
        // as they were, then posts the redraw instead of running it inside the tap callback.
        glucosePreMealPointSeries.setOnDataPointTapListener(new OnDataPointTapListener() {
            @Override
            public void onTap(Series series, DataPointInterface dataPoint) {
                glucosePreMealPointSeries.hideAllPointValue();
                glucosePreMealPointSeries.setPointValueVisible(dataPoint);
                refreshGraphHandler.post(refreshGraphRunnable);
            }
        });
        glucosePostMealPointSeries = GraphUtils.makeMeasurePointsGraphSeries(getResources());
        glucosePostMealPointSeries.setOnDataPointTapListener(new OnDataPointTapListener() {
            @Override
            public void onTap(Series series, DataPointInterface dataPoint) {
                glucosePostMealPointSeries.hideAllPointValue();
                glucosePostMealPointSeries.setPointValueVisible(dataPoint);
                refreshGraphHandler.post(refreshGraphRunnable);
            }
        });
        cholesterolPointSeries = GraphUtils.makeMeasurePointsGraphSeries(getResources());
        cholesterolPointSeries.setOnDataPointTapListener(new OnDataPointTapListener() {
            @Override
            public void onTap(Series series, DataPointInterface dataPoint) {
                cholesterolPointSeries.hideAllPointValue();
                cholesterolPointSeries.setPointValueVisible(dataPoint);
                refreshGraphHandler.post(refreshGraphRunnable);
            }
        });

        // Series are drawn in the order added, so each kind's dots lie over its line and
        // cholesterol lies over both glucose kinds.
        measureHistoryGraphView.addSeries(glucosePreMealLineSeries);
        measureHistoryGraphView.addSeries(glucosePreMealPointSeries);
        measureHistoryGraphView.addSeries(glucosePostMealLineSeries);
        measureHistoryGraphView.addSeries(glucosePostMealPointSeries);
        measureHistoryGraphView.addSeries(cholesterolLineSeries);
        measureHistoryGraphView.addSeries(cholesterolPointSeries);

        // Sets the y bounds and title and fills the point series, which until now have no data.
        refreshGraphView();
    }

    private void initUIElement() {
        // Must come first, since every findViewById below looks up views in this layout.
        setContentView(R.layout.activity_blood_glucose_meter_measure_history_graph);

        // init dialog
        helpDialog = new ThemedAlertDialog(this);
        helpDialog.setTitle(R.string.blood_glucose_meter_help_dialog_title);
        helpDialog.setMessage(getString(R.string.blood_glucose_meter_help_dialog_content));
        helpDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        helpButton = (ImageButton) findViewById(R.id.helpButton);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                helpDialog.show();
            }
        });
        // Hidden right after its listener is set, so the help dialog cannot be opened from this
        // button while it stays GONE.
        helpButton.setVisibility(View.GONE);

        confirmButton = (Button) findViewById(R.id.confirmButton);
        // Closes the activity; nothing is saved here, since the screen only displays readings.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Only found here; its theme, bounds and series are set in fetchDataAndRefreshView.
        measureHistoryGraphView = (CustomGraphView) findViewById(R.id.measureHistoryGraphView);
        graphYAxisTitleView = (TextView) findViewById(R.id.graphYAxisTitleView);
    }

    /**
     * Called at the end of fetchDataAndRefreshView and from the tap runnable; it needs the six
     * series and maxFirstScaleY that the fetch sets, and reads only the cached arrays, not the
     * DAOs.
     */
    private void refreshGraphView() {
        // set title
        switch (bloodSubstanceConcentrationSeriesUnit) {
            case MMOL_PER_L:
                graphYAxisTitleView.setText(R.string.blood_glucose_meter_graph_y_axis_title_glu_and_chol_in_mmol_per_l_per_day);

                // Takes the smaller of zero mg/dL as converted by each standard, because glucose
                // and cholesterol share this axis but convert with their own factors.
                float glucoseGraphMinY = BloodGlucoseStandard.mgPerDLToMmolPerL(0.0F);
                float cholesterolGraphMinY = BloodCholesterolStandard.mgPerDLToMmolPerL(0.0F);
                measureHistoryGraphView.getViewport().setMinY(Math.min(glucoseGraphMinY, cholesterolGraphMinY));
                measureHistoryGraphView.getViewport().setMaxY(maxFirstScaleY);
                break;
            // Any other unit falls here; initFromBundle has already narrowed the unit to mg/dL or
            // mmol/L.
            default:
                graphYAxisTitleView.setText(R.string.blood_glucose_meter_graph_y_axis_title_glu_and_chol_in_mg_per_dl_per_day);
                measureHistoryGraphView.getViewport().setMinY(0);
                measureHistoryGraphView.getViewport().setMaxY(maxFirstScaleY);
                break;
        }

        // Both series of a kind are reset from the same array, so line and dots stay in step after
        // a tap redraw.
        glucosePreMealLineSeries.resetData(glucosePreMealPoints);
        glucosePreMealPointSeries.resetData(glucosePreMealPoints);
        glucosePostMealLineSeries.resetData(glucosePostMealPoints);
        glucosePostMealPointSeries.resetData(glucosePostMealPoints);
        cholesterolLineSeries.resetData(cholesterolPoints);
        cholesterolPointSeries.resetData(cholesterolPoints);
    }
}
