/*
 * Drives the weight-goal screens end to end under Robolectric against the test server's store.
 * Each test signs in with a default profile, seeds weight readings, and works the goal creation
 * screen through its number picker, date picker and dialogs. It then checks both the JSON goal the
 * server received and what the goal page shows. The started GoalLoaderService is run explicitly,
 * in openGoalPage and after creation, before the goal page is checked.
 */
package hk.com.cynerex.android.projects.andesfit.goal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;

import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import hk.com.cynerex.android.projects.andesfit.AppTestCase;
import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.MainActivity;
import hk.com.cynerex.android.projects.andesfit.activity.goal.WeighingScaleGoalCreationActivity;
import hk.com.cynerex.android.projects.andesfit.activity.manualMeasurement.ManualMeasurementActivity;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.service.GoalLoaderService;
import server.Store;

public class WeightGoalTest extends AppTestCase {

    /**
     * Default profile of the signed-in user, set before each test; weight readings are added to
     * it.
     */
    private UserProfile profile;

    @Before
    public void signIn() {
        Store.User user = registerUser("ann@example.com", "secret");
        signIn(user);
        profile = addDefaultProfile(user, "Ann", "Lee");
    }

    @Test
    public void createsAGoalFromTheLastWeightShowsItsProgressAndStopsIt() throws Exception {
        // One reading an hour in the past, so 70.5 is the last weight and the start the creation
        // screen offers.
        addWeight(profile, new Date(System.currentTimeMillis() - 3600000L), 70.5f);
        MainActivity main = openGoalPage();
        // With no goal yet, the page shows its instructions.
        assertEquals(View.VISIBLE, main.findViewById(R.id.goalInstructionView).getVisibility());

        click(main, R.id.manageGoalButton);
        WeighingScaleGoalCreationActivity creation = follow(main, WeighingScaleGoalCreationActivity.class);
        // The creation screen starts from the last reading.
        assertTrue(screenText(creation).contains("70.5"));
        click(creation, R.id.goalValueSettingView);
        // 65.0 kg is 5.5 kg under the 70.5 start, so the goal is a loss.
        pickNumber("065.0");
        click(creation, R.id.goalEndedAtSettingView);
        // End date 30 days from today, set on the picker and then confirmed.
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_MONTH, 30);
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
        press(datePicker, DialogInterface.BUTTON_POSITIVE);
        // Submits the goal, which the server's store then holds.
        click(creation, R.id.manageGoalButton);

        // The store should hold only this goal, so its first value is the one sent.
        JsonObject sent = server.store.goals.values().iterator().next();
        assertEquals("WEIGHT_LOSS", sent.get("type").getAsString());
        assertEquals("WEIGHT", sent.get("target").getAsString());
        // The target goes as a single KG value, serialised exactly as shown.
        assertEquals("{\"unit\":\"KG\",\"value\":65.0}", sent.getAsJsonObject("goalValue").getAsJsonArray("values").get(0).toString());
        // Dismisses the confirmation; the creation screen is finishing after it.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(creation.isFinishing());

        // The goal loader brings the server's goal back to the goal page.
        runStartedServices(GoalLoaderService.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.goalStatusCoverImageView).getVisibility());
        click(main, R.id.goalStatusCoverImageView);
        String page = screenText(main);
        // 5.5 kg matches the 70.5 start minus the 65.0 target.
        assertTrue(page, page.contains("Weight loss") && page.contains("5.5 kg") && page.contains("70.5 kg")
                && page.contains("65.0 kg") && page.contains("Current Weight") && page.contains("Stop Goal"));

        // With a goal running, the same button stops it; accepting the first dialog sends the
        // close.
        click(main, R.id.manageGoalButton);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // sent is the object fetched before the stop, so this passes only if the store updates
        // that object in place.
        assertTrue(sent.has("closeDate"));
        // A second dialog follows the stop; after it the page shows the ended goal with its final
        // weight, a create button again and the rating layout.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        page = screenText(main);
        assertTrue(page, page.contains("Final Weight") && page.contains("Create Goal"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.goalRatingLayout).getVisibility());
    }

    @Test
    public void withoutAReadingCreationOffersAManualMeasurement() {
        // No reading is added, so goal creation is refused with the missing-measurement warning.
        MainActivity main = openGoalPage();
        click(main, R.id.manageGoalButton);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.goal_creation_error_missing_measurement),
                shadowOf(warning).getMessage().toString());
        // Accepting the warning opens a list of options; the first one is chosen.
        press(warning, DialogInterface.BUTTON_POSITIVE);
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.optionListView);
        options.performItemClick(options.getChildAt(0), 0, 0);
        settle();

        // The manual measurement screen is requested with the scale preselected and device
        // switching off.
        Intent manual = shadowOf(main).getNextStartedActivity();
        assertEquals(ManualMeasurementActivity.class.getName(), manual.getComponent().getClassName());
        // Extra keys carry the app's package name as their prefix.
        String prefix = MainApplication.getAppPackageName();
        assertEquals(MeasurementType.SCALE, manual.getSerializableExtra(prefix + ManualMeasurementActivity.EXTRA_SELECTED_MEASUREMENT_TYPE));
        // The default is true, so this passes only if the extra was set to false.
        assertFalse(manual.getBooleanExtra(prefix + ManualMeasurementActivity.EXTRA_ALLOW_SWITCH_DEVICE_TYPE, true));
    }

    @Test
    public void aTargetWithinOneKgOfTheLastWeightIsRefusedAndOneAboveIsAGain() {
        // The last weight, taken now.
        addWeight(profile, new Date(), 70.5f);
        // Opened directly, without going through the goal page.
        WeighingScaleGoalCreationActivity creation = start(WeighingScaleGoalCreationActivity.class, null);
        click(creation, R.id.goalValueSettingView);
        // 70.0 is below 70.5 but not by a full kilogram; the refusal names 69.5 kg, one kilogram
        // under the reading.
        pickNumber("070.0");
        assertEquals(creation.getString(R.string.goal_weight_loss_error_goal_value_too_high, "69.5 kg"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

        click(creation, R.id.goalValueSettingView);
        // 71.5, one kilogram above the reading, is accepted and saved as a gain.
        pickNumber("071.5");
        click(creation, R.id.manageGoalButton);
        JsonObject sent = server.store.goals.values().iterator().next();
        assertEquals("WEIGHT_GAIN", sent.get("type").getAsString());
        // Compared as floats with a small tolerance.
        assertEquals(71.5f, sent.getAsJsonObject("goalValue").getAsJsonArray("values").get(0)
                .getAsJsonObject().get("value").getAsFloat(), 0.001f);
    }

    /**
     * Starts MainActivity, opens the My Goal entry through the sliding menu, and runs the goal
     * loader it started. The checked exception becomes an AssertionError, so tests without a
     * throws clause can call it.
     */
    private MainActivity openGoalPage() {
        MainActivity main = start(MainActivity.class, null);
        click(main, R.id.toggleSlidingMenuButton);
        click(main, R.id.navigatorMyGoalView);
        try {
            runStartedServices(GoalLoaderService.class);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return main;
    }

    /**
     * Clicks the dialog button named by its DialogInterface constant, e.g. BUTTON_POSITIVE, then
     * settles before the caller checks the outcome.
     */
    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        settle();
    }
}
