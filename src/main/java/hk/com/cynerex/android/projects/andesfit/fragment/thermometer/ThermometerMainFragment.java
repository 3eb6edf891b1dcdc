/*
 * Shows a thermometer screen for the default user profile: a history graph of body temperature
 * readings and a panel with the latest reading, both drawn in either Celsius or Fahrenheit. On
 * each resume the fragment picks a fever line from the profile's age, loads the readings from the
 * DAOs into Celsius and Fahrenheit point arrays, then redraws with refreshView. The graph, the
 * unit toggle, point taps and the measure-updated broadcast all end in refreshView, so any new
 * data must be loaded into the fields before it runs. Other buttons open the manual entry, live
 * measurement, history calendar and detailed graph screens.
 */
package hk.com.cynerex.android.projects.andesfit.fragment.thermometer;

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

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.MainActivity;
import hk.com.cynerex.android.projects.andesfit.activity.TutorialPagerActivity;
import hk.com.cynerex.android.projects.andesfit.activity.history.HistoryCalendarActivity;
import hk.com.cynerex.android.projects.andesfit.activity.manualMeasurement.ManualMeasurementActivity;
import hk.com.cynerex.android.projects.andesfit.activity.thermometer.ThermometerMeasureHistoryGraphActivity;
import hk.com.cynerex.android.projects.andesfit.activity.thermometer.ThermometerMeasurementActivity;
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
import hk.com.cynerex.android.projects.andesfit.graph.series.HorizontalLineSeries;
import hk.com.cynerex.android.projects.andesfit.graph.series.MeasurePointsGraphSeries;
import hk.com.cynerex.android.projects.andesfit.measure.AbstractMeasurementInterpreter;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.measure.type.ThermometerTemperatureBody;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.metric.standard.TemperatureStandard;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.ui.ActionBarHelper;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedAlertDialog;
import hk.com.cynerex.android.projects.andesfit.util.LandscapeOrientationMonitor;
import hk.com.cynerex.android.projects.andesfit.util.NetworkUtil;
import hk.com.cynerex.android.projects.andesfit.view.MeasureValueDetailView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The host activity must implement ActionBarHelper.ActionBarEmbeddable, and onActivityResult also
 * casts it to MainActivity; view fields are valid only between onCreateView and view teardown.
 */
public class ThermometerMainFragment extends Fragment {

    public static final String TAG = ThermometerMainFragment.class.getSimpleName();

    /**
     * These codes let onActivityResult tell the two launched screens apart; only the manual-entry
     * code gets a handler, while a finished live measurement is picked up by the reload in
     * onResume.
     */
    private static final int REQUEST_CODE_ADD_MANUAL_MEASUREMENT = 1025;
    private static final int REQUEST_CODE_START_MEASUREMENT = 1026;

    /**
     * Set in onAttach from the host activity and used in onResume and onPause to show the add
     * button and attach or detach its click handler.
     */
    private ActionBarHelper.ActionBarEmbeddable actionBarEmbeddable;
    private View.OnClickListener actionBarAddonButtonOnClickListener;

    /**
     * Created once in onCreate, but registered only between onResume and onPause, so broadcasts
     * reload the views only while the screen is in front.
     */
    private IntentFilter measureUpdatedFilter;
    private BroadcastReceiver measureUpdatedReceiver;
    private LandscapeOrientationMonitor landscapeOrientationMonitor;

    private ThemedAlertDialog netwrokDialog;
    private ImageButton helpButton, openDetailedGraphButton;
    private ThemedAlertDialog helpDialog;
    private MeasureValueDetailView lastMeasureValueView;
    private TextView graphYAxisTitleView;
    private Button startMeasureButton;
    private GraphView measureHistoryGraphView;
    /**
     * Fever line, connecting line and tappable points share the same data arrays; they are added
     * to the graph in this order in onViewCreated.
     */
    private HorizontalLineSeries<DataPoint> feverLineSeries;
    private LineGraphSeries<DataPoint> measureHistoryLineSeries;
    private MeasurePointsGraphSeries<DataPoint> measureHistoryPointSeries;

    /**
     * Chosen by age in onResume before refreshAllMeasureView runs; prepareDataForGraph uses it as
     * the starting y bound and refreshView draws it as the horizontal line.
     */
    private float feverTemperatureInCelsius;

    /**
     * Attached to the whole last-value panel, so tapping the latest reading opens the calendar
     * history filtered to temperature.
     */
    private View.OnClickListener startHistoryCalendarListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getActivity(), HistoryCalendarActivity.class);
            Bundle requestBundle = HistoryCalendarActivity.makeExtras(
                    MeasurementType.TEMPERATURE,
                    null);
            intent.putExtras(requestBundle);
            startActivity(intent);
        }
    };

    /**
     * Built on their own by prepareDataForGraph, so a measure with only a Celsius value adds a
     * point to the first array but not to the second, and the two lengths can differ.
     */
    private DataPoint[] temperaturePointsInCelsius;
    private DataPoint[] temperaturePointsInFahrenheit;
    /**
     * Stored in Celsius only; refreshView converts them when Fahrenheit is shown, and each
     * prepareDataForGraph call replaces them.
     */
    private float maxYForPointsInCelsius = 0;
    private float minYForPointsInCelsius = 0;

    //Default unit of display
    private MeasurementUnit activeLastMeasureDisplayUnit;

    /**
     * Fahrenheit switches to Celsius, and any other unit switches to Fahrenheit; only the display
     * unit changes, because both point arrays are already loaded.
     */
    private MeasureValueDetailView.MeasureValueViewListener measureValueViewListener = new MeasureValueDetailView.MeasureValueViewListener() {

        @Override
        public void onToggleUnitButtonClicked(View view, MeasurementUnit activeMeasureUnit) {
            //try to toggle Celsius and Fahrenheit view
            switch(activeMeasureUnit) {
                case DEGREE_FAHRENHEIT:
                    activeLastMeasureDisplayUnit = MeasurementUnit.DEGREE_CELSIUS;
                    break;
                default:
                    activeLastMeasureDisplayUnit = MeasurementUnit.DEGREE_FAHRENHEIT;
            }
            // Posting instead of calling refreshView directly lets the panel's click handling
            // finish before the views it belongs to are refilled.
            handler.post(refreshViewRunnable);
        }
    };

    /**
     * Made with the fragment and shared by the unit toggle and point taps so both redraw through
     * the same posted runnable.
     */
    private Handler handler = new Handler();
    private Runnable refreshViewRunnable = new Runnable() {
        @Override
        public void run() {
            refreshView();
        }
    };

    //Last measure record from database
    private Measure lastMeasure = null;
    /**
     * Filled by fetchLastMeasure; each field is assigned only when its lookup chain reaches it,
     * and refreshView checks lastMeasure and lastMeasureSet to choose the interpreter.
     */
    private MeasureSet lastMeasureSet = null;
    private MeasureValue lastMeasureValueInCelsius = null;
    private MeasureValue lastMeasureValueInFahrenheit = null;

    /**
     * Fails early with a message naming the required interface if the host activity does not
     * implement it, instead of failing later in onResume.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            actionBarEmbeddable = (ActionBarHelper.ActionBarEmbeddable) getActivity();
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + ActionBarHelper.ActionBarEmbeddable.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The add button opens manual entry preset to temperature; the result comes back through
        // onActivityResult with REQUEST_CODE_ADD_MANUAL_MEASUREMENT.
        actionBarAddonButtonOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ManualMeasurementActivity.class);
                Bundle bundle = ManualMeasurementActivity.makeRequest(MeasurementType.TEMPERATURE, true);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE_ADD_MANUAL_MEASUREMENT);
            }
        };

        //Waiting for Measure updated broadcast
        measureUpdatedFilter = new IntentFilter(
                MainApplication.getAppPackageName() + MainApplication.BROADCAST_NOTIFICATION_MEASURE_UPDATED
        );

        // Any measure-updated broadcast reloads graph data and the last reading; the intent's
        // extras are not read.
        measureUpdatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshAllMeasureView();
            }
        };

        // Turning the device to landscape opens the detailed graph screen, as if its button were
        // tapped.
        landscapeOrientationMonitor = new LandscapeOrientationMonitor(getActivity());
        landscapeOrientationMonitor.setLandscapeOrientationListener(new LandscapeOrientationMonitor.LandscapeOrientationListener() {
            @Override
            public void fromPortraitToLandscape() {
                // openDetailedGraphButton is set in onCreateView, and the monitor is enabled only
                // in onResume, after the view exists.
                openDetailedGraphButton.performClick();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves adding the root view to the container to the fragment framework.
        View rootView = inflater.inflate(R.layout.fragment_thermometer_main, container, false);
        initUIElement(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Y bounds are set by hand because refreshView sets min and max for each unit itself.
        GraphUtils.initGraphTheme(measureHistoryGraphView);
        measureHistoryGraphView.getViewport().setYAxisBoundsManual(true);
        feverLineSeries = GraphUtils.makeHorizontalLineSeries(getResources());
        measureHistoryLineSeries = GraphUtils.makeLineGraphSeries(getResources(), 0);
        measureHistoryPointSeries = GraphUtils.makeMeasurePointsGraphSeries(getResources());
        // A tap shows the value of only the tapped point, then posts a redraw so the change
        // appears.
        measureHistoryPointSeries.setOnDataPointTapListener(new OnDataPointTapListener() {
            @Override
            public void onTap(Series series, DataPointInterface dataPoint) {
                measureHistoryPointSeries.hideAllPointValue();
                measureHistoryPointSeries.setPointValueVisible(dataPoint);
                handler.post(refreshViewRunnable);
            }
        });
        // Later series are drawn over earlier ones, so points sit on top of the line and the fever
        // line sits underneath.
        measureHistoryGraphView.addSeries(feverLineSeries);
        measureHistoryGraphView.addSeries(measureHistoryLineSeries);
        measureHistoryGraphView.addSeries(measureHistoryPointSeries);
    }

    /**
     * Runs the setup that refreshAllMeasureView depends on: fever temperature and display unit
     * first, then receiver and monitor, then the data reload.
     */
    @Override
    public void onResume() {
        super.onResume();

        //Show thermometer tutorial
        UserProfilePreference preference = AuthenticatedUser.getInstance().getDefaultUserProfilePreference();
        // The flag is saved when the delayed tutorial actually starts, so a fragment paused or
        // detached within the 500 ms skips it, and the next visit shows it.
        if (!preference.isConductedThermometerTutorial()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The check runs after the delay, when the user may have left the screen.
                    if (!isResumed()) {
                        return;
                    }
                    Intent intent = new Intent(getActivity(), TutorialPagerActivity.class);
                    Bundle bundle = TutorialPagerActivity.makeBundle(R.array.tutorial_drawable_list_for_thermometer);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    //Change DB Status
                    preference.setConductedThermometerTutorial(true);
                    UserProfilePreferenceDao.getInstance().save(preference);
                }
            }, 500);
        }

        //Fever temperature by age
        int currentAge = AuthenticatedUser.getInstance().getDefaultUserProfile().getAge();
        // Ranges are inclusive at the top: age 2 gives 36.4, age 3 gives 36.1, age 65 gives 37.7
        // and age 66 gives 35.8 degrees Celsius.
        if (currentAge <= 2) {
            feverTemperatureInCelsius = 36.4f;
        } else if (currentAge <= 10) {
            feverTemperatureInCelsius = 36.1f;
        } else if (currentAge <= 65) {
            feverTemperatureInCelsius = 37.7f;
        } else {
            feverTemperatureInCelsius = 35.8f;
        }

        // Reset to the user's preferred unit on each resume, so a unit picked with the toggle
        // lasts only until the screen is paused.
        activeLastMeasureDisplayUnit = AuthenticatedUser.getInstance().getPreferredMetricUnit(MeasurementType.TEMPERATURE);

        //Show add button
        getActivity().setTitle(R.string.thermometer_module_title);
        // The add button's listener is attached here and removed in onPause, so clicks reach this
        // fragment only while it is resumed.
        actionBarEmbeddable.getActionBarHelper().enableImageAddonButton(R.drawable.actionbar_btn_add);
        actionBarEmbeddable.setAddonButtonOnClickListener(actionBarAddonButtonOnClickListener);

        //Enable measurement receiver
        getActivity().registerReceiver(measureUpdatedReceiver, measureUpdatedFilter);

        //Enable landscape orientation monitor
        landscapeOrientationMonitor.enable();

        //Refresh graph and last measure
        refreshAllMeasureView();
    }

    /**
     * Reverses onResume; unregisterReceiver throws if the receiver was not registered, so the two
     * calls must stay paired.
     */
    @Override
    public void onPause() {
        super.onPause();

        //Disable action bar button
        actionBarEmbeddable.setAddonButtonOnClickListener(null);

        //Disable measurement receiver
        getActivity().unregisterReceiver(measureUpdatedReceiver);

        //Disable landscape orientation monitoring
        landscapeOrientationMonitor.disable();
    }

    /**
     * prepareDataForGraph and fetchLastMeasure fill the fields that refreshView reads, so the
     * order must stay: load first, draw last.
     */
    private void refreshAllMeasureView() {
        prepareDataForGraph();
        fetchLastMeasure();
        refreshView();
    }

    /**
     * Fills both point arrays and the Celsius y range from the temperature measures the chart
     * query returns for the default profile with the -7 argument, and sets the graph's x window
     * and label count.
     */
    private void prepareDataForGraph() {
        //Get measurements of the week
        List<Measure> measurements = MeasureDao.getInstance().getMeasurementsForChart(
                AuthenticatedUser.getInstance().getDefaultProfileId(),
                MeasurementType.TEMPERATURE.ordinal(),
                -7
        );

        List<DataPoint> celsiusPoints = new ArrayList<DataPoint>();
        List<DataPoint> fahrenheitPoints = new ArrayList<DataPoint>();

        //Start y range from the fever temperature
        maxYForPointsInCelsius = feverTemperatureInCelsius;
        minYForPointsInCelsius = feverTemperatureInCelsius;

        Measure targetMeasure;
        Date targetDate;
        MeasureValue measureValueInCelsius;
        MeasureValue measureValueInFahrenheit;
        MeasureSet targetSet;
        int m;
        // A measure with no first set is skipped and adds no point; a set without a value in one
        // unit adds a point only to the other unit's list.
        for (m = 0; m < measurements.size(); m++) {
            targetMeasure = measurements.get(m);

            targetDate = targetMeasure.getCreatedAt();
            targetDate.setHours(0);
            targetDate.setMinutes(0);
            targetDate.setSeconds(0);
            // The setters clear hours, minutes and seconds and this line drops the milliseconds,
            // so a reading taken at 14:35:27.845 is plotted at 00:00:00.000 of its day and all
            // readings of one day share one x value.
            targetDate.setTime(targetDate.getTime() / 1000 * 1000);

            //Get first measure set
            targetSet = MeasureSetDao.getInstance().getFirstByMeasureId(targetMeasure.getId());
            if (targetSet == null) {
                continue;
            }

            //Get temperature in celsius
            measureValueInCelsius = MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(
                    targetSet.getId(),
                    MeasurementUnit.DEGREE_CELSIUS.ordinal());
            // Only Celsius values widen the y range; the Fahrenheit range is converted from it in
            // refreshView.
            if (measureValueInCelsius != null) {
                celsiusPoints.add(
                        new DataPoint(
                                targetDate,
                                measureValueInCelsius.getRawValue())
                );

                //Check max temperature y
                if (maxYForPointsInCelsius < measureValueInCelsius.getRawValue()) {
                    maxYForPointsInCelsius = measureValueInCelsius.getRawValue();
                }

                //Check min temperature y
                if (minYForPointsInCelsius > measureValueInCelsius.getRawValue()) {
                    minYForPointsInCelsius = measureValueInCelsius.getRawValue();
                }

            }

            //Get temperature in fahrenheit
            measureValueInFahrenheit = MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(
                    targetSet.getId(),
                    MeasurementUnit.DEGREE_FAHRENHEIT.ordinal());
            if (measureValueInFahrenheit != null) {
                fahrenheitPoints.add(
                        new DataPoint(
                                targetDate,
                                measureValueInFahrenheit.getRawValue())
                );
            }
        }

        //Add 10 for graph view
        maxYForPointsInCelsius += 10;
        // For example, with a fever line of 37.7 and readings of 36.0 and 38.5, the range grows to
        // 36.0 to 38.5 and then becomes 26.0 to 48.5.
        minYForPointsInCelsius -= 10;

        // The arrays are kept in fields so refreshView can swap units without querying the
        // database again.
        temperaturePointsInCelsius = GraphUtils.makeDataPointArray(celsiusPoints);
        temperaturePointsInFahrenheit = GraphUtils.makeDataPointArray(fahrenheitPoints);

        //Correct min and max of graph view in the week
        Date cursorDate = null;
        // The window is anchored on the last measure in the returned list, or on the current time
        // when the list is empty.
        if (measurements.size() > 0) {
            cursorDate = measurements.get(measurements.size() - 1).getCreatedAt();
        }
        if (cursorDate == null) {
            cursorDate = new Date();
        }

        //Remove hours, minute, second
        cursorDate.setHours(0);
        cursorDate.setMinutes(0);
        cursorDate.setSeconds(0);

        //Change x in graph view
        Calendar cal = Calendar.getInstance();
        //Max
        cal.setTime(cursorDate);
        // With a cursor on day D, the maximum is midnight of day D+1, so the whole of the cursor's
        // day is visible.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        measureHistoryGraphView.getViewport().setMaxX(cal.getTimeInMillis());
        //Min
        cal.setTime(cursorDate);
        // The minimum is midnight of day D-7, giving an eight-day window with nine day boundaries,
        // one label per boundary.
        cal.add(Calendar.DAY_OF_MONTH, -7);
        measureHistoryGraphView.getViewport().setMinX(cal.getTimeInMillis());
        measureHistoryGraphView.getViewport().setXAxisBoundsManual(true);

        measureHistoryGraphView.getGridLabelRenderer().setNumHorizontalLabels(9);

    }

    /**
     * Loads the latest temperature measure for the default profile, then its first set, then the
     * Celsius and Fahrenheit values of that set.
     */
    private void fetchLastMeasure() {
        //Set last measure with latest record
        lastMeasure = MeasureDao.getInstance().getLatestMeasure(
                AuthenticatedUser.getInstance().getDefaultProfileId(),
                MeasurementType.TEMPERATURE.ordinal()
        );

        if (lastMeasure != null) {
            lastMeasureSet = MeasureSetDao.getInstance().getFirstByMeasureId(lastMeasure.getId());
            if (lastMeasureSet != null) {
                lastMeasureValueInCelsius = MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(
                        lastMeasureSet.getId(),
                        MeasurementUnit.DEGREE_CELSIUS.ordinal());
                lastMeasureValueInFahrenheit = MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(
                        lastMeasureSet.getId(),
                        MeasurementUnit.DEGREE_FAHRENHEIT.ordinal());
            }
        }
    }

    private void refreshView() {
        //Create Measurement Interpreter
        AbstractMeasurementInterpreter interpreter;
        // With no stored measure or set, the meter is hidden and a default body-temperature
        // interpreter is used, so fillData still gets a non-null interpreter.
        if (lastMeasure != null && lastMeasureSet != null) {
            lastMeasureValueView.setShowReadingMeter(true);
            interpreter = MeasurementType.makeMeasurementInterpreter(lastMeasureSet.getMeasurementSubType());
        } else {
            lastMeasureValueView.setShowReadingMeter(false);
            interpreter = new ThermometerTemperatureBody();
        }

        // Only Fahrenheit gets its own branch; Celsius and any other unit draw in Celsius.
        switch(activeLastMeasureDisplayUnit) {
            case DEGREE_FAHRENHEIT:
                graphYAxisTitleView.setText(R.string.thermometer_graph_y_axis_title_fahrenheit);
                // Bounds and fever line are converted from Celsius, while the points come from the
                // stored Fahrenheit values, not converted ones.
                measureHistoryGraphView.getViewport().setMinY(TemperatureStandard.celsiusToFahrenheit(minYForPointsInCelsius));
                measureHistoryGraphView.getViewport().setMaxY(TemperatureStandard.celsiusToFahrenheit(maxYForPointsInCelsius));
                feverLineSeries.setYValue(TemperatureStandard.celsiusToFahrenheit(feverTemperatureInCelsius));
                measureHistoryLineSeries.resetData(temperaturePointsInFahrenheit);
                measureHistoryPointSeries.resetData(temperaturePointsInFahrenheit);
                lastMeasureValueView.fillData(interpreter, lastMeasure, lastMeasureValueInFahrenheit, activeLastMeasureDisplayUnit);
                break;
            default:
                graphYAxisTitleView.setText(R.string.thermometer_graph_y_axis_title_celsius);
                measureHistoryGraphView.getViewport().setMinY(minYForPointsInCelsius);
                measureHistoryGraphView.getViewport().setMaxY(maxYForPointsInCelsius);
                feverLineSeries.setYValue(feverTemperatureInCelsius);
                measureHistoryLineSeries.resetData(temperaturePointsInCelsius);
                measureHistoryPointSeries.resetData(temperaturePointsInCelsius);
                lastMeasureValueView.fillData(interpreter, lastMeasure, lastMeasureValueInCelsius, activeLastMeasureDisplayUnit);
        }
    }

    /**
     * Looks up and wires every view field; it runs from onCreateView, before onViewCreated adds
     * the series to the graph.
     */
    private void initUIElement(View view) {
        //Help Button
        helpDialog = new ThemedAlertDialog(getActivity());
        helpDialog.setTitle(R.string.thermometer_help_dialog_title);
        helpDialog.setMessage(getString(R.string.thermometer_help_dialog_content));
        helpDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        // The help button and dialog are set up, but the button is hidden below, so the dialog
        // cannot be opened from this screen.
        helpButton = (ImageButton) view.findViewById(R.id.helpButton);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                helpDialog.show();
            }
        });

        //Help button is hidden
        helpButton.setVisibility(View.GONE);

        //Open Graph Activity
        openDetailedGraphButton = (ImageButton) view.findViewById(R.id.openDetailedGraphButton);
        // The detailed graph gets true when Celsius is the active unit and false otherwise.
        openDetailedGraphButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ThermometerMeasureHistoryGraphActivity.class);
                Bundle bundle = ThermometerMeasureHistoryGraphActivity.makeRequest(
                        activeLastMeasureDisplayUnit.equals(MeasurementUnit.DEGREE_CELSIUS));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        //Temperature Graph View
        measureHistoryGraphView = (GraphView) view.findViewById(R.id.measureHistoryGraphView);

        //Graph Y-Axis TextView
        graphYAxisTitleView = (TextView) view.findViewById(R.id.graphYAxisTitleView);

        //Measure value view
        lastMeasureValueView = (MeasureValueDetailView) view.findViewById(R.id.lastMeasureValueView);
        // The listener receives unit toggle clicks, while the click listener on the whole panel
        // opens the history calendar.
        lastMeasureValueView.setListener(measureValueViewListener);
        lastMeasureValueView.setShowMeasureDateTime(true);
        lastMeasureValueView.setShowShareButton(true);
        lastMeasureValueView.setOnClickListener(startHistoryCalendarListener);

        // Checks run in order: Bluetooth permission, then network unless the user is in offline
        // mode, and only then is the measurement screen started.
        startMeasureButton = (Button) view.findViewById(R.id.startMeasureButton);
        startMeasureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Check permission
                if(!BluetoothLeService.hasPermissions(getActivity())){
                    // Sends the user to the settings page and stops, so no measurement starts
                    // until permission is granted.
                    BluetoothLeService.openSettingPage(getActivity());
                    return;
                }
                //Check network connection
                else if (!NetworkUtil.isNetworkConnected(getActivity())
		&& !AuthenticatedUser.getInstance().isOfflineMode()){
                    // A new dialog is made on each failed tap; its OK button only closes it.
                    netwrokDialog = new ThemedAlertDialog(getActivity());
                    netwrokDialog.setTitle(R.string.dialog_title_warning);
                    netwrokDialog.setMessage(getString(R.string.measurement_warning_network_required));
                    netwrokDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    netwrokDialog.show();
                }
                else{
                    // Started for a result, but the new reading reaches this screen through the
                    // reload in onResume, not through onActivityResult.
                    Intent intent = new Intent(getActivity(), ThermometerMeasurementActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_START_MEASUREMENT);
                }
            }
        });
    }

    /**
     * Handles only successful manual entries; the key is the app package name followed by the
     * returned-type constant.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == REQUEST_CODE_ADD_MANUAL_MEASUREMENT) {

            if(resultCode == Activity.RESULT_OK) {

                String key = MainApplication.getAppPackageName()
                                + ManualMeasurementActivity.RETURNED_EXTRA_CREATED_DEVICE_TYPE;

                // Without the extra nothing happens, and the reload in onResume shows the new
                // entry.
                if(intent.hasExtra(key)) {

                    //Navigate to the main screen of the created measurement type
                    MeasurementType type =
                            (MeasurementType) intent.getSerializableExtra(key);
                    // A temperature entry keeps the user here; an entry of another type moves the
                    // host, which must be a MainActivity, to that type's main screen.
                    if ((type != null) && (!type.equals(MeasurementType.TEMPERATURE))) {
                        ((MainActivity) getActivity()).navigateToMeasurementMainScreen(type);
                    }
                }
            }
        }
    }
}
