/*
 * Launches the splash screen from the package's launcher intent under Robolectric and checks where
 * it sends the user. With no saved token it should go to sign-in selection. With a sign-in token
 * that expires an hour from now it should go to the entrance screen. launch() sets the activity
 * up, lets two seconds of main-looper time pass, requires the splash to be finishing, and returns
 * the next activity it started.
 */
package hk.com.cynerex.android.projects.andesfit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import hk.com.cynerex.android.projects.andesfit.AppTestCase;
import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;

public class SplashActivityTest extends AppTestCase {

    private Intent launch() {
        Intent launcher = MainApplication.getAppContext().getPackageManager()
                .getLaunchIntentForPackage(MainApplication.getAppPackageName());
        assertNotNull(launcher);
        ActivityController<SplashActivity> controller =
                Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        assertNotNull(controller.get().findViewById(android.R.id.content));
        // Advances the paused main looper by two seconds and runs whatever falls due; work posted
        // for later stays queued, and the isFinishing check below would then fail.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(controller.get().isFinishing());
        // Null when nothing was started, in which case the callers' getComponent() throws rather
        // than failing an assert.
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void signedOutUserGoesToSignInSelection() {
        assertEquals(SigninSelectionActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void signedInUserGoesToEntrance() {
        // 3600000 ms is one hour, so the token's expiry lies ahead of the clock when the splash
        // runs.
        AuthenticatedUser.getInstance().saveSignInToken(2, "user@example.com", "token",
                new Date(System.currentTimeMillis() + 3600000L), null, null);
        assertEquals(EntranceActivity.class.getName(), launch().getComponent().getClassName());
    }
}
