/*
 * Covers behaviour at app start. Each launch records an app-launch checkpoint, which is kept
 * locally while offline and reaches the test server once a network is back. A locale chosen in the
 * app settings must also survive a system configuration change.
 */
package hk.com.cynerex.android.projects.andesfit.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.google.gson.JsonObject;

import org.acra.ACRA;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.db.dao.PendingCheckpointDao;
import hk.com.cynerex.android.projects.andesfit.setting.AppSetting;

public class AppLaunchTest extends SignInTestCase {

    @Test
    @SuppressWarnings("deprecation")
    public void launchesAreRecordedAndUploadedOnceOnline() {
        // The application under test must already have set up crash reporting.
        assertTrue(ACRA.isInitialised());
        ConnectivityManager cm = (ConnectivityManager) MainApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved before going offline, so it can be put back as it was.
        NetworkInfo network = cm.getActiveNetworkInfo();

        setOnline(false);
        launchSignedOut();
        // Offline, the launch is queued locally and nothing reaches the server.
        assertEquals(1, PendingCheckpointDao.getInstance().countAll());
        assertEquals(0, server.store.checkpoints.size());

        shadowOf(cm).setActiveNetworkInfo(network);
        launchSignedOut();
        // Back online, the second launch empties the queue and the server holds two checkpoints,
        // which counts the queued launch and the new one.
        assertEquals(0, PendingCheckpointDao.getInstance().countAll());
        assertEquals(2, server.store.checkpoints.size());
        JsonObject checkpoint = server.store.checkpoints.get(0);
        // The first checkpoint's code is the package name plus ".appLaunch" and its frequency is
        // 1. Its extra properties begin with the platform name and then the device model.
        assertEquals(MainApplication.getAppPackageName() + ".appLaunch", checkpoint.get("code").getAsString());
        assertEquals("app_launch", checkpoint.get("name").getAsString());
        assertEquals(1, checkpoint.get("frequency").getAsInt());
        assertEquals("android", checkpoint.getAsJsonArray("arbitraryProperties").get(0).getAsString());
        assertEquals(Build.MODEL, checkpoint.getAsJsonArray("arbitraryProperties").get(1).getAsString());
    }

    @Test
    public void theChosenLanguageOutlivesAConfigurationChange() {
        // The default locale is put back in finally, so a locale set during the test does not
        // carry into later tests.
        Locale systemDefault = Locale.getDefault();
        try {
            AppSetting.getInstance().setPreferredLocale("zh", "TW");
            Application app = RuntimeEnvironment.getApplication();
            Configuration changed = new Configuration(app.getResources().getConfiguration());
            changed.setLocale(Locale.FRANCE);
            // The resources are updated and the application is told, as on a real configuration
            // change, using a locale other than the chosen one.
            app.getResources().updateConfiguration(changed, null);
            app.onConfigurationChanged(changed);

            // The preferred zh-TW must win over the French configuration.
            assertEquals(new Locale("zh", "TW"), app.getResources().getConfiguration().getLocales().get(0));
        } finally {
            Locale.setDefault(systemDefault);
        }
    }
}
