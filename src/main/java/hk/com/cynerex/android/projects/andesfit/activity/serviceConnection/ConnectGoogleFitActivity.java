/*
 * Connects to Google Fit's history service with activity and body write scopes, and returns the
 * outcome to the calling screen as the activity result. The client is built in onResume, and
 * auto-manage connects it for the activity's lifetime. A successful connection turns on forwarding
 * to Google Fit for the signed-in user, shows a toast and finishes with RESULT_OK. A suspension or
 * a failed connection shows a toast and finishes with RESULT_CANCELED. Back is disabled, so these
 * callbacks are the normal way the activity closes.
 */
package hk.com.cynerex.android.projects.andesfit.activity.serviceConnection;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.BaseUnslidableActivity;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;

public class ConnectGoogleFitActivity extends BaseUnslidableActivity {
    private static final String LOG_TAG = "ConnectGoogleFit";

    private GoogleApiClient googleApiClient = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs on every return to the foreground, so the client is only built here when
        // the field is still null.
        buildFitnessClient();
    }

    private void buildFitnessClient() {
        // Create the Google API Client
        if(googleApiClient == null) {
            // Auto-manage with client id 0 lets the library connect and disconnect the client with
            // the activity's lifecycle, so no explicit connect() call appears anywhere here.
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Fitness.HISTORY_API)
                    .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
                    .addScope(new Scope("https://www.googleapis.com/auth/fitness.body.write"))
                    .addConnectionCallbacks(
                            new GoogleApiClient.ConnectionCallbacks() {
                                @Override
                                public void onConnected(Bundle dataBundle) {
                                    Log.i(LOG_TAG, "Connected!!!");
                                    onGoogleFitConnectionSucceeded(dataBundle);
                                }
                                @Override
                                public void onConnectionSuspended(int i) {
                                    // Log the reason for the lost connection and treat it as a failure.
                                    if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
                                        Log.w(LOG_TAG, "Connection lost. Cause: Network Lost.");
                                    } else if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
                                        Log.w(LOG_TAG, "Connection lost. Reason: Service Disconnected");
                                    }

                                    // A suspension is handled exactly like a failure, whatever its
                                    // cause. It passes null because no ConnectionResult exists for
                                    // it, and the failure handler never reads that argument.
                                    onGoogleFitConnectionFailed(null);
                                }
                            }
                    )
                    .enableAutoManage(ConnectGoogleFitActivity.this, 0,
                            new GoogleApiClient.OnConnectionFailedListener() {
                                @Override
                                public void onConnectionFailed(ConnectionResult result) {
                                    // These lines only log. Any resolution of the error is left to
                                    // the auto-manage machinery, and the user just sees the
                                    // failure toast.
                                    Log.w(LOG_TAG, "#onConnectionFailed. " + result.getErrorCode());
                                    Log.w(LOG_TAG, "#onConnectionFailed. " + result.getErrorMessage());
                                    Log.w(LOG_TAG, "#onConnectionFailed. " + result.toString());
                                    onGoogleFitConnectionFailed(result);
                                }
                            }
                    )
                    .build();
        }
    }

    private void onGoogleFitConnectionSucceeded(Bundle dataBundle) {
        // Forwarding is enabled before the default profile is copied as the Google Fit profile, so
        // both settings are in place before RESULT_OK reaches the caller.
        AuthenticatedUser.getInstance().setForwardDataToGoogleFitEnabled(true);
        AuthenticatedUser.getInstance().setGoogleFitProfileId(
                AuthenticatedUser.getInstance().getDefaultProfileId());

        Toast.makeText(this, R.string.service_connection_google_fit_connection_succeeded, Toast.LENGTH_SHORT).show();
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void onGoogleFitConnectionFailed(ConnectionResult result) {
        Toast.makeText(this, R.string.service_connection_google_fit_connection_failed, Toast.LENGTH_SHORT).show();
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    //
    // Disable back button.
    //
    @Override
    public void onBackPressed() { }
}
