/*
 * Takes readings from a HealthThermometer through the thermometer measurement screen. The device
 * advertises, the screen connects and subscribes, and each sent temperature is shown, converted,
 * saved and then offered as the last record on the main screen. Every send is followed by settle()
 * before the screen is checked.
 */
package hk.com.cynerex.android.projects.andesfit.measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import devices.HealthThermometer;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.thermometer.ThermometerMeasurementActivity;
import hk.com.cynerex.android.projects.andesfit.view.ReadingMeter;

public class ThermometerMeasurementTest extends MeasurementTestCase {

    @Test
    public void takeTheTemperatureAndSave() {
        // This name comes back as deviceName in the saved record.
        HealthThermometer thermometer = new HealthThermometer("Tem BH");
        thermometer.advertise();
        ThermometerMeasurementActivity screen = startMeasuring(R.id.navigatorThermometerView,
                ThermometerMeasurementActivity.class);
        assertShows(screen, "Take a temperature reading with the thermometer.");

        assertTrue(thermometer.sendTemperature(36.8));
        settle();
        assertShows(screen, "Body temperature mode | 36.8 | °C");
        ReadingMeter meter = screen.findViewById(R.id.readingMeter);
        assertEquals(View.VISIBLE, meter.getVisibility());
        assertTrue(meter.hasMeterParam());
        click(screen, R.id.toggleMeasureUnitButton);
        // 36.8 °C × 9/5 + 32 = 98.24 °F, which is shown rounded to one decimal.
        assertShows(screen, "Body temperature mode | 98.2 | °F");

        // The saved record keeps both units, whichever one is on screen, and does not round them:
        // it holds 98.24, not the 98.2 that is displayed.
        JsonObject saved = save(screen);
        assertEquals("TEMPERATURE", saved.get("type").getAsString());
        assertEquals("Tem BH", saved.get("deviceName").getAsString());
        assertEquals(36.8, value(saved, "TEMPERATURE_BODY", "DEGREE_CELSIUS"), 0.001);
        assertEquals(98.24, value(saved, "TEMPERATURE_BODY", "DEGREE_FAHRENHEIT"), 0.001);
        assertShows(backToMain(), "Last Record | 36.8");
    }

    /** A refused descriptor write drops the link; the screen scans, connects and subscribes again. */
    @Test
    public void failedDescriptorWriteIsRetriedOverANewConnection() {
        HealthThermometer thermometer = new HealthThermometer("TEMP");
        thermometer.refuseDescriptorWritesUntilDisconnected();
        thermometer.advertise();
        // Unlike the first test, this starts the screen straight from an intent and not through
        // the main screen's navigator.
        ThermometerMeasurementActivity screen = start(ThermometerMeasurementActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ThermometerMeasurementActivity.class));

        // This holds only after the second connection, because the device refuses every descriptor
        // write on the first one.
        assertTrue(thermometer.isSubscribed(HealthThermometer.MEASUREMENT));
        assertTrue(thermometer.sendTemperature(37.1));
        settle();
        assertShows(screen, "Body temperature mode | 37.1 | °C");
    }
}
