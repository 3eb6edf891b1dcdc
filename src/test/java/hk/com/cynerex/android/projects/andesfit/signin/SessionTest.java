/*
 * Covers two ways a session ends. A stored token past its expiry sends the user from the splash
 * through the entrance to a second sign-in screen with the email locked, and backing out of that
 * screen signs out and opens sign-in selection. Signing out from the user management menu ends the
 * same way but keeps the last email.
 */
package hk.com.cynerex.android.projects.andesfit.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.EntranceActivity;
import hk.com.cynerex.android.projects.andesfit.activity.MainActivity;
import hk.com.cynerex.android.projects.andesfit.activity.SigninSelectionActivity;
import hk.com.cynerex.android.projects.andesfit.activity.SplashActivity;
import hk.com.cynerex.android.projects.andesfit.activity.signin.TraditionalSignInActivity;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import server.Store;

public class SessionTest extends SignInTestCase {

    @Test
    public void anExpiredTokenAsksToSignInAgainAndCancellingSignsOut() {
        Store.User user = registerUser("ann@example.com", "secret1");
        signIn(user);
        // The expiry is set one second in the past, after signing in, so the next start finds the
        // token expired.
        user.tokenExpiry = new Date(System.currentTimeMillis() - 1000);

        EntranceActivity entrance = follow(start(SplashActivity.class, new Intent()), EntranceActivity.class);
        TraditionalSignInActivity relogin = follow(entrance, TraditionalSignInActivity.class);
        assertEquals(relogin.getString(R.string.error_token_expired), dialogMessage());
        EditText email = relogin.findViewById(R.id.emailEditText);
        assertEquals("ann@example.com", email.getText().toString());
        assertFalse(email.isEnabled());

        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Back cancels the second sign-in, and its result is handed to the entrance by hand.
        relogin.onBackPressed();
        returnResult(relogin, entrance);

        // The entrance finishes, the session is cleared, and the next activity the app starts is
        // sign-in selection.
        assertTrue(entrance.isFinishing());
        assertFalse(AuthenticatedUser.getInstance().isAuthenticated());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SigninSelectionActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void signingOutFromTheProfileListReturnsToSignInSelection() {
        Store.User user = registerUser("ann@example.com", "secret1");
        signInWithLocalProfile(user, 7);
        MainActivity main = start(MainActivity.class, new Intent());

        // The user management entry sits in the sliding menu, so it is found there and clicked
        // directly, then settled.
        main.getSlidingMenu().findViewById(R.id.navigatorUserManagementView).performClick();
        settle();
        click(main, R.id.signoutButton);
        assertEquals(main.getString(R.string.user_dialog_signout), dialogMessage());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        assertTrue(main.isFinishing());
        assertStarted(main, SigninSelectionActivity.class);
        assertFalse(AuthenticatedUser.getInstance().isAuthenticated());
        // The last user's email is kept after sign-out.
        assertEquals("ann@example.com", AuthenticatedUser.getInstance().getLatestUserEmail());
    }
}
