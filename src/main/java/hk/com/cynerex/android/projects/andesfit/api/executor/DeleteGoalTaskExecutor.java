/*
 * Deletes one goal through a confirmation dialog, a background server call and a result dialog.
 * promptDeleteStop shows the confirmation, and its Delete button builds a GoalDeleteRequest from
 * the signed-in user and runs DeleteGoalTask. That task calls the server off the main thread and
 * removes the local goal only when the response has no error. Back on the main thread it hides the
 * progress dialog and either reports success through onDeleteGoalSucceeded or shows an error and
 * calls onDeleteFailed. All dialogs are kept in fields and reused across calls.
 */
package hk.com.cynerex.android.projects.andesfit.api.executor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.api.ApiHelper;
import hk.com.cynerex.android.projects.andesfit.api.request.GoalDeleteRequest;
import hk.com.cynerex.android.projects.andesfit.api.response.BaseResponse;
import hk.com.cynerex.android.projects.andesfit.db.dao.GoalDao;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedAlertDialog;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedProgressDialog;

public class DeleteGoalTaskExecutor {

    private static final String TAG = DeleteGoalTaskExecutor.class.getSimpleName();

    /**
     * Used both to build every dialog and to resolve string resources.
     */
    private Context context;
    /**
     * Optional callback; every use checks for null, so leaving it unset only skips the
     * notifications.
     */
    private TaskExecutorListener taskExecutorListener;
    private GoalDeleteRequest deleteGoalRequest;
    private DeleteGoalTaskExecutor.DeleteGoalTask deleteGoalTask;
    private ProgressDialog progressDialog;
    private ThemedAlertDialog errorDialog;
    private ThemedAlertDialog confirmationDialog;
    private ThemedAlertDialog deleteSucceededNotificationDialog;

    public DeleteGoalTaskExecutor(Context context) {
        this.context = context;
    }

    public void setTaskExecutorListener(DeleteGoalTaskExecutor.TaskExecutorListener taskExecutorListener) {
        this.taskExecutorListener = taskExecutorListener;
    }

    /**
     * Called on the main thread from onPostExecute with the id the task recorded; it removes the
     * goal by id, broadcasts the change, then shows the success dialog.
     */
    private void onDeleteGoalSucceeded(final int pendingDeleteGoalId) {
        //Delete the goal from local db.
        GoalDao.getInstance().deleteById(pendingDeleteGoalId);

        // Sent before any dialog work, so other listeners learn of the change without waiting for
        // the user to close the success message.
        MainApplication.broadcastGoalUpdated();

        //Dismiss all dialogs before showing delete succeeded notification.
        if(errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
        if(confirmationDialog != null && confirmationDialog.isShowing()) {
            confirmationDialog.dismiss();
        }
        //Setup dialog for showing success message.
        if(deleteSucceededNotificationDialog == null) {
            // Built once and reused; its dismiss listener is where the caller learns of success,
            // so onDeleteSucceeded fires when the user closes this message, not when the server
            // answers.
            deleteSucceededNotificationDialog = new ThemedAlertDialog(context);
            deleteSucceededNotificationDialog.setTitle(null);
            deleteSucceededNotificationDialog.setMessage(context.getString(R.string.goal_delete_dialog_succeeded));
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
        // Created lazily and made non-cancelable, so a back press cannot hide it while the request
        // runs; a call while it is shown only changes the message.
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
            // Clearing the field makes the next request create a fresh dialog instead of reusing a
            // dismissed one.
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showError(String message) {
        // Every error in this flow carries the goal-delete title.
        showError(message, context.getString(R.string.goal_delete_dialog_title));
    }

    private void showError(String message, String title) {
        // The OK handler is set only on creation and can be empty because AlertDialog closes
        // itself after a button click; a showing instance is closed first so the new message and
        // title apply before it reappears.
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
     * Entry point: the delete starts only if the user presses Delete, while Cancel just closes the
     * dialog and calls no listener method.
     */
    public void promptDeleteStop(final int goalId) {

        //Dismiss error dialog.
        if(errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }

        //Setup confirmation dialog.
        if(confirmationDialog == null) {
            confirmationDialog = new ThemedAlertDialog(context);
            confirmationDialog.setTitle(R.string.goal_delete_dialog_title);
            confirmationDialog.setMessage(context.getString(R.string.goal_delete_dialog_confirmation));
        } else if(confirmationDialog.isShowing()) {
            confirmationDialog.dismiss();
        }
        // Buttons are reassigned on every call, not only on creation, so the handler captures this
        // call's goalId rather than one from an earlier prompt.
        confirmationDialog.setButton(
                AlertDialog.BUTTON_POSITIVE,
                context.getString(R.string.button_delete),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AuthenticatedUser userAccount = AuthenticatedUser.getInstance();

                        // A new task is made per click because an AsyncTask instance can run only
                        // once; the request uses the user id, token and default profile id read at
                        // click time.
                        deleteGoalTask = new DeleteGoalTask();
                        deleteGoalRequest = new GoalDeleteRequest(
                                userAccount.getUserId(),
                                userAccount.getUserToken(),
                                userAccount.getDefaultProfileId());
                        deleteGoalRequest.setGoalId(goalId);
                        deleteGoalTask.execute(deleteGoalRequest);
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
     * -- Inner class --
     * AsyncTask to execute server API call to delete Goal data. Upon success,
     * it will delete the data from local database.
     */
    private class DeleteGoalTask extends AsyncTask<GoalDeleteRequest, Void, BaseResponse> {

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes background results
         * visible to onPostExecute, so no extra synchronization is used.
         */
        private int targetGoalId;

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work, so the progress dialog is up and
            // the listener told before the network call starts.
            showProgressDialog(context.getString(R.string.progress_deleting));
            if(taskExecutorListener != null) {
                taskExecutorListener.onPreExecute();
            }
        }


        @Override
        protected BaseResponse doInBackground(GoalDeleteRequest... params) {
            // Only the first argument is read; promptDeleteStop always passes exactly one request.
            GoalDeleteRequest deleteGoalRequest = params[0];
            targetGoalId = deleteGoalRequest.getGoalId();

            BaseResponse response = ApiHelper.getInstance().goalDelete(deleteGoalRequest);
            // A null response means no answer from the server; only a non-null response without
            // error removes the local goal, so a failed call leaves local data untouched.
            if (response!=null && !response.hasError()) {
                GoalDao.getInstance().deleteById(targetGoalId);
            }
            return response;
        }


        @Override
        protected void onPostExecute(BaseResponse response) {
            hideProgressDialog();

            // On failure validate has already shown any error dialog, so this branch only notifies
            // the listener.
            boolean valid = validate(response);

            if (valid) {
                onDeleteGoalSucceeded(targetGoalId);
            } else {
                if(taskExecutorListener != null) {
                    taskExecutorListener.onDeleteFailed();
                }
            }
        }


        private boolean validate(BaseResponse response) {
            // Returns true only for a non-null, error-free response; null maps to the no-network
            // message.
            if(response == null) {
                showError(context.getString(R.string.error_no_network_connection));
                return false;
            }
            else if(response.hasError()) {
                //Handle the error before showing an error dialog to the user.
                boolean isVoided = ApiHelper.getInstance().preprocessError(response);

                // When preprocessError reports the error as voided, no dialog is shown, but the
                // method still returns false, so onDeleteFailed is still called.
                if(!isVoided) {
                    int errorMessageResId = ApiHelper.getInstance().translateErrorMessage(response.getErrorCode());
                    // A positive value is a string resource id for the error code; otherwise, for
                    // example when translation returns 0, the server's own reason text is shown.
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
     * A class with empty methods rather than an interface, so callers override only the callbacks
     * they need.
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
