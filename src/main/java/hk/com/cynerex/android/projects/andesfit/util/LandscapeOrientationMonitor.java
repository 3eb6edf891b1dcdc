/*
 * Turns raw orientation degrees from an OrientationEventListener into a single callback each time
 * the device enters a landscape band after being outside it. The anonymous listener built in the
 * constructor updates two flags on every reading, and the callback fires only on the first reading
 * inside a band. Readings arrive only between enable() and disable(), and the listener may be set
 * or replaced at any time.
 */
package hk.com.cynerex.android.projects.andesfit.util;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

public class LandscapeOrientationMonitor
{
    private final static String TAG = LandscapeOrientationMonitor.class.getSimpleName();

    private final static int THRESHOLD = 15;

    private OrientationEventListener orientationEventListener;
    private LandscapeOrientationListener listener;

    private boolean waitingForPortrait = false;
    private boolean isStrictlyLandscape = false;

    public interface LandscapeOrientationListener
    {
        public void fromPortraitToLandscape();
    }

    public LandscapeOrientationMonitor(Context context)
    {
        orientationEventListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {

                // For readings 0, 80, 95, 200, 270 the callback fires at 80, stays quiet at 95,
                // rearms at 200 and fires again at 270.
                if ( isStrictlyLandscape(orientation) )
                {
                    if ( isStrictlyLandscape == false )
                    {
                        if ( waitingForPortrait == false )
                        {
                            waitingForPortrait = true;

                            if ( listener != null )
                            {
                                listener.fromPortraitToLandscape();
                            }
                        }
                    }

                    isStrictlyLandscape = true;
                }
                else
                {
                    // Any reading outside both bands, including the value -1 reported when the
                    // device lies flat, clears both flags and rearms the callback.
                    if ( waitingForPortrait == true )
                    {
                        waitingForPortrait = false;
                    }

                    isStrictlyLandscape = false;
                }
            }
        };
    }

    public void setLandscapeOrientationListener(LandscapeOrientationListener listener)
    {
        this.listener = listener;
    }

    public void enable()
    {
        orientationEventListener.enable();
    }

    public void disable()
    {
        orientationEventListener.disable();
    }

    private boolean isStrictlyLandscape(int orientation)
    {
        if ( (orientation >= 75 && orientation <= 105) ||
                (orientation >= 255 && orientation <= 285) )
        {
            return true;
        }

        return false;
    }
}
