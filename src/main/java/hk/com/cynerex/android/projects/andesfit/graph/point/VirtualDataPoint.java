package hk.com.cynerex.android.projects.andesfit.graph.point;

import com.jjoe64.graphview.series.DataPoint;

import java.util.Date;

/**
 * Class for virtual data points added to the graph
 */
public class VirtualDataPoint extends DataPoint
{
    /**
     * Placeholder point stamped with the current time and y 0, skipped by MeasurePointsGraphSeries
     * when plotting markers.
     */
    public VirtualDataPoint()
    {
        super(new Date(), 0.0d);    // x-axis: time used in this program
    }
}
