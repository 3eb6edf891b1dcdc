/*
 * Keeps the signed-in user's profiles in step with the server, handling one queued intent at a
 * time. Each intent carries an action and a user id that must match the signed-in user.
 * onHandleIntent also stores the package name and the signed-in user in fields that the action
 * methods read. Uploading sends the default profile choice and then saves each unsynchronized
 * profile, the default one first. Pulling either replaces the whole local list with the server's,
 * deleting local profiles the server no longer returns, or refreshes a single profile; both paths
 * mark what they store as synchronized and broadcast updates.
 */
package hk.com.cynerex.android.projects.andesfit.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.api.ApiHelper;
import hk.com.cynerex.android.projects.andesfit.api.request.UserProfileRetrieveRequest;
import hk.com.cynerex.android.projects.andesfit.api.request.UserProfileSaveRequest;
import hk.com.cynerex.android.projects.andesfit.api.request.UserProfileSetDefaultRequest;
import hk.com.cynerex.android.projects.andesfit.api.response.UserProfileRetrieveResponse;
import hk.com.cynerex.android.projects.andesfit.api.response.UserProfileSaveResponse;
import hk.com.cynerex.android.projects.andesfit.api.response.UserProfileSetDefaultResponse;
import hk.com.cynerex.android.projects.andesfit.db.dao.UserProfileDao;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;

import java.util.List;

public class UserProfileLoaderService extends IntentService {
    private static final String TAG = UserProfileLoaderService.class.getSimpleName();
    /**
     * Extra keys are prefixed with the app package name at use.
     */
    private static final String KEY_ACTION = String.format(".%s.action", TAG);
    private static final String KEY_USER_ID = String.format(".%s.userId", TAG);
    private static final String KEY_USER_PROFILE_ID = String.format(".%s.userProfileId", TAG);

    private static final int ACTION_UPLOAD_OFFLINE_MODIFICATION = 1;
    private static final int ACTION_RETRIEVE_WHOLE_PROFILE_LIST = 2;
    private static final int ACTION_RETRIEVE_ONE_PROFILE = 3;

    /**
     * Both fields are assigned on every handled intent before dispatch. pullUserProfileList reads
     * packageName and the upload and pull loops read authenticatedUser, so they depend on that
     * assignment.
     */
    private String packageName;
    private AuthenticatedUser authenticatedUser;
    private UserProfileDao userProfileDao;

    /**
     * Builds an intent that pushes the default profile choice and every unsynchronized local
     * profile of the user.
     */
    public static Intent makeIntentToUploadOfflineModification(Context context, int userId) {
        final String packageName = MainApplication.getAppPackageName();
        Intent intent = new Intent(context, UserProfileLoaderService.class);
        intent.putExtra(packageName + KEY_ACTION, ACTION_UPLOAD_OFFLINE_MODIFICATION);
        intent.putExtra(packageName + KEY_USER_ID, userId);
        return intent;
    }

    /**
     * Builds an intent that replaces the user's local profile list with the server's list.
     */
    public static Intent makeIntentToRetrieveWholeUserProfileList(Context context, int userId) {
        final String packageName = MainApplication.getAppPackageName();
        Intent intent = new Intent(context, UserProfileLoaderService.class);
        intent.putExtra(packageName + KEY_ACTION, ACTION_RETRIEVE_WHOLE_PROFILE_LIST);
        intent.putExtra(packageName + KEY_USER_ID, userId);
        return intent;
    }

    /**
     * Builds an intent that refreshes one profile, named by userProfileId, from the server.
     */
    public static Intent makeIntentToRetrieveOneUserProfile(Context context, int userId, int userProfileId) {
        final String packageName = MainApplication.getAppPackageName();
        Intent intent = new Intent(context, UserProfileLoaderService.class);
        intent.putExtra(packageName + KEY_ACTION, ACTION_RETRIEVE_ONE_PROFILE);
        intent.putExtra(packageName + KEY_USER_ID, userId);
        intent.putExtra(packageName + KEY_USER_PROFILE_ID, userProfileId);
        return intent;
    }

    public UserProfileLoaderService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        userProfileDao = UserProfileDao.getInstance();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // These fields must be set before any action method runs, because the methods below read
        // them.
        packageName = MainApplication.getAppPackageName();
        authenticatedUser = AuthenticatedUser.getInstance();
        if (!authenticatedUser.isAuthenticated()) {
            return;
        }

        // A missing user id reads as 0 and is rejected unless it equals the signed-in id.
        int userId = intent.getIntExtra(packageName + KEY_USER_ID, 0);
        if (authenticatedUser.getUserId() != userId) {
            return;
        }

        String userToken = authenticatedUser.getUserToken();
        int actionId = intent.getIntExtra(packageName + KEY_ACTION, 0);

        switch (actionId) {
            case ACTION_UPLOAD_OFFLINE_MODIFICATION:
                uploadOfflineModification(userId, userToken);
                break;

            case ACTION_RETRIEVE_WHOLE_PROFILE_LIST:
                pullWholeProfileList(intent, userId, userToken);
                break;

            case ACTION_RETRIEVE_ONE_PROFILE:
                pullUserProfileList(intent, userId, userToken);
                break;
        }
    }

    /**
     * The default profile choice is sent first, and its result does not stop the uploads that
     * follow. Next the default profile is saved if it is unsynchronized, then every other
     * unsynchronized profile of the user, stopping if the signed-in user changes.
     * getDefaultUserProfile must return a profile here, because its id is read without a null
     * check.
     */
    private void uploadOfflineModification(int userId, String userToken) {
        UserProfile defaultProfile = AuthenticatedUser.getInstance().getDefaultUserProfile();

        UserProfileSetDefaultRequest setDefaultRequest = new UserProfileSetDefaultRequest(userId, userToken, defaultProfile.getId());
        UserProfileSetDefaultResponse setDefaultResponse = ApiHelper.getInstance().userProfileSetDefault(setDefaultRequest);
        if (setDefaultResponse != null) {
            setDefaultResponse.hasError();
        }

        // upload the default profile
        if (!defaultProfile.isSynchronized()) {
            saveProfileModificationToRemote(userToken, defaultProfile);
        }

        // upload non-default profiles
        List<UserProfile> profileList = UserProfileDao.getInstance().getAllByUserId(userId, 0, 0);
        int defaultProfileId = AuthenticatedUser.getInstance().getDefaultProfileId();
        for (UserProfile profile : profileList) {
            if (userId != authenticatedUser.getUserId()) {
                break;
            }

            // skip the default profile because it was done before the loop
            if (profile.getId() == defaultProfileId) {
                continue;
            }

            // skip to upload the current profile because it was done before
            if (profile.isSynchronized()) {
                continue;
            }

            saveProfileModificationToRemote(userToken, profile);
        }
    }

    /**
     * The profile stays unsynchronized when the response is null or has an error, so a later
     * upload pass sends it again.
     */
    private void saveProfileModificationToRemote(String userToken, UserProfile profile) {
        UserProfileSaveRequest saveRequest = new UserProfileSaveRequest(userToken, profile);
        UserProfileSaveResponse saveResponse = ApiHelper.getInstance().userProfileSave(saveRequest);
        if (saveResponse != null) {
            if (!saveResponse.hasError()) {
                // only set the profile into synchronized state if
                // the profile update request completed successfully
                profile.setSynchronized(true);
                userProfileDao.save(profile);
            }
        }
    }

    /**
     * On a failed response or a missing list, only the retrieved event is broadcast and local data
     * is untouched. Otherwise the default profile is stored first and then the rest. If no entry
     * matches the server's default id, the first other profile stored becomes the default. The
     * retrieved event is broadcast at the end unless the user signs out during the loop.
     */
    private void pullWholeProfileList(Intent intent, int userId, String userToken) {
        // retrieve the user profile list from server
        UserProfileRetrieveRequest retrieveRequest = new UserProfileRetrieveRequest(userId, userToken);
        UserProfileRetrieveResponse retrieveResponse = ApiHelper.getInstance().userProfileRetrieve(retrieveRequest);
        if (retrieveResponse == null || retrieveResponse.hasError() || retrieveResponse.getApiUserProfileList() == null) {
            // broadcast the retrieved event
            MainApplication.broadcastWholeUserProfileListRetrieved();
            return;
        }

        // load the all the profile ids into memory so that the process should remove
        // all the profiles from the list if the corresponding profile has found in
        // response from server
        List<Integer> existingIdList = userProfileDao.getIdsByUserId(userId);
        boolean defaultProfileLoaded = false;

        // process the default profile, make this approach will ensure the default one
        // will refresh the AuthenticatedUser profile before other types of measurements
        for (UserProfileRetrieveResponse.ApiUserProfile apiUserProfile : retrieveResponse.getApiUserProfileList()) {
            if (retrieveResponse.getDefaultProfileId() == apiUserProfile.getId()) {
                createOrUpdateUserProfile(retrieveResponse.getUserId(), apiUserProfile);
                // The cast selects List.remove(Object), which removes the id value; without it,
                // remove(int) would treat the id as a list index.
                existingIdList.remove((Integer) apiUserProfile.getId());

                authenticatedUser.setDefaultProfileId(apiUserProfile.getId());
                MainApplication.broadcastUserProfileUpdated();
                defaultProfileLoaded = true;
            }
        }

        if (retrieveResponse.getApiUserProfileList().size() > 0) {
            // process the remaining profiles
            for (UserProfileRetrieveResponse.ApiUserProfile apiUserProfile : retrieveResponse.getApiUserProfileList()) {
                // A sign-out during the loop ends the pull without deleting stale profiles or
                // broadcasting the retrieved event.
                if (!authenticatedUser.isAuthenticated()) {
                    return;
                }

                // skip the default profile which was loaded previously
                if (retrieveResponse.getDefaultProfileId() == apiUserProfile.getId()) {
                    continue;
                }

                createOrUpdateUserProfile(retrieveResponse.getUserId(), apiUserProfile);
                existingIdList.remove((Integer) apiUserProfile.getId());

                if (!defaultProfileLoaded) {
                    authenticatedUser.setDefaultProfileId(apiUserProfile.getId());
                    MainApplication.broadcastUserProfileUpdated();
                    defaultProfileLoaded = true;
                }
            }

            // broadcast the User Profile List Updated event
            MainApplication.broadcastUserProfileUpdated();
        }

        // remove the local profiles which were deleted in remote server
        if (existingIdList.size() > 0) {
            for (Integer id : existingIdList) {
                userProfileDao.deleteById(id);
            }

            // broadcast to the screens that the user profile list was updated
            MainApplication.broadcastUserProfileUpdated();
        }

        // broadcast the retrieved event
        MainApplication.broadcastWholeUserProfileListRetrieved();
    }

    /**
     * Refreshes only the profile named in the intent, and no other profile is created or deleted.
     * A missing or non-positive id, a null or failed response, or no matching entry leaves local
     * data as it is.
     */
    private void pullUserProfileList(Intent intent, int userId, String userToken) {
        // retrieve the user profile list from server
        UserProfileRetrieveRequest retrieveRequest = new UserProfileRetrieveRequest(userId, userToken);
        int targetUserProfileId = intent.getIntExtra(packageName + KEY_USER_PROFILE_ID, 0);
        if (targetUserProfileId <= 0) {
            return;
        }

        retrieveRequest.setUserProfileId(targetUserProfileId);
        UserProfileRetrieveResponse retrieveResponse = ApiHelper.getInstance().userProfileRetrieve(retrieveRequest);
        if (retrieveResponse == null) {
            return;
        }

        if (retrieveResponse.hasError() || retrieveResponse.getApiUserProfileList() == null) {
            return;
        }

        for (UserProfileRetrieveResponse.ApiUserProfile apiUserProfile : retrieveResponse.getApiUserProfileList()) {
            if (targetUserProfileId == apiUserProfile.getId()) {
                createOrUpdateUserProfile(retrieveResponse.getUserId(), apiUserProfile);
                MainApplication.broadcastUserProfileUpdated();
            }
        }
    }

    /**
     * When no local row matches both the profile id and the user id, a new row is created with the
     * server's id. Either way the row is marked synchronized, so uploadOfflineModification skips
     * it.
     */
    private void createOrUpdateUserProfile(int userId, UserProfileRetrieveResponse.ApiUserProfile apiUserProfile) {
        // check the user profile by the specified id
        UserProfile userProfileModel = userProfileDao.getByIdAndUserId(apiUserProfile.getId(), userId);
        if (userProfileModel == null) {
            userProfileModel = new UserProfile(userId);
            userProfileModel.setId(apiUserProfile.getId());
            userProfileModel.copyFromApiResponse(apiUserProfile);
        } else {
            userProfileModel.copyFromApiResponse(apiUserProfile);
        }
        userProfileModel.setSynchronized(true);
        userProfileDao.save(userProfileModel);
    }
}
