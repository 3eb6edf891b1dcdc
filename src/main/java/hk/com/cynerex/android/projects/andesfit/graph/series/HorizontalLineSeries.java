package hk.com.cynerex.android.projects.andesfit.graph.series;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.OnDataPointTapListener;
import com.jjoe64.graphview.series.Series;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Class to draw the horizontal reference line
 */
public class HorizontalLineSeries<E extends DataPointInterface> implements Series<E>
{
    private static final String TAG = "HorizontalLineSeries";

    private boolean isVisible;
    private List<GraphView> mGraphViews;
    private float yValue;

    /**
     * Both x bounds equal this creation time, so the series adds a single x value to the
     * viewport's automatic range.
     */
    private double createdAtTimestamp;      // sufficient for the current use case, but has to be changed for multiple horizontal line case
    private Paint linePaint;

    /* constructor */
    public HorizontalLineSeries()
    {
        isVisible = false;
        mGraphViews = new ArrayList<>();
        // Milliseconds since the epoch, the same x unit as the date-based data points.
        createdAtTimestamp = new Date().getTime();
        linePaint = new Paint();
        linePaint.setColor(Color.BLACK);
    }

    /**
     * Used by the viewport for automatic x bounds; a single fixed value leaves the range decided
     * by the other series.
     */
    @Override
    public double getLowestValueX() { return createdAtTimestamp; }      // has to be changed for multiple horizontal line case

    @Override
    public double getHighestValueX() { return createdAtTimestamp; }     // has to be changed for multiple horizontal line case

    /**
     * Reports y bounds of 0 regardless of yValue, so the line does not widen the automatic y
     * range; it is only drawn when yValue already lies in range.
     */
    @Override
    public double getHighestValueY() { return 0; }

    @Override
    public double getLowestValueY() { return 0; }

    /**
     * Get the title of the series
     */
    @Override
    public String getTitle()
    {
        return null;
    }

    /**
     * Get the point values of the series
     */
    @Override
    public Iterator<E> getValues(double minX, double maxX)
    {
        // Returns null rather than an iterator; callers that iterate over series values must
        // handle this series specially.
        return null;
    }

    /**
     * Draw line according to the specified params
     */
    @Override
    public void draw(GraphView graphView, Canvas canvas, boolean secondScale)
    {
        // check visibility
        if(!isVisible)  { return; }

        // get graph bounds
        float maxY = secondScale ? (float)graphView.getSecondScale().getMaxY() : (float)graphView.getViewport().getMaxY(false);
        float minY = secondScale ? (float)graphView.getSecondScale().getMinY() : (float)graphView.getViewport().getMinY(false);
        float contentHeight = graphView.getGraphContentHeight();

        // parse point value
        float y = yValue;

        // draw line
        if(y >= minY && y <= maxY)    // plot the line only when it is within the actual range
        {
            // Flips y because canvas y grows downward. Example: range [0,100], height 200, y 25
            // gives top + 150.
            float coordY = graphView.getGraphContentTop() + contentHeight - (y - minY) / (maxY - minY) * contentHeight;
            float coordX_from = graphView.getGraphContentLeft();
            float coordX_to = graphView.getGraphContentLeft() + graphView.getGraphContentWidth();
            canvas.drawLine(coordX_from, coordY, coordX_to, coordY, linePaint);
        }
    }

    /* tap event listener: not applicable to this object */
    @Override
    public void setOnDataPointTapListener(OnDataPointTapListener onDataPointTapListener)
    {
    }
    @Override
    public void onTap(float x, float y)
    {
    }
    
    /**
     * Always reports non-empty, even while hidden or before a value is set.
     */
    @Override
    public boolean isEmpty()
    {
        return false;
    }

    @Override
    public int getColor()
    {
        return linePaint.getColor();
    }

    @Override
    public void onGraphViewAttached(GraphView graphView)
    {
        mGraphViews.add(graphView);
    }

    /* getter/setter */
    public void setColor(int color) { linePaint.setColor(color); }
    public boolean isVisible() { return isVisible; }
    public void setVisible(boolean isShow) { isVisible = isShow; }
    public float getYValue() { return yValue; }
    public void setYValue(float value)
    {
        yValue = value;
        // Setting a value also shows the line, overriding an earlier setVisible(false).
        isVisible = true;           // has to be shown after a valid value is set
        // Asks every attached view to recompute bounds and redraw so the new line appears
        // immediately.
        for(GraphView graphView : mGraphViews)  { graphView.onDataChanged(true, true); }
    }
    public void setThickness(float thickness) { linePaint.setStrokeWidth(thickness); }
    /**
     * Despite the setter-like name, this returns the current stroke width.
     */
    public float setThickness() { return linePaint.getStrokeWidth(); }

}
