/*
 * Shows the blood pressure home screen: a graph of the last week's systolic, diastolic or
 * pulse-rate readings, a detail view of the latest reading, and buttons to start a Bluetooth
 * measurement, add a reading by hand or open fuller history screens. The views are found and wired
 * in onCreateView, and the graph series are built in onViewCreated. Each onResume registers the
 * measure-updated receiver, enables landscape detection and calls refreshAllMeasureView; onPause
 * undoes these. That refresh loads the point arrays and per-series Y maxima into fields, and later
 * redraws from the series buttons or point taps reuse those fields without querying again.
 */
package hk.com.cynerex.android.projects.andesfit.fragment.bloodPressureMeter;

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
import hk.com.cynerex.android.projects.andesfit.activity.bloodPressureMeter.BloodPressureMeterMeasureHistoryGraphActivity;
import hk.com.cynerex.android.projects.andesfit.activity.bloodPressureMeter.BloodPressureMeterMeasurementActivity;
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
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.ui.ActionBarHelper;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedAlertDialog;
import hk.com.cynerex.android.projects.andesfit.util.LandscapeOrientationMonitor;
import hk.com.cynerex.android.projects.andesfit.util.NetworkUtil;
import hk.com.cynerex.android.projects.andesfit.view.measureHistoryDetailView.BloodPressureMeterMeasureHistoryDetailView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BloodPressureMeterMainFragment extends Fragment {

	public static final String TAG = BloodPressureMeterMainFragment.class.getSimpleName();

	/**
	 * Passed to startActivityForResult by the action bar add button and matched again in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_ADD_MANUAL_MEASUREMENT = 0x401;
	private static final int REQUEST_CODE_START_MEASUREMENT = 0x402;

 	/**
 	 * The host activity, cast in onAttach; used on resume and pause to show the add button and to
 	 * set or clear its click listener.
 	 */
 	private ActionBarHelper.ActionBarEmbeddable actionBarEmbeddable;
 	/**
 	 * Built once in onCreate, installed on the host's action bar in onResume and replaced by null
 	 * in onPause, so the shared button does not reach this fragment while it is paused.
 	 */
 	private View.OnClickListener actionBarAddonButtonOnClickListener;

	/**
	 * The action is the application package name followed by the measure-updated constant; the
	 * receiver is registered only between onResume and onPause, and any broadcast it gets reloads
	 * the whole screen.
	 */
	private IntentFilter measureUpdatedFilter;
	private BroadcastReceiver measureUpdatedReceiver;

	private ImageButton helpButton;
	private ImageButton openDetailedGraphButton;
	private Button showSystolicSeriesButton, showDiastolicSeriesButton, showPulseRateSeriesButton;
	private TextView graphYAxisTitleView;
	private GraphView measureHistoryGraphView;
	private BloodPressureMeterMeasureHistoryDetailView historyDetailView;
	private Button startMeasureButton;

	/**
	 * Enabled only while resumed; turning the device from portrait to landscape clicks
	 * openDetailedGraphButton, which opens the full history graph.
	 */
	private LandscapeOrientationMonitor landscapeOrientationMonitor;

	private LineGraphSeries<DataPoint> measureHistoryLineSeries;
	private MeasurePointsGraphSeries<DataPoint> measureHistoryPointSeries;

	private ThemedAlertDialog helpDialog, netwrokDialog;

	/**
	 * Chooses which cached series refreshGraphView draws; starts at systolic and is changed only
	 * by the three series buttons.
	 */
	private MeasurementType visibleSeriesMeasurementType = MeasurementType.SYS;

	/**
	 * Top of the Y axis for each series, recomputed on every prepareDataForGraph: reset to 0,
	 * raised to the largest raw value, then passed through GraphConstant.evaluateGraphGreatestY.
	 */
	private float maxYForSystolicSeries = 0;
	private float maxYForDiastolicSeries = 0;
	private float maxYForPulseRateSeries = 0;
	/**
	 * Point arrays built by prepareDataForGraph; switching series swaps between them instead of
	 * reading the database again.
	 */
	private DataPoint[] systolicPoints;
	private DataPoint[] diastolicPoints;
	private DataPoint[] pulseRatePoints;

	private Measure lastMeasure = null;

	// handlers and runnables //

	private Handler refreshGraphHandler  = new Handler();;
	/**
	 * Redraws from the cached arrays and maxima only; it does not reload data.
	 */
	private Runnable refreshGraphRunnable = new Runnable() {
		@Override
		public void run() {
			refreshGraphView();
		}
	};
	
	// end: handlers and runnables //

	// listeners //

	private View.OnClickListener startHistoryCalendarListener = new View.OnClickListener() {
		// Set on historyDetailView; opens the history calendar for blood pressure, with null as
		// the second argument to makeExtras.
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), HistoryCalendarActivity.class);
			Bundle extras = HistoryCalendarActivity.makeExtras(MeasurementType.BLOOD_PRESSURE, null);
			intent.putExtras(extras);
			startActivity(intent);
		}
	};

	// end: listeners //

	// codes //

	@Override
	public void onAttach(Activity activity) {
		// If the activity does not implement ActionBarEmbeddable, the cast fails and is rethrown
		// with a message that names the activity and the required interface, so the fragment
		// cannot attach to an unsuitable host.
		super.onAttach(activity);
		try {
			actionBarEmbeddable = (ActionBarHelper.ActionBarEmbeddable) getActivity();
		} catch (ClassCastException exception) {
			throw new ClassCastException(activity.toString() + " must implement " + ActionBarHelper.ActionBarEmbeddable.class.getSimpleName());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Opens manual entry for blood pressure and waits for a result, because the user may save
		// a reading of another type; onActivityResult then switches to that type's screen.
		actionBarAddonButtonOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), ManualMeasurementActivity.class);
				Bundle extras = ManualMeasurementActivity.makeRequest(MeasurementType.BLOOD_PRESSURE, true);
				i.putExtras(extras);
				startActivityForResult(i, REQUEST_CODE_ADD_MANUAL_MEASUREMENT);
			}
		};

		measureUpdatedFilter = new IntentFilter(MainApplication.getAppPackageName() + MainApplication.BROADCAST_NOTIFICATION_MEASURE_UPDATED);
		measureUpdatedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refreshAllMeasureView();
			}
		};

		// The listener reaches openDetailedGraphButton, which exists only after onCreateView; the
		// monitor is enabled no earlier than onResume, by which time the view has been built.
		landscapeOrientationMonitor = new LandscapeOrientationMonitor(getActivity());
		landscapeOrientationMonitor.setLandscapeOrientationListener(new LandscapeOrientationMonitor.LandscapeOrientationListener() {
			@Override
			public void fromPortraitToLandscape() {
				openDetailedGraphButton.performClick();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.fragment_blood_pressure_meter_main, container, false);
		initUIElement(v);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		GraphUtils.initGraphTheme(measureHistoryGraphView);
		// Manual Y bounds let refreshGraphView fix each series to run from 0 to its computed
		// maximum instead of the graph scaling itself.
		measureHistoryGraphView.getViewport().setYAxisBoundsManual(true);

		// The line and point series always get the same array; the point series draws the markers
		// and shows the value of the point last tapped.
		measureHistoryLineSeries = GraphUtils.makeLineGraphSeries(getResources(), 0);
		measureHistoryPointSeries = GraphUtils.makeMeasurePointsGraphSeries(getResources());
		measureHistoryPointSeries.setOnDataPointTapListener(new OnDataPointTapListener() {
			@Override
			public void onTap(Series series, DataPointInterface dataPoint) {
				// Hides every other value label before showing the tapped one, so at most one
				// label is visible; the redraw is posted rather than made inside the tap callback.
				measureHistoryPointSeries.hideAllPointValue();
				measureHistoryPointSeries.setPointValueVisible(dataPoint);
				refreshGraphHandler.post(refreshGraphRunnable);
			}
		});

		measureHistoryGraphView.addSeries(measureHistoryLineSeries);
		measureHistoryGraphView.addSeries(measureHistoryPointSeries);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Preferences of the default profile; only its tutorial flag is read and written here.
		UserProfilePreference prefs = AuthenticatedUser.getInstance().getDefaultUserProfilePreference();

		// The tutorial flag is saved when the delayed start runs, and only if the screen still
		// shows then, so a user who leaves within the 500 ms sees it on the next visit.
		if (!prefs.isConductedBloodPressureMeterTutorial()) {
			new android.os.Handler().postDelayed(new Runnable() {
				public void run() {
					if (!isResumed()) {
						return;
					}
					Intent tutorialIntent = new Intent(getActivity(), TutorialPagerActivity.class);
					tutorialIntent.putExtras(TutorialPagerActivity.makeBundle(R.array.tutorial_drawable_list_for_blood_pressure_meter));
					startActivity(tutorialIntent);
					prefs.setConductedBloodPressureMeterTutorial(true);
					UserProfilePreferenceDao.getInstance().save(prefs);
				}
			}, 500);
		}

		// [setTitle] this is the module of the main activity
		getActivity().setTitle(R.string.blood_pressure_meter_module_title);

		// Runs on every resume because onPause clears the listener, and the host's action bar may
		// have been set up by another screen in the meantime.
		actionBarEmbeddable.getActionBarHelper().enableImageAddonButton(R.drawable.actionbar_btn_add);
		actionBarEmbeddable.setAddonButtonOnClickListener(actionBarAddonButtonOnClickListener);

		// Registered here and unregistered in onPause, so each registration is matched by exactly
		// one unregister.
		getActivity().registerReceiver(measureUpdatedReceiver, measureUpdatedFilter);
		landscapeOrientationMonitor.enable();

		// Reloads on every resume, so readings saved on other screens, such as manual entry or a
		// Bluetooth measurement, show when the user returns.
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
	 * The order matters: prepareDataForGraph fills the point arrays, maxima and X window that
	 * refreshGraphView reads, and fetchLastMeasure refreshes the detail view in between.
	 */
	private void refreshAllMeasureView() {
		prepareDataForGraph();
		fetchLastMeasure();
		refreshGraphView();
	}
	
	/**
	 * Builds one point list per series from the chart query, records each series' largest value,
	 * and fixes the X axis to an eight-day window ending one day after the last measure.
	 */
	private void prepareDataForGraph() {
		// retrieve measurements of the last 7 days
		List<Measure> measureList = MeasureDao.getInstance().getMeasurementsForChart(AuthenticatedUser.getInstance().getDefaultProfileId(), MeasurementType.BLOOD_PRESSURE.ordinal(), -7);

		// prepare data points list
		List<DataPoint> systolicPointsList = new ArrayList<DataPoint>();
		List<DataPoint> diastolicPointsList = new ArrayList<DataPoint>();
		List<DataPoint> pulseRatePointsList = new ArrayList<DataPoint>();

		// reset max y
		maxYForSystolicSeries = 0;
		maxYForDiastolicSeries = 0;
		maxYForPulseRateSeries = 0;

		// Each measure adds at most one point to each series; a missing set or value skips only
		// that series, so the three arrays can differ in length.
		for (int i = 0; i < measureList.size(); i++) {
			Measure measure = measureList.get(i);
			Date measureDate = measure.getCreatedAt();
			// Truncates the timestamp to local midnight, so every reading from one day shares one
			// X value; for example, a reading at 14:35:27.812 becomes 00:00:00.000 of the same
			// day.
			measureDate.setHours(0);
			measureDate.setMinutes(0);
			measureDate.setSeconds(0);
			// Integer division clears the milliseconds that the setters keep: 812 ms left over
			// gives t/1000*1000, which ends in 000.
			measureDate.setTime(measureDate.getTime() / 1000 * 1000);

			// (1) get systolic
			MeasureSet systolicMeasureSet = MeasureSetDao.getInstance().getByMeasureIdAndMeasureSubTypeId(measure.getId(), MeasurementType.SYS.ordinal());
			if (systolicMeasureSet != null) {
				MeasureValue systolicMeasureValue = MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(systolicMeasureSet.getId(), MeasurementUnit.MMHG.ordinal());
				if (systolicMeasureValue != null) {
					systolicPointsList.add(new DataPoint(measureDate, Double.valueOf(systolicMeasureValue.getRawValue())));
					if (maxYForSystolicSeries < systolicMeasureValue.getRawValue()) {
						maxYForSystolicSeries = systolicMeasureValue.getRawValue();
					}
				}
			}

			// (2) get diastolic
			MeasureSet diastolicMeasureSet = MeasureSetDao.getInstance().getByMeasureIdAndMeasureSubTypeId(measure.getId(), MeasurementType.DIA.ordinal());
			if (diastolicMeasureSet != null) {
				MeasureValue diastolicMeasureValue = MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(diastolicMeasureSet.getId(), MeasurementUnit.MMHG.ordinal());
				if (diastolicMeasureValue != null) {
					diastolicPointsList.add(new DataPoint(measureDate, Double.valueOf(diastolicMeasureValue.getRawValue())));
					if (maxYForDiastolicSeries < diastolicMeasureValue.getRawValue()) {
						maxYForDiastolicSeries = diastolicMeasureValue.getRawValue();
					}
				}
			}

			// (3) get pulse rate
			MeasureSet pulseRateMeasureSet = MeasureSetDao.getInstance().getByMeasureIdAndMeasureSubTypeId(measure.getId(), MeasurementType.PULSE_BLOOD.ordinal());
			if (pulseRateMeasureSet != null) {
				MeasureValue pulseRateMeasureValue = MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(pulseRateMeasureSet.getId(), MeasurementUnit.PER_MINUTE.ordinal());
				if (pulseRateMeasureValue != null) {
					pulseRatePointsList.add(new DataPoint(measureDate, Double.valueOf(pulseRateMeasureValue.getRawValue())));
					if (maxYForPulseRateSeries < pulseRateMeasureValue.getRawValue()) {
						maxYForPulseRateSeries = pulseRateMeasureValue.getRawValue();
					}
				}
			}
		}

		// evaluate the greatest Y
		maxYForSystolicSeries = GraphConstant.evaluateGraphGreatestY(maxYForSystolicSeries);
		maxYForDiastolicSeries = GraphConstant.evaluateGraphGreatestY(maxYForDiastolicSeries);
		maxYForPulseRateSeries = GraphConstant.evaluateGraphGreatestY(maxYForPulseRateSeries);

		systolicPoints = GraphUtils.makeDataPointArray(systolicPointsList);
		diastolicPoints = GraphUtils.makeDataPointArray(diastolicPointsList);
		pulseRatePoints = GraphUtils.makeDataPointArray(pulseRatePointsList);

		Date lastDate = null;

		// The last element of the chart list is taken as the newest measure; with no measures the
		// window ends at today instead.
		if (measureList.size() > 0) {
			lastDate = measureList.get(measureList.size() - 1).getCreatedAt();
		}

		if (lastDate == null)
			lastDate = new Date();

		// For a last measure on day D, the maximum X below is midnight of D+1 and the minimum is
		// midnight of D-7, so the newest day's points sit one day inside the right edge.
		lastDate.setHours(0);
		lastDate.setMinutes(0);
		lastDate.setSeconds(0);

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(lastDate);
		// Calendar.add rolls over month and year ends, so the window stays correct across them.
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		measureHistoryGraphView.getViewport().setMaxX(calendar.getTimeInMillis());
		calendar.setTime(lastDate);
		calendar.add(Calendar.DAY_OF_MONTH, -7);
		measureHistoryGraphView.getViewport().setMinX(calendar.getTimeInMillis());
		measureHistoryGraphView.getViewport().setXAxisBoundsManual(true);
		// Nine labels match the nine midnights from D-7 to D+1 inclusive, one for each day
		// boundary in the eight-day window.
		measureHistoryGraphView.getGridLabelRenderer().setNumHorizontalLabels(9);
	}

	private void fetchLastMeasure() {
		int profileId = AuthenticatedUser.getInstance().getDefaultProfileId();
		// Queried separately from the chart list so the detail view always shows the newest
		// reading of the default profile.
		lastMeasure = MeasureDao.getInstance().getLatestMeasure(profileId, MeasurementType.BLOOD_PRESSURE.ordinal());
		historyDetailView.fillData(lastMeasure, false);
	}

	/**
	 * Finds each view and attaches its listener; called from onCreateView, so every view field is
	 * set before onViewCreated and onResume use them.
	 */
	private void initUIElement(View v) {
		
		// help dialog
		helpDialog = new ThemedAlertDialog(getActivity());
		helpDialog.setTitle(R.string.blood_pressure_meter_help_dialog_title);
		helpDialog.setMessage(getString(R.string.blood_pressure_meter_help_dialog_content));
		helpDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		
		helpButton = (ImageButton) v.findViewById(R.id.helpButton);
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				helpDialog.show();
			}
		});
		// The help button is wired to the dialog but hidden here.
		helpButton.setVisibility(View.GONE);
		
		openDetailedGraphButton = (ImageButton) v.findViewById(R.id.openDetailedGraphButton);
		openDetailedGraphButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), BloodPressureMeterMeasureHistoryGraphActivity.class);
				startActivity(intent);
			}
		});
		
		// Each series button does nothing if its series is already shown; otherwise it records the
		// new series and posts a redraw from the cached arrays.
		showSystolicSeriesButton = (Button) v.findViewById(R.id.showSystolicSeriesButton);
		showSystolicSeriesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!visibleSeriesMeasurementType.equals(MeasurementType.SYS)) {
					visibleSeriesMeasurementType = MeasurementType.SYS;
					refreshGraphHandler.removeCallbacks(null);
					refreshGraphHandler.post(refreshGraphRunnable);
				}
			}
		});
		
		showDiastolicSeriesButton = (Button) v.findViewById(R.id.showDiastolicSeriesButton);
		showDiastolicSeriesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!visibleSeriesMeasurementType.equals(MeasurementType.DIA)) {
					visibleSeriesMeasurementType = MeasurementType.DIA;
					refreshGraphHandler.removeCallbacks(null);
					refreshGraphHandler.post(refreshGraphRunnable);
				}
			}
		});
		
		showPulseRateSeriesButton = (Button) v.findViewById(R.id.showPulseRateSeriesButton);
		showPulseRateSeriesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!visibleSeriesMeasurementType.equals(MeasurementType.PULSE_BLOOD)) {
					visibleSeriesMeasurementType = MeasurementType.PULSE_BLOOD;
					refreshGraphHandler.removeCallbacks(null);
					refreshGraphHandler.post(refreshGraphRunnable);
				}
			}
		});

		measureHistoryGraphView = (GraphView) v.findViewById(R.id.measureHistoryGraphView);
		graphYAxisTitleView = (TextView) v.findViewById(R.id.graphYAxisTitleView);
		
		historyDetailView = (BloodPressureMeterMeasureHistoryDetailView) v.findViewById(R.id.historyDetailView);
		historyDetailView.setOnClickListener(startHistoryCalendarListener);
		
		startMeasureButton = (Button) v.findViewById(R.id.startMeasureButton);
		startMeasureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The Bluetooth permission check comes first; without it the settings page opens
				// and neither the network check nor the measurement runs.
				if (!BluetoothLeService.hasPermissions(getActivity())) {
					BluetoothLeService.openSettingPage(getActivity());
				} else {
					// A network connection is required only outside offline mode; a new warning
					// dialog is built on each press that fails this check.
					if (!NetworkUtil.isNetworkConnected(getActivity()) && !AuthenticatedUser.getInstance().isOfflineMode()) {
						netwrokDialog = new ThemedAlertDialog(getActivity());
						netwrokDialog.setTitle(R.string.dialog_title_warning);
						netwrokDialog.setMessage(getString(R.string.measurement_warning_network_required));
						netwrokDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								});
						netwrokDialog.show();
					} else {
						Intent intent = new Intent(getActivity(), BloodPressureMeterMeasurementActivity.class);
						startActivity(intent);
					}
				}
			}
		});

	}

	/**
	 * Clears all three selected states and then selects only the shown series' button, so exactly
	 * one button appears selected after each redraw.
	 */
	private void refreshGraphView() {
		
		showSystolicSeriesButton.setSelected(false);
		showPulseRateSeriesButton.setSelected(false);
		showDiastolicSeriesButton.setSelected(false);
		
		// Any type other than pulse rate or diastolic, including the initial value, falls through
		// to the systolic series.
		switch (visibleSeriesMeasurementType) {
		case PULSE_BLOOD:
			graphYAxisTitleView.setText(R.string.blood_pressure_meter_graph_y_axis_title_pulse_rate_unit);
			// The Y axis always starts at 0, and its top is the cached maximum for the chosen
			// series.
			measureHistoryGraphView.getViewport().setMinY(0);
			measureHistoryGraphView.getViewport().setMaxY(maxYForPulseRateSeries);
			measureHistoryLineSeries.resetData(pulseRatePoints);
			measureHistoryPointSeries.resetData(pulseRatePoints);
			showPulseRateSeriesButton.setSelected(true);
			break;
		case DIA:
			graphYAxisTitleView.setText(R.string.blood_pressure_meter_graph_y_axis_title_diastolic_unit);
			measureHistoryGraphView.getViewport().setMinY(0);
			measureHistoryGraphView.getViewport().setMaxY(maxYForDiastolicSeries);
			measureHistoryLineSeries.resetData(diastolicPoints);
			measureHistoryPointSeries.resetData(diastolicPoints);
			showDiastolicSeriesButton.setSelected(true);
			break;
		case SYS:
		default:
			graphYAxisTitleView.setText(R.string.blood_pressure_meter_graph_y_axis_title_systolic_unit);
			measureHistoryGraphView.getViewport().setMinY(0);
			measureHistoryGraphView.getViewport().setMaxY(maxYForSystolicSeries);
			measureHistoryLineSeries.resetData(systolicPoints);
			measureHistoryPointSeries.resetData(systolicPoints);
			showSystolicSeriesButton.setSelected(true);
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful manual entry matters here; a cancelled entry, or any other request
		// code, leaves the screen as it is.
		if (requestCode == REQUEST_CODE_ADD_MANUAL_MEASUREMENT) {
			if (resultCode == Activity.RESULT_OK) {
				// redirect user to the target measurement type
				String createdDeviceKey = MainApplication.getAppPackageName() + ManualMeasurementActivity.RETURNED_EXTRA_CREATED_DEVICE_TYPE;
				if (data.hasExtra(createdDeviceKey)) {
					MeasurementType redirectToMeasurementType = (MeasurementType) data.getSerializableExtra(createdDeviceKey);
					if (redirectToMeasurementType != null) {
						// note: we only do redirect if the target is not this blood pressure meter
						if (!redirectToMeasurementType.equals(MeasurementType.BLOOD_PRESSURE)) {
							// Assumes the host is MainActivity; another host would fail this cast.
							MainActivity mainActivity = (MainActivity) getActivity();
							mainActivity.navigateToMeasurementMainScreen(redirectToMeasurementType);
						}
					}
				}
			}
		}
	}

}
