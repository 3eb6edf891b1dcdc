/*
 * Fetches goal data for the signed-in user's profile from the remote API and mirrors it into the
 * local database, then announces each finished load with a broadcast. Three static factory methods
 * build the request intents, and each one carries an action id, a user id and a profile id under
 * keys prefixed with the app package name. onHandleIntent drops an intent unless the user is
 * authenticated, is the same user and has a known local profile, and then picks one of three
 * loaders. Notification loads only update the status of goals already stored, and the current and
 * history loads rebuild goals through createOrUpdateLocalGoal. As an IntentService, it handles
 * queued intents one at a time on a worker thread.
 */
package hk.com.cynerex.android.projects.andesfit.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.api.ApiHelper;
import hk.com.cynerex.android.projects.andesfit.api.request.GoalCurrentRequest;
import hk.com.cynerex.android.projects.andesfit.api.request.GoalListRequest;
import hk.com.cynerex.android.projects.andesfit.api.request.GoalNotificationRequest;
import hk.com.cynerex.android.projects.andesfit.api.response.GoalListResponse;
import hk.com.cynerex.android.projects.andesfit.api.response.GoalNotificationResponse;
import hk.com.cynerex.android.projects.andesfit.db.dao.GoalDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.GoalMeasureSetDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.GoalMeasureValueDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.GoalValueDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.UserProfileDao;
import hk.com.cynerex.android.projects.andesfit.db.model.Goal;
import hk.com.cynerex.android.projects.andesfit.db.model.GoalMeasureSet;
import hk.com.cynerex.android.projects.andesfit.db.model.GoalMeasureValue;
import hk.com.cynerex.android.projects.andesfit.db.model.GoalValue;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;

import java.util.List;

public class GoalLoaderService extends IntentService
{
    private static final String TAG = "GoalLoaderService";

    /**
     * Broadcast action suffixes: the broadcast methods prefix them with the package name, so a
     * receiver must register for the package name followed by this suffix.
     */
    public static final String BROADCAST_NOTIFICATION_GOAL_NOTIFICATION_UPDATED =
            "." + TAG + ".broadcastGoalNotificationUpdated";

    public static final String BROADCAST_CURRENT_GOAL_LIST_RETRIEVED =
            "." + TAG + ".broadcastCurrentGoalListRetrieved";

    public static final String BROADCAST_NOTIFICATION_GOAL_HISTORY_LIST_RETRIEVED =
            "." + TAG + ".broadcastGoalHistoryListRetrieved";
    /**
     * Names the boolean extra on the history broadcast, which tells receivers whether the new page
     * extends their list or replaces it; it is prefixed with the package name when used.
     */
    public static final String BROADCAST_NOTIFICATION_GOAL_HISTORY_LIST_RETRIEVED_EXTRA_TO_APPEND_LIST =
            "." + TAG + ".toAppendList";

    /**
     * Extra key suffixes; the factories and onHandleIntent both prepend
     * MainApplication.getAppPackageName(), so the writer and the reader must see the same package
     * name.
     */
    private static final String KEY_ACTION_ID = "." + TAG + ".actionId";
    private static final String KEY_USER_ID = "." + TAG + ".userId";
    private static final String KEY_USER_PROFILE_ID = "." + TAG + ".profileId";
    private static final String KEY_TO_APPEND_LIST = "." + TAG + ".toAppendList";

    /**
     * Action ids start at 1, so the default 0 that getIntExtra returns for a missing id matches no
     * switch case and the intent does nothing.
     */
    private static final int ACTION_ID_RETRIEVE_NOTIFICATION = 1;
    private static final int ACTION_ID_RETRIEVE_CURRENT_GOAL_LIST = ACTION_ID_RETRIEVE_NOTIFICATION + 1;
    private static final int ACTION_ID_RETRIEVE_GOAL_HISTORY_LIST = ACTION_ID_RETRIEVE_CURRENT_GOAL_LIST + 1;

    ///////////////////
    // Intent Maker //
    ///////////////////
    public static Intent makeIntentToRetrieveNotification(Context ctx,
                                                          int userId,
                                                          int profileId)
    {
        // Builds the intent that refreshes the status of goals already stored; onHandleIntent
        // reads each extra back under the same prefixed key.
        String pkgName = MainApplication.getAppPackageName();
        Intent intent = new Intent(ctx, GoalLoaderService.class);
        intent.putExtra(pkgName + KEY_ACTION_ID, ACTION_ID_RETRIEVE_NOTIFICATION);
        intent.putExtra(pkgName + KEY_USER_ID, userId);
        intent.putExtra(pkgName + KEY_USER_PROFILE_ID, profileId);
        return intent;
    }

    public static Intent makeIntentToRetrieveCurrentGoalList(Context ctx,
                                                             int userId,
                                                             int profileId)
    {
        // Builds the intent that reloads the active goal list, which replaces the current flag on
        // every stored goal.
        String pkgName = MainApplication.getAppPackageName();
        Intent intent = new Intent(ctx, GoalLoaderService.class);
        intent.putExtra(pkgName + KEY_ACTION_ID, ACTION_ID_RETRIEVE_CURRENT_GOAL_LIST);
        intent.putExtra(pkgName + KEY_USER_ID, userId);
        intent.putExtra(pkgName + KEY_USER_PROFILE_ID, profileId);
        return intent;
    }

    public static Intent makeIntentToRetrieveGoalHistoryList(Context ctx,
                                                             int userId,
                                                             int profileId,
                                                             boolean toAppendList)
    {
        // toAppendList true requests the page after the oldest goal stored for this profile, and
        // false requests the first page.
        String pkgName = MainApplication.getAppPackageName();
        Intent intent = new Intent(ctx, GoalLoaderService.class);
        intent.putExtra(pkgName + KEY_ACTION_ID, ACTION_ID_RETRIEVE_GOAL_HISTORY_LIST);
        intent.putExtra(pkgName + KEY_USER_ID, userId);
        intent.putExtra(pkgName + KEY_USER_PROFILE_ID, profileId);
        intent.putExtra(pkgName + KEY_TO_APPEND_LIST, toAppendList);
        return intent;
    }

    /**
     * Assigned in onCreate, which runs before any onHandleIntent call, so the handlers can use
     * them without null checks.
     */
    private String packageName;
    private UserProfileDao userProfileDao;
    private GoalDao goalDao;
    private GoalValueDao goalValueDao;
    private GoalMeasureSetDao goalMeasureSetDao;
    private GoalMeasureValueDao goalMeasureValueDao;

    public GoalLoaderService()
    {
        // The name is passed to the IntentService superclass, which uses it for the worker thread.
        super(TAG);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        packageName = MainApplication.getAppPackageName();
        userProfileDao = UserProfileDao.getInstance();
        goalDao = GoalDao.getInstance();
        goalValueDao = GoalValueDao.getInstance();
        goalMeasureSetDao = GoalMeasureSetDao.getInstance();
        goalMeasureValueDao = GoalMeasureValueDao.getInstance();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Guards against a null intent, which has no extras to read.
        if (intent == null)
            return;

        if (!AuthenticatedUser.getInstance().isAuthenticated())
            return;

        // A missing user id reads as 0; the request is dropped unless it matches the authenticated
        // user, so an intent built for another user has no effect.
        int userId = intent.getIntExtra(packageName + KEY_USER_ID, 0);
        if (AuthenticatedUser.getInstance().getUserId() != userId)
            return;

        int profileId = intent.getIntExtra(packageName + KEY_USER_PROFILE_ID, 0);
        // The profile id must be positive and must exist in the local database; the loaders rely
        // on this and call userProfile.getId() without checking it.
        if (profileId <= 0)
            return;

        UserProfile userProfile = userProfileDao.getById(profileId);
        if (userProfile == null)
            return;

        String userToken = AuthenticatedUser.getInstance().getUserToken();

        // An unknown or missing action id falls through the switch, so nothing is fetched or
        // broadcast.
        int actionId = intent.getIntExtra(packageName + KEY_ACTION_ID, 0);
        switch (actionId)
        {
            case ACTION_ID_RETRIEVE_NOTIFICATION:
            {
                retrieveGoalNotification(intent, userId, userProfile, userToken);
                break;
            }

            case ACTION_ID_RETRIEVE_CURRENT_GOAL_LIST:
            {
                retrieveCurrentGoalList(intent, userId, userProfile, userToken);
                break;
            }

            case ACTION_ID_RETRIEVE_GOAL_HISTORY_LIST:
            {
                retrieveGoalHistoryList(intent, userId, userProfile, userToken);
                break;
            }
        }
    }

    private void retrieveGoalNotification(Intent intent,
                                          int userId,
                                          UserProfile userProfile,
                                          String userToken)
    {
        // A null response, an error response or null entries ends the method with no database
        // change and no broadcast; an error response goes to preprocessError first.
        GoalNotificationRequest request =
                new GoalNotificationRequest(userId, userToken, userProfile.getId());
        GoalNotificationResponse response =
                ApiHelper.getInstance().goalGetNotification(request);
        if (response == null)
        {
            return;
        }

        if (response.hasError())
        {
            ApiHelper.getInstance().preprocessError(response);
            return;
        }

        if (response.getGoalEntries() == null)
        {
            return;
        }

        // update our db
        for (GoalNotificationResponse.ApiGoal apiGoal : response.getGoalEntries())
        {
            // Notifications never create goals: an id that is not stored locally is skipped.
            Goal goal = goalDao.getById(apiGoal.getId());
            if (goal == null)
            {
                continue;
            }
            // The status is stored as an enum ordinal, so reordering that enum would change the
            // meaning of values already saved.
            goal.setGoalStatusIdFromRemote(apiGoal.translateGoalStatus().ordinal());
            goalDao.save(goal);
        }

        // The broadcast goes out even when no returned goal matched a local one.
        broadcastGoalNotificationUpdated();
    }

    private void retrieveCurrentGoalList(Intent intent,
                                         int userId,
                                         UserProfile userProfile,
                                         String userToken)
    {
        GoalCurrentRequest request =
                new GoalCurrentRequest(userId, userToken, userProfile.getId());
        // The early returns below all come before the deactivation, so a failed or empty-bodied
        // call leaves the current flags untouched.
        GoalListResponse response = ApiHelper.getInstance().goalGetCurrent(request);
        if (response == null)
        {
            return;
        }

        if (response.hasError())
        {
            ApiHelper.getInstance().preprocessError(response);
            return;
        }

        if (response.getGoalEntries() == null)
        {
            return;
        }

        // disactivate all
        goalDao.disactivateAllGoal();

        // update our db
        for (GoalListResponse.ApiGoal apiGoal : response.getGoalEntries())
        {
            // Every goal is deactivated first and each returned goal is then saved as current, so
            // a goal missing from the response stays inactive.
            createOrUpdateLocalGoal(apiGoal, userProfile, true);
        }

        broadcastCurrentGoalListRetrieved();
    }

    private void retrieveGoalHistoryList(Intent intent,
                                         int userId,
                                         UserProfile userProfile,
                                         String userToken)
    {
        GoalListRequest request =
                new GoalListRequest(userId, userToken, userProfile.getId());

        boolean toAppendList = intent.getBooleanExtra(packageName + KEY_TO_APPEND_LIST, false);
        // An appended page starts after the oldest goal already stored (the list is newest first).
        if (toAppendList)
        {
            // If nothing is stored yet, lastId stays unset and the request fetches the first page,
            // just as a non-append request does.
            List<Goal> localGoals = goalDao.getAllByUserProfileId(userProfile.getId(), false, 0, 0);
            if (!localGoals.isEmpty())
            {
                request.setLastId(localGoals.get(localGoals.size() - 1).getId());
            }
        }

        GoalListResponse response = ApiHelper.getInstance().goalList(request);
        if (response == null)
        {
            return;
        }

        if (response.hasError())
        {
            ApiHelper.getInstance().preprocessError(response);
            return;
        }

        if (response.getGoalEntries() == null)
        {
            return;
        }

        // update our db
        for (GoalListResponse.ApiGoal apiGoal : response.getGoalEntries())
        {
            // History goals are saved with isCurrentGoal false; whether Goal's constructor keeps
            // an existing current flag is decided in that class.
            createOrUpdateLocalGoal(apiGoal, userProfile, false);
        }

        // The append flag is echoed back so that the receiver can merge or replace its list.
        broadcastGoalHistoryListRetrieved(toAppendList);
    }

    private void createOrUpdateLocalGoal(GoalListResponse.ApiGoal apiGoal,
                                         UserProfile userProfile,
                                         boolean isCurrentGoal)
    {
        // The stored goal, if any, is passed to the Goal constructor, and its old initial and
        // current measure sets are deleted below before new ones are written.
        Goal localGoal = goalDao.getById(apiGoal.getId());
        Goal goal = new Goal(apiGoal, localGoal, userProfile, isCurrentGoal);

        if (localGoal != null)
        {
            // delete the old goal measure sets
            goalMeasureSetDao.delete(localGoal.getInitialMeasureSet());
        }

        // save initial measure set
        if (apiGoal.getInitialMeasureSet() != null)
        {
            // This returns null for an unrecognised measurement type, and the goal's initial set
            // is then null.
            GoalMeasureSet initialMeasureSet =
                    createOrUpdateLocalGoalMeasureSet(apiGoal.getInitialMeasureSet());
            goal.setInitialMeasureSet(initialMeasureSet);
        }

        if (localGoal != null)
        {
            // delete the old goal measure sets
            goalMeasureSetDao.delete(localGoal.getCurrentMeasureSet());
        }

        // save current measure set
        if (apiGoal.getCurrentMeasureSet() != null)
        {
            // The same null rule applies here: an unknown type leaves the current set null.
            GoalMeasureSet currentMeasureSet =
                    createOrUpdateLocalGoalMeasureSet(apiGoal.getCurrentMeasureSet());
            goal.setCurrentMeasureSet(currentMeasureSet);
        }

        // The goal is saved before its values are written, because each GoalValue refers to it.
        goalDao.save(goal);

        // save goal value set
        goalValueDao.deleteByGoalId(goal.getId());
        // Old values are always deleted first, so a response without a value set leaves the goal
        // with no values, and values whose unit cannot be translated are skipped.
        if (apiGoal.getGoalValueSet() != null)
        {
            for (GoalListResponse.ApiGoalMeasureValue apiValue :
                    apiGoal.getGoalValueSet().getApiGoalValues())
            {
                MeasurementUnit unit = apiValue.translateMeasurementUnit();
                if (unit == null)
                {
                    continue;
                }

                // The unit is stored as an enum ordinal, the same encoding used for goal status
                // and measurement type.
                GoalValue value = new GoalValue(goal, unit.ordinal(), apiValue.getValue());
                goalValueDao.save(value);
            }
        }
    }

    private GoalMeasureSet
    createOrUpdateLocalGoalMeasureSet(GoalListResponse.ApiGoalMeasureValueSet apiMeasureValueSet)
    {
        // An unknown measurement type saves nothing, and the caller receives null.
        MeasurementType type = apiMeasureValueSet.translateMeasurementType();
        if (type == null)
        {
            return null;
        }
        GoalMeasureSet measureSet =
                new GoalMeasureSet(type.ordinal());
        // The set is saved before its values, because each GoalMeasureValue refers to it.
        goalMeasureSetDao.save(measureSet);

        // save its measure values
        for (GoalListResponse.ApiGoalMeasureValue apiValue :
                apiMeasureValueSet.getApiGoalValues())
        {
            // Values whose unit cannot be translated are dropped, so a set can be saved with fewer
            // values than the API sent, or with none.
            MeasurementUnit unit = apiValue.translateMeasurementUnit();
            if (unit == null)
            {
                continue;
            }
            GoalMeasureValue measureValue =
                    new GoalMeasureValue(measureSet,
                            unit.ordinal(),
                            apiValue.getValue());
            goalMeasureValueDao.save(measureValue);
        }
        return measureSet;
    }

    private void broadcastGoalNotificationUpdated()
    {
        // An implicit broadcast whose action is the package name plus the suffix constant; the
        // intent carries no extras.
        Intent intent = new Intent();
        intent.setAction(packageName + BROADCAST_NOTIFICATION_GOAL_NOTIFICATION_UPDATED);
        sendBroadcast(intent);
    }

    private void broadcastCurrentGoalListRetrieved()
    {
        Intent intent = new Intent();
        intent.setAction(packageName + BROADCAST_CURRENT_GOAL_LIST_RETRIEVED);
        sendBroadcast(intent);
    }

    private void broadcastGoalHistoryListRetrieved(boolean toAppendList)
    {
        Intent intent = new Intent();
        intent.setAction(packageName + BROADCAST_NOTIFICATION_GOAL_HISTORY_LIST_RETRIEVED);
        // The extra key is also given the package-name prefix, so receivers must read it under the
        // prefixed name.
        intent.putExtra(packageName + BROADCAST_NOTIFICATION_GOAL_HISTORY_LIST_RETRIEVED_EXTRA_TO_APPEND_LIST, toAppendList);
        sendBroadcast(intent);
    }
}
