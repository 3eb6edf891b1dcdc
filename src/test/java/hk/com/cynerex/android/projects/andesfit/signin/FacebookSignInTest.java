/*
 * Covers sign-in with a Facebook account. An account whose id is linked to a server user signs
 * straight in and goes to the main screen. An unknown account leads to sign-up with the Facebook
 * email filled in and locked, and then to profile registration. LoginManager.registerAccount sets
 * which account the login reports.
 */
package hk.com.cynerex.android.projects.andesfit.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.facebook.login.LoginManager;

import org.junit.After;
import org.junit.Test;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.EntranceActivity;
import hk.com.cynerex.android.projects.andesfit.activity.MainActivity;
import hk.com.cynerex.android.projects.andesfit.activity.SigninSelectionActivity;
import hk.com.cynerex.android.projects.andesfit.activity.profile.RegisterUserProfileActivity;
import hk.com.cynerex.android.projects.andesfit.activity.signin.SignUpActivity;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import server.Store;

public class FacebookSignInTest extends SignInTestCase {

    /**
     * Clears the account after each test, so a later test does not sign in with it.
     */
    @After
    public void forgetFacebookAccount() {
        LoginManager.registerAccount(null, null, null);
    }

    @Test
    public void aRegisteredFacebookAccountSignsIn() {
        Store.User user = registerUser("ann@example.com", "secret1");
        // Linking the Facebook id to the server user is what makes this a sign-in rather than a
        // sign-up.
        user.facebookId = "fb-100";
        addServerProfile(user, "Ann");
        LoginManager.registerAccount("fb-100", "fb-token", "ann@example.com");

        SigninSelectionActivity selection = launchSignedOut();
        click(selection, R.id.signInWithFacebookButton);

        AuthenticatedUser session = AuthenticatedUser.getInstance();
        assertEquals(user.id, session.getUserId());
        assertEquals("fb-100", session.getFacebookId());
        assertEquals("fb-token", session.getFacebookToken());
        // The server also keeps the token the app sent to it.
        assertEquals("fb-token", user.facebookToken);
        EntranceActivity entrance = follow(selection, EntranceActivity.class);
        // Because the server has a profile, the entrance goes on to the main screen.
        assertStarted(entrance, MainActivity.class);
    }

    @Test
    public void anUnregisteredFacebookAccountSignsUpWithItsEmailFixed() {
        LoginManager.registerAccount("fb-200", "fb-token", "bob@example.com");

        SigninSelectionActivity selection = launchSignedOut();
        click(selection, R.id.signInWithFacebookButton);
        SignUpActivity signUp = follow(selection, SignUpActivity.class);
        EditText email = signUp.findViewById(R.id.emailEditText);
        assertEquals("bob@example.com", email.getText().toString());
        // The email field is disabled, so the new account keeps the Facebook address.
        assertFalse(email.isEnabled());

        click(signUp, R.id.tncImageView);
        type(signUp, R.id.passwordEditText, "secret1");
        type(signUp, R.id.retypePasswordEditText, "secret1");
        // The sign-up screen hands its result back to the selection screen, which then starts the
        // entrance.
        click(signUp, R.id.signUpButton);
        returnResult(signUp, selection);

        // The new server user carries the Facebook id, and the session is not in offline mode.
        Store.User user = server.store.findUserByEmail("bob@example.com");
        assertEquals("fb-200", user.facebookId);
        assertEquals(user.id, AuthenticatedUser.getInstance().getUserId());
        assertEquals("fb-200", AuthenticatedUser.getInstance().getFacebookId());
        assertFalse(AuthenticatedUser.getInstance().isOfflineMode());
        EntranceActivity entrance = follow(selection, EntranceActivity.class);
        // With no profile yet, the entrance goes on to profile registration.
        assertStarted(entrance, RegisterUserProfileActivity.class);
    }
}
