/*
 * Keeps one user's measurements in the local database in step with the server, handling one queued
 * intent at a time on the IntentService worker thread. Callers build an intent with one of the two
 * static factories, and onHandleIntent checks the network, sign-in, user id and profile before
 * dispatching. The upload path first pushes unsynchronized measures in pages and then sends
 * pending deletions. It then pulls the server delta from the profile's stored cursor, and finally
 * pushes and deletes for the user's other profiles. Every loop re-checks that the signed-in user
 * id is unchanged, and the chain stops as soon as an API call fails.
 */
package hk.com.cynerex.android.projects.andesfit.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.api.ApiHelper;
import hk.com.cynerex.android.projects.andesfit.api.request.MeasureCreateRequest;
import hk.com.cynerex.android.projects.andesfit.api.request.MeasureDeleteRequest;
import hk.com.cynerex.android.projects.andesfit.api.request.MeasureDeltaRequest;
import hk.com.cynerex.android.projects.andesfit.api.response.BaseResponse;
import hk.com.cynerex.android.projects.andesfit.api.response.MeasureCreateResponse;
import hk.com.cynerex.android.projects.andesfit.api.response.MeasureDeltaResponse;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureSetDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureValueDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.UserProfileDao;
import hk.com.cynerex.android.projects.andesfit.db.model.Measure;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureSet;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureValue;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;
import hk.com.cynerex.android.projects.andesfit.measure.AbstractMeasurementInterpreter;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.util.NetworkUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MeasureSynchronizationService extends IntentService {
    private static final String TAG = MeasureSynchronizationService.class.getSimpleName();
    /**
     * Extra keys are prefixed with the app package name at use, so the action key reads as the
     * package name followed by ".MeasureSynchronizationService.action".
     */
    private static final String KEY_ACTION_ID = String.format(".%s.action", TAG);
    private static final String KEY_USER_ID = String.format(".%s.userId", TAG);
    private static final String KEY_USER_PROFILE_ID = String.format(".%s.profileId", TAG);

    private static final int ACTION_UPLOAD_OFFLINE_MODIFICATION = 1;
    private static final int ACTION_LOAD_MEASURE_DELTA_ONLY = 2;
    /**
     * Page sizes: at most 20 unsynchronized measures go in one create request and at most 10
     * deleted measures in one delete request. Each loop fetches another page until none remain.
     */
    private static final int CONCURRENT_UPLOAD_MEASURE_SIZE = 20;
    private static final int CONCURRENT_DELETE_MEASURE_SIZE = 10;

    /**
     * While a delta is applied, a change broadcast goes out after the first applied entry and then
     * whenever the applied count is a multiple of this value, e.g. at 10, 20 and 30.
     */
    private static final int BROADCAST_MEASURE_UPDATED_NOTIFICATION_CYCLE = 10;

    private UserProfileDao userProfileDao;
    private MeasureDao measureDao;
    private MeasureSetDao measureSetDao;
    private MeasureValueDao measureValueDao;

    /**
     * Interpreters are cached by measurement type ordinal for the life of this service instance
     * and filled lazily by getMeasurementInterpreter.
     */
    private Map<Integer, AbstractMeasurementInterpreter> measurementInterpreterMap;

    /**
     * Builds an intent for the full cycle: upload, remote delete and delta pull for the given
     * profile, then upload and delete for the user's other profiles. If the user id differs from
     * the signed-in user when the intent is handled, the intent is ignored.
     */
    public static Intent makeIntentToUploadOfflineModification(Context context, int userId, int userProfileId) {
        final String packageName = MainApplication.getAppPackageName();

        Intent intent = new Intent(context, MeasureSynchronizationService.class);
        intent.putExtra(packageName + KEY_ACTION_ID, ACTION_UPLOAD_OFFLINE_MODIFICATION);
        intent.putExtra(packageName + KEY_USER_ID, userId);
        intent.putExtra(packageName + KEY_USER_PROFILE_ID, userProfileId);
        return intent;
    }

    /**
     * Builds an intent that only pulls the server delta for one profile, without pushing local
     * changes first.
     */
    public static Intent makeIntentToLoadMeasureDeltaOnly(Context context, int userId, int userProfileId) {
        final String packageName = MainApplication.getAppPackageName();

        Intent intent = new Intent(context, MeasureSynchronizationService.class);
        intent.putExtra(packageName + KEY_ACTION_ID, ACTION_LOAD_MEASURE_DELTA_ONLY);
        intent.putExtra(packageName + KEY_USER_ID, userId);
        intent.putExtra(packageName + KEY_USER_PROFILE_ID, userProfileId);
        return intent;
    }

    public MeasureSynchronizationService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // DAO singletons are fetched once per service instance and shared by all intents it
        // handles.
        userProfileDao = UserProfileDao.getInstance();
        measureDao = MeasureDao.getInstance();
        measureSetDao = MeasureSetDao.getInstance();
        measureValueDao = MeasureValueDao.getInstance();
        measurementInterpreterMap = new HashMap<>();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // Without a network connection the intent is dropped; nothing here queues it for later.
        if (!NetworkUtil.isNetworkConnected(this)) {
            return;
        }

        final String packageName = MainApplication.getAppPackageName();
        AuthenticatedUser user = AuthenticatedUser.getInstance();
        if (!user.isAuthenticated()) {
            return;
        }

        // Missing extras read as 0. An action of 0 matches no case below, and a user id of 0 is
        // rejected unless it equals the signed-in id, so an intent without these extras normally
        // does nothing.
        int actionId = intent.getIntExtra(packageName + KEY_ACTION_ID, 0);
        int userId = intent.getIntExtra(packageName + KEY_USER_ID, 0);
        // Drops intents that were queued for a user who is no longer the signed-in one.
        if (user.getUserId() != userId) {
            return;
        }

        int profileId = intent.getIntExtra(packageName + KEY_USER_PROFILE_ID, 0);
        if (profileId <= 0) {
            return;
        }

        // The profile must already exist locally, since its id and stored cursor drive every
        // request.
        UserProfile profile = userProfileDao.getById(profileId);
        if (profile == null) {
            return;
        }

        switch (actionId) {
            case ACTION_UPLOAD_OFFLINE_MODIFICATION:
                uploadOfflineModification(userId, user.getUserToken(), profile);
                break;

            case ACTION_LOAD_MEASURE_DELTA_ONLY:
                loadMeasureDelta(userId, user.getUserToken(), profile);
                break;
        }
    }

    /**
     * Each step returns false on failure and the chain stops there. This way the delta is never
     * pulled while local creations or deletions are still unsent, and other profiles are handled
     * only after this profile's cycle succeeded.
     */
    private void uploadOfflineModification(int userId, String userToken, UserProfile profile) {
        // upload the offline modification before pulling the deltas
        if (!uploadOfflineMeasure(userId, userToken, profile)) {
            return;
        }

        // delete the previous delete-marked measurement
        if (!deletedRemoteMeasure(userId, userToken, profile)) {
            return;
        }

        // Catches a user change that happened after both loops had already returned true, before
        // the delta is applied under the old user.
        if (userId != AuthenticatedUser.getInstance().getUserId()) {
            return;
        }

        // try the match the delta again after the pushing completed
        if (!loadMeasureDelta(userId, userToken, profile)) {
            return;
        }

        // start process another profile's measurement log
        List<UserProfile> profileList = UserProfileDao.getInstance().getAllByUserId(userId, 0, 0);
        // Other profiles only get upload and delete; their deltas are not pulled here. A failure
        // on any profile stops the ones after it.
        for (UserProfile anotherProfile : profileList) {
            if (anotherProfile.getId() == profile.getId()) {
                continue;
            }

            if (!uploadOfflineMeasure(userId, userToken, anotherProfile)) {
                return;
            }

            if (!deletedRemoteMeasure(userId, userToken, anotherProfile)) {
                return;
            }
        }
    }

    /**
     * Returns true once a page comes back empty. Returns false if the page is null, the create
     * call fails or returns an error, or the signed-in user id changes. Each round builds one
     * create request that nests measures, sets and values, and after success stores the returned
     * remote ids on the local measures.
     */
    private boolean uploadOfflineMeasure(int userId, String userToken, UserProfile profile) {
        // upload each measurement that has not been synchronized into remote
        while (userId == AuthenticatedUser.getInstance().getUserId()) {
            List<Measure> offlineMeasurementList = measureDao.getUnsynchronizedActiveMeasurements(profile.getId(), CONCURRENT_UPLOAD_MEASURE_SIZE);
            if (offlineMeasurementList == null) {
                return false;
            }

            if (offlineMeasurementList.size() <= 0) {
                return true;
            }

            MeasureCreateRequest request = new MeasureCreateRequest(userId, userToken, profile.getId());
            for (Measure measurement : offlineMeasurementList) {
                // (measure)[createdAt=?, measureType=?]
                MeasureCreateRequest.ApiMeasure apiMeasure = new MeasureCreateRequest.ApiMeasure(
                        measurement.getCreatedAt(), measurement.getMeasurementType().toString()
                );

                // add the measure sets into the measure object
                Collection<MeasureSet> measureSetCollection = measurement.getMeasureSetCollection();
                for (MeasureSet measureSet : measureSetCollection) {
                    // (measureSet)[measureSetType=?]
                    MeasureCreateRequest.ApiMeasureSet apiMeasureSet = new MeasureCreateRequest.ApiMeasureSet(
                            measureSet.getMeasurementSubType().toString()
                    );

                    // add the measure values into the measure set object
                    Collection<MeasureValue> measureValueCollection = measureSet.getMeasureValueCollection();
                    for (MeasureValue measureValue : measureValueCollection) {
                        // (measureValue)[measureValueType=?, measureValueNumber=?]
                        MeasureCreateRequest.ApiMeasureValue apiMeasureValue = new MeasureCreateRequest.ApiMeasureValue(
                                measureValue.getMeasurementUnit().toString(),
                                String.format(Locale.US, "%.5f", measureValue.getRawValue())
                        );
                        apiMeasureSet.addMeasureValue(apiMeasureValue);
                    }

                    apiMeasure.addMeasureSet(apiMeasureSet);
                }

                request.addEntry(apiMeasure);
            }

            MeasureCreateResponse response = ApiHelper.getInstance().measureAdd(request);
            if (response == null) {
                return false;
            }

            if (response.hasError()) {
                return false;
            }

            // store remote id into the measurement to identify the measurement has been
            // uploaded previously
            if (response.getCreatedMeasureIds() != null) {
                // Created ids are matched to the sent measures by position: the first id goes to
                // the first measure of the page, and so on. If fewer ids come back, the remaining
                // measures are left unchanged.
                int counter = 0;
                for (Measure measurement : offlineMeasurementList) {
                    if (counter < response.getCreatedMeasureIds().size()) {
                        measurement.setRemoteId(response.getCreatedMeasureIds().get(counter));
                        measureDao.save(measurement);
                    }
                    counter++;
                }
            }
        }

        return false;
    }

    /**
     * Sends pending deletions page by page. A measure with remote id 0 was never uploaded, so it
     * is removed locally at once; the others are collected into one delete request and removed
     * locally only after the server accepts it. Returns true when no deleted measures remain or a
     * page held only local-only ones. Returns false on a null page, a failed call or a user
     * change.
     */
    private boolean deletedRemoteMeasure(int userId, String userToken, UserProfile profile) {
        while (userId == AuthenticatedUser.getInstance().getUserId()) {
            List<Measure> deletedMeasurementList = measureDao.getDeletedMeasurements(profile.getId(),
                    CONCURRENT_DELETE_MEASURE_SIZE);
            if (deletedMeasurementList == null) {
                return false;
            }

            if (deletedMeasurementList.size() <= 0) {
                return true;
            }

            MeasureDeleteRequest request = new MeasureDeleteRequest(userId, userToken, profile.getId());
            for (Measure measurement : deletedMeasurementList) {
                if (measurement.getRemoteId() == 0) {
                    measureDao.deleteById(measurement.getId());
                } else {
                    request.appendMeasureId(measurement.getRemoteId());
                }
            }

            // The whole page was local-only and is already deleted; the id list was then never
            // created.
            if (request.getMeasureIds() == null || request.getMeasureIds().size() <= 0) {
                return true;
            }

            BaseResponse response = ApiHelper.getInstance().measureDelete(request);
            if (response == null) {
                return false;
            }

            if (response.hasError()) {
                return false;
            }

            // remove the local measurement record if it is success deleted remotely
            for (Measure measurement : deletedMeasurementList) {
                measureDao.deleteById(measurement.getId());
            }
        }

        return false;
    }

    /**
     * Pulls the changes made since the profile's stored cursor and applies them. Returns false on
     * a null or error response, and error responses are first passed to ApiHelper.preprocessError.
     * Returns true otherwise, including when the response has no entry list; in that case the
     * cursor is left as it was.
     */
    private boolean loadMeasureDelta(int userId, String userToken, UserProfile profile) {
        MeasureDeltaRequest request = new MeasureDeltaRequest(userId, userToken, profile.getId());
        request.setCursor(profile.getMeasureLogCursor());

        MeasureDeltaResponse response = ApiHelper.getInstance().measureDelta(request);
        if (response == null) {
            return false;
        }

        if (response.hasError()) {
            ApiHelper.getInstance().preprocessError(response);
            return false;
        }

        if (response.getMeasureDeltaEntries() == null) {
            return true;
        }

        if (response.isReset()) {
            // clean up the existing measure log if the response is toggled as reset
            MeasureDao.getInstance().clearRemoteMeasureByProfileId(profile.getId());
        }

        final int broadcastCycle = BROADCAST_MEASURE_UPDATED_NOTIFICATION_CYCLE;
        int counter = 0;
        for (MeasureDeltaResponse.MeasureDeltaEntry deltaEntry : response.getMeasureDeltaEntries()) {
            // skip un-synchronized measurement because it has not been pushed to remote
            if (deltaEntry.getMeasureId() <= 0) {
                continue;
            }

            // MODIFY and CREATE share one path because createOrUpdateLocalMeasure decides by
            // remote id whether a local copy already exists. A DELETE is counted even when no
            // local row matched.
            switch (deltaEntry.translateAction()) {
                case MODIFY:
                    if (createOrUpdateLocalMeasure(profile, deltaEntry)) {
                        counter += 1;
                    }
                    break;

                case CREATE:
                    if (createOrUpdateLocalMeasure(profile, deltaEntry)) {
                        counter += 1;
                    }
                    break;

                case DELETE:
                    // delete local record if need to do so
                    measureDao.deleteByRemoteId(deltaEntry.getMeasureId());
                    counter += 1;
                    break;
            }

            // broadcast to the listeners that the new measurement has been loaded into the
            // database. This case is for inserting the first measurement into local database
            if (counter == 1) {
                // Example: with three applied entries the counter reaches 1, 2, 3, so only the
                // first triggers a broadcast here. With 25 applied entries, broadcasts fire at 1,
                // 10 and 20, plus the one after the loop.
                MainApplication.broadcastMeasureUpdated();
            } else if (counter % broadcastCycle == 0) {
                // broadcast the measurement updated message per 10 measurements
                MainApplication.broadcastMeasureUpdated();
            }
        }

        // update user profile measure log cursor so that next measure delta
        // pulling will only fetch the unknown delta records
        profile.setMeasureLogCursor(response.getCursor());
        // The cursor is saved only after every entry has been applied. If the loop is cut short,
        // the next pull starts again from the old cursor.
        userProfileDao.save(profile);

        // broadcast the measure updated message to refresh the user interface
        MainApplication.broadcastMeasureUpdated();

        return true;
    }

    /**
     * Returns false only when the entry's measurement type is null, so the caller counts it as not
     * applied. An existing local measure with the same remote id is kept when its modifiedAt is
     * the same or later, e.g. local 2000 ms against delta 1500 ms returns true without changes.
     * Otherwise it is deleted, and the whole measure with its sets and values is recreated from
     * the entry.
     */
    private boolean createOrUpdateLocalMeasure(UserProfile profile, MeasureDeltaResponse.MeasureDeltaEntry deltaEntry) {
        MeasurementType measurementType = deltaEntry.getMeasurementType();
        if (measurementType == null) {
            return false;
        }

        // get the existing measurement from the database
        Measure measurement = measureDao.getByRemoteId(deltaEntry.getMeasureId());
        if (measurement != null) {
            if (measurement.getModifiedAt().getTime() >= deltaEntry.getModifiedAt().getTime()) {
                return true;
            }

            // BTW, delete the previous version of measurement no matter the
            // system will re-create the whole record or not
            measureDao.deleteById(measurement.getId());
        }

        // The measure is saved before its sets so that the sets can reference it; sets are
        // likewise saved before their values.
        measurement = new Measure(deltaEntry.getMeasureId(), profile, measurementType.ordinal(),
                deltaEntry.getCreatedAt(), deltaEntry.getModifiedAt());
        measureDao.save(measurement);

        // insert sub collections into the database
        if (deltaEntry.getApiMeasureValueSets() != null) {
            for (MeasureDeltaResponse.ApiMeasureValueSet measureValueSet : deltaEntry.getApiMeasureValueSets()) {
                MeasurementType measurementSubType = measureValueSet.getMeasurementSubType();
                if (measurementSubType == null) {
                    continue;
                }

                getMeasurementInterpreter(measurementSubType);
                MeasureSet measureSet = new MeasureSet(measurement, measurementSubType.ordinal());
                measureSetDao.save(measureSet);

                if (measureValueSet.getApiMeasureValues() != null) {
                    for (MeasureDeltaResponse.ApiMeasureValue measureValue : measureValueSet.getApiMeasureValues()) {
                        MeasurementUnit measurementUnit = measureValue.getMeasurementUnit();
                        if (measurementUnit == null) {
                            continue;
                        }

                        // A value that fails to parse is logged and stored as 0 rather than
                        // dropping the value row.
                        float rawValue = 0f;
                        try {
                            rawValue = Float.valueOf(measureValue.getValue());
                        } catch (NumberFormatException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }

                        MeasureValue measureValueModel = new MeasureValue(measureSet, measurementUnit.ordinal(), rawValue);
                        measureValueDao.save(measureValueModel);
                    }
                }
            }
        }

        return true;
    }

    /**
     * Creates at most one interpreter per type ordinal and returns the cached one on later calls.
     */
    private AbstractMeasurementInterpreter getMeasurementInterpreter(MeasurementType measurementType) {
        if (!measurementInterpreterMap.containsKey(measurementType.ordinal())) {
            measurementInterpreterMap.put(
                    measurementType.ordinal(),
                    MeasurementType.makeMeasurementInterpreter(measurementType)
            );
        }
        return measurementInterpreterMap.get(measurementType.ordinal());
    }
}
