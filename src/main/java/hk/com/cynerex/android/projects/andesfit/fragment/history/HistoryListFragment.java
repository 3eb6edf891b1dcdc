/*
 * Shows the default profile's saved measurements in a swipeable list. Rows are read from
 * MeasureDao in pages of 50 and rebuilt each time the screen resumes or a measure-updated
 * broadcast arrives. Arguments pick one of two modes. In "my history" mode an action bar button
 * opens a source selection screen, and its result changes the type filter and reloads the list. In
 * the other mode the list is fixed to one type. The broadcast receivers are registered only
 * between onResume and onPause, and lastOpenedRowPosition tracks the swiped-open row so it can be
 * closed on menu open, pause or reload.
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

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.BaseSlidableActivity;
import hk.com.cynerex.android.projects.andesfit.activity.history.HistoryDetailActivity;
import hk.com.cynerex.android.projects.andesfit.activity.history.MeasurementSourceSelectionActivity;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureDao;
import hk.com.cynerex.android.projects.andesfit.db.model.Measure;
import hk.com.cynerex.android.projects.andesfit.history.MeasureHistoryArrayAdapter;
import hk.com.cynerex.android.projects.andesfit.history.MeasureHistoryRowData;
import hk.com.cynerex.android.projects.andesfit.history.MeasureHistoryUtils;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.ui.ActionBarHelper;
import hk.com.cynerex.android.projects.andesfit.ui.SwipeListViewHelper;

import java.util.ArrayList;
import java.util.List;

public class HistoryListFragment extends Fragment {

    public static final String TAG = "HistoryListFragment";

    /**
     * These are only key suffixes: every use prefixes them with the app package name at runtime.
     * The factories, onSaveInstanceState and initFromBundle must all build the keys the same way.
     */
    private static final String EXTRA_ALLOW_SELECT_MEASUREMENT_SOURCE = "." + TAG + ".allowSelectMeasurementSource";
    private static final String EXTRA_MAJOR_MEASUREMENT_TYPE = "." + TAG + ".majorMeasurementType";

    /**
     * Matched in onActivityResult to recognise the result of the source selection screen.
     */
    private static final int REQUEST_SELECT_MEASUREMENT_SOURCE = 30516;

    /**
     * True only in "my history" mode. There the add-on button is shown and the type filter may
     * change.
     */
    private boolean allowSelectMeasurementSource;
    /**
     * Null means no type filter, so all types are listed. initFromBundle swaps a null for
     * TEMPERATURE unless selection is allowed.
     */
    private MeasurementType majorMeasurementType;

    private SwipeListView measureListView;
    private MeasureHistoryArrayAdapter listAdapter;

    private ActionBarHelper.ActionBarEmbeddable actionBarEmbeddable;

    private IntentFilter slidingMenuOnOpenFilter;
    private BroadcastReceiver slidingMenuOnOpenReceiver;

    private IntentFilter measureUpdatedFilter;
    private BroadcastReceiver measureUpdatedReceiver;

    /**
     * Attached to the action bar add-on button in onResume only when selection is allowed. The
     * chosen type comes back through onActivityResult.
     */
    private View.OnClickListener selectMeasurementSourceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), MeasurementSourceSelectionActivity.class);
            startActivityForResult(intent, REQUEST_SELECT_MEASUREMENT_SOURCE);
        }
    };

    // -1 if not exists
    private int lastOpenedRowPosition = -1;

    /**
     * Rows per query. The adapter's current count serves as the offset for the next page.
     */
    private static final int PAGE_SIZE = 50;
    /**
     * Set when a page query returns no rows. A short page does not set it, so one more scroll to
     * the end runs an empty query first. A reload with overrideList clears it.
     */
    private boolean hasReachedEndOfList = false;

    /**
     * Stores no type, so this mode starts with all measurement types listed.
     */
    public static HistoryListFragment newInstanceForMyHistory() {
        String packageName = MainApplication.getAppPackageName();
        Bundle bundle = new Bundle();
        bundle.putBoolean(packageName + EXTRA_ALLOW_SELECT_MEASUREMENT_SOURCE, true);
        HistoryListFragment fragment = new HistoryListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Turns selection off and stores the fixed type, so the filter never changes in this mode.
     */
    public static HistoryListFragment newInstance(MeasurementType majorMeasurementType) {
        String packageName = MainApplication.getAppPackageName();
        Bundle bundle = new Bundle();
        bundle.putBoolean(packageName + EXTRA_ALLOW_SELECT_MEASUREMENT_SOURCE, false);
        bundle.putSerializable(packageName + EXTRA_MAJOR_MEASUREMENT_TYPE, majorMeasurementType);
        HistoryListFragment fragment = new HistoryListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity supplies the action bar helper and the add-on button listener. A host
        // that lacks them fails here with a clear message rather than later in onResume.
        try {
            actionBarEmbeddable = (ActionBarHelper.ActionBarEmbeddable)getActivity();
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + ActionBarHelper.ActionBarEmbeddable.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over arguments, so a type chosen through the selection
        // screen survives recreation of the fragment.
        initFromBundle(savedInstanceState == null ? getArguments() : savedInstanceState);
        // Created once per fragment instance, before any view exists, so onCreateView can attach
        // it to each new list view.
        listAdapter = new MeasureHistoryArrayAdapter(getActivity());

        // Receiver for onSlidingMenuOpen event
        slidingMenuOnOpenFilter = new IntentFilter(MainApplication.getAppPackageName() +
                BaseSlidableActivity.BROADCAST_SLIDING_MENU_OPEN);
        slidingMenuOnOpenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                closeOpenedSwipeListRow();
            }
        };

        // Receiver for measure updated event
        measureUpdatedFilter = new IntentFilter();
        measureUpdatedFilter.addAction(MainApplication.getAppPackageName() +
                MainApplication.BROADCAST_NOTIFICATION_MEASURE_UPDATED);
        measureUpdatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Resets the list to its first page, so rows loaded beyond the first page are
                // dropped until the user scrolls again.
                fetchAndAppendNextPage(true);
            }
        };
    }

    private void initFromBundle(Bundle bundle) {
        if (bundle != null) {
            String packageName = MainApplication.getAppPackageName();

            // A missing key leaves the field at its default. For example, a null bundle gives
            // false and null, which falls through to TEMPERATURE below.
            if (bundle.containsKey(packageName + EXTRA_ALLOW_SELECT_MEASUREMENT_SOURCE))
                allowSelectMeasurementSource = bundle.getBoolean(packageName + EXTRA_ALLOW_SELECT_MEASUREMENT_SOURCE);

            if (bundle.containsKey(packageName + EXTRA_MAJOR_MEASUREMENT_TYPE)) {
                majorMeasurementType = (MeasurementType)bundle.getSerializable(packageName + EXTRA_MAJOR_MEASUREMENT_TYPE);
            }
        }

        // Fall back to temperature when no source can be selected
        if (!allowSelectMeasurementSource && majorMeasurementType == null) {
            majorMeasurementType = MeasurementType.TEMPERATURE;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        String packageName = MainApplication.getAppPackageName();
        outState.putBoolean(packageName + EXTRA_ALLOW_SELECT_MEASUREMENT_SOURCE, allowSelectMeasurementSource);
        // The type may be null when "All" was chosen. The key is still stored with a null value,
        // so restoring reads back null and keeps the unfiltered list.
        outState.putSerializable(packageName + EXTRA_MAJOR_MEASUREMENT_TYPE, majorMeasurementType);

        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_history_list, container, false);

        initUIElement(root);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (allowSelectMeasurementSource) {
            getActivity().setTitle(R.string.actionbar_title_my_history);

            // Used when no type is selected or the type has no case below.
            int iconId = R.drawable.device_ic_all_gray;
            if (majorMeasurementType != null) {
                switch (majorMeasurementType) {
                    case BLOOD_GLUCOSE_METER:
                        iconId = R.drawable.device_ic_blood_glucose_meter_gray;
                        break;
                    case BLOOD_PRESSURE:
                        iconId = R.drawable.device_ic_blood_pressure_meter_gray;
                        break;
                    case MEASURE_TAPE:
                        iconId = R.drawable.device_ic_measuring_tape_black;
                        break;
                    case OXIMETER:
                        iconId = R.drawable.device_ic_oximeter_gray;
                        break;
                    case TEMPERATURE:
                        iconId = R.drawable.device_ic_thermometer_gray;
                        break;
                    case SCALE:
                        iconId = R.drawable.device_ic_weighing_scale_gray;
                        break;
                    default:
                        break;
                }
            }
            actionBarEmbeddable.getActionBarHelper().enableImageAddonButton(iconId);

            actionBarEmbeddable.setAddonButtonOnClickListener(selectMeasurementSourceListener);
        }
        else {
            getActivity().setTitle(R.string.actionbar_title_device_reading_history_list);
            actionBarEmbeddable.getActionBarHelper().hideAddonButtons();
        }

        // Paired with the unregister calls in onPause, so broadcasts reach the fragment only while
        // it is visible.
        getActivity().registerReceiver(slidingMenuOnOpenReceiver, slidingMenuOnOpenFilter);
        getActivity().registerReceiver(measureUpdatedReceiver, measureUpdatedFilter);

        // Runs on every resume, so changes made elsewhere, such as on the detail screen, show up
        // when the user returns.
        refreshList();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Detaches the fragment's listener from the host's button while the fragment is paused.
        actionBarEmbeddable.setAddonButtonOnClickListener(null);
        getActivity().unregisterReceiver(slidingMenuOnOpenReceiver);
        getActivity().unregisterReceiver(measureUpdatedReceiver);
        closeOpenedSwipeListRow();
    }

    private void closeOpenedSwipeListRow() {
        // A negative value means no row has been opened yet.
        if (lastOpenedRowPosition >= 0) {
            measureListView.closeAnimate(lastOpenedRowPosition);
        }
    }

    /**
     * With overrideList true, the rows are cleared and the first page is loaded from offset 0.
     * With false, the next page is appended. For example, with 100 rows shown the query uses limit
     * 50 and offset 100.
     */
    private void fetchAndAppendNextPage(boolean overrideList) {
        if (overrideList) {
            closeOpenedSwipeListRow();
            listAdapter.clear();
            hasReachedEndOfList = false;
        }

        // An empty list means no type filter.
        List<Integer> measureTypeId = getQueriedMeasureTypeIds();
        List<Measure> measures = MeasureDao.getInstance().getAllByUserProfileIdAndMeasureTypeId(
                AuthenticatedUser.getInstance().getDefaultProfileId(), PAGE_SIZE, listAdapter.getCount(), measureTypeId);

        // An empty page marks the end, and the adapter keeps its rows.
        if (measures == null || measures.size() == 0) {
            hasReachedEndOfList = true;
            return;
        }

        for (Measure measure : measures) {
            MeasureHistoryRowData rowData = MeasureHistoryUtils.makeFromMeasure(getActivity(), measure, majorMeasurementType);
            listAdapter.add(rowData);
        }
    }

    /**
     * Reloads as many rows as are currently shown, starting from offset 0, so the list keeps its
     * depth while its content is refreshed. For example, 120 loaded rows give one query with limit
     * 120. An empty adapter just loads the first page.
     */
    private void refreshList() {
        if (listAdapter.getCount() == 0) {
            fetchAndAppendNextPage(true);
            return;
        }

        // Read before clear() below, because the count is the query limit.
        int limit = listAdapter.getCount();
        List<Integer> measureTypeId = getQueriedMeasureTypeIds();
        List<Measure> measures = MeasureDao.getInstance().getAllByUserProfileIdAndMeasureTypeId(
                AuthenticatedUser.getInstance().getDefaultProfileId(), limit, 0, measureTypeId);

        listAdapter.clear();
        for (Measure measure : measures) {
            MeasureHistoryRowData rowData = MeasureHistoryUtils.makeFromMeasure(getActivity(), measure, majorMeasurementType);
            listAdapter.add(rowData);
        }
    }

    /**
     * Each type is sent as its enum ordinal. The declaration order of MeasurementType must
     * therefore match the stored measure type ids.
     */
    private List<Integer> getQueriedMeasureTypeIds() {
        List<Integer> measureTypeId = new ArrayList<>();
        if (majorMeasurementType != null) {
            measureTypeId.add(majorMeasurementType.ordinal());
        }

        return measureTypeId;
    }

    private void initUIElement(View root) {
        measureListView = (SwipeListView)root.findViewById(R.id.measureListView);
        SwipeListViewHelper.getInstance().adjustSwipeListViewForMeasureHistoryRow(getActivity().getWindowManager(), measureListView);
        measureListView.setAdapter(listAdapter);
        measureListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onOpened(int position, boolean toRight) {
                // Keeps at most one row open by closing the previously opened row when another
                // opens. The close is posted so it runs after the current swipe callback returns.
                if (lastOpenedRowPosition >= 0 && lastOpenedRowPosition != position) {
                    final int targetPosition = lastOpenedRowPosition;
                    measureListView.post(new Runnable() {
                        @Override
                        public void run() {
                            measureListView.closeAnimate(targetPosition);
                        }
                    });
                }

                // Left pointing at this position after the row closes. The close calls elsewhere
                // then animate this row again.
                lastOpenedRowPosition = position;
            }

            @Override
            public void onClickFrontView(int position) {
                // The row data holds only the local id. The record is re-read so the detail screen
                // gets its stored state, and nothing opens if the record no longer exists.
                MeasureHistoryRowData rowData = listAdapter.getItem(position);
                Measure measure = MeasureDao.getInstance().getById(rowData.measureLocalId);
                if (measure != null) {
                    Intent intent = new Intent(getActivity(), HistoryDetailActivity.class);
                    intent.putExtras(HistoryDetailActivity.makeExtras(rowData.majorMeasurementType, measure));
                    startActivity(intent);
                }
            }

            @Override
            public void onLastListItem() {
                // Stops repeated empty queries once the end is reached. A reload with overrideList
                // lifts this block.
                if (!hasReachedEndOfList) {
                    fetchAndAppendNextPage(false);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled selections and other request codes leave the list unchanged.
        if (requestCode == REQUEST_SELECT_MEASUREMENT_SOURCE && resultCode == Activity.RESULT_OK) {
            MeasurementType selectedMeasurementType = (MeasurementType)
                    data.getSerializableExtra(MainApplication.getAppPackageName() + MeasurementSourceSelectionActivity.EXTRA_SELECTED_HISTORY_MEASURE_TYPE);

            // null for All
            if (selectedMeasurementType == null) {
                // The list reloads only when the filter actually changes. Picking the same source
                // again keeps the current rows and position.
                if (majorMeasurementType != null) {
                    majorMeasurementType = null;
                    fetchAndAppendNextPage(true);
                }
            }
            else if (majorMeasurementType == null || !majorMeasurementType.equals(selectedMeasurementType)) {
                majorMeasurementType = selectedMeasurementType;
                fetchAndAppendNextPage(true);
            }
        }
    }
}
