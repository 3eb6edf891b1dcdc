/*
 * Sends a new goal and its values to the remote API on a background thread, then on success stores
 * them locally and shows a confirmation dialog. execute reads the signed-in user's id, token and
 * default profile and starts a CreateGoalTask. That task shows a non-cancelable progress dialog,
 * makes the request in the background, then hides the progress dialog and shows either an error
 * dialog or the success dialog. The error and success dialogs live in executor fields and are
 * reused across runs. The optional listener hears of success twice: once on the background thread
 * after the local saves, and once on the UI thread when the success dialog is dismissed.
 */
package hk.com.cynerex.android.projects.andesfit.api.executor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.api.ApiHelper;
import hk.com.cynerex.android.projects.andesfit.api.request.GoalCreateRequest;
import hk.com.cynerex.android.projects.andesfit.api.response.GoalAddResponse;
import hk.com.cynerex.android.projects.andesfit.db.dao.GoalDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.GoalValueDao;
import hk.com.cynerex.android.projects.andesfit.db.model.Goal;
import hk.com.cynerex.android.projects.andesfit.db.model.GoalValue;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedAlertDialog;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedProgressDialog;

import java.util.List;

public class CreateGoalTaskExecutor {

    private static final String TAG = CreateGoalTaskExecutor.class.getSimpleName();

    /**
     * Holds the most recently started task; a later execute call replaces the reference without
     * affecting a run already in progress.
     */
    private CreateGoalTask createMeasureTask;
    private Context context;
    private ProgressDialog progressDialog;
    private ThemedAlertDialog errorDialog;
    private ThemedAlertDialog saveSucceededNotificationDialog;

    /**
     * Used as the title of every error dialog this executor shows.
     */
    private String dialogTitle;

    private TaskExecutorListener taskExecutorListener;

    public CreateGoalTaskExecutor(Context context, String dialogTitle) {
        this.context = context;
        this.dialogTitle = dialogTitle;
    }

    public void setTaskExecutorListener(TaskExecutorListener taskExecutorListener) {
        this.taskExecutorListener = taskExecutorListener;
    }

    /**
     * Credentials are read from AuthenticatedUser at call time, so the run uses whoever is signed
     * in at that moment. On success the passed goal object gets the server id and each value is
     * linked to it.
     */
    public void execute(String targetMeasureTypeAlias, Goal goal, List<GoalValue> goalValues) {
        AuthenticatedUser authenticatedUser = AuthenticatedUser.getInstance();
        createMeasureTask = new CreateGoalTaskExecutor.CreateGoalTask(
                authenticatedUser.getUserId(),
                authenticatedUser.getUserToken(),
                authenticatedUser.getDefaultProfileId(),
                targetMeasureTypeAlias,
                goal,
                goalValues
        );
        createMeasureTask.execute();
    }

    /**
     * Copies its inputs at construction, so the background step does not read the user singleton.
     */
    private class CreateGoalTask extends AsyncTask<Void, Void, GoalAddResponse> {

        private int userId;
        private String token;
        private int profileId;
        private String targetMeasureType;
        private Goal goal;
        private List<GoalValue> goalValues;

        public CreateGoalTask(int userId, String token, int profileId, String targetMeasureType, Goal goal, List<GoalValue> goalValues) {
            this.userId = userId;
            this.token = token;
            this.profileId = profileId;
            this.targetMeasureType = targetMeasureType;
            this.goal = goal;
            this.goalValues = goalValues;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(context.getString(R.string.progress_saving));
        }

        @Override
        protected GoalAddResponse doInBackground(Void... voids) {
            GoalCreateRequest request = new GoalCreateRequest(userId, token, profileId);
            GoalCreateRequest.ApiGoal apiGoal = new GoalCreateRequest.ApiGoal(targetMeasureType,
                    goal.getGoalType().toString(),
                    goal.getEndedAt()
            );
            for (GoalValue goalValue : goalValues) {
                // Values without a unit are left out of the request, but the save loop below still
                // stores every value, including those.
                if (goalValue.getGoalUnit() != null) {
                    apiGoal.addValues(
                            new GoalCreateRequest.ApiGoalValue(
                                    goalValue.getGoalUnit().toString(),
                                    goalValue.getValue()
                            )
                    );
                }
            }
            request.setGoal(apiGoal);

            // A null response is reported by validate as a missing network connection.
            GoalAddResponse response = ApiHelper.getInstance().goalAdd(request);
            if (response != null && !response.hasError()) {
                // The server id is set before saving so the local row matches the remote goal. The
                // goal is saved before its values so each value refers to a saved goal.
                this.goal.setId(response.getGoalId());
                GoalDao goalDao = GoalDao.getInstance();
                goalDao.save(this.goal);
                GoalValueDao goalValueDao = GoalValueDao.getInstance();
                for (GoalValue goalValue : goalValues) {
                    goalValue.setGoal(this.goal);
                    goalValueDao.save(goalValue);
                }
                // Runs on the background thread, so the listener must not touch views here.
                if(taskExecutorListener!=null) {
                    taskExecutorListener.onCreateSucceededInBackgroundThread();
                }
            }

            return response;
        }

        @Override
        protected void onPostExecute(GoalAddResponse response) {
            // The progress dialog is closed first so it does not cover the error or success
            // dialog.
            hideProgressDialog();

            if (validate(response)) {
                onGoalCreated();
            }
        }

        /**
         * Returns true only for a non-null, error-free response. For an error response,
         * preprocessError is tried first, and if it returns true no dialog is shown here.
         * Otherwise a positive resource id from translateErrorMessage selects a localized message;
         * for example, an id of 0 falls back to the server's reason text.
         */
        private boolean validate(GoalAddResponse response) {
            boolean result = false;

            if (response == null) {
                showError(context.getString(R.string.error_no_network_connection));
            } else if (response.hasError()) {
                if (!ApiHelper.getInstance().preprocessError(response)) {
                    int errorMessageResourceId = ApiHelper.getInstance().translateErrorMessage(response.getErrorCode());
                    if (errorMessageResourceId > 0) {
                        showError(context.getString(errorMessageResourceId));
                    } else {
                        showError(response.getReason());
                    }
                }
            } else {
                result = true;
            }

            return result;
        }
    }

    /**
     * Closes any leftover error dialog, then shows the success dialog, building it on first use.
     * If it is still visible from an earlier run, it is dismissed and shown again; that dismissal
     * also fires the dismiss listener.
     */
    private void onGoalCreated() {
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }

        if (saveSucceededNotificationDialog == null) {
            saveSucceededNotificationDialog = new ThemedAlertDialog(context);
            saveSucceededNotificationDialog.setTitle(null);
            saveSucceededNotificationDialog.setMessage(context.getString(R.string.goal_creation_succeeded));
            saveSucceededNotificationDialog.setButton(ThemedAlertDialog.BUTTON_POSITIVE,
                    context.getString(R.string.button_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }
            );
            // The UI-thread success callback is tied to dismissal, so it runs however the dialog
            // is closed, not only when OK is pressed.
            saveSucceededNotificationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if(taskExecutorListener!=null)
                    {
                        taskExecutorListener.onCreateSucceededInUIThread();
                    }
                }
            });
        } else if (saveSucceededNotificationDialog.isShowing()) {
            saveSucceededNotificationDialog.dismiss();
        }

        saveSucceededNotificationDialog.show();
    }

    /**
     * Creates the dialog on demand and makes it non-cancelable so the user cannot close it while
     * the request is running. Each call updates the message, and the dialog is shown only if it is
     * not already visible.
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
            // Cleared so the next run builds a new progress dialog.
            progressDialog = null;
        }
    }

    private void showError(String message) {
        showError(message, dialogTitle);
    }

    /**
     * Reuses a single error dialog, closing a visible one before changing its message and title,
     * so at most one error is on screen.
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
     * Every callback is an empty default, so callers override only the ones they need.
     */
    public static class TaskExecutorListener {

        public void onPreExecute() {
        }

        public void onCreateSucceededInBackgroundThread(){}

        public void onCreateSucceededInUIThread() {
        }

        public void onCreateFailed() {
        }
    }

}
