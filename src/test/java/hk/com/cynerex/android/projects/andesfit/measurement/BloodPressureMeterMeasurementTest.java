/*
 * Exercises the blood pressure screen with two simulated meters. One reports cuff pressures while
 * inflating and then a final reading; the cuff pressure drives the progress ring, and the final
 * reading fills the ring and is what gets saved. The other meter is prepared with a whole
 * measurement and delivers it without any send call from the test.
 */
package hk.com.cynerex.android.projects.andesfit.measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import devices.ClinkBloodPressureMeter;
import devices.CynerexBloodPressureMeter;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.bloodPressureMeter.BloodPressureMeterMeasurementActivity;
import hk.com.cynerex.android.projects.andesfit.view.AnimatableCircularProgressBar;

public class BloodPressureMeterMeasurementTest extends MeasurementTestCase {

    @Test
    public void measureTheBloodPressureAndSave() {
        CynerexBloodPressureMeter meter = new CynerexBloodPressureMeter("BPM_01");
        meter.advertise();
        long before = System.currentTimeMillis();
        BloodPressureMeterMeasurementActivity screen = startMeasuring(R.id.navigatorBloodPressureMeterView,
                BloodPressureMeterMeasurementActivity.class);
        assertNotNull(meter.getClock());
        assertTrue(Math.abs(meter.getClock().getTime() - before) < 60_000);
        assertShows(screen, "Systolic | --", "Diastolic | --");
        assertFalse(screen.findViewById(R.id.createMeasureButton).isEnabled());

        AnimatableCircularProgressBar ring = screen.findViewById(R.id.readingProgressCircle);
        // Two cuff pressures are sent, but only the later one shows, as 150 of a 200 scale.
        assertTrue(meter.sendCuffPressure(80));
        assertTrue(meter.sendCuffPressure(150));
        settle();
        // 150 / 200 = 0.75: the ring shows the cuff pressure as a share of 200 mmHg.
        assertEquals(150f / 200f, ring.getProgress(), 0.001f);
        assertShows(screen, "Measuring…");

        assertTrue(meter.sendReading(128, 82, 71));
        settle();
        assertShows(screen, "Systolic | 128.0 | Diastolic | 82.0 | mmHg | Pulse Rate | 71.0 bpm");
        // The final reading fills the ring whatever the last cuff pressure was.
        assertEquals(1f, ring.getProgress(), 0.001f);

        JsonObject saved = save(screen);
        assertEquals("BLOOD_PRESSURE", saved.get("type").getAsString());
        assertEquals("BPM_01", saved.get("deviceName").getAsString());
        assertEquals(128, value(saved, "SYS", "MMHG"), 0.001);
        assertEquals(82, value(saved, "DIA", "MMHG"), 0.001);
        assertEquals(71, value(saved, "PULSE_BLOOD", "PER_MINUTE"), 0.001);
        // The main screen's last record shows the systolic value.
        assertShows(backToMain(), "Last Record | 128");
    }

    @Test
    public void clinkBloodMeterMeasuresOnTheStartCommand() {
        ClinkBloodPressureMeter meter = new ClinkBloodPressureMeter();
        // Cuff pressures 60, 170 and 140, then 118 / 76 with a pulse of 64.
        meter.prepareMeasurement(new int[]{60, 170, 140}, 118, 76, 64);
        meter.advertise();
        BloodPressureMeterMeasurementActivity screen = start(BloodPressureMeterMeasurementActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BloodPressureMeterMeasurementActivity.class));
        // The test sends nothing, so values shown right after the start prove that the screen's
        // start command set the prepared measurement going.
        assertShows(screen, "Systolic | 118.0 | Diastolic | 76.0 | mmHg | Pulse Rate | 64.0 bpm");
        assertTrue(screen.findViewById(R.id.createMeasureButton).isEnabled());
    }
}
