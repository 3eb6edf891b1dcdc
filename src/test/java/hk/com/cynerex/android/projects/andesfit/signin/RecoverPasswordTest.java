/*
 * Checks password recovery, reached from the email sign-in screen. An address without an at sign
 * is refused with an error dialog and the screen stays open. A registered address gets the sent
 * message, and the screen closes only once that dialog is confirmed.
 */
package hk.com.cynerex.android.projects.andesfit.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import org.junit.Test;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.SigninSelectionActivity;
import hk.com.cynerex.android.projects.andesfit.activity.signin.RecoverPasswordActivity;
import hk.com.cynerex.android.projects.andesfit.activity.signin.TraditionalSignInActivity;

public class RecoverPasswordTest extends SignInTestCase {

    @Test
    public void aBadEmailIsRefusedAndARegisteredOneGetsTheEmail() {
        registerUser("ann@example.com", "secret1");
        SigninSelectionActivity selection = launchSignedOut();
        click(selection, R.id.loginButton);
        TraditionalSignInActivity signIn = follow(selection, TraditionalSignInActivity.class);
        click(signIn, R.id.recoverPasswordAnchorView);
        RecoverPasswordActivity recover = follow(signIn, RecoverPasswordActivity.class);

        type(recover, R.id.emailEditText, "ann.example.com");
        click(recover, R.id.submitButton);
        // The expected error text ends in a newline, as the screen shows it.
        assertEquals(recover.getString(R.string.signin_error_invalid_email) + "\n", dialogMessage());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        type(recover, R.id.emailEditText, "ann@example.com");
        click(recover, R.id.submitButton);
        assertEquals(recover.getString(R.string.signin_recover_password_email_sent), dialogMessage());
        // The screen is still open while the confirmation shows; pressing OK is what finishes it.
        assertFalse(recover.isFinishing());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(recover.isFinishing());
    }
}
