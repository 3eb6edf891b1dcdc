/*
 * Shows one stored blood pressure reading. newInstance puts a Measure into the arguments, onCreate
 * loads it from saved state or from those arguments, and onResume refills the title, date, time
 * and detail view each time the screen returns. Arguments and saved state share a package-prefixed
 * key. The host activity must implement ActionBarHelper.ActionBarEmbeddable, and it closes when no
 * measure is found or when a delete succeeds.
 */
package hk.com.cynerex.android.projects.andesfit.fragment.bloodPressureMeter;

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
import hk.com.cynerex.android.projects.andesfit.ui.ActionBarHelper;
import hk.com.cynerex.android.projects.andesfit.util.FormattingUtil;
import hk.com.cynerex.android.projects.andesfit.view.measureHistoryDetailView.BloodPressureMeterMeasureHistoryDetailView;

public class BloodPressureMeterHistoryDetailFragment extends Fragment {

    public static final String TAG = BloodPressureMeterHistoryDetailFragment.class.getSimpleName();
    /**
     * Every use puts the app package name in front, giving the package name followed by
     * ".BloodPressureMeterHistoryDetailFragment.measure".
     */
    public static final String KEY_MEASURE = "." + TAG + ".measure";

    private View.OnClickListener                    actionBarAddonButtonOnClickListener;
    private ActionBarHelper.ActionBarEmbeddable     actionBarEmbeddable;
    private DeleteMeasureTaskExecutor               deleteMeasureTaskExecutor;
    private BloodPressureMeterMeasureHistoryDetailView    historyDetailView;
    private TextView                                measureDateView;
    private TextView                                measureTimeView;

    /**
     * Stays null until a bundle holding the key is read; onCreate finishes the activity in that
     * case.
     */
    private Measure measure = null;

    public static BloodPressureMeterHistoryDetailFragment newInstance(Measure measure) {
        final String PACKAGE_NAME = MainApplication.getAppPackageName();
        Bundle arguments = new Bundle();
        // Stored under the same key as the saved state, so one loader serves both sources.
        arguments.putParcelable(PACKAGE_NAME + KEY_MEASURE, measure);

        BloodPressureMeterHistoryDetailFragment fragment = new BloodPressureMeterHistoryDetailFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that does not implement the interface fails here with a message naming the
        // interface.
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

        // On recreation the saved bundle is used in place of the original arguments.
        initFromBundle(savedInstanceState == null ? getArguments() : savedInstanceState);
        // Returns before building the share listener when nothing was loaded.
        if (measure == null) {
            getActivity().finish();
            return;
        }

        actionBarAddonButtonOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Broadcasts the measure id to request sharing of this history entry.
                if (measure != null) {
                    MainApplication.broadcastRequestShareMeasureHistory(measure.getId());
                }
            }
        };
    }

    private void initFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String key = MainApplication.getAppPackageName() + KEY_MEASURE;
            // A missing key leaves measure as it was, so it stays null on a fresh instance.
            if (savedInstanceState.containsKey(key)) {
                measure = savedInstanceState.getParcelable(key);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the loaded measure across recreation under the key that initFromBundle reads.
        outState.putParcelable(MainApplication.getAppPackageName() + KEY_MEASURE, measure);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_blood_pressure_meter_history_detail, container, false);
        initUIElement(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Add-on buttons are hidden before the reading is redrawn on each resume.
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
        historyDetailView = (BloodPressureMeterMeasureHistoryDetailView) view.findViewById(R.id.historyDetailView);

        View deleteButton = view.findViewById(R.id.deleteHistoryButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptDeleteMeasure();
            }
        });
    }

    private void refreshView() {
        // With no creation time the title becomes the calendar history title and both text fields
        // are blanked. Otherwise the title holds the date and time, and the date field holds the
        // weekday and the date.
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
        // The detail view gets the measure itself; unlike the glucose screen, no preferred unit is
        // passed.
        historyDetailView.fillData(measure, true);
    }

    private void promptDeleteMeasure() {
        // Built lazily once and reused, so repeated taps share one executor and its listener.
        if (deleteMeasureTaskExecutor == null) {
            deleteMeasureTaskExecutor = new DeleteMeasureTaskExecutor(getActivity());
            deleteMeasureTaskExecutor.setTaskExecutorListener(new DeleteMeasureTaskExecutor.TaskExecutorListener() {
                @Override
                public void onDeleteSucceeded() {
                    // Closes the host activity after the server-side or local delete reports
                    // success.
                    getActivity().finish();
                }
            });
        }

        deleteMeasureTaskExecutor.promptDeleteMeasure(measure.getId());
    }
}
