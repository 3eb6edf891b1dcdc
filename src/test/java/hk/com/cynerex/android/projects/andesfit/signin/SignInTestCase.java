package hk.com.cynerex.android.projects.andesfit.signin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;

import java.util.Date;


import hk.com.cynerex.android.projects.andesfit.AppTestCase;
import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.activity.SigninSelectionActivity;
import hk.com.cynerex.android.projects.andesfit.activity.SplashActivity;
import hk.com.cynerex.android.projects.andesfit.db.dao.UserProfileDao;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import server.ApiServer;
import server.Store;

/**
 * Helpers shared by the sign-in and account job tests: the app's start signed out, results handed
 * back to the screen that asked for them, dialogs, typed fields, the network state and a server
 * profile.
 */
abstract class SignInTestCase extends AppTestCase {

    /** Starts the app from its launcher activity (signed out) and follows it to sign-in selection. */
    protected SigninSelectionActivity launchSignedOut() {
        // Built as the system launches the app, so the splash screen sees a launcher start.
        Intent launcher = MainApplication.getAppContext().getPackageManager()
                .getLaunchIntentForPackage(MainApplication.getAppPackageName());
        return follow(start(SplashActivity.class, launcher), SigninSelectionActivity.class);
    }

    /** Hands the finished child's result back to the parent that started it for a result. */
    protected void returnResult(Activity child, Activity parent) {
        // Fails early, so a parent is never handed the result of a screen still open.
        if (!child.isFinishing()) {
            throw new AssertionError(child.getClass().getSimpleName() + " did not finish");
        }
        // Robolectric matches the child's intent against those the parent started for a result.
        // The child must be one the parent started that way.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        settle();
    }

    /** Asserts which activity the given one started last. */
    protected static void assertStarted(Activity from, Class<? extends Activity> expected) {
        // Consumes the started intent. With none started, the assert compares the expected name to
        // null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(),
                intent == null ? null : intent.getComponent().getClassName());
    }

    /** The user's session with a local default profile, as an online sign-in leaves them. */
    protected void signInWithLocalProfile(Store.User user, int profileId) {
        signIn(user);
        UserProfile profile = new UserProfile(user.id);
        profile.setId(profileId);
        profile.setFirstName("Ann");
        profile.setGender(1);
        // Fixed birth date and height give a filled profile, so the app sees no missing
        // information.
        profile.setDateOfBirth(new Date(0));
        profile.setHeightInCm(170);
        // Marked synchronized, as a profile pulled at sign-in is.
        profile.setSynchronized(true);
        UserProfileDao.getInstance().save(profile);
        AuthenticatedUser.getInstance().setDefaultProfileId(profileId);
    }

    /** A profile with its basic information filled, kept by the server as the user's default. */
    protected int addServerProfile(Store.User user, String firstName) {
        JsonObject profile = new JsonObject();
        // The id comes from the store so it does not clash with other stored ids.
        int id = server.store.nextId();
        profile.addProperty("id", id);
        profile.addProperty("userId", user.id);
        profile.addProperty("firstName", firstName);
        profile.addProperty("gender", 1);
        // Dates are serialized with the server's own Gson, in the form the app reads back.
        profile.add("dob", ApiServer.gson().toJsonTree(new Date(0)));
        profile.addProperty("height", 170.0);
        profile.addProperty("weight", 65.0);
        profile.add("modified", ApiServer.gson().toJsonTree(new Date()));
        server.store.profiles.put(id, profile);
        // Set as the default so sign-in picks this profile.
        user.defaultProfileId = id;
        return id;
    }
}
