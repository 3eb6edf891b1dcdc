/*
 * Covers MainActivity's sliding menu. Before each test, a user with a default profile is signed in
 * and main is started fresh. Every menu item must show its fragment and close the menu, and back
 * must return to home. On home, the first back press only shows a toast and the second finishes
 * the activity. Goal and report are refused in offline mode. Opening the menu slides a swiped user
 * row back.
 */
package hk.com.cynerex.android.projects.andesfit.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import hk.com.cynerex.android.projects.andesfit.AppTestCase;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.MainActivity;
import hk.com.cynerex.android.projects.andesfit.fragment.MyHealthFragment;
import hk.com.cynerex.android.projects.andesfit.fragment.MyReportFragment;
import hk.com.cynerex.android.projects.andesfit.fragment.account.UserManagementFragment;
import hk.com.cynerex.android.projects.andesfit.fragment.bloodGlucoseMeter.BloodGlucoseMeterMainFragment;
import hk.com.cynerex.android.projects.andesfit.fragment.bloodPressureMeter.BloodPressureMeterMainFragment;
import hk.com.cynerex.android.projects.andesfit.fragment.goal.GoalPagerFragment;
import hk.com.cynerex.android.projects.andesfit.fragment.history.HistoryListFragment;
import hk.com.cynerex.android.projects.andesfit.fragment.oximeter.OximeterMainFragment;
import hk.com.cynerex.android.projects.andesfit.fragment.support.InfoAndSupportFragment;
import hk.com.cynerex.android.projects.andesfit.fragment.thermometer.ThermometerMainFragment;
import hk.com.cynerex.android.projects.andesfit.fragment.weighingScale.WeighingScaleMainFragment;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import server.Store;

public class SlidingMenuTest extends AppTestCase {

    /**
     * Recreated in signInAndStart before every test.
     */
    private MainActivity main;

    @Before
    public void signInAndStart() {
        Store.User user = registerUser("ann@example.com", "secret");
        signIn(user);
        addDefaultProfile(user, "Ann", "Lee");
        main = start(MainActivity.class, null);
    }

    @Test
    public void eachItemOpensItsScreenBackReturnsHomeAndTwiceOnHomeExits() {
        // Each entry pairs a menu item's view id with the fragment class it must put in the
        // container.
        Object[][] items = {
                {R.id.navigatorMyGoalView, GoalPagerFragment.class},
                {R.id.navigatorMyHistoryView, HistoryListFragment.class},
                {R.id.navigatorMyReportView, MyReportFragment.class},
                {R.id.navigatorWeighingScaleView, WeighingScaleMainFragment.class},
                {R.id.navigatorThermometerView, ThermometerMainFragment.class},
                {R.id.navigatorBloodPressureMeterView, BloodPressureMeterMainFragment.class},
                {R.id.navigatorBloodGlucoseMeterView, BloodGlucoseMeterMainFragment.class},
                {R.id.navigatorOximeterView, OximeterMainFragment.class},
                {R.id.navigatorUserManagementView, UserManagementFragment.class},
                {R.id.navigatorInfoAndSupportView, InfoAndSupportFragment.class},
        };
        for (Object[] item : items) {
            // The menu is opened each round because choosing an item closes it.
            click(main, R.id.toggleSlidingMenuButton);
            assertTrue(main.getSlidingMenu().isMenuShowing());
            // The id is stored as a boxed Integer in the Object array, so it is cast back.
            click(main, (Integer) item[0]);
            assertEquals(item[1], shown().getClass());
            assertFalse(main.getSlidingMenu().isMenuShowing());
            main.onBackPressed();
            settle();
            assertEquals(MyHealthFragment.class, shown().getClass());
        }

        // On home, the first back press only shows the exit toast and leaves the activity running.
        main.onBackPressed();
        assertEquals(main.getString(R.string.alert_tap_back_again_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void goalAndReportAreRefusedOffline() {
        AuthenticatedUser.getInstance().setOfflineMode(true);
        for (int item : new int[] {R.id.navigatorMyGoalView, R.id.navigatorMyReportView}) {
            click(main, R.id.toggleSlidingMenuButton);
            click(main, item);
            // Offline, home stays shown and an alert says the operation is not supported.
            assertEquals(MyHealthFragment.class, shown().getClass());
            assertEquals(main.getString(R.string.offlinemode_dialog_operation_not_supported),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
    }

    @Test
    public void openingTheMenuClosesAnOpenSwipeRow() {
        click(main, R.id.toggleSlidingMenuButton);
        click(main, R.id.navigatorUserManagementView);
        // The user management list's first row holds the default profile added in setup.
        ListView list = main.findViewById(R.id.userProfileListView);
        View front = list.getChildAt(0).findViewById(R.id.swipelist_frontview);
        swipeLeft(list, list.getChildAt(0));
        // A negative translation means the front view slid left.
        assertTrue(front.getTranslationX() < 0);

        click(main, R.id.toggleSlidingMenuButton);
        // Opening the menu returns the front view to its resting position.
        assertEquals(0f, front.getTranslationX(), 0f);
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Sends a left swipe to the list along the row's vertical middle: down 5px from the row's
     * right edge, a move to 40px from it, a move to x = 5, then up at x = 5. The events are 10 ms
     * apart, and settle lets the row finish moving.
     */
    private void swipeLeft(ListView list, View row) {
        long time = SystemClock.uptimeMillis();
        // row.getTop is relative to the list, so y is in list coordinates, which
        // dispatchTouchEvent on the list expects.
        float y = row.getTop() + row.getHeight() / 2f;
        float[] xs = {row.getWidth() - 5, row.getWidth() - 40, 5};
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, xs[0], y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, xs[1], y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, xs[2], y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_UP, xs[2], y, 0));
        settle();
    }
}
