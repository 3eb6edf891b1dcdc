/*
 * Draws a day-by-day history graph of the default profile's oximeter readings. onCreate builds the
 * screen, then fetchDataAndRefreshView loads every oximeter measurement and splits it into SpO2,
 * PI and pulse values. Each value type becomes a line series plus a tappable point series. SpO2
 * and PI share the main Y scale and pulse uses the second scale; each scale's top is the largest
 * value seen, passed through GraphConstant.evaluateGraphGreatestY. The point arrays and scale tops
 * are fields that refreshGraphView reapplies after loading and after each tap, and a tap shows
 * only the tapped point's value within its series.
 */
package hk.com.cynerex.android.projects.andesfit.activity.oximeter;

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

public class OximeterMeasureHistoryGraphActivity extends BaseGraphActivity {
	private static final String TAG = "OximeterMeasureHistoryGraphActivity";

	// UI Element
	private CustomGraphView measureHistoryGraphView;
	/**
	 * Each quantity is drawn twice, as a connecting line and as tappable points, and both series
	 * of a pair are fed from the same array below.
	 */
	private LineGraphSeries<DataPoint> oxygenSaturationIndexLineSeries;
	private LineGraphSeries<DataPoint> perfusionIndexLineSeries;
	private LineGraphSeries<DataPoint> pulseRateLineSeries;
	private MeasurePointsGraphSeries<DataPoint> oxygenSaturationIndexPointSeries;
	private MeasurePointsGraphSeries<DataPoint> perfusionIndexPointSeries;
	private MeasurePointsGraphSeries<DataPoint> pulseRatePointSeries;
	/**
	 * Filled once per load from the database lists and reapplied to both series of their pair on
	 * every refresh.
	 */
	private DataPoint[] oxygenSaturationIndexPoints;
	private DataPoint[] perfusionIndexPoints;
	private DataPoint[] pulseRatePoints;

	private Button confirmButton;
	private ImageButton helpButton;
	private ThemedAlertDialog helpDialog;

	/**
	 * Tops of the main (SpO2 and PI) and second (pulse) Y scales; both are reset to 0 before
	 * loading, raised to the largest raw value, then replaced by the evaluateGraphGreatestY
	 * result.
	 */
	private float maxFirstScaleY = 0;
	private float maxSecondScaleY = 0;

	/**
	 * Tap listeners post refreshGraphRunnable here rather than refreshing inside the tap callback,
	 * so the redraw runs on a later pass of the message queue of the thread that built this
	 * activity.
	 */
	private Handler refreshGraphHandler = new Handler();
	private Runnable refreshGraphRunnable = new Runnable() {
		public void run() {
			refreshGraphView();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come first: fetchDataAndRefreshView dereferences measureHistoryGraphView, which
		// only initUIElement assigns.
		initUIElement();

		fetchDataAndRefreshView();
	}

	private void fetchDataAndRefreshView() {
		GraphUtils.initGraphTheme(measureHistoryGraphView);

		measureHistoryGraphView.setShowSecondScale(true);

		// Manual Y bounds keep the 0-to-max ranges set in refreshGraphView instead of letting the
		// graph auto-fit to the data.
		measureHistoryGraphView.getViewport().setYAxisBoundsManual(true);

		measureHistoryGraphView.getViewport().setScalable(true);
		measureHistoryGraphView.getViewport().setScrollable(true);

		// The last element of this list is used below as the most recent measurement, so the order
		// getMeasurementsForChart returns decides where the X window ends.
		List<Measure> measureList = MeasureDao.getInstance()
				.getMeasurementsForChart(
						AuthenticatedUser.getInstance().getDefaultProfileId(),
						MeasurementType.OXIMETER.ordinal());

		List<DataPoint> oxygenSaturationIndexPointList = new ArrayList<DataPoint>();
		List<DataPoint> perfusionIndexPointList = new ArrayList<DataPoint>();
		List<DataPoint> pulseRatePointList = new ArrayList<DataPoint>();

		maxFirstScaleY = 0;
		maxSecondScaleY = 0;

		// Each sub-type is looked up on its own, and a missing set or value skips only that
		// series, so the three point lists can end up different lengths.
		for (int i = 0, len = measureList.size(); i < len; i++) {
			Measure measure = measureList.get(i);

			Date date = measure.getCreatedAt();
			// Milliseconds are cleared too, so two readings on one day share exactly one x value.
			date.setHours(0);
			date.setMinutes(0);
			date.setSeconds(0);
			// Integer division then multiplication drops the millisecond remainder, e.g.
			// 1700412345678 becomes 1700412345000.
			date.setTime(date.getTime() / 1000 * 1000);

			// SpO2 and PI are both read in the percentage unit, while pulse below is read per
			// minute.
			MeasureSet oxygenSaturationIndexMeasureSet = MeasureSetDao
					.getInstance().getByMeasureIdAndMeasureSubTypeId(
							measure.getId(), MeasurementType.SPO2.ordinal());
			if (oxygenSaturationIndexMeasureSet != null) {
				MeasureValue oxygenSaturationIndexMeasureValue = MeasureValueDao
						.getInstance().getByMeasureSetIdAndMeasureUnitId(
								oxygenSaturationIndexMeasureSet.getId(),
								MeasurementUnit.PERCENTAGE.ordinal());
				if (oxygenSaturationIndexMeasureValue != null) {
					oxygenSaturationIndexPointList.add(new DataPoint(date,
							Double.valueOf(oxygenSaturationIndexMeasureValue
									.getRawValue())));
					// SpO2 and PI both feed maxFirstScaleY because they share the main scale, so
					// its top fits the larger of the two.
					if (maxFirstScaleY < oxygenSaturationIndexMeasureValue
							.getRawValue()) {
						maxFirstScaleY = oxygenSaturationIndexMeasureValue
								.getRawValue();
					}
				}
			}

			MeasureSet perfusionIndexMeasureSet = MeasureSetDao.getInstance()
					.getByMeasureIdAndMeasureSubTypeId(measure.getId(),
							MeasurementType.PI.ordinal());
			if (perfusionIndexMeasureSet != null) {
				MeasureValue perfusionIndexMeasureValue = MeasureValueDao
						.getInstance().getByMeasureSetIdAndMeasureUnitId(
								perfusionIndexMeasureSet.getId(),
								MeasurementUnit.PERCENTAGE.ordinal());
				if (perfusionIndexMeasureValue != null) {
					perfusionIndexPointList.add(new DataPoint(date, Double
							.valueOf(perfusionIndexMeasureValue.getRawValue())));
					if (maxFirstScaleY < perfusionIndexMeasureValue
							.getRawValue()) {
						maxFirstScaleY = perfusionIndexMeasureValue
								.getRawValue();
					}
				}
			}

			MeasureSet pulseRateMeasureSet = MeasureSetDao.getInstance()
					.getByMeasureIdAndMeasureSubTypeId(measure.getId(),
							MeasurementType.PULSE.ordinal());
			if (pulseRateMeasureSet != null) {
				MeasureValue pulseRateMeasureValue = MeasureValueDao
						.getInstance().getByMeasureSetIdAndMeasureUnitId(
								pulseRateMeasureSet.getId(),
								MeasurementUnit.PER_MINUTE.ordinal());
				if (pulseRateMeasureValue != null) {
					pulseRatePointList.add(new DataPoint(date, Double
							.valueOf(pulseRateMeasureValue.getRawValue())));
					if (maxSecondScaleY < pulseRateMeasureValue.getRawValue()) {
						maxSecondScaleY = pulseRateMeasureValue.getRawValue();
					}
				}
			}
		}

		// Raw maxima become scale tops only after evaluateGraphGreatestY, so the top can differ
		// from the largest plotted value.
		maxFirstScaleY = GraphConstant.evaluateGraphGreatestY(maxFirstScaleY);
		maxSecondScaleY = GraphConstant
				.evaluateGraphGreatestY(maxSecondScaleY);

		oxygenSaturationIndexPoints = GraphUtils
				.makeDataPointArray(oxygenSaturationIndexPointList);
		perfusionIndexPoints = GraphUtils
				.makeDataPointArray(perfusionIndexPointList);
		pulseRatePoints = GraphUtils.makeDataPointArray(pulseRatePointList);

		// The X window runs from seven days before the last measurement's day to the day after;
		// with no measurements the current time is used instead.
		Date lastMeasurementDate = null;
		if (measureList.size() > 0) {
			Measure lastMeasure = measureList.get(measureList.size() - 1);
			lastMeasurementDate = lastMeasure.getCreatedAt();
		}

		if (lastMeasurementDate == null) {
			lastMeasurementDate = new Date();
		}

		// Only hours, minutes and seconds are zeroed here, so any millisecond part of this date
		// carries into both window edges.
		lastMeasurementDate.setHours(0);
		lastMeasurementDate.setMinutes(0);
		lastMeasurementDate.setSeconds(0);

		Calendar calendar = Calendar.getInstance();

		calendar.setTime(lastMeasurementDate);
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		measureHistoryGraphView.getViewport().setMaxX(
				calendar.getTimeInMillis());

		calendar.setTime(lastMeasurementDate);
		calendar.add(Calendar.DAY_OF_MONTH, -7);
		measureHistoryGraphView.getViewport().setMinX(
				calendar.getTimeInMillis());
		measureHistoryGraphView.getViewport().setXAxisBoundsManual(true);
		// A last measurement on the 10th gives a window from the 3rd to the 11th, nine midnights,
		// so nine labels put one on each day.
		measureHistoryGraphView.getGridLabelRenderer().setNumHorizontalLabels(
				9);

		// Line series get their data here; the point series built below get theirs only in
		// refreshGraphView.
		oxygenSaturationIndexLineSeries = GraphUtils.makeLineGraphSeries(
				getResources(), R.color.graph_series_orange);
		oxygenSaturationIndexLineSeries.resetData(oxygenSaturationIndexPoints);

		perfusionIndexLineSeries = GraphUtils.makeLineGraphSeries(
				getResources(), R.color.graph_series_yellow);
		perfusionIndexLineSeries.resetData(perfusionIndexPoints);

		pulseRateLineSeries = GraphUtils.makeLineGraphSeries(getResources(),
				R.color.graph_series_lime);
		pulseRateLineSeries.resetData(pulseRatePoints);

		oxygenSaturationIndexPointSeries = GraphUtils
				.makeMeasurePointsGraphSeries(getResources());
		// Hiding all values first means at most one value label shows in this series, while labels
		// shown in the other two series stay as they are.
		oxygenSaturationIndexPointSeries
				.setOnDataPointTapListener(new OnDataPointTapListener() {
					@Override
					public void onTap(Series series, DataPointInterface dataPoint) {
						oxygenSaturationIndexPointSeries.hideAllPointValue();
						oxygenSaturationIndexPointSeries
								.setPointValueVisible(dataPoint);
						// Posting instead of refreshing directly lets the tap handling finish
						// before the series are reset.
						refreshGraphHandler.post(refreshGraphRunnable);
					}
				});

		perfusionIndexPointSeries = GraphUtils
				.makeMeasurePointsGraphSeries(getResources());
		perfusionIndexPointSeries
				.setOnDataPointTapListener(new OnDataPointTapListener() {
					@Override
					public void onTap(Series series, DataPointInterface dataPoint) {
						perfusionIndexPointSeries.hideAllPointValue();
						perfusionIndexPointSeries
								.setPointValueVisible(dataPoint);
						refreshGraphHandler.post(refreshGraphRunnable);
					}
				});

		pulseRatePointSeries = GraphUtils
				.makeMeasurePointsGraphSeries(getResources());
		pulseRatePointSeries
				.setOnDataPointTapListener(new OnDataPointTapListener() {
					@Override
					public void onTap(Series series, DataPointInterface dataPoint) {
						pulseRatePointSeries.hideAllPointValue();
						pulseRatePointSeries.setPointValueVisible(dataPoint);
						refreshGraphHandler.post(refreshGraphRunnable);
					}
				});

		// Each point series is added after its line, so the points sit on top of the line they
		// mark.
		measureHistoryGraphView.addSeries(oxygenSaturationIndexLineSeries);
		measureHistoryGraphView.addSeries(oxygenSaturationIndexPointSeries);
		measureHistoryGraphView.addSeries(perfusionIndexLineSeries);
		measureHistoryGraphView.addSeries(perfusionIndexPointSeries);
		// Pulse goes to the second scale, so its points are measured against 0 to maxSecondScaleY
		// rather than the percentage range.
		measureHistoryGraphView.getSecondScale().addSeries(pulseRateLineSeries);
		measureHistoryGraphView.getSecondScale()
				.addSeries(pulseRatePointSeries);

		// This first call sets the Y bounds and gives the point series their data, which they lack
		// until now.
		refreshGraphView();
	}

	private void initUIElement() {
		setContentView(R.layout.activity_oximeter_measure_history_graph);

		helpDialog = new ThemedAlertDialog(this);
		helpDialog.setTitle(R.string.oximeter_help_dialog_title);
		helpDialog.setMessage(getString(R.string.oximeter_help_dialog_content));
		helpDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(R.string.button_ok), new DialogInterface.OnClickListener() {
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
		// The button is hidden, so the help dialog can be opened only if this visibility is
		// changed.
		helpButton.setVisibility(View.GONE);

		confirmButton = (Button) findViewById(R.id.confirmButton);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing the screen is all the confirm button does; nothing is saved.
				finish();
			}
		});

		measureHistoryGraphView = (CustomGraphView) findViewById(R.id.measureHistoryGraphView);
	}

	/**
	 * Both scales start at 0 so bars of readings are compared from zero, and each series pair is
	 * reset with the same array so lines and points always match.
	 */
	private void refreshGraphView() {
		measureHistoryGraphView.getViewport().setMinY(0);
		measureHistoryGraphView.getViewport().setMaxY(maxFirstScaleY);

		measureHistoryGraphView.getSecondScale().setMinY(0);
		measureHistoryGraphView.getSecondScale().setMaxY(maxSecondScaleY);

		// Resetting the point series again after a tap reloads them with the value visibility
		// chosen in the tap listener.
		oxygenSaturationIndexLineSeries.resetData(oxygenSaturationIndexPoints);
		oxygenSaturationIndexPointSeries.resetData(oxygenSaturationIndexPoints);
		perfusionIndexLineSeries.resetData(perfusionIndexPoints);
		perfusionIndexPointSeries.resetData(perfusionIndexPoints);
		pulseRateLineSeries.resetData(pulseRatePoints);
		pulseRatePointSeries.resetData(pulseRatePoints);
	}

}
