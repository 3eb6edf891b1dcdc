/*
 * Checks the detailed history graphs. Turning the phone to landscape from the weighing-scale page
 * opens the graph, which is then scrolled, pinch-zoomed and probed through synthetic touch events;
 * separately, the blood glucose graph draws both seeded readings. Readings are seeded on the test
 * server with serverReading and reach the app through openMain's sync, while the accelerometer is
 * a Robolectric shadow sensor fed by hold. Drawn points and texts come from the HistoryTestCase
 * draw helpers, which record what the graph paints on a shadow canvas, so the assertions count
 * drawn circles and search drawn labels.
 */
package hk.com.cynerex.android.projects.andesfit.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.jjoe64.graphview.Viewport;

import java.text.NumberFormat;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.MainActivity;
import hk.com.cynerex.android.projects.andesfit.activity.bloodGlucoseMeter.BloodGlucoseMeterMeasureHistoryGraphActivity;
import hk.com.cynerex.android.projects.andesfit.activity.weighingScale.WeighingScaleMeasureHistoryGraphActivity;
import hk.com.cynerex.android.projects.andesfit.graph.CustomGraphView;

public class DetailedGraphTest extends HistoryTestCase {

    /**
     * One day in milliseconds, used to turn the probe's x value into a count of days.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /** The phone held at the given angle, as the accelerometer reports it. */
    private static void hold(ShadowSensorManager sensors, Sensor accelerometer, float x, float y) {
        // Readings along x and y with none along z, stamped with the current elapsed real time.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, 0})
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    /**
     * A one-finger event of the given action at the point, with its down time and event time both
     * set to now.
     */
    private static void touch(CustomGraphView graph, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        graph.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Two fingers about the point closing from the wider to the narrower half distance; lifted
     * when done, else left on the screen.
     */
    private static void pinch(CustomGraphView graph, float x, float y, float from, float to, boolean lift) {
        long now = SystemClock.uptimeMillis();
        // Lifting releases the second finger (pointer index 1) first, then the first finger at its
        // last place, x − to.
        if (lift) {
            graph.dispatchTouchEvent(twoFingers(now, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, to));
            graph.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x - to, y, 0));
            return;
        }
        // Otherwise the first finger lands alone, the second joins at the wider half distance, and
        // eight moves 10 ms apart close them evenly. From 300 to 90, for example, the half
        // distance is 195 at step 4 and 90 at step 8.
        graph.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x - from, y, 0));
        graph.dispatchTouchEvent(twoFingers(now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, from));
        for (int step = 1; step <= 8; step++) {
            graph.dispatchTouchEvent(twoFingers(now + step * 10, MotionEvent.ACTION_MOVE, x, y, from + (to - from) * step / 8));
        }
    }

    /**
     * A two-pointer event with fingers 0 and 1 placed half to the left and half to the right of x,
     * at the same y with full pressure and size. The trailing obtain arguments are meta and button
     * state 0, precision 1 on both axes, then device, edge flags, source and flags 0.
     */
    private static MotionEvent twoFingers(long time, int action, float x, float y, float half) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x - half : x + half;
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(time, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void landscapeOpensTheGraphThatScrollsZoomsAndProbesBothScales() {
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE));
        // A shadow accelerometer registered with the sensor manager, so the events hold sends have
        // a sensor to come from.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        // thirteen days, so that the whole range centres on a day (the seventh); every other day
        // reads much lower, so the probe's neighbouring days sit lower on the screen
        for (int i = 0; i < 13; i++) {
            serverReading("SCALE", daysAgo(12 - i, 8), "WEIGHT:KG=" + weight(i) + ",POUND=155,STONE=11",
                    "BMI:KG_PER_M2=" + bmi(i));
        }
        MainActivity main = openMain();
        openFromMenu(main, R.id.navigatorWeighingScaleView);
        // Upright first, then turned on its side; the turn to landscape is what opens the graph
        // screen here.
        hold(sensors, accelerometer, 0, 9.8f);
        hold(sensors, accelerometer, -9.8f, 0);
        WeighingScaleMeasureHistoryGraphActivity graphActivity =
                follow(main, WeighingScaleMeasureHistoryGraphActivity.class);

        // the last week, on both scales; its first day lies on the left edge, which GraphView
        // keeps as a float (to about two minutes), so it shows only if the edge rounds down
        CustomGraphView graph = graphActivity.findViewById(R.id.measureHistoryGraphView);
        Viewport viewport = graph.getViewport();
        // Two series, weight and BMI, each draw one point per day shown: 14 points if the left
        // edge reaches midnight six days ago, else 12.
        assertEquals(2 * (viewport.getMinX(false) <= daysAgo(6, 0).getTime() ? 7 : 6), drawnPoints(graph).size());

        // dragging the graph to the right scrolls to earlier days
        float y = graph.getGraphContentTop() + 20;
        // Left edge before the drag, for comparison afterwards.
        double minX = viewport.getMinX(false);
        // An 80-pixel drag to the right in two 40-pixel moves, inside the content area.
        touch(graph, MotionEvent.ACTION_DOWN, graph.getGraphContentLeft() + 5, y);
        touch(graph, MotionEvent.ACTION_MOVE, graph.getGraphContentLeft() + 45, y);
        touch(graph, MotionEvent.ACTION_MOVE, graph.getGraphContentLeft() + 85, y);
        touch(graph, MotionEvent.ACTION_UP, graph.getGraphContentLeft() + 85, y);
        assertTrue(viewport.getMinX(false) < minX);

        // pinching zooms out to all thirteen days; meanwhile the probe line shows the weight and
        // BMI of the day under it (points sit at their day's midnight), not of a neighbour's
        float centre = graph.getGraphContentLeft() + graph.getGraphContentWidth() / 2f;
        pinch(graph, centre, y + 40, 300, 90, false);
        draw(graph);
        settle();
        List<String> texts = drawnTexts(graph);
        // Turns the probe line's pixel position into an x value in ms: the left edge plus its
        // fraction of the content width times the visible span.
        double probeDay = viewport.getMinX(false) + graph.getProbeLineRenderer().getPosition()
                / graph.getGraphContentWidth() * (viewport.getMaxX(false) - viewport.getMinX(false));
        // Fingers up; the zoomed-out view then draws all thirteen days on both series.
        pinch(graph, centre, y + 40, 300, 90, true);
        assertEquals(13 * 2, drawnPoints(graph).size());

        // Days between today's midnight and the probe, rounded, are counted back from the last
        // index, 12. A probe at midnight six days ago gives 12 − 6 = 6.
        int i = 12 - (int) Math.round((daysAgo(0, 0).getTime() - probeDay) / DAY);
        // Labels are matched as the default locale formats them with at most one decimal, e.g.
        // 91.2 for weight(6) and 30.6 for bmi(6).
        NumberFormat label = NumberFormat.getInstance();
        label.setMaximumFractionDigits(1);
        assertEquals(6, i);
        assertTrue(texts.toString(), texts.contains(label.format(weight(i))));
        assertTrue(texts.toString(), texts.contains(label.format(bmi(i))));
    }

    private static float weight(int day) {
        // Even days read 90 and odd days 30, plus 0.2 per day; day 6 gives 91.2 and day 7 gives
        // 31.4.
        return (day % 2 == 0 ? 90 : 30) + day * 0.2f;
    }

    private static float bmi(int day) {
        // Even days read 30 and odd days 10, plus 0.1 per day; day 6 gives 30.6.
        return (day % 2 == 0 ? 30 : 10) + day * 0.1f;
    }

    @Test
    public void glucoseGraphEndsOnTheLastReadingAndFitsHighCholesterol() {
        // A cholesterol reading of 300 mg/dL three days ago, then a glucose reading yesterday.
        serverReading("BLOOD_GLUCOSE_METER", daysAgo(3, 7), "CHOLESTEROL:MG_PER_DL=300,MMOL_PER_L=7.76");
        serverReading("BLOOD_GLUCOSE_METER", daysAgo(1, 7), "GLUCOSE:MG_PER_DL=100,MMOL_PER_L=5.55",
                "GLUCOSE_PROFILE:ENUM=1");
        MainActivity main = openMain();
        openFromMenu(main, R.id.navigatorBloodGlucoseMeterView);
        main.findViewById(R.id.openDetailedGraphButton).performClick();
        BloodGlucoseMeterMeasureHistoryGraphActivity graphActivity =
                follow(main, BloodGlucoseMeterMeasureHistoryGraphActivity.class);
        // Each reading draws one point, giving exactly two distinct centres.
        assertEquals(2, drawnPoints(graphActivity.findViewById(R.id.measureHistoryGraphView)).size());
    }
}
