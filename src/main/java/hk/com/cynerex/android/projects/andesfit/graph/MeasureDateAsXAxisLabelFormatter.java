package hk.com.cynerex.android.projects.andesfit.graph;

import android.content.Context;

import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.helper.DateAsXAxisLabelFormatter;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MeasureDateAsXAxisLabelFormatter extends DateAsXAxisLabelFormatter {

    /**
     * Label has three lines: an empty first line, then the weekday, then day/month, e.g.
     * "\nMon\n5/3".
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("\nEEE\nd/M", Locale.getDefault());
    private Date date = new Date();

    public MeasureDateAsXAxisLabelFormatter(Context c) {
        super(c);
    }
    @Override
    public String formatLabel(double value, boolean isValueX) {
        if(isValueX) {
            // X values are epoch milliseconds.
            date.setTime((long)value);

            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // Adding 30 mins
            cal.add(Calendar.MINUTE, 30);
            // Set it to 00 mins, 00 seconds, 0 milliseconds
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            Date roundedDate = cal.getTime();
            return sdf.format(roundedDate);
        }
        else{
            NumberFormat numberFormat = NumberFormat.getInstance();
            // Y labels show at most one decimal, e.g. 65.27 is shown as 65.3 with the default
            // locale's separator.
            numberFormat.setMaximumFractionDigits(1);

            return numberFormat.format(value);
        }
    }

    @Override
    public void setViewport(Viewport viewport) {
        super.setViewport(viewport);
    }

}
