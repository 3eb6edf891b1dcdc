/*
 * Handles graph screens: it applies the user's chosen locale on create and keeps the session
 * checked while the screen is resumed. An expired user found on resume, unless the app is in
 * offline mode, or a token-expired broadcast received while resumed, opens sign-in for a result.
 * Success restores the saved default profile id, and any other result closes the screen and signs
 * out.
 */
package hk.com.cynerex.android.projects.andesfit.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.activity.signin.TraditionalSignInActivity;
import hk.com.cynerex.android.projects.andesfit.setting.AppSetting;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;

/**
 * Base class for Graphs Activities.
 */
public abstract class BaseGraphActivity extends Activity {
    /**
     * Request code matched in onActivityResult.
     */
    private static final int REQUEST_CODE_RELOGIN_ON_TOKEN_EXPIRED = 1207;

    private int activeProfileId;
    private BroadcastReceiver tokenExpiredBroadcastReceiver;
    private IntentFilter tokenExpiredIntentFilter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppSetting.getInstance().applyLocaleFromUserPreference(getResources());

        // The action is the package name followed by the constant, so only broadcasts with that
        // exact action match.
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
        // Offline mode skips the expiry check entirely.
        if (!AuthenticatedUser.getInstance().isOfflineMode() && AuthenticatedUser.getInstance().isUserExpired()) {
            requireReloginDueToTokenExpired();
        }
        registerReceiver(tokenExpiredBroadcastReceiver, tokenExpiredIntentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered without a catch, relying on onResume having registered it.
        unregisterReceiver(tokenExpiredBroadcastReceiver);
    }

    private void requireReloginDueToTokenExpired() {
        // Saved here and written back only when sign-in returns RESULT_OK.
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
                // Any result other than RESULT_OK, including backing out of sign-in, closes this
                // screen and signs out.
                finish();
                MainApplication.signOutAndJumpToLoginActivity();
            }
        }
    }
}
