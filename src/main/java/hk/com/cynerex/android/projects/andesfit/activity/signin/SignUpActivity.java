/*
 * Runs a sign-up screen that takes an email, a password and a retyped password, validates them,
 * and sends a sign-up request on a background task. A launch bundle from
 * makeBundleForFacebookSignUp switches it to Facebook mode. In that mode the email is prefilled
 * and locked, and the Facebook id and token go into both the request and the saved sign-in token.
 * Those four Facebook values live in fields that initFromBundle restores from the intent extras or
 * saved state, and onSaveInstanceState writes them back. The sign-up button is enabled only while
 * the terms image is selected. Success finishes with RESULT_OK and back press with
 * RESULT_CANCELED, while every error goes through one reused alert dialog.
 */
package hk.com.cynerex.android.projects.andesfit.activity.signin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.BaseUnslidableActivity;
import hk.com.cynerex.android.projects.andesfit.api.ApiHelper;
import hk.com.cynerex.android.projects.andesfit.api.request.UserSignUpRequest;
import hk.com.cynerex.android.projects.andesfit.api.response.UserSignUpResponse;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.ui.ActionBarHelper;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedAlertDialog;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedProgressDialog;
import hk.com.cynerex.android.projects.andesfit.util.AppUtil;

public class SignUpActivity extends BaseUnslidableActivity {

    private final String TAG = "SignUpActivity";

    /**
     * Key suffixes only: each is prefixed with the app package name before use, so
     * makeBundleForFacebookSignUp, initFromBundle and onSaveInstanceState must build keys the same
     * way or values will not be found.
     */
    private static final String KEY_SIGNUP_WITH_FACEBOOK = ".KEY_SIGNUP_WITH_FACEBOOK";
    private static final String KEY_USER_FACEBOOK_EMAIL = ".KEY_USER_FACEBOOK_EMAIL";
    private static final String KEY_USER_FACEBOOK_ID = ".KEY_USER_FACEBOOK_ID";
    private static final String KEY_USER_FACEBOOK_TOKEN = ".KEY_USER_FACEBOOK_TOKEN";

    /**
     * Stays false when the launch bundle lacks the flag, as with the empty bundle from
     * makeBundleForTraditionalSignUp.
     */
    private boolean signUpWithFacebook = false;
    /**
     * Set only from a Facebook launch bundle or saved state; in traditional mode they stay null
     * and are passed as null to saveSignInToken.
     */
    private String userFacebookEmail, userFacebookId, userFacebookToken;

    private ImageView logoImageView;
    private EditText emailEditText, passwordEditText, retypePasswordEditText;
    private Button signUpButton;
    private ImageView tncImageView;
    private TextView tncTextView;
    private LinearLayout tncView;

    private ThemedAlertDialog errorDialog;
    private ProgressDialog progressDialog;

    /**
     * Create an empty Bundle; used for making an intent to launch this activity
     * to sign up with traditional account.
     */
    public static Bundle makeBundleForTraditionalSignUp() {
        // With every key absent, initFromBundle keeps the field defaults and the screen runs in
        // traditional mode.
        return new Bundle();
    }

    /**
     * Create a Bundle containing user details from facebook for passing via an
     * Intent when launching this activity. Used for signing up with Facebook
     * account.
     */
    public static Bundle makeBundleForFacebookSignUp(String userFacebookEmail, String userFacebookId,
            String userFacebookToken) {
        String packageName = MainApplication.getAppPackageName();
        Bundle bundle = new Bundle();
        bundle.putBoolean(packageName + KEY_SIGNUP_WITH_FACEBOOK, true);
        bundle.putString(packageName + KEY_USER_FACEBOOK_EMAIL, userFacebookEmail);
        bundle.putString(packageName + KEY_USER_FACEBOOK_ID, userFacebookId);
        bundle.putString(packageName + KEY_USER_FACEBOOK_TOKEN, userFacebookToken);
        return bundle;
    }

    // --------------------------------------
    // Activity life cycle
    // --------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Action bar
        super.getActionBarHelper().setActionIcon(ActionBarHelper.VisibleActionBarIcon.BACK_ICON);

        // Initialize variables
        initFromBundle(savedInstanceState == null ? getIntent().getExtras() : savedInstanceState);

        // Initialize UI elements
        initUIElement();
    }

    /**
     * Each field is overwritten only when its key is present, so a missing key keeps the current
     * value and a null bundle changes nothing.
     */
    private void initFromBundle(Bundle bundle) {
        if (bundle != null) {
            String packageName = MainApplication.getAppPackageName();
            if (bundle.containsKey(packageName + KEY_SIGNUP_WITH_FACEBOOK)) {
                signUpWithFacebook = bundle.getBoolean(packageName + KEY_SIGNUP_WITH_FACEBOOK);
            }
            if (bundle.containsKey(packageName + KEY_USER_FACEBOOK_EMAIL)) {
                userFacebookEmail = bundle.getString(packageName + KEY_USER_FACEBOOK_EMAIL);
            }
            if (bundle.containsKey(packageName + KEY_USER_FACEBOOK_ID)) {
                userFacebookId = bundle.getString(packageName + KEY_USER_FACEBOOK_ID);
            }
            if (bundle.containsKey(packageName + KEY_USER_FACEBOOK_TOKEN)) {
                userFacebookToken = bundle.getString(packageName + KEY_USER_FACEBOOK_TOKEN);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        String packageName = MainApplication.getAppPackageName();
        // Null strings are stored as they are; on restore containsKey is true for them, so the
        // fields are set back to null with the same result.
        outState.putBoolean(packageName + KEY_SIGNUP_WITH_FACEBOOK, signUpWithFacebook);
        outState.putString(packageName + KEY_USER_FACEBOOK_EMAIL, userFacebookEmail);
        outState.putString(packageName + KEY_USER_FACEBOOK_ID, userFacebookId);
        outState.putString(packageName + KEY_USER_FACEBOOK_TOKEN, userFacebookToken);
        super.onSaveInstanceState(outState);
    }

    // --------------------------------------
    // UI elements
    // --------------------------------------

    private void initUIElement() {
        setContentView(R.layout.activity_sign_up);

        // Initailize UI elements
        tncView = (LinearLayout) findViewById(R.id.tncView);
        tncImageView = (ImageView) findViewById(R.id.tncImageView);
        tncTextView = (TextView) findViewById(R.id.tncTextView);
        // The underline marks the terms text as tappable; its click listener below opens
        // TermsAndConditionActivity.
        tncTextView.setPaintFlags(tncTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tncImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button's enabled state follows the selection on each tap, so sign-up can
                // only start while the terms are accepted.
                if (tncImageView.isSelected()) {
                    tncImageView.setSelected(false);
                    signUpButton.setEnabled(false);
                } else {
                    tncImageView.setSelected(true);
                    signUpButton.setEnabled(true);
                }
            }
        });
        tncTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SignUpActivity.this, TermsAndConditionActivity.class);
                startActivity(intent);
            }
        });

        logoImageView = (ImageView) findViewById(R.id.logoImageView);
        emailEditText = (EditText) findViewById(R.id.emailEditText);
        passwordEditText = (EditText) findViewById(R.id.passwordEditText);
        retypePasswordEditText = (EditText) findViewById(R.id.retypePasswordEditText);
        // Only the last field handles the done action, and it hides the keyboard rather than
        // submitting.
        retypePasswordEditText.setOnEditorActionListener(onFormCompletedListener);

        signUpButton = (Button) findViewById(R.id.signUpButton);
        signUpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean allValid = validateInputs();
                if (allValid) {
                    executeSignUpTask();
                }
            }
        });

        // Matches the button to the image's current selection before any tap, so the two agree
        // from the start.
        signUpButton.setEnabled(tncImageView.isSelected());

        // In Facebook mode the email comes from Facebook and the field is disabled, so the address
        // sent to the server cannot be edited.
        if (signUpWithFacebook) {
            super.setTitle(R.string.actionbar_title_sign_up_with_facebook_account);
            logoImageView.setImageResource(R.drawable.logo_sign_up_with_facebook);
            emailEditText.setEnabled(false);
            emailEditText.setText(userFacebookEmail);
        } else {
            super.setTitle(R.string.actionbar_title_sign_up);
            logoImageView.setImageResource(R.drawable.logo_sign_up);
            emailEditText.setEnabled(true);
        }
    }

    /**
     * Returning true consumes the done action; any other action returns false so the default
     * handling still runs.
     */
    private TextView.OnEditorActionListener onFormCompletedListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                AppUtil.hideSoftKeyboard(SignUpActivity.this);
                return true;
            }
            return false;
        }
    };

    // --------------------------------------
    // Perform sign up
    // --------------------------------------

    private Handler handler = new Handler();

    private boolean validateInputs() {
        StringBuilder errorDescription = new StringBuilder();

        boolean allFilled = true;
        boolean properEmailFormat = true;
        // An empty email clears both allFilled and properEmailFormat, but only the empty-field
        // message shows because allFilled is checked first.
        if (TextUtils.isEmpty(emailEditText.getText().toString())) {
            allFilled = false;
            properEmailFormat = false;
        } else if (!AppUtil.checkEmailFormat(emailEditText.getText().toString())) {
            properEmailFormat = false;
        }

        boolean properLength = true;
        boolean passwordMatched = true;
        String passwordEditTextStr = passwordEditText.getText().toString();
        String retypePasswordStr = retypePasswordEditText.getText().toString();
        if (TextUtils.isEmpty(passwordEditTextStr)) {
            allFilled = false;
            properLength = false;
            passwordMatched = false;
        } else {
            // Bounds are 6 to 20 characters inclusive; the same numbers are passed to the length
            // error message.
            properLength = passwordEditTextStr.length() >= 6 && passwordEditTextStr.length() <= 20;
            // An empty retype counts as unfilled only when a password was entered; with an empty
            // password this branch is skipped.
            if (TextUtils.isEmpty(retypePasswordStr)) {
                allFilled = false;
                passwordMatched = false;
            } else if (!passwordEditTextStr.equals(retypePasswordStr)) {
                passwordMatched = false;
            }
        }

        if (!allFilled) {
            errorDescription.append(getString(R.string.signin_error_empty_email_or_password));
        } else if (!properEmailFormat) {
            errorDescription.append(getString(R.string.signin_error_invalid_email));
        } else if (!passwordMatched) {
            errorDescription.append(getString(R.string.signin_error_unmatch_passwords));
        } else if (!properLength) {
            errorDescription.append(getString(R.string.signin_error_bad_password_length, 6, 20));
        }

        final String errorMsg = errorDescription.toString();
        // An empty message means every check passed.
        if (!TextUtils.isEmpty(errorMsg)) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    showError(errorMsg);
                }
            });
            return false;
        } else {
            return true;
        }
    }

    /**
     * Builds the request from the field text first, because the password fields are cleared just
     * after; the reverse order would send an empty password.
     */
    private void executeSignUpTask() {
        // Execute signing task
        UserSignUpRequest request = new UserSignUpRequest(emailEditText.getText().toString(), //
                passwordEditText.getText().toString());
        // Facebook id and token are attached only in Facebook mode.
        if (signUpWithFacebook) {
            request.setFacebookId(userFacebookId);
            request.setFacebookToken(userFacebookToken);
        }

        // Clear input fields
        passwordEditText.setText("");
        retypePasswordEditText.setText("");

        // The password fields are already cleared when the task starts, so after a failed attempt
        // the user must type both again.
        SignUpTask task = new SignUpTask();
        task.execute(request);
    }

    /**
     * Runs the API call off the main thread. onPreExecute shows the progress dialog, and
     * onPostExecute hides it and then validates the response. The email and password are captured
     * from the request so they can be saved with the token.
     */
    private class SignUpTask extends AsyncTask<UserSignUpRequest, Void, UserSignUpResponse> {

        private String email = "";
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards.
         */
        private String hashedPassword = "";

        @Override
        protected void onPreExecute() {
            showProgressDialog(getString(R.string.signin_progress_signing_up));
        }

        @Override
        protected UserSignUpResponse doInBackground(UserSignUpRequest... params) {
            email = params[0].getUsername();
            hashedPassword = params[0].getPassword();
            // A null result is later reported by validate as having no network connection.
            UserSignUpResponse response = ApiHelper.getInstance().userSignUp(params[0]);
            return response;
        }

        @Override
        protected void onPostExecute(UserSignUpResponse response) {
            hideProgressDialog();

            final boolean valid = validate(response);
            if (valid) {
                // Stores the new session: user id, email, password, token and expiry, plus the
                // Facebook id and token, which are null in traditional mode.
                AuthenticatedUser.getInstance().saveSignInToken(response.getUserId(), //
                        email, hashedPassword, response.getToken(), //
                        response.getExpiryDate(), userFacebookId, userFacebookToken);
                finishOnSignUpSucceeded();
            }
        }

        /**
         * Shows exactly one error dialog on any failure and returns true only on success. An error
         * code is translated to a string resource, but code 403 in Facebook mode is replaced by a
         * Facebook-specific message. A positive resource id is shown as that string; otherwise the
         * server's reason text is shown. Without an error, success needs isCreated or a user id
         * above 0, and anything else gets the generic failure message.
         */
        private boolean validate(UserSignUpResponse response) {
            boolean valid = false;
            if (response == null) {
                showError(getString(R.string.error_no_network_connection));
            } else {
                if (response.hasError()) {
                    int errorText = ApiHelper.getInstance().translateErrorMessage(response.getErrorCode());
                    if (signUpWithFacebook && response.getErrorCode() == 403) {
                        // Special error message for this combination
                        errorText = R.string.error_signup_email_used_when_signup_with_facebook;
                    }
                    if (errorText > 0) {
                        showError(getString(errorText));
                    } else {
                        showError(response.getReason());
                    }
                } else if (response.isCreated() || response.getUserId() > 0) {
                    valid = true;
                } else {
                    showError(getString(R.string.error_signup_failed));
                }
            }
            return valid;
        }
    }

    // --------------------------------------
    // UI flow
    // --------------------------------------

    private void finishOnSignUpSucceeded() {
        // The caller receives RESULT_OK and can treat the user as signed in, since the token was
        // saved just before.
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void finishOnSignUpCancelled() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Skips super and finishes with RESULT_CANCELED so the caller can tell a back press from a
        // success.
        finishOnSignUpCancelled();
    }

    /**
     * Reuses one dialog and updates its message if it is already showing. It is not cancelable, so
     * the user cannot dismiss it while the request runs.
     */
    private void showProgressDialog(String text) {
        if (progressDialog == null) {
            progressDialog = new ThemedProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(text);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Dropping the reference makes the next showProgressDialog create a fresh dialog.
            progressDialog = null;
        }
    }

    private void showError(String desc) {
        // The title defaults to the action bar title, which initUIElement sets to either the plain
        // or the Facebook sign-up title.
        showError(desc, super.getActionBarTitle());
    }

    private void showError(String desc, String dialogTitle) {
        // The dialog is created once, with an OK button that only closes it. If it is already
        // open, it is dismissed first so the new message and title replace the old ones before it
        // is shown again.
        if (errorDialog == null) {
            errorDialog = new ThemedAlertDialog(this);
            errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, //
                    getString(R.string.button_ok), //
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
        } else if (errorDialog.isShowing()) {
            errorDialog.dismiss();
        }

        errorDialog.setMessage(desc);
        errorDialog.setTitle(dialogTitle);
        errorDialog.show();
    }
}
