/*
 * Follows one save from a thermometer screen through the server, the local database, the
 * synchronization service and the screens that show results. The first test saves online and
 * checks that the local copy carries the server's measure id and both temperature units, and that
 * the last service started is a delta synchronization for the profile. The second test saves with
 * no active network, expecting an error and nothing kept, then repeats the save in offline mode,
 * where the measure is kept only locally with remote id 0 and no service is started.
 */
package hk.com.cynerex.android.projects.andesfit.measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import devices.ClinkBloodThermometer;
import devices.HealthThermometer;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.MainActivity;
import hk.com.cynerex.android.projects.andesfit.activity.thermometer.ThermometerMeasurementActivity;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureDao;
import hk.com.cynerex.android.projects.andesfit.db.model.Measure;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureSet;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureValue;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.service.MeasureSynchronizationService;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;

/** The save that every measurement screen ends with (shown here with the ClinkBlood thermometer). */
public class SaveMeasurePipelineTest extends MeasurementTestCase {

    @Test
    public void savedMeasureIsKeptOnTheServerAndLocallyWithItsServerId() {
        // Built without a name, yet the saved measure's device name is "ClinkBlood".
        ClinkBloodThermometer thermometer = new ClinkBloodThermometer();
        thermometer.advertise();
        ThermometerMeasurementActivity screen = startMeasuring(R.id.navigatorThermometerView,
                ThermometerMeasurementActivity.class);
        // 37.2 °C shown in Fahrenheit by the thermometer: 98.9 °F, 37.2 °C on the screen.
        assertTrue(thermometer.sendTemperature(37.2, true));
        settle();
        // The screen shows Celsius although the thermometer reported in Fahrenheit.
        assertShows(screen, "Body temperature mode | 37.2 | °C");

        JsonObject saved = save(screen);
        assertEquals(profile.getId(), saved.get("profileId").getAsInt());
        assertEquals("ClinkBlood", saved.get("deviceName").getAsString());
        // The local row is found by the id the server assigned, so the local copy is written after
        // the server's answer.
        Measure local = MeasureDao.getInstance().getByRemoteId(saved.get("measureId").getAsInt());
        assertNotNull(local);
        assertEquals(profile.getId(), local.getProfile().getId());
        assertEquals(MeasurementType.TEMPERATURE, local.getMeasurementType());
        // Collects every value of every set by its unit, while checking that each set is body
        // temperature.
        Map<MeasurementUnit, Float> values = new HashMap<>();
        for (MeasureSet set : local.getMeasureSetCollection()) {
            assertEquals(MeasurementType.TEMPERATURE_BODY, set.getMeasurementSubType());
            for (MeasureValue value : set.getMeasureValueCollection()) {
                values.put(value.getMeasurementUnit(), value.getRawValue());
            }
        }
        // The Fahrenheit value is kept as the thermometer sent it.
        assertEquals(98.9f, values.get(MeasurementUnit.DEGREE_FAHRENHEIT), 0.001f);
        // Celsius is worked out from 98.9 °F: (98.9 − 32) × 5 / 9 = 37.17, not the 37.2 first
        // measured.
        assertEquals(37.17f, values.get(MeasurementUnit.DEGREE_CELSIUS), 0.01f);
        // The delta synchronization is started for the profile, to bring the server's copy back.
        Intent expected = MeasureSynchronizationService.makeIntentToLoadMeasureDeltaOnly(screen, user.id,
                profile.getId());
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        // Only the last started service is checked, as earlier steps may start others.
        Intent last = started.get(started.size() - 1);
        // filterEquals ignores extras, so they are compared key by key below.
        assertTrue(last.filterEquals(expected));
        for (String key : expected.getExtras().keySet()) {
            assertEquals(expected.getExtras().get(key), last.getExtras().get(key));
        }

        MainActivity main = backToMain();
        // Both the last record and My Health show the saved Celsius value, 37.2.
        assertShows(main, "Last Record | 37.2");
        click(main, R.id.navigatorMyHealthView);
        assertShows(main, "Body Temperature | 37.2 °C");
    }

    /**
     * Without a network the save fails with an error and keeps nothing; in offline mode the same
     * save is kept locally only, unsynchronized.
     */
    @Test
    public void withoutNetworkTheSaveFailsAndOfflineItIsKeptLocally() {
        HealthThermometer thermometer = new HealthThermometer("TEMP");
        thermometer.advertise();
        ThermometerMeasurementActivity screen = start(ThermometerMeasurementActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ThermometerMeasurementActivity.class));
        assertTrue(thermometer.sendTemperature(36.6));
        settle();
        ConnectivityManager connectivity = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the save report that there is no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        click(screen, R.id.createMeasureButton);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals("No network connection.", shadowOf(error).getMessage().toString());
        // The failed save leaves the button enabled, the screen open and the local database empty.
        assertTrue(screen.findViewById(R.id.createMeasureButton).isEnabled());
        assertFalse(screen.isFinishing());
        assertTrue(MeasureDao.getInstance().getAll().isEmpty());

        // Offline mode turns the same save into a local one.
        AuthenticatedUser.getInstance().setOfflineMode(true);
        // Counted first, so the check below shows that the offline save started no service.
        int startedServices = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().size();
        // save returns null because the server holds no measures.
        assertEquals(null, save(screen));
        List<Measure> unsynchronized = MeasureDao.getInstance().getUnsynchronizedActiveMeasurements(profile.getId(), 20);
        assertEquals(1, unsynchronized.size());
        // The remote id stays 0, as no server id was assigned.
        assertEquals(0, unsynchronized.get(0).getRemoteId());
        assertEquals(startedServices, shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().size());
    }
}
