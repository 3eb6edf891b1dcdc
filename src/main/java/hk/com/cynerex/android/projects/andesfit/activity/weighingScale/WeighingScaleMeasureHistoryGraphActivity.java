/*
 * Shows a user's scale history as a graph. Body weight is plotted on the main Y scale in a chosen
 * unit (kg, pound or stone), BMI on a second scale, and an active weight-gain or weight-loss goal
 * appears as a horizontal line. The unit arrives in a Bundle built by makeRequest and survives
 * recreation through onSaveInstanceState. onCreate reads the unit first, then inflates the views,
 * then loads the measures and builds the series. refreshGraphView applies the unit's axis title,
 * the Y bounds and the stored point arrays; taps on a point post it through a Handler so the graph
 * redraws with the tapped value shown.
 */
package hk.com.cynerex.android.projects.andesfit.activity.weighingScale;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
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
import hk.com.cynerex.android.projects.andesfit.db.dao.GoalDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.GoalValueDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureSetDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureValueDao;
import hk.com.cynerex.android.projects.andesfit.db.model.Goal;
import hk.com.cynerex.android.projects.andesfit.db.model.GoalValue;
import hk.com.cynerex.android.projects.andesfit.db.model.Measure;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureSet;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureValue;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;
import hk.com.cynerex.android.projects.andesfit.goal.GoalType;
import hk.com.cynerex.android.projects.andesfit.graph.CustomGraphView;
import hk.com.cynerex.android.projects.andesfit.graph.GraphUtils;
import hk.com.cynerex.android.projects.andesfit.graph.series.HorizontalLineSeries;
import hk.com.cynerex.android.projects.andesfit.graph.series.MeasurePointsGraphSeries;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.metric.standard.WeightStandard;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WeighingScaleMeasureHistoryGraphActivity extends BaseGraphActivity {

    private final static String TAG = "WeighingScaleMeasureHistoryGraphActivity";

    /**
     * Key suffix only. makeRequest, initFromBundle and onSaveInstanceState all prefix it with the
     * app package name, so the three must build the full key the same way or the unit is silently
     * lost.
     */
    private final static String KEY_BODY_WEIGHT_SERIES_UNIT = "." + TAG + ".bodyWeightSeriesUnit";

    /**
     * Builds launch extras for this activity. A null unit is stored as null, and initFromBundle
     * then falls back to KG.
     */
    public static Bundle makeRequest(MeasurementUnit bodyWeightSeriesUnit) {

        String packageName = MainApplication.getAppPackageName();
        Bundle bundle = new Bundle();
        bundle.putSerializable(packageName + KEY_BODY_WEIGHT_SERIES_UNIT, bodyWeightSeriesUnit);

        return bundle;

    }

    private ThemedAlertDialog helpDialog;
    private ImageButton helpButton;
    private Button confirmButton;

    private CustomGraphView measureHistoryGraphView;
    private ViewGroup goalLegendLayout;
    private TextView graphYAxisTitleView;

    /**
     * Created only when an active goal has a positive value in the series unit; otherwise it stays
     * null and is never added to the graph.
     */
    private HorizontalLineSeries<DataPoint> bodyWeightGoalSeries;
    private LineGraphSeries<DataPoint> bodyWeightLineSeries;
    private MeasurePointsGraphSeries<DataPoint> bodyWeightPointSeries;

    private LineGraphSeries<DataPoint> bmiLineSeries;
    private MeasurePointsGraphSeries<DataPoint> bmiPointSeries;

    /**
     * Filled once in fetchDataAndRefreshView and pushed again into both the line and the point
     * series on every refreshGraphView call. The weight and BMI arrays can differ in length,
     * because each measure contributes only the values it actually has.
     */
    private DataPoint[] bodyWeightPoints;
    private DataPoint[] bmiPoints;
    /**
     * Its ordinal doubles as the unit id for the goal-value and measure-value lookups, so goal and
     * weight values are read in the same unit.
     */
    private MeasurementUnit bodyWeightSeriesUnit = MeasurementUnit.KG;

    /**
     * Holds the raw maximum while measures are scanned, then the result of
     * GraphConstant.evaluateGraphGreatestY. refreshGraphView uses it as the viewport's upper Y
     * bound.
     */
    private float maxFirstScaleY = 0;
    private float maxSecondScaleY = 0;

    /**
     * Created while the activity is constructed, so runnables run on the main thread's queue.
     * Posting defers the redraw until after the tap callback has returned.
     */
    private Handler refreshGraphHandler = new Handler();
    private Runnable refreshGraphRunnable = new Runnable() {

        @Override
        public void run() {

            WeighingScaleMeasureHistoryGraphActivity.this.refreshGraphView();

        }

    };

    /**
     * Order matters here. initFromBundle must set the unit before fetchDataAndRefreshView queries
     * by it, and initUIElement must assign the views that fetchDataAndRefreshView dereferences.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A recreated activity prefers its saved state over the original intent extras, so the
        // saved unit wins.
        this.initFromBundle(savedInstanceState != null ? savedInstanceState : this.getIntent().getExtras());
        this.initUIElement();
        this.fetchDataAndRefreshView();

    }

    /**
     * An absent key leaves the field at its KG default. The switch accepts only KG, POUND and
     * STONE; any other MeasurementUnit constant, such as KG_PER_M2, is replaced with KG.
     */
    private void initFromBundle(Bundle bundle) {

        if (bundle != null) {

            String keyBodyWeightSeriesUnit = MainApplication.getAppPackageName() + KEY_BODY_WEIGHT_SERIES_UNIT;
            if (bundle.containsKey(keyBodyWeightSeriesUnit)) {

                this.bodyWeightSeriesUnit = (MeasurementUnit)bundle.getSerializable(keyBodyWeightSeriesUnit);

            }

        }

        // Null here means the key was present but held null, for example from makeRequest(null).
        if (this.bodyWeightSeriesUnit == null) {

            this.bodyWeightSeriesUnit = MeasurementUnit.KG;

        } else {

            switch (this.bodyWeightSeriesUnit) {

                case KG: {
                    break;
                }

                case POUND: {
                    break;
                }

                case STONE: {
                    break;
                }

                default: {

                    this.bodyWeightSeriesUnit = MeasurementUnit.KG;
                    break;

                }

            }

        }

    }

    /**
     * Writes under the same package-prefixed key, so the check in onCreate reads the unit back
     * after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        outState.putSerializable(MainApplication.getAppPackageName() + KEY_BODY_WEIGHT_SERIES_UNIT, this.bodyWeightSeriesUnit);

        super.onSaveInstanceState(outState);

    }

    /**
     * Builds the whole graph in one pass. It adds the goal line, scans every SCALE measure for
     * weight and BMI values and their maxima, fixes a seven-day X window, creates the four data
     * series with tap listeners, and ends with refreshGraphView to apply the Y bounds.
     */
    private void fetchDataAndRefreshView() {

        Resources resources = this.getResources();
        UserProfile userProfile = AuthenticatedUser.getInstance().getDefaultUserProfile();

        GraphUtils.initGraphTheme(this.measureHistoryGraphView);
        this.measureHistoryGraphView.setShowSecondScale(true);
        // Manual Y bounds are needed for the min and max set in refreshGraphView to take effect;
        // scaling and scrolling let the user leave the initial seven-day window.
        this.measureHistoryGraphView.getViewport().setYAxisBoundsManual(true);
        this.measureHistoryGraphView.getViewport().setScalable(true);
        this.measureHistoryGraphView.getViewport().setScrollable(true);

        float activeGoalValue = 0f;
        {

            // Ordinals of the two weight goal types, passed in this order to the active-goal
            // lookup.
            List<Integer> sortedDesiredGoalTypeIds = new ArrayList<Integer>();
            sortedDesiredGoalTypeIds.add(GoalType.WEIGHT_GAIN.ordinal());
            sortedDesiredGoalTypeIds.add(GoalType.WEIGHT_LOSS.ordinal());

            Goal activeGoal = GoalDao.getInstance().getActiveGoalByUserProfileIdAndGoalTypeIds(AuthenticatedUser.getInstance().getDefaultProfileId(), sortedDesiredGoalTypeIds);
            // A closed goal is ignored. If the goal has no stored value in the series unit,
            // activeGoalValue stays 0 and no line is drawn.
            if (activeGoal != null && activeGoal.isClosed() == false) {

                // Find the goal value base on configured SCALE unit.
                GoalValue activeBodyWeightGoalValue = GoalValueDao.getInstance().getByGoalIdAndUnitId(activeGoal.getId(), this.bodyWeightSeriesUnit.ordinal());
                if (activeBodyWeightGoalValue != null)
                {

                    activeGoalValue = activeBodyWeightGoalValue.getValue();

                }

            }

            // A value of zero (no goal, closed goal, or no value in this unit) hides the goal
            // legend as well as the line.
            if (activeGoalValue > 0f) {

                this.bodyWeightGoalSeries = GraphUtils.makeHorizontalLineSeries(resources);
                this.bodyWeightGoalSeries.setYValue(activeGoalValue);
                this.measureHistoryGraphView.addSeries(this.bodyWeightGoalSeries);

                this.goalLegendLayout.setVisibility(View.VISIBLE);

            } else {

                this.goalLegendLayout.setVisibility(View.GONE);

            }

        }

        List<Measure> measures = MeasureDao.getInstance().getMeasurementsForChart(userProfile.getId(), MeasurementType.SCALE.ordinal());
        Log.d("testestsin", measures.size() + "");
        List<DataPoint> bodyWeightDataPointList = new ArrayList<DataPoint>();
        List<DataPoint> bmiDataPointList = new ArrayList<DataPoint>();

        // Seeding the maximum with the goal keeps the goal line inside the Y range. For example,
        // with goal 80 and weights up to 75, the maximum stays 80; with weights up to 90, it
        // becomes 90.
        this.maxFirstScaleY = activeGoalValue; // Set to activeGoalValue, if activeGoal is not available and there are actually data, this value will be changed after creation of point value
        // The BMI scale maximum starts from zero, as the weight goal is not a BMI value.
        this.maxSecondScaleY = 0f;

        // Each measure costs up to four DAO lookups: a set and a value for weight, and the same
        // again for BMI.
        for (int i = 0, size = measures.size(); i < size; i++) {

            Measure measure = measures.get(i);

            Date createdAt = measure.getCreatedAt();
            // This changes the measure's own Date object in place. It moves the point to the start
            // of its day, so points line up with the day ticks. Milliseconds are cleared as well.
            createdAt.setHours(0);
            createdAt.setMinutes(0);
            createdAt.setSeconds(0);
            createdAt.setTime(createdAt.getTime() / 1000 * 1000);

            { // Find and identify the body weight point and max y

                // A measure lacking a WEIGHT set, or lacking a value in the series unit, adds no
                // weight point but can still add a BMI point.
                MeasureSet bodyWeightMeasureSet = MeasureSetDao.getInstance().getByMeasureIdAndMeasureSubTypeId(measure.getId(), MeasurementType.WEIGHT.ordinal());
                if (bodyWeightMeasureSet != null)
                {

                    MeasureValue bodyWeightMeasureValue = MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(bodyWeightMeasureSet.getId(), this.bodyWeightSeriesUnit.ordinal());
                    if (bodyWeightMeasureValue != null)
                    {
                        // Weight and BMI points share the same normalized date, so two measures on
                        // the same day produce points with the same X.
                        bodyWeightDataPointList.add(new DataPoint(createdAt, bodyWeightMeasureValue.getRawValue()));

                        if (this.maxFirstScaleY < bodyWeightMeasureValue.getRawValue())
                        {

                            this.maxFirstScaleY = bodyWeightMeasureValue.getRawValue();

                        }

                    }

                }

            }

            { // Find and identify the BMI point and max y

                MeasureSet bmiMeasureSet = MeasureSetDao.getInstance().getByMeasureIdAndMeasureSubTypeId(measure.getId(), MeasurementType.BMI.ordinal());
                if (bmiMeasureSet != null)
                {

                    // BMI is always read in KG_PER_M2, whatever the weight unit is.
                    MeasureValue bmiMeasureValue = MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(bmiMeasureSet.getId(), MeasurementUnit.KG_PER_M2.ordinal());
                    if (bmiMeasureValue != null)
                    {
                        bmiDataPointList.add(new DataPoint(createdAt, bmiMeasureValue.getRawValue()));

                        if (this.maxSecondScaleY < bmiMeasureValue.getRawValue())
                        {

                            this.maxSecondScaleY = bmiMeasureValue.getRawValue();

                        }

                    }

                }

            }

        }

        // The adjusted values replace the raw maxima and are what refreshGraphView uses as Y upper
        // bounds.
        this.maxFirstScaleY = GraphConstant.evaluateGraphGreatestY(this.maxFirstScaleY);
        this.maxSecondScaleY = GraphConstant.evaluateGraphGreatestY(this.maxSecondScaleY);

        // Point order follows the order in which MeasureDao returned the measures.
        this.bodyWeightPoints = GraphUtils.makeDataPointArray(bodyWeightDataPointList);
        this.bmiPoints = GraphUtils.makeDataPointArray(bmiDataPointList);

        {

            Date lastDate = null;
            // The last element of the measure list anchors the visible window; with no measures,
            // the current time is used instead.
            if (measures.size() > 0) {

                lastDate = measures.get(measures.size() - 1).getCreatedAt();

            }

            if (lastDate == null) {

                lastDate = new Date();

            }

            // Moves the anchor to the start of its day. The date taken from a measure was already
            // normalized in the loop; the current-time fallback is normalized only here.
            lastDate.setHours(0);
            lastDate.setMinutes(0);
            lastDate.setSeconds(0);

            // The window runs from six days before the anchor to one day after it. For example, an
            // anchor of the 10th at 00:00 gives minX on the 4th at 00:00 and maxX on the 11th at
            // 00:00, seven days in all.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(lastDate);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            this.measureHistoryGraphView.getViewport().setMaxX(calendar.getTimeInMillis());

            calendar.setTime(lastDate);
            calendar.add(Calendar.DAY_OF_MONTH, -6);
            this.measureHistoryGraphView.getViewport().setMinX(calendar.getTimeInMillis());
            this.measureHistoryGraphView.getViewport().setXAxisBoundsManual(true);

        }

        // Eight labels across the seven-day span put one label on each day boundary, from the 4th
        // to the 11th in the example above.
        this.measureHistoryGraphView.getGridLabelRenderer().setNumHorizontalLabels(8);

        this.bodyWeightLineSeries = GraphUtils.makeLineGraphSeries(resources, R.color.graph_series_orange);
        this.bodyWeightLineSeries.resetData(this.bodyWeightPoints);

        this.bmiLineSeries = GraphUtils.makeLineGraphSeries(resources, R.color.graph_series_yellow);
        this.bmiLineSeries.resetData(this.bmiPoints);

        this.bodyWeightPointSeries = GraphUtils.makeMeasurePointsGraphSeries(resources);
        // A tap first hides every value label in this series, so at most one label shows, then
        // reveals the tapped point's value and queues a redraw.
        this.bodyWeightPointSeries.setOnDataPointTapListener(new OnDataPointTapListener() {

            @Override
            public void onTap(Series series, DataPointInterface dataPoint) {

                WeighingScaleMeasureHistoryGraphActivity.this.bodyWeightPointSeries.hideAllPointValue();
                WeighingScaleMeasureHistoryGraphActivity.this.bodyWeightPointSeries.setPointValueVisible(dataPoint);
                WeighingScaleMeasureHistoryGraphActivity.this.refreshGraphHandler.post(WeighingScaleMeasureHistoryGraphActivity.this.refreshGraphRunnable);

            }

        });

        this.bmiPointSeries = GraphUtils.makeMeasurePointsGraphSeries(resources);
        this.bmiPointSeries.setOnDataPointTapListener(new OnDataPointTapListener() {

            @Override
            public void onTap(Series series, DataPointInterface dataPoint) {

                WeighingScaleMeasureHistoryGraphActivity.this.bmiPointSeries.hideAllPointValue();
                WeighingScaleMeasureHistoryGraphActivity.this.bmiPointSeries.setPointValueVisible(dataPoint);
                WeighingScaleMeasureHistoryGraphActivity.this.refreshGraphHandler.post(WeighingScaleMeasureHistoryGraphActivity.this.refreshGraphRunnable);

            }

        });

        // Weight series go on the primary scale and BMI series on the second scale; the second
        // scale's bounds are set only in refreshGraphView.
        this.measureHistoryGraphView.addSeries(this.bodyWeightLineSeries);
        this.measureHistoryGraphView.addSeries(this.bodyWeightPointSeries);

        this.measureHistoryGraphView.getSecondScale().addSeries(this.bmiLineSeries);
        this.measureHistoryGraphView.getSecondScale().addSeries(this.bmiPointSeries);

        // The first call sets the Y bounds; before it, the viewport has no manual Y range.
        this.refreshGraphView();

    }

    /**
     * setContentView must run before the findViewById calls. The help button is hidden here, so
     * the help dialog opens only if that button is later made visible.
     */
    private void initUIElement() {

        this.setContentView(R.layout.activity_weighing_scale_measure_history_graph);

        this.helpDialog = new ThemedAlertDialog(this);
        this.helpDialog.setTitle(R.string.weighing_scale_help_dialog_title);
        this.helpDialog.setMessage(this.getString(R.string.weighing_scale_help_dialog_content));
        this.helpDialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.button_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }

        });

        this.helpButton = (ImageButton) this.findViewById(R.id.helpButton);
        this.helpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                WeighingScaleMeasureHistoryGraphActivity.this.helpDialog.show();

            }

        });
        this.helpButton.setVisibility(View.GONE);

        this.confirmButton = (Button) this.findViewById(R.id.confirmButton);
        this.confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Confirming closes the graph without saving or returning anything.
                WeighingScaleMeasureHistoryGraphActivity.this.finish();

            }

        });

        this.measureHistoryGraphView = (CustomGraphView) this.findViewById(R.id.measureHistoryGraphView);
        this.goalLegendLayout = (ViewGroup) this.findViewById(R.id.goalLegendLayout);
        this.graphYAxisTitleView = (TextView) this.findViewById(R.id.graphYAxisTitleView);

    }

    /**
     * Y values were fetched in bodyWeightSeriesUnit, so the top bound maxFirstScaleY is already in
     * that unit. For pound and stone, the bottom bound is kg 0 converted to that unit. The default
     * branch handles KG, the only other value initFromBundle allows.
     */
    private void refreshGraphView() {

        switch (this.bodyWeightSeriesUnit) {

            case POUND: {

                this.graphYAxisTitleView.setText(R.string.weighing_scale_graph_y_axis_title_body_weight_in_pound);
                this.measureHistoryGraphView.getViewport().setMinY(WeightStandard.kgToPound(0f));
                this.measureHistoryGraphView.getViewport().setMaxY(this.maxFirstScaleY);
                break;

            }

            case STONE: {

                this.graphYAxisTitleView.setText(R.string.weighing_scale_graph_y_axis_title_body_weight_in_stone);
                this.measureHistoryGraphView.getViewport().setMinY(WeightStandard.kgToStone(0f));
                this.measureHistoryGraphView.getViewport().setMaxY(this.maxFirstScaleY);
                break;

            }

            default: {

                this.graphYAxisTitleView.setText(R.string.weighing_scale_graph_y_axis_title_body_weight_in_kg);
                this.measureHistoryGraphView.getViewport().setMinY(0f);
                this.measureHistoryGraphView.getViewport().setMaxY(this.maxFirstScaleY);
                break;

            }

        }

        // Resetting the series with the same arrays makes them redraw, which is how label changes
        // from the tap listeners reach the screen.
        this.bodyWeightLineSeries.resetData(this.bodyWeightPoints);
        this.bodyWeightPointSeries.resetData(this.bodyWeightPoints);

        // The BMI scale always starts at 0, independent of the weight unit.
        this.measureHistoryGraphView.getSecondScale().setMinY(0f);
        this.measureHistoryGraphView.getSecondScale().setMaxY(this.maxSecondScaleY);
        this.bmiLineSeries.resetData(this.bmiPoints);
        this.bmiPointSeries.resetData(this.bmiPoints);

    }

}
