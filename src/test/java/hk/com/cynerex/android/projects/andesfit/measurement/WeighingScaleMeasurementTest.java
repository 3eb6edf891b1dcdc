/*
 * Runs the weighing scale screen against three scales that each speak their own protocol. The
 * tests check that frames reach the screen, that units convert, and that a full reading saves with
 * every body composition value. Each test opens the screen from the main navigator and calls
 * settle() after every frame before checking it. The BMI is worked from the profile's 165 cm
 * height.
 */
package hk.com.cynerex.android.projects.andesfit.measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonObject;

import java.util.Arrays;

import org.junit.Test;

import devices.BodyComposition;
import devices.ChipseaScale;
import devices.CynerexScale;
import devices.SdicScale;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.weighingScale.WeighingScaleMeasurementActivity;

public class WeighingScaleMeasurementTest extends MeasurementTestCase {

    /**
     * Sent as a body composition frame in every test. The assertions read 62.4 as the weight, 24.5
     * as fat, 2.4 as bone, 41.3 as muscle, 55.2 as water and 1320 as BMR.
     */
    private static final BodyComposition ADA = new BodyComposition(62.4, 24.5, 2.4, 41.3, 55.2, 1320, 6.0);

    @Test
    public void weighOnTheCynerexScaleAndSave() {
        CynerexScale scale = new CynerexScale("Cynerex Scales");
        scale.advertise();
        WeighingScaleMeasurementActivity screen = startMeasuring(R.id.navigatorWeighingScaleView,
                WeighingScaleMeasurementActivity.class);
        // The subscription is already in place when the screen finishes starting, before any frame
        // is sent.
        assertTrue(scale.isSubscribed(CynerexScale.MEASUREMENT));

        assertTrue(scale.sendWeight(61.8, false));
        settle();
        assertShows(screen, "Measuring…", "Weight | 61.8 | kg");
        // A weight alone cannot be saved; the button stays disabled until the body composition
        // arrives.
        assertFalse(screen.findViewById(R.id.createMeasureButton).isEnabled());

        // The body composition frame carries no height: the BMI comes from the profile's 165 cm.
        assertTrue(scale.sendBodyComposition(ADA, false, 35));
        settle();
        // The BMI of 22.9 is 62.4 / 1.65² = 62.4 / 2.7225 ≈ 22.92, rounded for display.
        assertShows(screen, "Weight | 62.4 | kg | BMI | 22.9 | Body Fat | 24.5 % | Bone | 2.4 kg | Water | 55.2 %"
                + " | Muscle | 41.3 % | BMR | 1320.0 kcal/day");

        // The unit button cycles through kg, lb and st: 62.4 kg × 2.2046 ≈ 137.6 lb, and 62.4 /
        // 6.35 ≈ 9.8 st.
        click(screen, R.id.toggleMeasureUnitButton);
        assertShows(screen, "Weight | 137.6 | lb");
        click(screen, R.id.toggleMeasureUnitButton);
        assertShows(screen, "Weight | 9.8 | st");
        // The third press completes the cycle, so the reading sent again below is shown in kg.
        click(screen, R.id.toggleMeasureUnitButton);

        // Clearing blanks every value to "--". The same frame is then sent again so there is
        // something to save.
        click(screen, R.id.clearReadingButton);
        assertShows(screen, "Weight | --", "BMI | --");
        assertTrue(scale.sendBodyComposition(ADA, false, 35));
        settle();
        assertShows(screen, "Weight | 62.4 | kg");

        JsonObject saved = save(screen);
        assertEquals("SCALE", saved.get("type").getAsString());
        assertEquals("Cynerex Scales", saved.get("deviceName").getAsString());
        // The record also carries the address of the scale that sent the reading.
        assertEquals(scale.getAddress(), saved.get("deviceAddress").getAsString());
        assertEquals(62.4, value(saved, "WEIGHT", "KG"), 0.001);
        // The stored BMI is 22.92, not the 22.9 on screen.
        assertEquals(22.92, value(saved, "BMI", "KG_PER_M2"), 0.01);
        assertEquals(24.5, value(saved, "FAT", "PERCENTAGE"), 0.001);
        assertEquals(2.4, value(saved, "BONE", "KG"), 0.001);
        assertEquals(55.2, value(saved, "WATER", "PERCENTAGE"), 0.001);
        assertEquals(41.3, value(saved, "MUSCLE", "PERCENTAGE"), 0.001);
        assertEquals(1320, value(saved, "BMR", "CALORIES_PER_DAY"), 0.001);
        // Saving closes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, resultCode(screen));

        assertShows(backToMain(), "Last Record | 62.4");
    }

    /** The settled frame without body composition is only an intermediate reading: the app syncs again. */
    @Test
    public void chipseaScaleIsSyncedAgainUntilItsBodyCompositionArrives() {
        ChipseaScale scale = new ChipseaScale();
        scale.advertise();
        WeighingScaleMeasurementActivity screen = startMeasuring(R.id.navigatorWeighingScaleView,
                WeighingScaleMeasurementActivity.class);
        // During setup the screen has written the profile's 165 cm height to the scale.
        assertEquals(165, scale.getUserHeightCm());
        // The count is taken after setup, so only the sync commands sent in reply to the frames
        // below are measured.
        int syncCommands = scale.getSyncCommandCount();

        assertTrue(scale.sendLiveWeight(60.1));
        settle();
        assertShows(screen, "Measuring…", "Weight | 60.1 | kg");

        assertTrue(scale.sendSettledWeight(ADA));
        settle();
        // The settled frame carried no body composition, so more sync commands followed it. The
        // full reading that came back now fills the screen and enables saving.
        assertTrue(scale.getSyncCommandCount() > syncCommands);
        assertShows(screen, "Weight | 62.4 | kg | BMI | 22.9 | Body Fat | 24.5 % | Bone | 2.4 kg | Water | 55.2 %"
                + " | Muscle | 41.3 % | BMR | 1320.0 kcal/day");
        assertTrue(screen.findViewById(R.id.createMeasureButton).isEnabled());
    }

    @Test
    public void sdicScaleIsSetUpThroughItsDescriptorAndCommandChain() {
        SdicScale scale = new SdicScale();
        scale.advertise();
        WeighingScaleMeasurementActivity screen = startMeasuring(R.id.navigatorWeighingScaleView,
                WeighingScaleMeasurementActivity.class);
        assertTrue(scale.isSubscribed(SdicScale.RESULT));
        assertTrue(scale.isSubscribed(SdicScale.COMMAND));
        assertTrue(scale.isSubscribed(SdicScale.LIVE_WEIGHT));
        // Setup sends three commands in this order: sync the time, set the user info, then ask for
        // the result.
        assertEquals(Arrays.asList(SdicScale.SYNC_TIME, SdicScale.SET_USER_INFO, SdicScale.GET_RESULT),
                scale.getCommandCodes());
        assertEquals(165, scale.getUserHeightCm());

        assertTrue(scale.sendLiveWeight(61.2));
        settle();
        assertShows(screen, "Measuring…", "Weight | 61.2 | kg");

        // the scale drops out before its result and comes back: the chain runs again
        scale.switchOff();
        settle();
        scale.advertise();
        settle();
        // There are six codes because the three-command chain is sent once per connection, in the
        // same order each time.
        assertEquals(Arrays.asList(SdicScale.SYNC_TIME, SdicScale.SET_USER_INFO, SdicScale.GET_RESULT,
                SdicScale.SYNC_TIME, SdicScale.SET_USER_INFO, SdicScale.GET_RESULT), scale.getCommandCodes());

        assertTrue(scale.sendSettledWeight(ADA));
        settle();
        // The scale receives an acknowledgement once its result has been read.
        assertTrue(scale.getReadAcknowledgements() > 0);
        assertShows(screen, "Weight | 62.4 | kg | BMI | 22.9 | Body Fat | 24.5 % | Bone | 2.4 kg | Water | 55.2 %"
                + " | Muscle | 41.3 % | BMR | 1320.0 kcal/day");
        assertTrue(screen.findViewById(R.id.createMeasureButton).isEnabled());
    }
}
