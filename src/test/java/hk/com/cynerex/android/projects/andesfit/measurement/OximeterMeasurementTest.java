/*
 * Exercises the oximeter screen against a simulated oximeter: connecting writes the stored alert
 * limits, readings are averaged per 30-second window, and a no-finger frame or switching the
 * device off ends the measurement. passSeconds moves the main looper's clock, so window boundaries
 * follow that clock rather than real time. The last test changes the low limit on the settings
 * screen and checks that the device receives it on the next connect.
 */
package hk.com.cynerex.android.projects.andesfit.measurement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;

import java.time.Duration;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import devices.Oximeter;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.oximeter.OximeterMeasurementActivity;
import hk.com.cynerex.android.projects.andesfit.activity.oximeter.OximeterSettingActivity;

public class OximeterMeasurementTest extends MeasurementTestCase {

    /**
     * The screen keeps the mean of each 30-second window (the first reading makes a window of its
     * own) and, once the finger is out, the mean of those means.
     */
    @Test
    public void measureTheBloodOxygenAndSave() {
        Oximeter oximeter = new Oximeter("OXI");
        oximeter.advertise();
        OximeterMeasurementActivity screen = startMeasuring(R.id.navigatorOximeterView,
                OximeterMeasurementActivity.class);
        // The limits written on connect; the second entry is the low oxygen saturation limit,
        // shown as 94 % on the settings screen.
        assertArrayEquals(new int[]{100, 94, 130, 50}, oximeter.getAlertLimits());

        // The first reading makes a window of its own: 96, 70, 2.0.
        assertTrue(oximeter.sendReading(96, 70, 2.0));
        settle();
        assertShows(screen, "Measuring…", "Oxygen Saturation | 96 %");
        // These two share the second window, as no time passes between them: means 99, 74 and 3.5.
        assertTrue(oximeter.sendReading(98, 72, 3.0));
        assertTrue(oximeter.sendReading(100, 76, 4.0));
        // Moving the clock on 30 seconds closes the second window, so the next reading opens a
        // third.
        passSeconds(30);
        // The third window holds only 97, 78, 2.5.
        assertTrue(oximeter.sendReading(97, 78, 2.5));
        settle();
        // Save stays disabled while the finger is still in.
        assertFalse(screen.findViewById(R.id.createMeasureButton).isEnabled());

        assertTrue(oximeter.sendNoFinger());
        settle();
        // (96 + 99 + 97) / 3, (70 + 74 + 78) / 3, (2.0 + 3.5 + 2.5) / 3
        assertShows(screen, "Measurement evaluated", "Oxygen Saturation | 97 % | Pulse Rate | 74 bpm"
                + " | Perfusion Index | 2.7 %");

        JsonObject saved = save(screen);
        assertEquals("OXIMETER", saved.get("type").getAsString());
        assertEquals("OXI", saved.get("deviceName").getAsString());
        // The mean of means is kept unrounded, (96 + 99 + 97) / 3 = 97.333; the screen shows 97.
        assertEquals(97.333, value(saved, "SPO2", "PERCENTAGE"), 0.001);
        assertEquals(74, value(saved, "PULSE", "PER_MINUTE"), 0.001);
        // (2.0 + 3.5 + 2.5) / 3 = 2.667, shown on the screen as 2.7.
        assertEquals(2.667, value(saved, "PI", "PERCENTAGE"), 0.001);
        assertShows(backToMain(), "Last Record | 97");
    }

    @Test
    public void switchingTheOximeterOffAfterTheFirstCycleCompletesTheMeasurement() {
        Oximeter oximeter = new Oximeter("My Oximeter");
        oximeter.advertise();
        OximeterMeasurementActivity screen = start(OximeterMeasurementActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OximeterMeasurementActivity.class));
        // First window: 95, 66, 1.5.
        assertTrue(oximeter.sendReading(95, 66, 1.5));
        settle();
        passSeconds(30);
        // Thirty seconds later, a second window: 97, 68, 2.5.
        assertTrue(oximeter.sendReading(97, 68, 2.5));
        // Here switching off, not a no-finger frame, ends the measurement.
        oximeter.switchOff();
        settle();
        // (95 + 97) / 2 = 96, (66 + 68) / 2 = 67 and (1.5 + 2.5) / 2 = 2.0.
        assertShows(screen, "Measurement evaluated", "Oxygen Saturation | 96 % | Pulse Rate | 67 bpm"
                + " | Perfusion Index | 2.0 %");
        assertTrue(screen.findViewById(R.id.createMeasureButton).isEnabled());

        // the unsaved reading is not dropped without asking
        screen.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void backLeavesWithoutAskingWhileNoReadingIsTaken() {
        new Oximeter("OXI").advertise();
        OximeterMeasurementActivity screen = start(OximeterMeasurementActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OximeterMeasurementActivity.class));
        // With no reading taken, back finishes the screen with no dialog.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void alertLimitsSetInTheDeviceSettingsAreWrittenOnTheNextConnect() {
        Oximeter oximeter = new Oximeter("Medical");
        oximeter.advertise();
        click(openDeviceScreen(R.id.navigatorOximeterView), R.id.deviceSettingButton);
        OximeterSettingActivity settings = follow(main.get(), OximeterSettingActivity.class);
        // The low limit starts at its default of 94 %.
        assertShows(settings, "94 %");

        click(settings, R.id.oxygenSaturationLevelAlertLowLimitSettingRow);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The wheels list the digits from 9 down to 0: 9 and 0 make 90.
        ((WheelView) picker.findViewById(R.id.digit1WheelView)).setCurrentItem(0);
        ((WheelView) picker.findViewById(R.id.digit0WheelView)).setCurrentItem(9);
        // Confirming the picker puts 90 in the row but does not store it until the settings are
        // saved.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertShows(settings, "90 %");
        // Saving asks for confirmation; the positive button stores the limits and closes the
        // settings screen.
        click(settings, R.id.saveButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(settings.isFinishing());

        // A new measurement screen connects again, and that connect writes the limits.
        click(main.get(), R.id.startMeasureButton);
        follow(main.get(), OximeterMeasurementActivity.class);
        // Only the second limit has changed, from 94 to 90.
        assertArrayEquals(new int[]{100, 90, 130, 50}, oximeter.getAlertLimits());
    }

    /**
     * Runs the main looper's tasks due within the given span of its clock, so the screen's
     * 30-second windows pass without real waiting.
     */
    private void passSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
