package hk.com.cynerex.android.projects.andesfit.history;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;


import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;

import hk.com.cynerex.android.projects.andesfit.AppTestCase;
import hk.com.cynerex.android.projects.andesfit.activity.MainActivity;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureSetDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureValueDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.UserProfilePreferenceDao;
import hk.com.cynerex.android.projects.andesfit.db.model.Measure;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureSet;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureValue;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfilePreference;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.service.MeasureSynchronizationService;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import server.ApiServer;
import server.Store;

/**
 * The history jobs start signed in, with a default profile known to the server and to the app,
 * with the Bluetooth permissions granted, and with readings that the server keeps as the measurement jobs would have uploaded them.
 */
public abstract class HistoryTestCase extends AppTestCase {

    /**
     * Holds the controller of each activity opened through start(). openOver and backTo look up
     * the screen below here. An activity not opened that way gets null, and the call throws.
     */
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    protected Store.User user;
    protected int profileId;

    @Before
    public void signInWithDefaultProfile() {
        // Runs before each test, so every test starts signed in with a default profile.
        user = registerUser("amy@example.com", "secret12");
        signIn(user);
        profileId = addDefaultProfile(user, "Amy", "Chan").getId();

        // Every device tutorial is marked as conducted and saved before any screen opens.
        UserProfilePreference preference = AuthenticatedUser.getInstance().getDefaultUserProfilePreference();
        preference.setConductedWeighingScaleTutorial(true);
        preference.setConductedThermometerTutorial(true);
        preference.setConductedBloodPressureMeterTutorial(true);
        preference.setConductedBloodGlucoseMeterTutorial(true);
        preference.setConductedOximeterTutorial(true);
        UserProfilePreferenceDao.getInstance().save(preference);
        // Granted up front, so no Bluetooth permission request comes up during the tests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** Local time on the day so many days before today, at the given hour. */
    protected static Date daysAgo(int days, int hour) {
        // Days are taken off first and the time is set afterwards. So daysAgo(60, 8) is exactly
        // 08:00:00.000, 60 days back, across month and year ends. Zeroed fields make equal
        // arguments give equal Dates.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * A reading of the default profile as measures/add keeps it. Each set is written
     * "SUBTYPE:UNIT=value,UNIT=value", e.g. "WEIGHT:KG=70,POUND=154.3".
     */
    protected int serverReading(String type, Date date, String... sets) {
        // "WEIGHT:KG=70,POUND=154.3" becomes subtype WEIGHT with values [{KG, "70"}, {POUND,
        // "154.3"}]. Values stay strings. A set without ':' or a pair without '=' makes substring
        // throw.
        JsonObject measure = new JsonObject();
        measure.addProperty("type", type);
        measure.add("date", ApiServer.gson().toJsonTree(date));
        JsonArray valueSets = new JsonArray();
        for (String set : sets) {
            JsonObject valueSet = new JsonObject();
            valueSet.addProperty("subtype", set.substring(0, set.indexOf(':')));
            JsonArray values = new JsonArray();
            for (String unitValue : set.substring(set.indexOf(':') + 1).split(",")) {
                JsonObject value = new JsonObject();
                value.addProperty("unit", unitValue.substring(0, unitValue.indexOf('=')));
                value.addProperty("value", unitValue.substring(unitValue.indexOf('=') + 1));
                values.add(value);
            }
            valueSet.add("values", values);
            valueSets.add(valueSet);
        }
        measure.add("valueSets", valueSets);
        // Server readings and uploads draw from the same id sequence. MeasureSyncTest expects an
        // upload to get the id right after this one.
        int measureId = server.store.nextId();
        measure.addProperty("measureId", measureId);
        measure.addProperty("profileId", profileId);
        measure.add("modified", ApiServer.gson().toJsonTree(new Date(System.currentTimeMillis() - 60000)));
        server.store.measures.put(measureId, measure);
        return measureId;
    }

    /**
     * A reading saved offline through the app's DAOs, as the save pipeline leaves it (no remote
     * id yet); sets are written as for serverReading.
     */
    protected Measure localReading(String type, Date date, String... sets) {
        // Remote id 0 marks a reading that has not been uploaded. The type and each unit must be
        // enum constant names, or valueOf throws.
        Measure measure = new Measure(0, AuthenticatedUser.getInstance().getDefaultUserProfile(),
                MeasurementType.valueOf(type).ordinal(), date, date);
        // Saved in the order measure, then set, then values, because each row refers to the one
        // saved before it.
        MeasureDao.getInstance().save(measure);
        for (String set : sets) {
            MeasureSet measureSet = new MeasureSet(measure,
                    MeasurementType.valueOf(set.substring(0, set.indexOf(':'))).ordinal());
            MeasureSetDao.getInstance().save(measureSet);
            for (String unitValue : set.substring(set.indexOf(':') + 1).split(",")) {
                MeasureValueDao.getInstance().save(new MeasureValue(measureSet,
                        MeasurementUnit.valueOf(unitValue.substring(0, unitValue.indexOf('='))).ordinal(),
                        Float.parseFloat(unitValue.substring(unitValue.indexOf('=') + 1))));
            }
        }
        return measure;
    }

    /** MainActivity as the app opens it, with the measure sync it starts run through. */
    protected MainActivity openMain() {
        MainActivity main = start(MainActivity.class, null);
        // Without this run, the app would not yet hold the server readings that the screens list.
        runStartedSync();
        return main;
    }

    /** Runs the sync service runs that the app started, as the system would. */
    protected void runStartedSync() {
        try {
            runStartedServices(MeasureSynchronizationService.class);
        } catch (Exception e) {
            // Wrapped so callers need no throws clause and a failure here fails the test.
            throw new AssertionError(e);
        }
    }

    @Override
    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume. settle() then runs the work
        // these queued.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        settle();
        return controller.get();
    }

    /** Opens the screen that the given one started, over it: the one below pauses meanwhile. */
    protected <T extends Activity> T openOver(Activity below, Class<T> expected) {
        // below must have been opened through start().
        controllers.get(below).pause();
        return follow(below, expected);
    }

    /** Back to the screen below, which resumes. */
    protected void backTo(Activity below) {
        // Resuming is what lets the screen below show changes made on the screen above.
        controllers.get(below).resume();
        settle();
    }

    /** Taps an entry of MainActivity's sliding menu. */
    protected void openFromMenu(MainActivity main, int navigatorViewId) {
        main.getSlidingMenu().findViewById(navigatorViewId).performClick();
        settle();
    }
    /** Draws the view as the screen would, twice: a graph lays out its labels on the first pass. */
    protected static ShadowCanvas draw(View view) {
        // The first pass draws onto a canvas that is thrown away, so the history holds only the
        // second pass.
        view.draw(new Canvas());
        Canvas canvas = new Canvas();
        view.draw(canvas);
        return shadowOf(canvas);
    }

    /** The texts the view draws (a graph's labels and shown values). */
    protected static List<String> drawnTexts(View view) {
        ShadowCanvas canvas = draw(view);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            texts.add(canvas.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    /** The centres of the points the view draws (a graph's readings), in drawing order. */
    protected static List<PointF> drawnPoints(View view) {
        ShadowCanvas canvas = draw(view);
        List<PointF> points = new ArrayList<>();
        for (int i = 0; i < canvas.getCirclePaintHistoryCount(); i++) {
            PointF centre = new PointF(canvas.getDrawnCircle(i).centerX, canvas.getDrawnCircle(i).centerY);
            // A centre drawn more than once (PointF compares by coordinates) is kept once, at its
            // first drawing.
            if (!points.contains(centre)) {
                points.add(centre);
            }
        }
        return points;
    }

    /** A finger tap on the view at the point. */
    protected void tap(View view, PointF at) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        // Down and up at the same point, 50 ms apart, so the view sees a tap and not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
        settle();
    }
}
