/*
 * Confirms and carries out the deletion of one user profile for the signed-in user.
 * promptDeleteUserProfile turns away the default profile with an error. For any other profile it
 * shows a confirmation whose OK button starts DeleteUserProfileTask. The task sends the delete
 * request off the UI thread and removes the local row only after a response without error. Back on
 * the UI thread it then shows an error, or broadcasts the update and shows a success dialog. The
 * dialogs are fields built on first use and reused by later calls on the same instance.
 */
package hk.com.cynerex.android.projects.andesfit.api.executor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.api.ApiHelper;
import hk.com.cynerex.android.projects.andesfit.api.request.UserProfileDeleteRequest;
import hk.com.cynerex.android.projects.andesfit.api.response.BaseResponse;
import hk.com.cynerex.android.projects.andesfit.db.dao.UserProfileDao;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedAlertDialog;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedProgressDialog;

/**
 * Task executor that asks for confirmation and then deletes a user profile.
 */
public class DeleteUserProfileTaskExecutor {
	
	private static final String TAG = DeleteUserProfileTaskExecutor.class.getSimpleName();
	
	/**
	 * Used to build each dialog and to look up every string shown.
	 */
	private Context context;
	/**
	 * A new task is made on each OK click, since an AsyncTask instance can execute only once.
	 */
	private DeleteUserProfileTask deleteUserProfileTask;
	/**
	 * Created by showProgressDialog and set back to null by hideProgressDialog, so each run gets a
	 * fresh dialog.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Each is built on first need and then reused; a later call dismisses a showing instance
	 * before showing it again.
	 */
	private ThemedAlertDialog errorDialog, confirmationDialog, deleteSucceededNotificationDialog;
	
	public DeleteUserProfileTaskExecutor(final Context context) {
		this.context = context;
	}
	
	/*
	 ******************************************************************************
	 =============================== Public Methods ===============================
	 ******************************************************************************
	 */

	public void promptDeleteUserProfile(final int targetUserProfileId) {
		
		// Closes a confirmation left open by an earlier prompt before the default-profile check,
		// so the error below does not appear beside a stale confirmation.
		if (confirmationDialog != null && confirmationDialog.isShowing())
			confirmationDialog.dismiss();
		
		// If target user profile is the default user profile, display error dialog and skip the request
		if (AuthenticatedUser.getInstance().getDefaultProfileId() == targetUserProfileId) {
			// For example, with default profile id 5, a call with 5 stops here and sends no
			// request, while a call with 6 goes on to the confirmation.
			showError(context.getString(R.string.profile_delete_dialog_error_default_profile));
			return;
		}
		
		// Title and message do not change between calls, so they are set only when the dialog is
		// first built.
		if (confirmationDialog == null) {
			confirmationDialog = new ThemedAlertDialog(context);
			confirmationDialog.setTitle(R.string.profile_delete_dialog_title);
			confirmationDialog.setMessage(context.getString(R.string.profile_delete_dialog_confirmation));
		} else if (confirmationDialog.isShowing())
			confirmationDialog.dismiss();
		
		// Buttons are set again on every prompt, not only on creation, so the click listener
		// captures this call's targetUserProfileId rather than the id from the first prompt.
		confirmationDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				deleteUserProfileTask = new DeleteUserProfileTask();
				
				// User id and token are read when OK is pressed, not when the prompt is shown.
				UserProfileDeleteRequest request = new UserProfileDeleteRequest(
						AuthenticatedUser.getInstance().getUserId(),
						AuthenticatedUser.getInstance().getUserToken(),
						targetUserProfileId);
				// onPreExecute runs on the UI thread, then doInBackground on a worker thread, then
				// onPostExecute back on the UI thread.
				deleteUserProfileTask.execute(request);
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
	 =============================== Event Handling ===============================
	 ******************************************************************************
	 */
	
	private void onDeleteUserProfileSucceeded() {
		
		// Broadcast on User Profile Updated event
		MainApplication.broadcastUserProfileUpdated();
		
		// Dismiss all dialog displayed
		if (errorDialog != null && errorDialog.isShowing())
			errorDialog.dismiss();
		
		if (confirmationDialog != null && confirmationDialog.isShowing())
			confirmationDialog.dismiss();
		
		// Show success dialog
		if (deleteSucceededNotificationDialog == null) {
			// Built once with no title; its OK and dismiss listeners are empty, so the user
			// closing it ends the flow.
			deleteSucceededNotificationDialog = new ThemedAlertDialog(context);
			deleteSucceededNotificationDialog.setTitle(null);
			deleteSucceededNotificationDialog.setMessage(context.getString(R.string.profile_delete_dialog_succeeded));
			deleteSucceededNotificationDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			deleteSucceededNotificationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
				}
			});
		} else if (deleteSucceededNotificationDialog.isShowing())
			deleteSucceededNotificationDialog.dismiss();
		
		deleteSucceededNotificationDialog.show();
	}
	
	/*
	 ******************************************************************************
	 ================================ Inner Class =================================
	 ******************************************************************************
	 */
	
	private class DeleteUserProfileTask extends AsyncTask<UserProfileDeleteRequest, Void, BaseResponse> {
		
		/**
		 * Set from the request in doInBackground; it stays 0 until the task runs.
		 */
		private int deleteUserProfileId = 0;
		
		@Override
		protected void onPreExecute() {
			showProgressDialog(context.getString(R.string.progress_deleting));
		}
		
		@Override
		protected BaseResponse doInBackground(UserProfileDeleteRequest... params) {
			UserProfileDeleteRequest request = params[0];
			// Kept so the local delete uses the same id the server was asked to delete.
			deleteUserProfileId = request.getProfileId();
			BaseResponse response = ApiHelper.getInstance().userProfileDelete(request);

            // A null or error response leaves the local profile row in place, so local data only
            // changes after the server accepts the delete.
            if (response != null && !response.hasError()) {
				UserProfileDao.getInstance().deleteById(deleteUserProfileId);
            }
			return response;
		}
		
		@Override
		protected void onPostExecute(BaseResponse response) {
			// Hidden before any result dialog, on success and on failure alike.
			hideProgressDialog();
			
			// Return if the execution fails
			if (!validate(response))
				return;
			
			onDeleteUserProfileSucceeded();
		}
		
		/**
		 * Returns true only for a non-null response without error; every other case returns false,
		 * usually after showing an error dialog.
		 */
		private boolean validate(final BaseResponse response) {
			// A null response from the API helper is reported as no network connection.
			if (response == null) {
				showError(context.getString(R.string.error_no_network_connection));
			} else if (response.hasError()) {
				// When preprocessError returns true the error counts as handled there, and no
				// dialog is shown here.
				if (!ApiHelper.getInstance().preprocessError(response)) {
					
					// Else, retrieve the error code and show the corresponding error message
					final int errorCode = response.getErrorCode();
					final int errorMessageResourceId = ApiHelper.getInstance().translateErrorMessage(errorCode);
					// A positive value is a string resource for the error code; when
					// translateErrorMessage gives 0 or less, the server's reason text is shown as
					// it is.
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
	
	/*
	 ******************************************************************************
	 ============================== UI Manipulation ===============================
	 ******************************************************************************
	 */
	
	private void showProgressDialog(final String message) {
		// Made non-cancelable so the user cannot dismiss it while the request is running.
		if (progressDialog == null) {
			progressDialog = new ThemedProgressDialog(context);
			progressDialog.setCancelable(false);
		}
		progressDialog.setMessage(message);
		if (!progressDialog.isShowing())
			progressDialog.show();
	}
	
	private void hideProgressDialog() {
		if (progressDialog != null) {
			// Nulling the field makes the next showProgressDialog build a new dialog.
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	private void showError(final String message) {
		// Errors from this executor carry the profile-delete dialog title.
		showError(message, context.getString(R.string.profile_delete_dialog_title));
	}
	
	private void showError(final String message, final String title) {
		// The OK listener is empty, so the button only closes the dialog.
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
