/*
 * Checks My History, the list of every device's readings. Sixty readings on the test server are
 * shown newest first, 50 at a time, and reaching the list's end loads the remaining ten. Choosing
 * the thermometer as source narrows the list to the two temperature readings, and a row then opens
 * its detail screen. The source screen is started by hand from the intent main requested, and its
 * result is fed back to main as the system would deliver it.
 */
package hk.com.cynerex.android.projects.andesfit.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.MainActivity;
import hk.com.cynerex.android.projects.andesfit.activity.history.HistoryDetailActivity;
import hk.com.cynerex.android.projects.andesfit.activity.history.MeasurementSourceSelectionActivity;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;

public class HistoryListTest extends HistoryTestCase {

    /**
     * The row data behind a list position.
     */
    private static MeasureHistoryRowData row(ListView list, int position) {
        return (MeasureHistoryRowData) list.getAdapter().getItem(position);
    }

    @Test
    public void myHistoryPagesNewestFirstAndFiltersBySource() {
        // 58 scale readings at 08:00, from 60 days ago to 3 days ago, each 0.1 kg lighter than the
        // one before: 80.0 for the oldest, 74.3 for the newest.
        for (int i = 0; i < 58; i++) {
            serverReading("SCALE", daysAgo(60 - i, 8), "WEIGHT:KG=" + (80 - i * 0.1f) + ",POUND=170,STONE=12");
        }
        serverReading("TEMPERATURE", daysAgo(30, 21), "TEMPERATURE_BODY:DEGREE_CELSIUS=37.9,DEGREE_FAHRENHEIT=100.22");
        serverReading("TEMPERATURE", daysAgo(0, 7), "TEMPERATURE_BODY:DEGREE_CELSIUS=36.6,DEGREE_FAHRENHEIT=97.88");
        MainActivity main = openMain();
        openFromMenu(main, R.id.navigatorMyHistoryView);

        ListView list = main.findViewById(R.id.measureListView);
        // Of sixty readings, 50 are on the first page: today's temperature, then the scale
        // readings newest first.
        assertEquals(50, list.getAdapter().getCount());
        assertEquals(MeasurementType.TEMPERATURE, row(list, 0).majorMeasurementType);
        assertTrue(String.valueOf(row(list, 0).reading1Value).contains("36.6"));
        assertTrue(String.valueOf(row(list, 1).reading1Value).contains("74.3"));
        // the list's end loads the next page
        list.setSelection(49);
        settle();
        assertEquals(60, list.getAdapter().getCount());
        assertTrue(String.valueOf(row(list, 59).reading1Value).contains("80.0"));

        main.findViewById(R.id.addonImageButton).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        MeasurementSourceSelectionActivity selection = start(MeasurementSourceSelectionActivity.class, request);
        selection.findViewById(R.id.deviceThermometerRow).performClick();
        // The selection's result is delivered to main as the answer to its request.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(selection).getResultIntent());
        settle();
        // Only the two temperature readings remain, with the one from 30 days ago second.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(String.valueOf(row(list, 1).reading1Value).contains("37.9"));

        list.getChildAt(1).findViewById(R.id.swipelist_frontview).performClick();
        HistoryDetailActivity detail = follow(main, HistoryDetailActivity.class);
        assertTrue(screenText(detail).contains("37.9"));
    }
}
