/*
 * Checks the share button on history rows in two places: the main history list and the
 * thermometer's calendar history. Tapping it hands ShareDialog a quote built from the reading's
 * values and the date the row shows. The test reads ShareDialog's list of shared contents.
 */
package hk.com.cynerex.android.projects.andesfit.history;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.share.widget.ShareDialog;

import org.junit.Test;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.MainActivity;
import hk.com.cynerex.android.projects.andesfit.activity.history.HistoryCalendarActivity;

public class ShareReadingTest extends HistoryTestCase {

    /** Taps the share button of the list's first row; returns the date the row shows. */
    private String shareFirstRow(ListView list) {
        View row = list.getChildAt(0);
        row.findViewById(R.id.shareButton).performClick();
        // Pending work is run so the shared content has been recorded before it is read.
        settle();
        return ((TextView) row.findViewById(R.id.measureDateTextView)).getText().toString();
    }


    @Test
    public void rowShareButtonsShareTheReadingAsTheRowShowsIt() {
        // Shared contents accumulate, so the list is cleared first and each share then adds one
        // entry.
        ShareDialog.getSharedContents().clear();
        serverReading("SCALE", daysAgo(0, 8), "WEIGHT:KG=68.5,POUND=151.02,STONE=10.79", "BMI:KG_PER_M2=25.2");
        serverReading("TEMPERATURE", daysAgo(0, 7), "TEMPERATURE_BODY:DEGREE_CELSIUS=36.6,DEGREE_FAHRENHEIT=97.88");
        MainActivity main = openMain();

        openFromMenu(main, R.id.navigatorMyHistoryView);
        // The scale reading at 8:00 today is newer than the 7:00 temperature reading, so it heads
        // the list and the quote gives weight and BMI.
        String date = shareFirstRow((ListView) main.findViewById(R.id.measureListView));
        assertEquals(1, ShareDialog.getSharedContents().size());
        assertEquals("Weight 68.5 kg, BMI 25.2 (" + date + ")", ShareDialog.getSharedContents().get(0).getQuote());

        openFromMenu(main, R.id.navigatorThermometerView);
        // Tapping the last temperature value opens the calendar history, which lists the
        // temperature reading.
        main.findViewById(R.id.lastMeasureValueView).performClick();
        HistoryCalendarActivity calendar = openOver(main, HistoryCalendarActivity.class);
        date = shareFirstRow((ListView) calendar.findViewById(R.id.measureListView));
        assertEquals(2, ShareDialog.getSharedContents().size());
        // The new quote is at index 1 because the list was not cleared between the two shares.
        assertEquals("Body Temperature 36.6 °C (" + date + ")", ShareDialog.getSharedContents().get(1).getQuote());
    }
}
