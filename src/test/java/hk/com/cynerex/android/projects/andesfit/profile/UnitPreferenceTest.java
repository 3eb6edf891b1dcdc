/*
 * Checks the unit preference screen from end to end. The user opens it from the info menu, picks
 * one button in each of four toggle groups and saves. Reopening must then show the same buttons
 * selected, the session must report the matching units, and the profile editor must show the
 * height in the chosen length unit. The server profile and the signed-in start come from the
 * ProfileTestCase helpers.
 */
package hk.com.cynerex.android.projects.andesfit.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.ViewGroup;

import org.junit.Test;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.MainActivity;
import hk.com.cynerex.android.projects.andesfit.activity.profile.EditUserProfileActivity;
import hk.com.cynerex.android.projects.andesfit.activity.profile.MetricUnitPreferenceActivity;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import server.Store;

public class UnitPreferenceTest extends ProfileTestCase {

    /**
     * Called twice, the second time after the first screen has finished, so the second screen must
     * build its selections from what was saved.
     */
    private MetricUnitPreferenceActivity openUnits(MainActivity main) {
        click(main, R.id.navigatorInfoAndSupportView);
        click(main, R.id.metricUnitSettingRow);
        return follow(main, MetricUnitPreferenceActivity.class);
    }

    /**
     * Each toggle group is a ViewGroup whose children are the unit buttons, so the index picks a
     * child in layout order. tap settles after the click.
     */
    private void choose(Activity activity, int toggleId, int index) {
        tap(((ViewGroup) activity.findViewById(toggleId)).getChildAt(index));
    }

    /**
     * The selected state of a child is how the screen marks the chosen unit.
     */
    private static boolean chosen(Activity activity, int toggleId, int index) {
        return ((ViewGroup) activity.findViewById(toggleId)).getChildAt(index).isSelected();
    }

    @Test
    public void preferredUnitsAreSavedAndUsedForTheValuesShown() {
        Store.User user = registerUser("kim@example.com", "secret1");
        addServerProfile(user, "Kim", null);
        signIn(user);
        MainActivity main = enterApp();

        MetricUnitPreferenceActivity units = openUnits(main);
        // Going by the assertions below, these picks are weight 2 for stone, temperature 0 for
        // Fahrenheit, length 1 for inch and blood substance 1 for mmol/L.
        choose(units, R.id.weightUnitToggleButton, 2);
        choose(units, R.id.temperatureUnitToggleButton, 0);
        choose(units, R.id.lengthUnitToggleButton, 1);
        choose(units, R.id.bloodSubstanceUnitToggleButton, 1);
        // Saving shows a success dialog, and the screen finishes only once that dialog is
        // confirmed.
        click(units, R.id.addonTextButton);
        assertEquals(string(R.string.metric_unit_preference_save_succeeded), dialogMessage());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(units.isFinishing());

        units = openUnits(main);
        assertTrue(chosen(units, R.id.weightUnitToggleButton, 2));
        assertTrue(chosen(units, R.id.temperatureUnitToggleButton, 0));
        assertTrue(chosen(units, R.id.lengthUnitToggleButton, 1));
        assertTrue(chosen(units, R.id.bloodSubstanceUnitToggleButton, 1));
        AuthenticatedUser session = AuthenticatedUser.getInstance();
        assertEquals(MeasurementUnit.STONE, session.getPreferredMetricUnit(MeasurementType.WEIGHT));
        assertEquals(MeasurementUnit.DEGREE_FAHRENHEIT, session.getPreferredMetricUnit(MeasurementType.TEMPERATURE));
        // The length toggle governs MEASURE_TAPE and the blood substance toggle governs GLUCOSE.
        assertEquals(MeasurementUnit.INCH, session.getPreferredMetricUnit(MeasurementType.MEASURE_TAPE));
        assertEquals(MeasurementUnit.MMOL_PER_L, session.getPreferredMetricUnit(MeasurementType.GLUCOSE));

        click(main, R.id.navigatorMyHealthView);
        click(main, R.id.editAvatorLayout);
        EditUserProfileActivity edit = follow(main, EditUserProfileActivity.class);
        // The server profile's height of 175.0 shows in inches: 175 / 2.54 = 68.897..., which
        // prints as 68.90 with two decimals. The screen text is the assertion message, so a
        // failure shows what was on screen.
        assertTrue(screenText(edit), screenText(edit).contains("68.90 in"));
    }
}
