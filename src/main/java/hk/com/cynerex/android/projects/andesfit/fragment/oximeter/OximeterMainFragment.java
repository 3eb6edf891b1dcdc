/*
 * Shows the oximeter home screen: a graph of the default profile's oximeter readings, a panel with
 * the latest reading, and buttons that open measuring, settings, manual entry, history and the
 * full-graph screens. Every resume reloads data through refreshAllMeasureView, where
 * prepareDataForGraph builds the oxygen-saturation, pulse-rate and perfusion-index point arrays
 * and their Y ceilings, and refreshGraphView then copies the chosen array into both the line and
 * the point series. Series toggles and point taps only redraw from those cached arrays, posted
 * through refreshGraphHandler. A broadcast receiver registered in onResume and removed in onPause
 * reloads everything when measures change, and a portrait-to-landscape turn reported by
 * LandscapeOrientationMonitor clicks the detailed-graph button.
 */
package hk.com.cynerex.android.projects.andesfit.fragment.oximeter;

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
import hk.com.cynerex.android.projects.andesfit.activity.oximeter.OximeterMeasureHistoryGraphActivity;
import hk.com.cynerex.android.projects.andesfit.activity.oximeter.OximeterMeasurementActivity;
import hk.com.cynerex.android.projects.andesfit.activity.oximeter.OximeterSettingActivity;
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
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.ui.ActionBarHelper;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedAlertDialog;
import hk.com.cynerex.android.projects.andesfit.util.LandscapeOrientationMonitor;
import hk.com.cynerex.android.projects.andesfit.util.NetworkUtil;
import hk.com.cynerex.android.projects.andesfit.view.measureHistoryDetailView.OximeterMeasureHistoryDetailView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The host activity must implement ActionBarHelper.ActionBarEmbeddable, which onAttach checks, and
 * must be a MainActivity for the navigation done in onActivityResult.
 */
public class OximeterMainFragment extends Fragment {
    public static final String TAG = "OximeterMainFragment";
    private OximeterMeasureHistoryDetailView historyDetailView;
    private ImageButton openDetailedGraphButton, helpButton;
    private Button showOxygenSaturationSeriesButton, showPulseRateSeriesButton, showPerfusionIndexSeriesButton;
    private LineGraphSeries<DataPoint> measureHistoryLineSeries;
    private MeasurePointsGraphSeries<DataPoint> measureHistoryPointSeries;
    private GraphView measureHistoryGraphView;
    private TextView graphYAxisTitleView;
    private ThemedAlertDialog helpDialog;
    private LandscapeOrientationMonitor landscapeOrientationMonitor;
    private ImageButton deviceSettingButton;
    private Button startMeasureButton;
    private ThemedAlertDialog netwrokDialog;

    private ActionBarHelper.ActionBarEmbeddable actionBarEmbeddable;

    private View.OnClickListener actionBarAddonButtonOnClickListener;

    /**
     * 1025 tags the manual-entry request and 1026 the measuring request; only their being distinct
     * matters, since onActivityResult matches on them.
     */
    private final static int REQUEST_CODE_ADD_MANUAL_MEASUREMENT = 1025;
    private final static int REQUEST_CODE_START_MEASUREMENT = REQUEST_CODE_ADD_MANUAL_MEASUREMENT + 1;

    /**
     * Filled by prepareDataForGraph and read by refreshGraphView; refreshAllMeasureView always
     * runs the first before the second, so the arrays are set before any redraw from a resume.
     */
    private DataPoint[] oxygenSaturationIndexPoints;
    private DataPoint[] perfusionIndexPoints;
    private DataPoint[] pulseRatePoints;
    /**
     * Kept across reloads, so a refresh redraws the series the user last chose; the first draw
     * shows oxygen saturation.
     */
    private MeasurementType visibleSeriesMeasurementType = MeasurementType.SPO2;

    /**
     * Each holds the raw maximum of its series while prepareDataForGraph loops, then the Y-axis
     * top returned by GraphConstant.evaluateGraphGreatestY.
     */
    private float maxYForOxygenSaturationSeries = 0, maxYForPerfusionIndexSeries = 0, maxYForPulseRateSeries = 0;

    private Measure lastMeasure = null;
    private IntentFilter measureUpdatedFilter;
    private BroadcastReceiver measureUpdatedReceiver;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            // Cached so onResume and onPause can drive the action-bar add-on button; a host
            // without the interface fails here at attach time, with a message naming the
            // interface, rather than later in onResume.
            this.actionBarEmbeddable = (ActionBarHelper.ActionBarEmbeddable) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + ActionBarHelper.ActionBarEmbeddable.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_oximeter_main, container, false);

        // Must run here: onViewCreated, which follows, uses measureHistoryGraphView straight away,
        // and that field is only set inside initUIElement.
        initUIElement(view);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built once per fragment and re-attached to the action bar on each resume; the
        // manual-entry result comes back through onActivityResult with
        // REQUEST_CODE_ADD_MANUAL_MEASUREMENT.
        this.actionBarAddonButtonOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ManualMeasurementActivity.class);
                intent.putExtras(ManualMeasurementActivity.makeRequest(MeasurementType.OXIMETER, true));
                startActivityForResult(intent, REQUEST_CODE_ADD_MANUAL_MEASUREMENT);
            }
        };

        // The action is the app package name plus a fixed suffix, so the receiver only fires for
        // this app's measure-updated broadcasts.
        this.measureUpdatedFilter = new IntentFilter(MainApplication.getAppPackageName() + MainApplication.BROADCAST_NOTIFICATION_MEASURE_UPDATED);
        this.measureUpdatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reloads graph and latest-measure panel together, because a new or changed
                // measure can affect both.
                refreshAllMeasureView();
            }
        };

        // Only active between onResume and onPause, where it is enabled and disabled.
        this.landscapeOrientationMonitor = new LandscapeOrientationMonitor(getActivity());
        this.landscapeOrientationMonitor.setLandscapeOrientationListener(new LandscapeOrientationMonitor.LandscapeOrientationListener() {
            @Override
            public void fromPortraitToLandscape() {
                // Goes through the button's own listener, so rotating and tapping open the same
                // detailed-graph activity.
                openDetailedGraphButton.performClick();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        GraphUtils.initGraphTheme(measureHistoryGraphView);
        // Manual Y bounds make the 0 minimum and per-series ceiling set in refreshGraphView stick
        // instead of the view scaling to the data.
        measureHistoryGraphView.getViewport().setYAxisBoundsManual(true);
        // Line and point series are kept as two objects that always receive the same array, so the
        // dots sit on the line.
        measureHistoryLineSeries = GraphUtils.makeLineGraphSeries(getResources(), 0);
        measureHistoryPointSeries = GraphUtils.makeMeasurePointsGraphSeries(getResources());

        measureHistoryPointSeries.setOnDataPointTapListener(new OnDataPointTapListener() {
            @Override
            public void onTap(Series series, DataPointInterface dataPoint) {
                // Clearing all labels first leaves at most one point value shown at a time: the
                // one just tapped.
                measureHistoryPointSeries.hideAllPointValue();
                measureHistoryPointSeries.setPointValueVisible(dataPoint);
                // Posted rather than called directly, so the redraw runs after the tap has been
                // dispatched.
                refreshGraphHandler.post(refreshGraphRunnable);
            }
        });

        measureHistoryGraphView.addSeries(measureHistoryLineSeries);
        measureHistoryGraphView.addSeries(measureHistoryPointSeries);
    }

    @Override
    public void onResume() {
        super.onResume();

        final UserProfilePreference userProfilePreference = AuthenticatedUser.getInstance().getDefaultUserProfilePreference();

        // The flag is saved when the delayed tutorial opens, and only if this fragment is still
        // resumed then, so a screen left within the 500 ms delay shows it on the next visit.
        if (!userProfilePreference.isConductedOximeterTutorial()) {
            // new Handler() binds to the Looper of the calling thread, which for onResume is the
            // main thread, so the tutorial starts 500 ms later on that thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isResumed()) {
                        return;
                    }
                    Intent intent = new Intent(getActivity(), TutorialPagerActivity.class);
                    intent.putExtras(TutorialPagerActivity.makeBundle(R.array.tutorial_drawable_list_for_oximeter));
                    startActivity(intent);
                    userProfilePreference.setConductedOximeterTutorial(true);
                    UserProfilePreferenceDao.getInstance().save(userProfilePreference);
                }
            }, 500);
        }

        getActivity().setTitle(R.string.oximeter_module_title);
        // Enabled on every resume and its listener cleared in onPause, so while another screen
        // owns the action bar this fragment's manual-entry listener is not attached.
        this.actionBarEmbeddable.getActionBarHelper().enableImageAddonButton(R.drawable.actionbar_btn_add);
        this.actionBarEmbeddable.setAddonButtonOnClickListener(this.actionBarAddonButtonOnClickListener);

        // Registration here and unregistration in onPause must stay paired: unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        getActivity().registerReceiver(this.measureUpdatedReceiver, this.measureUpdatedFilter);
        this.landscapeOrientationMonitor.enable();

        // Reloading on every resume is what makes data entered in the measuring, manual-entry or
        // settings screens appear on return, without any result handling.
        refreshAllMeasureView();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.actionBarEmbeddable.setAddonButtonOnClickListener(null);
        getActivity().unregisterReceiver(this.measureUpdatedReceiver);
        this.landscapeOrientationMonitor.disable();
    }

    /**
     * Order matters: the point arrays and ceilings must exist before refreshGraphView, and
     * lastMeasure before refreshLastMeasureView.
     */
    private void refreshAllMeasureView() {
        prepareDataForGraph();
        fetchLastMeasure();
        refreshGraphView();
        refreshLastMeasureView();
    }

    private void prepareDataForGraph() {
        // The last element of this list sets the right edge of the X axis further down, and an
        // empty list falls back to today.
        List<Measure> targetMeasureList = MeasureDao.getInstance().getMeasurementsForChart(AuthenticatedUser.getInstance().getDefaultProfileId(), MeasurementType.OXIMETER.ordinal(), -7);

        List<DataPoint> oxygenSaturationIndexPoints = new ArrayList<>();
        List<DataPoint> perfusionIndexPoints = new ArrayList<>();
        List<DataPoint> pulseRatePoints = new ArrayList<>();

        // Reset on each call so a reload after deletions does not keep an old, larger maximum;
        // with no values a series stays at 0 before evaluateGraphGreatestY.
        this.maxYForOxygenSaturationSeries = 0;
        this.maxYForPerfusionIndexSeries = 0;
        this.maxYForPulseRateSeries = 0;

        for (int i = 0, len = targetMeasureList.size(); i < len; i++) {
            Measure measure = targetMeasureList.get(i);

            // Moves the timestamp to midnight of its day so readings from one day share an X
            // value; for example 14:35:12.345 becomes 00:00:00.345 and then 00:00:00.000.
            Date uniqueDatetime = measure.getCreatedAt();
            uniqueDatetime.setHours(0);
            uniqueDatetime.setMinutes(0);
            uniqueDatetime.setSeconds(0);
            // Integer division drops the milliseconds that setSeconds leaves: a time ending in
            // 12345 ms becomes 12000 ms.
            uniqueDatetime.setTime(uniqueDatetime.getTime() / 1000 * 1000);

            // Each sub-type needs both a MeasureSet and a MeasureValue in the expected unit; when
            // either lookup returns null only that series skips this measure, so the three arrays
            // can differ in length.
            MeasureSet oxygenSaturationIndexMeasureSet = MeasureSetDao.getInstance().getByMeasureIdAndMeasureSubTypeId(
                    measure.getId(), MeasurementType.SPO2.ordinal()
            );

            if (null != oxygenSaturationIndexMeasureSet) {
                MeasureValue oxygenSaturationIndexMeasureValue = MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(
                        oxygenSaturationIndexMeasureSet.getId(), MeasurementUnit.PERCENTAGE.ordinal()
                );

                if (null != oxygenSaturationIndexMeasureValue) {
                    // The same Date is the X value for all three series of this measure, so their
                    // points line up vertically.
                    DataPoint dataPoint = new DataPoint(uniqueDatetime, Double.valueOf(oxygenSaturationIndexMeasureValue.getRawValue()).doubleValue());
                    oxygenSaturationIndexPoints.add(dataPoint);

                    // Keeps the largest raw value, later turned into this series' Y-axis top.
                    if (this.maxYForOxygenSaturationSeries < oxygenSaturationIndexMeasureValue.getRawValue()) {
                        this.maxYForOxygenSaturationSeries = oxygenSaturationIndexMeasureValue.getRawValue();
                    }
                }
            }

            MeasureSet perfusionIndexMeasureSet = MeasureSetDao.getInstance().getByMeasureIdAndMeasureSubTypeId(
                    measure.getId(), MeasurementType.PI.ordinal()
            );

            if (null != perfusionIndexMeasureSet) {
                MeasureValue perfusionIndexMeasureValue = MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(
                        perfusionIndexMeasureSet.getId(), MeasurementUnit.PERCENTAGE.ordinal()
                );

                if (null != perfusionIndexMeasureValue) {
                    DataPoint dataPoint = new DataPoint(uniqueDatetime, Double.valueOf(perfusionIndexMeasureValue.getRawValue()).doubleValue());
                    perfusionIndexPoints.add(dataPoint);

                    if (this.maxYForPerfusionIndexSeries < perfusionIndexMeasureValue.getRawValue()) {
                        this.maxYForPerfusionIndexSeries = perfusionIndexMeasureValue.getRawValue();
                    }
                }
            }

            MeasureSet pulseRateMeasureSet = MeasureSetDao.getInstance().getByMeasureIdAndMeasureSubTypeId(
                    measure.getId(), MeasurementType.PULSE.ordinal()
            );

            if (null != pulseRateMeasureSet) {
                // Pulse rate is looked up in PER_MINUTE, unlike the two PERCENTAGE sub-types
                // above.
                MeasureValue pulseRateMeasureValue = MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(
                        pulseRateMeasureSet.getId(), MeasurementUnit.PER_MINUTE.ordinal()
                );

                if (null != pulseRateMeasureValue) {
                    DataPoint dataPoint = new DataPoint(uniqueDatetime, Double.valueOf(pulseRateMeasureValue.getRawValue()).doubleValue());
                    pulseRatePoints.add(dataPoint);

                    if (this.maxYForPulseRateSeries < pulseRateMeasureValue.getRawValue()) {
                        this.maxYForPulseRateSeries = pulseRateMeasureValue.getRawValue();
                    }
                }
            }
        }

        // Runs after the loop so each ceiling is derived from the complete series, including the 0
        // of an empty one.
        this.maxYForOxygenSaturationSeries = GraphConstant.evaluateGraphGreatestY(this.maxYForOxygenSaturationSeries);
        this.maxYForPerfusionIndexSeries = GraphConstant.evaluateGraphGreatestY(this.maxYForPerfusionIndexSeries);
        this.maxYForPulseRateSeries = GraphConstant.evaluateGraphGreatestY(this.maxYForPulseRateSeries);

        // resetData in refreshGraphView takes arrays, so the lists are converted once here and
        // reused by every redraw until the next reload.
        this.oxygenSaturationIndexPoints = GraphUtils.makeDataPointArray(oxygenSaturationIndexPoints);
        this.perfusionIndexPoints = GraphUtils.makeDataPointArray(perfusionIndexPoints);
        this.pulseRatePoints = GraphUtils.makeDataPointArray(pulseRatePoints);

        // With no measures the graph is anchored on today, so the axis still shows a full window.
        Date maxGraphXValue = null;
        if (targetMeasureList.size() > 0) {
            maxGraphXValue = targetMeasureList.get(targetMeasureList.size() - 1).getCreatedAt();
        }
        if (null == maxGraphXValue) {
            maxGraphXValue = new Date();
        }
        maxGraphXValue.setHours(0);
        maxGraphXValue.setMinutes(0);
        maxGraphXValue.setSeconds(0);

        // With the last measure on day D, the range runs from midnight of D-7 to midnight of D+1:
        // eight days, whose nine midnights match the nine horizontal labels set below.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(maxGraphXValue);
        calendar.add(Calendar.DAY_OF_MONTH, 1);

        // MaxX is one day after the date of the last measure
        measureHistoryGraphView.getViewport().setMaxX(calendar.getTimeInMillis());

        calendar.setTime(maxGraphXValue);
        calendar.add(Calendar.DAY_OF_MONTH, -7);
        measureHistoryGraphView.getViewport().setMinX(calendar.getTimeInMillis());
        // Fixed X bounds stop the viewport from shrinking to the data, so one or two points still
        // show the whole window.
        measureHistoryGraphView.getViewport().setXAxisBoundsManual(true);

        measureHistoryGraphView.getGridLabelRenderer().setNumHorizontalLabels(9);
    }

    private void fetchLastMeasure() {
        // Queried separately from the chart list, so the panel shows the newest oximeter measure
        // for the profile.
        this.lastMeasure = MeasureDao.getInstance().getLatestMeasure(
                AuthenticatedUser.getInstance().getDefaultProfileId(), MeasurementType.OXIMETER.ordinal()
        );
    }

    private void refreshLastMeasureView() {
        // Must run after fetchLastMeasure in refreshAllMeasureView, since it shows whatever
        // lastMeasure holds at that point.
        this.historyDetailView.fillData(this.lastMeasure, false);
    }

    private void refreshGraphView() {
        // All three are cleared first, so after the switch exactly one toggle shows as selected.
        this.showOxygenSaturationSeriesButton.setSelected(false);
        this.showPulseRateSeriesButton.setSelected(false);
        this.showPerfusionIndexSeriesButton.setSelected(false);

        // The default branch shares the SPO2 case, so any other value of
        // visibleSeriesMeasurementType draws oxygen saturation.
        switch (this.visibleSeriesMeasurementType) {
            case PULSE:
                this.graphYAxisTitleView.setText(R.string.oximeter_graph_y_axis_title_pulse_rate_unit);
                this.measureHistoryGraphView.getViewport().setMinY(0.0);
                this.measureHistoryGraphView.getViewport().setMaxY(this.maxYForPulseRateSeries);
                // The same array goes into both series, keeping the line and its tappable points
                // in step.
                this.measureHistoryLineSeries.resetData(this.pulseRatePoints);
                this.measureHistoryPointSeries.resetData(this.pulseRatePoints);
                this.showPulseRateSeriesButton.setSelected(true);
                break;
            case PI:
                this.graphYAxisTitleView.setText(R.string.oximeter_graph_y_axis_title_perfusion_index_unit);
                this.measureHistoryGraphView.getViewport().setMinY(0.0);
                this.measureHistoryGraphView.getViewport().setMaxY(this.maxYForPerfusionIndexSeries);
                this.measureHistoryLineSeries.resetData(this.perfusionIndexPoints);
                this.measureHistoryPointSeries.resetData(this.perfusionIndexPoints);
                this.showPerfusionIndexSeriesButton.setSelected(true);
                break;
            case SPO2:
            default:
                this.graphYAxisTitleView.setText(R.string.oximeter_graph_y_axis_title_oxygen_saturation_level_unit);
                this.measureHistoryGraphView.getViewport().setMinY(0.0);
                this.measureHistoryGraphView.getViewport().setMaxY(this.maxYForOxygenSaturationSeries);
                this.measureHistoryLineSeries.resetData(this.oxygenSaturationIndexPoints);
                this.measureHistoryPointSeries.resetData(this.oxygenSaturationIndexPoints);
                this.showOxygenSaturationSeriesButton.setSelected(true);
                break;
        }
    }

    private void initUIElement(View view) {
        // Built once here and reused each time the help button is pressed.
        this.helpDialog = new ThemedAlertDialog(getActivity());
        this.helpDialog.setTitle(R.string.oximeter_help_dialog_title);
        this.helpDialog.setMessage(getString(R.string.oximeter_help_dialog_content));
        this.helpDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        helpButton = (ImageButton) view.findViewById(R.id.helpButton);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpDialog.show();
            }
        });

        // Hidden, so the help dialog built above can only be shown if this visibility is changed.
        helpButton.setVisibility(View.GONE);

        openDetailedGraphButton = (ImageButton) view.findViewById(R.id.openDetailedGraphButton);
        openDetailedGraphButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), OximeterMeasureHistoryGraphActivity.class);
                startActivity(i);
            }
        });

        showOxygenSaturationSeriesButton = (Button) view.findViewById(R.id.showOxygenSaturationSeriesButton);
        showOxygenSaturationSeriesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Redraws only on an actual change; pressing the already selected series does
                // nothing.
                if (!visibleSeriesMeasurementType.equals(MeasurementType.SPO2)) {
                    visibleSeriesMeasurementType = MeasurementType.SPO2;
                    refreshGraphHandler.removeCallbacks(null);
                    // The redraw is posted to refreshGraphHandler, the same path used for point
                    // taps.
                    refreshGraphHandler.post(refreshGraphRunnable);
                }
            }
        });

        showPulseRateSeriesButton = (Button) view.findViewById(R.id.showPulseRateSeriesButton);
        showPulseRateSeriesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!visibleSeriesMeasurementType.equals(MeasurementType.PULSE)) {
                    visibleSeriesMeasurementType = MeasurementType.PULSE;
                    refreshGraphHandler.removeCallbacks(null);
                    refreshGraphHandler.post(refreshGraphRunnable);
                }
            }
        });

        showPerfusionIndexSeriesButton = (Button) view.findViewById(R.id.showPerfusionIndexSeriesButton);
        showPerfusionIndexSeriesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!visibleSeriesMeasurementType.equals(MeasurementType.PI)) {
                    visibleSeriesMeasurementType = MeasurementType.PI;
                    refreshGraphHandler.removeCallbacks(null);
                    refreshGraphHandler.post(refreshGraphRunnable);
                }
            }
        });

        // Found here because onViewCreated configures this graph right after onCreateView returns.
        measureHistoryGraphView = (GraphView) view.findViewById(R.id.measureHistoryGraphView);
        graphYAxisTitleView = (TextView) view.findViewById(R.id.graphYAxisTitleView);

        deviceSettingButton = (ImageButton) view.findViewById(R.id.deviceSettingButton);
        deviceSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), OximeterSettingActivity.class);
                startActivity(intent);
            }
        });
        historyDetailView = (OximeterMeasureHistoryDetailView) view.findViewById(R.id.historyDetailView);

        // startHistoryCalendarListener is a field initializer, run when the fragment is
        // constructed, so it is set here even though it is declared further down.
        historyDetailView.setOnClickListener(this.startHistoryCalendarListener);

        startMeasureButton = (Button) view.findViewById(R.id.startMeasureButton);
        startMeasureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {

                // The Bluetooth permission check comes first: without permissions the settings
                // page opens and the network check is never reached.
                if (!BluetoothLeService.hasPermissions(getActivity())) {

                    BluetoothLeService.openSettingPage(getActivity());
                    return;
                }

                // A network is required unless the user is in offline mode; a new warning dialog
                // is built on each press.
                if(!NetworkUtil.isNetworkConnected(getActivity()) && !AuthenticatedUser.getInstance().isOfflineMode()) {
                    netwrokDialog = new ThemedAlertDialog(getActivity());
                    netwrokDialog.setTitle(R.string.dialog_title_warning);
                    netwrokDialog.setMessage(getString(R.string.measurement_warning_network_required));
                    netwrokDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    netwrokDialog.show();

                } else {
                    Intent intent = new Intent(getActivity(), OximeterMeasurementActivity.class);
                    // No result handling is needed for this request: onResume reloads all data
                    // when the fragment returns to the foreground.
                    startActivityForResult(intent, REQUEST_CODE_START_MEASUREMENT);
                }

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results of the manual-entry request are acted on here.
        if (requestCode == REQUEST_CODE_ADD_MANUAL_MEASUREMENT) {
            if (Activity.RESULT_OK == resultCode) {
                // The extra key is the package name plus a constant from
                // ManualMeasurementActivity, built the same way as the broadcast action in
                // onCreate.
                final String MEASURE_TYPE_EXTRA_KEY = MainApplication.getAppPackageName() + ManualMeasurementActivity.RETURNED_EXTRA_CREATED_DEVICE_TYPE;
                if (data.hasExtra(MEASURE_TYPE_EXTRA_KEY)) {
                    MeasurementType measureType = (MeasurementType) data.getSerializableExtra(MEASURE_TYPE_EXTRA_KEY);

                    // When the manual entry was saved as a different measurement type, the host
                    // switches to that type's main screen; this cast requires the host to be a
                    // MainActivity.
                    if (null != measureType && !measureType.equals(MeasurementType.OXIMETER)) {
                        ((MainActivity) getActivity()).navigateToMeasurementMainScreen(measureType);
                    }
                }
            }

        }
    }

    /**
     * Created with the fragment, so it is bound to the Looper of the thread that constructs it.
     */
    private Handler refreshGraphHandler = new Handler();

    /**
     * Shared by the point-tap listener and the three series buttons, so every redraw goes through
     * refreshGraphView.
     */
    private Runnable refreshGraphRunnable = new Runnable() {
        @Override
        public void run() {
            refreshGraphView();
        }
    };

    /**
     * Opens the history calendar filtered to oximeter measures when the latest-measure panel is
     * tapped.
     */
    private View.OnClickListener startHistoryCalendarListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getActivity(),
                    HistoryCalendarActivity.class);
            intent.putExtras(HistoryCalendarActivity.makeExtras(MeasurementType.OXIMETER, null));
            startActivity(intent);
        }
    };
}
