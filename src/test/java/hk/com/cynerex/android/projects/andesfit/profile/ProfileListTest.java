/*
 * Tests the profile list on the main screen, online and offline. It adds a family profile,
 * switches the default or Google Fit profile, deletes a profile, and connects and disconnects
 * Facebook. Each test begins signed in with two server profiles, Ed and Flo, with Ed as the
 * default. Each opens the list through openProfileList, so started services are counted from that
 * point on. In the offline tests, a change stays local until an online start runs
 * UserProfileLoaderService.
 */
package hk.com.cynerex.android.projects.andesfit.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import com.facebook.login.LoginManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.MainActivity;
import hk.com.cynerex.android.projects.andesfit.activity.profile.RegisterUserProfileActivity;
import hk.com.cynerex.android.projects.andesfit.service.MeasureSynchronizationService;
import hk.com.cynerex.android.projects.andesfit.service.UserProfileLoaderService;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import server.Store;

public class ProfileListTest extends ProfileTestCase {

    private Store.User user;
    /**
     * Server ids of the two profiles, used to check which one is the default and which is the
     * Google Fit profile.
     */
    private int ed;
    private int flo;

    @Before
    public void signInWithTwoProfiles() {
        user = registerUser("ed@example.com", "secret1");
        ed = addServerProfile(user, "Ed", "Ng").get("id").getAsInt();
        flo = addServerProfile(user, "Flo", null).get("id").getAsInt();
        signIn(user);
    }

    @After
    public void forgetFacebookAccount() {
        // Unregisters any Facebook account a test set up, so it does not carry into the next test.
        LoginManager.registerAccount(null, null, null);
    }

    private MainActivity openProfileList(MainActivity main) {
        click(main, R.id.navigatorUserManagementView);
        // Services started while entering the app are dropped here, so startedService sees only
        // what the list itself starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        return main;
    }

    /**
     * The list whose rows the row helper finds by the name each row shows.
     */
    private static ListView list(MainActivity main) {
        return main.findViewById(R.id.userProfileListView);
    }

    @Test
    public void aFamilyProfileIsAddedFromTheList() {
        MainActivity main = openProfileList(enterApp());
        click(main, R.id.addonImageButton);
        RegisterUserProfileActivity wizard = follow(main, RegisterUserProfileActivity.class);
        answerBasics(wizard, "Gus");
        click(wizard, R.id.submitButton);
        returnResult(wizard, main);

        // The new profile joins the two existing ones on the server, and the default stays with
        // Ed.
        assertEquals(3, server.store.profiles.size());
        assertEquals(ed, AuthenticatedUser.getInstance().getDefaultProfileId());
        row(list(main), "Gus");
    }

    @Test
    public void addingAProfileIsRefusedOffline() {
        enterApp();
        MainActivity main = openProfileList(enterAppOffline());
        click(main, R.id.addonImageButton);
        // Offline, the add button shows a not-supported message instead of opening the wizard.
        assertEquals(string(R.string.offlinemode_dialog_operation_not_supported), dialogMessage());
        // Drains every activity started so far and checks that none is the wizard. An intent
        // without a component is compared as null.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNotEquals(RegisterUserProfileActivity.class.getName(),
                    started.getComponent() == null ? null : started.getComponent().getClassName());
        }
    }

    @Test
    public void tappingARowSwitchesTheDefaultProfileAndLoadsItsMeasures() {
        MainActivity main = openProfileList(enterApp());
        // A tap goes to the row's front view. The delete button needs the row swiped open first,
        // as in the delete test.
        tap(row(list(main), "Flo").findViewById(R.id.swipelist_frontview));
        assertEquals(string(R.string.profile_switch_dialog_confirmation), dialogMessage());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        // The switch reaches both the server and the local session at once.
        assertEquals(flo, user.defaultProfileId);
        assertEquals(flo, AuthenticatedUser.getInstance().getDefaultProfileId());
        // A measure sync is then started to load only Flo's delta. Its extras must match those
        // built by the service's own intent factory.
        assertExtras(MeasureSynchronizationService.makeIntentToLoadMeasureDeltaOnly(
                RuntimeEnvironment.getApplication(), user.id, flo), startedService(MeasureSynchronizationService.class));
        assertEquals(string(R.string.profile_switch_dialog_succeeded), dialogMessage());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Once the success dialog is closed, the screen shows Flo.
        assertTrue(screenText(main), screenText(main).contains("Flo"));
    }

    @Test
    public void aSwitchMadeOfflineIsUploadedOnTheNextOnlineStart() {
        enterApp();
        MainActivity main = openProfileList(enterAppOffline());
        tap(row(list(main), "Flo").findViewById(R.id.swipelist_frontview));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Offline, the switch is made only locally. The server keeps Ed until an online start runs
        // the profile loader.
        assertEquals(flo, AuthenticatedUser.getInstance().getDefaultProfileId());
        assertEquals(ed, user.defaultProfileId);

        setOnline(true);
        enterApp();
        runService(UserProfileLoaderService.class);
        assertEquals(flo, user.defaultProfileId);
    }

    @Test
    public void withGoogleFitForwardingATapCanPickTheGoogleFitProfile() {
        AuthenticatedUser.getInstance().setForwardDataToGoogleFitEnabled(true);
        MainActivity main = openProfileList(enterApp());
        tap(row(list(main), "Flo").findViewById(R.id.swipelist_frontview));
        // With Google Fit forwarding on, the tap offers a choice first. Item 1 makes the tapped
        // profile the Google Fit profile, leaving the default as it was.
        pickItem(1);
        assertEquals(string(R.string.profile_switch_set_googlefit_confirmation), dialogMessage());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        assertEquals(flo, AuthenticatedUser.getInstance().getGoogleFitProfileId());
        assertEquals(ed, AuthenticatedUser.getInstance().getDefaultProfileId());
        assertTrue(row(list(main), "Flo").findViewById(R.id.googleFitProfileMarkView).isShown());
    }

    @Test
    public void swipingARowDeletesItButNotTheDefaultProfile() {
        MainActivity main = openProfileList(enterApp());
        // Row 0 is opened for Ed. Ed is the default, so the delete is refused with an error
        // instead of a confirmation.
        swipeOpen(list(main), 0);
        tap(row(list(main), "Ed Ng").findViewById(R.id.deleteButton));
        assertEquals(string(R.string.profile_delete_dialog_error_default_profile), dialogMessage());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        swipeOpen(list(main), 1);
        tap(row(list(main), "Flo").findViewById(R.id.deleteButton));
        assertEquals(string(R.string.profile_delete_dialog_confirmation), dialogMessage());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.profile_delete_dialog_succeeded), dialogMessage());
        // After Flo is deleted, only Ed remains, both on the server and in the list.
        assertEquals(1, server.store.profiles.size());
        assertEquals(1, list(main).getChildCount());
        row(list(main), "Ed Ng");
    }

    @Test
    public void facebookIsConnectedAndDisconnectedFromTheList() {
        // Registers the account that the Facebook login returns in this test. The @After method
        // clears it.
        LoginManager.registerAccount("fb-77", "fb-token", "ed@example.com");
        MainActivity main = openProfileList(enterApp());
        Button toggle = main.findViewById(R.id.toggleFacebookConnectivityButton);
        assertEquals(string(R.string.user_button_connect_facebook), toggle.getText().toString());

        // Connecting stores the Facebook id and token on the user and switches the button to its
        // disconnect label.
        tap(toggle);
        assertEquals(string(R.string.user_connect_facebook_success), dialogMessage());
        assertEquals("fb-77", user.facebookId);
        assertEquals("fb-token", user.facebookToken);
        assertEquals(string(R.string.user_button_disconnect_facebook), toggle.getText().toString());

        // The success dialog is closed before the toggle is tapped again.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        tap(toggle);
        assertEquals(string(R.string.user_disconnect_facebook_success), dialogMessage());
        // Disconnecting clears the id and brings back the connect label.
        assertNull(user.facebookId);
        assertEquals(string(R.string.user_button_connect_facebook), toggle.getText().toString());
    }
}
