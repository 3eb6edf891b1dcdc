/*
 * Confirms and carries out stopping one goal for the signed-in user's default profile.
 * promptStopGoal shows a confirmation whose stop button builds a GoalStopRequest and runs
 * StopGoalTask. The task calls the server off the UI thread. On success it marks the local goal
 * closed and asks GoalLoaderService to reload the current goals. Back on the UI thread the result
 * becomes an error dialog or a success dialog. An optional TaskExecutorListener hears when the
 * task starts, when it fails, and when the success dialog is dismissed.
 */
package hk.com.cynerex.android.projects.andesfit.api.executor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.api.ApiHelper;
import hk.com.cynerex.android.projects.andesfit.api.request.GoalStopRequest;
import hk.com.cynerex.android.projects.andesfit.api.response.BaseResponse;
import hk.com.cynerex.android.projects.andesfit.db.dao.GoalDao;
import hk.com.cynerex.android.projects.andesfit.db.model.Goal;
import hk.com.cynerex.android.projects.andesfit.service.GoalLoaderService;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedAlertDialog;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedProgressDialog;

import java.util.Date;

public class StopGoalTaskExecutor {

	private static final String TAG = StopGoalTaskExecutor.class.getSimpleName();
	
	private Context context;
	/**
	 * A new task is made on each confirm, since an AsyncTask instance can execute only once.
	 */
	private StopGoalTask stopGoalTask;
	/**
	 * Holds the request most recently built by the stop button.
	 */
	private GoalStopRequest stopGoalRequest;
	private ProgressDialog progressDialog;
	private ThemedAlertDialog errorDialog, confirmationDialog, stopSucceededNotificationDialog;
	/**
	 * Optional: every call on it is guarded by a null check, so it may stay unset.
	 */
	private TaskExecutorListener taskExecutorListener;
	
	public StopGoalTaskExecutor(final Context context) {
		this.context = context;
	}
	
	/*
	 ******************************************************************************
	 =========================== Public Methods ===================================
	 ******************************************************************************
	 */
	
	public void setTaskExecutorListener(final TaskExecutorListener taskExecutorListener) {
		// May be set after the success dialog exists; that dialog's dismiss listener reads this
		// field when it fires, so the latest listener set is the one called.
		this.taskExecutorListener = taskExecutorListener;
	}
	
	public void promptStopGoal(final int goalId) {
		
		// An error left from a previous attempt is closed before the new confirmation appears.
		if (errorDialog != null && errorDialog.isShowing())
			errorDialog.dismiss();
		
		// Title and message are fixed, so they are set only when the dialog is first built.
		if (confirmationDialog == null) {
			confirmationDialog = new ThemedAlertDialog(context);
			confirmationDialog.setTitle(R.string.dialog_title_warning);
			confirmationDialog.setMessage(context.getString(R.string.goal_stop_dialog_confirmation));
		} else if (confirmationDialog.isShowing())
			confirmationDialog.dismiss();
		
		// Set again on every prompt so the click listener captures this call's goalId instead of
		// the one from the first prompt.
		confirmationDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.goal_button_stop_goal), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				final AuthenticatedUser user = AuthenticatedUser.getInstance();
				
				stopGoalTask = new StopGoalTask();
				// The request carries the default profile id and credentials read when the button
				// is pressed; the goal id is set on it separately.
				stopGoalRequest = new GoalStopRequest(user.getUserId(), user.getUserToken(), user.getDefaultProfileId());
				stopGoalRequest.setGoalId(goalId);
				stopGoalTask.execute(stopGoalRequest);
			}
		});
		
		confirmationDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		confirmationDialog.show();
	}
	
	/*
	 ******************************************************************************
	 ============================= Event Handling =================================
	 ******************************************************************************
	 */
	
	private void onStopGoalSucceeded(final int goalId) {
		
		// Dismiss all dialog displayed
		if (errorDialog != null && errorDialog.isShowing())
			errorDialog.dismiss();
		
		if (confirmationDialog != null && confirmationDialog.isShowing())
			confirmationDialog.dismiss();
		
		// Show success dialog
		if (stopSucceededNotificationDialog == null) {
			// Built once with no title; its OK listener is empty, so closing it is what triggers
			// the dismiss listener below.
			stopSucceededNotificationDialog = new ThemedAlertDialog(context);
			stopSucceededNotificationDialog.setTitle(null);
			stopSucceededNotificationDialog.setMessage(context.getString(R.string.goal_stop_dialog_succeeded));
			stopSucceededNotificationDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			stopSucceededNotificationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					// Runs when the user closes the success dialog, not when the server replies.
					if (taskExecutorListener != null)
						taskExecutorListener.onStopSucceeded();
				}
			});
		} else if (stopSucceededNotificationDialog.isShowing())
			stopSucceededNotificationDialog.dismiss();
		
		stopSucceededNotificationDialog.show();
	}
	
	/*
	 ******************************************************************************
	 ============================== Inner Classes =================================
	 ******************************************************************************
	 */
	
	private class StopGoalTask extends AsyncTask<GoalStopRequest, Void, BaseResponse> {

		/**
		 * Copied from the request in doInBackground and read in onPostExecute to pass on as the
		 * stopped goal.
		 */
		private int targetGoalId;
		
		@Override
		protected void onPreExecute() {
			showProgressDialog(context.getString(R.string.progress_loading));
			
			// Called on the UI thread after the progress dialog is shown and before the request is
			// sent.
			if (taskExecutorListener != null)
				taskExecutorListener.onPreExecute();
		}
		
		@Override
		protected BaseResponse doInBackground(final GoalStopRequest... params) {
			final GoalStopRequest request = params[0];
			targetGoalId = request.getGoalId();
			final BaseResponse response = ApiHelper.getInstance().goalStop(request);
			
			// The local database and the goal reload are touched only after a non-null, error-free
			// response.
			if (response != null && !response.hasError()) {
				// A goal missing from the local database is skipped, but the reload below is still
				// requested.
				Goal goal = GoalDao.getInstance().getById(targetGoalId);
				if (goal != null) {
					// The closing time is the device clock when the reply arrives, not a value
					// from the server.
					goal.setClosedAt(new Date());
					GoalDao.getInstance().save(goal);
				}

                Log.i(TAG, "Going to send intent to GoalLoaderService");
                // Asks the service to fetch the current goal list again for the user's default
                // profile.
                context.startService(GoalLoaderService.makeIntentToRetrieveCurrentGoalList(context, AuthenticatedUser.getInstance()
                        .getUserId(), AuthenticatedUser.getInstance().getDefaultProfileId()));
                Log.i(TAG, "Sent intent to GoalLoaderService");
			}
			
			return response;
		}
		
		@Override
		protected void onPostExecute(final BaseResponse response) {
			// Hidden before any result dialog, on success and on failure alike.
			hideProgressDialog();
			
			if (!validate(response)) {
				// The failure callback runs after validate has shown any error dialog. It also
				// runs when preprocessError handled the error and nothing was shown.
				if (taskExecutorListener != null)
					taskExecutorListener.onStopFailed();
				return;
			}
			
			onStopGoalSucceeded(targetGoalId);
		}
		
		/**
		 * Returns true only for a non-null response without error; every other case returns false,
		 * usually after showing an error dialog.
		 */
		private boolean validate(final BaseResponse response) {
			if (response == null) {
				// A null response from the API helper is reported as no network connection.
				showError(context.getString(R.string.error_no_network_connection));
			} else if (response.hasError()) {
				// When preprocessError returns true the error counts as handled there, and no
				// dialog is shown here.
				if (!ApiHelper.getInstance().preprocessError(response)) {
					
					// Else, retrieve the error code and show the corresponding error message
					final int errorCode = response.getErrorCode();
					final int errorMessageResourceId = ApiHelper.getInstance().translateErrorMessage(errorCode);
					// A positive value is a string resource for the error code. For example, a
					// code that translates to 0 shows the server's reason text instead.
					if (errorMessageResourceId > 0)
						showError(context.getString(errorMessageResourceId));
					else
						showError(response.getReason());
				}
			} else {
				return true;
			}
			return false;
		}
	}
	
	/**
	 * A plain class with empty methods rather than an interface, so a caller overrides only the
	 * callbacks it needs.
	 */
	public static class TaskExecutorListener {
		public void onPreExecute() {}
		public void onStopSucceeded() {}
		public void onStopFailed() {}
	}
	
	/*
	 ******************************************************************************
	 ============================== UI Manipulation ===============================
	 ******************************************************************************
	 */
	
	private void showProgressDialog(final String message) {
		if (progressDialog == null) {
			progressDialog = new ThemedProgressDialog(context);
			// Non-cancelable so the user cannot dismiss it while the request is running.
			progressDialog.setCancelable(false);
		}
		progressDialog.setMessage(message);
		if (!progressDialog.isShowing())
			progressDialog.show();
	}
	
	private void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Nulling the field makes the next showProgressDialog build a new dialog.
			progressDialog = null;
		}
	}
	
	private void showError(final String message) {
		// Errors from this executor use the generic error title.
		showError(message, context.getString(R.string.dialog_title_error));
	}
	
	private void showError(final String message, final String title) {
		if (errorDialog == null) {
			errorDialog = new ThemedAlertDialog(context);
			errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		} else if (errorDialog.isShowing())
			errorDialog.dismiss();
		
		// Message and title are set on every call because the one dialog is reused for different
		// errors.
		errorDialog.setMessage(message);
		errorDialog.setTitle(title);
		errorDialog.show();
	}
}
