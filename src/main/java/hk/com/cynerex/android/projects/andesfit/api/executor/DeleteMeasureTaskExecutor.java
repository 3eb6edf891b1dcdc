/*
 * Deletes one measure after confirmation by choosing among three paths: local-only removal,
 * offline soft deletion, or a server request. promptDeleteMeasure loads the measure, and when
 * Delete is pressed it reloads the record and checks its remote id and the user's offline mode.
 * Remote deletion runs in DeleteRemoteMeasureTask, which calls the server off the main thread and
 * deletes the local row only on a response without error. Each successful path ends in
 * notifyMeasureDeleted, which broadcasts the change and shows a success dialog whose dismissal
 * calls onDeleteSucceeded. Failures show an error and call onDeleteFailed, and dialogs are kept in
 * fields and reused.
 */
package hk.com.cynerex.android.projects.andesfit.api.executor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.api.ApiHelper;
import hk.com.cynerex.android.projects.andesfit.api.request.MeasureDeleteRequest;
import hk.com.cynerex.android.projects.andesfit.api.response.BaseResponse;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureDao;
import hk.com.cynerex.android.projects.andesfit.db.model.Measure;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedAlertDialog;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedProgressDialog;

public class DeleteMeasureTaskExecutor {

    private static final String TAG = DeleteMeasureTaskExecutor.class.getSimpleName();

    /**
     * Used both to build every dialog and to resolve string resources.
     */
    private Context context;
    /**
     * Optional callback; every use checks for null, so leaving it unset only skips the
     * notifications.
     */
    private TaskExecutorListener taskExecutorListener;
    private MeasureDeleteRequest deleteMeasureRequest;
    /**
     * Holds the latest task; a new one is made for each remote delete because an AsyncTask
     * instance can run only once.
     */
    private DeleteRemoteMeasureTask deleteRemoteMeasureTask;
    private ProgressDialog progressDialog;
    private ThemedAlertDialog errorDialog;
    private ThemedAlertDialog confirmationDialog;
    private ThemedAlertDialog deleteSucceededNotificationDialog;

    public DeleteMeasureTaskExecutor(Context context) {
        this.context = context;
    }

    public void setTaskExecutorListener(TaskExecutorListener taskExecutorListener) {
        this.taskExecutorListener = taskExecutorListener;
    }

    /**
     * This method does:
     * 1. --Pop up a confirmation dialog
     * 2. --Determine:
     *    A. If the corresponding Measure has no remote record, it will be deleted directly from local database.
     *    B. If the corresponding Measure has a remote record while it is currently in online mode, then it will
     *       remove the Measure from local database AFTER a successful DELETE Request to remote server.
     *    C. If the corresponding Measure has a remote record while it is currently in offline mode, then it will mark
     *       the Measure as *deleted* in local database.
     * 3. AsyncTask to execute server API call to delete measure data. Upon success,
     *    it will delete the data from local database
     * 4. AsyncTask ends and notify to update the Measure History list.
     */
    public void promptDeleteMeasure(final int targetMeasureId) {
        //Dismiss error dialog.
        if(errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }

        //Setup confirmation dialog.
        if(confirmationDialog == null) {
            confirmationDialog = new ThemedAlertDialog(context);
            confirmationDialog.setTitle(R.string.measure_history_delete_dialog_title);
            confirmationDialog.setMessage(context.getString(R.string.measure_history_delete_dialog_confirmation));
        } else if(confirmationDialog.isShowing()) {
            confirmationDialog.dismiss();
        }

        // Read when the prompt opens and captured by the Delete handler, which calls refresh
        // before deciding, so the choice uses the row's stored values at click time rather than at
        // prompt time.
        final Measure targetMeasure = MeasureDao.getInstance().getById(targetMeasureId);
        // Buttons are reassigned on every call, so the handler captures this call's measure rather
        // than one from an earlier prompt.
        confirmationDialog.setButton(
                AlertDialog.BUTTON_POSITIVE,
                context.getString(R.string.button_delete),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MeasureDao.getInstance().refresh(targetMeasure);

                        // Worked cases: remoteId 0 means there is no server copy, so the row is
                        // deleted locally and success is shown at once; remoteId 57 while offline
                        // marks the row inactive and saves it; remoteId 57 online sends a delete
                        // for 57 and waits for the server.
                        if (targetMeasure.getRemoteId() == 0) {
                            Log.i(TAG, String.format("Measure local ID#%d: This is just an offline record. There is no need to fire a DELETE Request to remote server.", targetMeasure.getId()));
                            //Just delete the Measure from local database.
                            deleteFromLocalDatabase(targetMeasure);
                            notifyMeasureDeleted(targetMeasure);
                        } else {
                            Log.i(TAG, String.format("Measure local ID#%d, remote ID#%d: There is a corresponding record on remote server.", targetMeasure.getId(), targetMeasure.getRemoteId()));

                            // The offline branch keeps the row, with its remote id, in the
                            // database and only sets it inactive, yet still shows the success
                            // dialog although no server call was made.
                            if (AuthenticatedUser.getInstance().isOfflineMode()) {
                                Log.i(TAG, "It is currently in offline mode. the Measure record as *deleted*.");
                                //Mark the Measure as deleted.
                                targetMeasure.setActive(false);
                                MeasureDao.getInstance().save(targetMeasure);
                                notifyMeasureDeleted(targetMeasure);
                            } else {
                                //execute the DELETE Request.
                                executeDeleteRemoteMeasureTask(targetMeasure);
                            }
                        }
                    }
                }
        );
        confirmationDialog.setButton(
                AlertDialog.BUTTON_NEGATIVE,
                context.getString(R.string.button_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Just dismiss the dialog.
                        dialog.dismiss();
                    }
                }
        );
        confirmationDialog.show();
    }

    /**
     * The request uses the measure's own profile id rather than the user's default profile, and
     * lists the remote id; the local id is used only for local deletion.
     */
    private void executeDeleteRemoteMeasureTask(Measure targetMeasure) {
        AuthenticatedUser userAccount = AuthenticatedUser.getInstance();
        deleteMeasureRequest = new MeasureDeleteRequest(
                userAccount.getUserId(),
                userAccount.getUserToken(),
                targetMeasure.getProfile().getId());
        deleteMeasureRequest.appendMeasureId(targetMeasure.getRemoteId());

        // The task keeps the Measure itself, so the background local delete and the success
        // notification refer to the same record.
        deleteRemoteMeasureTask = new DeleteRemoteMeasureTask(targetMeasure);
        deleteRemoteMeasureTask.execute(deleteMeasureRequest);
    }

    private void deleteFromLocalDatabase(Measure targetMeasure) {
        // Deletes by local id; it runs on the main thread for offline-only records and on the
        // background thread when called from doInBackground.
        MeasureDao.getInstance().deleteById(targetMeasure.getId());
    }

    private void notifyMeasureDeleted(Measure targetMeasure) {
        // Shared end point of all three success paths: it broadcasts first, closes any error or
        // confirmation dialog, then shows the success message.
        MainApplication.broadcastMeasureUpdated();

        //Dismiss all dialogs before showing delete succeeded notification.
        if(errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
        if(confirmationDialog != null && confirmationDialog.isShowing()) {
            confirmationDialog.dismiss();
        }
        //Setup dialog for showing success message.
        if(deleteSucceededNotificationDialog == null) {
            // Built once; its dismiss listener calls onDeleteSucceeded, so the caller hears of
            // success only after the user closes this message.
            deleteSucceededNotificationDialog = new ThemedAlertDialog(context);
            deleteSucceededNotificationDialog.setTitle(null);
            deleteSucceededNotificationDialog.setMessage(context.getString(R.string.measure_history_delete_dialog_succeeded));
            deleteSucceededNotificationDialog.setButton(
                    AlertDialog.BUTTON_POSITIVE,
                    context.getString(R.string.button_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //Do nothing here. Dismiss it directly.
                        }
                    });
            deleteSucceededNotificationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if(taskExecutorListener != null) {
                        taskExecutorListener.onDeleteSucceeded();
                    }
                }
            });
        } else if(deleteSucceededNotificationDialog.isShowing()) {
            // Dismissing a showing instance fires its dismiss listener, so onDeleteSucceeded runs
            // for that earlier display before the dialog is shown again.
            deleteSucceededNotificationDialog.dismiss();
        }
        deleteSucceededNotificationDialog.show();
    }

    private void showProgressDialog(String message) {
        // Non-cancelable, so it stays up until onPostExecute hides it; repeat calls while it is
        // shown only change the message.
        if(progressDialog == null) {
            progressDialog = new ThemedProgressDialog(context);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        if(!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideProgressDialog() {
        if(progressDialog != null) {
            // Nulling the field makes the next request create a new dialog.
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showError(String message) {
        // Every error in this flow carries the measure-history delete title.
        showError(message, context.getString(R.string.measure_history_delete_dialog_title));
    }

    private void showError(String message, String title) {
        // The OK handler can be empty because AlertDialog closes itself after a button click; a
        // showing instance is closed first so the new message and title apply before it reappears.
        if(errorDialog == null) {
            errorDialog = new ThemedAlertDialog(context);
            errorDialog.setButton(
                    AlertDialog.BUTTON_POSITIVE,
                    context.getString(R.string.button_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //Do nothing here. Dismiss error dialog.
                        }
                    });
        } else if(errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
        errorDialog.setMessage(message);
        errorDialog.setTitle(title);
        errorDialog.show();
    }

    /**
     * -- Inner class --
     * AsyncTask to execute server API call to delete Measure data. Upon success,
     * it will delete the data from local database.
     */
    private class DeleteRemoteMeasureTask extends AsyncTask<MeasureDeleteRequest, Void, BaseResponse> {
        private Measure targetMeasure;

        public DeleteRemoteMeasureTask(Measure targetMeasure) {
            this.targetMeasure = targetMeasure;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the network call, so the progress dialog and the
            // listener's onPreExecute come first.
            showProgressDialog(context.getString(R.string.progress_deleting));
            if(taskExecutorListener != null) {
                taskExecutorListener.onPreExecute();
            }
        }
        @Override
        protected BaseResponse doInBackground(MeasureDeleteRequest... params) {
            // Only the first argument is read; executeDeleteRemoteMeasureTask passes exactly one
            // request.
            MeasureDeleteRequest request = params[0];
            //Fire a DELETE Request to remote server.
            BaseResponse response = ApiHelper.getInstance().measureDelete(request);
            // A null response means no answer from the server; only an error-free response removes
            // the local row, so a failed call leaves the measure in place and active.
            if (response!=null && !response.hasError()) {
                //Successful. Delete the Measure from local database.
                deleteFromLocalDatabase(targetMeasure);
            }
            return response;
        }
        @Override
        protected void onPostExecute(BaseResponse response) {
            hideProgressDialog();

            // validate shows any error dialog itself, so here success leads to
            // notifyMeasureDeleted and failure only to onDeleteFailed.
            boolean valid = validate(response);

            if (valid) {
                notifyMeasureDeleted(targetMeasure);
            } else {
                if(taskExecutorListener != null) {
                    taskExecutorListener.onDeleteFailed();
                }
            }
        }
        private boolean validate(BaseResponse response) {
            // True only for a non-null, error-free response; a voided error after preprocessError
            // shows no dialog but still counts as failure.
            if(response == null) {
                showError(context.getString(R.string.error_no_network_connection));
                return false;
            }
            else if(response.hasError()) {
                //Handle the error before showing an error dialog to the user.
                boolean isVoided = ApiHelper.getInstance().preprocessError(response);

                if(!isVoided) {
                    int errorMessageResId = ApiHelper.getInstance().translateErrorMessage(response.getErrorCode());
                    // A positive value is a string resource id for the error code; 0 or less falls
                    // back to the server's reason text.
                    if(errorMessageResId > 0) {
                        showError(context.getString(errorMessageResId));
                    } else {
                        showError(response.getReason());
                    }
                }
                return false;
            }
            return true;
        }
    }

    /**
     * A class with empty methods, so callers override only the callbacks they need; with no
     * listener set, the flow still runs and skips them.
     */
    public static class TaskExecutorListener {

        public void onPreExecute() {

        }

        public void onDeleteFailed() {

        }

        public void onDeleteSucceeded() {

        }
    }
}
