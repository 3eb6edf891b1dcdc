/*
 * A detail screen for one stored thermometer measure. It shows the measure's date and time, its
 * temperature in a unit the user can toggle, and a delete button. The Measure arrives as a
 * parcelable argument from newInstance and is saved back into instance state. onCreate loads the
 * measure's first MeasureSet and its Celsius and Fahrenheit values once. onResume fills the date,
 * time and title, then draws the value for activeMeasurementUnit. A unit toggle only changes that
 * field and reposts the value redraw. Deleting goes through DeleteMeasureTaskExecutor, which
 * finishes the host activity on success.
 */
package hk.com.cynerex.android.projects.andesfit.fragment.thermometer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.api.executor.DeleteMeasureTaskExecutor;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureSetDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureValueDao;
import hk.com.cynerex.android.projects.andesfit.db.model.Measure;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureSet;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureValue;
import hk.com.cynerex.android.projects.andesfit.measure.AbstractMeasurementInterpreter;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.measure.type.ThermometerTemperatureBody;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.ui.ActionBarHelper;
import hk.com.cynerex.android.projects.andesfit.util.FormattingUtil;
import hk.com.cynerex.android.projects.andesfit.view.MeasureValueDetailView;

public class ThermometerHistoryDetailFragment extends Fragment {
	
	public static final String TAG = "ThermometerHistoryDetailFragment";
	/**
	 * Only a suffix: the bundle key is the app package name followed by this string, both in
	 * newInstance and in onSaveInstanceState.
	 */
	public static final String KEY_MEASURE = "." + TAG + ".measure";
	
	private ActionBarHelper.ActionBarEmbeddable actionBarEmbeddable;
	private View.OnClickListener actionBarAddonButtonOnClickListener;
	
	private DeleteMeasureTaskExecutor deleteMeasureTaskExecutor;
	
	private MeasureValueDetailView measureValueDetailView;
	private TextView measureDateView;
	private TextView measureTimeView;
	
	/**
	 * Starts at the user's preferred temperature unit and is switched by the unit toggle; it
	 * decides which of the two stored values is drawn.
	 */
	private MeasurementUnit activeMeasurementUnit;
	
	private MeasureValueDetailView.MeasureValueViewListener measureValueViewListener = new MeasureValueDetailView.MeasureValueViewListener() {
		@Override
		public void onToggleUnitButtonClicked(View view, MeasurementUnit measurementUnit) {
			// Fahrenheit switches to Celsius, and any other unit switches to Fahrenheit, so
			// repeated clicks alternate between the two.
			switch (measurementUnit) {
			case DEGREE_FAHRENHEIT: {
				activeMeasurementUnit = MeasurementUnit.DEGREE_CELSIUS;
				break;
			}
			default: {
				activeMeasurementUnit = MeasurementUnit.DEGREE_FAHRENHEIT;
				break;
			}
			}
			// The redraw is posted to the handler, so it runs after this click callback returns
			// instead of inside it.
			handler.post(refreshViewOnUnitChangedRunnable);
		}		
	};
	
	private Handler handler = new Handler();
	private Runnable refreshViewOnUnitChangedRunnable = new Runnable() {
		@Override
		public void run() {
			refreshViewOnUnitChanged();
		}
	};
	
	private Measure measure = null;
	private MeasureSet measureSet = null;
	/**
	 * Loaded once in onCreate; both stay null when the measure has no MeasureSet or when no row
	 * exists for that unit.
	 */
	private MeasureValue measureValueInCelsius = null;
	private MeasureValue measureValueInFahrenheit = null;
	
	/**
	 * The measure is stored under the package-prefixed key that initFromBundle later reads back.
	 */
	public static ThermometerHistoryDetailFragment newInstance(Measure measure) {
		String packageName = MainApplication.getAppPackageName();
		Bundle args = new Bundle();
		args.putParcelable(packageName + KEY_MEASURE, measure);
		
		ThermometerHistoryDetailFragment fragment = new ThermometerHistoryDetailFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			actionBarEmbeddable = (ActionBarHelper.ActionBarEmbeddable) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement " 
					+ ActionBarHelper.ActionBarEmbeddable.class.getSimpleName());
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state takes precedence over the original arguments; both use the same key, written
		// in onSaveInstanceState.
		initFromBundle((savedInstanceState == null) ? getArguments() : savedInstanceState);
		
		// Without a measure, the host activity is finished and no data is loaded.
		if (measure == null) {
			getActivity().finish();
			return ;
		}
		
		// Values are looked up by the unit's ordinal used as the stored unit id, so the stored ids
		// must follow MeasurementUnit's declaration order.
		measureSet = MeasureSetDao.getInstance().getFirstByMeasureId(measure.getId());
		if (measureSet != null) {
			measureValueInCelsius = MeasureValueDao.getInstance()
					.getByMeasureSetIdAndMeasureUnitId(
							measureSet.getId(), 
							MeasurementUnit.DEGREE_CELSIUS.ordinal());
			measureValueInFahrenheit = MeasureValueDao.getInstance()
					.getByMeasureSetIdAndMeasureUnitId(
							measureSet.getId(), 
							MeasurementUnit.DEGREE_FAHRENHEIT.ordinal());
		}
		
		actionBarAddonButtonOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (measure != null) {
					MainApplication.broadcastRequestShareMeasureHistory(measure.getId());
				}
			}
		};
		
		activeMeasurementUnit = AuthenticatedUser.getInstance().getPreferredMetricUnit(MeasurementType.TEMPERATURE);
	}
	
	private void initFromBundle(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			String packageName = MainApplication.getAppPackageName();
			if (savedInstanceState.containsKey(packageName + KEY_MEASURE)) {
				measure = (Measure) savedInstanceState.getParcelable(packageName + KEY_MEASURE);
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		String packageName = MainApplication.getAppPackageName();
		// The measure is saved under the same key, so a re-created fragment can restore it without
		// relying on its arguments.
		outState.putParcelable(packageName + KEY_MEASURE, measure);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_thermometer_history_detail, container, false);
		
		initUIElement(rootView);
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		actionBarEmbeddable.getActionBarHelper().hideAddonButtons();
		refreshView();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Clears the action bar add-on listener whenever the fragment leaves the foreground.
		actionBarEmbeddable.setAddonButtonOnClickListener(null);
	}

	private void initUIElement(View rootView) {
		measureValueDetailView = (MeasureValueDetailView) rootView.findViewById(R.id.measureValueDetailView);
		measureValueDetailView.setListener(measureValueViewListener);
		
		measureDateView = (TextView) rootView.findViewById(R.id.measureDateView);
		measureTimeView = (TextView) rootView.findViewById(R.id.measureTimeView);
		
		rootView.findViewById(R.id.deleteHistoryButton).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				promptDeleteMeasure();
			}
		});
	}
	
	private void refreshView() {
		final FormattingUtil FORMAT_UTIL = FormattingUtil.getInstance();
		// A measure with no creation time gets the generic calendar title and empty date and time
		// fields.
		if (measure.getCreatedAt() == null) {
			getActivity().setTitle(R.string.actionbar_title_device_reading_history_calendar);
			measureDateView.setText(null);
			measureTimeView.setText(null);
			
		} else {
			getActivity().setTitle(getString(R.string.measure_history_detail_actionbar_title_measure_datetime_format, 
					FORMAT_UTIL.formatDate(measure.getCreatedAt()),
					FORMAT_UTIL.formatTime(measure.getCreatedAt())));
			measureDateView.setText(getString(R.string.measure_history_detail_date_format, 
					FORMAT_UTIL.formatWeekday(measure.getCreatedAt()),
					FORMAT_UTIL.formatDate(measure.getCreatedAt())));
			measureTimeView.setText(FORMAT_UTIL.formatTime(measure.getCreatedAt()));
		}
		// Every full refresh ends by redrawing the value in the current unit.
		refreshViewOnUnitChanged();
	}
	
	private void refreshViewOnUnitChanged() {
		// Without a MeasureSet, a default ThermometerTemperatureBody interpreter is used with no
		// value and the unit passed explicitly.
		if (measureSet == null) {
			measureValueDetailView.fillData(new ThermometerTemperatureBody(), measure, null, activeMeasurementUnit);
		} else {
			AbstractMeasurementInterpreter interpreter = MeasurementType.makeMeasurementInterpreter(measureSet.getMeasurementSubType());
			// Any unit other than Fahrenheit shows the Celsius value.
			switch (activeMeasurementUnit) {
			case DEGREE_FAHRENHEIT: {
				measureValueDetailView.fillData(interpreter, measure, measureValueInFahrenheit);
				break;
			}
			default: {
				measureValueDetailView.fillData(interpreter, measure, measureValueInCelsius);
				break;
			}
			}
		}
	}
	
	private void promptDeleteMeasure() {
		// The executor is created on the first delete request and reused for later ones.
		if (deleteMeasureTaskExecutor == null) {
			deleteMeasureTaskExecutor = new DeleteMeasureTaskExecutor(getActivity());
			deleteMeasureTaskExecutor.setTaskExecutorListener(new DeleteMeasureTaskExecutor.TaskExecutorListener() {	
				@Override
				public void onDeleteSucceeded() {
					// Once the delete succeeds, this detail screen closes with its host activity.
					getActivity().finish();
				}
			});
		}
		deleteMeasureTaskExecutor.promptDeleteMeasure(measure.getId());
	}
}
