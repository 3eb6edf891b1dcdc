/*
 * Shows one stored blood glucose reading. newInstance puts a Measure into the arguments, onCreate
 * loads it from saved state or from those arguments, and onResume refills the screen each time it
 * returns. Arguments and saved state use the same package-prefixed key, so one loader reads
 * either. The host activity must implement ActionBarHelper.ActionBarEmbeddable, which onAttach
 * checks. The host activity closes when no measure is found or when a delete succeeds.
 */
package hk.com.cynerex.android.projects.andesfit.fragment.bloodGlucoseMeter;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.api.executor.DeleteMeasureTaskExecutor;
import hk.com.cynerex.android.projects.andesfit.db.model.Measure;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.ui.ActionBarHelper;
import hk.com.cynerex.android.projects.andesfit.util.FormattingUtil;
import hk.com.cynerex.android.projects.andesfit.view.measureHistoryDetailView.BloodGlucoseMeterMeasureHistoryDetailView;

public class BloodGlucoseMeterHistoryDetailFragment extends Fragment {

    public static final String TAG = BloodGlucoseMeterHistoryDetailFragment.class.getSimpleName();
    /**
     * Every use puts the app package name in front, so the full key is the package name followed
     * by ".BloodGlucoseMeterHistoryDetailFragment.measure".
     */
    public static final String KEY_MEASURE = "." + TAG + ".measure";

    private View.OnClickListener                    actionBarAddonButtonOnClickListener;
    private ActionBarHelper.ActionBarEmbeddable     actionBarEmbeddable;
    private DeleteMeasureTaskExecutor               deleteMeasureTaskExecutor;
    private BloodGlucoseMeterMeasureHistoryDetailView    historyDetailView;
    private TextView                                measureDateView;
    private TextView                                measureTimeView;
    private TextView                                measureTypeView;

    /**
     * Stays null until initFromBundle finds the key; onCreate treats null as having nothing to
     * show.
     */
    private Measure measure = null;

    public static BloodGlucoseMeterHistoryDetailFragment newInstance(Measure measure) {
        final String PACKAGE_NAME = MainApplication.getAppPackageName();
        Bundle arguments = new Bundle();
        // Stored under the same key that onSaveInstanceState writes, so initFromBundle can read
        // arguments and saved state alike.
        arguments.putParcelable(PACKAGE_NAME + KEY_MEASURE, measure);

        BloodGlucoseMeterHistoryDetailFragment fragment = new BloodGlucoseMeterHistoryDetailFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Turns a host of the wrong type into a ClassCastException whose message names the
        // interface it must implement.
        try {
            actionBarEmbeddable = ((ActionBarHelper.ActionBarEmbeddable) getActivity());
        }  catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement "
                    + ActionBarHelper.ActionBarEmbeddable.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority once it exists, so after recreation the measure comes from
        // onSaveInstanceState rather than the original arguments.
        initFromBundle(savedInstanceState == null ? getArguments() : savedInstanceState);
        // With no measure the host activity is finished and the share listener below is never
        // built.
        if (measure == null) {
            getActivity().finish();
            return;
        }

        actionBarAddonButtonOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the measure id in a broadcast asking for this history entry to be shared.
                if (measure != null) {
                    MainApplication.broadcastRequestShareMeasureHistory(measure.getId());
                }
            }
        };
    }

    private void initFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String key = MainApplication.getAppPackageName() + KEY_MEASURE;
            // A bundle without the key leaves measure unchanged, so it stays null.
            if (savedInstanceState.containsKey(key)) {
                measure = savedInstanceState.getParcelable(key);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the current measure back under the shared key so that onCreate can restore it
        // after recreation.
        outState.putParcelable(MainApplication.getAppPackageName() + KEY_MEASURE, measure);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_blood_glucose_meter_history_detail, container, false);
        initUIElement(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Add-on buttons are hidden on every resume before the reading is redrawn.
        actionBarEmbeddable.getActionBarHelper().hideAddonButtons();
        refreshView();
    }

    @Override
    public void onPause() {
        super.onPause();

        actionBarEmbeddable.setAddonButtonOnClickListener(null);
    }

    private void initUIElement(View view) {
        measureDateView = (TextView) view.findViewById(R.id.measureDateView);
        measureTimeView = (TextView) view.findViewById(R.id.measureTimeView);
        measureTypeView = (TextView) view.findViewById(R.id.measureTypeView);
        historyDetailView = (BloodGlucoseMeterMeasureHistoryDetailView) view.findViewById(R.id.historyDetailView);

        View deleteButton = view.findViewById(R.id.deleteHistoryButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptDeleteMeasure();
            }
        });
    }

    /**
     * Reads measure without a null check and so relies on onCreate having loaded one. With no
     * creation time the title falls back to the calendar history title and the date and time
     * fields are cleared. Otherwise the title combines the date and time, and the date field
     * combines the weekday and the date.
     */
    private void refreshView() {
        if (measure.getCreatedAt() == null) {
            getActivity().setTitle(R.string.actionbar_title_device_reading_history_calendar);
            measureDateView.setText(null);
            measureTimeView.setText(null);
        } else {
            FormattingUtil fu = FormattingUtil.getInstance();
            getActivity().setTitle(getString(R.string.measure_history_detail_actionbar_title_measure_datetime_format,
                    fu.formatDate(measure.getCreatedAt()), fu.formatTime(measure.getCreatedAt())));
            measureDateView.setText(getString(R.string.measure_history_detail_date_format,
                    fu.formatWeekday(measure.getCreatedAt()), fu.formatDate(measure.getCreatedAt())));
            measureTimeView.setText(FormattingUtil.getInstance().formatTime(measure.getCreatedAt()));
        }

        // Glucose values are shown in the user's preferred unit for the GLUCOSE measurement type.
        MeasurementUnit glucoseUnit = AuthenticatedUser.getInstance().getPreferredMetricUnit(MeasurementType.GLUCOSE);
        // Must run before the hasGlucoseData checks below, because those queries describe whatever
        // data the view last received.
        historyDetailView.fillData(measure, glucoseUnit, true);
        // A reading with glucose data gets a post-meal or pre-meal label. Any other reading is
        // labelled as cholesterol.
        if (historyDetailView.hasGlucoseData()) {
            if (historyDetailView.hasGlucoseDataFromPostMeal()) {
                measureTypeView.setText(R.string.blood_glucose_meter_measure_type_desc_glucose_post_meal);
            } else {
                measureTypeView.setText(R.string.blood_glucose_meter_measure_type_desc_glucose_pre_meal);
            }
        } else {
            measureTypeView.setText(R.string.blood_glucose_meter_measure_type_desc_cholesterol);
        }
    }

    private void promptDeleteMeasure() {
        // Builds the executor on the first tap only and reuses it for later taps, so its listener
        // is attached once.
        if (deleteMeasureTaskExecutor == null) {
            deleteMeasureTaskExecutor = new DeleteMeasureTaskExecutor(getActivity());
            deleteMeasureTaskExecutor.setTaskExecutorListener(new DeleteMeasureTaskExecutor.TaskExecutorListener() {
                @Override
                public void onDeleteSucceeded() {
                    // After a successful delete the host activity closes, because the stored
                    // reading no longer exists.
                    getActivity().finish();
                }
            });
        }

        deleteMeasureTaskExecutor.promptDeleteMeasure(measure.getId());
    }
}
