/*
 * Keeps screens that need a live session in check while they are resumed, on top of
 * BaseUnslidableActivity. On resume, an expired user outside offline mode triggers a relogin, and
 * a token-expired broadcast received while resumed does the same. The relogin opens sign-in for a
 * result: RESULT_OK restores the default profile id saved before launch, and anything else closes
 * the screen and signs out.
 */
package hk.com.cynerex.android.projects.andesfit.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.activity.signin.TraditionalSignInActivity;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;

public abstract class BaseSessionRequiredInnerActivity extends BaseUnslidableActivity {
    private static final String TAG = "BaseSessionRequiredInnerActivity";
    private static final int REQUEST_CODE_RELOGIN_ON_TOKEN_EXPIRED = 1207;

    private int activeProfileId;
    private BroadcastReceiver tokenExpiredBroadcastReceiver;
    private IntentFilter tokenExpiredIntentFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action is the package name followed by the constant, matching only that exact
        // broadcast.
        tokenExpiredIntentFilter = new IntentFilter(MainApplication.getAppPackageName() + MainApplication.BROADCAST_NOTIFICATION_TOKEN_EXPIRED);
        tokenExpiredBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                requireReloginDueToTokenExpired();
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on each resume, because broadcasts sent while paused are missed.
        if (!AuthenticatedUser.getInstance().isOfflineMode() && AuthenticatedUser.getInstance().isUserExpired()) {
            requireReloginDueToTokenExpired();
        }
        registerReceiver(tokenExpiredBroadcastReceiver, tokenExpiredIntentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistered without a catch, so every pause must follow a resume that registered it.
        unregisterReceiver(tokenExpiredBroadcastReceiver);
    }

    private void requireReloginDueToTokenExpired() {
        // Saved before sign-in and written back on RESULT_OK in onActivityResult.
        activeProfileId = AuthenticatedUser.getInstance().getDefaultProfileId();
        Intent intent = new Intent(this, TraditionalSignInActivity.class);
        intent.putExtras(TraditionalSignInActivity.makeBundleForReloginDueToTokenExpired());
        startActivityForResult(intent, REQUEST_CODE_RELOGIN_ON_TOKEN_EXPIRED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_RELOGIN_ON_TOKEN_EXPIRED) {
            if (resultCode == RESULT_OK) {
                AuthenticatedUser.getInstance().setDefaultProfileId(activeProfileId);
            } else {
                // Any non-OK result, including cancelling sign-in, ends this screen before signing
                // out.
                finish();
                MainApplication.signOutAndJumpToLoginActivity();
            }
        }
    }
}
