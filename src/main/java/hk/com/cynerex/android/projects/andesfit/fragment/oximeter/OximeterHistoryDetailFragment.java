/*
 * Shows one stored oximeter measure: its creation date and time in the activity title and two
 * labels, the reading itself through a custom detail view, and a delete button. The Measure
 * arrives as a Parcelable argument from newInstance, is read back from saved state after
 * recreation, and is written again in onSaveInstanceState, always under the app package name
 * followed by KEY_MEASURE. onCreate finishes the host activity when no measure is found; otherwise
 * onCreateView binds the views and onResume fills them on every return to the foreground. Deletion
 * goes through an executor created on first use, which finishes the activity once it reports
 * success.
 */
package hk.com.cynerex.android.projects.andesfit.fragment.oximeter;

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
import hk.com.cynerex.android.projects.andesfit.view.measureHistoryDetailView.OximeterMeasureHistoryDetailView;

/**
 * Display measure detail.
 */
public class OximeterHistoryDetailFragment extends Fragment {
    public static final String KEY_MEASURE;
    public static final String TAG = "OximeterHistoryDetailFragment";
    static {
        // The app package name is prepended at each use, not here
        StringBuilder sb = new StringBuilder();
        // KEY_MEASURE ends up as ".OximeterHistoryDetailFragment.measure", so the full bundle key
        // is the package name followed by that suffix.
        sb.append(".").append(TAG);
        sb.append(".measure");
        KEY_MEASURE=sb.toString();
    }

    private Measure measure = null;
    private ActionBarHelper.ActionBarEmbeddable actionBarEmbeddable;
    private TextView measureDateView;
    private TextView measureTimeView;
    private OximeterMeasureHistoryDetailView historyDetailView;

    private DeleteMeasureTaskExecutor deleteMeasureTaskExecutor = null;
    private View.OnClickListener actionBarAddonButtonOnClickListener;


    /**
     * The key built here must match the one built in initFromBundle and onSaveInstanceState, or
     * the measure is never found and the activity finishes at once.
     */
    public static OximeterHistoryDetailFragment newInstance(Measure measure){
        String className = MainApplication.getAppPackageName();
        Bundle args=new Bundle();
        args.putParcelable(className+KEY_MEASURE,measure);
        OximeterHistoryDetailFragment fragment=new OximeterHistoryDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement ActionBarEmbeddable; onResume and onPause call it without a null
        // check.
        try {
            actionBarEmbeddable = (ActionBarHelper.ActionBarEmbeddable) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException( activity.toString() + " must implement " + ActionBarHelper.ActionBarEmbeddable.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so a recreated fragment uses the measure stored at
        // onSaveInstanceState; with neither bundle, measure stays null.
        initFromBundle(savedInstanceState==null?getArguments():savedInstanceState);
        // refreshView and promptDeleteMeasure dereference measure without checks, so a missing
        // measure ends the screen here instead.
        if (measure==null){
            getActivity().finish();
            return;
        }

        // Asks for a share of this measure by broadcasting its id; the null check guards the case
        // where measure is cleared later.
        actionBarAddonButtonOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(measure!=null) {
                    MainApplication.broadcastRequestShareMeasureHistory(measure.getId());
                }
            }
        };
    }


    /**
     * Leaves measure unchanged when the bundle is null or lacks the key.
     */
    private void initFromBundle(Bundle bundle) {
        if (bundle!=null){
            String className = MainApplication.getAppPackageName();
            String key = className + KEY_MEASURE;
            if (bundle.containsKey(key)){
                measure =(Measure) bundle.getParcelable(key);
            }

        }
    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        String className = MainApplication.getAppPackageName();
        String key = className + KEY_MEASURE;
        outState.putParcelable(key, measure);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_oximeter_history_detail,container,false);
        initUIElement(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Addon buttons are hidden on each resume before the views are refilled from the current
        // measure.
        actionBarEmbeddable.getActionBarHelper().hideAddonButtons();
        refreshView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the host's addon button listener while this fragment is paused.
        actionBarEmbeddable.setAddonButtonOnClickListener(null);
    }


    /*
	*  Helper method
	*/
    private void initUIElement(View view) {

        measureDateView = (TextView)view.findViewById(R.id.measureDateView);
        measureTimeView = (TextView)view.findViewById(R.id.measureTimeView);
        historyDetailView = (OximeterMeasureHistoryDetailView)view.findViewById(R.id.historyDetailView);

        view.findViewById(R.id.deleteHistoryButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptDeleteMeasure();
            }
        });
    }

    private void refreshView() {

        // Without a creation time, the title falls back to a fixed calendar string and both labels
        // are emptied, but the reading is still shown below.
        if(measure.getCreatedAt()==null){
            getActivity().setTitle(R.string.actionbar_title_device_reading_history_calendar);
            measureDateView.setText(null);
            measureTimeView.setText(null);

        } else {
            FormattingUtil formattingUtil = FormattingUtil.getInstance();
            // The title joins the formatted date and time through a format resource, while the
            // date label joins weekday and date through another.
            String title = getString(R.string.measure_history_detail_actionbar_title_measure_datetime_format
                    , formattingUtil.formatDate(measure.getCreatedAt())
                    ,formattingUtil.formatTime(measure.getCreatedAt()));
            getActivity().setTitle(title);

            String dateText = getString(R.string.measure_history_detail_date_format
                    ,formattingUtil.formatWeekday(measure.getCreatedAt())
                    , formattingUtil.formatDate(measure.getCreatedAt()));

            measureDateView.setText(dateText);
            measureTimeView.setText(FormattingUtil.getInstance().formatTime(measure.getCreatedAt()));
        }
        historyDetailView.fillData(measure,true);

    }



    private void promptDeleteMeasure() {
        // Built once and kept, so repeated taps reuse one executor and register the success
        // listener only once.
        if (deleteMeasureTaskExecutor == null){
            deleteMeasureTaskExecutor = new DeleteMeasureTaskExecutor(getActivity());
            deleteMeasureTaskExecutor.setTaskExecutorListener(new DeleteMeasureTaskExecutor.TaskExecutorListener() {
                @Override
                public void onDeleteSucceeded() {
                    // A successful delete closes the host activity, since the shown measure no
                    // longer exists.
                    getActivity().finish();
                }
            });
        }
        deleteMeasureTaskExecutor.promptDeleteMeasure(measure.getId());
    }

}
