/*
 * Runs as the process-wide Application. onCreate stores the application context and package name
 * in static fields and sets up fonts and the image loader. From then on, the static helpers use
 * those fields to send app-wide broadcasts and to sign the user out. Every broadcast action and
 * extra key is the package name followed by one of the constants below, and the static context is
 * null until onCreate runs, so the helpers only work after it. attachBaseContext and
 * onConfigurationChanged both route resources through AppSetting so the user's locale holds.
 */
package hk.com.cynerex.android.projects.andesfit;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.StrictMode;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import hk.com.cynerex.android.projects.andesfit.activity.SigninSelectionActivity;
import hk.com.cynerex.android.projects.andesfit.setting.AppSetting;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.util.FontUtil;

import java.io.File;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * ACRA's HTTP sender posts crash reports as JSON to the form URI; ACRA.init in attachBaseContext
 * reads this annotation.
 */
@ReportsCrashes(
		formUri = "http://crash-reports.example/acra/report/", 
        reportType = HttpSender.Type.JSON)
public class MainApplication extends Application {

	/**
	 * TAG is embedded in every action string below, so changing it changes what receivers must
	 * listen for.
	 */
	public static final String TAG = "MainApplication";

	private static Context context;
	private static String packageName;

	/**
	 * The leading dot lets the package name be prepended directly, giving
	 * <package>.MainApplication.broadcast.notification.TOKEN_EXPIRED.
	 */
	public static final String BROADCAST_NOTIFICATION_TOKEN_EXPIRED = "." + TAG + 
			".broadcast.notification.TOKEN_EXPIRED";
	
    public static final String BROADCAST_NOTIFICATION_WHOLE_USER_PROFILE_LIST_RETRIEVED = "." + TAG 
            + ".broadcast.notification.wholeUserProfileListRetrieved";
    public static final String BROADCAST_NOTIFICATION_USER_PROFILE_UPDATED = "." + TAG 
            + ".broadcast.notification.userProfileUpdated";
    public static final String BROADCAST_REQUEST_EDIT_USER_PROFILE = "." + TAG 
            + ".broadcast.request.editUserProfile";
    /**
     * Each extra key extends its action string, so the full key is the package name, the action
     * suffix and .extra.userProfileId. Sender and receiver must both add the package prefix.
     */
    public static final String BROADCAST_REQUEST_EDIT_USER_PROFILE_EXTRA_USER_PROFILE_ID = 
            BROADCAST_REQUEST_EDIT_USER_PROFILE 
            + ".extra.userProfileId";
    public static final String BROADCAST_REQUEST_DELETE_USER_PROFILE = "." + TAG 
            + ".broadcast.request.deleteUserProfile";
    public static final String BROADCAST_REQUEST_DELETE_USER_PROFILE_EXTRA_USER_PROFILE_ID = 
            BROADCAST_REQUEST_DELETE_USER_PROFILE 
            + ".extra.userProfileId";
    
    
	public static final String BROADCAST_NOTIFICATION_MEASURE_UPDATED = "." + TAG 
			+ ".broadcast.notification.measureUpdated";
	
    public static final String BROADCAST_NOTIFICATION_GOAL_UPDATED = "." + TAG 
            + ".broadcast.notification.goalUpdated";
	
    public static final String BROADCAST_REQUEST_SHARE_MEASURE_HISTORY = "." + TAG 
            + ".broadcast.request.shareMeasureHistory";
    public static final String BROADCAST_REQUEST_SHARE_MEASURE_HISTORY_EXTRA_MEASURE_ID = 
            BROADCAST_REQUEST_SHARE_MEASURE_HISTORY 
            + ".extra.measureId";
    
    public static final String BROADCAST_REQUEST_SHARE_GOAL_HISTORY = "." + TAG 
            + ".broadcast.request.shareGoalHistory";
    public static final String BROADCAST_REQUEST_SHARE_GOAL_HISTORY_EXTRA_GOAL_ID = 
            BROADCAST_REQUEST_SHARE_GOAL_HISTORY 
            + ".extra.goalId";
    
    /**
     * Returns null if read before onCreate has assigned it.
     */
    public static Context getAppContext() {
        return MainApplication.context;
    }
	
    public static String getAppPackageName() {
    	return packageName;
    }

    /**
     * User info is cleared before the sign-in screen starts, so that screen sees no signed-in
     * user. NEW_TASK is required because the start comes from the application context rather than
     * an Activity, and CLEAR_TASK removes the existing task so Back cannot return to signed-in
     * screens.
     */
    public static void signOutAndJumpToLoginActivity() {
		AuthenticatedUser.getInstance().clearUserInfo();

		Intent intent = new Intent(context, SigninSelectionActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}
	
    public static void broadcastTokenExpired() {
    	Intent intent = new Intent();
    	// The package prefix is added at send time because packageName is only known at runtime;
    	// every helper below does the same.
    	intent.setAction(packageName + BROADCAST_NOTIFICATION_TOKEN_EXPIRED);
    	context.sendBroadcast(intent);
    }
		
    public static void broadcastWholeUserProfileListRetrieved() {
        Intent intent = new Intent();
        intent.setAction(packageName + BROADCAST_NOTIFICATION_WHOLE_USER_PROFILE_LIST_RETRIEVED);
        context.sendBroadcast(intent);
    }
	
	public static void broadcastUserProfileUpdated() {
	    Intent intent = new Intent();
	    intent.setAction(packageName + BROADCAST_NOTIFICATION_USER_PROFILE_UPDATED);
	    context.sendBroadcast(intent);
	}
	
	public static void broadcastRequestEditUserProfile(int userProfileId) {
	    Intent intent = new Intent();
	    intent.setAction(packageName + BROADCAST_REQUEST_EDIT_USER_PROFILE);
	    intent.putExtra(packageName + BROADCAST_REQUEST_EDIT_USER_PROFILE_EXTRA_USER_PROFILE_ID, userProfileId);
	    context.sendBroadcast(intent);
	}

	public static void broadcastRequestDeleteUserProfile(int userProfileId) {
	    Intent intent = new Intent();
	    intent.setAction(packageName + BROADCAST_REQUEST_DELETE_USER_PROFILE);
	    intent.putExtra(packageName + BROADCAST_REQUEST_DELETE_USER_PROFILE_EXTRA_USER_PROFILE_ID, userProfileId);
	    context.sendBroadcast(intent);
	}
	
	public static void broadcastMeasureUpdated() {
		Intent intent = new Intent();
		intent.setAction(packageName + BROADCAST_NOTIFICATION_MEASURE_UPDATED);
		context.sendBroadcast(intent);
	}
	
	public static void broadcastGoalUpdated() {
        Intent intent = new Intent();
        intent.setAction(packageName + BROADCAST_NOTIFICATION_GOAL_UPDATED);
        context.sendBroadcast(intent);
	}
	
	public static void broadcastRequestShareMeasureHistory(int measureId) {
	    Intent intent = new Intent();
	    intent.setAction(packageName + BROADCAST_REQUEST_SHARE_MEASURE_HISTORY);
	    intent.putExtra(packageName + BROADCAST_REQUEST_SHARE_MEASURE_HISTORY_EXTRA_MEASURE_ID, measureId);
	    context.sendBroadcast(intent);
	}
    
	public static void broadcastRequestShareGoalHistory(int goalId) {
	    // Passing the action to the Intent constructor has the same effect as setAction in the
	    // other helpers.
	    Intent intent = new Intent(packageName + BROADCAST_REQUEST_SHARE_GOAL_HISTORY);
	    intent.putExtra(packageName + BROADCAST_REQUEST_SHARE_GOAL_HISTORY_EXTRA_GOAL_ID, goalId);
	    context.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
	    
		super.onCreate();
		
		// A VmPolicy built with no detect calls enables no checks and replaces whatever VM policy
		// was in effect.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		
		// These are set before FontUtil and the image loader run, and before any broadcast helper
		// can work.
		MainApplication.context = getApplicationContext();
		MainApplication.packageName = MainApplication.context.getPackageName();
		
		FontUtil.init(this);
		
		initImageLoader();
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig){ 
	    super.onConfigurationChanged(newConfig); 
	    // The app-chosen locale is re-applied to the resources after a configuration change so that
	    // it is not lost.
	    AppSetting.getInstance().applyLocaleFromUserPreference(getResources());
	}

	@Override
	protected void attachBaseContext(Context base) 
	{
	    // The base context is swapped for the one AppSetting.updateResources returns before the
	    // superclass stores it, so resources use the chosen locale from the start.
	    super.attachBaseContext(AppSetting.updateResources(base));
	    // Crash reporting is set up as early as the library expects, configured by @ReportsCrashes.
	    ACRA.init(this);
	}
	
    /**
     * Initialises the ImageLoader singleton. Images are cached in memory and in the app cache
     * directory with no size limit, and each view is reset before loading so it does not keep
     * showing an earlier image.
     */
    private void initImageLoader() {
        File cacheDir = StorageUtils.getCacheDirectory(getApplicationContext());
        
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();
        
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
            .defaultDisplayImageOptions(defaultOptions)
            .diskCache(new UnlimitedDiskCache(cacheDir))
            .build();
        // Code elsewhere that calls ImageLoader.getInstance() relies on this init having run
        // first.
        ImageLoader.getInstance().init(config);
    }
}
