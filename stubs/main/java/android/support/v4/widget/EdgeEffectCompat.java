// Stand-in replacement for the unserved Android support library (support-v4) class that GraphView
// 4.0.1 calls: only the members its classes call, delegating to the platform EdgeEffect.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.EdgeEffect;

public class EdgeEffectCompat {
    private final EdgeEffect edgeEffect;

    public EdgeEffectCompat(Context context) {
        edgeEffect = new EdgeEffect(context);
    }

    public void setSize(int width, int height) {
        edgeEffect.setSize(width, height);
    }

    public boolean isFinished() {
        return edgeEffect.isFinished();
    }

    /**
     * onPull and onRelease answer true: the host view should redraw.
     */
    public boolean onPull(float deltaDistance) {
        edgeEffect.onPull(deltaDistance);
        return true;
    }

    public boolean onRelease() {
        edgeEffect.onRelease();
        return true;
    }

    public boolean draw(Canvas canvas) {
        return edgeEffect.draw(canvas);
    }
}
