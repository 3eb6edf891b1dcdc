/*
 * Saves a new measurement either only to the local database (offline mode) or by posting it to the
 * remote API and then copying it locally, and in both cases forwards it to Google Fit when a
 * connected client was supplied. execute chooses the path: offline mode starts the local task, a
 * live network starts the remote task, and otherwise it reports failure and shows a no-network
 * error without starting any task. Both tasks show a progress dialog and call the listener's
 * onPreExecute on the UI thread, then do the database and Google Fit work in the background.
 * Afterwards they hide the progress dialog and reach onCreateMeasureSucceeded, which starts a sync
 * service when online and shows a reusable success dialog whose dismissal calls onCreateSucceeded.
 * Remote failures instead show an error dialog and call onCreateFailed. Both tasks share the
 * dialog fields.
 */
package hk.com.cynerex.android.projects.andesfit.api.executor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataSet;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.api.ApiHelper;
import hk.com.cynerex.android.projects.andesfit.api.request.MeasureCreateRequest;
import hk.com.cynerex.android.projects.andesfit.api.response.BaseResponse;
import hk.com.cynerex.android.projects.andesfit.api.response.MeasureCreateResponse;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureSetDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureValueDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.UserProfileDao;
import hk.com.cynerex.android.projects.andesfit.db.model.Measure;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureSet;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureValue;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.service.MeasureSynchronizationService;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedAlertDialog;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedProgressDialog;
import hk.com.cynerex.android.projects.andesfit.util.GoogleFitUtils;
import hk.com.cynerex.android.projects.andesfit.util.NetworkUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class CreateMeasureTaskExecutor {

    private static final String TAG = CreateMeasureTaskExecutor.class.getSimpleName();

    /**
     * Holds whichever task, local or remote, was started last.
     */
    private AsyncTask<MeasureCreateRequest, Void, MeasureCreateResponse> createMeasureTask;
    private Context context;
    private ProgressDialog progressDialog;
    private ThemedAlertDialog errorDialog;
    private ThemedAlertDialog saveSucceededNotificationDialog;
    /**
     * May be null, in which case Google Fit forwarding is skipped.
     */
    private GoogleApiClient googleApiClient;

    private String dialogTitle;

    private TaskExecutorListener taskExecutorListener;

    public CreateMeasureTaskExecutor(Context context, String dialogTitle, GoogleApiClient googleApiClient) {
        this.context = context;
        this.dialogTitle = dialogTitle;
        this.googleApiClient = googleApiClient;
    }

    public void setTaskExecutorListener(TaskExecutorListener taskExecutorListener) {
        this.taskExecutorListener = taskExecutorListener;
    }

    /**
     * Offline mode is checked first, so the network state is only consulted when online.
     */
    public void execute(MeasureCreateRequest measureCreateRequest) {
        boolean isOfflineMode = AuthenticatedUser.getInstance().isOfflineMode();
        if (isOfflineMode) {
            executeCreateOfflineMeasureTask(measureCreateRequest);
        } else if (NetworkUtil.isNetworkConnected(context)) {
            executeCreateRemoteMeasureTask(measureCreateRequest);
        } else {
            // The listener hears of the failure before the error dialog appears.
            if (taskExecutorListener != null) {
                taskExecutorListener.onCreateFailed();
            }
            showError(context.getString(R.string.error_no_network_connection));
        }
    }

    private void executeCreateOfflineMeasureTask(MeasureCreateRequest measureCreateRequest) {
        createMeasureTask = new CreateOfflineMeasureTask();
        createMeasureTask.execute(measureCreateRequest);
    }

    private void executeCreateRemoteMeasureTask(MeasureCreateRequest measureCreateRequest) {
        createMeasureTask = new CreateRemoteMeasureTask();
        createMeasureTask.execute(measureCreateRequest);
    }

    /**
     * userId and userProfileId are filled in during the background step and read in onPostExecute
     * to start the sync service.
     */
    private class CreateRemoteMeasureTask extends AsyncTask<MeasureCreateRequest, Void, MeasureCreateResponse> {

        private int userId;
        private int userProfileId;

        @Override
        protected void onPreExecute() {
            showProgressDialog(context.getString(R.string.measurement_create_measurement_progress_submitting));
            if (taskExecutorListener != null) {
                taskExecutorListener.onPreExecute();
            }
        }

        @Override
        protected MeasureCreateResponse doInBackground(MeasureCreateRequest... measureCreateRequests) {
            // Only the first request passed to execute is used.
            MeasureCreateRequest measureCreateRequest = measureCreateRequests[0];
            userId = measureCreateRequest.getUserId();
            userProfileId = measureCreateRequest.getProfileId();

            MeasureCreateResponse measureCreateResponse = ApiHelper.getInstance().measureAdd(measureCreateRequest);
            // Local rows and Google Fit data are written only after the server accepts the
            // request, with the server's ids matched to the entries by position.
            if (measureCreateResponse != null && !measureCreateResponse.hasError()) {
                insertLocalMeasure(userId, userProfileId, measureCreateRequest, measureCreateResponse.getCreatedMeasureIds());
                forwardMeasurementDateToGoogleFit(measureCreateRequest);
            }

            return measureCreateResponse;
        }

        @Override
        protected void onPostExecute(MeasureCreateResponse measureCreateResponse) {
            hideProgressDialog();

            // Any failure, including a null response, ends in onCreateFailed after validate has
            // shown its error.
            if (validate(measureCreateResponse)) {
                onCreateMeasureSucceeded(userId, userProfileId);
            } else {
                if (taskExecutorListener != null) {
                    taskExecutorListener.onCreateFailed();
                }
            }
        }

        /**
         * Returns true only for a non-null, error-free response. When preprocessError handles an
         * error, no dialog is shown; otherwise a positive translated resource id picks the
         * message, and an id of 0 falls back to the server's reason text.
         */
        private boolean validate(BaseResponse baseResponse) {
            boolean result = false;

            if (baseResponse == null) {
                showError(context.getString(R.string.error_no_network_connection));
            } else if (baseResponse.hasError()) {
                if (!ApiHelper.getInstance().preprocessError(baseResponse)) {
                    int errorMessageResourceId = ApiHelper.getInstance().translateErrorMessage(baseResponse.getErrorCode());
                    if (errorMessageResourceId > 0) {
                        showError(context.getString(errorMessageResourceId));
                    } else {
                        showError(baseResponse.getReason());
                    }
                }
            } else {
                result = true;
            }

            return result;
        }
    }

    /**
     * Runs without any server call. Every measure gets remote id 0, the result is always null, and
     * onPostExecute always reports success without validating anything.
     */
    private class CreateOfflineMeasureTask extends AsyncTask<MeasureCreateRequest, Void, MeasureCreateResponse> {

        private int userId;
        private int userProfileId;

        @Override
        protected void onPreExecute() {
            showProgressDialog(context.getString(R.string.progress_saving));
            if (taskExecutorListener != null) {
                taskExecutorListener.onPreExecute();
            }
        }

        @Override
        protected MeasureCreateResponse doInBackground(MeasureCreateRequest... measureCreateRequests) {
            MeasureCreateRequest measureCreateRequest = measureCreateRequests[0];
            userId = measureCreateRequest.getUserId();
            userProfileId = measureCreateRequest.getProfileId();

            insertLocalMeasure(userId, userProfileId, measureCreateRequest, null);
            forwardMeasurementDateToGoogleFit(measureCreateRequest);

            return null;
        }

        @Override
        protected void onPostExecute(MeasureCreateResponse measureCreateResponse) {
            hideProgressDialog();
            onCreateMeasureSucceeded(userId, userProfileId);
        }
    }

    /**
     * Walks the request entries and gives each measure the remote id at the same index, or 0 when
     * the list is null or too short. For example, 3 entries with ids [101, 102] get 101, 102 and
     * 0. Types and units are stored as enum ordinals, so reordering MeasurementType or
     * MeasurementUnit changes what existing rows mean. Each measure is saved before its sets, and
     * each set before its values, so every child row refers to a saved parent.
     */
    private void insertLocalMeasure(
            int userId,
            int userProfileId,
            MeasureCreateRequest measureCreateRequest,
            List<Integer> remoteMeasureIds) {
        // The profile is looked up by both profile id and user id.
        UserProfile userProfile =
                UserProfileDao.getInstance().getByIdAndUserId(userProfileId, userId);
        MeasureDao measureDao = MeasureDao.getInstance();
        MeasureSetDao measureSetDao = MeasureSetDao.getInstance();
        MeasureValueDao measureValueDao = MeasureValueDao.getInstance();
        int i = 0;
        int remoteMeasureIdsSize = 0;
        if (remoteMeasureIds != null) {
            remoteMeasureIdsSize = remoteMeasureIds.size();
        }

        for (MeasureCreateRequest.ApiMeasure apiMeasure : measureCreateRequest.getEntries()) {
            int remoteMeasureId = 0;
            if (i < remoteMeasureIdsSize) {
                remoteMeasureId = remoteMeasureIds.get(i);
            }
            // The entry's created time is used for both time fields. valueOf throws
            // IllegalArgumentException for an alias that matches no constant.
            Measure measure = new Measure(remoteMeasureId,
                    userProfile,
                    MeasurementType.valueOf(apiMeasure.getMeasureTypeAlias()).ordinal(),
                    apiMeasure.getCreatedAt(),
                    apiMeasure.getCreatedAt());
            measureDao.save(measure);
            Log.i(TAG, String.format("Create measure with local ID#%d, associated with remote ID#%d.", measure.getId(), measure.getRemoteId()));

            for (MeasureCreateRequest.ApiMeasureSet apiMeasureSet : apiMeasure.getValueSets()) {
                MeasurementType measurementType = MeasurementType.valueOf(apiMeasureSet.getSubtype());
                MeasurementType.makeMeasurementInterpreter(measurementType);
                MeasureSet ms = new MeasureSet(measure, measurementType.ordinal());
                measureSetDao.save(ms);
                for (MeasureCreateRequest.ApiMeasureValue apiMeasureValue : apiMeasureSet.getValues()) {
                    // The value string is parsed with Float.valueOf, which throws
                    // NumberFormatException if it is not numeric.
                    MeasureValue measureValue = new MeasureValue(ms,
                            MeasurementUnit.valueOf(apiMeasureValue.getUnitAlias()).ordinal(),
                            Float.valueOf(apiMeasureValue.getValue())
                    );
                    measureValueDao.save(measureValue);
                }
            }
            i++;
        }
    }

    /**
     * Reads offline mode again rather than using the path that was taken. When online, it starts a
     * delta-only sync for this user and profile so local data catches up with the server. The
     * success dialog is then handled the same way as the shared error dialog: built once and
     * re-shown.
     */
    private void onCreateMeasureSucceeded(int userId, int userProfileId) {
        if (!AuthenticatedUser.getInstance().isOfflineMode()) {
            Log.i(TAG, "Going to start MeasureSynchronizationService");
            context.startService(MeasureSynchronizationService.makeIntentToLoadMeasureDeltaOnly(
                    context,
                    userId,
                    userProfileId));
            Log.i(TAG, "MeasureSynchronizationService started");
        }
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }

        if (saveSucceededNotificationDialog == null) {
            saveSucceededNotificationDialog = new ThemedAlertDialog(context);
            saveSucceededNotificationDialog.setTitle(null);
            saveSucceededNotificationDialog.setMessage(context.getString(R.string.measurement_create_measurement_succeeded));
            saveSucceededNotificationDialog.setButton(ThemedAlertDialog.BUTTON_POSITIVE,
                    context.getString(R.string.button_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }
            );
            // onCreateSucceeded is tied to dismissal, so it also fires when a still-visible dialog
            // is dismissed before being re-shown.
            saveSucceededNotificationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (taskExecutorListener != null) {
                        taskExecutorListener.onCreateSucceeded();
                    }
                }
            });
        } else if (saveSucceededNotificationDialog.isShowing()) {
            saveSucceededNotificationDialog.dismiss();
        }

        saveSucceededNotificationDialog.show();
    }

    /**
     * The dialog is non-cancelable so the user cannot close it while the task runs, and it is
     * shown only if not already visible.
     */
    private void showProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new ThemedProgressDialog(context);
            progressDialog.setCancelable(false);
        }

        progressDialog.setMessage(message);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Cleared so the next task builds a new progress dialog.
            progressDialog = null;
        }
    }

    private void showError(String message) {
        showError(message, dialogTitle);
    }

    /**
     * Keeps one error dialog and closes it if visible before updating its message and title.
     */
    private void showError(String message, String title) {
        if (errorDialog == null) {
            errorDialog = new ThemedAlertDialog(context);
            errorDialog.setButton(ThemedAlertDialog.BUTTON_POSITIVE,
                    context.getString(R.string.button_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }
            );
        } else if (errorDialog.isShowing()) {
            errorDialog.dismiss();
        }

        errorDialog.setMessage(message);
        errorDialog.setTitle(title);

        errorDialog.show();
    }

    /**
     * Defaults are empty. onPreExecute comes from both tasks, onCreateFailed from the no-network
     * branch and remote failures, and onCreateSucceeded from the success dialog's dismissal.
     */
    public static class TaskExecutorListener {

        public void onPreExecute() {
        }

        public void onCreateSucceeded() {
        }

        public void onCreateFailed() {
        }
    }

    /**
     * Called only from doInBackground, because await blocks. Data sets are inserted one after
     * another, each waiting up to one minute; for example, 3 data sets can hold the progress
     * dialog open for about 3 minutes.
     */
    private void forwardMeasurementDateToGoogleFit(MeasureCreateRequest measureCreateRequest) {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            List<DataSet> dataSetList = GoogleFitUtils.makeGoogleFitDataSetList(context, measureCreateRequest);
            if (dataSetList.size() != 0) {
                for (DataSet dataSet : dataSetList) {
                    Status status = Fitness.HistoryApi.insertData(googleApiClient, dataSet)
                            .await(1, TimeUnit.MINUTES);
                    status.isSuccess();
                }
            }
        }
    }

}
