/*
 * Runs the start-up checks after sign-in and then opens the main screen. onCreate extends the
 * session token when it is missing or near expiry, and then, whether or not the extension worked,
 * checks that local profiles exist for the user, pulling them from the server when none do or when
 * the default profile is not stored locally. A default profile without basic info sends the user
 * to the registration screen, and its result decides whether to continue or finish. Last, the mode
 * is chosen: user id 1 or a confirmed offline choice goes offline, a connected device goes online.
 * Shared state lives in the AuthenticatedUser singleton (token expiry, default profile id, offline
 * flag).
 */
package hk.com.cynerex.android.projects.andesfit.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.profile.RegisterUserProfileActivity;
import hk.com.cynerex.android.projects.andesfit.api.ApiHelper;
import hk.com.cynerex.android.projects.andesfit.api.request.UserExtendTokenRequest;
import hk.com.cynerex.android.projects.andesfit.api.request.UserProfileRetrieveRequest;
import hk.com.cynerex.android.projects.andesfit.api.response.UserExtendTokenResponse;
import hk.com.cynerex.android.projects.andesfit.api.response.UserProfileRetrieveResponse;
import hk.com.cynerex.android.projects.andesfit.db.dao.UserProfileDao;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedAlertDialog;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedProgressDialog;
import hk.com.cynerex.android.projects.andesfit.util.NetworkUtil;

import java.util.Calendar;

public class EntranceActivity extends BaseSessionRequiredInnerActivity {
	
	@SuppressWarnings("unused")
	private static final String TAG = EntranceActivity.class.getSimpleName();
	
	/**
	 * Key suffix only; the writer and both readers prefix it with the app package name.
	 */
	private static final String EXTRA_IS_NEWLY_SIGNUP_USER=
			"." + EntranceActivity.class.getSimpleName() + ".isNewlySignupUser";
	
	/**
	 * Callers add this as intent extras; the flag makes profiles pulled for the first time lose
	 * their gender and date of birth.
	 */
	public static Bundle makeRequestForNewlySignUpUser(){
		String prefix=MainApplication.getAppPackageName();
		Bundle bundle=new Bundle();
		
		bundle.putBoolean(prefix + EXTRA_IS_NEWLY_SIGNUP_USER, true);
		
		return bundle;
	}
	
	/**
	 * Matched in onActivityResult to tell which registration request returned.
	 */
	private static final int REQUEST_CODE_CREATE_FIRST_USER_PROFILE = 1;
	private static final int REQUEST_CODE_REGISTER_DEFAULT_USER_PROFILE = 2;
	
	private ProgressDialog progressDialog;
	private ThemedAlertDialog errorDialog;
	
	//views
	private Button retryButton;
	
	private ThemedAlertDialog offlineModeConfirmationDialog;
	
	private AuthenticatedUser authenticatedUser;
	private UserProfileDao userProfileDao;
	
	private PullUserProfileListTask pullUserProfileTask;
	private ExtendTokenTask extendTokenTask;
	
	private ViewGroup dockLayout;
	
	/**
	 * Stays false unless the intent extras or saved state carry the flag; onSaveInstanceState
	 * keeps it across recreation.
	 */
	private boolean isNewlySignupUser=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// On recreation the saved state is read instead of the original intent extras.
		initFromBundle(savedInstanceState==null?getIntent().getExtras():savedInstanceState);
		
		initUIElement();
		
		userProfileDao = UserProfileDao.getInstance();
		authenticatedUser = AuthenticatedUser.getInstance();
		// Example: started at 10:00 on day D, the threshold becomes day D+7 at 23:59:59.000, so
		// any expiry earlier than that, or no expiry at all, triggers an extension.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.DATE, 7);
		
		// extend the token when it expires within the next 7 days
		if(authenticatedUser.getUserExpiryDate()==null || authenticatedUser.getUserExpiryDate().before(cal.getTime())) {
			// The task continues to verifyUserPorfileList when it finishes, so both branches reach
			// the same profile check.
			extendTokenTask = new ExtendTokenTask(authenticatedUser.getUserId(), authenticatedUser.getUserToken());
			extendTokenTask.execute();
		} else {
			verifyUserPorfileList();
		}
	}
	
	private void initFromBundle(Bundle bundle){
		if(bundle!=null){
			String prefix=MainApplication.getAppPackageName();
			String key=prefix + EXTRA_IS_NEWLY_SIGNUP_USER;
			// A bundle without the key leaves the default of false.
			if(bundle.containsKey(key)){
				isNewlySignupUser=bundle.getBoolean(key);
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		String prefix=MainApplication.getAppPackageName();
		outState.putBoolean(prefix + EXTRA_IS_NEWLY_SIGNUP_USER, isNewlySignupUser);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
		// Pending tasks are cancelled and open dialogs dismissed so no callback or window outlives
		// the activity.
		if (extendTokenTask != null) {
			extendTokenTask.cancel(false);
			extendTokenTask = null;
		}
		if (pullUserProfileTask != null) {
			pullUserProfileTask.cancel(false);
			pullUserProfileTask = null;
		}
		hideProgressDialog();
		if (errorDialog != null && errorDialog.isShowing()) {
			errorDialog.dismiss();
		}
		if (offlineModeConfirmationDialog != null && offlineModeConfirmationDialog.isShowing()) {
			offlineModeConfirmationDialog.dismiss();
		}
		super.onDestroy();
	}
	
	private void initUIElement(){
		setContentView(R.layout.activity_entrance);
		dockLayout=(ViewGroup) findViewById(R.id.dockLayout);
		
		retryButton=((Button) findViewById(R.id.retryButton));
		// The retry area stays hidden until a profile pull fails.
		dockLayout.setVisibility(View.GONE);
		
		retryButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				executePullUserProfileTask();
			}
		});
	}
	
	private void verifyUserPorfileList() {
		// When the user has no local profiles, they are pulled from the server instead of checking
		// the default profile.
		long count = UserProfileDao.getInstance().countByUserId(authenticatedUser.getUserId());
		if (0L == count) {
			executePullUserProfileTask();
		} else {
			verifyDefaultUserPorfile();
		}
	}
	
	private void verifyDefaultUserPorfile() {
		// Looks up the stored default profile id, restricted to the current user.
		UserProfile userProfile = UserProfileDao.getInstance().getByIdAndUserId(authenticatedUser.getDefaultProfileId(),
				authenticatedUser.getUserId());
		if (null == userProfile) {
			// we cannot find the corresponding profileId in local DB
			executePullUserProfileTask();
		} else {
			// A profile with basic info moves on to mode selection; otherwise the registration
			// screen is opened for that profile.
			if (userProfile.hasFilledBasicInfo()) {
				determineOperationMode();
			} else {
				startRegisterUserProfileActivityForRegisteringDefaultUserProfile(userProfile.getId());
			}
		}
	}
	
	private void executePullUserProfileTask() {
		// Any running pull is cancelled first, so at most one pull is in flight, including after
		// repeated retry taps.
		if (pullUserProfileTask != null) {
			pullUserProfileTask.cancel(true);
			pullUserProfileTask = null;
		}
		pullUserProfileTask = new PullUserProfileListTask(authenticatedUser.getUserId(),
				authenticatedUser.getUserToken());
		pullUserProfileTask.execute();
	}
	
	/**
	 * Receives the user id the task was started with, so a result for a different signed-in user
	 * is dropped.
	 */
	private void onPullRemoteUserProfileListSucceeded(int profileOwnerUserId, int defaultUserProfileId) {
		if (profileOwnerUserId != authenticatedUser.getUserId()) {
			// not the current User
			return;
		}
		// The id is stored even when it is 0.
		authenticatedUser.setDefaultProfileId(defaultUserProfileId);
		// A value of 0 means the server listed no usable profile, so the first profile has to be
		// created.
		if (defaultUserProfileId > 0) {
			verifyDefaultUserPorfile();
		} else {
			startRegisterUserProfileActivityForCreatingFirstUserProfile();
		}
	}
	
	private void onPullRemoteUserProfileListFailed() {
		// Clears the default profile id and shows the retry area.
		authenticatedUser.setDefaultProfileId(0);
		dockLayout.setVisibility(View.VISIBLE);
	}
	
	private void startRegisterUserProfileActivityForCreatingFirstUserProfile() {
		Intent intent = new Intent(this, RegisterUserProfileActivity.class);
		intent.putExtras(RegisterUserProfileActivity.makeRequestForCreatingFirstUserProfile());
		startActivityForResult(intent, REQUEST_CODE_CREATE_FIRST_USER_PROFILE);
	}
	
	private void startRegisterUserProfileActivityForRegisteringDefaultUserProfile(int defaultUserProfileId) {
		Intent intent = new Intent(this, RegisterUserProfileActivity.class);
		intent.putExtras(RegisterUserProfileActivity.makeRequestForRegisteringDefaultUserProfile(defaultUserProfileId)
				);
		startActivityForResult(intent, REQUEST_CODE_REGISTER_DEFAULT_USER_PROFILE);
	}
	
	private void determineOperationMode() {
		// User id 1 goes straight into offline mode without a network check.
		if (AuthenticatedUser.getInstance().getUserId() == 1) {
			startMainActivity(true);
		} else {
			if (NetworkUtil.isNetworkConnected(this)) {
				startMainActivity(false);
			} else {
				promptOfflineModeConfirmation();
			}
		}
	}
	
	private void promptOfflineModeConfirmation() {
		// One dialog is reused; a showing one is dismissed before its text and buttons are set
		// again.
		if (null == offlineModeConfirmationDialog) {
			offlineModeConfirmationDialog = new ThemedAlertDialog(EntranceActivity.this);
		} else if (offlineModeConfirmationDialog.isShowing()) {
			offlineModeConfirmationDialog.dismiss();
		}
		offlineModeConfirmationDialog.setTitle(R.string.offlinemode_dialog_title);
		offlineModeConfirmationDialog
				.setMessage(getString(R.string.offlinemode_dialog_confirm_signin_offline_mode_without_internet_conn));
		offlineModeConfirmationDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startMainActivity(true);
					}
				});
		offlineModeConfirmationDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancel returns to the sign-in selection screen and closes this one.
						Intent intent = new Intent(EntranceActivity.this, SigninSelectionActivity.class);
						startActivity(intent);
						finish();
					}
				});
		// Neither back nor an outside touch dismisses the dialog, so the user must choose OK or
		// Cancel.
		offlineModeConfirmationDialog.setCancelable(false);
		offlineModeConfirmationDialog.setCanceledOnTouchOutside(false);
		offlineModeConfirmationDialog.show();
	}
	
	private void startMainActivity(boolean isOffline) {
		// The mode is stored on the shared user before the main screen starts, and finish keeps
		// this screen out of the back stack.
		AuthenticatedUser.getInstance().setOfflineMode(isOffline);
		
		Intent intent = new Intent(EntranceActivity.this, MainActivity.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * A single non-cancelable dialog is reused; each call only replaces its message.
	 */
	private void showProgressDialog(String message) {
		// setup progress dialog
		if(progressDialog == null) {
			progressDialog = new ThemedProgressDialog(this);
			progressDialog.setCancelable(false);
		}
		
		progressDialog.setMessage(message);
		if(!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}
	
	private void hideProgressDialog() {
		// The dialog is dropped after dismissal, so the next showProgressDialog builds a new one.
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	private void showError(String message) {
		// Uses the action-bar title, or the app name when there is no action bar.
		showError(message, super.getActionBarTitle());
	}
	
	private void showError(String message, String title) {
		// The OK button has no action beyond closing the dialog.
		if(errorDialog == null) {
			errorDialog = new ThemedAlertDialog(this);
			errorDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					getString(R.string.button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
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
	 * Fetches the user's profiles from the server, merges each into the local database on the
	 * background thread, and picks the default profile for onPostExecute.
	 */
	private class PullUserProfileListTask extends AsyncTask<Void, String, UserProfileRetrieveResponse> {
		
		public final String TAG = PullUserProfileListTask.class.getSimpleName();
		
		private int userId;
		private String userToken;
		
		/**
		 * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
		 * background work completes.
		 */
		private UserProfile defaultUserProfile = null;
		
		public PullUserProfileListTask(int userId, String userToken) {
			this.userId = userId;
			this.userToken = userToken;
		}
		
		@Override
		protected void onPreExecute() {
			showProgressDialog(getString(R.string.progress_loading));
		}
		
		@Override
		protected UserProfileRetrieveResponse doInBackground(Void... params) {
			UserProfileRetrieveRequest request = new UserProfileRetrieveRequest(userId, userToken);
			
			UserProfileRetrieveResponse response = ApiHelper.getInstance().userProfileRetrieve(request);
			if (response != null && !response.hasError() && response.getApiUserProfileList() != null) {
				for (UserProfileRetrieveResponse.ApiUserProfile apiUserProfile : response.getApiUserProfileList()) {
					UserProfile userProfile = userProfileDao.getByIdAndUserId(apiUserProfile.getId(),
							response.getUserId());
					// A profile not yet stored locally gets its id from the server; for a newly
					// signed-up user its gender is reset to 0 and its date of birth is cleared.
					if (null == userProfile) {
						userProfile = new UserProfile(response.getUserId());
						userProfile.setId(apiUserProfile.getId());
						userProfile.copyFromApiResponse(apiUserProfile);
						if(isNewlySignupUser){
							userProfile.setGender(0);
							userProfile.setDateOfBirth(null);
						}
					} else {
						userProfile.copyFromApiResponse(apiUserProfile);
					}
					// Marked synchronized because the stored row now matches the server copy.
					userProfile.setSynchronized(true);
					userProfileDao.save(userProfile);

					// The default is the listed profile whose id equals the server's default
					// profile id.
					if (response.getDefaultProfileId() == apiUserProfile.getId()) {
						defaultUserProfile = userProfile;
					}
				}
				
				if (defaultUserProfile == null) {// no profile marked default in Remote
					// Example: listed ids 7 and 9 with default id 3 match nothing, so profile 7 is
					// used; an empty list leaves no default.
					if (response.getApiUserProfileList().size() > 0) {
						defaultUserProfile = userProfileDao.getById(response.getApiUserProfileList().get(0).getId());
					}
				}
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(UserProfileRetrieveResponse response) {
			// The dialog is hidden before the cancel check, so it is cleared even when the result
			// is ignored.
			hideProgressDialog();
			if(isCancelled()) {
				return;
			}
			
			if(validate(response)) {
				// No default profile is reported as id 0, which leads to creating the first
				// profile.
				if (null == defaultUserProfile) {
					onPullRemoteUserProfileListSucceeded(userId, 0);
				} else {
					onPullRemoteUserProfileListSucceeded(userId, defaultUserProfile.getId());
				}
			} else {
				onPullRemoteUserProfileListFailed();
			}
		}
		
		/**
		 * A null response is shown as a network error; when preprocessError returns false, an
		 * error shows its translated message, or the server's reason when there is no translation.
		 */
		private boolean validate(UserProfileRetrieveResponse response) {
			if(response == null) {
				showError(getString(R.string.error_no_network_connection));
				return false;
			} else if(response.hasError()) {
				if (!ApiHelper.getInstance().preprocessError(response)) {
					int errorResourceId = ApiHelper.getInstance().translateErrorMessage(response.getErrorCode());
					if(errorResourceId > 0) {
						showError(getString(errorResourceId));
					} else {
						showError(response.getReason());
					}
				}
				return false;
			}
			return true;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For both requests, RESULT_OK continues to mode selection and any other result closes
		// this screen.
		switch (requestCode) {
		case REQUEST_CODE_CREATE_FIRST_USER_PROFILE:
			if (resultCode == RESULT_OK) {
				determineOperationMode();
			} else {
				finish();
			}
			break;
		case REQUEST_CODE_REGISTER_DEFAULT_USER_PROFILE:
			if (resultCode == RESULT_OK) {
				determineOperationMode();
			} else {
				finish();
			}
			break;
		}
	}
	
	/**
	 * Extends the session token; the rest of start-up runs whether or not the extension succeeds.
	 */
	private class ExtendTokenTask  extends AsyncTask<Void, String, UserExtendTokenResponse> {
		private int userId;
		private String userToken;
		
		public ExtendTokenTask(int userId, String userToken) {
			this.userId = userId;
			this.userToken = userToken;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(getString(R.string.user_extend_token_progress_loading));
		}

		@Override
		protected UserExtendTokenResponse doInBackground(Void... params) {
			UserExtendTokenRequest request = new UserExtendTokenRequest(userId, userToken);
			UserExtendTokenResponse response = ApiHelper.getInstance().userExtendTokenRequest(request);
			if(response != null && !response.hasError()) {
				// The new expiry is stored only on success; on failure the old token and expiry
				// stay in place.
				authenticatedUser.updateOnTokenExtended(response.getExpiryDate());
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(UserExtendTokenResponse result) {
			hideProgressDialog();
			// Start-up continues with the profile check regardless of the extension outcome.
			verifyUserPorfileList();
		}
	}
}
