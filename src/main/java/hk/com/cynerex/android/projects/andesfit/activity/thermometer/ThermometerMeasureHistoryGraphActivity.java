/*
 * Shows the default profile's temperature history as a scrollable graph of a line, points and a
 * horizontal fever line, in Celsius or Fahrenheit depending on a flag passed in the launch bundle.
 * onCreate reads the flag, builds the views, picks a fever threshold from the user's age and then
 * loads the data. fetchDataAndRefreshView queries each temperature measure, collects Celsius and
 * Fahrenheit points separately, sets the viewport and attaches the series. refreshGraphView then
 * swaps in the point arrays and y bounds for the chosen unit, and tapping a point shows only that
 * point's value and schedules a redraw through the shared handler.
 */
package hk.com.cynerex.android.projects.andesfit.activity.thermometer;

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
import hk.com.cynerex.android.projects.andesfit.graph.series.HorizontalLineSeries;
import hk.com.cynerex.android.projects.andesfit.graph.series.MeasurePointsGraphSeries;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.metric.standard.TemperatureStandard;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ThermometerMeasureHistoryGraphActivity extends BaseGraphActivity {
    private static final String TAG = "ThermometerMeasureHistoryGraphActivity";
    /**
     * With the package name in front, the full bundle key is the package name, a dot, the tag, a
     * dot and "showTemperatureInDegreeCelsius". makeRequest, initFromBundle and
     * onSaveInstanceState each build it the same way, so they must stay in step.
     */
    private static final String KEY_SHOW_TEMPERATURE_IN_DEGREE_CELSIUS =
            "." + TAG + "." + "showTemperatureInDegreeCelsius";

    private TextView graphTitleView;
    private ImageButton helpButton;
    private Button confirmButton;
    private CustomGraphView measureHistoryGraphView;
    private TextView graphYAxisTitleView;

    /**
     * Stays Celsius when neither the saved state nor the launch extras hold the key.
     */
    private boolean showTemperatureInDegreeCelsius = true;

    /**
     * Builds the extras a caller attaches to the launch intent; onCreate reads them back through
     * initFromBundle when there is no saved state.
     */
    public static Bundle makeRequest(boolean showTemperatureInDegreeCelsius) {
        String packageName = MainApplication.getAppPackageName();

        Bundle bundle = new Bundle();
        bundle.putBoolean(packageName + KEY_SHOW_TEMPERATURE_IN_DEGREE_CELSIUS, showTemperatureInDegreeCelsius);

        return bundle;
    }

    private LineGraphSeries<DataPoint> temperatureLineSeries;
    /**
     * Two parallel arrays built by fetchDataAndRefreshView, each from values stored in its own
     * unit rather than converted, so their lengths can differ when a measure set lacks one unit.
     */
    private DataPoint[] temperaturePointsInCelsius;
    private DataPoint[] temperaturePointsInFahrenheit;
    private MeasurePointsGraphSeries<DataPoint> temperaturePointSeries;
    /**
     * Celsius y bounds for the viewport, seeded from the fever threshold and then padded by ten
     * degrees each way; the Fahrenheit bounds are derived from them on each refresh.
     */
    private float maxYForPointsInCelsius = 0;
    private float minYForPointsInCelsius = 0;
    private float feverTemperatureInCelsius;
    private HorizontalLineSeries<DataPoint> feverLineSeries;
    private ThemedAlertDialog helpDialog;
    /**
     * Carries redraw requests from the tap listener; it is created with the activity, so it posts
     * to the looper of the thread that built it.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the intent extras, so a recreated activity keeps the unit it last
        // showed.
        Bundle bundle = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
        initFromBundle(bundle);

        initUIElement();

        if (showTemperatureInDegreeCelsius) {
            graphTitleView.setText(R.string.thermometer_graph_title_temperature_in_celsius);
        } else {
            graphTitleView.setText(R.string.thermometer_graph_title_temperature_in_fahrenheit);
        }

        // Age bands pick the Celsius height of the fever line; e.g. age 30 fails the first two
        // checks and gets 37.7, and any age above 65 gets 35.8. This must run before
        // fetchDataAndRefreshView, which seeds the y range from this value.
        int age = AuthenticatedUser.getInstance().getDefaultUserProfile().getAge();
        if (age <= 2) {
            feverTemperatureInCelsius = 36.4f;
        } else if (age <= 10) {
            feverTemperatureInCelsius = 36.1f;
        } else if (age <= 65) {
            feverTemperatureInCelsius = 37.7f;
        } else {
            feverTemperatureInCelsius = 35.8f;
        }

        // Needs the views found by initUIElement, so it must come after that call.
        fetchDataAndRefreshView();
    }

    private void initFromBundle(Bundle bundle) {
        if (bundle != null) {
            String key = MainApplication.getAppPackageName() + KEY_SHOW_TEMPERATURE_IN_DEGREE_CELSIUS;

            // A bundle without the key leaves the current value untouched, so extras from other
            // callers fall back to Celsius.
            if (bundle.containsKey(key)) {
                showTemperatureInDegreeCelsius = bundle.getBoolean(key);
            }
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(MainApplication.getAppPackageName() + KEY_SHOW_TEMPERATURE_IN_DEGREE_CELSIUS, showTemperatureInDegreeCelsius);

        super.onSaveInstanceState(outState);
    }

    /**
     * Re-reads the same key as onCreate; it updates the flag only and does not redraw the graph
     * itself.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        initFromBundle(savedInstanceState);
    }

    private void fetchDataAndRefreshView() {
        GraphUtils.initGraphTheme(measureHistoryGraphView);

        measureHistoryGraphView.setShowSecondScale(false);

        // Y bounds are set by refreshGraphView from the computed range rather than from the series
        // data.
        measureHistoryGraphView.getViewport().setYAxisBoundsManual(true);

        measureHistoryGraphView.getViewport().setScalable(true);
        measureHistoryGraphView.getViewport().setScrollable(true);

        // Passes the enum ordinal as the type id, so the constant order of MeasurementType must
        // match the stored values; the same holds for the MeasurementUnit ordinals used below.
        List<Measure> measures = MeasureDao.getInstance().getMeasurementsForChart(
                AuthenticatedUser.getInstance().getDefaultProfileId(),
                MeasurementType.TEMPERATURE.ordinal()
        );

        List<DataPoint> dataPointsInCelsius = new ArrayList<>();
        List<DataPoint> dataPointsInFahrenheit = new ArrayList<>();
        // Starting both bounds at the fever threshold keeps the fever line in range; e.g. with
        // threshold 37.7 and readings 36.5 and 38.2 the bounds become 36.5 and 38.2, then 26.5 and
        // 48.2 after padding.
        minYForPointsInCelsius = maxYForPointsInCelsius = feverTemperatureInCelsius;

        for (int i = 0, size = measures.size(); i < size; i++) {
            Measure measure = measures.get(i);

            // The date is moved in place to the start of its day, so all readings from one day
            // share an x value.
            Date date = measure.getCreatedAt();
            date.setHours(0);
            date.setMinutes(0);
            date.setSeconds(0);
            // The setters leave milliseconds untouched, so dividing and multiplying by 1000 drops
            // them; e.g. 14:05:30.789 becomes 00:00:00.789 after the setters and 00:00:00.000
            // here.
            date.setTime(date.getTime() / 1000 * 1000);

            // Only the first measure set of each measure is plotted; a measure with no set adds no
            // point to either list.
            MeasureSet measureSet = MeasureSetDao.getInstance().getFirstByMeasureId(measure.getId());

            if (measureSet != null) {
                MeasureValue measureValueInCelsius = MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(measureSet.getId(), MeasurementUnit.DEGREE_CELSIUS.ordinal());

                if (measureValueInCelsius != null) {
                    dataPointsInCelsius.add(new DataPoint(date, (double) measureValueInCelsius.getRawValue()));

                    if (maxYForPointsInCelsius < measureValueInCelsius.getRawValue()) {
                        maxYForPointsInCelsius = measureValueInCelsius.getRawValue();
                    }

                    if (minYForPointsInCelsius > measureValueInCelsius.getRawValue()) {
                        minYForPointsInCelsius = measureValueInCelsius.getRawValue();
                    }
                }

                // Fahrenheit values add points only; they never move the y bounds, which are
                // tracked in Celsius.
                MeasureValue measureValueInFahrenheit = MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(measureSet.getId(), MeasurementUnit.DEGREE_FAHRENHEIT.ordinal());

                if (measureValueInFahrenheit != null) {
                    dataPointsInFahrenheit.add(new DataPoint(date, (double) measureValueInFahrenheit.getRawValue()));
                }
            }
        }

        // Pad the y-axis range around the plotted values
        maxYForPointsInCelsius += 10;
        minYForPointsInCelsius -= 10;

        // The arrays are built once here and reused by every refresh, so showing them again needs
        // no new query.
        temperaturePointsInCelsius = GraphUtils.makeDataPointArray(dataPointsInCelsius);
        temperaturePointsInFahrenheit = GraphUtils.makeDataPointArray(dataPointsInFahrenheit);

        // The x window is anchored on the last measure in the returned list, or on today when the
        // list is empty.
        Date currentDate;
        if (measures.size() > 0) {
            currentDate = measures.get(measures.size() - 1).getCreatedAt();
        } else {
            currentDate = new Date();
        }

        currentDate.setHours(0);
        currentDate.setMinutes(0);
        currentDate.setSeconds(0);

        // The window runs from seven days before the anchor day's midnight to the following
        // midnight; e.g. anchored on a Wednesday it spans from the previous Wednesday to Thursday,
        // eight days with nine day boundaries, matching the nine horizontal labels set below.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        calendar.add(Calendar.DATE, 1);
        measureHistoryGraphView.getViewport().setMaxX(calendar.getTimeInMillis());

        calendar.setTime(currentDate);
        calendar.add(Calendar.DATE, -7);
        measureHistoryGraphView.getViewport().setMinX(calendar.getTimeInMillis());

        // Fixes the x range to the one-week window computed above.
        measureHistoryGraphView.getViewport().setXAxisBoundsManual(true);
        measureHistoryGraphView.getGridLabelRenderer().setNumHorizontalLabels(9);

        // The series are created empty; refreshGraphView fills them and sets the fever line
        // height.
        feverLineSeries = GraphUtils.makeHorizontalLineSeries(getResources());
        temperatureLineSeries = GraphUtils.makeLineGraphSeries(getResources(), 0);
        temperaturePointSeries = GraphUtils.makeMeasurePointsGraphSeries(getResources());
        temperaturePointSeries.setOnDataPointTapListener(new OnDataPointTapListener() {
            @Override
            public void onTap(Series series, DataPointInterface dataPoint) {
                // Hiding every value first leaves at most one point label shown at a time.
                temperaturePointSeries.hideAllPointValue();
                temperaturePointSeries.setPointValueVisible(dataPoint);
                // The refresh is posted rather than called directly, so it runs after the tap
                // callback returns.
                handler.post(refreshGraphViewRunnable);
            }
        });

        // Series are added in this order: fever line, then the connecting line, then the tappable
        // points.
        measureHistoryGraphView.addSeries(feverLineSeries);
        measureHistoryGraphView.addSeries(temperatureLineSeries);
        measureHistoryGraphView.addSeries(temperaturePointSeries);

        refreshGraphView();
    }

    /**
     * Must run before any other method touches the view fields, since it inflates the layout and
     * looks them all up.
     */
    private void initUIElement() {
        setContentView(R.layout.activity_thermometer_measure_history_graph);

        graphTitleView = (TextView) findViewById(R.id.graphTitleView);

        helpDialog = new ThemedAlertDialog(this);
        helpDialog.setTitle(R.string.thermometer_help_dialog_title);
        helpDialog.setMessage(getString(R.string.thermometer_help_dialog_content));
        helpDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        helpButton = (ImageButton) findViewById(R.id.helpButton);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpDialog.show();
            }
        });
        // The help button starts hidden, so the dialog built above cannot be opened from it unless
        // its visibility is changed.
        helpButton.setVisibility(View.GONE);

        // Confirm only closes the activity; nothing is saved.
        confirmButton = (Button) findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        measureHistoryGraphView = (CustomGraphView) findViewById(R.id.measureHistoryGraphView);

        graphYAxisTitleView = (TextView) findViewById(R.id.graphYAxisTitleView);
    }


    /**
     * Picks the axis title, y bounds, fever line height and point array for the current unit; it
     * resets the series data in full, so calling it again after a tap redraws with the same
     * points.
     */
    private void refreshGraphView() {
        if (showTemperatureInDegreeCelsius) {
            graphYAxisTitleView.setText(R.string.thermometer_graph_y_axis_title_celsius);
            measureHistoryGraphView.getViewport().setMinY(minYForPointsInCelsius);
            measureHistoryGraphView.getViewport().setMaxY(maxYForPointsInCelsius);

            feverLineSeries.setYValue(feverTemperatureInCelsius);
            temperatureLineSeries.resetData(temperaturePointsInCelsius);
            temperaturePointSeries.resetData(temperaturePointsInCelsius);
        } else {
            graphYAxisTitleView.setText(R.string.thermometer_graph_y_axis_title_fahrenheit);

            // The Fahrenheit bounds are converted from the padded Celsius bounds rather than taken
            // from the Fahrenheit points.
            measureHistoryGraphView.getViewport().setMinY(TemperatureStandard.celsiusToFahrenheit(minYForPointsInCelsius));
            measureHistoryGraphView.getViewport().setMaxY(TemperatureStandard.celsiusToFahrenheit(maxYForPointsInCelsius));

            feverLineSeries.setYValue(TemperatureStandard.celsiusToFahrenheit(feverTemperatureInCelsius));
            temperatureLineSeries.resetData(temperaturePointsInFahrenheit);
            temperaturePointSeries.resetData(temperaturePointsInFahrenheit);
        }
    }


    /**
     * Wraps refreshGraphView so the tap listener can post it to the handler.
     */
    private Runnable refreshGraphViewRunnable = new Runnable() {
        @Override
        public void run() {
            refreshGraphView();
        }
    };


}
