/*
 * Edits one stored user profile. The screen loads the profile from the launch extras or from saved
 * state, then lets the user change the names, gender, birthday, height, coded lifestyle and health
 * answers, and the avatar photo. Pickers write straight into the held UserProfile model and call
 * refreshView to redraw the row labels; the name fields are copied into the model only by
 * commitLocalUserProfile at save time. Height is held as centimetres on the model and as inches in
 * a field, and the display unit follows the last accepted pick. An offline save stores the profile
 * locally as unsynchronized; otherwise SaveProfileTask sends it to the API, and on success it is
 * stored as synchronized.
 */
package hk.com.cynerex.android.projects.andesfit.activity.profile;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.BaseSessionRequiredInnerActivity;
import hk.com.cynerex.android.projects.andesfit.api.ApiHelper;
import hk.com.cynerex.android.projects.andesfit.api.request.UserProfileSaveRequest;
import hk.com.cynerex.android.projects.andesfit.api.response.BaseResponse;
import hk.com.cynerex.android.projects.andesfit.db.dao.UserProfileDao;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;
import hk.com.cynerex.android.projects.andesfit.metric.AbstractMetricFormatter;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.metric.standard.LengthStandard;
import hk.com.cynerex.android.projects.andesfit.metric.unit.LengthFormatterInCM;
import hk.com.cynerex.android.projects.andesfit.metric.unit.LengthFormatterInInchShort;
import hk.com.cynerex.android.projects.andesfit.service.UserProfileLoaderService;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.ui.ActionBarHelper.VisibleActionBarIcon;
import hk.com.cynerex.android.projects.andesfit.ui.ViewHelper;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.NumberPickerDialog;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.NumberPickerDialog.NumberPickerDialogListener;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.OptionPickerDialog;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.OptionWheelDialog;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.OptionWheelDialog.OptionWheelDialogListener;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedAlertDialog;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedDatePickerDialog;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedProgressDialog;
import hk.com.cynerex.android.projects.andesfit.util.AppUtil;
import hk.com.cynerex.android.projects.andesfit.util.FormattingUtil;
import hk.com.cynerex.android.projects.andesfit.util.NetworkUtil;
import hk.com.cynerex.android.projects.andesfit.view.ThemedToggleButton;
import hk.com.cynerex.android.projects.andesfit.view.ThemedToggleButton.ToggleButtonListener;
import hk.com.cynerex.android.projects.andesfit.view.row.SimpleSettingRow;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditUserProfileActivity extends BaseSessionRequiredInnerActivity {
	private static final String TAG = EditUserProfileActivity.class.getSimpleName();

	/**
	 * Bundle keys are kept without the package prefix, and every read and write prepends
	 * MainApplication.getAppPackageName(). Because TAG is the simple class name, a key ends in,
	 * for example, ".EditUserProfileActivity.targetUserProfileId".
	 */
	private static final String KEY_TARGET_USER_PROFILE_ID = "." + TAG + ".targetUserProfileId";
	private static final String KEY_TARGET_USER_PROFILE = "." + TAG + ".targetUserProfile";
	/**
	 * These request codes let onActivityResult and onRequestPermissionsResult tell the camera,
	 * gallery and permission replies apart, so each must stay distinct.
	 */
	private static final int REQUEST_CODE_TAKE_PHOTO_FROM_CAMERA = 1;
	private static final int REQUEST_CODE_PICK_PHOTO = 2;
	private static final int REQUEST_CODE_GRANT_PERMISSION = 3;
	private static final String KEY_CAMERA_PHOTO_URI = "." + TAG + ".cameraPhotoUri";

	// UI Reference Variables
	private ViewGroup editAvatorLayout;
	private ImageView avatorImageView;
	private EditText firstNameEditText, lastNameEditText;
	private ThemedToggleButton genderToggleButton;
	private SimpleSettingRow birthdaySettingRow, ethnicitySettingRow, heightSettingRow, 
							workActivityLevelSettingRow, leisureActivityLevelSettingRow, eatingHabitSettingRow, smokingHabitSettingRow, 
							personalDiabetesSettingRow, familyDiabetesSettingRow, 
							heartDiseaseSettingRow, highBloodPressureSettingRow, 
							majorIllnessTreatmentSettingRow;
	private Button saveButton;

	private DatePickerDialog birthdayPickerDialog;
	private OptionWheelDialog ethnicityOptionWheelDialog; 
	private OptionWheelDialog workActivityLevelOptionWheelDialog, leisureLevelAtWorkOptionWheelDialog, 
								eatingHabitOptionWheelDialog, smokingHabitOptionWheelDialog, 
								personalDiabetesOptionWheelDialog, familyDiabetesOptionWheelDialog, heartDiseaseOptionWheelDialog,
								highBloodPressureOptionWheelDialog, majorIllnessTreatmentOptionWheelDialog;

	// State Variables
	private Uri cameraPhotoUri;
	/**
	 * Holds the photo chosen in this session, already scaled in onActivityResult. While it is null
	 * the avatar is drawn from the model, and it reaches the model, as Base64, only when the
	 * profile is committed.
	 */
	private Bitmap newProfilePicBitmap;
	private ThemedAlertDialog errorDialog;
	private ProgressDialog progressDialog;

	private NumberPickerDialog heightDialog;
	/**
	 * Decides both the unit the height picker opens in and the format of the height row. It starts
	 * as centimetres and is replaced by the stored preference in onCreate and by each accepted
	 * pick.
	 */
	private MeasurementUnit preferredHeightUnit = MeasurementUnit.CM;
	private AbstractMetricFormatter heightFormatterInCM = new LengthFormatterInCM(), 
			heightFormatterInInch = new LengthFormatterInInchShort();
	/**
	 * Keeps an inch value beside the model's centimetre height, so an inch entry is shown exactly
	 * as picked instead of being converted back from centimetres. Both values must be updated
	 * together whenever the height changes.
	 */
	private float bodyHeightInInch;

	// Model Reference Variables
	private UserProfile userProfile = null;

	/**
	 * Builds the launch extras for this screen. Only the profile id goes in; initFromBundle later
	 * loads the profile from UserProfileDao when that id is above zero.
	 */
	public static Bundle makeRequest(int userProfileId) {
		final String packageName = MainApplication.getAppPackageName();

		Bundle bundle = new Bundle();
		bundle.putInt(packageName + KEY_TARGET_USER_PROFILE_ID, userProfileId);

		return bundle;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setTitle(R.string.profile_management_edit_module_title);
		super.getActionBarHelper().setActionIcon(VisibleActionBarIcon.BACK_ICON);

		// A fresh launch reads the intent extras, which hold the profile id. A recreated screen
		// reads its saved state instead, where the whole parcelled profile carries the edits made
		// before recreation.
		initFromBundle((savedInstanceState == null) ? getIntent().getExtras() : savedInstanceState);

		// This covers an id of zero or below, an id with no stored row, and missing extras. The
		// screen closes before any view is built, because every listener and every refresh reads
		// userProfile.
		if (userProfile == null) {
			Toast.makeText(this, "Profile not found", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		initUIElement();

		try {
			if (userProfile.getUserProfilePreference() != null) {
				// The stored preferred length unit id is used as an index into
				// MeasurementUnit.values(). An id outside that range, a negative one included,
				// throws and is only logged, which leaves the centimetre default in place.
				preferredHeightUnit = MeasurementUnit.values()[userProfile.getUserProfilePreference().getPreferredLengthUnitId()];
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		heightFormatterInCM.setMeasureValueRelativeSize(1f);
		heightFormatterInInch.setMeasureValueRelativeSize(1f);

		// Seeds the inch copy from the model, so the inch display and the picker start in step
		// with the stored centimetres.
		bodyHeightInInch = LengthStandard.cmToInch((float) userProfile.getHeightInCm());

		// The names are filled once: refreshView runs after every picker change and would reset
		// names typed but not yet saved; they are copied into the model on save.
		firstNameEditText.setText(userProfile.getFirstName());
		lastNameEditText.setText(userProfile.getLastName());

		// The avatar is drawn first, then the rest. refreshView reads row labels from the wheel
		// dialogs, so initUIElement must have created them before it runs.
		refreshAvatorView();
		refreshView();
	}

	/**
	 * Fills userProfile and cameraPhotoUri from a bundle. A parcelled profile wins over an id, and
	 * the DAO is queried only when no profile was parcelled and the id is positive. A null bundle
	 * leaves the profile null, which onCreate treats as not found.
	 */
	private void initFromBundle(Bundle bundle) {
		int userProfileId = 0;

		if (bundle != null) {
			final String packageName = MainApplication.getAppPackageName();

			if (bundle.containsKey(packageName + KEY_TARGET_USER_PROFILE)) {
				userProfile = bundle.getParcelable(packageName + KEY_TARGET_USER_PROFILE);
			}
			if (bundle.containsKey(packageName + KEY_TARGET_USER_PROFILE_ID)) {
				userProfileId = bundle.getInt(packageName + KEY_TARGET_USER_PROFILE_ID);
			}
			if (bundle.containsKey(packageName + KEY_CAMERA_PHOTO_URI)) {
				// Restores the camera output location that was saved before the camera app opened,
				// so a result delivered to a recreated screen can still be read.
				cameraPhotoUri = Uri.parse(bundle.getString(packageName + KEY_CAMERA_PHOTO_URI));
			}
		}

		if (userProfile != null) {
			userProfileId = userProfile.getId();
		} else {
			if (userProfileId > 0) {
				userProfile = UserProfileDao.getInstance().getById(userProfileId);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		final String packageName = MainApplication.getAppPackageName();

		// The whole model is saved, not just its id, so picker choices that have not been sent yet
		// survive recreation.
		savedInstanceState.putParcelable(packageName + KEY_TARGET_USER_PROFILE, userProfile);

		if (cameraPhotoUri != null) {
			savedInstanceState.putString(packageName + KEY_CAMERA_PHOTO_URI, cameraPhotoUri.toString());
		}

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate on recreation and reads the same keys again. The listeners read the
		// userProfile field at each event, so they use whichever instance this call leaves in
		// place.
		initFromBundle(savedInstanceState);
	}

	/**
	 * Inflates the layout, looks up every view and wires each row to its picker dialog. The wheel
	 * dialogs are created here at once, while the birthday dialog waits for its first click.
	 * refreshView depends on the wheel dialogs existing, so this method must run before it.
	 */
	private void initUIElement() {
		setContentView(R.layout.activity_edit_user_profile);

		editAvatorLayout = findViewById(R.id.editAvatorLayout);
		avatorImageView = findViewById(R.id.avatorImageView);
		firstNameEditText = findViewById(R.id.firstNameEditText);
		lastNameEditText = findViewById(R.id.lastNameEditText);
		genderToggleButton = findViewById(R.id.genderToggleButton);
		birthdaySettingRow = findViewById(R.id.birthdaySettingRow);
		ethnicitySettingRow = findViewById(R.id.ethnicitySettingRow);
		heightSettingRow = findViewById(R.id.heightSettingRow);
		workActivityLevelSettingRow = findViewById(R.id.workActivityLevelSettingRow);
		leisureActivityLevelSettingRow = findViewById(R.id.leisureActivityLevelSettingRow);
		eatingHabitSettingRow = findViewById(R.id.eatingHabitSettingRow);
		smokingHabitSettingRow = findViewById(R.id.smokeHabitSettingRow);
		personalDiabetesSettingRow = findViewById(R.id.personalDiabetesSettingRow);
		familyDiabetesSettingRow = findViewById(R.id.familyDiabetesSettingRow);
		heartDiseaseSettingRow = findViewById(R.id.heartDiseaseSettingRow);
		highBloodPressureSettingRow = findViewById(R.id.highBloodPressureSettingRow);
		majorIllnessTreatmentSettingRow = findViewById(R.id.majorIllnessTreatmentSettingRow);
		saveButton = findViewById(R.id.saveButton);

		editAvatorLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] permissions =
						new String[]{
								Manifest.permission.WRITE_EXTERNAL_STORAGE,
								Manifest.permission.CAMERA,
						};
				int permissionWriteExternalStorage = ActivityCompat.checkSelfPermission(EditUserProfileActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
				int permissionCamera = ActivityCompat.checkSelfPermission(EditUserProfileActivity.this, Manifest.permission.CAMERA);

				// If either permission is missing, both are requested together and the prompt
				// waits for onRequestPermissionsResult. The prompt opens directly only when both
				// are already granted.
				if (permissionWriteExternalStorage != PackageManager.PERMISSION_GRANTED ||
						permissionCamera != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(
							EditUserProfileActivity.this, permissions, REQUEST_CODE_GRANT_PERMISSION);
					return;
				}
				promptForNewPhoto();
			}

		});

		lastNameEditText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// Only the Done action is consumed, and it hides the keyboard. Any other action
				// returns false, so the default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					AppUtil.hideSoftKeyboard(EditUserProfileActivity.this);
					return true;
				}
				return false;
			}
		});

		// Toggle index 0 is stored as male and any other index as female; refreshView maps back
		// through isMale().
		genderToggleButton.setToggleButtonListener(new ToggleButtonListener() {
			@Override
			public void onButtonClicked(int buttonId) {
				// gender 1: male, 2: female
				if (buttonId == 0) {
					userProfile.setGender(1);
				} else {
					userProfile.setGender(2);
				}
				// The avatar is redrawn at once because ViewHelper.fillLargeProfilePic draws from
				// the profile whenever no new photo has been chosen.
				refreshAvatorView();
			}
		});

		birthdaySettingRow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtil.hideSoftKeyboard(EditUserProfileActivity.this);

				// The dialog is built once, on the first click, and then reused. Later clicks do
				// not re-read the birthday from the model.
				if (birthdayPickerDialog == null) {
					createDatePickerDialog();
				}
				birthdayPickerDialog.show();
			}
		});

		ethnicityOptionWheelDialog = new OptionWheelDialog(this);
		ethnicityOptionWheelDialog.setOptionList(Arrays.asList(getResources().getStringArray(R.array.profile_option_list_ethnicity)));
		ethnicityOptionWheelDialog.setOptionWheelDialogListener(new OptionWheelDialogListener() {
			@Override
			public void onOptionSelected(int selectedIndex) {
				// For example, picking the third ethnicity entry gives index 2 and stores code 3.
				// The row click below reverses this, so a stored 3 preselects index 2. All the
				// other wheels use the same mapping.
				userProfile.setEthnicity(selectedIndex + 1); // 1 index
				refreshView();
			}
		});
		ethnicitySettingRow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtil.hideSoftKeyboard(EditUserProfileActivity.this);
				ethnicityOptionWheelDialog.setSelectedIndex(userProfile.getEthnicity() - 1); // 1 index
				ethnicityOptionWheelDialog.show();
			}
		});

		heightDialog = new NumberPickerDialog(this);
		// Heights are picked with two decimals. The 20 cm lower limit is enforced in
		// validateHeight, not in the picker.
		heightDialog.setDecimalPlaceCount(2);
		heightDialog.setRange(299.99f, 0f);

		// Gives the picker one formatter per unit, so the user can switch between centimetres and
		// inches inside the dialog. The unit returned with the value decides how it is stored.
		Map<MeasurementUnit, AbstractMetricFormatter> metricFormatterMap = new HashMap<MeasurementUnit, AbstractMetricFormatter>();
		metricFormatterMap.put(MeasurementUnit.CM, new LengthFormatterInCM());
		metricFormatterMap.put(MeasurementUnit.INCH, new LengthFormatterInInchShort());
		heightDialog.setUnitOption(metricFormatterMap);
		heightDialog.setNumberPickerDialogListener(new NumberPickerDialogListener() {
			@Override
			public void onNumberPicked(float value, MeasurementUnit unit) {
				// The picked value is checked in the unit just picked; the unit field is only
				// updated after the check passes.
				if (validateHeight(value, unit)) {
					// An inch pick stores the raw inches and converts them to centimetres for the
					// model; a centimetre pick does the reverse. Any unit other than INCH is
					// treated as centimetres.
					switch (unit) {
					case INCH:
						preferredHeightUnit = MeasurementUnit.INCH;
						bodyHeightInInch = value;
						userProfile.setHeightInCm(LengthStandard.inchToCm(bodyHeightInInch));
						break;
					case CM:
					default:
						preferredHeightUnit = MeasurementUnit.CM;
						userProfile.setHeightInCm(value);
						bodyHeightInInch = LengthStandard.cmToInch((float) userProfile.getHeightInCm());
						break;
					}

					refreshView();
				}
			}
		});

		heightSettingRow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtil.hideSoftKeyboard(EditUserProfileActivity.this);

				// The picker opens in the last used unit with the matching stored value, so an
				// inch user sees bodyHeightInInch rather than a converted centimetre figure.
				heightDialog.setUnit(preferredHeightUnit);

				switch (preferredHeightUnit) {
				case INCH:
					heightDialog.setInitialValue(bodyHeightInInch);
					break;
				case CM:
				default:
					heightDialog.setInitialValue((float) userProfile.getHeightInCm());
					break;
				}

				heightDialog.show();
			}
		});

		workActivityLevelOptionWheelDialog = new OptionWheelDialog(this);
		workActivityLevelOptionWheelDialog.setOptionList(Arrays.asList(getResources().getStringArray(R.array.profile_option_list_work_activity_level)));
		workActivityLevelOptionWheelDialog.setOptionWheelDialogListener(new OptionWheelDialogListener() {
			@Override
			public void onOptionSelected(int selectedIndex) {
				userProfile.setWorkActivityLevel(selectedIndex + 1); // 1 index
				refreshView();
			}
		});
		workActivityLevelSettingRow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtil.hideSoftKeyboard(EditUserProfileActivity.this);
				workActivityLevelOptionWheelDialog.setSelectedIndex(userProfile.getWorkActivityLevel() - 1); // 1 index
				workActivityLevelOptionWheelDialog.show();
			}
		});

		leisureLevelAtWorkOptionWheelDialog = new OptionWheelDialog(this);
		leisureLevelAtWorkOptionWheelDialog.setOptionList(Arrays.asList(getResources().getStringArray(R.array.profile_option_list_leisure_activity_level)));
		leisureLevelAtWorkOptionWheelDialog.setOptionWheelDialogListener(new OptionWheelDialogListener() {
			@Override
			public void onOptionSelected(int selectedIndex) {
				userProfile.setLeisureActivityLevel(selectedIndex + 1); // 1 index
				refreshView();
			}
		});
		leisureActivityLevelSettingRow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtil.hideSoftKeyboard(EditUserProfileActivity.this);
				leisureLevelAtWorkOptionWheelDialog.setSelectedIndex(userProfile.getLeisureActivityLevel() - 1); // 1 index
				leisureLevelAtWorkOptionWheelDialog.show();
			}
		});

		eatingHabitOptionWheelDialog = new OptionWheelDialog(this);
		eatingHabitOptionWheelDialog.setOptionList(Arrays.asList(getResources().getStringArray(R.array.profile_option_list_eating_habit)));
		eatingHabitOptionWheelDialog.setOptionWheelDialogListener(new OptionWheelDialogListener() {
			@Override
			public void onOptionSelected(int selectedIndex) {
				userProfile.setEatingHabits(selectedIndex + 1); // 1 index
				refreshView();
			}
		});
		eatingHabitSettingRow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtil.hideSoftKeyboard(EditUserProfileActivity.this);
				eatingHabitOptionWheelDialog.setSelectedIndex(userProfile.getEatingHabits() - 1); // 1 index
				eatingHabitOptionWheelDialog.show();
			}
		});

		// Smoking has its own labels, ordered No then Yes, so index 0 is stored as 1 and index 1
		// as 2.
		List<String> binaryOptionList = new ArrayList<String>();
		binaryOptionList.add(getString(R.string.profile_option_list_smoking_habit_option_no));
		binaryOptionList.add(getString(R.string.profile_option_list_smoking_habit_option_yes));
		smokingHabitOptionWheelDialog = new OptionWheelDialog(this);
		smokingHabitOptionWheelDialog.setOptionList(binaryOptionList);
		smokingHabitOptionWheelDialog.setOptionWheelDialogListener(new OptionWheelDialogListener() {
			@Override
			public void onOptionSelected(int selectedIndex) {
				userProfile.setSmoking(selectedIndex + 1); // 1 index
				refreshView();
			}
		});
		smokingHabitSettingRow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtil.hideSoftKeyboard(EditUserProfileActivity.this);
				smokingHabitOptionWheelDialog.setSelectedIndex(userProfile.getSmoking() - 1); // 1 index
				smokingHabitOptionWheelDialog.show();
			}
		});

		// A new list is built rather than changing the one handed to the smoking dialog. These
		// generic No and Yes labels are then shared by the five health question dialogs below, all
		// using the same codes: 1 for No and 2 for Yes.
		binaryOptionList = new ArrayList<String>();
		binaryOptionList.add(getString(R.string.profile_boolean_option_no));
		binaryOptionList.add(getString(R.string.profile_boolean_option_yes));
		personalDiabetesOptionWheelDialog = new OptionWheelDialog(this);
		personalDiabetesOptionWheelDialog.setOptionList(binaryOptionList);
		personalDiabetesOptionWheelDialog.setOptionWheelDialogListener(new OptionWheelDialogListener() {
			@Override
			public void onOptionSelected(int selectedIndex) {
				userProfile.setPersonalDiabetes(selectedIndex + 1); // 1 index
				refreshView();
			}
		});
		personalDiabetesSettingRow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtil.hideSoftKeyboard(EditUserProfileActivity.this);
				personalDiabetesOptionWheelDialog.setSelectedIndex(userProfile.getPersonalDiabetes() - 1); // 1 index
				personalDiabetesOptionWheelDialog.show();
			}
		});

		familyDiabetesOptionWheelDialog = new OptionWheelDialog(this);
		familyDiabetesOptionWheelDialog.setOptionList(binaryOptionList);
		familyDiabetesOptionWheelDialog.setOptionWheelDialogListener(new OptionWheelDialogListener() {
			@Override
			public void onOptionSelected(int selectedIndex) {
				userProfile.setFamilyDiabetes(selectedIndex + 1); // 1 index
				refreshView();
			}
		});
		familyDiabetesSettingRow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtil.hideSoftKeyboard(EditUserProfileActivity.this);
				familyDiabetesOptionWheelDialog.setSelectedIndex(userProfile.getFamilyDiabetes() - 1); // 1 index
				familyDiabetesOptionWheelDialog.show();
			}
		});

		heartDiseaseOptionWheelDialog = new OptionWheelDialog(this);
		heartDiseaseOptionWheelDialog.setOptionList(binaryOptionList);
		heartDiseaseOptionWheelDialog.setOptionWheelDialogListener(new OptionWheelDialogListener() {
			@Override
			public void onOptionSelected(int selectedIndex) {
				userProfile.setHeartDisease(selectedIndex + 1); // 1 index
				refreshView();
			}
		});
		heartDiseaseSettingRow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtil.hideSoftKeyboard(EditUserProfileActivity.this);
				heartDiseaseOptionWheelDialog.setSelectedIndex(userProfile.getHeartDisease() - 1); // 1 index
				heartDiseaseOptionWheelDialog.show();
			}
		});

		highBloodPressureOptionWheelDialog = new OptionWheelDialog(this);
		highBloodPressureOptionWheelDialog.setOptionList(binaryOptionList);
		highBloodPressureOptionWheelDialog.setOptionWheelDialogListener(new OptionWheelDialogListener() {
			@Override
			public void onOptionSelected(int selectedIndex) {
				userProfile.setHighBloodPressure(selectedIndex + 1); // 1 index
				refreshView();
			}
		});
		highBloodPressureSettingRow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtil.hideSoftKeyboard(EditUserProfileActivity.this);
				highBloodPressureOptionWheelDialog.setSelectedIndex(userProfile.getHighBloodPressure() - 1); // 1 index
				highBloodPressureOptionWheelDialog.show();
			}
		});

		majorIllnessTreatmentOptionWheelDialog = new OptionWheelDialog(this);
		majorIllnessTreatmentOptionWheelDialog.setOptionList(binaryOptionList);
		majorIllnessTreatmentOptionWheelDialog.setOptionWheelDialogListener(new OptionWheelDialogListener() {
			@Override
			public void onOptionSelected(int selectedIndex) {
				userProfile.setMajorIllnessTreatment(selectedIndex + 1); // 1 index
				refreshView();
			}
		});
		majorIllnessTreatmentSettingRow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtil.hideSoftKeyboard(EditUserProfileActivity.this);
				majorIllnessTreatmentOptionWheelDialog.setSelectedIndex(userProfile.getMajorIllnessTreatment() - 1); // 1 index
				majorIllnessTreatmentOptionWheelDialog.show();
			}
		});

		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The names and birthday are checked first. In offline mode the profile is
				// committed and saved locally as unsynchronized. Otherwise the asynchronous
				// request runs, and the local save waits for its success.
				if (validateInputs()) {
					if (AuthenticatedUser.getInstance().isOfflineMode()) {
						commitLocalUserProfile();
						finishOnSaveProfileSucceeded(false);
					} else
						executeSaveProfileTask();
				}
			}
		});
	}

	/**
	 * Asks where the new photo comes from. Both choices leave this screen through
	 * startActivityForResult, and the image is handled in onActivityResult under the matching
	 * request code.
	 */
	private void promptForNewPhoto() {
		CharSequence[] items = new CharSequence[]{
				getString(R.string.profile_pic_dialog_option_camera),
				getString(R.string.profile_pic_dialog_option_local_photo)	
			};
		OptionPickerDialog photoSourceOptionPickerDialog = new OptionPickerDialog(this);
		photoSourceOptionPickerDialog.setTitle(R.string.profile_pic_dialog_source);
		photoSourceOptionPickerDialog.setItems(items, new DialogInterface.OnClickListener() {

		    @Override
		    public void onClick(DialogInterface dialog, int item) {
		        switch (item) {
		            case 0: {
		                Intent takePhotoFromCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		                // A null output file means there is nowhere to write the capture, so the
		                // user is told and the camera is not started.
		                File outputFile = AppUtil.getOutputMediaFile(1);
		                if (outputFile == null) {
		                	Context context = getApplicationContext();
		                	
							Toast.makeText(
									context, 
									R.string.profile_picking_error_missing_external_storage, 
									Toast.LENGTH_SHORT)
							.show();
						} else {
							// The content URI is kept in a field and in saved state, because the
							// camera may return no data and onActivityResult then falls back to
							// this location.
							cameraPhotoUri = FileProvider.getUriForFile(
									EditUserProfileActivity.this, AppUtil.FILE_PROVIDER_AUTHORITY, outputFile);
							takePhotoFromCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri);
							
		                	startActivityForResult(takePhotoFromCameraIntent, REQUEST_CODE_TAKE_PHOTO_FROM_CAMERA);
						}
		                break;
		            }
		            case 1: {
		                // Any image type is accepted from the content chooser; its URI comes back
		                // as the result intent's data.
		                Intent pickPhotoFromGalleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
		                pickPhotoFromGalleryIntent.setType("image/*");
		                startActivityForResult(pickPhotoFromGalleryIntent, REQUEST_CODE_PICK_PHOTO);
		                break;
		            }
		            default: {
		                dialog.dismiss();
		                break;
		            }
		        }
		    }
		});
		photoSourceOptionPickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, 
				getString(R.string.button_cancel), 
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id) {}
		});
		photoSourceOptionPickerDialog.show();
	}

	/**
	 * Creates the birthday picker, opened on the stored birthday or on today when none is set, and
	 * capped at the current moment so a future date cannot be chosen.
	 */
	private void createDatePickerDialog() {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		if (userProfile.getDateOfBirth() == null) {
			calendar.setTime(new Date());
		} else {
			calendar.setTime(userProfile.getDateOfBirth());
		}

		birthdayPickerDialog = 
				new ThemedDatePickerDialog(
						this, 
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker pickerView, int year, int monthOfYear, int dayOfMonth) {
								// clear() zeroes every field before the date is set, so the stored
								// birthday falls at local midnight with no leftover time of day or
								// milliseconds.
								Calendar calendar = Calendar.getInstance();
								calendar.clear();
								calendar.set(year, monthOfYear, dayOfMonth);
								userProfile.setDateOfBirth(new Date(calendar.getTimeInMillis()));
								refreshView();
							}
						}, 
						calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)
				);
		// The maximum is the current time, which makes today the latest day that can be selected.
		birthdayPickerDialog.getDatePicker().setMaxDate((new Date()).getTime());
	}

	/**
	 * Converts the picked value to centimetres and rejects anything below 20 cm, showing the limit
	 * in the unit the user picked in. For example, 15 cm fails and reports "20.00" through the
	 * centimetre formatter, while 250 cm passes. An inch value is judged after
	 * LengthStandard.inchToCm.
	 */
	private boolean validateHeight(float heightValue, MeasurementUnit unit) {
		float heightInCM = heightValue;

		switch (unit) {
		case INCH:
			heightInCM = LengthStandard.inchToCm(heightValue);
			break;
		case CM:
		default:
			break;
		}

		// minimum height is 20 cm
		if (heightInCM < 20f) {
			// "%%.%df" formatted with 2 yields the pattern "%.2f", so the limit is written with
			// two decimals before it goes to the unit formatter.
			final String decimalFormat = "%%.%df";
			final String heightDisplayFormat = String.format(decimalFormat, 2);

			switch (unit) {
			case INCH:
				showError(getString(R.string.profile_error_height_too_small, 
						heightFormatterInInch.format(
								String.format(heightDisplayFormat, LengthStandard.cmToInch(20f))
								)
				));
				break;
			case CM:
			default:
				showError(getString(R.string.profile_error_height_too_small, 
						heightFormatterInCM.format(
								String.format(heightDisplayFormat, 20f)
								)
				));
				break;
			}

			return false;
		}

		return true;
	}

	/**
	 * A photo picked in this session takes precedence; otherwise the avatar comes from the profile
	 * through ViewHelper.
	 */
	private void refreshAvatorView() {
		if (newProfilePicBitmap != null) {
			avatorImageView.setImageBitmap(newProfilePicBitmap);
		} else
			ViewHelper.fillLargeProfilePic(userProfile, avatorImageView);
	}

	/**
	 * Redraws every picker-backed row from the model. It runs after each change, so it must not
	 * touch the name fields. Each coded answer is turned back into a label by looking up the code
	 * minus one in the matching wheel dialog.
	 */
	private void refreshView() {
		genderToggleButton.setSelectedIndex((userProfile.isMale()) ? 0 : 1);
		if (userProfile.getDateOfBirth() == null) {
			// A missing birthday clears the row text; validateInputs later reports it as an error.
			birthdaySettingRow.setValueViewText(null);
		} else {
			birthdaySettingRow.setValueViewText(FormattingUtil.getInstance().formatDate(userProfile.getDateOfBirth()));
		}

		ethnicitySettingRow.setValueViewText(ethnicityOptionWheelDialog.getOption(userProfile.getEthnicity() - 1));
		// 1 index

		final String decimalFormat = "%%.%df";
		// Uses the same two-decimal pattern as validateHeight; for example, 170.5 cm becomes
		// "170.50" before the centimetre formatter receives it.
		final String heightDisplayFormat = String.format(decimalFormat, 2);

		// The inch display uses the kept inch value and the centimetre display uses the model,
		// matching how the height listener stores each.
		switch (preferredHeightUnit) {
		case INCH:
			heightSettingRow.setValueViewText(heightFormatterInInch
					.format(String.format(heightDisplayFormat, bodyHeightInInch)));
			break;
		case CM:
		default:
			heightSettingRow.setValueViewText(heightFormatterInCM
					.format(String.format(heightDisplayFormat, userProfile.getHeightInCm())));
			break;
		}
		workActivityLevelSettingRow.setValueViewText(workActivityLevelOptionWheelDialog
				.getOption(userProfile.getWorkActivityLevel() - 1));  // 1 index
		leisureActivityLevelSettingRow.setValueViewText(
				leisureLevelAtWorkOptionWheelDialog.getOption(userProfile.getLeisureActivityLevel() - 1)); // 1 index
		eatingHabitSettingRow.setValueViewText(eatingHabitOptionWheelDialog.getOption(userProfile.getEatingHabits() - 1)); // 1 index
		smokingHabitSettingRow.setValueViewText(smokingHabitOptionWheelDialog.getOption(userProfile.getSmoking() - 1));
				// 1 index
		personalDiabetesSettingRow.setValueViewText(
				personalDiabetesOptionWheelDialog.getOption(userProfile.getPersonalDiabetes() - 1)); // 1 index
		familyDiabetesSettingRow.setValueViewText(familyDiabetesOptionWheelDialog.getOption(userProfile.getFamilyDiabetes() - 1)); // 1 index
		heartDiseaseSettingRow.setValueViewText(heartDiseaseOptionWheelDialog.getOption(userProfile.getHeartDisease() - 1)); // 1 index
		highBloodPressureSettingRow.setValueViewText(
				highBloodPressureOptionWheelDialog.getOption(userProfile.getHighBloodPressure() - 1)); // 1 index
		majorIllnessTreatmentSettingRow.setValueViewText(
				majorIllnessTreatmentOptionWheelDialog.getOption(userProfile.getMajorIllnessTreatment() - 1)); // 1 index
	}

	/**
	 * Only two fields are required: a first name that is not empty, and a birthday. The last name
	 * and all the coded answers pass unchecked. The first failure shows its error and stops the
	 * check.
	 */
	private boolean validateInputs() {
		if (TextUtils.isEmpty(firstNameEditText.getText().toString())) {
			showError(getString(R.string.profile_error_missing_first_name));

			return false;
		}

		if (userProfile.getDateOfBirth() == null) {
			showError(getString(R.string.profile_error_missing_birthday));

			return false;
		}

		return true;
	}

	/**
	 * Copies the typed names into the model and, only when a new photo was chosen, its Base64
	 * form; without one, the model's existing picture data is left as it is. Both save paths call
	 * this before anything is stored or sent.
	 */
	private void commitLocalUserProfile() {
		userProfile.setFirstName(firstNameEditText.getText().toString());
		userProfile.setLastName(lastNameEditText.getText().toString());
		if (newProfilePicBitmap != null) {
			userProfile.setProfilePicEncoded(AppUtil.base64encodeBitmap(newProfilePicBitmap));
		}
	}

	/**
	 * The request carries the current user's token and the model as committed just above. The task
	 * then runs the API call off the main thread.
	 */
	private void executeSaveProfileTask() {
		commitLocalUserProfile();

		AuthenticatedUser currentUser = AuthenticatedUser.getInstance();
		UserProfileSaveRequest userProfileSaveRequest = new UserProfileSaveRequest(currentUser.getUserToken(), userProfile);
		SaveProfileTask saveProfileTask = new SaveProfileTask();
		saveProfileTask.execute(userProfileSaveRequest);
	}

	/**
	 * This is the last step of both save paths. committedOnServer is false for an offline save and
	 * true after an accepted API response, and it becomes the profile's synchronized flag before
	 * the local DAO save.
	 */
	private void finishOnSaveProfileSucceeded(boolean committedOnServer) {
		// A reload of this one profile is requested from UserProfileLoaderService only when the
		// app is online and a connection is live. An offline save relies on the local copy alone.
		if (!AuthenticatedUser.getInstance().isOfflineMode() && NetworkUtil.isNetworkConnected(this)) {
			startService(UserProfileLoaderService.makeIntentToRetrieveOneUserProfile(
					this, AuthenticatedUser.getInstance().getUserId(), userProfile.getId())
			);
		}
		userProfile.setSynchronized(committedOnServer);
		UserProfileDao.getInstance().save(userProfile);

		// A screen destroyed while saving (e.g. rotated) has no window left for the dialog.
		if (isDestroyed()) {
			return;
		}

		// A still-visible error dialog is closed so that only the success message shows.
		if (errorDialog != null && errorDialog.isShowing()) {
			errorDialog.dismiss();
		}

		// The success dialog closes the screen: any dismissal sets RESULT_OK and finishes. The
		// caller therefore sees the result only after the message goes away.
		ThemedAlertDialog dialog = new ThemedAlertDialog(this);
		dialog.setTitle(null);
		dialog.setMessage(getString(R.string.profile_saved));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, 
				getString(R.string.button_ok), 
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id) {}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				setResult(RESULT_OK);
				finish();
			}
		});
		dialog.show();
	}

	/**
	 * Creates the progress dialog on first use as non-cancelable, so the back key cannot hide it
	 * while a request is running. Repeat calls only update the message.
	 */
	private void showProgressDialog(final String message) {
		if (progressDialog == null) {
			progressDialog = new ThemedProgressDialog(this);
			progressDialog.setCancelable(false);
		}
		progressDialog.setMessage(message);
		if (!progressDialog.isShowing())
			progressDialog.show();
	}

	/**
	 * Dismisses the dialog and drops it, so the next showProgressDialog builds a new one; it does
	 * nothing when no dialog exists.
	 */
	private void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	protected void onDestroy() {
		// Closes a progress dialog that is still showing when the screen goes away, since the
		// dialog is tied to this activity's window.
		hideProgressDialog();
		super.onDestroy();
	}

	private void showError(final String message) {
		showError(message, super.getActionBarTitle());
	}

	/**
	 * Reuses one error dialog: an open one is closed, then shown again with the new message and
	 * title. A destroyed screen shows nothing, which covers task results that arrive after the
	 * activity has gone.
	 */
	private void showError(final String message, final String title) {
		if (isDestroyed()) {
			return;
		}
		if (errorDialog == null) {
			errorDialog = new ThemedAlertDialog(this);
			errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, 
					getString(R.string.button_ok), 
					new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int id) {}
			});
		} else if (errorDialog.isShowing())
			errorDialog.dismiss();

		errorDialog.setMessage(message);
		errorDialog.setTitle(title);
		errorDialog.show();
	}

	/**
	 * Sends the save request. onPreExecute and onPostExecute run on the main thread around the
	 * blocking API call in doInBackground. Only an accepted response leads to
	 * finishOnSaveProfileSucceeded(true); any failure leaves the screen open with an error and
	 * nothing written to the DAO.
	 */
	private class SaveProfileTask extends AsyncTask<UserProfileSaveRequest, Void, BaseResponse> {

		@Override
		protected void onPreExecute() {
			showProgressDialog(getString(R.string.progress_saving));
		}

		@Override
		protected BaseResponse doInBackground(UserProfileSaveRequest... params) {
			// Only the first request is used, and executeSaveProfileTask passes exactly one.
			return ApiHelper.getInstance().userProfileSave(params[0]);
		}

		@Override
		protected void onPostExecute(BaseResponse response) {
			hideProgressDialog();

			if (validate(response)) {
				finishOnSaveProfileSucceeded(true);
			}
		}

		/**
		 * Returns true only for a non-null response that has no error. A null response is reported
		 * as a missing network connection.
		 */
		private boolean validate(BaseResponse response) {
			if (response == null) {
				showError(getString(R.string.error_no_network_connection));
				return false;
			}
			if (response.hasError()) {
				// When preprocessError returns true, no message is shown here, so the error counts
				// as already handled.
				if (ApiHelper.getInstance().preprocessError(response)) {
					return false;
				}

				// "custom-mapped"/ pass-through API error
				int resourceId = ApiHelper.getInstance().translateErrorMessage(response.getErrorCode());
				// A positive resource id from translateErrorMessage selects a local message;
				// otherwise the server's own reason text is shown.
				if (resourceId > 0) {
					showError(getString(resourceId));
				} else {
					showError(response.getReason());
				}
				return false;
			}

			return true;
		}
	}

	@Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Only the photo permission request is handled; any other code falls through with no
        // action. A denial simply leaves the prompt closed.
        switch (requestCode) {
            case REQUEST_CODE_GRANT_PERMISSION:
                // Both grant results are checked before the photo prompt is shown.
                if (grantResults.length > 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    promptForNewPhoto();
                }
                break;
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Only successful camera and gallery results are handled. Cancelled or other requests are
		// ignored and keep the current avatar.
		if ((requestCode == REQUEST_CODE_TAKE_PHOTO_FROM_CAMERA
				|| requestCode == REQUEST_CODE_PICK_PHOTO
				) && resultCode == RESULT_OK) {
			Uri rawPhotoUri = null;

			if (requestCode == REQUEST_CODE_TAKE_PHOTO_FROM_CAMERA) {
				// A camera app writing to EXTRA_OUTPUT may return no intent or no data, so the URI
				// created in promptForNewPhoto is used instead. If that is also gone, the user is
				// told.
				if (intent == null || intent.getData() == null) {
					rawPhotoUri = cameraPhotoUri;
				} else
					rawPhotoUri = intent.getData();
				if (rawPhotoUri == null) {
					Toast.makeText(
							this, 
							R.string.profile_picking_error_failed_take_photo_from_camera, 
							Toast.LENGTH_SHORT)
					.show();
					return;
				}
			} else {
				// A gallery result must carry a data URI; without one the user is told and nothing
				// changes.
				rawPhotoUri = intent.getData();
				if (rawPhotoUri == null) {
					Toast.makeText(
							this, 
							R.string.profile_picking_error_failed_pick_photo, 
							Toast.LENGTH_SHORT)
					.show();
					return;
				}
			}
			
			// The camera flag and the two 800 values are handed to AppUtil.resolveReceivedPhoto,
			// which returns the bitmap to show. A null return leaves the previous photo in place.
			Bitmap scaledPhotoBitmap = AppUtil.resolveReceivedPhoto(
					this,
					(requestCode == REQUEST_CODE_TAKE_PHOTO_FROM_CAMERA), 
					rawPhotoUri, 
					800, 
					800
			);
			if (scaledPhotoBitmap != null) {
				newProfilePicBitmap = scaledPhotoBitmap;
				refreshAvatorView();
			}
		}
	}

}
