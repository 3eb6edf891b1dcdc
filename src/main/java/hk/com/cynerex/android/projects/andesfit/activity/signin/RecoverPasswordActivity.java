/*
 * Lets a user ask the server for a password-recovery email. The email field is checked on the main
 * thread, then a single API call runs in an AsyncTask behind a progress dialog that cannot be
 * cancelled. Any error, whether from input checks or from the server, goes to one error dialog
 * that is reused for every message. On success the error dialog is closed and a confirmation
 * dialog is shown, and closing that dialog finishes the activity.
 */
package hk.com.cynerex.android.projects.andesfit.activity.signin;

import android.app.ProgressDialog;
import android.content.DialogInterface;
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

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.BaseUnslidableActivity;
import hk.com.cynerex.android.projects.andesfit.api.ApiHelper;
import hk.com.cynerex.android.projects.andesfit.api.request.UserRecoverPasswordRequest;
import hk.com.cynerex.android.projects.andesfit.api.response.BaseResponse;
import hk.com.cynerex.android.projects.andesfit.api.response.UserRecoverPasswordResponse;
import hk.com.cynerex.android.projects.andesfit.setting.AppSetting;
import hk.com.cynerex.android.projects.andesfit.ui.ActionBarHelper;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedAlertDialog;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedProgressDialog;
import hk.com.cynerex.android.projects.andesfit.util.AppUtil;

public class RecoverPasswordActivity extends BaseUnslidableActivity {
    private final String TAG = "RecoverPasswordActivity";

    private EditText emailEditText;
    private Button submitButton;

    /**
     * This is created lazily and set back to null when hidden, so each request gets a new dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * This dialog is built once and kept. The success path dismisses it if it is still on screen.
     */
    private ThemedAlertDialog errorDialog;

    private TextView.OnEditorActionListener onFormCompletedListener
        = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Pressing Done on the keyboard goes through the same validation and request path as
            // tapping the submit button.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Hide current keyboard.
                AppUtil.hideSoftKeyboard(RecoverPasswordActivity.this);
                // Press the submit button.
                submitButton.performClick();
                return true;
            }
            // Returning false leaves any other editor action to the default handling.
            return false;
        }
    };

    /**
     * This handler is created with the activity on the main thread. It is used to post the
     * validation error dialog.
     */
    private Handler handler = new Handler();

    //
    // Activity lifecycle.
    //
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Action bar features.
        getActionBarHelper().setActionIcon(ActionBarHelper.VisibleActionBarIcon.BACK_ICON);
        setTitle(R.string.actionbar_title_recover_password);

        // Initialize from the saved state or the intent extras.
        initFromBundle((savedInstanceState == null)
                ? getIntent().getExtras()
                : savedInstanceState);
        // Initialize the UI elements for the activity.
        initUIElement();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    private void initUIElement() {
        // The layout must be set before findViewById, or both lookups below return null.
        setContentView(R.layout.activity_recover_password);

        emailEditText = (EditText) findViewById(R.id.emailEditText);
        submitButton = (Button) findViewById(R.id.submitButton);

        emailEditText.setOnEditorActionListener(onFormCompletedListener);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When validation fails, it has already queued an error dialog, so no request is
                // sent.
                if(validateInputs()) {
                    executeRecoverPasswordTask();
                }
            }
        });
    }

    /**
     * The format check only runs when the field is non-empty, so at most one email message is
     * added. An empty field gives the empty-email text, and "abc" gives the invalid-email text.
     * The error is posted to the handler rather than shown directly, and the method returns false.
     */
    private boolean validateInputs() {
        final StringBuilder errorString = new StringBuilder();

        // Email.
        if(TextUtils.isEmpty(emailEditText.getText().toString())) {
            errorString.append(getString(R.string.signin_error_empty_email));
            errorString.append("\n");
        } else if(!AppUtil.checkEmailFormat(emailEditText.getText().toString())) {
            errorString.append(getString(R.string.signin_error_invalid_email));
            errorString.append("\n");
        }

        if(!TextUtils.isEmpty(errorString.toString())) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showError(errorString.toString());
                }
            });
            return false;
        }

        return true;
    }

    private void executeRecoverPasswordTask() {
        UserRecoverPasswordRequest request
                = new UserRecoverPasswordRequest(emailEditText.getText().toString());
        request.setDeviceId(AppSetting.getInstance().getDeviceId());

        // An AsyncTask instance can execute only once, so every submit creates a new task.
        RecoverPasswordTask recoverPasswordTask = new RecoverPasswordTask();
        recoverPasswordTask.execute(request);
    }

    private class RecoverPasswordTask extends AsyncTask<UserRecoverPasswordRequest, Void, UserRecoverPasswordResponse> {
        private String email = "";

        @Override
        protected void onPreExecute() {
            // Show progress dialog.
            showProgressDialog(getString(R.string.progress_loading));
        }

        @Override
        protected UserRecoverPasswordResponse doInBackground(UserRecoverPasswordRequest... params) {
            email = params[0].getUsername();
            // This runs off the main thread. A null return is later reported as no network
            // connection.
            return ApiHelper.getInstance().userRecoverPassword(params[0]);
        }

        @Override
        protected void onPostExecute(UserRecoverPasswordResponse response) {
            // The progress dialog is hidden first so that an error or success dialog is not left
            // underneath it.
            hideProgressDialog();

            if(validate(response)) {
                finishOnRecoverSucceeded();
            }
        }

        /**
         * A null response produces the network error. A response flagged with an error is mapped
         * to a string resource id: an id above zero shows that localized text, and anything else
         * shows the server's reason. Only an error-free response returns true.
         */
        private boolean validate(BaseResponse response) {
            boolean success = false;

            if(response == null) {
                showError(getString(R.string.error_no_network_connection));
            } else if(response.hasError()) {
                final int errorId = ApiHelper.getInstance().translateErrorMessage(response.getErrorCode());
                if(errorId > 0) {
                    showError(getString(errorId));
                } else {
                    showError(response.getReason());
                }
            } else {
                success = true;
            }

            return success;
        }
    }

    private void finishOnRecoverSucceeded() {
        // This dismisses any error left over from an earlier attempt, so only the confirmation is
        // visible.
        if((errorDialog != null) && (errorDialog.isShowing())) {
            errorDialog.dismiss();
        }

        ThemedAlertDialog alertDialog = new ThemedAlertDialog(this);
        alertDialog.setMessage(getString(R.string.signin_recover_password_email_sent));
        alertDialog.setTitle(getActionBarTitle());
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing.
                    }
                });
        // Finishing on dismiss rather than in the OK handler means any way the dialog closes also
        // ends the activity.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                RecoverPasswordActivity.this.finish();
            }
        });
        alertDialog.show();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Progress dialog.
    ///////////////////////////////////////////////////////////////////////////
    private void showProgressDialog(String message) {
        // The dialog is not cancelable, so the user cannot dismiss it while the request is
        // running. A repeated call only replaces the message.
        if(progressDialog == null) {
            progressDialog = new ThemedProgressDialog(this);
            progressDialog.setCancelable(false);
        }

        progressDialog.setMessage(message);
        if(!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideProgressDialog() {
        // Setting the field to null makes the next showProgressDialog build a new dialog.
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Error dialog.
    ///////////////////////////////////////////////////////////////////////////
    private void showError(String errorString) {
        // The action bar title is the default dialog title.
        showError(errorString, getActionBarTitle());
    }

    private void showError(String errorString, String title) {
        // The OK button does nothing, so tapping it only closes the dialog. A dialog that is
        // already showing is dismissed before being shown again with the new message and title.
        if(errorDialog == null) {
            errorDialog = new ThemedAlertDialog(this);
            errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing.
                        }
                    });
        } else if(errorDialog.isShowing()) {
            errorDialog.dismiss();
        }

        errorDialog.setMessage(errorString);
        errorDialog.setTitle(title);
        errorDialog.show();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Data initialization.
    ///////////////////////////////////////////////////////////////////////////
    private void initFromBundle(Bundle bundle) {

    }
}
