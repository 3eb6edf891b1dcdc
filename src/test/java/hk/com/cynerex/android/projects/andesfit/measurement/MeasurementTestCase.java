package hk.com.cynerex.android.projects.andesfit.measurement;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import hk.com.cynerex.android.projects.andesfit.AppTestCase;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.MainActivity;
import hk.com.cynerex.android.projects.andesfit.api.ApiHelper;
import hk.com.cynerex.android.projects.andesfit.api.request.UserProfileSaveRequest;
import hk.com.cynerex.android.projects.andesfit.db.DatabaseHelper;
import hk.com.cynerex.android.projects.andesfit.db.dao.UserProfileDao;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import server.Store;

/**
 * Base of the device measurement tests: a signed-in user whose default profile is on the server and
 * stored locally, Bluetooth permissions granted, and the app's BluetoothLeService bound for real
 * (Robolectric's real bound services), so readings go through the project's own service and parser.
 * What it changes in the sandbox is put back afterwards.
 */
public abstract class MeasurementTestCase extends AppTestCase {

    protected Store.User user;
    protected UserProfile profile;
    protected ActivityController<MainActivity> main;

    @Before
    public void signInWithDefaultProfile() {
        // Set before any screen starts so the app's BluetoothLeService is bound for real. It is
        // cleared after each test so other test classes keep Robolectric's default.
        System.setProperty("robolectric.bindRealServices", "true");
        // Animations jump to their end, as with the animator duration scale set to off: each frame
        // an animation asks for moves Robolectric's clock on by itself, so a screen that animates
        // without end (the oximeter's progress ring) would never let the looper go idle.
        setAnimatorDurationScale(0f);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // The device is reported to have Bluetooth LE.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        user = registerUser("ada@example.com", "secret-password");
        signIn(user);
        profile = new UserProfile(user.id);
        profile.setFirstName("Ada");
        profile.setGender(2);
        profile.setDateOfBirth(new GregorianCalendar(1990, 4, 20).getTime());
        profile.setHeightInCm(165);
        profile.setWeightInKg(60);
        // Saved as the app saves a profile: on the server first, then locally under the server's id.
        profile.setId(ApiHelper.getInstance().userProfileSave(
                new UserProfileSaveRequest(user.token, profile)).getUserProfileId());
        UserProfileDao.getInstance().save(profile);
        AuthenticatedUser.getInstance().setDefaultProfileId(profile.getId());
    }

    @After
    public void restoreDefaults() {
        System.clearProperty("robolectric.bindRealServices");
        setAnimatorDurationScale(1f);
        // The helper's private static instance is read by reflection and is null when the database
        // was never opened. Closing it stops the next test from reusing this test's connection.
        DatabaseHelper database = ReflectionHelpers.getStaticField(DatabaseHelper.class, "instance");
        if (database != null) {
            database.close();
        }
    }

    private static void setAnimatorDurationScale(float scale) {
        // setDurationScale is not public API, hence reflection. A scale of 0 ends animations at
        // once, and 1 restores normal speed.
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale",
                ReflectionHelpers.ClassParameter.from(float.class, scale));
    }

    /** The app's main screen (home), once per test. */
    protected MainActivity openMain() {
        // JUnit makes a new instance per test, so main starts null and the main screen is built
        // once per test.
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup();
            settle();
        }
        return main.get();
    }

    /** From the app's main screen: the device's main screen from the menu. */
    protected MainActivity openDeviceScreen(int navigatorId) {
        click(openMain(), navigatorId);
        // A first visit may open the device's tutorial; it is left unopened.
        while (shadowOf(main.get()).getNextStartedActivity() != null) {
        }
        return main.get();
    }

    /** From the app's main screen: the device's main screen from the menu, then its start button. */
    protected <T extends Activity> T startMeasuring(int navigatorId, Class<T> measurementActivity) {
        click(openDeviceScreen(navigatorId), R.id.startMeasureButton);
        return follow(main.get(), measurementActivity);
    }

    /** The main screen again once the measurement screen has closed. */
    protected MainActivity backToMain() {
        // Pause then resume runs the main screen's onResume again, as when the measurement screen
        // closes over it.
        main.pause().resume();
        settle();
        return main.get();
    }

    /** Each text is shown on the screen (texts of neighbouring views joined with " | "). */
    protected static void assertShows(Activity activity, String... texts) {
        // Spacing around separators is normalized and a trailing " |" is added, so each text
        // matches whole segments only. For example, "Glucose" matches "| Glucose |" but not
        // "Glucose after meal".
        String screen = screenText(activity).replaceAll("\\s*\\|\\s*", " | ") + " |";
        for (String text : texts) {
            assertTrue("expected \"" + text + "\" on " + screen, screen.contains("| " + text + " |"));
        }
    }

    /** Taps save, confirms the success dialog, and returns the measure the server stored last. */
    protected JsonObject save(Activity screen) {
        click(screen, R.id.createMeasureButton);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The success dialog's positive button closes the measurement screen.
        assertTrue(screen.isFinishing());
        // The highest key is taken as the latest measure; the result is null when the server
        // stored none.
        return server.store.measures.isEmpty() ? null
                : server.store.measures.get(Collections.max(server.store.measures.keySet()));
    }

    /** The value a stored measure has in the set of that subtype, in that unit. */
    protected static double value(JsonObject measure, String subtype, String unit) {
        for (JsonElement set : measure.getAsJsonArray("valueSets")) {
            if (subtype.equals(set.getAsJsonObject().get("subtype").getAsString())) {
                for (JsonElement value : set.getAsJsonObject().getAsJsonArray("values")) {
                    if (unit.equals(value.getAsJsonObject().get("unit").getAsString())) {
                        // The first value with that subtype and unit wins. Values are stored as
                        // strings, so "72.30000" parses to 72.3.
                        return Double.parseDouble(value.getAsJsonObject().get("value").getAsString());
                    }
                }
            }
        }
        // A measure without that subtype or unit fails the test.
        throw new AssertionError("no " + subtype + " in " + unit + " in " + measure);
    }

    protected static int resultCode(Activity activity) {
        return shadowOf(activity).getResultCode();
    }
}
