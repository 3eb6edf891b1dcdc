package hk.com.cynerex.android.projects.andesfit.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.setting.AppSetting;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;

/**
 * Sends a signed-in, unexpired real user to EntranceActivity and everyone else to sign-in
 * selection after a short delay.
 */
public class SplashActivity extends Activity {
    public static final String TAG = "SplashActivity";
    private static final int START_ENTRANCE_DELAY_MILLIS = 750;
    /**
     * Sign-in selection opens 250 ms after the entrance would: 750 + 250 = 1000 ms.
     */
    private static final int START_SIGNIN_SELECTION_DELAY_MILLIS = START_ENTRANCE_DELAY_MILLIS + 250;

    private Handler mSplashHandler = new Handler();


    private Runnable startSigninSelectionRunnable = new Runnable() {

        @Override
        public void run() {
            Intent intent = new Intent(SplashActivity.this, SigninSelectionActivity.class);
            startActivity(intent);
            finish();
        }
    };
    private Runnable startEntranceRunnable = new Runnable() {

        @Override
        public void run() {
            Intent intent = new Intent(SplashActivity.this, EntranceActivity.class);
            startActivity(intent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is applied before setContentView so the layout loads strings in the user's
        // chosen language.
        AppSetting.getInstance().applyLocaleFromUserPreference(getResources());
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        AuthenticatedUser authenticatedUser = AuthenticatedUser.getInstance();
        // user ids above 1 are real (non-demo) users
        if (authenticatedUser.isAuthenticated() && !authenticatedUser.isUserExpired() && authenticatedUser.getUserId() > 1) {
            mSplashHandler.postDelayed(startEntranceRunnable, START_ENTRANCE_DELAY_MILLIS);
        } else {
            mSplashHandler.postDelayed(startSigninSelectionRunnable, START_SIGNIN_SELECTION_DELAY_MILLIS);
        }
    }
}
