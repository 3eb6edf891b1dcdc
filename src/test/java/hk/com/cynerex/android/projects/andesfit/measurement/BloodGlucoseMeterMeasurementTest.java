/*
 * Drives the app's blood glucose screen against a simulated meter and checks what it shows and
 * what the server stores. The first test reaches the screen through the main screen's menu with
 * startMeasuring; the second starts the measurement screen straight from an Intent. Both end in
 * save, which returns the measure the server stored last, and value picks one subtype in one unit
 * out of it.
 */
package hk.com.cynerex.android.projects.andesfit.measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import devices.GlucoseMeter;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.bloodGlucoseMeter.BloodGlucoseMeterMeasurementActivity;

public class BloodGlucoseMeterMeasurementTest extends MeasurementTestCase {

    @Test
    public void readTheGlucoseAfterAMealAndSave() {
        GlucoseMeter meter = new GlucoseMeter("GLU");
        // The test never sends this reading afterwards, yet expects 126.0 on the screen, so the
        // held reading reaches the screen once it connects.
        meter.holdGlucoseReading(126);
        meter.advertise();
        // Taken before the screen starts, so the clock the screen sets on the meter can be checked
        // to within a minute of it.
        long before = System.currentTimeMillis();
        BloodGlucoseMeterMeasurementActivity screen = startMeasuring(R.id.navigatorBloodGlucoseMeterView,
                BloodGlucoseMeterMeasurementActivity.class);
        assertNotNull(meter.getClock());
        assertTrue(Math.abs(meter.getClock().getTime() - before) < 60_000);
        // The meter stays in mg/dL, so 126 is shown in mg/dL and the mmol/L value only appears in
        // the saved measure.
        assertFalse(meter.isUnitMmolPerL());
        assertTrue(meter.getHandshakeCount() > 0);
        assertShows(screen, "Glucose | 126.0 | mg/dL", "Glucose reading received. Tap Next to tell when it was taken.");

        // Next leads to the meal-timing step, where save stays disabled until a profile is picked.
        click(screen, R.id.createMeasureButton);
        assertShows(screen, "Glucose before meal | Glucose after meal | Save");
        assertFalse(screen.findViewById(R.id.createMeasureButton).isEnabled());
        ((ViewGroup) screen.findViewById(R.id.glucoseProfileToggleButton)).getChildAt(1).performClick();
        settle();

        JsonObject saved = save(screen);
        assertEquals("BLOOD_GLUCOSE_METER", saved.get("type").getAsString());
        assertEquals("GLU", saved.get("deviceName").getAsString());
        assertEquals(meter.getAddress(), saved.get("deviceAddress").getAsString());
        assertEquals(126, value(saved, "GLUCOSE", "MG_PER_DL"), 0.001);
        // 126 mg/dL divided by 18 gives the 7.0 mmol/L stored beside it.
        assertEquals(7.0, value(saved, "GLUCOSE", "MMOL_PER_L"), 0.001);
        assertEquals(2, value(saved, "GLUCOSE_PROFILE", "ENUM"), 0);
        assertShows(backToMain(), "Glucose after meal | 126.0");
    }

    /** An error frame and a frame with neither value are not kept; the cholesterol after them is. */
    @Test
    public void cholesterolAfterAnErrorAndAnEmptyReadingIsSaved() {
        GlucoseMeter meter = new GlucoseMeter("Cynerex GL");
        meter.advertise();
        // Started directly from an Intent, without going through the main screen's menu.
        BloodGlucoseMeterMeasurementActivity screen = start(BloodGlucoseMeterMeasurementActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BloodGlucoseMeterMeasurementActivity.class));

        // An error frame leaves both values at "--" and save disabled.
        assertTrue(meter.sendError("HI"));
        settle();
        assertShows(screen, "Glucose | --", "Cholesterol | --", "Insert a test strip into the meter and apply a blood sample.");
        assertFalse(screen.findViewById(R.id.createMeasureButton).isEnabled());
        // A frame with neither a glucose nor a cholesterol value changes nothing on the screen
        // either.
        assertTrue(meter.sendEmptyReading());
        settle();
        assertShows(screen, "Glucose | --", "Cholesterol | --", "Insert a test strip into the meter and apply a blood sample.");

        assertTrue(meter.sendCholesterol(193));
        settle();
        assertShows(screen, "Cholesterol | 193.0 | mg/dL", "Cholesterol reading received.");
        JsonObject saved = save(screen);
        // The server holds exactly one measure, so the error and empty frames were never saved.
        assertEquals(1, server.store.measures.size());
        assertEquals("Cynerex GL", saved.get("deviceName").getAsString());
        assertEquals(193, value(saved, "CHOLESTEROL", "MG_PER_DL"), 0.001);
        assertEquals(4.992, value(saved, "CHOLESTEROL", "MMOL_PER_L"), 0.001);
    }
}
