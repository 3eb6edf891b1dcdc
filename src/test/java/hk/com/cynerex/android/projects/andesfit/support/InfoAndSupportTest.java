/*
 * Opens info and support through MainActivity's sliding menu for a signed-in user with a default
 * profile, then checks what the screen shows and which intent each row starts. The Google Fit row
 * is taken both ways, with the connection result handed back by hand. The second test picks a new
 * language and follows the ProcessPhoenix restart intent back into MainActivity. nextStarted skips
 * permission prompts, so each check sees the row's own intent.
 */
package hk.com.cynerex.android.projects.andesfit.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.ArrayList;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import hk.com.cynerex.android.projects.andesfit.AppTestCase;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.MainActivity;
import hk.com.cynerex.android.projects.andesfit.activity.profile.MetricUnitPreferenceActivity;
import hk.com.cynerex.android.projects.andesfit.activity.serviceConnection.ConnectGoogleFitActivity;
import hk.com.cynerex.android.projects.andesfit.activity.signin.TermsAndConditionActivity;
import hk.com.cynerex.android.projects.andesfit.fragment.support.InfoAndSupportFragment;
import hk.com.cynerex.android.projects.andesfit.setting.AppSetting;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import server.Store;

public class InfoAndSupportTest extends AppTestCase {

    /**
     * Opened in setup; both tests and nextStarted read the intents it starts.
     */
    private MainActivity main;

    @Before
    public void openInfoAndSupport() {
        Store.User user = registerUser("ann@example.com", "secret");
        signIn(user);
        addDefaultProfile(user, "Ann", "Lee");
        main = start(MainActivity.class, null);
        click(main, R.id.toggleSlidingMenuButton);
        click(main, R.id.navigatorInfoAndSupportView);
    }

    @Test
    public void showsTheVersionAndOpensUnitsSupportWebsiteTermsAndGoogleFit() throws Exception {
        // Read from the package manager, so the expected version follows the build.
        String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        String screen = screenText(main);
        // The whole screen text is the failure message, showing what was rendered.
        assertTrue(screen, screen.contains("Version | " + version) && screen.contains("English")
                && screen.contains("Google Fit | Not connected"));

        click(main, R.id.metricUnitSettingRow);
        assertEquals(MetricUnitPreferenceActivity.class.getName(), nextStarted().getComponent().getClassName());
        click(main, R.id.supportContactSettingRow);
        // The support row's intent carries the mail intent as its EXTRA_INTENT; the address is the
        // data's scheme-specific part.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@example.com", mail.getData().getSchemeSpecificPart());
        click(main, R.id.websiteSettingRow);
        assertEquals("https://www.example.com/", nextStarted().getData().toString());
        click(main, R.id.tcSettingRow);
        assertEquals(TermsAndConditionActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Google Fit: off opens the connection screen; on asks before turning it off.
        click(main, R.id.googleFitSettingRow);
        // Kept so its result can be handed back to main below.
        Intent connect = nextStarted();
        assertEquals(ConnectGoogleFitActivity.class.getName(), connect.getComponent().getClassName());
        // Set before delivering RESULT_OK with no data; the row must read Connected once the
        // result arrives.
        AuthenticatedUser.getInstance().setForwardDataToGoogleFitEnabled(true);
        shadowOf(main).receiveResult(connect, Activity.RESULT_OK, null);
        settle();
        assertTrue(screenText(main).contains("Google Fit | Connected"));
        click(main, R.id.googleFitSettingRow);
        // The positive button confirms turning it off; both the row and the stored flag must then
        // show off.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(screenText(main).contains("Google Fit | Not connected"));
        assertTrue(!AuthenticatedUser.getInstance().isForwardDataToGoogleFitEnabled());
    }

    @Test
    public void aNewLanguageRestartsTheAppIntoInfoAndSupportInThatLanguage() {
        click(main, R.id.languageSettingRow);
        AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
        ((WheelView) languages.findViewById(R.id.optionWheelView)).setCurrentItem(1);
        languages.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("zh", AppSetting.getInstance().getPreferredLocaleLanguage());
        assertEquals("TW", AppSetting.getInstance().getPreferredLocaleCountry());

        // ProcessPhoenix restarts the process with the intents it was given.
        Intent phoenix = nextStarted();
        assertEquals("com.jakewharton.processphoenix.ProcessPhoenix", phoenix.getComponent().getClassName());
        // The restart intents are read from the extra; the first one is started here as the new
        // MainActivity.
        ArrayList<Intent> restart = phoenix.getParcelableArrayListExtra("phoenix_restart_intents");
        MainActivity reborn = start(MainActivity.class, restart.get(0));
        // The restart must reopen InfoAndSupportFragment in the container rather than the default
        // screen.
        assertTrue(reborn.getSupportFragmentManager().findFragmentById(R.id.container) instanceof InfoAndSupportFragment);
        String screen = screenText(reborn);
        // Heading, language row and version label must all appear in the new language.
        assertTrue(screen, screen.contains("資訊及支援") && screen.contains("語言 | 繁體中文") && screen.contains("版本"));
    }

    /** The next activity started, passing over permission prompts. */
    private Intent nextStarted() {
        Intent intent;
        // The loop body is empty: the condition both takes the next intent and skips it while it
        // is a permission prompt.
        while ((intent = shadowOf(main).getNextStartedActivity()) != null
                && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
        }
        // Null when no intent other than permission prompts remains.
        return intent;
    }
}
