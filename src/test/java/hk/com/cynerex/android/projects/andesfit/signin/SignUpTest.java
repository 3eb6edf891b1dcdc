/*
 * Drives sign-up from a signed-out launch: sign-in selection opens SignUpActivity, the terms image
 * gates its button, and valid entries create an account on the test server that the app then holds
 * as its online user. The second test runs bad entries through the same form and checks the dialog
 * message each one gets.
 */
package hk.com.cynerex.android.projects.andesfit.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.EntranceActivity;
import hk.com.cynerex.android.projects.andesfit.activity.SigninSelectionActivity;
import hk.com.cynerex.android.projects.andesfit.activity.profile.RegisterUserProfileActivity;
import hk.com.cynerex.android.projects.andesfit.activity.signin.SignUpActivity;
import hk.com.cynerex.android.projects.andesfit.activity.signin.TermsAndConditionActivity;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.util.AppUtil;
import server.Store;

public class SignUpTest extends SignInTestCase {

    @Test
    public void signUpLeadsToTheFirstProfileRegistration() {
        // Starts from the launcher intent and follows the splash screen, so it also checks that a
        // signed-out start lands on sign-in selection.
        SigninSelectionActivity selection = launchSignedOut();
        click(selection, R.id.registerButton);
        SignUpActivity signUp = follow(selection, SignUpActivity.class);

        assertFalse(signUp.findViewById(R.id.signUpButton).isEnabled());
        click(signUp, R.id.tncTextView);
        TermsAndConditionActivity terms = follow(signUp, TermsAndConditionActivity.class);
        click(terms, R.id.tcCloseButton);
        assertTrue(terms.isFinishing());
        // The button is checked disabled before this click and enabled after it.
        click(signUp, R.id.tncImageView);
        assertTrue(signUp.findViewById(R.id.signUpButton).isEnabled());

        type(signUp, R.id.emailEditText, "new@example.com");
        type(signUp, R.id.passwordEditText, "secret1");
        type(signUp, R.id.retypePasswordEditText, "secret1");
        click(signUp, R.id.signUpButton);
        // returnResult throws an AssertionError unless signUp is finishing, then hands its result
        // code and intent to selection; a successful sign-up must therefore close its screen with
        // a result.
        returnResult(signUp, selection);

        Store.User user = server.store.findUserByEmail("new@example.com");
        // The server's stored hash must equal AppUtil.sha256 of the typed password.
        assertEquals(AppUtil.sha256("secret1"), user.passwordHash);
        assertEquals(user.id, AuthenticatedUser.getInstance().getUserId());
        // the first account on a fresh server is not taken for the offline demo user
        assertFalse(AuthenticatedUser.getInstance().isOfflineMode());
        EntranceActivity entrance = follow(selection, EntranceActivity.class);
        // assertStarted compares class names of the next intent the entrance started; if it
        // started none, the expected name is compared with null and fails.
        assertStarted(entrance, RegisterUserProfileActivity.class);
    }

    @Test
    public void badEntriesAndAUsedEmailAreRefusedWithTheirMessages() {
        // Registered first, so the last case reaches the server's check for a used email.
        registerUser("used@example.com", "secret1");
        SignUpActivity signUp = start(SignUpActivity.class, new Intent());
        // Enables the sign-up button, so every case below reaches the checks.
        click(signUp, R.id.tncImageView);

        // Each row holds email, password, retyped password and the expected dialog message; the
        // length message is formatted with 6 and 20, so "abc" (3 characters) is refused.
        String[][] cases = {
                {"", "secret1", "secret1", signUp.getString(R.string.signin_error_empty_email_or_password)},
                {"new.example.com", "secret1", "secret1", signUp.getString(R.string.signin_error_invalid_email)},
                {"new@example.com", "secret1", "secret2", signUp.getString(R.string.signin_error_unmatch_passwords)},
                {"new@example.com", "abc", "abc", signUp.getString(R.string.signin_error_bad_password_length, 6, 20)},
                {"used@example.com", "secret1", "secret1", signUp.getString(R.string.error_signup_email_used)},
        };
        for (String[] c : cases) {
            type(signUp, R.id.emailEditText, c[0]);
            type(signUp, R.id.passwordEditText, c[1]);
            type(signUp, R.id.retypePasswordEditText, c[2]);
            click(signUp, R.id.signUpButton);
            // The email is the failure message, naming the case that broke.
            assertEquals(c[0], c[3], dialogMessage());
        }
        assertFalse(signUp.isFinishing());
        // None of the refusals closes the screen or adds an account: the store still holds only
        // the user registered at the start.
        assertEquals(1, server.store.users.size());
    }
}
