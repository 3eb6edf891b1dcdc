/*
 * Drives the start-up sync between locally stored readings and the fake server's store. Each test
 * seeds readings with localReading and serverReading, starts MainActivity and answers the sync
 * prompt. It then runs the sync that was started and checks the server store, MeasureDao and the
 * screen. Agreeing to the prompt uploads the offline reading as well as pulling the server's
 * readings. Declining still pulls remote changes, including deletions. An inactive local reading
 * without a remote id is dropped during the sync.
 */
package hk.com.cynerex.android.projects.andesfit.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.MainActivity;
import hk.com.cynerex.android.projects.andesfit.api.ApiHelper;
import hk.com.cynerex.android.projects.andesfit.api.request.MeasureDeleteRequest;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureDao;
import hk.com.cynerex.android.projects.andesfit.db.model.Measure;

public class MeasureSyncTest extends HistoryTestCase {

    /**
     * Reads the trimmed value text of the weight detail view, so it only works once the weighing
     * scale screen is shown.
     */
    private static String lastWeight(MainActivity main) {
        View weight = main.findViewById(R.id.bodyWeightDetailView);
        return ((TextView) weight.findViewById(R.id.measureValueView)).getText().toString().trim();
    }

    @Test
    public void agreedUploadSendsOfflineReadingsThenPullsTheDeltaAndRefreshesTheScreen() {
        // Dated one day before the server reading, so the server reading becomes the latest weight
        // after the sync.
        Measure offline = localReading("SCALE", daysAgo(1, 8), "WEIGHT:KG=72,POUND=158.73,STONE=11.34");
        int otherDevice = serverReading("SCALE", daysAgo(0, 8), "WEIGHT:KG=68.5,POUND=151.02,STONE=10.79");

        MainActivity main = start(MainActivity.class, null);
        // With an unsynchronized local reading present, the first dialog after start is the
        // offline-sync prompt.
        assertEquals(main.getString(R.string.offlinemode_dialog_sync_offline_measure),
                shadowOfLatestAlert().getMessage().toString());
        openFromMenu(main, R.id.navigatorWeighingScaleView);
        // Before the sync only the local reading exists, so the scale screen shows 72.0.
        assertEquals("72.0", lastWeight(main));

        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        runStartedSync();
        // the server keeps the uploaded reading; the app holds it under the server's id
        assertEquals(2, server.store.measures.size());
        JsonObject uploaded = server.store.measures.get(otherDevice + 1); // the next id the server gave
        assertEquals("SCALE", uploaded.get("type").getAsString());
        // The first value of the first value set carries the kilogram figure; it is compared as a
        // float with a tolerance.
        assertEquals(72f, uploaded.getAsJsonArray("valueSets").get(0).getAsJsonObject().getAsJsonArray("values")
                .get(0).getAsJsonObject().get("value").getAsFloat(), 0.001f);
        assertNotNull(MeasureDao.getInstance().getByRemoteId(uploaded.get("measureId").getAsInt()));
        // After the upload nothing for the profile is left unsynchronized, and the other device's
        // reading is stored under its server id.
        assertFalse(MeasureDao.getInstance().hasUnsynchronizedMeasurements(profileId));
        assertNotNull(MeasureDao.getInstance().getByRemoteId(otherDevice));
        // The screen was refreshed by the sync: today's 68.5 reading replaces yesterday's 72.0 as
        // the latest.
        assertEquals("68.5", lastWeight(main));
    }

    @Test
    public void declinedUploadOnlyPullsTheDeltaWithItsDeletions() {
        // Both readings reach the app on the first start, so only the later remote delete can
        // remove one of them locally.
        int kept = serverReading("SCALE", daysAgo(2, 8), "WEIGHT:KG=70,POUND=154.32,STONE=11.02");
        int deletedElsewhere = serverReading("SCALE", daysAgo(1, 8), "WEIGHT:KG=69,POUND=152.12,STONE=10.87");
        openMain();
        // The first start stored the server reading locally under its remote id.
        assertNotNull(MeasureDao.getInstance().getByRemoteId(deletedElsewhere));

        // another device deletes a reading; this one saves one offline
        MeasureDeleteRequest request = new MeasureDeleteRequest(user.id, user.token, profileId);
        request.appendMeasureId(deletedElsewhere);
        assertFalse(ApiHelper.getInstance().measureDelete(request).hasError());
        Measure offline = localReading("SCALE", daysAgo(0, 8), "WEIGHT:KG=68,POUND=149.91,STONE=10.71");

        start(MainActivity.class, null);
        // Declining the prompt still starts a sync, but that sync only pulls changes.
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        runStartedSync();
        assertNull(MeasureDao.getInstance().getByRemoteId(deletedElsewhere));
        assertNotNull(MeasureDao.getInstance().getByRemoteId(kept));
        // Reloading the entity shows a remote id of 0, so the offline reading was never sent, and
        // the server still holds only the kept reading.
        MeasureDao.getInstance().refresh(offline);
        assertEquals(0, offline.getRemoteId());
        assertEquals(1, server.store.measures.size());
    }

    @Test
    public void aDeletedReadingThatNeverReachedTheServerIsDroppedWithoutStoppingTheSync() {
        // A reading marked inactive while it was only stored locally, as an offline delete leaves
        // it.
        Measure deleted = localReading("SCALE", daysAgo(1, 8), "WEIGHT:KG=72,POUND=158.73,STONE=11.34");
        deleted.setActive(false);
        MeasureDao.getInstance().save(deleted);
        int otherDevice = serverReading("SCALE", daysAgo(0, 8), "WEIGHT:KG=68.5,POUND=151.02,STONE=10.79");

        start(MainActivity.class, null);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        runStartedSync();
        // The sync drops the local row instead of sending a delete, still pulls the other device's
        // reading, and leaves the server with one measure.
        assertNull(MeasureDao.getInstance().getById(deleted.getId()));
        assertTrue(MeasureDao.getInstance().getByRemoteId(otherDevice).isActive());
        assertEquals(1, server.store.measures.size());
    }

    /**
     * Casts the latest dialog to AlertDialog to read its message; a ClassCastException is thrown
     * if the latest dialog is of another kind.
     */
    private static org.robolectric.shadows.ShadowAlertDialog shadowOfLatestAlert() {
        return org.robolectric.Shadows.shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog());
    }
}
