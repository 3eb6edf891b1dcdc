/*
 * Shows one weighing-scale measure, handed over as a Parcelable in the fragment arguments, and
 * lets the user delete it. onCreate restores the measure, preferring the saved instance state over
 * the arguments, and finishes the host activity when none is found. Each onResume hides the action
 * bar add-on buttons and refreshes the title, the date and time text and the detail view. The
 * user's preferred weight unit is read again on every refresh. The delete button goes through a
 * lazily built DeleteMeasureTaskExecutor, and a successful delete finishes the host activity.
 */
package hk.com.cynerex.android.projects.andesfit.fragment.weighingScale;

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
import hk.com.cynerex.android.projects.andesfit.view.measureHistoryDetailView.WeighingScaleMeasureHistoryDetailView;

/**
 * A fragment containing history detail of a measure acquired from the device.
 */
public class WeighingScaleHistoryDetailFragment extends Fragment {
        public static final String TAG = "WeighingScaleHistoryDetailFragment";

        /**
         * The bundle key is the app package name followed by this suffix, e.g.
         * "<package>.WeighingScaleHistoryDetailFragment.measure". newInstance, initFromBundle and
         * onSaveInstanceState each build the same string, so all three must stay in step.
         */
        public static final String KEY_MEASURE = "." + TAG + ".measure";

        /**
         * Stays null until initFromBundle finds the key; onCreate treats null as "nothing to
         * show".
         */
        private Measure measure = null;
        private TextView measureDateView;
        private TextView measureTimeView;
        private WeighingScaleMeasureHistoryDetailView historyDetailView;
        /**
         * The host activity, cast in onAttach; onResume and onPause use it to reach the action bar
         * add-on buttons.
         */
        private ActionBarHelper.ActionBarEmbeddable actionBarEmbeddable;
        /**
         * Built on the first delete tap and reused for later taps, so its listener is registered
         * only once.
         */
        private DeleteMeasureTaskExecutor deleteMeasureTaskExecutor;

        private View.OnClickListener actionBarAddonButtonOnClickListener;

        /**
         * Factory method to construct the fragment
         *
         * @return new WeighingScaleHistoryDetailFragment instance
         */
        public static WeighingScaleHistoryDetailFragment newInstance(Measure measure) {
                // Uses the same package-name prefix that initFromBundle reads back.
                final String BUNDLE_KEY_PREFIX = MainApplication.getAppPackageName();

                Bundle args = new Bundle();
                args.putParcelable(BUNDLE_KEY_PREFIX + KEY_MEASURE, measure);
                WeighingScaleHistoryDetailFragment fragment = new WeighingScaleHistoryDetailFragment();
                fragment.setArguments(args);
                return fragment;
        }

        @Override
        public void onAttach(Activity activity) {
                super.onAttach(activity);
                // A host that does not implement ActionBarEmbeddable fails here at attach time.
                // The message names the activity and the interface, instead of a bare cast error
                // later.
                try {
                        actionBarEmbeddable = (ActionBarHelper.ActionBarEmbeddable) getActivity();
                }
                catch (ClassCastException e) {
                        throw new ClassCastException(
                                activity.toString() + " must implement "
                                + ActionBarHelper.ActionBarEmbeddable.class.getSimpleName()
                        );
                }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
                // A non-null savedInstanceState holds the measure written by onSaveInstanceState,
                // so it wins over the original arguments after recreation.
                super.onCreate(savedInstanceState);
                // init from bundle
                initFromBundle(savedInstanceState == null ? getArguments() : savedInstanceState);
                // finish if measure missing
                if (measure == null) {
                        // Returning here skips building the share listener, which needs a measure
                        // id.
                        this.getActivity().finish();
                        return;
                }

                actionBarAddonButtonOnClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                // Sends a share request carrying only the measure id.
                                if (measure != null) {
                                        // broadcast sharing request
                                        MainApplication.broadcastRequestShareMeasureHistory(measure.getId());
                                }
                        }
                };
        }

        /**
         * A null bundle or a missing key leaves measure untouched, which for a fresh fragment
         * means null.
         */
        private void initFromBundle(Bundle bundle) {
                if (bundle != null) {
                        String key =  MainApplication.getAppPackageName() + KEY_MEASURE;
                        if (bundle.containsKey(key)) {
                                measure = bundle.getParcelable(key);
                        }
                }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
                // Written so that onCreate can restore the measure after the fragment is
                // recreated.
                final String key = MainApplication.getAppPackageName() + KEY_MEASURE;
                // save measure
                outState.putParcelable(key, measure);
                super.onSaveInstanceState(outState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                // attachToRoot is false because the fragment manager adds the returned view to the
                // container itself.
                View rootView = inflater.inflate(R.layout.fragment_weighing_scale_history_detail, container, false);
                initUIElement(rootView);
                return rootView;
        }

        @Override
        public void onResume() {
                // Add-on buttons are hidden on every resume, before refreshing, so none left by a
                // previous screen stay visible here.
                super.onResume();

                // hide addon button first
                actionBarEmbeddable.getActionBarHelper().hideAddonButtons();

                refreshView();
        }

        @Override
        public void onPause() {
                // Drops the host's add-on click listener while paused, so the host keeps no
                // handler pointing at this fragment.
                super.onPause();
                // unregister addon button handler
                actionBarEmbeddable.setAddonButtonOnClickListener(null);
        }

        private void initUIElement(View rootView) {
                // init date, time textview
                measureDateView = rootView.findViewById(R.id.measureDateView);
                // The two fields and historyDetailView are only set here, so refreshView must run
                // after onCreateView.
                measureTimeView = rootView.findViewById(R.id.measureTimeView);
                // init history detail view
                historyDetailView = rootView.findViewById(R.id.historyDetailView);

                // init delete button
                rootView.findViewById(R.id.deleteHistoryButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                promptDeleteMeasure();
                        }
                });
        }

        /**
         * With no creation time, the generic calendar title is shown and both date and time texts
         * are cleared. Otherwise the title combines date and time, the date view shows weekday
         * plus date, and the time view shows the time alone.
         */
        private void refreshView() {
                // update date and time
                if (measure.getCreatedAt() == null) {
                        // update actionbar title
                        getActivity().setTitle(R.string.actionbar_title_device_reading_history_calendar);

                        // empty
                        measureDateView.setText(null);
                        measureTimeView.setText(null);
                }
                else {
                        // update actionbar title
                        FormattingUtil fu = FormattingUtil.getInstance();

                        // Title and date view are filled from format strings in resources, so
                        // their layout is set there and not here.
                        getActivity().setTitle(
                                getString(
                                        R.string.measure_history_detail_actionbar_title_measure_datetime_format,
                                        fu.formatDate(measure.getCreatedAt()),
                                        fu.formatTime(measure.getCreatedAt())
                                )
                        );

                        // update date and time
                        measureDateView.setText(
                                getString(
                                    R.string.measure_history_detail_date_format,
                                    fu.formatWeekday(measure.getCreatedAt()),
                                    fu.formatDate(measure.getCreatedAt())
                                )
                        );
                        // Called on a fresh FormattingUtil.getInstance() rather than the local fu;
                        // both calls reach the same getInstance().
                        measureTimeView.setText(
                                FormattingUtil.getInstance().formatTime(measure.getCreatedAt())
                        );
                }

                // prepare metric unit
                MeasurementUnit unit = AuthenticatedUser.getInstance().getPreferredMetricUnit(MeasurementType.WEIGHT);
                // fill the measure to detail view
                historyDetailView.fillData(measure, unit, true);
        }

        private void promptDeleteMeasure() {
                // Built lazily because it needs the activity as context.
                if (deleteMeasureTaskExecutor == null) {
                        // init delete measure executor
                        deleteMeasureTaskExecutor = new DeleteMeasureTaskExecutor(getActivity());
                        deleteMeasureTaskExecutor.setTaskExecutorListener(
                                new DeleteMeasureTaskExecutor.TaskExecutorListener() {
                                        @Override
                                        public void onDeleteSucceeded() {
                                                // once deleted, close the activity
                                                getActivity().finish();
                                        }
                                }
                        );
                }

                // Hands only the measure id to the executor, which takes the delete from here on.
                deleteMeasureTaskExecutor.promptDeleteMeasure(measure.getId());
        }
}
