/*
 * Drives the goal history screen against ApiServer. Each test registers and signs in a user and
 * adds a profile with one old weight. It creates goals through ApiHelper, back-dates them in the
 * server store, and opens the history from the main screen's sliding menu. Tests cover paging by
 * scrolling to the list's end, a row's delete button with its confirmation dialog, and a row's
 * share button. settle() and runStartedServices(GoalLoaderService.class) follow each step, so
 * posted work and the loader service run before anything is asserted.
 */
package hk.com.cynerex.android.projects.andesfit.goal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import com.facebook.share.widget.ShareDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import hk.com.cynerex.android.projects.andesfit.AppTestCase;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.MainActivity;
import hk.com.cynerex.android.projects.andesfit.activity.goal.GoalHistoryListActivity;
import hk.com.cynerex.android.projects.andesfit.api.ApiHelper;
import hk.com.cynerex.android.projects.andesfit.api.request.GoalCreateRequest;
import hk.com.cynerex.android.projects.andesfit.db.dao.GoalDao;
import hk.com.cynerex.android.projects.andesfit.db.model.Goal;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;
import hk.com.cynerex.android.projects.andesfit.service.GoalLoaderService;
import server.ApiServer;
import server.Store;

public class GoalHistoryTest extends AppTestCase {

    /**
     * The long literal keeps products like 90 * DAY, about 7.8 billion ms, from overflowing int.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private Store.User user;
    private UserProfile profile;

    @Before
    public void signInWithAWeight() {
        user = registerUser("ann@example.com", "secret");
        signIn(user);
        profile = addDefaultProfile(user, "Ann", "Lee");
        // Older than every goal's start date, which lies at most 45 days back; the share test
        // quotes it as the starting weight.
        addWeight(profile, new Date(System.currentTimeMillis() - 90 * DAY), 70.5f);
    }

    @Test
    public void historyShowsEveryPastGoalPageAfterPage() throws Exception {
        addGoals(45);
        GoalHistoryListActivity history = openHistory();
        ListView list = history.findViewById(R.id.goalHistoryListView);
        ListAdapter rows = list.getAdapter();
        // The first screenful holds 40 of the 44 past goals.
        assertEquals(40, rows.getCount());

        // the list's end downloads the third page, and the next end finds no more
        for (int scroll = 0; scroll < 2; scroll++) {
            // Selecting the last row reaches the list's end, which starts GoalLoaderService;
            // running the service delivers the next page.
            list.setSelection(rows.getCount() - 1);
            settle();
            runStartedServices(GoalLoaderService.class);
        }
        assertEquals(44, rows.getCount());
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < rows.getCount(); i++) {
            ids.add(((Goal) rows.getItem(i)).getId());
        }
        // As many distinct ids as rows, so no goal was loaded twice across pages.
        assertEquals(44, ids.size());
        // Newest first: the first row's id is larger than the last row's.
        assertTrue(((Goal) rows.getItem(0)).getId() > ((Goal) rows.getItem(43)).getId());
    }

    @Test
    public void aRowsDeleteButtonDeletesItsGoal() throws Exception {
        addGoals(3);
        GoalHistoryListActivity history = openHistory();
        ListView list = history.findViewById(R.id.goalHistoryListView);
        int goalId = ((Goal) list.getAdapter().getItem(0)).getId();

        // The first visible row is adapter item 0, since the list has not scrolled.
        list.getChildAt(0).findViewById(R.id.deleteButton).performClick();
        settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(server.store.goals.containsKey(goalId));
        assertNull(GoalDao.getInstance().getById(goalId));
        assertEquals(history.getString(R.string.goal_delete_dialog_succeeded),
                org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Three goals give two past ones; one remains after the delete.
        assertEquals(1, list.getAdapter().getCount());

        // a goal removed while the screen is away is gone when it comes back
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(history);
        // Removed only from the local database while the screen is paused.
        GoalDao.getInstance().deleteById(((Goal) list.getAdapter().getItem(0)).getId());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(history);
        settle();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void aRowsShareButtonPostsItsGoalToFacebook() throws Exception {
        addGoals(2);
        addWeight(profile, new Date(System.currentTimeMillis() - DAY), 69f);
        GoalHistoryListActivity history = openHistory();
        ListView list = history.findViewById(R.id.goalHistoryListView);
        // getSharedContents is reached statically, so it is cleared first and the count below sees
        // only this share.
        ShareDialog.getSharedContents().clear();

        list.getChildAt(0).findViewById(R.id.shareButton).performClick();
        settle();
        assertEquals(1, ShareDialog.getSharedContents().size());
        // 70.5 kg is the weight from 90 days ago and 69.0 kg yesterday's; with two goals the first
        // row's goal started 2 days back, hence "2 day".
        assertEquals("Ann: 70.5 kg -> 69.0 kg in 2 day", ShareDialog.getSharedContents().get(0).getQuote());
    }

    /** Goals added one after another, a day apart: all but the last are past goals. */
    private void addGoals(int count) {
        for (int i = 0; i < count; i++) {
            GoalCreateRequest request = new GoalCreateRequest(user.id, user.token, profile.getId());
            GoalCreateRequest.ApiGoal goal = new GoalCreateRequest.ApiGoal("WEIGHT", "WEIGHT_LOSS",
                    new Date(System.currentTimeMillis() + 30 * DAY));
            goal.addValues(new GoalCreateRequest.ApiGoalValue("KG", 65f));
            request.setGoal(goal);
            int goalId = ApiHelper.getInstance().goalAdd(request).getGoalId();
            // Replaces the stored start date so goal i starts count - i days ago; with 3 goals
            // that is 3, 2 and 1 days back.
            server.store.goals.get(goalId).add("startDate",
                    ApiServer.gson().toJsonTree(new Date(System.currentTimeMillis() - (count - i) * DAY)));
        }
    }

    private GoalHistoryListActivity openHistory() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        click(main, R.id.toggleSlidingMenuButton);
        click(main, R.id.navigatorMyGoalView);
        // The goal screen's data arrives through the service, which runs only when asked, so it
        // runs before the next click.
        runStartedServices(GoalLoaderService.class);
        click(main, R.id.addonTextButton);
        GoalHistoryListActivity history = follow(main, GoalHistoryListActivity.class);
        runStartedServices(GoalLoaderService.class);
        return history;
    }
}
