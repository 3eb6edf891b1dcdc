/*
 * Draws a vertical probe line on a GraphView and lets the user drag it. mPosition is in pixels
 * from the left edge of the graph content, and -1 means not yet placed. A drag starts only on a
 * touch near the line and moves it inside the content area minus an edge margin. Pushing into
 * either margin scrolls the viewport by editing its private rectangles through reflection.
 * showSeriesLabel simulates taps down one column so series can show their labels at that x.
 */
package hk.com.cynerex.android.projects.andesfit.graph;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import androidx.core.view.ViewCompat;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.SecondScale;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.Series;

import java.lang.reflect.Field;

public class ProbeLineRenderer{
    private final GraphView mGraphView;
    private boolean mIsVisible;
    private boolean mIsMoving;
    /**
     * Pixels from getGraphContentLeft(); -1 marks an unset position, replaced on the next draw.
     */
    private float mPosition;
    private Paint mPaint;

    private Styles mStyles;

    /**
     * All sizes are in pixels; resetStyles sets the defaults.
     */
    private final class Styles{
        float draggableMargin;
        float draggableWidth;
        float moveLength;
        float strokeMarginTop;
        float strokeMarginBottom;
        int strokeColor;
        int strokeSize;
    }

    public ProbeLineRenderer(GraphView graphView) {
        mGraphView = graphView;
        mIsVisible = true;
        mIsMoving = false;
        mPosition = -1;

        mPaint = new Paint();

        mStyles = new Styles();
        resetStyles();
    }

    /**
     * Defaults: a 6 px line, white at alpha 200, a 40 px grab zone either side, 50 px edge margins
     * and 50 px scroll steps.
     */
    public void resetStyles(){
        mStyles.strokeSize = 6;
        mStyles.strokeColor = Color.argb(200, 255, 255, 255);
        mStyles.draggableMargin = 50;
        mStyles.draggableWidth = 40;
        mStyles.moveLength = 50;
        mStyles.strokeMarginTop = 10;
        mStyles.strokeMarginBottom = 10;
    }

    public void draw(Canvas canvas){
        // When hidden, draw does nothing.
        if(!mIsVisible)
            return;


        float x1 = mGraphView.getGraphContentLeft() + mPosition;
        float y1 = 0 + mStyles.strokeMarginTop;
        // The line starts strokeMarginTop below the top and ends strokeMarginTop +
        // strokeMarginBottom above the bottom, 20 px with the defaults.
        float y2 = canvas.getHeight() - mStyles.strokeMarginTop - mStyles.strokeMarginBottom;

        mPaint.setColor(mStyles.strokeColor);
        mPaint.setStrokeWidth(mStyles.strokeSize);
        mPaint.setStyle(Paint.Style.STROKE);

        // An unset position becomes the centre of the content, e.g. 300 for 600 px of content
        // width.
        if(mPosition == -1){
            mPosition = (mGraphView.getGraphContentWidth())/2;
        }

        canvas.drawLine(x1, y1, x1, y2, mPaint);
    }

    public boolean onTouchEvent(MotionEvent event){
        switch (event.getAction()) {
            // A drag starts only inside an open band of draggableWidth either side of the line.
            // With content left 100 and position 300, x must lie strictly between 360 and 440.
            case MotionEvent.ACTION_DOWN:
                mIsMoving = false;
                float leftPoint = mGraphView.getGraphContentLeft() + mPosition - mStyles.draggableWidth;
                float rightPoint = mGraphView.getGraphContentLeft() + mPosition + mStyles.draggableWidth;
                if ((event.getX() > leftPoint) && (event.getX() < rightPoint)) {
                    mIsMoving = true;
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                // Ends a drag and consumes the up event; an up with no drag is left to the
                // viewport.
                if(mIsMoving) {
                    mIsMoving = false;
                    return true;
                }
                break;
            // When no drag is active this case falls through to default, which returns false.
            case MotionEvent.ACTION_MOVE:
                if(mIsMoving) {

                    // Event x converted to content coordinates before comparing with the margins.
                    float x = event.getX() - mGraphView.getGraphContentLeft();
                    // Inside the middle band the line follows the finger. In either edge band the
                    // line stays put and the viewport scrolls, left while min x is above 0 and
                    // right while max x exceeds the content width.
                    if(x > mStyles.draggableMargin && x < mGraphView.getGraphContentWidth() - mStyles.draggableMargin) {
                        setPosition(x);
                        mGraphView.invalidate();
                    }
                    else if(x <= mStyles.draggableMargin){
                        if(mGraphView.getViewport().getMinX(false) > 0){
                            scroll(-mStyles.moveLength);
                        }
                    }
                    else if(x >= mGraphView.getGraphContentWidth() - mStyles.draggableMargin){
                        if(mGraphView.getViewport().getMaxX(false) > mGraphView.getGraphContentWidth()){
                            scroll(mStyles.moveLength);
                        }
                    }

                    // Uses the raw view x, which is what showSeriesLabel expects.
                    showSeriesLabel(event.getX());

                    return true;
                }
            default:
                // consume any other event while dragging
                if(mIsMoving) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Taps every series at view x, at y = 0, 20, 40 and so on below the content height. A 300 px
     * tall graph gets 15 taps per series. Second-scale series are tapped only when getSecondScale
     * returns non-null.
     */
    public void showSeriesLabel(float x){
        int start = 0;
        int end = mGraphView.getGraphContentHeight();
        int stepSize = 20;
        SecondScale secondScale = mGraphView.getSecondScale();
        for (Series se : mGraphView.getSeries()) {
            for (int i = start; i < end; i=i+stepSize) {
                se.onTap(x, i);
            }
        }

        if (secondScale != null) {
            for (Series se : secondScale.getSeries()) {
                for (int i = start; i < end; i=i+stepSize) {
                    se.onTap(x, i);
                }
            }
        }
    }


    /**
     * Reads the viewport's private field by name on its runtime class. The returned RectF is the
     * viewport's own object, so changing it moves the viewport. On a reflection error it prints
     * the stack trace and returns a new empty RectF.
     */
    private RectF getCurrentViewport(Viewport viewport) {
        RectF mCurrentViewport = new RectF();
        try {
            Field f = viewport.getClass().getDeclaredField("mCurrentViewport");
            f.setAccessible(true);
            mCurrentViewport = (RectF) f.get(viewport);
        }
        catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return mCurrentViewport;
    }

    /**
     * Same reflection approach as getCurrentViewport, for the full data range.
     */
    private RectF getCompleteRange(Viewport viewport) {
        RectF mCompleteRange = new RectF();
        try {
            Field f = viewport.getClass().getDeclaredField("mCompleteRange");
            f.setAccessible(true);
            mCompleteRange = (RectF) f.get(viewport);
        }
        catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return mCompleteRange;
    }

    /**
     * x is in pixels and becomes data units by the visible width over the content width. 50 px on
     * 600 px of content showing 12 units gives a shift of 1 unit.
     */
    private void scroll(float x){
        Viewport viewport = mGraphView.getViewport();
        RectF mCurrentViewport = getCurrentViewport(viewport);
        RectF mCompleteRange = getCompleteRange(viewport);


        // Both rectangles are read before this check; a non-scrollable viewport is left unchanged.
        if (!viewport.isScrollable()) return;

        float diffX = x * mCurrentViewport.width() / mGraphView.getGraphContentWidth();

        float newX = mCurrentViewport.left;
        float overlap = 0;

        boolean touchLeft = false, touchRight = false;
        // The shift is applied only if the visible window has room on at least one side of the
        // complete range.
        if (mCurrentViewport.left > mCompleteRange.left) {
            newX = diffX;
            touchLeft = true;
        }

        if (mCurrentViewport.right < mCompleteRange.right) {
            newX = diffX;
            touchRight = true;
        }


        if (touchLeft || touchRight) {
            // clamp the shift so the viewport stays inside the complete range
            if (newX < 0) {
                overlap = (mCurrentViewport.left + diffX) - mCompleteRange.left;
                if (overlap < 0) {
                    newX -= overlap;
                }
            } else {
                overlap = (mCurrentViewport.right + diffX) - mCompleteRange.right;
                if (overlap > 0) {
                    newX -= overlap;
                }
            }

            mCurrentViewport.left += newX;
            mCurrentViewport.right += newX;
        }

        // Tells the graph its data changed and schedules a redraw on the next animation frame.
        mGraphView.onDataChanged(true, false);
        ViewCompat.postInvalidateOnAnimation(mGraphView);
    }

    /**
     * Sets the position without the clamping that setPosition applies.
     */
    public void movePosition(float posX) {
        this.mPosition = posX;
    }

    public boolean isVisible() {
        return mIsVisible;
    }

    public void setVisible(boolean mIsVisible) {
        this.mIsVisible = mIsVisible;
    }

    public int getStrokeColor() {
        return mStyles.strokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        mStyles.strokeColor = strokeColor;
    }

    public int getStrokeSize() {
        return mStyles.strokeSize;
    }

    public void setStrokeSize(int strokeSize) {
        mStyles.strokeSize = strokeSize;
    }

    public float getPosition() {
        return mPosition;
    }

    /**
     * Clamps to [0, content width], e.g. -10 becomes 0 and 700 becomes 600 on 600 px of content.
     */
    public void setPosition(float posX) {
        if(posX < 0){
            posX = 0;
        }
        else if(posX > mGraphView.getGraphContentWidth()){
            posX = mGraphView.getGraphContentWidth();
        }

        this.mPosition = posX;
    }

}
