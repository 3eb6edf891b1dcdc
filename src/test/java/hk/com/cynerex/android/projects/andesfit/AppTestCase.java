package hk.com.cynerex.android.projects.andesfit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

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
        user.id = server.store.nextId() + 1;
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
