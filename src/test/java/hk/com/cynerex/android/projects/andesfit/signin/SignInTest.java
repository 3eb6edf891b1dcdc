/*
 * Covers sign-in with email and password. Online, the session gets the server's token and default
 * profile, and the profile is stored locally as synchronised. A wrong password shows the server's
 * error and leaves the user signed out. Offline, the last user can sign in again with the same
 * password after confirming offline mode, and keeps the local default profile.
 */
package hk.com.cynerex.android.projects.andesfit.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.EntranceActivity;
import hk.com.cynerex.android.projects.andesfit.activity.MainActivity;
import hk.com.cynerex.android.projects.andesfit.activity.SigninSelectionActivity;
import hk.com.cynerex.android.projects.andesfit.activity.signin.TraditionalSignInActivity;
import hk.com.cynerex.android.projects.andesfit.db.dao.UserProfileDao;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import server.Store;

public class SignInTest extends SignInTestCase {

    /**
     * Opens the email sign-in screen from the selection screen's login button.
     */
    private TraditionalSignInActivity openSignIn(SigninSelectionActivity selection) {
        click(selection, R.id.loginButton);
        return follow(selection, TraditionalSignInActivity.class);
    }

    /**
     * Fills both fields and presses the sign-in screen's own login button, which has the same id
     * as the one on the selection screen.
     */
    private void signInWith(TraditionalSignInActivity signIn, String email, String password) {
        type(signIn, R.id.emailEditText, email);
        type(signIn, R.id.passwordEditText, password);
        click(signIn, R.id.loginButton);
    }

    @Test
    public void onlineSignInPullsTheProfilesAndOpensMain() {
        Store.User user = registerUser("ann@example.com", "secret1");
        int profileId = addServerProfile(user, "Ann");

        SigninSelectionActivity selection = launchSignedOut();
        TraditionalSignInActivity signIn = openSignIn(selection);
        signInWith(signIn, "ann@example.com", "secret1");
        // The sign-in screen returns its result to the selection screen, which then starts the
        // entrance.
        returnResult(signIn, selection);
        EntranceActivity entrance = follow(selection, EntranceActivity.class);

        AuthenticatedUser session = AuthenticatedUser.getInstance();
        assertEquals(user.id, session.getUserId());
        assertEquals(user.token, session.getUserToken());
        assertEquals(profileId, session.getDefaultProfileId());
        // The local profile is looked up by the server's profile id and user id, and it must be
        // marked synchronised.
        UserProfile profile = UserProfileDao.getInstance().getByIdAndUserId(profileId, user.id);
        assertEquals("Ann", profile.getFirstName());
        assertTrue(profile.isSynchronized());
        follow(entrance, MainActivity.class);
        // An online sign-in leaves offline mode off.
        assertFalse(session.isOfflineMode());
    }

    @Test
    public void aWrongPasswordShowsTheServerError() {
        registerUser("ann@example.com", "secret1");
        TraditionalSignInActivity signIn = openSignIn(launchSignedOut());
        signInWith(signIn, "ann@example.com", "wrong-password");

        assertEquals(signIn.getString(R.string.error_unauthenticated_user), dialogMessage());
        // The screen stays open for another try.
        assertFalse(signIn.isFinishing());
        assertFalse(AuthenticatedUser.getInstance().isAuthenticated());
    }

    @Test
    public void offlineTheLatestUserSignsInWithTheSamePassword() {
        Store.User user = registerUser("ann@example.com", "secret1");
        signInWithLocalProfile(user, 7);
        // The user info is cleared before going offline, yet the next assertion expects the email
        // to be offered again in the form.
        AuthenticatedUser.getInstance().clearUserInfo();
        setOnline(false);

        SigninSelectionActivity selection = launchSignedOut();
        TraditionalSignInActivity signIn = openSignIn(selection);
        assertEquals("ann@example.com", ((EditText) signIn.findViewById(R.id.emailEditText))
                .getText().toString());
        signInWith(signIn, "ann@example.com", "secret1");
        // With no network, the app asks the user to confirm offline sign-in before going on.
        assertEquals(signIn.getString(R.string.offlinemode_dialog_confirm_signin_offline_mode_without_internet_conn),
                dialogMessage());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        returnResult(signIn, selection);

        // Offline, the selection screen starts the main screen itself, with no entrance in
        // between.
        follow(selection, MainActivity.class);
        AuthenticatedUser session = AuthenticatedUser.getInstance();
        assertTrue(session.isOfflineMode());
        assertEquals(user.id, session.getUserId());
        // Profile 7 is the default that the earlier local sign-in saved.
        assertEquals(7, session.getDefaultProfileId());
    }
}
