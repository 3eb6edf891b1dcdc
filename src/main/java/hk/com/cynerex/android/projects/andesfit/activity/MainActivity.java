/*
 * Hosts the app's main screens in one sliding-menu activity by swapping fragments in
 * R.id.container. Menu rows, back presses and the locale restart call navigateToFragment or
 * navigateToMeasurementMainScreen, and both end in replaceFragment, which reuses fragments found
 * by tag and skips the swap when the shown fragment has the same class. A fresh start posts an
 * offline-data sync, and onActivityResult handles the relogin that an expired token starts.
 * Between onResume and onPause, four broadcast receivers handle token expiry, profile edit,
 * profile delete and history share. Errors and the sync prompt reuse two lazily created dialogs.
 */
package hk.com.cynerex.android.projects.andesfit.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.jakewharton.processphoenix.ProcessPhoenix;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.profile.EditUserProfileActivity;
import hk.com.cynerex.android.projects.andesfit.activity.signin.TraditionalSignInActivity;
import hk.com.cynerex.android.projects.andesfit.api.executor.DeleteUserProfileTaskExecutor;
import hk.com.cynerex.android.projects.andesfit.bluetooth.BluetoothLeService;
import hk.com.cynerex.android.projects.andesfit.db.dao.UserProfileDao;
import hk.com.cynerex.android.projects.andesfit.fragment.MyHealthFragment;
import hk.com.cynerex.android.projects.andesfit.fragment.MyReportFragment;
import hk.com.cynerex.android.projects.andesfit.fragment.account.UserManagementFragment;
import hk.com.cynerex.android.projects.andesfit.fragment.bloodGlucoseMeter.BloodGlucoseMeterMainFragment;
import hk.com.cynerex.android.projects.andesfit.fragment.bloodPressureMeter.BloodPressureMeterMainFragment;
import hk.com.cynerex.android.projects.andesfit.fragment.goal.GoalPagerFragment;
import hk.com.cynerex.android.projects.andesfit.fragment.history.HistoryListFragment;
import hk.com.cynerex.android.projects.andesfit.fragment.oximeter.OximeterMainFragment;
import hk.com.cynerex.android.projects.andesfit.fragment.support.InfoAndSupportFragment;
import hk.com.cynerex.android.projects.andesfit.fragment.thermometer.ThermometerMainFragment;
import hk.com.cynerex.android.projects.andesfit.fragment.weighingScale.WeighingScaleMainFragment;
import hk.com.cynerex.android.projects.andesfit.history.MeasureHistoryUtils;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.service.MeasureSynchronizationService;
import hk.com.cynerex.android.projects.andesfit.service.UserProfileLoaderService;
import hk.com.cynerex.android.projects.andesfit.setting.AppSetting;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.setting.FacebookSharing;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedAlertDialog;
import hk.com.cynerex.android.projects.andesfit.util.AppUtil;
import hk.com.cynerex.android.projects.andesfit.util.NetworkUtil;

import java.io.File;
import java.util.Locale;

public class MainActivity extends BaseSlidableActivity

{
    /**
     * Besides naming the activity, this string forms the middle of the locale-restart extra key,
     * so renaming it changes that key.
     */
    public final static String TAG         = "MainActivity";

    /**
     * Page ids accepted by navigateToFragment; any value not listed in its switch changes nothing
     * on screen.
     */
    public static final int FRAGMENT_MY_HEALTH = 0;

    public static final int FRAGMENT_MY_GOAL = 1;

    public static final int FRAGMENT_MY_HISTORY = 2;

    public static final int FRAGMENT_MY_REPORT = 3;

    public static final int FRAGMENT_INFO_AND_SUPPORT = 4;

    /**
     * Time of the last back press made while the home fragment was visible; it starts at 0, so the
     * first press always shows the toast.
     */
    private long                          mBackPressed;

    /**
     * Window for the second back press: a press at 10000 ms followed by one at 11500 ms exits,
     * because 10000 + 2000 > 11500.
     */
    private final static int              TIME_INTERVAL                        = 2000; // milliseconds

    private Handler                       handler;

    /**
     * Each filter and receiver pair is built once in onCreate, registered in onResume and
     * unregistered in onPause, so the receivers run only while the activity is in the foreground.
     */
    private IntentFilter                  tokenExpiredIntentFilter;
    private BroadcastReceiver             tokenExpiredBroadcastReceiver;

    private IntentFilter                  requestEditUserProfileFilter;
    private BroadcastReceiver             requestEditUserProfileBroadcastReceiver;

    private IntentFilter                  requestDeleteUserProfileFilter;
    private BroadcastReceiver             requestDeleteUserProfileBroadcastReceiver;

    private IntentFilter                  requestShareMeasureHistoryFilter;
    private BroadcastReceiver             requestShareMeasureHistoryBroadcastReceiver;

    /**
     * Created on the first valid delete request and reused for later ones.
     */
    private DeleteUserProfileTaskExecutor deleteUserProfileTaskExecutor;

    /**
     * The only request code onActivityResult acts on; results with any other code are ignored.
     */
    private static final int              REQUEST_CODE_RELOGIN_ON_TOKEN_EXPIRED = 1207;

    private ThemedAlertDialog             errorDialog;
    private ThemedAlertDialog             confirmationDialog;

    /**
     * Only the suffix of the key: each use prefixes the app package name, giving p +
     * ".MainActivity.EXTRA_RESTART_FROM_SWITCHING_LOCALE" for a package p.
     */
    private static final String           EXTRA_RESTART_FROM_SWITCHING_LOCALE  = ("." + MainActivity.TAG + ".EXTRA_RESTART_FROM_SWITCHING_LOCALE");

    /**
     * Default profile id captured just before the relogin screen opens, and written back as the
     * default when relogin succeeds.
     */
    private int                           activeProfileId;

    @Override
    protected int getSlidingMenuLayoutId()
    { return R.layout.view_sliding_menu; }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        super.setTitle(R.string.app_name);

        setContentView(R.layout.activity_main);

        {
            // The same decor flags are set again in onResume, so they are applied each time the
            // activity returns to the foreground.
            View view = this.getWindow()
                            .getDecorView();

            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }

        handler = new Handler();

        boolean isProcessingExitApplication = false;

        // After recreation the saved bundle is read; on a fresh start the launch intent's extras
        // are read instead, which is where setLocale stores the restart flag.
        Bundle thisInstanceState = (savedInstanceState == null) ? getIntent().getExtras() : savedInstanceState;

        if ((thisInstanceState != null))
        {
            String extraRestartFromLocaleChange = (MainApplication.getAppPackageName() + EXTRA_RESTART_FROM_SWITCHING_LOCALE);

            if (thisInstanceState.containsKey(extraRestartFromLocaleChange))
            {
                // A true flag means the process was restarted by setLocale, so the first screen is
                // Info and Support rather than My Health.
                isProcessingExitApplication = thisInstanceState.getBoolean(extraRestartFromLocaleChange);

                if (isProcessingExitApplication)
                { navigateToFragment(FRAGMENT_INFO_AND_SUPPORT); }
            }
        }

        // Exactly one initial navigation happens: My Health whenever the flag is absent or false.
        if (!isProcessingExitApplication)
        { navigateToFragment(FRAGMENT_MY_HEALTH); }

        // Sync starts only on a fresh creation, not when the activity is recreated from saved
        // state; posting to the handler defers it until after onCreate returns.
        if (savedInstanceState == null)
        {
            handler.post(
                new Runnable()
                {
                    public void run()
                    {
                        startSynchronizationService();
                    }
                }
            );
        }

        // The action strings are prefixed with the app package name, so senders must build the
        // same prefixed action for these receivers to match.
        tokenExpiredIntentFilter = new IntentFilter(
            (MainApplication.getAppPackageName() + MainApplication.BROADCAST_NOTIFICATION_TOKEN_EXPIRED)
        );

        tokenExpiredBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            { requireReloginDueToTokenExpired(); }
        };

        requestEditUserProfileFilter = new IntentFilter(
            (MainApplication.getAppPackageName() + MainApplication.BROADCAST_REQUEST_EDIT_USER_PROFILE)
        );

        requestEditUserProfileBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            { editUserProfile(intent); }
        };

        requestDeleteUserProfileFilter = new IntentFilter();

        requestDeleteUserProfileFilter.addAction(
            (MainApplication.getAppPackageName() + MainApplication.BROADCAST_REQUEST_DELETE_USER_PROFILE)
        );

        requestDeleteUserProfileBroadcastReceiver = new BroadcastReceiver()
        {
            // Deletion is refused in offline mode with the offline dialog; online requests go to
            // deleteUserProfile, which checks the id.
            @Override
            public void onReceive(Context context, Intent intent)
            { if (AuthenticatedUser.getInstance().isOfflineMode())
            { showError(getString(R.string.offlinemode_dialog_operation_not_supported), getString(R.string.offlinemode_dialog_title)); }
            else
            { deleteUserProfile(intent); }}
        };

        requestShareMeasureHistoryFilter = new IntentFilter();

        requestShareMeasureHistoryFilter.addAction(
            (MainApplication.getAppPackageName() + MainApplication.BROADCAST_REQUEST_SHARE_MEASURE_HISTORY)
        );

        requestShareMeasureHistoryBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The reading is shared as its history row shows it; a reading deleted meanwhile
                // is not shared.
                String text = MeasureHistoryUtils.makeShareText(MainActivity.this, intent.getIntExtra(
                    (MainApplication.getAppPackageName() + MainApplication.BROADCAST_REQUEST_SHARE_MEASURE_HISTORY_EXTRA_MEASURE_ID), 0));

                // A null text skips sharing entirely, with no message to the user.
                if (text != null)
                { FacebookSharing.share(MainActivity.this, text); }
            }
        };

        // Runs at the end of every onCreate, including recreations.
        BluetoothLeService.requestBluetoothPermission(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    { super.onSaveInstanceState(outState); }

    @Override
    protected void attachBaseContext(Context newBase)
    { super.attachBaseContext(AppSetting.updateResources(newBase)); }

    @Override
    protected void onResume()
    {
        super.onResume();

        {
            View view = this.getWindow()
                            .getDecorView();

            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }

        // The expiry check runs only online; offline sessions are never sent to relogin from here.
        if (!AuthenticatedUser.getInstance().isOfflineMode())

        { if (AuthenticatedUser.getInstance().isUserExpired())
        { requireReloginDueToTokenExpired(); }}

        // RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions; each register here
        // must be matched by the unregister in onPause, or a second onResume would register the
        // same receiver twice.
        ContextCompat.registerReceiver(this, tokenExpiredBroadcastReceiver, tokenExpiredIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, requestEditUserProfileBroadcastReceiver, requestEditUserProfileFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, requestDeleteUserProfileBroadcastReceiver, requestDeleteUserProfileFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, requestShareMeasureHistoryBroadcastReceiver, requestShareMeasureHistoryFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so these four calls rely on onResume having registered all of them.
        unregisterReceiver(tokenExpiredBroadcastReceiver);
        unregisterReceiver(requestEditUserProfileBroadcastReceiver);
        unregisterReceiver(requestDeleteUserProfileBroadcastReceiver);
        unregisterReceiver(requestShareMeasureHistoryBroadcastReceiver);
    }

    @Override
    public void onDestroy()
    { super.onDestroy(); }

    /**
     * Trap to capture backpress
     *
     * If current fragment isn't the home view (MyHealthFragment), switch to
     * it. If the current fragment is the home view, double press backpress
     * to exit the app.
     */
    @Override
    public void onBackPressed()
    {
        // The home fragment is looked up by tag, so it counts only while it is both in the
        // fragment manager and visible.
        MyHealthFragment myHealthFragment = (MyHealthFragment) getSupportFragmentManager().findFragmentByTag(MyHealthFragment.TAG);

        if (myHealthFragment != null && myHealthFragment.isVisible())
        {
            if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis())
            { super.onBackPressed(); }
            else
            { Toast.makeText(getBaseContext(), getString(R.string.alert_tap_back_again_exit), Toast.LENGTH_SHORT).show(); }

            // The stamp is updated on every press, even the one that exits, so a toast at 12500 ms
            // after a press at 10000 ms starts a fresh window.
            mBackPressed = System.currentTimeMillis();
        }
        else
        { navigateToFragment(FRAGMENT_MY_HEALTH); }
    }

    public void setLocale(Locale locale)
    {
        // Only the language and country are stored; any variant of the locale is dropped.
        AppSetting.getInstance().setPreferredLocale(locale.getLanguage(),
            locale.getCountry());

        final Intent intent = getIntent();

        // The flag is added to the current launch intent, which ProcessPhoenix uses to restart the
        // process; after the restart onCreate reads it from the extras and opens Info and Support.
        intent.putExtra((MainApplication.getAppPackageName() + EXTRA_RESTART_FROM_SWITCHING_LOCALE), true);

        ProcessPhoenix.triggerRebirth(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case REQUEST_CODE_RELOGIN_ON_TOKEN_EXPIRED:

            { if (resultCode == Activity.RESULT_OK)
            { AuthenticatedUser.getInstance().setDefaultProfileId(activeProfileId); }
            else
            {
                finish();

                MainApplication.signOutAndJumpToLoginActivity();
            }}
            break;

            default:
            break;
        }
    }

    @Override
    protected void initSlidingMenuElement(SlidingMenu slidingmenu)
    {
        // Each menu row is wired to a navigation call; the row ids must exist in the sliding menu
        // layout, since findViewById returning null here would throw.
        slidingmenu.findViewById(R.id.navigatorMyHealthView)
            .setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    { navigateToFragment(FRAGMENT_MY_HEALTH); }
                }
            );

        slidingmenu.findViewById(R.id.navigatorMyGoalView)
            .setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    { navigateToFragment(FRAGMENT_MY_GOAL); }
                }
            );

        slidingmenu.findViewById(R.id.navigatorMyHistoryView)
            .setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    { navigateToFragment(FRAGMENT_MY_HISTORY); }
                }
            );

        //my report
        slidingmenu.findViewById(R.id.navigatorMyReportView)
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                navigateToFragment(FRAGMENT_MY_REPORT);
                            }
                        }
                );

        slidingmenu.findViewById(R.id.navigatorWeighingScaleView)
            .setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    { navigateToMeasurementMainScreen(MeasurementType.SCALE); }
                }
            );

        slidingmenu.findViewById(R.id.navigatorMeasuringTapeView)
            .setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    { navigateToMeasurementMainScreen(MeasurementType.MEASURE_TAPE); }
                }
            );

        slidingmenu.findViewById(R.id.navigatorThermometerView)
            .setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    { navigateToMeasurementMainScreen(MeasurementType.TEMPERATURE); }
                }
            );

        slidingmenu.findViewById(R.id.navigatorBloodPressureMeterView)
            .setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    { navigateToMeasurementMainScreen(MeasurementType.BLOOD_PRESSURE); }
                }
            );

        slidingmenu.findViewById(R.id.navigatorBloodGlucoseMeterView)
            .setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    { navigateToMeasurementMainScreen(MeasurementType.BLOOD_GLUCOSE_METER); }
                }
            );

        slidingmenu.findViewById(R.id.navigatorOximeterView)
            .setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    { navigateToMeasurementMainScreen(MeasurementType.OXIMETER); }
                }
            );

        slidingmenu.findViewById(R.id.navigatorPillBoxView)
            .setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {}
                }
            );

        slidingmenu.findViewById(R.id.navigatorToothBrushView)
            .setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    { navigateToMeasurementMainScreen(MeasurementType.TOOTH_BRUSHING); }
                }
            );

        slidingmenu.findViewById(R.id.navigatorUserManagementView)
            .setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        // This row and Info and Support call replaceFragment directly, so unlike
                        // My Goal and My Report they have no offline-mode check.
                        Fragment      fragment         = getSupportFragmentManager().findFragmentByTag(UserManagementFragment.TAG);
                        Fragment      nextFragment     = (fragment == null) ? new UserManagementFragment() : fragment;

                        replaceFragment(nextFragment, UserManagementFragment.TAG);
                    }
                }
            );

        slidingmenu.findViewById(R.id.navigatorOurProductView)
            .setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {  }
                }
            );

        slidingmenu.findViewById(R.id.navigatorInfoAndSupportView)
            .setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        // The literal tag must match the one used in navigateToFragment, or the
                        // two paths would stop finding the same fragment instance.
                        Fragment      fragment         = getSupportFragmentManager().findFragmentByTag("InfoAndSupportFragment");
                        Fragment      nextFragment     = (fragment == null) ? new InfoAndSupportFragment() : fragment;
                        String        newTag           = "InfoAndSupportFragment";
                        replaceFragment(nextFragment, newTag);
                    }
                }
            );
    }

    public void replaceFragment(Fragment nextFragment, String newTag)
    {
        // The fragment is compared by class, not identity: asking for another instance of the
        // class already shown commits nothing, but the sliding menu is still hidden.
        Fragment currentfragment = getSupportFragmentManager().findFragmentById(R.id.container);

        /* If the fragment currently is being displayed, no need to change */
        if ((currentfragment == null) || !(currentfragment.getClass().equals(nextFragment.getClass())))
        {
            super.setSlidingMenuTouchMode(true);

            //* Replace whatever is in the containerView view with this *//
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            // replace removes whatever is in the container, and the tag lets later lookups by
            // findFragmentByTag return this instance while the manager still holds it.
            ft.replace(R.id.container, nextFragment, newTag);

            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

            // Complete the changes added above
            ft.commit();
        }

        // Runs whether or not a transaction was committed, so picking the current screen from the
        // menu just closes the menu.
        super.hideSlidingMenu(true);
    }

    public void navigateToFragment(int pageID)
    {
        Fragment nextFragment = null;
        Fragment fragment = null;
        String   newTag    = null;

        // Each case reuses a fragment still held under its tag, otherwise builds a new one; the
        // history list is built through newInstanceForMyHistory rather than its constructor.
        switch (pageID)
        {
            case FRAGMENT_MY_HEALTH:

            { fragment = getSupportFragmentManager().findFragmentByTag(MyHealthFragment.TAG);
            nextFragment     = (fragment == null) ? new MyHealthFragment() : fragment;
            newTag = MyHealthFragment.TAG; }
            break;

            case FRAGMENT_MY_GOAL:

            { if (AuthenticatedUser.getInstance().isOfflineMode())
            { showError(getString(R.string.offlinemode_dialog_operation_not_supported), getString(R.string.offlinemode_dialog_title)); }
            else
            { fragment = getSupportFragmentManager().findFragmentByTag(GoalPagerFragment.TAG);
            nextFragment     = (fragment == null) ? new GoalPagerFragment() : fragment;
            newTag = GoalPagerFragment.TAG; }}
            break;

            case FRAGMENT_MY_HISTORY:

            { fragment = getSupportFragmentManager().findFragmentByTag(HistoryListFragment.TAG);
            //  prepare only for MyHistory list.
            nextFragment     = (fragment == null) ? HistoryListFragment.newInstanceForMyHistory() : fragment;
            newTag = HistoryListFragment.TAG; }
            break;

            case FRAGMENT_MY_REPORT:

            { if (AuthenticatedUser.getInstance().isOfflineMode())
                {
                    showError(getString(R.string.offlinemode_dialog_operation_not_supported), getString(R.string.offlinemode_dialog_title));
                }
            else
            { fragment = getSupportFragmentManager().findFragmentByTag(MyReportFragment.TAG);
            nextFragment     = (fragment == null) ? new MyReportFragment() : fragment;
            newTag = MyReportFragment.TAG; }}
            break;

            case FRAGMENT_INFO_AND_SUPPORT:

            { fragment = getSupportFragmentManager().findFragmentByTag("InfoAndSupportFragment");
            nextFragment     = (fragment == null) ? new InfoAndSupportFragment() : fragment;
            newTag = "InfoAndSupportFragment"; }
            break;
        }

        // A null nextFragment, from an offline refusal or an unlisted page id, skips
        // replaceFragment and so also skips hiding the menu.
        if (nextFragment != null)
        { replaceFragment(nextFragment, newTag); }
    }

    public void navigateToMeasurementMainScreen(MeasurementType measurementType)
    {
        Fragment       fragment     = null;
        Fragment       nextFragment = null;
        String         newTag = null;

        // Only five measurement types have a case; for any other, such as MEASURE_TAPE or
        // TOOTH_BRUSHING, nextFragment stays null and the screen and menu are left unchanged.
        switch (measurementType)
        {
            case OXIMETER:

                newTag = OximeterMainFragment.TAG;
                fragment     = getSupportFragmentManager().findFragmentByTag(newTag);
                nextFragment = (fragment == null) ? new OximeterMainFragment() : fragment;

                break;

            case SCALE:

                newTag = WeighingScaleMainFragment.TAG;
                fragment     = getSupportFragmentManager().findFragmentByTag(newTag);
                nextFragment = (fragment == null) ? new WeighingScaleMainFragment() : fragment;

                break;

            case BLOOD_PRESSURE:

                newTag = BloodPressureMeterMainFragment.TAG;
                fragment     = getSupportFragmentManager().findFragmentByTag(newTag);
                nextFragment = (fragment == null) ? new BloodPressureMeterMainFragment() : fragment;

                break;

            case BLOOD_GLUCOSE_METER:

                newTag = BloodGlucoseMeterMainFragment.TAG;
                fragment     = getSupportFragmentManager().findFragmentByTag(newTag);
                nextFragment = (fragment == null) ? new BloodGlucoseMeterMainFragment() : fragment;

                break;

            case TEMPERATURE:

                newTag = ThermometerMainFragment.TAG;
                fragment     = getSupportFragmentManager().findFragmentByTag(newTag);
                nextFragment = (fragment == null) ? new ThermometerMainFragment() : fragment;

                break;
        }

        if (nextFragment != null)
        { replaceFragment(nextFragment, newTag); }
    }

    private void requireReloginDueToTokenExpired()
    {
        // The current default profile id is saved first, because onActivityResult restores it
        // after a successful relogin.
        activeProfileId = AuthenticatedUser.getInstance().getDefaultProfileId();

        Intent intent = new Intent(this, TraditionalSignInActivity.class);

        intent.putExtras(TraditionalSignInActivity.makeBundleForReloginDueToTokenExpired());

        // The result comes back to onActivityResult under REQUEST_CODE_RELOGIN_ON_TOKEN_EXPIRED.
        startActivityForResult(intent, REQUEST_CODE_RELOGIN_ON_TOKEN_EXPIRED);
    }

    private void startSynchronizationService()
    {
        AuthenticatedUser mobileUser = AuthenticatedUser.getInstance();

        mobileUser.dump();

        // Nothing syncs in offline mode or without a network connection; the checks run once, with
        // no retry when the network comes back later.
        if (!mobileUser.isOfflineMode() && NetworkUtil.isNetworkConnected(this))
        {
            // Unsynchronized profiles are uploaded on their own service intent, before and
            // independent of the measure decision below.
            if (UserProfileDao.getInstance().countUnsynchronizedProfileByUserId(mobileUser.getUserId()) > 0)
            { startService(UserProfileLoaderService.makeIntentToUploadOfflineModification(this, mobileUser.getUserId())); }

            // With pending offline measures the user is asked first; otherwise only the measure
            // delta is loaded.
            if (UserProfileDao.getInstance().hasUnsynchronizedMeasureByUserId(mobileUser.getUserId()))
            { promptUploadOfflineMeasure(); }
            else
            { loadMeasureDelta(); }
        }
    }

    private void uploadOfflineModification()
    {
        AuthenticatedUser mobileUser = AuthenticatedUser.getInstance();

        // Both sync helpers read the user id and default profile id at call time, so a default
        // changed before the dialog is answered is the one used.
        startService(MeasureSynchronizationService.makeIntentToUploadOfflineModification(this, mobileUser.getUserId(), mobileUser.getDefaultProfileId()));
    }

    private void loadMeasureDelta()
    {
        AuthenticatedUser mobileUser = AuthenticatedUser.getInstance();

        startService(MeasureSynchronizationService.makeIntentToLoadMeasureDeltaOnly(this, mobileUser.getUserId(), mobileUser.getDefaultProfileId()));
    }

    private void promptUploadOfflineMeasure()
    {
        // The dialog is built once and reused; a showing instance is dismissed before its title,
        // message and buttons are set again.
        if (confirmationDialog == null)

        { confirmationDialog = new ThemedAlertDialog(this); }
        else if (confirmationDialog.isShowing())
        { confirmationDialog.dismiss(); }

        confirmationDialog.setTitle(getActionBarTitle());

        confirmationDialog.setMessage(getString(R.string.offlinemode_dialog_sync_offline_measure));

        // Both choices start a synchronization: OK uploads the offline measures, Cancel only loads
        // the delta.
        confirmationDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            { uploadOfflineModification(); }
        });

        confirmationDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            { loadMeasureDelta(); }
        });

        // Keeps a touch outside the dialog from dismissing it without either sync starting.
        confirmationDialog.setCanceledOnTouchOutside(false);

        confirmationDialog.show();
    }

    public void signout()
    {
        // User info is cleared before the sign-in selection screen starts, and finish removes this
        // activity.
        AuthenticatedUser.getInstance().clearUserInfo();

        startActivity(new Intent(getApplicationContext(), SigninSelectionActivity.class));
        finish();
    }

    /**
     * Opens the file through the app's FileProvider with the PDF MIME type, letting the viewer read
     * it. If no app handles the intent, an error dialog is shown instead of crashing.
     */
    public void viewPDF(String filepath)
    {
        File pdfFile = new File(filepath);
        Intent intent = new Intent(Intent.ACTION_VIEW );
        // getUriForFile throws IllegalArgumentException when the file lies outside the paths
        // configured for that provider authority, and only ActivityNotFoundException is caught
        // below.
        intent.setDataAndType(FileProvider.getUriForFile(this, AppUtil.FILE_PROVIDER_AUTHORITY, pdfFile), "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try
        { startActivity(intent); }
        catch(ActivityNotFoundException e)
        { showError(getString(R.string.error_missing_pdf_viewer_application)); }
    }

    public void showError(String message)
    { showError(message, getActionBarTitle()); }

    public void showError(String message, String title)
    {
        // The OK button is set only when the dialog is first built; it has no action of its own
        // and just closes the dialog.
        if (errorDialog == null)
        {
            errorDialog = new ThemedAlertDialog(this);

            errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {}
            });
        }
        else if (errorDialog.isShowing())
        { errorDialog.dismiss(); }

        errorDialog.setMessage(message);

        errorDialog.setTitle(title);

        errorDialog.show();
    }

    private void editUserProfile(Intent intent)
    {
        // A missing extra defaults to 0, and any id of 0 or below is ignored without feedback.
        int userProfileId = intent.getIntExtra((MainApplication.getAppPackageName() + MainApplication.BROADCAST_REQUEST_EDIT_USER_PROFILE_EXTRA_USER_PROFILE_ID), 0);

        if (userProfileId <= 0)
        { return; }

        Intent local = new Intent(this, EditUserProfileActivity.class);

        local.putExtras(EditUserProfileActivity.makeRequest(userProfileId));

        startActivity(local);
    }

    private void deleteUserProfile(Intent intent)
    {
        // Same id rule as editing: missing, zero or negative ids return early and never reach the
        // executor.
        int                 userProfileId = intent.getIntExtra((MainApplication.getAppPackageName() + MainApplication.BROADCAST_REQUEST_DELETE_USER_PROFILE_EXTRA_USER_PROFILE_ID), 0);

        if (userProfileId <= 0)
        { return; }

        if (deleteUserProfileTaskExecutor == null)
        { deleteUserProfileTaskExecutor = new DeleteUserProfileTaskExecutor(this); }

        // The executor asks the user before deleting; the offline check has already run in the
        // broadcast receiver.
        deleteUserProfileTaskExecutor.promptDeleteUserProfile(userProfileId);
    }
}
