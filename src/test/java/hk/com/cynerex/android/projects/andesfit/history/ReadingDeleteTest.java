/*
 * Covers deleting a reading from its detail screen, which is opened from the history list. Online,
 * cancelling keeps the reading, while confirming removes it from the server and the local database
 * and finishes the screen. Offline, the reading is only marked inactive and hidden from the list.
 * The next start-up sync that the user agrees to deletes it on the server and locally.
 */
package hk.com.cynerex.android.projects.andesfit.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.Test;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.MainActivity;
import hk.com.cynerex.android.projects.andesfit.activity.history.HistoryDetailActivity;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureDao;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;

public class ReadingDeleteTest extends HistoryTestCase {

    /**
     * Taps the front view of the first list row, which holds the newest reading, and returns the
     * detail activity started over main.
     */
    private HistoryDetailActivity openNewestReading(MainActivity main) {
        openFromMenu(main, R.id.navigatorMyHistoryView);
        ListView list = main.findViewById(R.id.measureListView);
        list.getChildAt(0).findViewById(R.id.swipelist_frontview).performClick();
        return openOver(main, HistoryDetailActivity.class);
    }

    @Test
    public void confirmedDeleteRemovesTheReadingOnTheServerAndFromTheList() {
        serverReading("BLOOD_PRESSURE", daysAgo(2, 7), "SYS:MMHG=118", "DIA:MMHG=76", "PULSE_BLOOD:PER_MINUTE=64");
        int newest = serverReading("BLOOD_PRESSURE", daysAgo(1, 7), "SYS:MMHG=121", "DIA:MMHG=79",
                "PULSE_BLOOD:PER_MINUTE=66");
        MainActivity main = openMain();
        HistoryDetailActivity detail = openNewestReading(main);
        // The detail shows 121, the newer reading's systolic value, confirming that the first row
        // was the newest.
        assertTrue(screenText(detail).contains("121"));

        detail.findViewById(R.id.deleteHistoryButton).performClick();
        // The negative button cancels, so the reading stays on the server.
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(server.store.measures.containsKey(newest));
        detail.findViewById(R.id.deleteHistoryButton).performClick();
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(server.store.measures.containsKey(newest));
        assertNull(MeasureDao.getInstance().getByRemoteId(newest));
        // A second positive press answers the dialog shown after a successful delete, which
        // finishes the detail screen.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(detail.isFinishing());

        backTo(main);
        ListView list = main.findViewById(R.id.measureListView);
        // Only the older reading is left, and its systolic value 118 is listed.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(screenText(main).contains("118"));
    }

    @Test
    public void offlineDeleteHidesTheReadingAndTheNextSyncDeletesItOnTheServer() {
        int reading = serverReading("BLOOD_PRESSURE", daysAgo(1, 7), "SYS:MMHG=121", "DIA:MMHG=79",
                "PULSE_BLOOD:PER_MINUTE=66");
        MainActivity main = openMain();
        // Offline mode is turned on after main has loaded the reading, so the reading is stored
        // locally with its remote id.
        AuthenticatedUser.getInstance().setOfflineMode(true);
        HistoryDetailActivity detail = openNewestReading(main);
        detail.findViewById(R.id.deleteHistoryButton).performClick();
        // The first press confirms the delete; the second answers the dialog that follows it.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Offline, the reading is only marked inactive locally and stays on the server.
        assertFalse(MeasureDao.getInstance().getByRemoteId(reading).isActive());
        assertTrue(server.store.measures.containsKey(reading));
        backTo(main);
        // The list shows no inactive readings, so it is empty.
        assertEquals(0, ((ListView) main.findViewById(R.id.measureListView)).getAdapter().getCount());

        // back online, the app starts again and its sync, once agreed to, deletes it remotely
        AuthenticatedUser.getInstance().setOfflineMode(false);
        start(MainActivity.class, null);
        // Agreeing to the sync prompt sends the pending delete to the server.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        runStartedSync();
        assertFalse(server.store.measures.containsKey(reading));
        assertNull(MeasureDao.getInstance().getByRemoteId(reading));
    }
}
