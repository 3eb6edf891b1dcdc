package hk.com.cynerex.android.projects.andesfit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import hk.com.cynerex.android.projects.andesfit.setting.AppSetting;
import server.ApiServer;

/**
 * Starts the app the way its host does: the manifest's launcher activity under Robolectric, then
 * every activity it starts in turn, with the REST server replacement running on 127.0.0.1, printing each screen (activity and visible texts) it reaches.
 * Run: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // start() returns the server's base URL. It is set before the launcher activity starts so
        // the app's first request already goes there.
        AppSetting.getInstance().setApiBaseUrl(new ApiServer().start());
        Intent intent = MainApplication.getAppContext().getPackageManager()
                .getLaunchIntentForPackage(MainApplication.getAppPackageName());
        while (intent != null) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Three seconds of looper time, so delayed posts run before the screen is read and the
            // next started activity is taken.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // screenText starts each text with " | ", giving lines like "SCREEN Name | text |
            // text".
            System.out.println("SCREEN " + type.getSimpleName() + AppTestCase.screenText(activity));
            // Only the first activity started is followed. The loop ends when an activity starts
            // none.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }
}
