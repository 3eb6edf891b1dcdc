/*
 * Splash screen shown at launch. It applies the user's locale, records an app-launch checkpoint,
 * and uploads pending checkpoints in the background when online. It then waits briefly and opens
 * either EntranceActivity or SigninSelectionActivity. A signed-in, unexpired, non-demo user goes
 * to EntranceActivity after 750 ms; everyone else goes to sign-in selection after 1000 ms.
 */
package hk.com.cynerex.android.projects.andesfit.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.api.ApiHelper;
import hk.com.cynerex.android.projects.andesfit.api.CheckpointBuilder;
import hk.com.cynerex.android.projects.andesfit.api.request.CheckpointCreateRequest;
import hk.com.cynerex.android.projects.andesfit.api.response.AddCheckpointResponse;
import hk.com.cynerex.android.projects.andesfit.db.dao.PendingCheckpointDao;
import hk.com.cynerex.android.projects.andesfit.db.model.PendingCheckpoint;
import hk.com.cynerex.android.projects.andesfit.setting.AppSetting;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.util.NetworkUtil;

import java.util.List;

public class SplashActivity extends Activity {
    public static final String TAG = "SplashActivity";
    private static final int START_ENTRANCE_DELAY_MILLIS = 750;
    /**
     * 750 + 250 = 1000 ms before sign-in selection opens.
     */
    private static final int START_SIGNIN_SELECTION_DELAY_MILLIS = START_ENTRANCE_DELAY_MILLIS + 250;

    /**
     * Created while the activity is built, so the posted runnables run on the main thread.
     */
    private Handler mSplashHandler = new Handler();


    /**
     * Both runnables finish the splash so that Back does not return to it.
     */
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
        // The locale is applied before setContentView so the layout inflates with the user's
        // language.
        AppSetting.getInstance().applyLocaleFromUserPreference(getResources());
        setContentView(R.layout.activity_splash);

        // Every app launch is recorded; the pending checkpoints are uploaded when a network is
        // connected, and stay stored for a later launch otherwise.
        PendingCheckpointDao.getInstance().save(CheckpointBuilder.newAppLaunchCheckpoint(this, 1));
        if (NetworkUtil.isNetworkConnected(this)) {
            // The upload runs in the background and is not tied to which screen opens next.
            new UploadPendingCheckpointsTask().execute();
        }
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

    /**
     * Uploads every pending checkpoint in one request and deletes them once the server accepts
     * them.
     */
    private static class UploadPendingCheckpointsTask extends AsyncTask<Void, Void, Void> {

        /**
         * A static nested class, so the task keeps no reference to the activity after the splash
         * finishes.
         */
        @Override
        protected Void doInBackground(Void... params) {
            List<PendingCheckpoint> pendingCheckpoints = PendingCheckpointDao.getInstance().getAll();
            CheckpointCreateRequest request = new CheckpointCreateRequest();
            for (PendingCheckpoint pendingCheckpoint : pendingCheckpoints) {
                request.addCheckpoint(new CheckpointCreateRequest.Checkpoint(pendingCheckpoint));
            }
            AddCheckpointResponse response = ApiHelper.getInstance().addCheckpoint(request);
            // Upload is all or nothing: a null or error response keeps every checkpoint for a
            // later launch.
            if (response != null && !response.hasError()) {
                // Only the checkpoints read before the upload are deleted, so any saved during the
                // request stay pending.
                for (PendingCheckpoint pendingCheckpoint : pendingCheckpoints) {
                    PendingCheckpointDao.getInstance().delete(pendingCheckpoint);
                }
            }
            return null;
        }
    }
}
