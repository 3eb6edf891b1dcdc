/*
 * Shows the weighing-scale home screen: a graph of recent body weight or BMI readings with an
 * optional goal line, a panel for the latest reading, and buttons to start a measurement, add one
 * by hand, or open history and a detailed graph. Each resume and each measure-updated broadcast
 * call refreshAllMeasureView, which loads goal values and readings from the DAOs into per-unit
 * point arrays and axis maxima, fetches the latest reading, then redraws the graph and the panel.
 * Unit toggles, series buttons and point taps only change fields and post a redraw through
 * refreshGraphHandler, which reuses the loaded arrays. The receiver, landscape monitor and
 * action-bar listener are switched on in onResume and off again in onPause.
 */
package hk.com.cynerex.android.projects.andesfit.fragment.weighingScale;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.OnDataPointTapListener;
import com.jjoe64.graphview.series.Series;

import hk.com.cynerex.android.projects.andesfit.GraphConstant;
import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.MainActivity;
import hk.com.cynerex.android.projects.andesfit.activity.TutorialPagerActivity;
import hk.com.cynerex.android.projects.andesfit.activity.history.HistoryCalendarActivity;
import hk.com.cynerex.android.projects.andesfit.activity.manualMeasurement.ManualMeasurementActivity;
import hk.com.cynerex.android.projects.andesfit.activity.weighingScale.WeighingScaleMeasureHistoryGraphActivity;
import hk.com.cynerex.android.projects.andesfit.activity.weighingScale.WeighingScaleMeasurementActivity;
import hk.com.cynerex.android.projects.andesfit.bluetooth.BluetoothLeService;
import hk.com.cynerex.android.projects.andesfit.db.dao.GoalDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.GoalValueDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureSetDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureValueDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.UserProfilePreferenceDao;
import hk.com.cynerex.android.projects.andesfit.db.model.Goal;
import hk.com.cynerex.android.projects.andesfit.db.model.GoalValue;
import hk.com.cynerex.android.projects.andesfit.db.model.Measure;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureSet;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureValue;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfilePreference;
import hk.com.cynerex.android.projects.andesfit.goal.GoalType;
import hk.com.cynerex.android.projects.andesfit.graph.GraphUtils;
import hk.com.cynerex.android.projects.andesfit.graph.series.HorizontalLineSeries;
import hk.com.cynerex.android.projects.andesfit.graph.series.MeasurePointsGraphSeries;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.metric.standard.WeightStandard;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.ui.ActionBarHelper;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedAlertDialog;
import hk.com.cynerex.android.projects.andesfit.util.LandscapeOrientationMonitor;
import hk.com.cynerex.android.projects.andesfit.util.NetworkUtil;
import hk.com.cynerex.android.projects.andesfit.view.measureHistoryDetailView.WeighingScaleMeasureHistoryDetailView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WeighingScaleMainFragment extends Fragment {

    public static final String TAG = "WeighingScaleMainFragment";

    /**
     * Request codes let onActivityResult tell the two activities started for a result apart; only
     * the manual-measurement code is acted on there.
     */
    private static final int REQUEST_CODE_ADD_MANUAL_MEASUREMENT = 1025;

    private static final int REQUEST_CODE_START_MEASUREMENT = 1026;

    private ActionBarHelper.ActionBarEmbeddable actionBarEmbeddable;
    private View.OnClickListener actionBarAddonButtonOnClickListener;
    private GraphView measureHistoryGraphView;
    private LineGraphSeries<DataPoint> measureHistoryLineSeries;
    private MeasurePointsGraphSeries<DataPoint> measureHistoryPointSeries;
    private WeighingScaleMeasureHistoryDetailView historyDetailView;
    private Button showBodyWeightSeriesButton;
    private Button showBMISeriesButton;
    /**
     * Selects which series refreshGraphView draws; it starts as WEIGHT and is changed only by the
     * two series buttons, so it survives pause and resume while the fragment instance lives.
     */
    private MeasurementType visibleSeriesMeasurementType = MeasurementType.WEIGHT;
    private TextView graphYAxisTitleView;
    private ImageButton openDetailedGraphButton;
    private ImageButton helpButton;
    private ThemedAlertDialog helpDialog;
    private ThemedAlertDialog netwrokDialog;

    private Button startMeasureButton;

    private BroadcastReceiver measureUpdatedReceiver;
    private IntentFilter measureUpdatedFilter;

    private LandscapeOrientationMonitor landscapeOrientationMonitor;

    /**
     * Opens the history calendar for scale readings; attached as the click listener of the
     * latest-reading panel in initUIElement.
     */
    private View.OnClickListener startHistoryCalendarListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getActivity(), HistoryCalendarActivity.class);
            intent.putExtras(HistoryCalendarActivity.makeExtras(MeasurementType.SCALE, null));
            startActivity(intent);
        }
    };

    /**
     * Goal values per unit, where 0 means no open weight goal or no value stored for that unit;
     * refreshGraphView shows the goal legend only when the value for the active unit is above 0.
     */
    float bodyWeightGoalValueInKG = 0;
    float bodyWeightGoalValueInPound = 0;
    float bodyWeightGoalValueInStone = 0;

    /**
     * Graph points per unit, rebuilt by prepareDataForGraph; each array holds only readings that
     * had a value in that unit, so the arrays can differ in length.
     */
    private DataPoint[] bodyWeightPointsInKG;
    private DataPoint[] bodyWeightPointsInPound;
    private DataPoint[] bodyWeightPointsInStone;
    private DataPoint[] bmiPoints;

    /**
     * Top of the y axis for each series, computed in prepareDataForGraph and read by
     * refreshGraphView when it switches series or unit.
     */
    private float maxYForBodyWeightPointsInKGSeries = 0;
    private float maxYForBodyWeightPointsInPoundSeries = 0;
    private float maxYForBodyWeightPointsInStoneSeries = 0;
    private float maxYForBMISeries = 0;

    /**
     * Unit shared by the graph, the latest-reading panel and the detailed-graph launch; reset to
     * the user's preferred weight unit on every resume, so a toggle made in the panel lasts only
     * until the next resume.
     */
    private MeasurementUnit activeLastMeasureBodyWeightDisplayUnit;

    private ViewGroup goalLegendLayout;

    private HorizontalLineSeries<DataPoint> bodyWeightGoalSeries;

    /**
     * POUND and STONE are kept as chosen; KG and any other unit fall back to KG, so the graph's
     * weight branch always receives one of the three units it has arrays for. Only the graph is
     * redrawn; the points are not reloaded.
     */
    private WeighingScaleMeasureHistoryDetailView.WeighingScaleMeasureHistoryDetailViewListener weighingScaleMeasureHistoryDetailViewListener = new WeighingScaleMeasureHistoryDetailView.WeighingScaleMeasureHistoryDetailViewListener() {
        @Override
        public void onToggleUnitButtonClicked(MeasurementUnit measurementUnit) {
            switch (measurementUnit) {
                case POUND:
                case STONE:
                    activeLastMeasureBodyWeightDisplayUnit = measurementUnit;
                    break;
                case KG:
                default:
                    activeLastMeasureBodyWeightDisplayUnit = MeasurementUnit.KG;
                    break;
            }
            refreshGraphHandler.post(refreshGraphRunnable);
        }
    };

    /**
     * Latest scale reading for the default profile, set by fetchLastMeasure and handed to the
     * panel by refreshLastMeasureView; may be whatever the DAO returns when there are no readings.
     */
    private Measure lastMeasure = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            actionBarEmbeddable = (ActionBarHelper.ActionBarEmbeddable) getActivity();
        } catch (java.lang.ClassCastException exception) {
            throw new ClassCastException(activity.toString()
                    + " must implement "
                    + ActionBarHelper.ActionBarEmbeddable.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action-bar add button opens manual entry preset to scale readings; the result comes
        // back to onActivityResult under REQUEST_CODE_ADD_MANUAL_MEASUREMENT.
        actionBarAddonButtonOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ManualMeasurementActivity.class);
                intent.putExtras(ManualMeasurementActivity.makeRequest(MeasurementType.SCALE, true));
                startActivityForResult(intent, REQUEST_CODE_ADD_MANUAL_MEASUREMENT);
            }
        };

        // The action string is the app package name followed by the shared suffix, so it must be
        // built the same way wherever the broadcast is sent.
        measureUpdatedFilter = new IntentFilter(
                MainApplication.getAppPackageName() +
                        MainApplication.BROADCAST_NOTIFICATION_MEASURE_UPDATED);

        // A measure-updated broadcast reloads everything from the DAOs, not just a redraw, because
        // the stored readings themselves changed. It only arrives between onResume and onPause,
        // while the receiver is registered.
        measureUpdatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshAllMeasureView();
            }
        };

        landscapeOrientationMonitor = new LandscapeOrientationMonitor(getActivity());
        // Turning the device to landscape acts like tapping the detailed-graph button. The button
        // is found in onCreateView, and the monitor is enabled only in onResume, so the button
        // exists by the time this listener can run.
        landscapeOrientationMonitor.setLandscapeOrientationListener(new LandscapeOrientationMonitor.LandscapeOrientationListener() {
            @Override
            public void fromPortraitToLandscape() {
                openDetailedGraphButton.performClick();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_weighing_scale_main, container, false);

        initUIElement(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Y bounds are set by hand so refreshGraphView can fix each series from 0 up to its
        // computed maximum instead of letting the graph fit the data.
        GraphUtils.initGraphTheme(measureHistoryGraphView);
        measureHistoryGraphView.getViewport().setYAxisBoundsManual(true);

        bodyWeightGoalSeries = GraphUtils.makeHorizontalLineSeries(getResources());
        measureHistoryLineSeries = GraphUtils.makeLineGraphSeries(getResources(), 0);
        measureHistoryPointSeries = GraphUtils.makeMeasurePointsGraphSeries(getResources());
        // Tapping a point hides every other point label and shows only the tapped one, then posts
        // a redraw so the change appears.
        measureHistoryPointSeries.setOnDataPointTapListener(new OnDataPointTapListener() {
            @Override
            public void onTap(Series series, DataPointInterface dataPoint) {
                measureHistoryPointSeries.hideAllPointValue();
                measureHistoryPointSeries.setPointValueVisible(dataPoint);
                refreshGraphHandler.post(refreshGraphRunnable);
            }
        });
        // All three series are added once here; later refreshes change only their data and goal
        // value through resetData and setYValue, and never add or remove series.
        measureHistoryGraphView.addSeries(bodyWeightGoalSeries);
        measureHistoryGraphView.addSeries(measureHistoryLineSeries);
        measureHistoryGraphView.addSeries(measureHistoryPointSeries);
    }

    @Override
    public void onResume() {
        super.onResume();
        UserProfilePreference defaultUserProfilePreference = AuthenticatedUser.getInstance().getDefaultUserProfilePreference();
        // The tutorial flag is saved when the delayed launch runs, and only if the screen is still
        // showing then, so a screen left within the delay shows it on the next visit.
        if (defaultUserProfilePreference.isConductedWeighingScaleTutorial() == false) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isResumed()) {
                        return;
                    }
                    Intent intent = new Intent(getActivity(), TutorialPagerActivity.class);
                    intent.putExtras(TutorialPagerActivity.makeBundle(R.array.tutorial_drawable_list_for_weighing_scale));
                    startActivity(intent);
                    defaultUserProfilePreference.setConductedWeighingScaleTutorial(true);
                    UserProfilePreferenceDao.getInstance().save(defaultUserProfilePreference);
                }
            }, 500);
        }
        // Reset before the refresh below so the graph and panel open in the user's preferred
        // weight unit.
        activeLastMeasureBodyWeightDisplayUnit = AuthenticatedUser.getInstance().getPreferredMetricUnit(MeasurementType.WEIGHT);
        getActivity().setTitle(R.string.weighing_scale_module_title);

        // The add-on button and its listener are set on each resume because onPause clears the
        // listener; the host's action bar is shared with other screens.
        actionBarEmbeddable.getActionBarHelper().enableImageAddonButton(R.drawable.actionbar_btn_add);
        actionBarEmbeddable.setAddonButtonOnClickListener(actionBarAddonButtonOnClickListener);

        // Registration is paired with unregisterReceiver in onPause; Android throws when
        // unregistering a receiver that is not registered, so the two calls must stay balanced.
        getActivity().registerReceiver(measureUpdatedReceiver, measureUpdatedFilter);

        landscapeOrientationMonitor.enable();

        // Called last so the unit chosen above is the one used for the first draw.
        refreshAllMeasureView();
    }

    @Override
    public void onPause() {
        super.onPause();

        actionBarEmbeddable.setAddonButtonOnClickListener(null);

        getActivity().unregisterReceiver(measureUpdatedReceiver);

        landscapeOrientationMonitor.disable();
    }

    /**
     * Order matters: prepareDataForGraph fills the point arrays, maxima and x range that
     * refreshGraphView reads, and fetchLastMeasure sets lastMeasure before refreshLastMeasureView
     * hands it to the panel.
     */
    private void refreshAllMeasureView() {
        prepareDataForGraph();
        fetchLastMeasure();
        refreshGraphView();
        refreshLastMeasureView();
    }

    private void prepareDataForGraph() {
        // Goal values are cleared first so a goal that was closed or removed since the last
        // refresh stops showing; values missing for a unit also stay at 0.
        bodyWeightGoalValueInKG = 0;
        bodyWeightGoalValueInPound = 0;
        bodyWeightGoalValueInStone = 0;
        List<Integer> goalTypeIds = new ArrayList<Integer>();
        // Both gain and loss goals are looked up by their enum ordinals, and only one active goal
        // is used; a closed goal is ignored even if returned.
        goalTypeIds.add(GoalType.WEIGHT_GAIN.ordinal());
        goalTypeIds.add(GoalType.WEIGHT_LOSS.ordinal());
        Goal activeGoal = GoalDao.getInstance().getActiveGoalByUserProfileIdAndGoalTypeIds(
                AuthenticatedUser.getInstance().getDefaultProfileId(), goalTypeIds);
        if (activeGoal != null && activeGoal.isClosed() == false) {
            GoalValue goalValueInKG = GoalValueDao.getInstance().getByGoalIdAndUnitId(activeGoal.getId(), MeasurementUnit.KG.ordinal());
            if (goalValueInKG != null) {
                bodyWeightGoalValueInKG = goalValueInKG.getValue();
            }
            GoalValue goalValueInPound = GoalValueDao.getInstance().getByGoalIdAndUnitId(activeGoal.getId(), MeasurementUnit.POUND.ordinal());
            if (goalValueInPound != null) {
                bodyWeightGoalValueInPound = goalValueInPound.getValue();
            }
            GoalValue goalValueInStone = GoalValueDao.getInstance().getByGoalIdAndUnitId(activeGoal.getId(), MeasurementUnit.STONE.ordinal());
            if (goalValueInStone != null) {
                bodyWeightGoalValueInStone = goalValueInStone.getValue();
            }
        }

        List<Measure> measurements = MeasureDao.getInstance().getMeasurementsForChart(AuthenticatedUser.getInstance().getDefaultProfileId(),
                MeasurementType.SCALE.ordinal(),
                -6);

        List<DataPoint> tmpBodyWeightPointsInKG = new ArrayList<DataPoint>();
        List<DataPoint> tmpBodyWeightPointsInPound = new ArrayList<DataPoint>();
        List<DataPoint> tmpBodyWeightPointsInStone = new ArrayList<DataPoint>();
        List<DataPoint> tmpBMIPoints = new ArrayList<DataPoint>();

        // initialize graph y-max with bodyWeightGoal
        maxYForBodyWeightPointsInKGSeries = bodyWeightGoalValueInKG;
        // Starting from the goal means the goal line always fits under the axis top. For example,
        // a 70 kg goal with readings up to 65 kg leaves the KG maximum at 70 before rounding; with
        // no goal the start is 0.
        maxYForBodyWeightPointsInPoundSeries = bodyWeightGoalValueInPound;
        maxYForBodyWeightPointsInStoneSeries = bodyWeightGoalValueInStone;
        maxYForBMISeries = 0;

        for (int i = 0, measurementSize = measurements.size(); i < measurementSize; i++) {
            Measure measure = measurements.get(i);
            Date createdAt = measure.getCreatedAt();
            // Each reading is moved to midnight of its local day and its milliseconds are dropped,
            // since integer division by 1000 and multiplication back turns 1712345678901 into
            // 1712345678000. Points therefore sit on day boundaries, matching the day labels set
            // below.
            createdAt.setHours(0);
            createdAt.setMinutes(0);
            createdAt.setSeconds(0);
            createdAt.setTime(createdAt.getTime() / 1000 * 1000);

            // Weight is read from the WEIGHT subset and each unit is stored as its own value, so
            // the three unit series are filled independently and a missing unit skips only that
            // point.
            MeasureSet bodyWeightMeasureSet = MeasureSetDao.getInstance().getByMeasureIdAndMeasureSubTypeId(measure.getId(), MeasurementType.WEIGHT.ordinal());
            if (bodyWeightMeasureSet != null) {
                MeasureValue bodyWeightInKG = MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(bodyWeightMeasureSet.getId(), MeasurementUnit.KG.ordinal());
                if (bodyWeightInKG != null) {
                    tmpBodyWeightPointsInKG.add(new DataPoint(createdAt, bodyWeightInKG.getRawValue()));
                    if (maxYForBodyWeightPointsInKGSeries < bodyWeightInKG.getRawValue()) {
                        maxYForBodyWeightPointsInKGSeries = bodyWeightInKG.getRawValue();
                    }
                }
                MeasureValue bodyWeightInPound = MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(bodyWeightMeasureSet.getId(), MeasurementUnit.POUND.ordinal());
                if (bodyWeightInPound != null) {
                    tmpBodyWeightPointsInPound.add(new DataPoint(createdAt, bodyWeightInPound.getRawValue()));
                    if (maxYForBodyWeightPointsInPoundSeries < bodyWeightInPound.getRawValue()) {
                        maxYForBodyWeightPointsInPoundSeries = bodyWeightInPound.getRawValue();
                    }
                }
                MeasureValue bodyWeightInStone = MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(bodyWeightMeasureSet.getId(), MeasurementUnit.STONE.ordinal());
                if (bodyWeightInStone != null) {
                    tmpBodyWeightPointsInStone.add(new DataPoint(createdAt, bodyWeightInStone.getRawValue()));
                    if (maxYForBodyWeightPointsInStoneSeries < bodyWeightInStone.getRawValue()) {
                        maxYForBodyWeightPointsInStoneSeries = bodyWeightInStone.getRawValue();
                    }
                }
            }

            // BMI comes from a separate subset in its own unit, so a reading can add a weight
            // point without a BMI point or the other way round.
            MeasureSet bmiMeasureSet = MeasureSetDao.getInstance().getByMeasureIdAndMeasureSubTypeId(measure.getId(), MeasurementType.BMI.ordinal());
            if (bmiMeasureSet != null) {
                MeasureValue bmiValue = MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(bmiMeasureSet.getId(), MeasurementUnit.KG_PER_M2.ordinal());
                if (bmiValue != null) {
                    tmpBMIPoints.add(new DataPoint(createdAt, bmiValue.getRawValue()));
                    if (maxYForBMISeries < bmiValue.getRawValue()) {
                        maxYForBMISeries = bmiValue.getRawValue();
                    }
                }
            }
        }
        // The raw maxima are passed through evaluateGraphGreatestY to get the value used as the
        // y-axis top.
        maxYForBodyWeightPointsInKGSeries = GraphConstant.evaluateGraphGreatestY(maxYForBodyWeightPointsInKGSeries);
        maxYForBodyWeightPointsInPoundSeries = GraphConstant.evaluateGraphGreatestY(maxYForBodyWeightPointsInPoundSeries);
        maxYForBodyWeightPointsInStoneSeries = GraphConstant.evaluateGraphGreatestY(maxYForBodyWeightPointsInStoneSeries);
        maxYForBMISeries = GraphConstant.evaluateGraphGreatestY(maxYForBMISeries);

        bodyWeightPointsInKG = GraphUtils.makeDataPointArray(tmpBodyWeightPointsInKG);
        bodyWeightPointsInPound = GraphUtils.makeDataPointArray(tmpBodyWeightPointsInPound);
        bodyWeightPointsInStone = GraphUtils.makeDataPointArray(tmpBodyWeightPointsInStone);
        bmiPoints = GraphUtils.makeDataPointArray(tmpBMIPoints);

        // The x window is anchored on the last element of the list, or on the current time when
        // there are no readings, so an empty history still shows a week ending today.
        Date latestDate = null;
        if (measurements.size() > 0) {
            latestDate = measurements.get(measurements.size() - 1).getCreatedAt();
        }

        if (latestDate == null) {
            latestDate = new Date();
        }

        latestDate.setHours(0);
        latestDate.setMinutes(0);
        latestDate.setSeconds(0);

        // The window runs from six days before the anchor day to one day after it. For an anchor
        // on the 10th, min X is the 4th at midnight and max X is the 11th, so the 8 labels fall on
        // the 4th through the 11th, one per day. The calendar is reset with setTime before the
        // second add, so both offsets count from the anchor.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(latestDate);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        measureHistoryGraphView.getViewport().setMaxX(calendar.getTimeInMillis());

        calendar.setTime(latestDate);
        calendar.add(Calendar.DAY_OF_MONTH, -6);
        measureHistoryGraphView.getViewport().setMinX(calendar.getTimeInMillis());

        measureHistoryGraphView.getViewport().setXAxisBoundsManual(true);
        measureHistoryGraphView.getGridLabelRenderer().setNumHorizontalLabels(8);
    }

    private void fetchLastMeasure() {
        lastMeasure = MeasureDao.getInstance().getLatestMeasure(
                AuthenticatedUser.getInstance().getDefaultProfileId(),
                MeasurementType.SCALE.ordinal());
    }

    private void refreshLastMeasureView() {
        historyDetailView.fillData(lastMeasure, activeLastMeasureBodyWeightDisplayUnit, false);
    }

    private Handler refreshGraphHandler = new Handler();
    private Runnable refreshGraphRunnable = new Runnable() {
        @Override
        public void run() {
            refreshGraphView();
        }
    };

    /**
     * Selection states, goal line and legend are all cleared first, so each branch turns on only
     * what applies to it; the BMI branch never shows a goal.
     */
    private void refreshGraphView() {
        showBodyWeightSeriesButton.setSelected(false);
        showBMISeriesButton.setSelected(false);
        bodyWeightGoalSeries.setVisible(false);
        goalLegendLayout.setVisibility(View.GONE);
        switch (visibleSeriesMeasurementType) {
            case BMI:
                graphYAxisTitleView.setText(R.string.weighing_scale_graph_y_axis_title_bmi_unit);
                measureHistoryGraphView.getViewport().setMinY(0);
                measureHistoryGraphView.getViewport().setMaxY(maxYForBMISeries);
                measureHistoryLineSeries.resetData(bmiPoints);
                measureHistoryPointSeries.resetData(bmiPoints);

                showBMISeriesButton.setSelected(true);
                break;
            case WEIGHT:
            default:
                // Each weight unit uses its own label, point array, axis top and goal value; both
                // line and point series get the same array so the dots sit on the line.
                switch (activeLastMeasureBodyWeightDisplayUnit) {
                    case POUND:
                        graphYAxisTitleView.setText(R.string.weighing_scale_graph_y_axis_title_body_weight_in_pound);
                        measureHistoryGraphView.getViewport().setMinY(WeightStandard.kgToPound(0.0f));
                        measureHistoryGraphView.getViewport().setMaxY(maxYForBodyWeightPointsInPoundSeries);
                        measureHistoryLineSeries.resetData(bodyWeightPointsInPound);
                        measureHistoryPointSeries.resetData(bodyWeightPointsInPound);

                        // The legend appears only when a goal exists in this unit, and the goal
                        // series gets that value as its y position.
                        if (bodyWeightGoalValueInPound > 0) {
                            bodyWeightGoalSeries.setYValue(bodyWeightGoalValueInPound);
                            goalLegendLayout.setVisibility(View.VISIBLE);
                        }
                        break;
                    case STONE:
                        graphYAxisTitleView.setText(R.string.weighing_scale_graph_y_axis_title_body_weight_in_stone);
                        measureHistoryGraphView.getViewport().setMinY(WeightStandard.kgToStone(0.0f));
                        measureHistoryGraphView.getViewport().setMaxY(maxYForBodyWeightPointsInStoneSeries);
                        measureHistoryLineSeries.resetData(bodyWeightPointsInStone);
                        measureHistoryPointSeries.resetData(bodyWeightPointsInStone);

                        if (bodyWeightGoalValueInStone > 0) {
                            bodyWeightGoalSeries.setYValue(bodyWeightGoalValueInStone);
                            goalLegendLayout.setVisibility(View.VISIBLE);
                        }
                        break;
                    case KG:
                    default:
                        graphYAxisTitleView.setText(R.string.weighing_scale_graph_y_axis_title_body_weight_in_kg);
                        measureHistoryGraphView.getViewport().setMinY(0);
                        measureHistoryGraphView.getViewport().setMaxY(maxYForBodyWeightPointsInKGSeries);
                        measureHistoryLineSeries.resetData(bodyWeightPointsInKG);
                        measureHistoryPointSeries.resetData(bodyWeightPointsInKG);

                        if (bodyWeightGoalValueInKG > 0) {
                            bodyWeightGoalSeries.setYValue(bodyWeightGoalValueInKG);
                            goalLegendLayout.setVisibility(View.VISIBLE);
                        }
                        break;
                }

                showBodyWeightSeriesButton.setSelected(true);
                break;
        }
    }

    private void initUIElement(View view) {
        // The help dialog is built once per view, and its OK button has an empty handler. The help
        // button is hidden just below, so the dialog shows only if that visibility is changed.
        helpDialog = new ThemedAlertDialog(getActivity());
        helpDialog.setTitle(R.string.weighing_scale_help_dialog_title);
        helpDialog.setMessage(getString(R.string.weighing_scale_help_dialog_content));
        helpDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        helpButton = (ImageButton) view.findViewById(R.id.helpButton);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                helpDialog.show();
            }
        });
        helpButton.setVisibility(View.GONE);

        openDetailedGraphButton = (ImageButton) view.findViewById(R.id.openDetailedGraphButton);
        openDetailedGraphButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The detailed graph opens in the unit currently active here, not the stored
                // preference.
                Intent intent = new Intent(getActivity(), WeighingScaleMeasureHistoryGraphActivity.class);
                intent.putExtras(WeighingScaleMeasureHistoryGraphActivity.makeRequest(activeLastMeasureBodyWeightDisplayUnit));
                startActivity(intent);
            }
        });

        showBodyWeightSeriesButton = (Button) view.findViewById(R.id.showBodyWeightSeriesButton);
        showBodyWeightSeriesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the series that is already shown does nothing; otherwise the type
                // changes and a redraw is posted using the arrays already loaded.
                if (!visibleSeriesMeasurementType.equals(MeasurementType.WEIGHT)) {
                    visibleSeriesMeasurementType = MeasurementType.WEIGHT;
                    refreshGraphHandler.removeCallbacks(null);
                    refreshGraphHandler.post(refreshGraphRunnable);
                }
            }
        });
        showBMISeriesButton = (Button) view.findViewById(R.id.showBMISeriesButton);
        showBMISeriesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!visibleSeriesMeasurementType.equals(MeasurementType.BMI)) {
                    visibleSeriesMeasurementType = MeasurementType.BMI;
                    refreshGraphHandler.removeCallbacks(null);
                    refreshGraphHandler.post(refreshGraphRunnable);
                }
            }
        });
        goalLegendLayout = (ViewGroup) view.findViewById(R.id.goalLegendLayout);
        measureHistoryGraphView = (GraphView) view.findViewById(R.id.measureHistoryGraphView);
        graphYAxisTitleView = (TextView) view.findViewById(R.id.graphYAxisTitleView);

        historyDetailView = (WeighingScaleMeasureHistoryDetailView) view.findViewById(R.id.historyDetailView);
        historyDetailView.setListener(weighingScaleMeasureHistoryDetailViewListener);
        historyDetailView.setOnClickListener(startHistoryCalendarListener);

        startMeasureButton = (Button) view.findViewById(R.id.startMeasureButton);
        startMeasureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: missing Bluetooth permissions open the settings page; then,
                // unless the user is in offline mode, a missing network shows a warning; only when
                // both pass does the measurement screen start.
                if (!BluetoothLeService.hasPermissions(getActivity())) {
                    BluetoothLeService.openSettingPage(getActivity());
                } else if (!NetworkUtil.isNetworkConnected(getActivity()) && !AuthenticatedUser.getInstance().isOfflineMode()) {
                    // A new dialog is built on each blocked tap; its OK handler is empty.
                    netwrokDialog = new ThemedAlertDialog(getActivity());
                    netwrokDialog.setTitle(R.string.dialog_title_warning);
                    netwrokDialog.setMessage(getString(R.string.measurement_warning_network_required));
                    netwrokDialog.setButton(
                            DialogInterface.BUTTON_POSITIVE,
                            getString(R.string.button_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    netwrokDialog.show();
                } else {
                    // The measurement result is not read in onActivityResult; the readings are
                    // reloaded when this fragment resumes after the activity closes.
                    Intent intent = new Intent(getActivity(), WeighingScaleMeasurementActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_START_MEASUREMENT);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful manual entry is handled. If it created a reading for another device
        // type, the host, which must be MainActivity here, switches to that type's main screen; a
        // scale reading needs no action because onResume reloads the data.
        if (requestCode == REQUEST_CODE_ADD_MANUAL_MEASUREMENT) {
            if (resultCode == Activity.RESULT_OK) {
                // The extra key is the package name followed by the constant, matching how the
                // manual-entry screen names it.
                String createdDeviceTypeIntentKey = MainApplication.getAppPackageName() + ManualMeasurementActivity.RETURNED_EXTRA_CREATED_DEVICE_TYPE;
                if (data.hasExtra(createdDeviceTypeIntentKey)) {
                    MeasurementType createdMeasurementType = (MeasurementType) data.getSerializableExtra(createdDeviceTypeIntentKey);
                    if (createdMeasurementType != null && !createdMeasurementType.equals(MeasurementType.SCALE)) {
                        // refresh to corresponding fragment
                        MainActivity mainActivity = (MainActivity) getActivity();
                        mainActivity.navigateToMeasurementMainScreen(createdMeasurementType);
                    }
                }
            }
        }
    }

}
