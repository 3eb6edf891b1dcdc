/*
 * Shows the sign-in choices and routes the user onward once a sign-in or sign-up succeeds.
 * Registration and email sign-in run in child activities whose results come back through
 * onActivityResult. The Facebook route works like this: the button checks the network, a lazily
 * built FacebookConnector reports the user's id, token and email, and SignInWithFacebookAsyncTask
 * sends them to the API. The reply either saves a token, opens Facebook sign-up, or shows an
 * error. The offline demo route saves a token for user id 1 and, when its profile is missing,
 * builds it in a background task first. Every successful route starts EntranceActivity or
 * MainActivity and finishes this activity.
 */
package hk.com.cynerex.android.projects.andesfit.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.login.widget.LoginButton;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.signin.SignUpActivity;
import hk.com.cynerex.android.projects.andesfit.activity.signin.TraditionalSignInActivity;
import hk.com.cynerex.android.projects.andesfit.api.ApiHelper;
import hk.com.cynerex.android.projects.andesfit.api.request.UserSignInWithFacebookRequest;
import hk.com.cynerex.android.projects.andesfit.api.response.UserSignInResponse;
import hk.com.cynerex.android.projects.andesfit.db.dao.UserProfileDao;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.setting.Authenticator;
import hk.com.cynerex.android.projects.andesfit.setting.DemoUserUtils;
import hk.com.cynerex.android.projects.andesfit.setting.FacebookConnector;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedAlertDialog;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedProgressDialog;
import hk.com.cynerex.android.projects.andesfit.util.NetworkUtil;

import java.util.Calendar;

public class SigninSelectionActivity extends BaseUnslidableActivity {
    private static final String TAG = SigninSelectionActivity.class.getSimpleName();
    /**
     * Request codes for the child activities; onActivityResult switches on them, and both sign-up
     * codes get the same handling.
     */
    private static final int REQUEST_CODE_SIGN_UP_WITH_FACEBOOK = 1001;
    private static final int REQUEST_CODE_SIGN_UP = 1002;
    private static final int REQUEST_CODE_TRADITIONAL_SIGN_IN = 1003;

    /**
     * Result extra a sign-in activity may set; true sends a non-demo user straight to MainActivity
     * instead of EntranceActivity.
     */
    public static final String EXTRA_OPERATE_IN_OFFLINE_MODE
            = "." + "SigninSelectionActivity" + ".operateInOfflineMode";

    private Button signInAsDemoUserButton;
    private Button signInWithFacebookButton;
    private Button registerButton;
    private Button loginButton;
    /**
     * Built on the first Facebook click and reused afterwards, so its listener is registered only
     * once.
     */
    private FacebookConnector fbConnector;
    /**
     * Created on demand and set back to null when hidden, so a show after a hide builds a fresh
     * dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Replaced by a new dialog on every error.
     */
    private ThemedAlertDialog errorDialog;
    /**
     * Built once; its message and buttons are set again on every prompt.
     */
    private ThemedAlertDialog demoUserConfirmationDialog;
    private CallbackManager mCallbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUIElement();
    }

    private void initUIElement() {
        setContentView(R.layout.activity_sign_in_selection);
        signInAsDemoUserButton = (Button) findViewById(R.id.signInAsDemoUserButton);
        signInWithFacebookButton = (Button) findViewById(R.id.signInWithFacebookButton);

        // The callback manager is created before any login flow can start; signInWithFacebook
        // hands it to the connector and onActivityResult feeds it.
        mCallbackManager = CallbackManager.Factory.create();
        final LoginButton fbLoginButton = (LoginButton) findViewById(R.id.fb_login_button);

        registerButton = (Button) findViewById(R.id.registerButton);
        loginButton = (Button) findViewById(R.id.loginButton);

        // The demo button is hidden and gets no click listener here.
        signInAsDemoUserButton.setVisibility(View.GONE);
        signInWithFacebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a connection the Facebook flow never starts, and only an error dialog is
                // shown.
                if(NetworkUtil.isNetworkConnected(getApplicationContext())) {
                    // The visible button runs the sign-in itself; the hidden Facebook LoginButton
                    // is not used.
                    signInWithFacebook();
                }else{
                    showError(getString(R.string.signin_error_sign_in_with_facebook_without_internet));
                }
            }
        });
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRegisterActivity();
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTraditionalLoginActivity();
            }
        });
    }

    /**
     * The bundle asks SignUpActivity for a plain email sign-up; RESULT_OK comes back as
     * REQUEST_CODE_SIGN_UP and leads to onSignUpSucceeded.
     */
    private void startRegisterActivity() {
        Intent intent = new Intent(this, SignUpActivity.class);
        intent.putExtras(SignUpActivity.makeBundleForTraditionalSignUp());
        startActivityForResult(intent, REQUEST_CODE_SIGN_UP);
    }

    private void startTraditionalLoginActivity() {
        startActivityForResult(new Intent(this, TraditionalSignInActivity.class), REQUEST_CODE_TRADITIONAL_SIGN_IN);
    }

    /**
     * A newly signed-up user always goes to EntranceActivity with the new-user request; finishing
     * keeps the back button from returning here.
     */
    private void onSignUpSucceeded() {
        Intent intent = new Intent(this, EntranceActivity.class);
        intent.putExtras(EntranceActivity.makeRequestForNewlySignUpUser());
        startActivity(intent);
        finish();
    }

    /**
     * Routing rule: the demo user (id 1) always gets EntranceActivity; any other user gets
     * MainActivity when offline and EntranceActivity when online. For example, user 5 returning
     * from traditional sign-in with the extra set to true opens MainActivity, while the demo path
     * passes true but still lands on EntranceActivity.
     */
    private void onSignInSucceeded(boolean operateInOfflineMode) {
        // user id 1 is the demo user
        if (AuthenticatedUser.getInstance().getUserId() == 1) {
            startActivity(new Intent(this, EntranceActivity.class));
        } else {
            if (operateInOfflineMode) {
                startActivity(new Intent(this, MainActivity.class));
            } else {
                startActivity(new Intent(this, EntranceActivity.class));
            }

        }
        finish();
    }

    /**
     * If the dialog is already open it is dismissed, rebuilt for the current previous-user state
     * and shown again.
     */
    private void promptSignInAsDemoUser() {
        if (null == demoUserConfirmationDialog) {
            demoUserConfirmationDialog = new ThemedAlertDialog(this);
            demoUserConfirmationDialog.setTitle(R.string.offlinemode_dialog_title);
        } else if (demoUserConfirmationDialog.isShowing()) {
            demoUserConfirmationDialog.dismiss();
        }

        // When the last user was a real account, a third button lets them reopen that account
        // offline, and the message shows their email.
        if (Authenticator.isPreviousUserReal()) {
            demoUserConfirmationDialog.setMessage(getString(R.string.offlinemode_dialog_offline_mode_description_with_latest_user, Authenticator.getPreviousUserEmail()));
            demoUserConfirmationDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.offlinemode_btn_enter_offline_mode), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    signInAsDemoUser();
                }
            });
            demoUserConfirmationDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.offlinemode_btn_use_latest_login), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    useLatestUserInOfflineMode();
                }
            });
            demoUserConfirmationDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    /* Do nothing */
                }
            });
        } else {
            demoUserConfirmationDialog.setMessage(getString(R.string.offlinemode_dialog_offline_mode_description));
            demoUserConfirmationDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.offlinemode_btn_enter_offline_mode), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    signInAsDemoUser();
                }
            });
            demoUserConfirmationDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    /* Do nothing */
                }
            });
        }
        demoUserConfirmationDialog.show();

    }

    /**
     * Signs in as the previous user and goes straight to MainActivity, with no network call and no
     * EntranceActivity.
     */
    private void useLatestUserInOfflineMode() {
        AuthenticatedUser.getInstance().signinAsLatestUser();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Saves a sign-in token for user id 1 with a fixed token string, the demo email and empty
     * Facebook id and token, then makes sure the demo profile exists.
     */
    private void signInAsDemoUser() {
        Calendar calendar = Calendar.getInstance();
        // The demo session expires seven calendar days after the moment of sign-in.
        calendar.add(Calendar.DATE, 7);

        AuthenticatedUser.getInstance().saveSignInToken(1,
                getString(R.string.demo_user_email),
                "demodemo",
                calendar.getTime(),
                "", "");

        // Both branches end in onDemoUserAndResourceCreated: right away when profile 1 exists, or
        // from the task's onPostExecute after it has been created.
        UserProfile demoUserProfile = UserProfileDao.getInstance().getById(1);
        if (demoUserProfile == null) {
            new CreateDemoUserAndResourceTask().execute();
        } else {
            Log.i(TAG, "demoUserProfile ID = " + demoUserProfile.getId());
            onDemoUserAndResourceCreated();
        }
    }

    /**
     * Makes profile 1 the default profile before routing; because the user id is 1, the offline
     * flag still leads to EntranceActivity.
     */
    private void onDemoUserAndResourceCreated() {
        AuthenticatedUser.getInstance().setDefaultProfileId(1);
        onSignInSucceeded(true);
    }

    private void signInWithFacebook() {
        // The shared callback manager is handed in here, so Facebook login results fed to it in
        // onActivityResult reach this listener.
        if (null == fbConnector) {
            fbConnector = new FacebookConnector(this, mCallbackManager, new FacebookConnector.FBListener() {
                @Override
                public void onFacebookConnected(String fbId, String fbToken, String fbEmail) {
                    // An empty email stops the flow before any API call.
                    if (TextUtils.isEmpty(fbEmail)) {
                        showError(getString(R.string.error_failed_retrieve_fb_email_due_to_user_not_verified_fb_email));
                    } else {
                        UserSignInWithFacebookRequest request = new UserSignInWithFacebookRequest(fbId, fbToken, fbEmail);
                        new SignInWithFacebookAsyncTask().execute(request);
                    }
                }
            });
        }

        fbConnector.signInWithFacebook();
    }


    /**
     * The dialog cannot be cancelled, so the user cannot dismiss it while a background task runs;
     * if it is already showing, only its message changes.
     */
    private void showProgressDialog(String message) {
        if (null == progressDialog) {
            progressDialog = new ThemedProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }


    /**
     * Clears the field so the next showProgressDialog builds a new dialog.
     */
    private void hideProgressDialog() {
        if (null != progressDialog) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showError(String message) {
        // The action bar title becomes the error title by default.
        showError(message, super.getActionBarTitle());
    }

    private void showError(String message, String title) {
        // Dismisses any earlier error so only one error dialog is on screen at a time.
        if (null != errorDialog && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
        errorDialog = new ThemedAlertDialog(this);
        errorDialog.setMessage(message);
        errorDialog.setTitle(title);
        errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                /* Do nothing*/
            }
        });

        errorDialog.show();
    }

    /**
     * Every result goes to the callback manager first, so Facebook login results reach
     * FacebookConnector. After that, results that are not RESULT_OK, and unknown request codes,
     * leave the user on this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_SIGN_UP:
            case REQUEST_CODE_SIGN_UP_WITH_FACEBOOK:
                if (resultCode == RESULT_OK) {
                    onSignUpSucceeded();
                }
                break;
            case REQUEST_CODE_TRADITIONAL_SIGN_IN:
                if (resultCode == RESULT_OK) {
                    boolean operateInOfflineMode = false;
                    // Missing data or a missing extra leaves the flag false, so the normal online
                    // route is taken.
                    if (null != data && data.hasExtra(EXTRA_OPERATE_IN_OFFLINE_MODE)) {
                        operateInOfflineMode = data.getBooleanExtra(EXTRA_OPERATE_IN_OFFLINE_MODE, false);
                    }
                    Log.i(TAG, "operateInOfflineMode = " + operateInOfflineMode);
                    onSignInSucceeded(operateInOfflineMode);
                }
                break;
        }
    }

    /**
     * TASK: create demo user & resource in database
     */
    private class CreateDemoUserAndResourceTask extends AsyncTask<Void, Void, Void> {
        /**
         * Runs on the main thread before the work, so the loading dialog covers the database
         * writes.
         */
        @Override
        protected void onPreExecute() {
            showProgressDialog(getString(R.string.progress_loading));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Creates and saves the demo profile, then its dummy measure records, all off the main
            // thread.
            UserProfile demoUserProfile = UserProfile.createDemoUser(1,
                    1,
                    getString(R.string.demo_user_initial_first_name));

            UserProfileDao.getInstance().save(demoUserProfile);

            DemoUserUtils.createDummyMeasureRecord(demoUserProfile);
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            // Back on the main thread: hides the dialog and continues the demo sign-in.
            hideProgressDialog();
            onDemoUserAndResourceCreated();
        }
    }

    /**
     * TASK: sign in with Facebook
     */
    private class SignInWithFacebookAsyncTask extends AsyncTask<UserSignInWithFacebookRequest, Void, UserSignInResponse> {

        /**
         * Set in doInBackground and read in onPostExecute to fill the sign-up bundle or the saved
         * token; AsyncTask makes values written in doInBackground visible in onPostExecute.
         */
        private String facebookEmail;
        private String facebookId;
        private String facebookToken;

        @Override
        protected void onPreExecute() {
            showProgressDialog(getString(R.string.signin_progress_signing_in));
        }

        @Override
        protected UserSignInResponse doInBackground(UserSignInWithFacebookRequest... requests) {
            facebookEmail = requests[0].getEmail();
            facebookId = requests[0].getFacebookId();
            facebookToken = requests[0].getFacebookToken();
            // The API call runs off the main thread; onPostExecute treats a null result as a
            // network failure.
            return ApiHelper.getInstance().userSignInWithFacebook(requests[0]);
        }

        @Override
        protected void onPostExecute(UserSignInResponse response) {
            hideProgressDialog();
            if (null == response) {
                showError(getString(R.string.error_no_network_connection));
            } else if (response.hasError()) {
                int msgId = ApiHelper.getInstance().translateErrorMessage(response.getErrorCode());
                // A positive id means the error code has a local message; otherwise the server's
                // reason text is shown.
                if (msgId > 0) {
                    showError(getString(msgId));
                } else {
                    showError(response.getReason());
                }

            }
            else if (!response.isAuthenticated()) {
                // not registered yet: continue with Facebook sign-up
                Intent intent = new Intent(getApplicationContext(), SignUpActivity.class);
                intent.putExtras(SignUpActivity.makeBundleForFacebookSignUp(facebookEmail, facebookId, facebookToken));
                startActivityForResult(intent, REQUEST_CODE_SIGN_UP_WITH_FACEBOOK);
            } else if (!response.isActive()) {
                showError(getString(R.string.error_inactive_user));
            } else {
                // The token is stored with the Facebook email, id and token, and then the online
                // route is taken, so a non-demo user reaches EntranceActivity.
                AuthenticatedUser.getInstance().saveSignInToken(response.getUserId(), facebookEmail,
                        response.getToken(),
                        response.getExpiryDate(),
                        facebookId, facebookToken);
                onSignInSucceeded(false);
            }
        }
    }
}
