package hk.com.cynerex.android.projects.andesfit.graph.series;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.BaseSeries;
import com.jjoe64.graphview.series.DataPointInterface;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.graph.point.VirtualDataPoint;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Class to format the measure data points
 *
 * - data points don't use the midpoint method
 * - 2 kinds of data points, different color, same concentric circle style for the latest and the previous ones
 * - no back-plot
 */
public class MeasurePointsGraphSeries<E extends DataPointInterface> extends BaseSeries<E>
{
    private static final String TAG = "MeasurePointsGraphSeries";
    /**
     * Keyed by the point's exact x value; points sharing an x share one visibility flag, and only
     * presence is checked, not the stored boolean.
     */
    private Map<Double, Boolean> visiblePointValueMap;
    /**
     * The drawn x of each registered point, so that a tap finds the point nearest in x.
     */
    private Map<E, Float> registeredPointXMap = new HashMap<>();
    /**
     * 86,400,000 ms; computed in int arithmetic, which fits without overflow.
     */
    private final double ONE_DAY_MILLISECOND = 24 * 3600 * 1000;
    private Paint pointPaint;
    private Paint textPaint;
    private ConcentricCircleAttr regularPointAttr;
    private ConcentricCircleAttr latestPointAttr;

    private class ConcentricCircleAttr
    {
        private float outerRadius = 20;
        private float innerRadius = 10;
        private int outerColor = Color.BLACK;
        private int innerColor = Color.WHITE;
    }

    public MeasurePointsGraphSeries()
    {
        super();
        // Needs the application context to be available when the series is constructed.
        init(MainApplication.getAppContext().getResources());
    }

    public MeasurePointsGraphSeries(E[] data)
    {
        super(data);
        init(MainApplication.getAppContext().getResources());
    }

    @Override
    public double getLowestValueX()
    {
        // Pads the automatic x range by one day on each side so the first and last markers are not
        // cut at the edges.
        return super.getLowestValueX() - ONE_DAY_MILLISECOND;  // extend the range by one day
    }

    @Override
    public double getHighestValueX()
    {
        return super.getHighestValueX() + ONE_DAY_MILLISECOND;  // extend the range by one day
    }

    protected void init(Resources res)
    {
        // concentric circle point graph paint obj
        pointPaint = new Paint();
        pointPaint.setStrokeCap(Paint.Cap.ROUND);
        pointPaint.setAntiAlias(true);

        // text paint obj
        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);        // default black
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);

        // point attributes
        regularPointAttr = new ConcentricCircleAttr();
        regularPointAttr.innerColor = res.getColor(R.color.graph_point_regular_inner);
        regularPointAttr.outerColor = res.getColor(R.color.graph_point_regular_outer);
        regularPointAttr.innerRadius = res.getDimension(R.dimen.graph_point_inner_radius);
        regularPointAttr.outerRadius = res.getDimension(R.dimen.graph_point_outer_radius);

        latestPointAttr = new ConcentricCircleAttr();
        latestPointAttr.innerColor = res.getColor(R.color.graph_point_latest_inner);
        latestPointAttr.outerColor = res.getColor(R.color.graph_point_latest_outer);
        // Both kinds share the same radii; only the colors distinguish the latest point.
        latestPointAttr.innerRadius = res.getDimension(R.dimen.graph_point_inner_radius);
        latestPointAttr.outerRadius = res.getDimension(R.dimen.graph_point_outer_radius);
        
        // other members
        visiblePointValueMap = new HashMap<>();
    }

    // getter/setter
    public void setTextColor(int color) { textPaint.setColor(color); }
    public void setTextSize(float size) { textPaint.setTextSize(size); }
    public void hideAllPointValue() { visiblePointValueMap.clear(); }
    public void setPointValueVisible(DataPointInterface dp) { visiblePointValueMap.put(dp.getX(), true); }

    /**
     * The probe line taps its whole height, so the point of the day under it is the one nearest
     * in x (within 120 px, as GraphView's tap), whatever its height.
     */
    @Override
    protected E findDataPoint(float x, float y)
    {
        E nearest = null;
        float nearestDistance = 120;
        for (Map.Entry<E, Float> point : registeredPointXMap.entrySet())
        {
            if (Math.abs(point.getValue() - x) < nearestDistance)
            {
                nearestDistance = Math.abs(point.getValue() - x);
                nearest = point.getKey();
            }
        }
        return nearest;
    }

    @Override
    public void draw(GraphView graphView, Canvas canvas, boolean isSecondScale)
    {
        super.resetDataPoints();
        registeredPointXMap.clear();

        // get data bounds
        double maxX = graphView.getViewport().getMaxX(false);
        double minX = graphView.getViewport().getMinX(false);
        double maxY;
        double minY;
        if(isSecondScale)
        {
            maxY = graphView.getSecondScale().getMaxY();
            minY = graphView.getSecondScale().getMinY();
        } else
        {
            maxY = graphView.getViewport().getMaxY(false);
            minY = graphView.getViewport().getMinY(false);
        }

        // get the data points within the x range
        Iterator<E> values = super.getValues(minX, maxX);

        // set paint color
        pointPaint.setColor(getColor());

        // plot approach:
        // - for each data point, transform the data bound to pixel bound
        // - skip the points outside the actual plotting area

        double yRange = maxY - minY;    // axis y bounds: e.g.[10, 100]
        double xRange = maxX - minX;    // axis x bounds: e.g.[0, 1000]

        float contentHeight = graphView.getGraphContentHeight();
        float contentWidth = graphView.getGraphContentWidth();
        float contentLeft = graphView.getGraphContentLeft();
        float contentTop = graphView.getGraphContentTop();

        double valueY;
        double valueYPixel;
        double valueX;
        double valueXPixel;

        while(values.hasNext())
        {
            DataPointInterface dp = values.next();

            // skip virtual data points
            if(dp instanceof VirtualDataPoint)  { continue; }

            // transform the value to coordinates that can be directly drawn on the canvas
            valueY = (dp.getY() - minY) / yRange;
            valueYPixel = valueY * contentHeight;
            valueX = (dp.getX() - minX) / xRange;
            valueXPixel = valueX * contentWidth;

            // clip the points which are out of the plotting area
            boolean toBeClipped = false;

            if(valueXPixel < 0)  { toBeClipped = true; }

            if(valueXPixel > contentWidth)  { toBeClipped = true; }

            if(valueYPixel < 0)  { toBeClipped = true; }

            if(valueYPixel > contentHeight)  { toBeClipped = true; }

            // finalize plot point coordinates
            float finalPointX = (float)(contentLeft + 1 + valueXPixel);
            float finalPointY = (float)(contentTop + contentHeight - valueYPixel);

            // register data point so that the data point can be selected
            super.registerDataPoint(finalPointX, finalPointY, (E) dp);
            registeredPointXMap.put((E) dp, finalPointX);

            // plot point
            if(toBeClipped)  { continue; }          // only plot the points within the plotting area

            // The last point returned for the visible x range gets the latest style; with a
            // trailing virtual point, the real last point would use the regular style instead.
            if(values.hasNext())     // normal data point plotting formatting
            {
                // draw outer circle
                pointPaint.setColor(regularPointAttr.outerColor);
                canvas.drawCircle(finalPointX, finalPointY, regularPointAttr.outerRadius, pointPaint);

                // draw inner circle
                pointPaint.setColor(regularPointAttr.innerColor);
                canvas.drawCircle(finalPointX, finalPointY, regularPointAttr.innerRadius, pointPaint);

                // draw text value if required
                if(visiblePointValueMap.containsKey(dp.getX()))
                {
                    // Places the label 2.2 outer radii right of the center. Example: radius 20
                    // gives an offset of 44 px.
                    float txtX = finalPointX + regularPointAttr.outerRadius * 2 * 1.1f;
                    // Moves the baseline down by 40% of the text size to center the label
                    // vertically on the point.
                    float txtY = finalPointY + textPaint.getTextSize() / 2 * 0.8f;
                    canvas.drawText(graphView.getGridLabelRenderer().getLabelFormatter().formatLabel(dp.getY(), false),
                            txtX, txtY, textPaint);
                }
            } else          // latest point plotting formatting
            {
                // draw outer circle
                pointPaint.setColor(latestPointAttr.outerColor);
                canvas.drawCircle(finalPointX, finalPointY, latestPointAttr.outerRadius, pointPaint);

                // draw inner circle
                pointPaint.setColor(latestPointAttr.innerColor);
                canvas.drawCircle(finalPointX, finalPointY, latestPointAttr.innerRadius, pointPaint);

                // draw text value if required
                if(visiblePointValueMap.containsKey(dp.getX()))
                {
                    float txtX = finalPointX + latestPointAttr.outerRadius * 2 * 1.1f;
                    float txtY = finalPointY + textPaint.getTextSize() / 2 * 0.8f;
                    canvas.drawText(graphView.getGridLabelRenderer().getLabelFormatter().formatLabel(dp.getY(), false),
                            txtX, txtY, textPaint);
                }
            }
        }
    }
}
