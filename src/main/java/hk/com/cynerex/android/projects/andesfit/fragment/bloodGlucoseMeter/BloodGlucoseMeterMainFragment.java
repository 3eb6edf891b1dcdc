/*
 * Shows the blood glucose meter screen: a one-week graph of glucose or cholesterol readings for
 * the default profile, and a detail panel for the latest reading. The fragment turns readings into
 * six point arrays, one per series (pre-meal glucose, post-meal glucose, cholesterol) and unit
 * (mg/dL, mmol/L), plus a matching upper Y bound for each. refreshGraphView then only picks one
 * array and bound, chosen by visibleSeriesMeasurementType, glucoseProfile and
 * activeBloodSubstanceConcentrationDisplayUnit. So prepareDataForGraph must run before any graph
 * refresh. Data is rebuilt on resume and whenever the measure-updated broadcast arrives. Unit
 * toggles, series buttons and point taps only post a redraw.
 */
package hk.com.cynerex.android.projects.andesfit.fragment.bloodGlucoseMeter;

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
import hk.com.cynerex.android.projects.andesfit.activity.bloodGlucoseMeter.BloodGlucoseMeterMeasureHistoryGraphActivity;
import hk.com.cynerex.android.projects.andesfit.activity.bloodGlucoseMeter.BloodGlucoseMeterMeasurementActivity;
import hk.com.cynerex.android.projects.andesfit.activity.history.HistoryCalendarActivity;
import hk.com.cynerex.android.projects.andesfit.activity.manualMeasurement.ManualMeasurementActivity;
import hk.com.cynerex.android.projects.andesfit.bluetooth.BluetoothLeService;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureSetDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureValueDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.UserProfilePreferenceDao;
import hk.com.cynerex.android.projects.andesfit.db.model.Measure;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureSet;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureValue;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfilePreference;
import hk.com.cynerex.android.projects.andesfit.graph.GraphUtils;
import hk.com.cynerex.android.projects.andesfit.graph.series.MeasurePointsGraphSeries;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.metric.standard.BloodCholesterolStandard;
import hk.com.cynerex.android.projects.andesfit.metric.standard.BloodGlucoseStandard;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.ui.ActionBarHelper;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedAlertDialog;
import hk.com.cynerex.android.projects.andesfit.util.LandscapeOrientationMonitor;
import hk.com.cynerex.android.projects.andesfit.util.NetworkUtil;
import hk.com.cynerex.android.projects.andesfit.view.measureHistoryDetailView.BloodGlucoseMeterMeasureHistoryDetailView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Fragment hosted by an activity that implements ActionBarHelper.ActionBarEmbeddable; onAttach
 * enforces this, and the action bar add button is wired to it only while the fragment is resumed.
 */
public class BloodGlucoseMeterMainFragment extends Fragment {
    public static final String TAG = BloodGlucoseMeterMainFragment.class.getSimpleName();

    /**
     * Request code matched in onActivityResult to recognise the result of the manual entry screen
     * opened from the action bar add button.
     */
    private static final int REQUEST_CODE_ADD_MANUAL_MEASUREMENT = 1025;
    private static final int REQUEST_CODE_START_MEASUREMENT = 1026;

    /**
     * Host activity cast in onAttach; used to show the add button and to attach or clear its click
     * listener in onResume and onPause.
     */
    private ActionBarHelper.ActionBarEmbeddable actionBarEmbeddable;
    private View.OnClickListener actionBarAddonButtonOnClickListener;

    /**
     * Filter and receiver are built once in onCreate, registered in onResume and unregistered in
     * onPause, so broadcasts are handled only while the screen is in front.
     */
    private IntentFilter measureUpdatedFilter;
    private BroadcastReceiver measureUpdatedReceiver;

    /**
     * Enabled only between onResume and onPause, so its landscape callback can rely on the views
     * from onCreateView already existing.
     */
    private LandscapeOrientationMonitor landscapeOrientationMonitor;

    private ImageButton helpButton;
    private ThemedAlertDialog helpDialog;

    private ImageButton openDetailedGraphButton;

    private Button showGlucosePreMealSeriesButton;
    private Button showGlucosePostMealSeriesButton;
    private Button showCholesterolSeriesButton;
    private TextView graphYAxisTitleView;
    private GraphView measureHistoryGraphView;
    private LineGraphSeries<DataPoint> measureHistoryLineSeries;
    private MeasurePointsGraphSeries<DataPoint> measureHistoryPointSeries;

    private TextView historyDetailTitleView;
    private BloodGlucoseMeterMeasureHistoryDetailView historyDetailView;

    private Button startMeasureButton;

    private ThemedAlertDialog netwrokDialog;

    /**
     * Tapping the last-reading detail panel opens the history calendar for this device type.
     */
    private View.OnClickListener startHistoryCalendarListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), HistoryCalendarActivity.class);
            intent.putExtras(HistoryCalendarActivity.makeExtras(MeasurementType.BLOOD_GLUCOSE_METER, null));
            startActivity(intent);
        }
    };

    /**
     * Unit used for both the graph and the detail panel. It is reset from the user's preferred
     * unit on every onResume, so a toggle made in the panel lasts only until the screen is resumed
     * again.
     */
    private MeasurementUnit activeBloodSubstanceConcentrationDisplayUnit;

    /**
     * Together with glucoseProfile this selects the plotted series: CHOLESTEROL shows the
     * cholesterol arrays, and GLUCOSE shows the pre-meal arrays when glucoseProfile is 1 or the
     * post-meal arrays when it is 2.
     */
    private MeasurementType visibleSeriesMeasurementType = MeasurementType.GLUCOSE;
    /**
     * Only the series buttons write this field, and they set only 1 or 2. These match the raw
     * values of the glucose profile reading that prepareDataForGraph uses to split glucose
     * readings.
     */
    private int glucoseProfile=1;
    /**
     * Upper Y bounds, one per series and unit. Each is zeroed, raised to the largest raw value
     * seen, then passed through GraphConstant.evaluateGraphGreatestY in prepareDataForGraph.
     * refreshGraphView only reads them.
     */
    private float maxYForPerMealGlucoseInMgPerDlSeries = 0.0f;
    private float maxYForPerMealGlucoseInMmolPerLSeries = 0.0f;
    private float maxYForPostMealGlucoseInMgPerDlSeries = 0.0f;
    private float maxYForPostMealGlucoseInMmolPerLSeries = 0.0f;
    private float maxYForCholesterolInMgPerDlSeries = 0.0f;
    private float maxYForCholesterolInMmolPerLSeries = 0.0f;

    /**
     * Point arrays built by prepareDataForGraph and handed as-is to both graph series; they stay
     * null until the first data refresh in onResume.
     */
    private DataPoint perMealGlucoseInMgPerDlPoints[];
    private DataPoint perMealGlucoseInMmolPerLPoints[];
    private DataPoint postMealGlucoseInMgPerDlPoints[];
    private DataPoint postMealGlucoseInMmolPerLPoints[];
    private DataPoint cholesterolInMgPerDlPoints[];
    private DataPoint cholesterolInMmolPerLPoints[];

    /**
     * Receives unit changes from the detail panel. Any unit other than MMOL_PER_L is stored as
     * MG_PER_DL, so the graph always has a matching array.
     */
    private BloodGlucoseMeterMeasureHistoryDetailView.BloodGlucoseMeterMeasureHistoryDetailViewListener bloodGlucoseMeterMeasureHistoryDetailViewListener = new BloodGlucoseMeterMeasureHistoryDetailView.BloodGlucoseMeterMeasureHistoryDetailViewListener() {
        @Override
        public void onToggleUnitButtonClicked(final MeasurementUnit updatedBloodSubstanceConcentrationDisplayUnit) {
            switch (updatedBloodSubstanceConcentrationDisplayUnit) {
                case MMOL_PER_L:
                    activeBloodSubstanceConcentrationDisplayUnit = updatedBloodSubstanceConcentrationDisplayUnit;
                    break;
                case MG_PER_DL:
                default:
                    activeBloodSubstanceConcentrationDisplayUnit = MeasurementUnit.MG_PER_DL;
                    break;
            }
            // Only the graph is redrawn here. Both units' arrays already exist, so no database
            // query is needed.
            refreshGraphHandler.post(refreshGraphRunnable);
        }
    };

    /**
     * Latest reading of this device type, filled by fetchLastMeasure and shown by
     * refreshLastMeasureView; null when the profile has none.
     */
    private Measure lastMeasure = null;

    /**
     * Handler bound to the looper of the thread that builds the fragment. Posting
     * refreshGraphRunnable defers the redraw until the current click or tap callback has returned.
     */
    private Handler refreshGraphHandler = new Handler();
    private Runnable refreshGraphRunnable = new Runnable() {
        public void run() {
            refreshGraphView();
        };
    };

    /**
     * The cast throws a ClassCastException at attach time if the host does not implement
     * ActionBarEmbeddable, rather than failing later in onResume. The message names the missing
     * interface.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            actionBarEmbeddable = (ActionBarHelper.ActionBarEmbeddable) getActivity();
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() + " must implement " + ActionBarHelper.ActionBarEmbeddable.class.getSimpleName());
        }
    }

    /**
     * Creates the listeners and the receiver once per fragment instance. onResume and onPause only
     * attach and detach them, so the same objects are passed to register and unregister.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The add button opens the manual entry screen for this device type. The result comes back
        // through onActivityResult under REQUEST_CODE_ADD_MANUAL_MEASUREMENT.
        actionBarAddonButtonOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ManualMeasurementActivity.class);
                intent.putExtras(ManualMeasurementActivity.makeRequest(MeasurementType.BLOOD_GLUCOSE_METER, true));
                startActivityForResult(intent, REQUEST_CODE_ADD_MANUAL_MEASUREMENT);
            }
        };

        // The action string is the app package name followed by the measure-updated constant. The
        // sender must build the same string for this receiver to fire.
        measureUpdatedFilter = new IntentFilter(MainApplication.getAppPackageName() + MainApplication.BROADCAST_NOTIFICATION_MEASURE_UPDATED);
        measureUpdatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs the full rebuild, database queries included, not just a redraw, since the
                // stored readings may have changed.
                refreshAllMeasureView();
            }
        };

        landscapeOrientationMonitor = new LandscapeOrientationMonitor(getActivity());
        landscapeOrientationMonitor.setLandscapeOrientationListener(new LandscapeOrientationMonitor.LandscapeOrientationListener() {
            @Override
            public void fromPortraitToLandscape() {
                // Turning the device to landscape reuses the detailed graph button's click
                // handler, so the detailed graph opens with the unit currently shown.
                openDetailedGraphButton.performClick();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_blood_glucose_meter_main, container, false);

        // Looks up every child view and sets up its listeners. onViewCreated depends on
        // measureHistoryGraphView being set here.
        initUIElement(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        GraphUtils.initGraphTheme(measureHistoryGraphView);
        // Y bounds are set by hand for each series and unit in refreshGraphView; without this the
        // graph would scale to the data itself.
        measureHistoryGraphView.getViewport().setYAxisBoundsManual(true);

        // A line series and a point series are both added, and refreshGraphView always loads them
        // with the same array, so the dots sit on the line.
        measureHistoryLineSeries = GraphUtils.makeLineGraphSeries(getResources(), 0);

        measureHistoryPointSeries = GraphUtils.makeMeasurePointsGraphSeries(getResources());
        measureHistoryPointSeries.setOnDataPointTapListener(new OnDataPointTapListener() {
            @Override
            public void onTap(Series series, DataPointInterface dataPoint) {
                // Only one value label is shown at a time: all are hidden before the tapped
                // point's label is made visible, then a redraw is posted.
                measureHistoryPointSeries.hideAllPointValue();
                measureHistoryPointSeries.setPointValueVisible(dataPoint);
                refreshGraphHandler.post(refreshGraphRunnable);
            }
        });

        // The point series is added after the line series, so the dots are drawn over the line.
        measureHistoryGraphView.addSeries(measureHistoryLineSeries);
        measureHistoryGraphView.addSeries(measureHistoryPointSeries);
    }

    @Override
    public void onResume() {
        super.onResume();

        UserProfilePreference userProfilePreference = AuthenticatedUser.getInstance().getDefaultUserProfilePreference();
        // The delayed tutorial opens only if the screen is still showing, and the flag is saved
        // once it has opened, so a screen left within the 500 ms delay shows it on the next visit.
        if (!userProfilePreference.isConductedBloodGlucoseMeterTutorial()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isResumed()) {
                        return;
                    }
                    Intent intent = new Intent(getActivity(), TutorialPagerActivity.class);
                    intent.putExtras(TutorialPagerActivity.makeBundle(R.array.tutorial_drawable_list_for_blood_glucose_meter));
                    startActivity(intent);
                    userProfilePreference.setConductedBloodGlucoseMeterTutorial(true);
                    UserProfilePreferenceDao.getInstance().save(userProfilePreference);
                }
            }, 500);
        }

        // The display unit starts from the user's stored preference for glucose every time the
        // screen resumes. It is also used for cholesterol, as one field serves both series.
        activeBloodSubstanceConcentrationDisplayUnit = AuthenticatedUser.getInstance().getPreferredMetricUnit(MeasurementType.GLUCOSE);

        getActivity().setTitle(R.string.blood_glucose_meter_module_title);

        // The add button is set up on each resume because onPause clears its listener.
        actionBarEmbeddable.getActionBarHelper()
                .enableImageAddonButton(R.drawable.actionbar_btn_add);
        actionBarEmbeddable.setAddonButtonOnClickListener(actionBarAddonButtonOnClickListener);

        // Must stay paired with the unregisterReceiver in onPause; the same receiver object is
        // used for both calls.
        getActivity().registerReceiver(measureUpdatedReceiver, measureUpdatedFilter);

        landscapeOrientationMonitor.enable();

        // Loads all data after the unit above is set, so the first draw uses the preferred unit.
        refreshAllMeasureView();
    }

    /**
     * Undoes onResume's listener, receiver and orientation monitor, so no callback reaches the
     * fragment while it is not in front.
     */
    @Override
    public void onPause() {
        super.onPause();
        actionBarEmbeddable.setAddonButtonOnClickListener(null);

        getActivity().unregisterReceiver(measureUpdatedReceiver);

        landscapeOrientationMonitor.disable();
    }

    /**
     * The order matters. prepareDataForGraph fills the arrays, Y bounds and X range.
     * fetchLastMeasure sets lastMeasure. The two refresh calls then only read those fields.
     */
    private void refreshAllMeasureView() {
        prepareDataForGraph();

        fetchLastMeasure();

        refreshGraphView();

        refreshLastMeasureView();
    }

    /**
     * Rebuilds all six point arrays and Y bounds from the database for the default profile and
     * fixes the graph's X range. Cholesterol keeps every reading, while glucose keeps only the
     * latest reading per calendar day for each meal profile and unit.
     */
    private void prepareDataForGraph() {
        // Cholesterol readings of this device type; each one is checked below for a CHOLESTEROL
        // measure set.
        List<Measure> measurements = MeasureDao.getInstance().getMeasurementsForChartIncludeSubType(AuthenticatedUser.getInstance().getDefaultProfileId(), MeasurementType.BLOOD_GLUCOSE_METER.ordinal(), MeasurementType.CHOLESTEROL.ordinal(), -7);
        List<DataPoint> cholesterolInMgPerDlDataPointList = new ArrayList<DataPoint>();
        List<DataPoint> cholesterolInMmolPerLDataPointList = new ArrayList<DataPoint>();

        // Bounds are reset before the loop so a smaller data set after a delete or update can
        // lower the axis.
        maxYForCholesterolInMgPerDlSeries = 0.0f;
        maxYForCholesterolInMmolPerLSeries = 0.0f;

        DataPoint xy;
        // Every cholesterol reading becomes a point, with no per-day merging, so two readings on
        // one day give two points at the same X.
        for (Integer i = 0, size = measurements.size(); i < size; i++) {
            Measure measure = measurements.get(i);


            Date measureTime = measure.getCreatedAt();

            // Each reading's time is moved to its day's start and the millisecond part is dropped
            // by integer division. For example, 1700000123456 ms becomes 1700000123000 ms. This
            // puts cholesterol points on the same day positions as the graph's labels.
            measureTime.setHours(0);
            measureTime.setMinutes(0);
            measureTime.setSeconds(0);
            measureTime.setTime(measureTime.getTime() / 1000 * 1000);

            // A reading without a CHOLESTEROL set is skipped. A set without a value in one unit
            // simply lacks a point in that unit's array.
            MeasureSet measureSet = MeasureSetDao.getInstance().getByMeasureIdAndMeasureSubTypeId(measure.getId(), MeasurementType.CHOLESTEROL.ordinal());

            if (measureSet != null) {
                MeasureValue mgPerDlMeasureValue = MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(measureSet.getId(), MeasurementUnit.MG_PER_DL.ordinal());
                if (mgPerDlMeasureValue != null) {
                    xy = new DataPoint(measureTime, Double.valueOf(mgPerDlMeasureValue.getRawValue()).doubleValue());
                    cholesterolInMgPerDlDataPointList.add(xy);

                    // Raw values are compared before any scaling; evaluateGraphGreatestY is
                    // applied once after the loop.
                    if (maxYForCholesterolInMgPerDlSeries < mgPerDlMeasureValue.getRawValue()) {
                        maxYForCholesterolInMgPerDlSeries = mgPerDlMeasureValue.getRawValue();
                    }
                }

                MeasureValue mmolPerLMeasureValue = MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(measureSet.getId(), MeasurementUnit.MMOL_PER_L.ordinal());
                if (mmolPerLMeasureValue != null) {
                    xy = new DataPoint(measureTime, Double.valueOf(mmolPerLMeasureValue.getRawValue()).doubleValue());
                    cholesterolInMmolPerLDataPointList.add(xy);

                    if (maxYForCholesterolInMmolPerLSeries < mmolPerLMeasureValue.getRawValue()) {
                        maxYForCholesterolInMmolPerLSeries = mmolPerLMeasureValue.getRawValue();
                    }
                }
            }
        }

        // Turns the largest cholesterol value into the Y bound used when that series is shown.
        maxYForCholesterolInMgPerDlSeries = GraphConstant.evaluateGraphGreatestY(maxYForCholesterolInMgPerDlSeries);
        maxYForCholesterolInMmolPerLSeries = GraphConstant.evaluateGraphGreatestY(maxYForCholesterolInMmolPerLSeries);

        cholesterolInMgPerDlPoints = GraphUtils.makeDataPointArray(cholesterolInMgPerDlDataPointList);
        cholesterolInMmolPerLPoints = GraphUtils.makeDataPointArray(cholesterolInMmolPerLDataPointList);

        // Glucose readings of this device type. Each must carry both a GLUCOSE set and a
        // GLUCOSE_PROFILE set; the profile's value picks the series.
        List<Measure> glucoseMeasurements = MeasureDao.getInstance().getMeasurementsForChartForGlucose(AuthenticatedUser.getInstance().getDefaultProfileId(), MeasurementType.BLOOD_GLUCOSE_METER.ordinal(), MeasurementType.GLUCOSE.ordinal(), -7 );
        List<DataPoint> perMealGlucoseInMgPerDlDataPointList = new ArrayList<DataPoint>();
        List<DataPoint> postMealGlucoseInMgPerDlDataPointList = new ArrayList<DataPoint>();
        List<DataPoint> perMealGlucoseInMmolPerLDataPointList = new ArrayList<DataPoint>();
        List<DataPoint> postMealGlucoseInMmolPerLDataPointList = new ArrayList<DataPoint>();

        // The four glucose bounds are reset as well, so every series is recomputed from the
        // current data alone.
        maxYForPerMealGlucoseInMgPerDlSeries = 0.0f;
        maxYForPerMealGlucoseInMmolPerLSeries = 0.0f;
        maxYForPostMealGlucoseInMgPerDlSeries = 0.0f;
        maxYForPostMealGlucoseInMmolPerLSeries = 0.0f;

        // Mutable date and value pair used while merging readings per day. Fields are replaced in
        // place when a later reading on the same day is found.
        class glucoseTime{
            public Date date;
            public Double value;

            public glucoseTime(final Date date, final Double value){
                this.date = date;
                this.value = value;
            }
        };
        // One working list per series and unit, holding at most one entry per calendar day.
        ArrayList<glucoseTime> perMealGlucoseInMgPerDlTimes = new ArrayList<glucoseTime>();
        ArrayList<glucoseTime> postMealGlucoseInMgPerDlTimes = new ArrayList<glucoseTime>();
        ArrayList<glucoseTime> perMealGlucoseInMmolPerLTimes = new ArrayList<glucoseTime>();
        ArrayList<glucoseTime> postMealGlucoseInMmolPerLTimes = new ArrayList<glucoseTime>();

        // Glucose times are not moved to midnight here, because the merge below compares full
        // times to keep the latest reading of each day.
        for (Integer i = 0, size = glucoseMeasurements.size(); i < size; i++) {
            Measure measure = glucoseMeasurements.get(i);
            Date measureTime = measure.getCreatedAt();

            // The profile set is read from the same measure as the glucose set; its first value
            // decides whether the reading is pre-meal or post-meal.
            MeasureSet glucoseMeasureSet = MeasureSetDao.getInstance().getByMeasureIdAndMeasureSubTypeId(measure.getId(), MeasurementType.GLUCOSE.ordinal());
            MeasureSet glucoseProfileMeasureSet = MeasureSetDao.getInstance().getByMeasureIdAndMeasureSubTypeId(measure.getId(), MeasurementType.GLUCOSE_PROFILE.ordinal());

            if (glucoseMeasureSet != null) {
                MeasureValue mgPerDlMeasureValue = MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(glucoseMeasureSet.getId(), MeasurementUnit.MG_PER_DL.ordinal());
                if (mgPerDlMeasureValue != null) {
                    xy = new DataPoint(measureTime, Double.valueOf(mgPerDlMeasureValue.getRawValue()).doubleValue());
                    // Only the first value of the profile set is used.
                    MeasureValue mvalue = glucoseProfileMeasureSet.getMeasureValueCollection().iterator().next();
                    float fvalue = mvalue.getRawValue();
                    // Raw profile value 1 goes to the pre-meal lists and 2 to the post-meal lists.
                    // A reading with any other profile value adds no point and does not affect any
                    // Y bound.
                    if (fvalue == 1) {
                        // Linear search for an entry on the same year, month and day. If one
                        // exists, it takes this reading's time and value only when this reading is
                        // later, so each day ends with its latest reading. For example, 110 at
                        // 08:00 then 95 at 12:00 leaves 95.
                        int foundDuplicate = 0;
                        for(int j=0;j<perMealGlucoseInMgPerDlTimes.size();j++) {
                            glucoseTime temp = perMealGlucoseInMgPerDlTimes.get(j);

                            if (temp.date.getYear() == measureTime.getYear() && temp.date.getMonth() == measureTime.getMonth() && temp.date.getDate() == measureTime.getDate()) {
                                foundDuplicate = 1;
                                if (measureTime.getTime()>temp.date.getTime()){
                                    temp.date = measureTime;
                                    temp.value = Double.valueOf(mgPerDlMeasureValue.getRawValue());
                                }
                                break;
                            }
                        }
                        // No entry for that day yet, so the reading starts one.
                        if (foundDuplicate==0) {
                            perMealGlucoseInMgPerDlTimes.add(new glucoseTime(measureTime, Double.valueOf(mgPerDlMeasureValue.getRawValue())));
                        }

                        // The bound is raised by every reading, including ones later replaced in
                        // the merge. In the 110 and 95 example above, the axis is sized from 110
                        // though only 95 is plotted.
                        if (maxYForPerMealGlucoseInMgPerDlSeries < mgPerDlMeasureValue.getRawValue()) {
                            maxYForPerMealGlucoseInMgPerDlSeries = mgPerDlMeasureValue.getRawValue();
                        }
                    } else
                    if (fvalue == 2) {
                        int foundDuplicate = 0;
                        for(int j=0;j<postMealGlucoseInMgPerDlTimes.size();j++) {
                            glucoseTime temp = postMealGlucoseInMgPerDlTimes.get(j);

                            if (temp.date.getYear() == measureTime.getYear() && temp.date.getMonth() == measureTime.getMonth() && temp.date.getDate() == measureTime.getDate()) {
                                foundDuplicate = 1;
                                if (measureTime.getTime()>temp.date.getTime()){
                                    temp.date = measureTime;
                                    temp.value = Double.valueOf(mgPerDlMeasureValue.getRawValue());
                                }
                                break;
                            }
                        }
                        if (foundDuplicate==0) {
                            postMealGlucoseInMgPerDlTimes.add(new glucoseTime(measureTime, Double.valueOf(mgPerDlMeasureValue.getRawValue())));
                        }

                        if (maxYForPostMealGlucoseInMgPerDlSeries < mgPerDlMeasureValue.getRawValue()) {
                            maxYForPostMealGlucoseInMgPerDlSeries = mgPerDlMeasureValue.getRawValue();
                        }
                    }
                }

                // The mmol/L value goes through the same split and per-day merge as mg/dL, into
                // its own lists and bound, so switching units shows the same days.
                MeasureValue mmolPerLMeasureValue = MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(glucoseMeasureSet.getId(), MeasurementUnit.MMOL_PER_L.ordinal());
                if (mmolPerLMeasureValue != null) {
                    xy = new DataPoint(measureTime, Double.valueOf(mmolPerLMeasureValue.getRawValue()).doubleValue());
                    MeasureValue mvalue = glucoseProfileMeasureSet.getMeasureValueCollection().iterator().next();
                    float fvalue = mvalue.getRawValue();
                    // Same profile values as in the mg/dL branch: 1 for pre-meal and 2 for
                    // post-meal.
                    if (fvalue == 1) {
                        int foundDuplicate = 0;
                        for(int j=0;j<perMealGlucoseInMmolPerLTimes.size();j++) {
                            glucoseTime temp = perMealGlucoseInMmolPerLTimes.get(j);

                            if (temp.date.getYear() == measureTime.getYear() && temp.date.getMonth() == measureTime.getMonth() && temp.date.getDate() == measureTime.getDate()) {
                                foundDuplicate = 1;
                                if (measureTime.getTime()>temp.date.getTime()){
                                    temp.date = measureTime;
                                    temp.value = Double.valueOf(mmolPerLMeasureValue.getRawValue());
                                }
                                break;
                            }
                        }
                        if (foundDuplicate==0) {
                            perMealGlucoseInMmolPerLTimes.add(new glucoseTime(measureTime, Double.valueOf(mmolPerLMeasureValue.getRawValue())));
                        }

                        if (maxYForPerMealGlucoseInMmolPerLSeries < mmolPerLMeasureValue.getRawValue()) {
                            maxYForPerMealGlucoseInMmolPerLSeries = mmolPerLMeasureValue.getRawValue();
                        }
                    } else
                    if (fvalue == 2) {
                        int foundDuplicate = 0;
                        for(int j=0;j<postMealGlucoseInMmolPerLTimes.size();j++) {
                            glucoseTime temp = postMealGlucoseInMmolPerLTimes.get(j);

                            if (temp.date.getYear() == measureTime.getYear() && temp.date.getMonth() == measureTime.getMonth() && temp.date.getDate() == measureTime.getDate()) {
                                foundDuplicate = 1;
                                if (measureTime.getTime()>temp.date.getTime()){
                                    temp.date = measureTime;
                                    temp.value = Double.valueOf(mmolPerLMeasureValue.getRawValue());
                                }
                                break;
                            }
                        }
                        if (foundDuplicate==0) {
                            postMealGlucoseInMmolPerLTimes.add(new glucoseTime(measureTime, Double.valueOf(mmolPerLMeasureValue.getRawValue())));
                        }

                        if (maxYForPostMealGlucoseInMmolPerLSeries < mmolPerLMeasureValue.getRawValue()) {
                            maxYForPostMealGlucoseInMmolPerLSeries = mmolPerLMeasureValue.getRawValue();
                        }
                    }
                }
            }
        }
        // Turns each merged entry into a point in the order its day was first seen. Hours, minutes
        // and seconds are zeroed so the point sits at the start of its day; milliseconds are left
        // as stored.
        for(int j=0;j<perMealGlucoseInMgPerDlTimes.size();j++) {
            glucoseTime temp = perMealGlucoseInMgPerDlTimes.get(j);
            temp.date.setHours(0);
            temp.date.setMinutes(0);
            temp.date.setSeconds(0);
            xy = new DataPoint(temp.date, temp.value);
            perMealGlucoseInMgPerDlDataPointList.add(xy);
        }
        for(int j=0;j<perMealGlucoseInMmolPerLTimes.size();j++) {
            glucoseTime temp = perMealGlucoseInMmolPerLTimes.get(j);
            temp.date.setHours(0);
            temp.date.setMinutes(0);
            temp.date.setSeconds(0);
            xy = new DataPoint(temp.date, temp.value);
            perMealGlucoseInMmolPerLDataPointList.add(xy);
        }
        for(int j=0;j<postMealGlucoseInMgPerDlTimes.size();j++) {
            glucoseTime temp = postMealGlucoseInMgPerDlTimes.get(j);
            temp.date.setHours(0);
            temp.date.setMinutes(0);
            temp.date.setSeconds(0);
            xy = new DataPoint(temp.date, temp.value);
            postMealGlucoseInMgPerDlDataPointList.add(xy);
        }
        for(int j=0;j<postMealGlucoseInMmolPerLTimes.size();j++) {
            glucoseTime temp = postMealGlucoseInMmolPerLTimes.get(j);
            temp.date.setHours(0);
            temp.date.setMinutes(0);
            temp.date.setSeconds(0);
            xy = new DataPoint(temp.date, temp.value);
            postMealGlucoseInMmolPerLDataPointList.add(xy);
        }


        // Turns the largest glucose value of each series and unit into its Y bound.
        maxYForPerMealGlucoseInMgPerDlSeries = GraphConstant.evaluateGraphGreatestY(maxYForPerMealGlucoseInMgPerDlSeries);
        maxYForPerMealGlucoseInMmolPerLSeries = GraphConstant.evaluateGraphGreatestY(maxYForPerMealGlucoseInMmolPerLSeries);
        maxYForPostMealGlucoseInMgPerDlSeries = GraphConstant.evaluateGraphGreatestY(maxYForPostMealGlucoseInMgPerDlSeries);
        maxYForPostMealGlucoseInMmolPerLSeries = GraphConstant.evaluateGraphGreatestY(maxYForPostMealGlucoseInMmolPerLSeries);

        // GraphUtils builds the arrays that refreshGraphView passes to both graph series.
        perMealGlucoseInMgPerDlPoints = GraphUtils.makeDataPointArray(perMealGlucoseInMgPerDlDataPointList);
        perMealGlucoseInMmolPerLPoints = GraphUtils.makeDataPointArray(perMealGlucoseInMmolPerLDataPointList);
        postMealGlucoseInMgPerDlPoints = GraphUtils.makeDataPointArray(postMealGlucoseInMgPerDlDataPointList);
        postMealGlucoseInMmolPerLPoints = GraphUtils.makeDataPointArray(postMealGlucoseInMmolPerLDataPointList);


        // The right edge of the graph is taken from the last reading of the device, glucose or
        // cholesterol, as the week the queries above read ends on it. Without one, or when it has
        // no creation time, today is used instead.
        Date enddate=null;
        // Same query as fetchLastMeasure; it is run here too because this method also fixes the X
        // range.
        Measure lastDeviceMeasure = MeasureDao.getInstance().getLatestMeasure(AuthenticatedUser.getInstance().getDefaultProfileId(), MeasurementType.BLOOD_GLUCOSE_METER.ordinal());
        if (lastDeviceMeasure != null) {
            enddate = lastDeviceMeasure.getCreatedAt();
        }
        if (enddate==null) {
            enddate = new Date();
        }
        // Only hours, minutes and seconds are zeroed, so both X bounds keep any milliseconds the
        // end date had.
        enddate.setHours(0);
        enddate.setMinutes(0);
        enddate.setSeconds(0);

        // The right edge is one day after the end date's midnight, so the last day's points are
        // not drawn on the border.
        Calendar c2 = Calendar.getInstance();
        c2.setTime(enddate);
        c2.add(Calendar.DATE, 1);
        long endMillis = c2.getTimeInMillis();
        measureHistoryGraphView.getViewport().setMaxX(endMillis);

        // The left edge is seven days before the end date. Together the window spans eight days:
        // an end date of the 10th gives a range from the 3rd to the 11th.
        c2.setTime(enddate);
        c2.add(Calendar.DATE, -7 );
        long startMillis = c2.getTimeInMillis();
        measureHistoryGraphView.getViewport().setMinX(startMillis);
        measureHistoryGraphView.getViewport().setXAxisBoundsManual(true);
        // Nine labels fit the eight-day window, one at each midnight from the left edge to the
        // right edge.
        measureHistoryGraphView.getGridLabelRenderer().setNumHorizontalLabels(9);
    }

    /**
     * Stores the latest reading of this device type for refreshLastMeasureView; it must run before
     * that method on each refresh.
     */
    private void fetchLastMeasure() {
        lastMeasure = MeasureDao.getInstance().getLatestMeasure(AuthenticatedUser.getInstance().getDefaultProfileId(), MeasurementType.BLOOD_GLUCOSE_METER.ordinal());
    }

    private void refreshLastMeasureView() {
        // the code returned by fillData selects the title shown above the detail view
        int measureTypeCode = historyDetailView.fillData(lastMeasure, activeBloodSubstanceConcentrationDisplayUnit, false);

        // Code 2 shows the pre-meal title, 3 the post-meal title and 4 the cholesterol title. Any
        // other code, including one for a missing reading, falls back to the generic last-record
        // title.
        switch (measureTypeCode) {
            case 2:
                historyDetailTitleView.setText(R.string.blood_glucose_meter_measure_type_desc_glucose_pre_meal);
                break;
            case 3:
                historyDetailTitleView.setText(R.string.blood_glucose_meter_measure_type_desc_glucose_post_meal);
                break;
            case 4:
                historyDetailTitleView.setText(R.string.blood_glucose_meter_measure_type_desc_cholesterol);
                break;
            default:
                historyDetailTitleView.setText(R.string.measure_history_detail_title_last_record);
                break;
        }
    }

    /**
     * Redraws the graph from data already built, without touching the database. It sets the Y
     * range, loads both series with the chosen array and updates the button highlight and axis
     * title.
     */
    private void refreshGraphView() {
        // All three buttons are cleared first, and only the branch taken selects one, so at most
        // one stays highlighted.
        showGlucosePreMealSeriesButton.setSelected(false);
        showGlucosePostMealSeriesButton.setSelected(false);
        showCholesterolSeriesButton.setSelected(false);
        switch (visibleSeriesMeasurementType) {
            case CHOLESTEROL:
                switch (activeBloodSubstanceConcentrationDisplayUnit) {
                    case MMOL_PER_L:
                        // The lower bound is the mmol/L conversion of zero mg/dL, so it uses the
                        // same scale as the mmol/L data.
                        measureHistoryGraphView.getViewport().setMinY(BloodCholesterolStandard.mgPerDLToMmolPerL(0.0f));
                        measureHistoryGraphView.getViewport().setMaxY(maxYForCholesterolInMmolPerLSeries);

                        // The line and the points are loaded from the same array, so they always
                        // show the same readings.
                        measureHistoryLineSeries.resetData(cholesterolInMmolPerLPoints);

                        measureHistoryPointSeries.resetData(cholesterolInMmolPerLPoints);
                        break;
                    case MG_PER_DL:
                    default:
                        measureHistoryGraphView.getViewport().setMinY(0.0f);
                        measureHistoryGraphView.getViewport().setMaxY(maxYForCholesterolInMgPerDlSeries);

                        measureHistoryLineSeries.resetData(cholesterolInMgPerDlPoints);

                        measureHistoryPointSeries.resetData(cholesterolInMgPerDlPoints);
                        break;
                }
                showCholesterolSeriesButton.setSelected(true);
                break;
            case GLUCOSE:
            default:
                switch (activeBloodSubstanceConcentrationDisplayUnit) {
                    case MMOL_PER_L:
                        // glucoseProfile 1 plots the pre-meal arrays and 2 the post-meal ones; any
                        // other value would leave the series and all buttons as they were.
                        if (glucoseProfile==1) {
                            measureHistoryGraphView.getViewport().setMinY(BloodGlucoseStandard.mgPerDLToMmolPerL(0.0f));
                            measureHistoryGraphView.getViewport().setMaxY(maxYForPerMealGlucoseInMmolPerLSeries);

                            measureHistoryLineSeries.resetData(perMealGlucoseInMmolPerLPoints);

                            measureHistoryPointSeries.resetData(perMealGlucoseInMmolPerLPoints);
                            showGlucosePreMealSeriesButton.setSelected(true);
                        } else
                        if (glucoseProfile==2) {
                            measureHistoryGraphView.getViewport().setMinY(BloodGlucoseStandard.mgPerDLToMmolPerL(0.0f));
                            measureHistoryGraphView.getViewport().setMaxY(maxYForPostMealGlucoseInMmolPerLSeries);

                            measureHistoryLineSeries.resetData(postMealGlucoseInMmolPerLPoints);

                            measureHistoryPointSeries.resetData(postMealGlucoseInMmolPerLPoints);
                            showGlucosePostMealSeriesButton.setSelected(true);
                        }
                        break;
                    case MG_PER_DL:
                    default:
                        if (glucoseProfile==1) {
                            measureHistoryGraphView.getViewport().setMinY(0.0f);
                            measureHistoryGraphView.getViewport().setMaxY(maxYForPerMealGlucoseInMgPerDlSeries);

                            measureHistoryLineSeries.resetData(perMealGlucoseInMgPerDlPoints);

                            measureHistoryPointSeries.resetData(perMealGlucoseInMgPerDlPoints);
                            showGlucosePreMealSeriesButton.setSelected(true);
                        } else
                        if (glucoseProfile==2) {
                            measureHistoryGraphView.getViewport().setMinY(0.0f);
                            measureHistoryGraphView.getViewport().setMaxY(maxYForPostMealGlucoseInMgPerDlSeries);

                            measureHistoryLineSeries.resetData(postMealGlucoseInMgPerDlPoints);

                            measureHistoryPointSeries.resetData(postMealGlucoseInMgPerDlPoints);
                            showGlucosePostMealSeriesButton.setSelected(true);
                        }
                        break;
                }
                break;
        }

        // The Y axis title depends only on the unit, as one title covers both glucose and
        // cholesterol.
        switch (activeBloodSubstanceConcentrationDisplayUnit) {
            case MMOL_PER_L:
                graphYAxisTitleView.setText(R.string.blood_glucose_meter_graph_y_axis_title_glu_and_chol_in_mmol_per_l_per_day);
                break;
            case MG_PER_DL:
            default:
                graphYAxisTitleView.setText(R.string.blood_glucose_meter_graph_y_axis_title_glu_and_chol_in_mg_per_dl_per_day);
                break;
        }
    }

    /**
     * Looks up the layout's views, keeps them in fields and attaches their click listeners; it
     * runs from onCreateView, before onViewCreated uses the graph view.
     */
    private void initUIElement(View view) {
        helpDialog = new ThemedAlertDialog(getActivity());
        helpDialog.setTitle(R.string.blood_glucose_meter_help_dialog_title);
        helpDialog.setMessage(getString(R.string.blood_glucose_meter_help_dialog_content));
        // The OK button has an empty handler; the dialog's standard button handling still closes
        // it.
        helpDialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                getString(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {}
                });

        helpButton = (ImageButton)view.findViewById(R.id.helpButton);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpDialog.show();
            }
        });
        // The help button is hidden, so its dialog cannot be opened from the screen while it stays
        // GONE.
        helpButton.setVisibility(View.GONE);

        // Opens the detailed graph with the unit currently shown. The landscape listener set in
        // onCreate triggers this same click.
        openDetailedGraphButton = (ImageButton)view.findViewById(R.id.openDetailedGraphButton);
        openDetailedGraphButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), BloodGlucoseMeterMeasureHistoryGraphActivity.class);
                intent.putExtras(BloodGlucoseMeterMeasureHistoryGraphActivity.makeRequest(activeBloodSubstanceConcentrationDisplayUnit));
                startActivity(intent);
            }
        });

        // Each series button changes state and posts a redraw only when its series is not already
        // shown, so repeated taps do nothing.
        showGlucosePreMealSeriesButton = (Button)view.findViewById(R.id.showGlucosePreMealSeriesButton);
        showGlucosePreMealSeriesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pre-meal needs both conditions: the GLUCOSE type and profile 1. Coming from
                // cholesterol, the type alone differs and triggers the switch.
                if (!visibleSeriesMeasurementType.equals(MeasurementType.GLUCOSE) ||
                    glucoseProfile!=1) {
                    glucoseProfile=1;
                    visibleSeriesMeasurementType = MeasurementType.GLUCOSE;

                    refreshGraphHandler.removeCallbacks(null);
                    refreshGraphHandler.post(refreshGraphRunnable);
                }
            }
        });

        // Post-meal selection mirrors the pre-meal button but sets profile 2.
        showGlucosePostMealSeriesButton = (Button)view.findViewById(R.id.showGlucosePostMealSeriesButton);
        showGlucosePostMealSeriesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!visibleSeriesMeasurementType.equals(MeasurementType.GLUCOSE) ||
                    glucoseProfile!=2) {
                    glucoseProfile=2;
                    visibleSeriesMeasurementType = MeasurementType.GLUCOSE;

                    refreshGraphHandler.removeCallbacks(null);
                    refreshGraphHandler.post(refreshGraphRunnable);
                }
            }
        });

        showCholesterolSeriesButton = (Button)view.findViewById(R.id.showCholesterolSeriesButton);
        showCholesterolSeriesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the type is checked here. glucoseProfile is left unchanged, so returning to
                // glucose through a button sets it again explicitly.
                if (!visibleSeriesMeasurementType.equals(MeasurementType.CHOLESTEROL)) {
                    visibleSeriesMeasurementType = MeasurementType.CHOLESTEROL;

                    refreshGraphHandler.removeCallbacks(null);
                    refreshGraphHandler.post(refreshGraphRunnable);
                }
            }
        });

        measureHistoryGraphView = (GraphView)view.findViewById(R.id.measureHistoryGraphView);

        graphYAxisTitleView = (TextView)view.findViewById(R.id.graphYAxisTitleView);

        historyDetailTitleView = (TextView)view.findViewById(R.id.historyDetailTitleView);
        // The detail panel reports unit toggles to the listener above and opens the history
        // calendar when tapped.
        historyDetailView = (BloodGlucoseMeterMeasureHistoryDetailView) view.findViewById(R.id.historyDetailView);
        historyDetailView.setListener(bloodGlucoseMeterMeasureHistoryDetailViewListener);
        historyDetailView.setOnClickListener(startHistoryCalendarListener);

        startMeasureButton = (Button)view.findViewById(R.id.startMeasureButton);
        // Starting a device measurement is gated twice. Missing Bluetooth permissions send the
        // user to the settings page. Without a network connection, and outside offline mode, a
        // warning is shown instead of the measurement screen.
        startMeasureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!BluetoothLeService.hasPermissions(getActivity())){
                    BluetoothLeService.openSettingPage(getActivity());
                }else {
                    // Offline mode lets a measurement start with no network connection.
                    if (!NetworkUtil.isNetworkConnected(getActivity()) && !AuthenticatedUser.getInstance().isOfflineMode()) {
                        // A new dialog is built on each blocked tap, and the field keeps the
                        // latest one.
                        netwrokDialog = new ThemedAlertDialog(getActivity());
                        netwrokDialog.setTitle(R.string.dialog_title_warning);
                        netwrokDialog.setMessage(getString(R.string.measurement_warning_network_required));
                        netwrokDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                                getString(R.string.button_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        netwrokDialog.show();
                    } else {
                        // Both checks passed, so the measurement screen opens directly, without a
                        // request code.
                        Intent intent = new Intent(getActivity(), BloodGlucoseMeterMeasurementActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Handles only a successful manual entry started from the add button; other request codes and
     * cancelled results are passed to the superclass only.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_ADD_MANUAL_MEASUREMENT && resultCode == Activity.RESULT_OK) {
            // The result extra's key is the app package name followed by the manual entry screen's
            // constant, the same scheme as the broadcast action above.
            String areturnedExtra = MainApplication.getAppPackageName() + ManualMeasurementActivity.RETURNED_EXTRA_CREATED_DEVICE_TYPE;
            if (data.hasExtra(areturnedExtra)) {
                MeasurementType createdDeviceType = (MeasurementType)data.getSerializableExtra(areturnedExtra);
                // If the manual entry was saved for another device type, the host's main screen
                // switches to that type's module. The cast assumes the host is MainActivity. A
                // glucose meter entry stays here and is loaded by the refresh in onResume when the
                // screen returns.
                if (createdDeviceType!=null &&
                    !createdDeviceType.equals(MeasurementType.BLOOD_GLUCOSE_METER)) {
                    ((MainActivity)getActivity()).navigateToMeasurementMainScreen(createdDeviceType);
                }
            }
        }
    }
}
