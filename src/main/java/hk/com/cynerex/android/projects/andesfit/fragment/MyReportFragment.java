/*
 * Lets the user pick a date range and one or more measurement types, asks the server to prepare a
 * profile report for them, stores the file in the report directory, and then either opens it
 * through the host activity or offers it to an email app as an attachment. The two dates survive
 * recreation through the saved state bundle. validateInputs creates the shared request on first
 * use and sets its measure types, so it must run before executePrepareProfileReportTask fills in
 * the rest. Both actions pass a write-storage permission check first. The background task shows a
 * non-cancelable progress dialog until its result arrives or the fragment is destroyed.
 */
package hk.com.cynerex.android.projects.andesfit.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.MainActivity;
import hk.com.cynerex.android.projects.andesfit.api.ApiHelper;
import hk.com.cynerex.android.projects.andesfit.api.request.ReportPrepareProfileReportRequest;
import hk.com.cynerex.android.projects.andesfit.api.response.BaseResponse;
import hk.com.cynerex.android.projects.andesfit.api.response.ReportPrepareProfileReportResponse;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.setting.AppSetting;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.ui.ActionBarHelper;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedDatePickerDialog;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedProgressDialog;
import hk.com.cynerex.android.projects.andesfit.util.AppUtil;
import hk.com.cynerex.android.projects.andesfit.util.FormattingUtil;
import hk.com.cynerex.android.projects.andesfit.util.HousekeepingUtils;
import hk.com.cynerex.android.projects.andesfit.util.NetworkUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 
 * MyReport Fragment.
 *
 */
public class MyReportFragment extends Fragment {
	
	public static final String TAG = "MyReportFragment";
	
	/**
	 * Key suffixes only: at runtime both are prefixed with the app package name, in
	 * onSaveInstanceState and in initFromBundle alike, so the two must keep building the key the
	 * same way.
	 */
	private static final String ARGUMENT_KEY_REPORT_START_DATE_TIMESTAMP
			= "." + "MyReportFragment" + ".ARGUMENT_KEY_REPORT_START_DATE_TIMESTAMP";
	private static final String ARGUMENT_KEY_REPORT_END_DATE_TIMESTAMP
			= "." + "MyReportFragment" + ".ARGUMENT_KEY_REPORT_END_DATE_TIMESTAMP";
	
	/**
	 * Request code matched in onRequestPermissionsResult to resume the report action that asked
	 * for storage access.
	 */
	private static final int WRITE_EXTERNAL_STORAGE_REQUEST = 200;
	
	// actionBarEmbeddable
	private ActionBarHelper.ActionBarEmbeddable actionBarEmbeddable;
	
	// ProgressDialog
	private ProgressDialog progressDialog;
	
	// Views
	private Button reportStartDateButton;
	private Button reportEndDateButton;
	private LinearLayout reportBloodGlucoseMeterButton;
	private LinearLayout reportBloodPressureMeterButton;
	private LinearLayout reportOximeterButton;
	private LinearLayout reportThermometerButton;
	private LinearLayout reportWeighingScaleButton;
	private Button previewReportButton;
	private Button sendReportButton;
	
	/**
	 * Built once per view in initUIElement with the dates held at that moment; their min and max
	 * bounds are reapplied each time they are shown.
	 */
	private ThemedDatePickerDialog reportStartDatePickerDialog;
	private ThemedDatePickerDialog reportEndDatePickerDialog;
	
	// Setting
	private Calendar reportStartDate;
	/**
	 * Both dates start at the current moment unless a bundle supplies a stored timestamp, and
	 * onDateSet changes only their year, month and day.
	 */
	private Calendar reportEndDate;
	
	// Request
	private ReportPrepareProfileReportRequest request;
	
	/**
	 * Kept on the fragment so that, after a permission prompt, onRequestPermissionsResult knows
	 * whether preview or send was tapped.
	 */
	private boolean sendViaEmail;
	
	@Override
	public void onAttach(Activity activity) {
        // The cast below throws if the host does not provide an action bar helper, which onResume
        // needs.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Cast the Activity object to an ActionBarEmbeddable.
            this.actionBarEmbeddable = (ActionBarHelper.ActionBarEmbeddable) getActivity();
        } catch (ClassCastException e) {
            // The Activity does not implement the ActionBarEmbeddable interface.
            throw new ClassCastException(activity.toString()
                    + " must implement " + ActionBarHelper.ActionBarEmbeddable.class.getSimpleName());
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state takes precedence over the arguments; both are read with the same
		// package-prefixed keys, so a date picked before rotation replaces any date given at
		// creation.
		initFromBundle(savedInstanceState == null ? getArguments() : savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_my_report, container, false);
		
		initUIElement(view);
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		refreshView();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		String packageName = MainApplication.getAppPackageName();
		// Only the two timestamps are saved; the measurement-type selection and the request are
		// not.
		outState.putLong(packageName + ARGUMENT_KEY_REPORT_START_DATE_TIMESTAMP, reportStartDate.getTimeInMillis());
		outState.putLong(packageName + ARGUMENT_KEY_REPORT_END_DATE_TIMESTAMP, reportEndDate.getTimeInMillis());
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		getActivity().setTitle(R.string.report_module_title);
		actionBarEmbeddable.getActionBarHelper()
				.hideAddonButtons();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// A report still being prepared leaves its dialog with this screen.
		hideProgressDialog();
		super.onDestroy();
	}
	
	private void initFromBundle(Bundle inputBundle) {
		
		// A key missing from the bundle leaves that date at the current moment.
		reportStartDate = Calendar.getInstance();
		reportEndDate = Calendar.getInstance();
		
		
		Bundle bundle = inputBundle;
		if (null != bundle) {
			String packageName = MainApplication.getAppPackageName();
			if (bundle.containsKey(packageName + ARGUMENT_KEY_REPORT_START_DATE_TIMESTAMP)) {
				reportStartDate.setTimeInMillis(bundle.getLong(packageName + ARGUMENT_KEY_REPORT_START_DATE_TIMESTAMP));
			}

			if (bundle.containsKey(packageName + ARGUMENT_KEY_REPORT_END_DATE_TIMESTAMP)) {
				reportEndDate.setTimeInMillis(bundle.getLong(packageName + ARGUMENT_KEY_REPORT_END_DATE_TIMESTAMP));
			}
		}
		
		// Set time from the calendar date to zero
		reportStartDate.set(Calendar.HOUR, 0);
		reportStartDate.set(Calendar.MINUTE, 0);
		reportStartDate.set(Calendar.SECOND, 0);
		reportStartDate.set(Calendar.MILLISECOND, 0);

		// Set time from the calendar date to zero
		reportEndDate.set(Calendar.HOUR, 0);
		reportEndDate.set(Calendar.MINUTE, 0);
		reportEndDate.set(Calendar.SECOND, 0);
		reportEndDate.set(Calendar.MILLISECOND, 0);
		
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults) {

		// Only the storage request is handled; a denial, or an empty result when the prompt is
		// dismissed, does nothing and shows no message.
		switch (requestCode) {
			case WRITE_EXTERNAL_STORAGE_REQUEST: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					// Uses the flag stored by the button that asked, since the request it
					// validated is still held in the field.
					executePrepareProfileReportTask(sendViaEmail);
				}
				break;
			}
		}
	}
	
	private void initUIElement(View v) {
		
		// Views
		reportStartDateButton = v.findViewById(R.id.reportStartDateButton);
		reportEndDateButton = v.findViewById(R.id.reportEndDateButton);
		reportBloodGlucoseMeterButton = v.findViewById(R.id.reportBloodGlucoseMeterButton);
		reportBloodPressureMeterButton = v.findViewById(R.id.reportBloodPressureMeterButton);
		reportOximeterButton = v.findViewById(R.id.reportOximeterButton);
		reportThermometerButton = v.findViewById(R.id.reportThermometerButton);
		reportWeighingScaleButton = v.findViewById(R.id.reportWeighingScaleButton);
		previewReportButton = v.findViewById(R.id.previewReportButton);
		sendReportButton = v.findViewById(R.id.sendReportButton);
		
		// attach onClick listener
		reportStartDateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				reportStartDatePickerDialog.show();
			}
		});
		// DatePicker months are zero-based like Calendar.MONTH, so the values go back and forth
		// without adjustment.
		reportStartDatePickerDialog = new ThemedDatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
			
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// Sets only year, month and day, keeping the time fields already on the calendar.
				reportStartDate.set(year, month, day);
				refreshView();
			}
		},
				reportStartDate.get(Calendar.YEAR),
				reportStartDate.get(Calendar.MONTH),
				reportStartDate.get(Calendar.DAY_OF_MONTH));
		reportStartDatePickerDialog.setTitle(getString(R.string.report_label_report_start_date));
		reportStartDatePickerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				// Reapplied on each show so the start cannot be picked later than the current end
				// date.
				reportStartDatePickerDialog.setMaxDate(reportEndDate.getTimeInMillis());
			}
		});
		
		reportEndDateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				reportEndDatePickerDialog.show();
			}
		});
		reportEndDatePickerDialog = new ThemedDatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
			
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				reportEndDate.set(year, month, day);
				refreshView();
			}
		},
				reportEndDate.get(Calendar.YEAR),
				reportEndDate.get(Calendar.MONTH),
				reportEndDate.get(Calendar.DAY_OF_MONTH));
		// Fixed once at creation: the end date cannot be after the day the view was built.
		reportEndDatePickerDialog.setMaxDate((new Date()).getTime());
		reportEndDatePickerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				// Keeps the end from being picked before the current start date.
				reportEndDatePickerDialog.setMinDate(reportStartDate.getTimeInMillis());
			}
		});
		
		reportBloodGlucoseMeterButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The selected state serves as the checkbox; validateInputs reads it to build the
				// list of measure types.
				reportBloodGlucoseMeterButton.setSelected(!reportBloodGlucoseMeterButton.isSelected());
			}
		});
		
		reportBloodPressureMeterButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				reportBloodPressureMeterButton.setSelected(!reportBloodPressureMeterButton.isSelected());
			}
		});
		
		reportOximeterButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				reportOximeterButton.setSelected(!reportOximeterButton.isSelected());
			}
		});
		
		reportThermometerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				reportThermometerButton.setSelected(!reportThermometerButton.isSelected());
			}
		});
		
		reportWeighingScaleButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				reportWeighingScaleButton.setSelected(!reportWeighingScaleButton.isSelected());
			}
		});
		
		previewReportButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Validation runs before the permission check, so the request already carries the
				// measure types when the permission result resumes the task.
				if (validateInputs()) {

					sendViaEmail = false;

					String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
					if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

						requestPermissions(permissions, WRITE_EXTERNAL_STORAGE_REQUEST);

					} else {

						executePrepareProfileReportTask(sendViaEmail);
					}
				}
			}
		});
		
		sendReportButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {

				if (validateInputs()) {

					sendViaEmail = true;

					String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
					if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

						requestPermissions(permissions, WRITE_EXTERNAL_STORAGE_REQUEST);

					} else {

						executePrepareProfileReportTask(sendViaEmail);
					}
				}
			}
		});
		
	}
	
	/**
	 * Called after the view is created and after each picked date, so the button labels always
	 * show the held dates.
	 */
	private void refreshView() {
		
		reportStartDateButton.setText(FormattingUtil.getInstance().formatDate(reportStartDate.getTime()));
		reportEndDateButton.setText(FormattingUtil.getInstance().formatDate(reportEndDate.getTime()));
		
	}
	
	/**
	 * Collects the selected types in fixed order; for example, glucose and scale selected give the
	 * list of BLOOD_GLUCOSE_METER then SCALE as strings. With nothing selected it shows an error,
	 * returns false and leaves the request unchanged.
	 */
	private boolean validateInputs() {
		List<String> measureTypes = new ArrayList<String>();
		
		if (reportBloodGlucoseMeterButton.isSelected()) {
			measureTypes.add(MeasurementType.BLOOD_GLUCOSE_METER.toString());
		}
		if (reportBloodPressureMeterButton.isSelected()) {
			measureTypes.add(MeasurementType.BLOOD_PRESSURE.toString());
		}
		if (reportOximeterButton.isSelected()) {
			measureTypes.add(MeasurementType.OXIMETER.toString());
		}
		if (reportThermometerButton.isSelected()) {
			measureTypes.add(MeasurementType.TEMPERATURE.toString());
		}
		if (reportWeighingScaleButton.isSelected()) {
			measureTypes.add(MeasurementType.SCALE.toString());
		}
		
		if (measureTypes.size() == 0) {
			
			((MainActivity) getActivity()).showError(getString(R.string.report_error_missing_measure_type));
			
			return false;
		}
		
		
		// Created once per fragment instance and reused; later calls only replace its measure
		// types.
		if (null == request) {
			AuthenticatedUser user = AuthenticatedUser.getInstance();
			request = new ReportPrepareProfileReportRequest(
					user.getUserId(),
					user.getUserToken(),
					user.getDefaultProfileId());
		}
		
		request.setMeasureTypes(measureTypes);
		
		return true;
	}
	
	/**
	 * Token and profile are copied again on each run because they may have changed since the
	 * request was first created in validateInputs.
	 */
	private void executePrepareProfileReportTask(boolean sendViaEmail) {
		
		AuthenticatedUser user = AuthenticatedUser.getInstance();
		
		request.setToken(user.getUserToken());
		request.setProfileId(user.getDefaultProfileId());
		
		// The server gets plain day strings in year-month-day form, so only the calendar date of
		// each bound is sent.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		request.setStartDate(dateFormatter.format(reportStartDate.getTime()));
		request.setEndDate(dateFormatter.format(reportEndDate.getTime()));
		
		// Lower-case language joined to upper-case country by an underscore; for example, language
		// EN and country hk give en_HK.
		String userLocale = String.format("%s_%s",
				AppSetting.getInstance().getPreferredLocaleLanguage().toLowerCase(Locale.US),
				AppSetting.getInstance().getPreferredLocaleCountry().toUpperCase(Locale.US));
		request.setLocale(userLocale);

		// Unit preferences for glucose, tape length, temperature and weight are read from the user
		// at the moment the task starts.
		request.getPreferredUnits().setBloodSubstanceConcentrationUnit(user
				.getPreferredMetricUnit(MeasurementType.GLUCOSE).toString());
		request.getPreferredUnits().setLengthUnit(user
				.getPreferredMetricUnit(MeasurementType.MEASURE_TAPE).toString());
		request.getPreferredUnits().setTemperatureUnit(user
				.getPreferredMetricUnit(MeasurementType.TEMPERATURE).toString());
		request.getPreferredUnits().setWeightUnit(user
				.getPreferredMetricUnit(MeasurementType.WEIGHT).toString());
		
		// A new task is started for each tap; AsyncTask instances run only once.
		new PrepareProfileReportTask(sendViaEmail).execute(request);
		
	}
	
	/**
	 * Runs the API call and the download off the main thread. reportLocalPath is written in
	 * doInBackground and read in onPostExecute.
	 */
	private class PrepareProfileReportTask extends AsyncTask<ReportPrepareProfileReportRequest, Void, ReportPrepareProfileReportResponse> {

		private boolean sendViaEmail;
		private String reportLocalPath = null;

		public PrepareProfileReportTask(boolean sendViaEmail) {
			this.sendViaEmail = sendViaEmail;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			showProgressDialog(getString(R.string.report_progress_generating));

		}

		@Override
		protected ReportPrepareProfileReportResponse doInBackground(ReportPrepareProfileReportRequest... params) {

			// Only the first request passed to execute is used.
			ReportPrepareProfileReportRequest request = params[0];
			ReportPrepareProfileReportResponse response = ApiHelper.getInstance().reportPrepareProfileReport(request);

			if (response != null
					&& !response.hasError()
					&& !TextUtils.isEmpty(response.getReportUrl())) {

				// The file name comes from the report URL. An empty name skips the download and
				// leaves the local path null.
				String reportFileName = HousekeepingUtils.extractFilenameFromUrl(response.getReportUrl());

				if (!TextUtils.isEmpty(reportFileName)) {

					String reportDirectoryPath = HousekeepingUtils.getDirectoryPathForReport();

					// The path is built by plain concatenation, so it relies on the report
					// directory path ending with a separator.
					reportLocalPath = reportDirectoryPath + reportFileName;

					// Download the report only if it is not cached locally yet
					if (!new File(reportLocalPath).exists()) {

						// The path returned by the download replaces the built one; an empty
						// result stops onPostExecute before any viewer or email app is opened.
						reportLocalPath = NetworkUtil.downloadFile(
								response.getReportUrl(),
								reportFileName,
								reportDirectoryPath);
					}
				}
			}

			// The response is returned even when nothing was downloaded, so onPostExecute can
			// still report a server error.
			return response;
		}

		@Override
		protected void onPostExecute(ReportPrepareProfileReportResponse response) {
			// Dismissed first, so the dialog goes away on every outcome, including the early
			// returns below.
			hideProgressDialog();

			// A fragment detached while the report was prepared (e.g. the screen was rotated) has no
			// screen to show it on, and the next tap prepares it again. Error messages are shown
			// by validate. An empty local path means the download produced nothing, and that case
			// exits without a message.
			if (!isAdded()) {

				return;

			} else if (!validate(response)) {

				return;

			} else if (TextUtils.isEmpty(reportLocalPath)) {

				return;
			}

			if (sendViaEmail) {

				// The email is addressed to the signed-in user's own address, with the report as
				// its attachment.
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				// The intent does not have a URI, so declare the "text/plain" MIME type
				emailIntent.setType("text/plain");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {
						// Receiver email address
						AuthenticatedUser.getInstance().getUserEmail() });
				// Email subject
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report_profile_report_email_subject));
				// Email body
				emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.report_profile_report_email_body));
				// Email attachement
				emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
						getActivity(), AppUtil.FILE_PROVIDER_AUTHORITY, new File(reportLocalPath)));
				// Lets the chosen email app read the content URI from the file provider without
				// storage permission of its own.
				emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(Intent.createChooser(
						emailIntent, //The intent onto which the chooser is based on
						getString(R.string.email_client_chooser_dialog_title) //The title of the chooser
				));

			} else {

				((MainActivity) getActivity()).viewPDF(reportLocalPath);
			}
		}

		/**
		 * A null response shows the no-network message. An error response goes first to
		 * preprocessError, and only when that returns false is a message shown. Returns true only
		 * for a non-null response without error.
		 */
		private boolean validate(BaseResponse response) {

			if (response == null) {

				((MainActivity) getActivity()).showError(
						getString(R.string.error_no_network_connection));

			} else if (response.hasError()) {

				if (!ApiHelper.getInstance().preprocessError(response)) {

					int errorMessage = ApiHelper.getInstance().translateErrorMessage(response.getErrorCode());
					// A positive value is used as a string resource id; otherwise the server's
					// reason text is shown as it stands.
					if (errorMessage > 0) {
						((MainActivity) getActivity()).showError(getString(errorMessage));
					} else {
						((MainActivity) getActivity()).showError(response.getReason());
					}
				}

			} else {

				return true;
			}

			return false;
		}

	}
	
	/**
	 * Creates the dialog lazily and reuses it; if it is already showing, only the message changes.
	 */
	private void showProgressDialog(String message) {
		
		if (null == progressDialog) {

			progressDialog = new ThemedProgressDialog(getActivity());
			progressDialog.setCancelable(false);
		}
		
		progressDialog.setMessage(message);
		
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}
	
	/**
	 * Clearing the field makes the next showProgressDialog build a fresh dialog on the current
	 * activity, and makes repeated calls harmless.
	 */
	private void hideProgressDialog() {
		if (null != progressDialog) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	
}
