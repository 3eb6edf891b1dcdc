/*
 * Shows the default profile's goals as a swipeable list, paging through the local goal database
 * twenty rows at a time and using the adapter's row count as the offset of the next page.
 * GoalLoaderService is started on create and again whenever the local rows run out. Its retrieved
 * broadcast then either rebuilds the list from the first page or appends a page. A goal-updated
 * broadcast reloads as many rows as are shown, and a share broadcast turns a weight goal into one
 * line of text for FacebookSharing. Receivers are registered only between onResume and onPause, so
 * broadcasts sent while paused are not received.
 */
package hk.com.cynerex.android.projects.andesfit.activity.goal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.BaseSessionRequiredInnerWithSharingActivity;
import hk.com.cynerex.android.projects.andesfit.api.executor.DeleteGoalTaskExecutor;
import hk.com.cynerex.android.projects.andesfit.db.dao.GoalDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.GoalMeasureValueDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.UserProfileDao;
import hk.com.cynerex.android.projects.andesfit.db.model.Goal;
import hk.com.cynerex.android.projects.andesfit.db.model.GoalMeasureSet;
import hk.com.cynerex.android.projects.andesfit.db.model.GoalMeasureValue;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;
import hk.com.cynerex.android.projects.andesfit.goal.GoalType;
import hk.com.cynerex.android.projects.andesfit.measure.AbstractMeasurementInterpreter;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.metric.AbstractMetricFormatter;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.service.GoalLoaderService;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.setting.FacebookSharing;
import hk.com.cynerex.android.projects.andesfit.ui.ActionBarHelper;
import hk.com.cynerex.android.projects.andesfit.ui.SwipeListViewHelper;
import hk.com.cynerex.android.projects.andesfit.view.row.GoalHistoryRow;

import java.util.List;

public class GoalHistoryListActivity extends BaseSessionRequiredInnerWithSharingActivity {
    private static final String TAG = "GoalHistoryListActivity";
    private SwipeListView goalHistoryListView;
    private GoalHistoryArrayAdapter listAdapter;
    /**
     * Position of the row whose back view was last opened, or -1 until a row opens; used to close
     * that row when another opens or when the list is cleared.
     */
    private int lastOpenedRowPosition = -1;
    /**
     * Set when a page query returns no rows, so that reaching the bottom of the list stops
     * querying a table that has no more rows.
     */
    private boolean hasReachedEndOfList = false;
    private IntentFilter goalHistoryListRetrievedFilter;
    private BroadcastReceiver goalHistoryListRetrievedReceiver;
    private IntentFilter goalUpdatedFilter;
    private BroadcastReceiver goalUpdatedReceiver;
    private IntentFilter requestShareGoalHistoryFilter;
    private BroadcastReceiver requestShareGoalHistoryBroadcastReceiver;
    /**
     * Created on the first delete request and reused afterwards.
     */
    private DeleteGoalTaskExecutor deleteGoalTaskExecutor;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        super.setTitle(R.string.goal_actionbar_title_goal_history);
        super.getActionBarHelper().setActionIcon(ActionBarHelper.VisibleActionBarIcon.BACK_ICON);

        // Must exist before initUIElement, which hands it to the list view.
        listAdapter = new GoalHistoryArrayAdapter(this);
        initUIElement();

        // broadcast filter for receiving the downloaded goal history list
        goalHistoryListRetrievedFilter = new IntentFilter();
        goalHistoryListRetrievedFilter.addAction(MainApplication.getAppPackageName() + GoalLoaderService.BROADCAST_NOTIFICATION_GOAL_HISTORY_LIST_RETRIEVED);
        goalHistoryListRetrievedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // if the intent explicitly tells to append the list, then append the list
                if (intent.getBooleanExtra(MainApplication.getAppPackageName() + GoalLoaderService.BROADCAST_NOTIFICATION_GOAL_HISTORY_LIST_RETRIEVED_EXTRA_TO_APPEND_LIST, false)) {
                    // The service fetched rows beyond those shown, so the next page starts at the
                    // current count; alreadyRetrieved is true so that an empty page does not start
                    // the service again, which could repeat endlessly.
                    fetchAndAppendNextPage(false, true);
                } else {
                    // Otherwise the list is rebuilt from offset 0, again without a further
                    // download on an empty result.
                    fetchAndAppendNextPage(true, true);
                }
            }
        };

        // broadcast filter for receiving the goal updated message
        goalUpdatedFilter = new IntentFilter();
        goalUpdatedFilter.addAction(MainApplication.getAppPackageName() + MainApplication.BROADCAST_NOTIFICATION_GOAL_UPDATED);
        goalUpdatedReceiver = new BroadcastReceiver() {
            // On receiving a goal update, reload the currently shown goals
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshList();
            }
        };

        // broadcast filter for receiving the share goal history request
        requestShareGoalHistoryFilter = new IntentFilter(MainApplication.getAppPackageName() + MainApplication.BROADCAST_REQUEST_SHARE_GOAL_HISTORY);
        requestShareGoalHistoryBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                publishGoalHistoryToFacebook(intent);
            }
        };

        AuthenticatedUser authenticatedUser = AuthenticatedUser.getInstance();
        // The last argument is false here and true for the request made when local rows run out;
        // the retrieved receiver picks append or rebuild from the broadcast's extra.
        Intent startGoalLoaderIntent = GoalLoaderService.makeIntentToRetrieveGoalHistoryList(
                this, authenticatedUser.getUserId(), authenticatedUser.getDefaultProfileId(), false);
        startService(startGoalLoaderIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs before the receivers are registered, so local data shows at once. On a resume with
        // rows already shown, this reloads from the first page, since updates sent while paused
        // were not received.
        fetchAndAppendNextPage(true, false);
        // Register broadcast receivers
        registerReceiver(goalHistoryListRetrievedReceiver, goalHistoryListRetrievedFilter);
        registerReceiver(goalUpdatedReceiver, goalUpdatedFilter);
        // RECEIVER_NOT_EXPORTED limits this receiver to broadcasts sent by this app; the other two
        // use the plain registerReceiver.
        ContextCompat.registerReceiver(this, requestShareGoalHistoryBroadcastReceiver, requestShareGoalHistoryFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregister broadcast receivers
        unregisterReceiver(goalHistoryListRetrievedReceiver);
        unregisterReceiver(goalUpdatedReceiver);
        unregisterReceiver(requestShareGoalHistoryBroadcastReceiver);
    }

    /**
     * Queries up to 20 goals starting at offset listAdapter.getCount(); with clearList the adapter
     * is emptied first, so the offset becomes 0. Example: with 40 rows shown and clearList false,
     * the query asks for 20 rows at offset 40. alreadyRetrieved is true when the loader service
     * has just delivered, so an empty page then only marks the end instead of asking for another
     * download.
     */
    private void fetchAndAppendNextPage(boolean clearList, boolean alreadyRetrieved) {
        // first close actioned row
        if (clearList) {
            if (lastOpenedRowPosition >= 0) {
                // The open position refers to the old contents, so it is closed before those rows
                // are removed.
                goalHistoryListView.closeAnimate(lastOpenedRowPosition);
            }
            listAdapter.clear();
        }

        AuthenticatedUser authenticatedUser = AuthenticatedUser.getInstance();
        GoalDao dao = GoalDao.getInstance();
        // Arguments are the profile id, false, the page size 20 and the offset.
        List<Goal> goalList = dao.getAllByUserProfileId(
                authenticatedUser.getDefaultProfileId(), false, 20, listAdapter.getCount());

        // A null or empty page marks the end, and onLastListItem stops paging until a page adds
        // rows again (e.g. one that the loader service downloaded).
        if (goalList == null || goalList.size() == 0) {
            // terminate the iteration
            hasReachedEndOfList = true;

            // all local data fetched. Try to query refresh
            if (!alreadyRetrieved) {
                // Only local data ran out and nothing was downloaded yet, so the service is asked
                // for more; its broadcast later calls this method with alreadyRetrieved true.
                Intent startGoalLoaderIntent = GoalLoaderService.makeIntentToRetrieveGoalHistoryList(
                        this, authenticatedUser.getUserId(), authenticatedUser.getDefaultProfileId(), true);
                startService(startGoalLoaderIntent);
            }

        } else {
            // Cleared again because a later page, for example one the service downloaded, may
            // bring rows after an empty one.
            hasReachedEndOfList = false;
            listAdapter.addAll(goalList);
        }
    }

    /**
     * Reloads from offset 0 with the shown row count as the limit, so updated goals appear without
     * losing how far the user has paged. Example: 40 rows shown gives limit 40, offset 0. Unlike
     * fetchAndAppendNextPage it neither closes the open row nor touches hasReachedEndOfList.
     */
    private void refreshList() {
        AuthenticatedUser authenticatedUser = AuthenticatedUser.getInstance();
        GoalDao dao = GoalDao.getInstance();

        List<Goal> goalList = dao.getAllByUserProfileId(
                authenticatedUser.getDefaultProfileId(), false, listAdapter.getCount(), 0);
        listAdapter.clear();
        listAdapter.addAll(goalList);
    }

    private void initUIElement() {
        setContentView(R.layout.activity_goal_history_list);
        // The helper adjusts the list for goal history rows using the window manager.
        goalHistoryListView = (SwipeListView) findViewById(R.id.goalHistoryListView);
        SwipeListViewHelper.getInstance().adjustSwipeListViewForGoalHistoryRow(
                getWindowManager(), goalHistoryListView);
        goalHistoryListView.setAdapter(listAdapter);
        goalHistoryListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onOpened(int position, boolean fromUser) {
                // Keeps at most one row open: opening a different row closes the previous one.
                if (lastOpenedRowPosition >= 0 && lastOpenedRowPosition != position) {
                    // Copied because lastOpenedRowPosition is overwritten below before the posted
                    // runnable runs.
                    final int targetPosition = lastOpenedRowPosition;
                    // Posted to the view so the close runs after this open callback has returned.
                    goalHistoryListView.post(new Runnable() {
                        @Override
                        public void run() {
                            goalHistoryListView.closeAnimate(targetPosition);
                        }
                    });
                }
                lastOpenedRowPosition = position;
            }

            @Override
            public void onLastListItem() {
                // Skips paging while the list is empty, so the first rows come from onResume or a
                // loader broadcast, not from scrolling.
                if (listAdapter.getCount() > 0 && !hasReachedEndOfList) {
                    fetchAndAppendNextPage(false, false);
                }
            }

            @Override
            public void onClickFrontView(int position) {
            }
        });
    }

    /**
     * The delete button on a row's back view; a deleted goal leaves the list through the
     * goal-updated broadcast.
     */
    private void promptDeleteGoal(int goalId) {
        if (deleteGoalTaskExecutor == null) {
            deleteGoalTaskExecutor = new DeleteGoalTaskExecutor(this);
        }
        deleteGoalTaskExecutor.promptDeleteStop(goalId);
    }

    /**
     * Reads the goal id from the broadcast. A missing id, which reads as 0, or a negative id
     * returns without any message, while a missing goal or profile shows a toast. Only weight gain
     * and weight loss goals produce text, in the form initial -> current in N day.
     */
    private void publishGoalHistoryToFacebook(Intent intent) {
        // check if intent has the required cached data
        int goalId = intent.getIntExtra(MainApplication.getAppPackageName()
                + MainApplication.BROADCAST_REQUEST_SHARE_GOAL_HISTORY_EXTRA_GOAL_ID, 0);

        if (goalId <= 0) return;

        // fetch for the goal from the database
        Goal srcGoal = GoalDao.getInstance().getById(goalId);
        if (srcGoal == null) {
            Toast.makeText(this, "Bad Goal ID", Toast.LENGTH_SHORT).show();
            return;
        }

        // check if the profile does exist
        if (srcGoal.getUserProfile() == null) {
            Toast.makeText(this, "Missing User Profile", Toast.LENGTH_SHORT).show();
            return;
        }

        // obtain the latest version of user profile
        UserProfile userProfile = srcGoal.getUserProfile();
        // Reloaded from the database so the name used below is current.
        UserProfileDao.getInstance().refresh(userProfile);

        String goalDescription = null;

        GoalType goalType = srcGoal.getGoalType();
        if (goalType != null) {
            switch (goalType) {
                case WEIGHT_GAIN:
                case WEIGHT_LOSS:
                    // These defaults of 0 remain when a measure set, a stored value or either date
                    // is missing, and then appear in the shared text.
                    float initialValue = 0.0f;
                    float currentValue = 0.0f;
                    long daysPassed = 0;
                    AbstractMeasurementInterpreter interpreter = MeasurementType.makeMeasurementInterpreter(MeasurementType.WEIGHT);
                    MeasurementUnit preferredUnit = AuthenticatedUser.getInstance().getPreferredMetricUnit(MeasurementType.WEIGHT);
                    AbstractMetricFormatter formatter = MeasurementUnit.makeMetricFormatter(preferredUnit);

                    if (srcGoal.getInitialMeasureSet() != null) {
                        GoalMeasureSet measureSet = srcGoal.getInitialMeasureSet();
                        // The value is looked up by measure set id and the preferred unit's
                        // ordinal, so the number is in the unit the formatter shows; reordering
                        // MeasurementUnit constants would change which stored value is read.
                        GoalMeasureValue measureValue = GoalMeasureValueDao.getInstance().getByGoalMeasureSetIdAndMeasureUnitId(
                                measureSet.getId(), preferredUnit.ordinal());
                        if (measureValue != null) {
                            initialValue = measureValue.getValue();
                        }
                    }
                    if (srcGoal.getCurrentMeasureSet() != null) {
                        GoalMeasureSet measureSet = srcGoal.getCurrentMeasureSet();
                        GoalMeasureValue measureValue = GoalMeasureValueDao.getInstance().getByGoalMeasureSetIdAndMeasureUnitId(
                                measureSet.getId(), preferredUnit.ordinal());
                        if (measureValue != null) {
                            currentValue = measureValue.getValue();
                        }
                    }

                    if (srcGoal.getClosedAt() != null && srcGoal.getStartedAt() != null) {
                        long timeDifference = srcGoal.getClosedAt().getTime() - srcGoal.getStartedAt().getTime();
                        // Integer division truncates to whole days: 36 hours is 129,600,000 ms,
                        // divided by 86,400,000 gives 1.
                        daysPassed = (timeDifference / (1000 * 60 * 60 * 24));
                    }

                    // Each value goes through the interpreter's raw format string and then the
                    // unit formatter.
                    goalDescription = formatter.format(getString(interpreter.getRawMetricValueFormatStringResId(), initialValue)).toString();
                    goalDescription += " -> ";
                    goalDescription += formatter.format(getString(interpreter.getRawMetricValueFormatStringResId(), currentValue));
                    goalDescription += String.format(" in %d day", daysPassed);
                    break;
                // Other goal types leave the description null, so nothing is shared.
                default:
                    break;
            }
        }

        // First name is preferred, then last name; with neither, the text starts with ": ".
        String userName = "";
        if (!TextUtils.isEmpty(userProfile.getFirstName())) {
            userName = userProfile.getFirstName();
        } else if (!TextUtils.isEmpty(userProfile.getLastName())) {
            userName = userProfile.getLastName();
        }

        // Goal types without a description have nothing to post.
        if (goalDescription != null) {
            FacebookSharing.share(this, userName + ": " + goalDescription);
        }
    }

    /**
     * Rows are GoalHistoryRow views built in getView rather than inflated from the layout passed
     * to super.
     */
    private class GoalHistoryArrayAdapter extends ArrayAdapter<Goal> {

        public GoalHistoryArrayAdapter(Context context) {
            super(context, R.layout.row_goal_history);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GoalHistoryRow view;
            // A recycled view is reused and cast, which relies on every row in this list coming
            // from this method.
            if (convertView == null) {
                view = new GoalHistoryRow(getContext());
            } else {
                view = (GoalHistoryRow) convertView;
            }

            final Goal item = getItem(position);
            view.fillData(item);
            // The listener is replaced on every bind, so a recycled row's delete button targets
            // the goal it now shows, not the one it showed before.
            view.findViewById(R.id.deleteButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    promptDeleteGoal(item.getId());
                }
            });
            return view;
        }
    }
}
