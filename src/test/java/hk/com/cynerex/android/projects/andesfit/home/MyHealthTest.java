/*
 * Exercises the home screen in a single long scenario. It registers a user on the fake server and
 * adds a default profile, a weight from yesterday and a weight-loss goal. It checks the name,
 * weight, avatar, weight colour and hidden goal badge. After the goal page has loaded goals, home
 * shows the target, days left and badge. A new reading appears after the measure broadcast, and
 * each home button opens its fragment, with back returning home. GoalLoaderService is run by hand
 * wherever the screen depends on loaded goals.
 */
package hk.com.cynerex.android.projects.andesfit.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

import org.junit.Test;

import hk.com.cynerex.android.projects.andesfit.AppTestCase;
import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.MainActivity;
import hk.com.cynerex.android.projects.andesfit.api.ApiHelper;
import hk.com.cynerex.android.projects.andesfit.api.request.GoalCreateRequest;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;
import hk.com.cynerex.android.projects.andesfit.fragment.MyHealthFragment;
import hk.com.cynerex.android.projects.andesfit.fragment.bloodPressureMeter.BloodPressureMeterMainFragment;
import hk.com.cynerex.android.projects.andesfit.fragment.goal.GoalPagerFragment;
import hk.com.cynerex.android.projects.andesfit.measure.type.BodyWeight;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.service.GoalLoaderService;
import server.Store;

public class MyHealthTest extends AppTestCase {

    /**
     * Milliseconds in one day.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Test
    public void homeShowsTheProfileItsWeightAndGoalAndOpensEachScreen() throws Exception {
        Store.User user = registerUser("ann@example.com", "secret");
        signIn(user);
        UserProfile profile = addDefaultProfile(user, "Ann", "Lee");
        addWeight(profile, new Date(System.currentTimeMillis() - DAY), 70.5f);
        GoalCreateRequest request = new GoalCreateRequest(user.id, user.token, profile.getId());
        GoalCreateRequest.ApiGoal goal = new GoalCreateRequest.ApiGoal("WEIGHT", "WEIGHT_LOSS",
                new Date(System.currentTimeMillis() + 10 * DAY - 3600000L));
        goal.addValues(new GoalCreateRequest.ApiGoalValue("KG", 65f));
        request.setGoal(goal);
        ApiHelper.getInstance().goalAdd(request);

        MainActivity main = start(MainActivity.class, null);
        runStartedServices(GoalLoaderService.class);
        String home = screenText(main);
        assertTrue(home, home.contains("Ann Lee") && home.contains("70.5 kg"));
        // The avatar is the large male placeholder, identified by the resource the drawable was
        // created from.
        assertEquals(R.drawable.user_management_profile_avator_placeholder_male_large, shadowOf(
                ((ImageView) main.findViewById(R.id.avatorImageView)).getDrawable()).getCreatedFromResId());
        TextView weight = main.findViewById(R.id.goalCurrentValueView);
        // The expected colour comes from BodyWeight's own rule for the profile's age, kilograms
        // and 70.5, not from a fixed colour.
        int colorId = new BodyWeight().getMeasureValueColorResourceId(profile.getAge(), true, MeasurementUnit.KG, 70.5f);
        assertEquals(main.getResources().getColor(colorId), weight.getCurrentTextColor());
        // The badge stays hidden until the goal page has loaded the goal.
        assertEquals(View.GONE, main.findViewById(R.id.goalNotificationCountButton).getVisibility());

        // The goal page loads the current goal; home then shows its target, days left and badge.
        click(main, R.id.goalButton);
        assertTrue(shown(main) instanceof GoalPagerFragment);
        runStartedServices(GoalLoaderService.class);
        main.onBackPressed();
        settle();
        // Returning home starts the goal loader again, and it must run before home shows the
        // target and badge.
        runStartedServices(GoalLoaderService.class);
        home = screenText(main);
        assertTrue(home, home.contains("65.0 kg") && home.contains("10 days left"));
        // The badge counts the one goal created above.
        assertEquals("1", ((TextView) main.findViewById(R.id.goalNotificationCountButton)).getText().toString());

        // A new reading is shown once the measure broadcast arrives.
        addWeight(profile, new Date(), 69.0f);
        // The 69.0 kg reading dated now is the newest, but home shows it only after the broadcast.
        MainApplication.broadcastMeasureUpdated();
        settle();
        assertTrue(screenText(main).contains("69.0 kg"));

        click(main, R.id.recentBloodPressureMeterMeasureHistoryRow);
        assertTrue(shown(main) instanceof BloodPressureMeterMainFragment);
        main.onBackPressed();
        settle();
        click(main, R.id.historyButton);
        // The fragment is checked by simple name because its class is not imported here.
        assertEquals("HistoryListFragment", shown(main).getClass().getSimpleName());
        main.onBackPressed();
        settle();
        click(main, R.id.reportButton);
        assertEquals("MyReportFragment", shown(main).getClass().getSimpleName());
        main.onBackPressed();
        settle();
        assertTrue(shown(main) instanceof MyHealthFragment);
    }

    /**
     * Returns the fragment currently placed in the container of MainActivity.
     */
    private static androidx.fragment.app.Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
