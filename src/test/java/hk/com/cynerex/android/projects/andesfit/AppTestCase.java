package hk.com.cynerex.android.projects.andesfit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.ConnectivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureSetDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureValueDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.UserProfileDao;
import hk.com.cynerex.android.projects.andesfit.db.model.Measure;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureSet;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureValue;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.metric.standard.WeightStandard;
import hk.com.cynerex.android.projects.andesfit.setting.AppSetting;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.util.AppUtil;
import server.ApiServer;
import server.Store;

/**
 * Base of the job tests: the app under Robolectric talking to the REST server replacement on
 * 127.0.0.1. AsyncTasks run inline; their results arrive when the main looper is idled (settle()).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /** The app's singletons: each test's application starts without the previous test's. */
    private static final String[] SINGLETONS = {"util.FormattingUtil", "ui.SwipeListViewHelper",
            "setting.AppSetting", "setting.LatestUser", "setting.AuthenticatedUser", "api.ApiHelper",
            "db.DatabaseHelper", "db.dao.MeasureDao", "db.dao.MeasureSetDao", "db.dao.MeasureValueDao",
            "db.dao.GoalDao", "db.dao.GoalValueDao", "db.dao.GoalMeasureSetDao", "db.dao.GoalMeasureValueDao",
            "db.dao.UserProfileDao", "db.dao.UserProfilePreferenceDao", "db.dao.PendingCheckpointDao"};

    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        for (String name : SINGLETONS) {
            Field instance = Class.forName("hk.com.cynerex.android.projects.andesfit." + name)
                    .getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Robolectric keeps the shared folders (Download, Pictures) outside its external storage
        // folder; on a device they lie inside it, where the app's FileProvider looks for them.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // FileProvider keeps the folders that it read for the first test; each test has its own.
        Field fileProviderRoots = FileProvider.class.getDeclaredField("sCache");
        fileProviderRoots.setAccessible(true);
        ((Map<?, ?>) fileProviderRoots.get(null)).clear();
        server = new ApiServer();
        AppSetting.getInstance().setApiBaseUrl(server.start());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A user known to the server, as a sign-up would leave it. */
    protected Store.User registerUser(String email, String password) {
        Store.User user = new Store.User();
        user.id = server.store.nextId();
        user.email = email;
        user.passwordHash = AppUtil.sha256(password);
        user.token = "token-" + user.id;
        user.tokenExpiry = new Date(System.currentTimeMillis() + 3600000L);
        server.store.users.put(user.id, user);
        return user;
    }

    /** The app's session for the user, as a sign-in would leave it. */
    protected void signIn(Store.User user) {
        AuthenticatedUser.getInstance().saveSignInToken(user.id, user.email, user.passwordHash, user.token,
                user.tokenExpiry, user.facebookId, user.facebookToken);
    }

    /** The user's filled-in default profile, held by the server and the app's database alike. */
    protected UserProfile addDefaultProfile(Store.User user, String firstName, String lastName) {
        UserProfile profile = UserProfile.createDemoUser(user.id, server.store.nextId(), firstName);
        profile.setLastName(lastName);
        profile.setGender(1);
        profile.setSynchronized(true);
        JsonObject remote = new JsonObject();
        remote.addProperty("id", profile.getId());
        remote.addProperty("userId", user.id);
        remote.addProperty("firstName", firstName);
        remote.addProperty("lastName", lastName);
        server.store.profiles.put(profile.getId(), remote);
        user.defaultProfileId = profile.getId();
        UserProfileDao.getInstance().save(profile);
        AuthenticatedUser.getInstance().setDefaultProfileId(profile.getId());
        return profile;
    }

    /**
     * A reading of one subtype (e.g. WEIGHT) as the app leaves an uploaded one: in its database and,
     * in the form measures/add keeps, on the server. The units and values alternate.
     */
    protected void addReading(UserProfile profile, MeasurementType type, Date date, MeasurementType subtype,
            Object... unitsAndValues) {
        int measureId = server.store.nextId();
        Measure measure = new Measure(measureId, profile, type.ordinal(), date, date);
        MeasureDao.getInstance().save(measure);
        MeasureSet set = new MeasureSet(measure, subtype.ordinal());
        MeasureSetDao.getInstance().save(set);
        JsonArray values = new JsonArray();
        for (int i = 0; i < unitsAndValues.length; i += 2) {
            MeasurementUnit unit = (MeasurementUnit) unitsAndValues[i];
            float value = ((Number) unitsAndValues[i + 1]).floatValue();
            MeasureValueDao.getInstance().save(new MeasureValue(set, unit.ordinal(), value));
            JsonObject sent = new JsonObject();
            sent.addProperty("unit", unit.toString());
            sent.addProperty("value", String.format(Locale.US, "%.5f", value));
            values.add(sent);
        }
        JsonObject valueSet = new JsonObject();
        valueSet.addProperty("subtype", subtype.toString());
        valueSet.add("values", values);
        JsonObject entry = new JsonObject();
        entry.addProperty("type", type.toString());
        entry.add("date", ApiServer.gson().toJsonTree(date));
        entry.add("valueSets", new JsonArray());
        entry.getAsJsonArray("valueSets").add(valueSet);
        entry.addProperty("measureId", measureId);
        entry.addProperty("profileId", profile.getId());
        entry.add("modified", entry.get("date"));
        server.store.measures.put(measureId, entry);
    }

    /** A scale reading of the body weight, in kg, pound and stone as the app keeps it. */
    protected void addWeight(UserProfile profile, Date date, float kg) {
        addReading(profile, MeasurementType.SCALE, date, MeasurementType.WEIGHT, MeasurementUnit.KG, kg,
                MeasurementUnit.POUND, WeightStandard.kgToPound(kg), MeasurementUnit.STONE, WeightStandard.kgToStone(kg));
    }

    /**
     * The local time moved by half the zone's offset, so that its date is the same locally and in
     * UTC: hours from 9 to 15 keep it so in every zone. The DAOs' SQL works out local days in the
     * process's zone (TZ), which -Duser.timezone leaves as it is.
     */
    protected static Date sameDateInUtc(Date local) {
        return new Date(local.getTime() + TimeZone.getDefault().getOffset(local.getTime()) / 2);
    }

    /** Runs the started services of this class, in order, until none is left; others are dropped. */
    protected void runStartedServices(Class<? extends IntentService> type) throws Exception {
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                handle.invoke(Robolectric.buildIntentService(type, intent).create().get(), intent);
                settle();
            }
        }
    }

    /** Sets the number picker's wheels to the digits, e.g. "065.0", and confirms. */
    protected void pickNumber(String digits) {
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        int[] wheels = {R.id.digit2WheelView, R.id.digit1WheelView, R.id.digit0WheelView, R.id.decimalPoint0WheelView};
        String figures = digits.replace(".", "");
        for (int i = 0; i < wheels.length; i++) {
            turnTo(picker.findViewById(wheels[i]), figures.charAt(i));
        }
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * Turns the wheel to its item that shows the digit: the wheels list 9 down to 0, the leading
     * one only from the range's first digit.
     */
    protected static void turnTo(WheelView wheel, char digit) {
        try {
            Field adapterField = WheelView.class.getDeclaredField("viewAdapter");
            adapterField.setAccessible(true);
            AbstractWheelTextAdapter adapter = (AbstractWheelTextAdapter) adapterField.get(wheel);
            for (int i = 0; i < adapter.getItemsCount(); i++) {
                if (String.valueOf(digit).contentEquals(((TextView) adapter.getItem(i, null)).getText())) {
                    wheel.setCurrentItem(i);
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no " + digit + " on the wheel");
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Starts the activity that the given one started last (asserting its class), and returns it. */
    protected <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " but started " + intent);
        }
        return start(expected, intent);
    }

    /** Runs what is due on the main looper, including delayed posts and AsyncTask results. */
    protected void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
    }

    protected void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The message of the alert dialog shown last, while it shows; else null. */
    protected static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }

    /** Presses a button of the alert dialog shown last. */
    protected void pressDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        settle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Takes the device's network away, or gives it back. */
    protected void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (network == null) {
            network = manager.getActiveNetworkInfo();
        }
        shadowOf(manager).setActiveNetworkInfo(online ? network : null);
    }

    private NetworkInfo network;

    /** Every text shown on the activity's window, joined with " | ". */
    protected static String screenText(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
