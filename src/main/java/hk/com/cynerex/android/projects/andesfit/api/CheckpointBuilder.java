/*
 * Builds the pending app-launch checkpoint record. Its code is the package name plus ".appLaunch",
 * so a package a.b gives a.b.appLaunch. Its four arbitrary properties hold the device family, the
 * device model, the OS release and the app version, and the caller's frequency is stored
 * unchanged.
 */
package hk.com.cynerex.android.projects.andesfit.api;

import android.content.Context;
import android.os.Build;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.db.model.PendingCheckpoint;
import hk.com.cynerex.android.projects.andesfit.util.AppUtil;

public class CheckpointBuilder {
    /**
     * Sent as arbitrary property 1, so every checkpoint from this builder reports the same device
     * family.
     */
    private static final String DEVICE_FAMILY_ANDROID = "android";
    private static final String CHECKPOINT_CODE_APP_LAUNCH = ".appLaunch";

    public static PendingCheckpoint newAppLaunchCheckpoint(Context context, int frequency) {
        PendingCheckpoint checkpoint = new PendingCheckpoint(MainApplication.getAppPackageName() + CHECKPOINT_CODE_APP_LAUNCH);
        checkpoint.setName(context.getString(R.string.checkpoint_name_app_launch));
        checkpoint.setArbitraryProperty1(DEVICE_FAMILY_ANDROID);
        checkpoint.setArbitraryProperty2(Build.MODEL);
        checkpoint.setArbitraryProperty3(Build.VERSION.RELEASE);
        checkpoint.setArbitraryProperty4(AppUtil.getAppVersion(context));
        checkpoint.setFrequency(frequency);

        return checkpoint;
    }
}
