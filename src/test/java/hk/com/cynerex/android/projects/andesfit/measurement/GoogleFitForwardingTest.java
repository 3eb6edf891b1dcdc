/*
 * Checks that a saved scale measurement is forwarded to Google Fit while the profile has it
 * connected, and not once it is turned off. Connecting goes through the info and support page's
 * Google Fit row, which opens a connect screen that finishes with RESULT_OK and marks the profile
 * as enabled. Each save with Fit on adds a weight and a body fat data set to HistoryApi's static
 * list of inserted sets, so the test clears that list first and counts it after each save.
 */
package hk.com.cynerex.android.projects.andesfit.measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.android.gms.fitness.HistoryApi;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import devices.BodyComposition;
import devices.CynerexScale;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.serviceConnection.ConnectGoogleFitActivity;
import hk.com.cynerex.android.projects.andesfit.activity.weighingScale.WeighingScaleMeasurementActivity;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;

public class GoogleFitForwardingTest extends MeasurementTestCase {

    /**
     * Of these values only the first two reach Google Fit in this test, as weight 62.4 and body
     * fat 24.5.
     */
    private static final BodyComposition ADA = new BodyComposition(62.4, 24.5, 2.4, 41.3, 55.2, 1320, 6.0);

    @Test
    public void connectedGoogleFitReceivesTheSavedWeightUntilTurnedOff() {
        HistoryApi.getInsertedDataSets().clear();
        CynerexScale scale = new CynerexScale("SCALES");
        scale.advertise();
        click(openMain(), R.id.navigatorInfoAndSupportView);
        assertShows(main.get(), "Not connected");
        click(main.get(), R.id.googleFitSettingRow);
        ConnectGoogleFitActivity connect = follow(main.get(), ConnectGoogleFitActivity.class);
        // The connect screen finishes at once with RESULT_OK.
        assertTrue(connect.isFinishing());
        assertEquals(Activity.RESULT_OK, resultCode(connect));
        assertTrue(AuthenticatedUser.getInstance().isGoogleFitEnabledForProfile(profile.getId()));
        assertShows(backToMain(), "Connected");

        WeighingScaleMeasurementActivity screen = measure(scale);
        long measuredAt = System.currentTimeMillis();
        save(screen);
        // Weight comes first and body fat second.
        assertEquals(2, HistoryApi.getInsertedDataSets().size());
        DataSet weight = HistoryApi.getInsertedDataSets().get(0);
        assertEquals(DataType.TYPE_WEIGHT, weight.getDataType());
        assertEquals(62.4f, weight.getDataPoints().get(0).getValue(Field.FIELD_WEIGHT).asFloat(), 0.001f);
        // The weight's timestamp must fall within a minute of the save.
        assertTrue(Math.abs(weight.getDataPoints().get(0).getTimestamp(TimeUnit.MILLISECONDS) - measuredAt) < 60_000);
        DataSet fat = HistoryApi.getInsertedDataSets().get(1);
        assertEquals(DataType.TYPE_BODY_FAT_PERCENTAGE, fat.getDataType());
        assertEquals(24.5f, fat.getDataPoints().get(0).getValue(Field.FIELD_PERCENTAGE).asFloat(), 0.001f);

        backToMain();
        click(main.get(), R.id.navigatorInfoAndSupportView);
        click(main.get(), R.id.googleFitSettingRow);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertShows(main.get(), "Not connected");
        save(measure(scale));
        // The count is still 2, so the second save inserted nothing.
        assertEquals(2, HistoryApi.getInsertedDataSets().size());
    }

    /** The scale's screen from the main screen's menu, with the body composition read. */
    private WeighingScaleMeasurementActivity measure(CynerexScale scale) {
        WeighingScaleMeasurementActivity screen = startMeasuring(R.id.navigatorWeighingScaleView,
                WeighingScaleMeasurementActivity.class);
        assertTrue(scale.sendBodyComposition(ADA, false, 35));
        settle();
        return screen;
    }
}
