// Stand-in replacement for the unserved Android support library (support-v4) class that GraphView
// 4.0.1 calls: only the members its classes call, on top of the platform.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

    public static void postInvalidateOnAnimation(View view) {
        // Unlike support-v4, no fallback below API 16.
        view.postInvalidateOnAnimation();
    }
}
