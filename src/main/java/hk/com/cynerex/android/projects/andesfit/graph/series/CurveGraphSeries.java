package hk.com.cynerex.android.projects.andesfit.graph.series;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.BaseSeries;
import com.jjoe64.graphview.series.DataPointInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class to draw a smooth curve connecting multiple data points
 * 
 * Complete graph is approximated by several quadratic Bezier Curves.
 * Each Bezier Curve start/end point is the middle point of two adjacent data points,
 * except the start point of the first curve and the end point of the last curve,
 * which are the first and the last data points.
 * 
 * For example, there are 5 data points P0~P4.
 * In this case, there are 3 Bezier Curves.
 * B0 start/end point: P0/K1
 * where K1=(P1+P2)/2, K2=(P2+P3)/2
 * 
 * B1 start/end point: K1/K2
 * B2 start/end point: K2/P4
 * control point for each curve is the data point located in the middle
 */
public class CurveGraphSeries<E extends DataPointInterface> extends BaseSeries<E>
{
    private static final String TAG = "CurveGraphSeries";
    private Path mPath;
    private Path mPathBackground;
    private Paint mPaint;
    private Paint mPaintBackground;
    private Styles mStyles;

    public CurveGraphSeries()
    {
        super();
        init();
    }

    public CurveGraphSeries(E[] data)
    {
        super(data);
        init();
    }

    protected void init()
    {
        mStyles = new Styles();
        
        mPaint = new Paint();
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);

        mPaintBackground = new Paint();     // TODO: apply same style as the curve plot paint
        mPathBackground = new Path();
        mPath = new Path();
    }

    @Override
    public void draw(GraphView graphView, Canvas canvas, boolean isSecondScale)
    {
        // Clears the tap registry from the previous frame; this series never re-registers points,
        // so taps find nothing.
        super.resetDataPoints();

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
        Iterator<E> values = getValues(minX, maxX);

        // get style params
        int thickness = mStyles.thickness;

        mPaint.setStrokeWidth(thickness);
        mPaint.setColor(getColor());
        mPaintBackground.setColor(mStyles.backgroundColor);

        // The background path is reset again before it is built, so this early reset only matters
        // when the method returns before drawing.
        if(mStyles.drawBackground)  { mPathBackground.reset(); }
        
        // plot approach:
        // - for each data point, transform the data bound to pixel bound
        // - for each x's, limit the corresponding y to the limit of the actual plotting area (block the y value exceeding min/max)

        double yRange = maxY - minY;    // axis y bounds: e.g.[10, 100]
        // A zero range on either axis divides by zero below, giving NaN or infinite pixels and an
        // unusable path.
        double xRange = maxX - minX;    // axis x bounds: e.g.[0, 1000]

        float contentHeight = graphView.getGraphContentHeight();
        float contentWidth = graphView.getGraphContentWidth();
        float contentLeft = graphView.getGraphContentLeft();
        float contentTop = graphView.getGraphContentTop();

        double valueY = 0;
        double valueX = 0;
        // Interpolation runs from the previous unclipped position; for the first point both stay
        // 0, so clipping the first point interpolates from the content's bottom-left corner.
        double valueYPrev = 0;      // previous valueYPixel before clipping
        double valueXPrev = 0;      // previous valueXPixel before clipping

        List<PointF> ptList = new ArrayList<>();

        // Points left of the viewport are not clipped here; only the right, bottom and top edges
        // are corrected.
        while(values.hasNext())
        {
            DataPointInterface value = values.next();

            // transform the value to coordinates that can be directly drawn on the canvas
            valueY = (value.getY() - minY) / yRange;
            double valueYPixel = valueY * contentHeight;
            
            valueX = (value.getX() - minX) / xRange;
            double valueXPixel = valueX * contentWidth;

            // smooth: apply bound range
            // NOTE: valueXPixel and valueYPixel represent the actual pixel bound of the plotting area [0,contentWidth]*[0,contentHeight]
            //       calculate y by linear interpolation method
            if(valueXPixel > contentWidth)      // 越界修正：calculate position on the boundary line
            {
                valueYPixel = valueYPrev + (contentWidth - valueXPrev) * (valueYPixel - valueYPrev) / (valueXPixel - valueXPrev);
                valueXPixel = contentWidth;
            }
            // Runs after the x correction, so a point crossing a corner is corrected against the
            // bottom edge using the already adjusted x.
            if(valueYPixel < 0)
            {
                valueXPixel = valueXPrev + (0 - valueYPrev) * (valueXPixel - valueXPrev) / (valueYPixel - valueYPrev);
                valueYPixel = 0;
            }
            if(valueYPixel > contentHeight)
            {
                // Same interpolation against the top edge. Example: prev (100,80), current
                // (200,180), height 100 gives x = 100 + 20*100/100 = 120.
                valueXPixel = valueXPrev + (contentHeight - valueYPrev) * (valueXPixel - valueXPrev) / (valueYPixel - valueYPrev);
                valueYPixel = contentHeight;
            }

            // save the point
            PointF pt;
            // Canvas y grows downward, so the pixel height is subtracted from the content bottom;
            // the extra 1 px in x matches the point series.
            pt = new PointF((float)(contentLeft + 1 + valueXPixel), (float)(contentTop + contentHeight - valueYPixel));
            ptList.add(pt);

            // keep the unclipped pixel position for interpolating the next point
            valueYPrev = valueY * contentHeight;
            valueXPrev = valueX * contentWidth;
        }
        
        // check data set size
        if(ptList.size() < 2)
        {
            return;
        }

        // plot the graph: 
        // Step 1. draw all the Bezier Curves
        // Step 2. draw background
        // For each Bezier Curve i:
        // - P0: start point
        // - P1: control point
        // - P2: end point
        // P0 of Bezier Curve 0 = the first data point
        // P2 of Bezier Curve 0 = the middle point of the 2nd and 3rd data points
        int ptListSize = ptList.size();
        // The curve starts exactly at the first data point, not at a midpoint.
        PointF P0 = ptList.get(0);
        PointF P1;
        PointF P2;

        // initialization
        mPath.reset();
        mPath.moveTo(P0.x, P0.y);     // curve start point

        if(mStyles.drawBackground)    // background start point
        {
            mPathBackground.reset();
            // The fill starts on the content's bottom edge below the first point so the closed
            // shape covers the area under the curve.
            mPathBackground.moveTo(P0.x, contentTop + contentHeight);
            mPathBackground.lineTo(P0.x, P0.y);
        }

        // draw other curves
        int indexCurrDP = 1;
        // Stops before the second-last point, which serves as the control point of the final
        // curve. With 5 points, indices 1 and 2 produce curves ending at K1 and K2.
        while(indexCurrDP < (ptListSize - 2))
        {
            // control point = Data point
            P1 = ptList.get(indexCurrDP);

            // next data point
            P2 = ptList.get(indexCurrDP + 1);

            // end point = middle point of the current data point and the next data point,
            // which is also the start point of the next curve
            double P2_next_x = (P1.x + P2.x) / 2f;
            double P2_next_y = (P1.y + P2.y) / 2f;

            // plot
            mPath.quadTo(P1.x, P1.y, (float)P2_next_x, (float)P2_next_y);
            // The fill path follows the same curves so its top edge matches the stroked line.
            if(mStyles.drawBackground)  { mPathBackground.quadTo(P1.x, P1.y, (float)P2_next_x, (float)P2_next_y); }

            indexCurrDP++;          // increase index of the current data point
        }

        // draw the last curve
        P1 = ptList.get(ptListSize - 2);    // control point of the last curve is the second last data point
        // The last curve ends exactly on the last data point instead of a midpoint.
        P2 = ptList.get(ptListSize - 1);
        mPath.quadTo(P1.x, P1.y, P2.x, P2.y);
        canvas.drawPath(mPath, mPaint);

        if(mStyles.drawBackground)
        {
            mPathBackground.quadTo(P1.x, P1.y, P2.x, P2.y);
            // Drops back to the bottom edge and closes, so the fill is bounded by the curve, both
            // verticals and the baseline.
            mPathBackground.lineTo(P2.x, contentTop + contentHeight);
            mPathBackground.close();
            canvas.drawPath(mPathBackground, mPaintBackground);
        }
    }

    public int getThickness() { return mStyles.thickness; }

    public void setThickness(int thickness) { mStyles.thickness = thickness; }

    public boolean isDrawBackground() { return mStyles.drawBackground; }
    
    public void setDrawBackground(boolean drawBackground) { mStyles.drawBackground = drawBackground; }

    public int getBackgroundColor() { return mStyles.backgroundColor; }

    public void setBackgroundColor(int color) { mStyles.backgroundColor = color; }

    private final class Styles
    {
        private int thickness = 5;
        private boolean drawBackground = false;
        /**
         * Default fill is a semi-transparent light blue (alpha 100 of 255).
         */
        private int backgroundColor = Color.argb(100, 172, 218, 255);
    }
}
