/*
 * Signs a user in with email and password, either online through a background sign-in request or,
 * with no network, by checking the credentials against the last user stored on the device. A login
 * click or the keyboard's Done action validates the form first. It then either runs SignInTask or
 * takes the offline path. Both successful paths end in finishOnSignInSucceeded, which returns
 * RESULT_OK to the calling activity. The back action returns RESULT_CANCELED. One error dialog and
 * one progress dialog are held in fields and reused, so only one of each is on screen at a time.
 */
package hk.com.cynerex.android.projects.andesfit.activity.signin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.BaseUnslidableActivity;
import hk.com.cynerex.android.projects.andesfit.activity.SigninSelectionActivity;
import hk.com.cynerex.android.projects.andesfit.api.ApiHelper;
import hk.com.cynerex.android.projects.andesfit.api.request.UserSignInRequest;
import hk.com.cynerex.android.projects.andesfit.api.response.UserSignInResponse;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.setting.Authenticator;
import hk.com.cynerex.android.projects.andesfit.ui.ActionBarHelper;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedAlertDialog;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedProgressDialog;
import hk.com.cynerex.android.projects.andesfit.util.AppUtil;
import hk.com.cynerex.android.projects.andesfit.util.NetworkUtil;

public class TraditionalSignInActivity extends BaseUnslidableActivity {

    private static final String TAG                =
            TraditionalSignInActivity.class.getSimpleName();
    /**
     * Only a suffix: the full extra key is the app package name plus this string.
     * makeBundleForReloginDueToTokenExpired and onCreate both build it the same way, so they must
     * stay in step.
     */
    private static final String EXTRA_IS_RELOGIN_DUE_TO_TOKEN_EXPIRED = "." +
            TraditionalSignInActivity.class.getSimpleName() + "." +
            "EXTRA_IS_RELOGIN_DUE_TO_TOKEN_EXPIRED";

    private EditText emailEditText;
    private EditText passwordEditText;
    private Button loginButton;
    private TextView recoverPasswordAnchorView;

    private ProgressDialog progressDialog;
    private ThemedAlertDialog errorDialog;

    /**
     * Attached to the password field so that pressing Done submits the form through the same path
     * as tapping the login button.
     */
    private TextView.OnEditorActionListener onFormCompletedListener =
            new TextView.OnEditorActionListener()
    {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Returning true only for Done consumes that action; other actions return false and
            // keep their default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                AppUtil.hideSoftKeyboard(TraditionalSignInActivity.this);
                loginButton.performClick();
                return true;
            }
            return false;
        }

    };

    /**
     * Created on the main thread, so posted runnables run on the UI thread after the current
     * callback, such as onCreate, returns.
     */
    private Handler handler = new Handler();

    /**
     * Gives callers the extras that make onCreate treat the screen as a forced re-login after the
     * token expired.
     */
    public static Bundle makeBundleForReloginDueToTokenExpired() {
        Bundle b = new Bundle();
        b.putBoolean(MainApplication.getAppPackageName() + EXTRA_IS_RELOGIN_DUE_TO_TOKEN_EXPIRED, true);
        return b;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.getActionBarHelper().setActionIcon
                (ActionBarHelper.VisibleActionBarIcon.BACK_ICON);
        super.setTitle(R.string.actionbar_title_sign_in);

        initUIElement();

        // The last signed-in email is prefilled unless it is the demo account's email, which is
        // never offered here.
        boolean isPreviousUserExisting = false;
        CharSequence previousUserEmail = AuthenticatedUser.getInstance().getLatestUserEmail();
        if( previousUserEmail != null && !previousUserEmail.equals(getString(R.string.demo_user_email)) ){
            isPreviousUserExisting = true;
            emailEditText.setText(previousUserEmail);
        }

        // In re-login mode the back icon is removed and a prefilled email is locked, so the user
        // can only re-enter the password for that account.
        if( getIntent().getBooleanExtra
                (MainApplication.getAppPackageName() + EXTRA_IS_RELOGIN_DUE_TO_TOKEN_EXPIRED, false) ){
            super.getActionBarHelper().setActionIcon(ActionBarHelper.VisibleActionBarIcon.NONE);

            if( isPreviousUserExisting ) {
                emailEditText.setEnabled(false);
            }

            // Posted rather than called directly, so the dialog opens once onCreate has finished.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showError(getString(R.string.error_token_expired));
                }
            });
        }
    }

    private void initUIElement(){
        setContentView(R.layout.activity_traditional_sign_in);

        emailEditText = (EditText) findViewById(R.id.emailEditText);
        passwordEditText = (EditText) findViewById(R.id.passwordEditText);
        loginButton = (Button) findViewById(R.id.loginButton);
        recoverPasswordAnchorView = (TextView) findViewById(R.id.recoverPasswordAnchorView);

        passwordEditText.setOnEditorActionListener(onFormCompletedListener);

        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no network, offline sign-in is offered only when the typed email equals the
                // stored previous user. It also needs the SHA-256 of the typed password to pass
                // verifyPreviousUser. Any other email just gets the no-network error.
                if( validateInputs() ) {

                    if (NetworkUtil.isNetworkConnected(TraditionalSignInActivity.this)) {
                        executeSignInTask();
                    } else {
                        if( emailEditText.getText().toString().equals
                                (Authenticator.getPreviousUserEmail()) ){
                            if( Authenticator.verifyPreviousUser
                                    (emailEditText.getText().toString(),
                                            AppUtil.sha256(passwordEditText.getText().toString())) ) {
                                askUseLatestUserInOfflineMode();
                            } else {
                                showError(getString(R.string
                                                .offlinemode_dialog_fail_authentication_in_offline_mode),
                                        getString(R.string.offlinemode_dialog_title));
                            }
                        } else {
                            showError(getString(R.string.error_no_network_connection));
                        }
                    }
                }
            }

        });

        recoverPasswordAnchorView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TraditionalSignInActivity.this, RecoverPasswordActivity.class);
                startActivity(intent);
            }

        });

    }

    /**
     * Builds one message from every failure and reports it through the handler, returning false if
     * anything failed. For example, email "abc" with a non-empty password gives only the
     * invalid-email line. Email "abc" with an empty password gives both lines. An empty email
     * skips the format check and gives only the empty-field line.
     */
    private boolean validateInputs() {
        final StringBuilder error = new StringBuilder();
        boolean isResult = !TextUtils.isEmpty(emailEditText.getText().toString());
        if (isResult && !AppUtil.checkEmailFormat(emailEditText.getText().toString()))
            error.append(getString(R.string.signin_error_invalid_email)).append("\n");
        // Placing isResult last keeps a false from an empty email, so the empty-field line is
        // added once even when both fields are empty.
        isResult = !TextUtils.isEmpty(passwordEditText.getText().toString()) && isResult;
        if (! isResult) {
            error.append(getString(R.string.signin_error_empty_email_or_password));
            error.append("\n");
        }

        final String errorMessage = error.toString();
        if (!TextUtils.isEmpty(errorMessage)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showError(errorMessage);
                }
            });
            return false;
        }

        return true;
    }

    /**
     * Sends the raw field text; any hashing is left to the request or to the server side.
     */
    private void executeSignInTask() {
        UserSignInRequest request = new UserSignInRequest(emailEditText.getText().toString(),
                passwordEditText.getText().toString());
        new SignInTask().execute(request);
    }

    /**
     * Runs on AsyncTask's usual order: onPreExecute shows the progress dialog on the UI thread,
     * doInBackground calls the API on a worker thread, and onPostExecute handles the result back
     * on the UI thread.
     */
    private class SignInTask extends AsyncTask<UserSignInRequest, Void, UserSignInResponse> {

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask runs these in that order,
         * so the values are set before they are saved.
         */
        private String email = "";
        private String hashedPassword = "";

        @Override
        protected void onPreExecute() {
            showProgressDialog(getString(R.string.signin_progress_signing_in));
        }

        @Override
        protected UserSignInResponse doInBackground(UserSignInRequest... requests) {
            // this pair is for saving as latest user data when sign-in is validated as acceptable
            email = requests[0].getUsername();
            // Stores whatever getPassword returns on the request, which is the field text passed
            // in executeSignInTask.
            hashedPassword = requests[0].getPassword();
            return ApiHelper.getInstance().userSignIn(requests[0]);
        }

        @Override
        protected void onPostExecute(UserSignInResponse response) {
            // The dialog is dismissed before validation, so any error dialog opened by validate is
            // not left under it.
            hideProgressDialog();

            // Only a fully accepted response saves the token and finishes the activity; on failure
            // the activity stays open with an error shown.
            if( validate(response) ){

                AuthenticatedUser.getInstance().saveSignInToken(
                        response.getUserId(),
                        email,
                        hashedPassword,
                        response.getToken(),
                        response.getExpiryDate(),
                        "",
                        ""
                );

                finishOnSignInSucceeded(false);
            }

        }

        /**
         * Checks run in a fixed order and the first match picks the message. A null response
         * counts as a network failure, then API errors, then an unauthenticated user, then an
         * inactive one.
         */
        private boolean validate(UserSignInResponse response) {
            boolean result = false;

            if (response == null) {
                showError(getString(R.string.error_no_network_connection));
            } else if (response.hasError()) {
                int resErrorMessage = ApiHelper.getInstance()
                        .translateErrorMessage(response.getErrorCode());
                // A positive value is a string resource id for the error code; otherwise the
                // server's own reason text is shown.
                if (resErrorMessage > 0)
                    showError(getString(resErrorMessage));
                else
                    showError(response.getReason());
            } else if (!response.isAuthenticated()) {
                showError(getString(R.string.error_unauthenticated_user));
            } else if (!response.isActive()) {
                showError(getString(R.string.error_inactive_user));
            } else {
                result = true;
            }

            return result;
        }

    };


    /**
     * Asks for confirmation before entering offline mode; Cancel only closes the dialog and the
     * user stays on this screen.
     */
    private void askUseLatestUserInOfflineMode(){

        AlertDialog dialog = new ThemedAlertDialog(this);
        dialog.setTitle(R.string.dialog_title_warning);
        dialog.setMessage(getString(R.string.offlinemode_dialog_confirm_signin_offline_mode_without_internet_conn));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        useLatestUserInOfflineMode();
                    }
                });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing
                    }
                });
        dialog.show();

    }

    private void useLatestUserInOfflineMode(){

        // Signs in as the stored latest user without contacting the server, then reports success
        // with the offline flag.
        AuthenticatedUser.getInstance().signinAsLatestUser();

        finishOnSignInSucceeded(true);

    }

    /**
     * The offline flag is passed back as an extra on the result intent. The online result carries
     * no intent, so the caller can tell the two cases apart.
     */
    private void finishOnSignInSucceeded(boolean operateInOfflineMode){
        if( operateInOfflineMode ){
            Intent intent = new Intent();
            intent.putExtra(SigninSelectionActivity.EXTRA_OPERATE_IN_OFFLINE_MODE, true);
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_OK);
        }
        finish();
    }

    private void finishOnSignInCancelled(){
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Replaces the default back handling so the caller always receives an explicit
     * RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        finishOnSignInCancelled();
    }

    /**
     * Creates the dialog lazily and not cancelable, so the user cannot dismiss it while the
     * request is running. A second call only updates the message.
     */
    private void showProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new ThemedProgressDialog(this);
            progressDialog.setCancelable(false);
        }

        progressDialog.setMessage(message);
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    /**
     * Dropping the reference makes the next showProgressDialog create a fresh dialog.
     */
    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Uses the action bar title as the dialog title when no title is given.
     */
    private void showError(String error) {
        showError(error, super.getActionBarTitle());
    }

    /**
     * Reuses a single dialog: one already showing is dismissed before its message and title are
     * replaced, so a new error replaces the old one rather than stacking on it.
     */
    private void showError(String error, String title) {
        if (errorDialog == null) {
            errorDialog = new ThemedAlertDialog(this);
            errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing here
                        }

                    });

        } else {
            if (errorDialog.isShowing()) {
                errorDialog.dismiss();
            }
        }

        errorDialog.setMessage(error);
        errorDialog.setTitle(title);
        errorDialog.show();
    }

}
