/*
 * Shows a calendar of one measurement type for the default profile, with the days that have
 * readings marked, and a swipe list of that day's readings below it. The type and selected date
 * come from newInstance arguments or saved state; if no date is given, it defaults to now.
 * refreshView re-marks calendar days and then reloads the list, while fetchAndDisplayMeasurements
 * only moves the calendar selection and reloads the list. Reloads run when the calendar view is
 * created, when a date is picked, on resume once the calendar exists, and on the measure-updated
 * broadcast. That broadcast is only received between onResume and onPause. The action bar button
 * opens the full history list, and tapping a row opens its detail screen.
 */
package hk.com.cynerex.android.projects.andesfit.fragment.history;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.roomorama.caldroid.CaldroidListener;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.history.HistoryDetailActivity;
import hk.com.cynerex.android.projects.andesfit.activity.history.HistoryListActivity;
import hk.com.cynerex.android.projects.andesfit.calendar.ThemedCaldroidFragment;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureDao;
import hk.com.cynerex.android.projects.andesfit.db.model.Measure;
import hk.com.cynerex.android.projects.andesfit.history.MeasureHistoryArrayAdapter;
import hk.com.cynerex.android.projects.andesfit.history.MeasureHistoryRowData;
import hk.com.cynerex.android.projects.andesfit.history.MeasureHistoryUtils;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.ui.ActionBarHelper;
import hk.com.cynerex.android.projects.andesfit.ui.SwipeListViewHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HistoryCalendarFragment extends Fragment {
    public static final String TAG = HistoryCalendarFragment.class.getSimpleName();

    /**
     * Both keys get the app package name prepended when used, e.g. package +
     * "HistoryCalendarFragment.majorMeasurementType".
     */
    private static final String EXTRA_MAJOR_MEASUREMENT_TYPE =
            HistoryCalendarFragment.class.getSimpleName()
                    + ".majorMeasurementType";
    private static final String EXTRA_SELECTED_DATE =
            HistoryCalendarFragment.class.getSimpleName()
                    + ".selectedDate";

    private ActionBarHelper.ActionBarEmbeddable actionBarEmbeddable;
    private MeasureHistoryArrayAdapter listAdapter;

    private Calendar selectedDateCal;
    private MeasurementType majorMeasurementType;

    /**
     * CalDroid
     */
    private ThemedCaldroidFragment caldroidFragment;
    /**
     * Stays false until the calendar reports its view is created, so onResume skips refreshView
     * before that. The callback does the first refresh itself.
     */
    private boolean caldroidViewCreated = false;

    /**
     * Position of the row currently swiped open, or -1 when none is open.
     */
    private int lastOpenedRowPosition = -1;
    private SwipeListView measureListView;

    private IntentFilter measureUpdatedFilter;
    private BroadcastReceiver measureUpdatedReceiver;

    /**
     * Either value may be null. A null date falls back to the current time in initFromBundle, and
     * a null type leaves the list empty.
     */
    public static HistoryCalendarFragment newInstance(MeasurementType majorMeasurementType,
                                                      Date currentSelectedDate) {
        String pkg = MainApplication.getAppPackageName();
        Bundle args = new Bundle();
        args.putSerializable(pkg + EXTRA_MAJOR_MEASUREMENT_TYPE, majorMeasurementType);
        args.putSerializable(pkg + EXTRA_SELECTED_DATE, currentSelectedDate);

        HistoryCalendarFragment fragment = new HistoryCalendarFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            actionBarEmbeddable = (ActionBarHelper.ActionBarEmbeddable) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + ActionBarHelper.ActionBarEmbeddable.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the creation arguments, so a date picked before the fragment was
        // recreated is kept.
        initFromBundle(savedInstanceState == null ? getArguments() : savedInstanceState);

        // Built here rather than at the field declaration; onResume, which always runs after
        // onCreate, installs it on the action bar.
        actionBarAddonButtonOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), HistoryListActivity.class);
                intent.putExtras(HistoryListActivity.makeExtrasWithoutDeviceFilter(
                        majorMeasurementType));
                startActivity(intent);
            }
        };

        // Created in onCreate so it already exists when onCreateView attaches it to the list.
        listAdapter = new MeasureHistoryArrayAdapter(getActivity());

        measureUpdatedFilter = new IntentFilter();
        measureUpdatedFilter.addAction(
                MainApplication.getAppPackageName() +
                        MainApplication.BROADCAST_NOTIFICATION_MEASURE_UPDATED);
        measureUpdatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshView();
            }
        };
    }

    private void initFromBundle(Bundle bundle) {
        String pkg = MainApplication.getAppPackageName();

        Date currentSelectedDate = null;

        // A missing bundle or key leaves majorMeasurementType null. refreshView and
        // fetchAndDisplayMeasurements then skip every database query.
        if (bundle != null) {
            if (bundle.containsKey(pkg + EXTRA_MAJOR_MEASUREMENT_TYPE))
                majorMeasurementType = (MeasurementType) bundle.getSerializable(
                        pkg + EXTRA_MAJOR_MEASUREMENT_TYPE);

            if (bundle.containsKey(pkg + EXTRA_SELECTED_DATE))
                currentSelectedDate = (Date)bundle.getSerializable(pkg + EXTRA_SELECTED_DATE);
        }

        if (currentSelectedDate == null)
            currentSelectedDate = new Date();

        // Holds the selected day as a Calendar in the default time zone; later date picks update
        // this same instance.
        this.selectedDateCal = Calendar.getInstance();
        selectedDateCal.setTime(currentSelectedDate);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        String pkg = MainApplication.getAppPackageName();
        // Written under the same package-prefixed keys that initFromBundle reads back.
        outState.putSerializable(pkg + EXTRA_MAJOR_MEASUREMENT_TYPE, majorMeasurementType);
        outState.putSerializable(pkg + EXTRA_SELECTED_DATE, selectedDateCal.getTime());

        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_history_calendar, container, false);

        initUIElement(v);
        return v;
    }

    private View.OnClickListener actionBarAddonButtonOnClickListener;
    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.actionbar_title_device_reading_history_calendar);

        actionBarEmbeddable.getActionBarHelper()
                .enableTextAddonButton(getString(R.string.actionbar_addon_button_view_all_history));
        actionBarEmbeddable.setAddonButtonOnClickListener(actionBarAddonButtonOnClickListener);

        getActivity().registerReceiver(measureUpdatedReceiver, measureUpdatedFilter);

        // Before the calendar view exists, onCaldroidViewCreated performs the first refresh, so
        // calling here would be early.
        if (caldroidViewCreated)
            refreshView();
    }

    @Override
    public void onPause() {
        super.onPause();
        actionBarEmbeddable.setAddonButtonOnClickListener(null);

        getActivity().unregisterReceiver(measureUpdatedReceiver);
    }

    private void refreshView() {
        if (majorMeasurementType != null) {
            // The type is passed to the DAO as its enum ordinal, so reordering MeasurementType
            // constants changes which stored readings match.
            List<Date> datesWithReading = MeasureDao.getInstance().getDatesWithMeasurement(
                    AuthenticatedUser.getInstance().getDefaultProfileId(),
                    majorMeasurementType.ordinal());
            caldroidFragment.setBackgroundForDatesWithMeasurement(datesWithReading);
        }
        fetchAndDisplayMeasurements();
    }

    private void fetchAndDisplayMeasurements() {
        // Selection is pushed into the calendar and redrawn before the list is rebuilt.
        caldroidFragment.setSelectedDate(selectedDateCal.getTime());
        caldroidFragment.refreshView();

        // An open swipe row is closed before clearing, because its position will not match the
        // reloaded rows.
        if (lastOpenedRowPosition >= 0) {
            measureListView.closeAnimate(lastOpenedRowPosition);
            lastOpenedRowPosition = -1;
        }

        listAdapter.clear();

        if (majorMeasurementType != null) {
            List<Measure> measuresOfMajor = MeasureDao.getInstance().getMeasurementsOnDate(
                    AuthenticatedUser.getInstance().getDefaultProfileId(),
                    selectedDateCal.getTime(), majorMeasurementType.ordinal());

            // Each reading becomes one row in DAO order; three readings on the chosen day give
            // three rows.
            for (Measure m : measuresOfMajor) {
                MeasureHistoryRowData histRowData = MeasureHistoryUtils.makeFromMeasure(
                        getActivity(), m, majorMeasurementType);
                listAdapter.add(histRowData);
            }
        }
    }

    private CaldroidListener caldroidListener = new CaldroidListener() {
        @Override
        public void onSelectDate(Date date, View view) {
            // Copies the picked date's millis into the existing Calendar rather than replacing it,
            // so onSaveInstanceState saves the new choice.
            selectedDateCal.setTimeInMillis(date.getTime());
            fetchAndDisplayMeasurements();
        }

        @Override
        public void onCaldroidViewCreated() {
            // Runs the first full refresh, then sets the flag so later onResume calls refresh too.
            refreshView();
            caldroidViewCreated = true;
        }
    };

    private void initUIElement(View v) {
        // Looks in the fragment manager returned by getFragmentManager for a calendar already in
        // the container. A recreated screen reuses the restored instance instead of adding a
        // second one.
        Fragment existing = getFragmentManager().findFragmentById(R.id.calendarContainer);
        if (existing instanceof ThemedCaldroidFragment) {
            caldroidFragment = (ThemedCaldroidFragment) existing;
        } else {
            caldroidFragment = new ThemedCaldroidFragment();
            FragmentTransaction t = getFragmentManager().beginTransaction();
            t.add(R.id.calendarContainer, caldroidFragment);
            t.commit();
        }
        // Set on both paths, so a reused calendar reports to this fragment instance.
        caldroidFragment.setCaldroidListener(caldroidListener);

        // Init swipe list view for view of reading history
        measureListView = (SwipeListView) v.findViewById(R.id.measureListView);
        SwipeListViewHelper.getInstance().adjustSwipeListViewForMeasureHistoryRow(
                getActivity().getWindowManager(), measureListView);
        measureListView.setAdapter(listAdapter);
        measureListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onOpened(int position, boolean toRight) {
                // Opening a different row closes the previous one. For example, with row 2 open,
                // opening row 5 posts a close for row 2 and records 5. Reopening the same row
                // closes nothing.
                if (lastOpenedRowPosition >= 0 && lastOpenedRowPosition != position) {
                    final int targetPosition = lastOpenedRowPosition;

                    // The close is posted so it runs after the current swipe handling finishes
                    // rather than during it.
                    measureListView.post(new Runnable() {
                        @Override
                        public void run() {
                            measureListView.closeAnimate(targetPosition);
                        }
                    });
                }
                lastOpenedRowPosition = position;
            }

            @Override
            public void onClickFrontView(int position) {
                MeasureHistoryRowData histRowData = listAdapter.getItem(position);
                // The row's local id is looked up again; if no measure is found, the tap does
                // nothing.
                Measure m = MeasureDao.getInstance().getById(histRowData.measureLocalId);
                if (m != null) {
                    Intent intent = new Intent(getActivity(), HistoryDetailActivity.class);
                    intent.putExtras(HistoryDetailActivity.makeExtras(histRowData
                            .majorMeasurementType, m));
                    startActivity(intent);
                }
            }
        });
    }
}
