/*
 * A GraphView that draws every MeasurePointsGraphSeries after all other series, so measure points
 * sit on top of lines on both scales. It also draws a draggable probe line from ProbeLineRenderer.
 * Touches go to the probe first and reach the viewport only when the probe does not consume them.
 * While the viewport reports a move, each redraw asks the probe to show series labels at its
 * position. getSecondScale returns null unless showing the second scale has been turned on.
 */
package hk.com.cynerex.android.projects.andesfit.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.SecondScale;
import com.jjoe64.graphview.series.Series;

import hk.com.cynerex.android.projects.andesfit.graph.series.MeasurePointsGraphSeries;

import java.util.ArrayList;
import java.util.List;

public class CustomGraphView extends GraphView {

    /**
     * Used only for the edit-mode placeholder text.
     */
    Paint mPreviewPaint;
    /**
     * True only after the viewport consumed an ACTION_MOVE; any other event it consumes resets it.
     */
    private boolean isScrolling = false;

    private ProbeLineRenderer mProbeLineRenderer;
    private boolean mShowSecondScale = false;

    public CustomGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomGraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();

        mPreviewPaint = new Paint();
        mPreviewPaint.setTextAlign(Paint.Align.CENTER);
        mPreviewPaint.setColor(Color.BLACK);
        mPreviewPaint.setTextSize(50);

        // The renderer keeps a reference to this view for sizes, viewport and series.
        mProbeLineRenderer = new ProbeLineRenderer(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if(isInEditMode()) {
            canvas.drawColor(Color.rgb(200,200,200));
            canvas.drawText("GraphView: No Preview available",
                    canvas.getWidth() / 2,
                    canvas.getHeight() / 2,
                    mPreviewPaint);
        } else {

            drawTitle(canvas);

            // Viewport background first, then grid and labels, then series, then viewport overlay
            // and legend. Later calls paint over earlier ones.
            getViewport().drawFirst(canvas);
            getGridLabelRenderer().draw(canvas);

            // Measure-point series are collected in two passes, one per scale, and drawn after all
            // other series. The third argument to draw says whether the series belongs to the
            // second scale.
            final List<Series> measurePointsOnPrimaryScale = new ArrayList<>(),
                    measurePointsOnSecondScale = new ArrayList<>();

            for (Series s : getSeries()) {
                if (s instanceof MeasurePointsGraphSeries) {
                    // hold measure point series instance to draw them later
                    measurePointsOnPrimaryScale.add(s);
                }
                else {
                    s.draw(this, canvas, false);
                }
            }

            // Reads the field directly and not getSecondScale(), so this loop does not depend on
            // the show flag.
            if (mSecondScale != null) {
                for (Series s : mSecondScale.getSeries()) {
                    if (s instanceof MeasurePointsGraphSeries) {
                        // hold measure point series instance to draw them later
                        measurePointsOnSecondScale.add(s);
                    }
                    else {
                        s.draw(CustomGraphView.this, canvas, true);
                    }
                }
            }

            // draw the measure points with most front
            for (Series s : measurePointsOnPrimaryScale) {
                s.draw(CustomGraphView.this, canvas, false);
            }
            for (Series s : measurePointsOnSecondScale) {
                s.draw(CustomGraphView.this, canvas, true);
            }


            getViewport().draw(canvas);
            getLegendRenderer().draw(canvas);
        }

        // Runs after the if/else, so the probe line is drawn in edit mode too, over the
        // placeholder.
        mProbeLineRenderer.draw(canvas);
        if(isScrolling){
            // While the viewport is being scrolled, labels follow the probe's stored position,
            // which is relative to the graph content while showSeriesLabel takes view pixels.
            mProbeLineRenderer.showSeriesLabel(getGraphContentLeft() + mProbeLineRenderer.getPosition());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The probe gets first claim, so a touch that grabs the line never scrolls the viewport.
        if(mProbeLineRenderer.onTouchEvent(event)) {
            return true;
        }

        if (getViewport().onTouchEvent(event)) {
            // Only a move marks scrolling; down, up and other consumed events clear it.
            if(event.getAction() == MotionEvent.ACTION_MOVE){
                isScrolling = true;
            }
            else {
                isScrolling = false;
            }

            return true;
        }
        return false;
    }

    public ProbeLineRenderer getProbeLineRenderer() {
        return mProbeLineRenderer;
    }

    public void setProbeLineRenderer(ProbeLineRenderer mProbeLineRenderer) {
        this.mProbeLineRenderer = mProbeLineRenderer;
    }

    @Override
    public SecondScale getSecondScale() {
        // ProbeLineRenderer.showSeriesLabel reads the second scale through this getter. With the
        // flag false, second-scale series get no probe labels.
        if(!mShowSecondScale){
            return null;
        }

        return super.getSecondScale();
    }

    public boolean isShowSecondScale() {
        return mShowSecondScale;
    }

    public void setShowSecondScale(boolean showSecondScale) {
        this.mShowSecondScale = showSecondScale;
    }

}
