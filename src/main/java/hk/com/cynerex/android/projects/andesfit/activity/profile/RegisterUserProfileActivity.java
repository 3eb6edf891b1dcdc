/*
 * Walks the user through a sequence of full-screen sections that fill one UserProfile object, then
 * saves it either to the local database or to the server. The static factory methods build the
 * launch extras; onCreate reads them, or a saved state bundle, through initFromBundle, builds
 * views and listeners in initUIElement, and shows the section at currentStep. goNextStep validates
 * or defaults the fields of the current section before advancing, and onStepChanged swaps the
 * button bar and action bar to match the new position. Picker dialogs write straight into
 * userProfile and call the refresh methods to redraw. Submitting runs SaveProfileTask online or a
 * direct DAO save offline, and finishOnProfileSaved closes the screen with RESULT_OK.
 */
package hk.com.cynerex.android.projects.andesfit.activity.profile;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.BaseSessionRequiredInnerActivity;
import hk.com.cynerex.android.projects.andesfit.api.ApiHelper;
import hk.com.cynerex.android.projects.andesfit.api.request.UserProfileSaveRequest;
import hk.com.cynerex.android.projects.andesfit.api.response.UserProfileSaveResponse;
import hk.com.cynerex.android.projects.andesfit.db.dao.UserProfileDao;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;
import hk.com.cynerex.android.projects.andesfit.metric.AbstractMetricFormatter;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.metric.standard.LengthStandard;
import hk.com.cynerex.android.projects.andesfit.metric.unit.LengthFormatterInCM;
import hk.com.cynerex.android.projects.andesfit.metric.unit.LengthFormatterInInchShort;
import hk.com.cynerex.android.projects.andesfit.service.UserProfileLoaderService;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.ui.ActionBarHelper;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.NumberPickerDialog;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.OptionPickerDialog;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.OptionWheelDialog;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedAlertDialog;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedDatePickerDialog;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedProgressDialog;
import hk.com.cynerex.android.projects.andesfit.util.AppUtil;
import hk.com.cynerex.android.projects.andesfit.util.FormattingUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RegisterUserProfileActivity extends BaseSessionRequiredInnerActivity {
    /**
     * Also forms the middle part of every bundle key declared below.
     */
    private static final String TAG = "RegisterUserProfileActivity";

    /**
     * Bundle keys are completed at runtime by prefixing the app package name, so a package "p"
     * gives "p.RegisterUserProfileActivity.action"; the factory methods, initFromBundle and
     * onSaveInstanceState all add the same prefix, and any new reader or writer must do so too.
     */
    private static final String KEY_ACTION = "." + TAG + ".action";
    private static final String KEY_USER_PROFILE_ID = "." + TAG + ".userProfileId";
    private static final String KEY_USER_PROFILE = "." + TAG + ".userProfile";
    private static final String KEY_CURRENT_STEP = "." + TAG + ".currentStep";
    private static final String KEY_CAMERA_PHOTO_URI = "." + TAG + ".cameraPhotoUri";

    /**
     * Launch modes stored under KEY_ACTION. A bundle without that key leaves activityActionId at
     * 0, which onCreate handles through its default branch like the create modes. Only mode 1 sets
     * the default profile on save, only mode 2 shows a back icon on the first section, and mode 3
     * requires an existing profile.
     */
    private static final int ACTION_CREATE_FIRST_USER_PROFILE = 1;
    private static final int ACTION_CREATE_EXTRA_USER_PROFILE = 2;
    private static final int ACTION_REGISTER_DEFAULT_USER_PROFILE = 3;

    /**
     * Request codes keep camera, gallery and permission replies apart in onActivityResult and
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_TAKE_PHOTO_FROM_CAMERA = 1;
    private static final int REQUEST_CODE_PICK_PHOTO = 2;
    private static final int REQUEST_CODE_GRANT_PERMISSION = 3;

    /**
     * Bottom bar whose background and three button groups onStepChanged switches for each section.
     */
    private ViewGroup dockLayout;

    private ViewGroup startSettingButtonLayout;
    private Button startButton;

    private ViewGroup navigationButtonLayout;
    private Button prevButton;
    private Button nextButton;

    private ViewGroup submitButtonLayout;
    private Button submitButton;

    /**
     * One container per section, filled in array order from the createUserProfileSections
     * resource; currentStep indexes it and exactly one entry is visible at a time, the last entry
     * being the submit section.
     */
    private ViewGroup[] stepLayouts;
    private TextView genderTitleView;

    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private ViewGroup genderLayout;
    private LinearLayout maleButton;
    private LinearLayout femaleButton;

    private Button birthdayPickerButton;
    private Button bodyHeightPickerButton;
    private Button bodyWeightPickerButton;
    private Button waistSizePickerButton;
    private Button ethnicityPickerButton;
    private Button workActivityLevelPickerButton;
    private Button leisureActivityLevelPickerButton;
    private Button eatingHabitPickerButton;
    private Button smokingHabitPickerButton;
    private Button personalDiabetePickerButton;
    private Button familyDiabetePickerButton;
    private Button heartDiseasePickerButton;
    private Button highBloodPressurePickerButton;
    private Button majorIllnessTreatmentButton;
    private ImageView avatorImageView;

    /**
     * Created lazily by showProgressDialog and set back to null by hideProgressDialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Both alert dialogs are created on first use and reused afterwards.
     */
    private ThemedAlertDialog errorDialog;
    private ThemedAlertDialog skipAlertDialog;

    /**
     * A single wheel dialog is shared by every option picker, so each button must set its own
     * option list, listener and selected index before calling show, or it would act on the
     * previous picker's settings.
     */
    private OptionWheelDialog optionWheelDialog;
    private NumberPickerDialog heightDialog;
    private NumberPickerDialog bodyWeightDialog;
    private NumberPickerDialog waistSizeDialog;
    private DatePickerDialog birthdayPickerDialog;

    /**
     * Holds one of the ACTION_ constants, or 0 when none was passed.
     */
    private int activityActionId;
    /**
     * The profile being edited; every picker, validator and save path reads and writes this one
     * object, and it is parcelled into the saved state so edits survive recreation.
     */
    private UserProfile userProfile;

    /**
     * Option lists map a stored value v to the label at index v - 1, so 0 in the profile means
     * unset; for booleanOptions, value 1 shows the "no" label and 2 the "yes" label.
     */
    private List<String> booleanOptions;
    private List<String> ethnicityOptions;
    private List<String> workActivityLevelOptions;
    private List<String> leisureActivityLevelOptions;
    private List<String> eatingHabitOptions;
    private List<String> smokingHabitOptionList;

    /**
     * Each listener is created once in initUIElement and handed to the shared wheel dialog by its
     * matching button.
     */
    private OptionWheelDialog.OptionWheelDialogListener ethnicityPickerListener;
    private OptionWheelDialog.OptionWheelDialogListener workActivityLevelPickerListener;
    private OptionWheelDialog.OptionWheelDialogListener leisureActivityLevelPickerListener;
    private OptionWheelDialog.OptionWheelDialogListener eatingHabitPickerListener;
    private OptionWheelDialog.OptionWheelDialogListener smokingHabitPickerListener;
    private OptionWheelDialog.OptionWheelDialogListener personalDiabetePickerListener;
    private OptionWheelDialog.OptionWheelDialogListener familyDiabetePickerListener;
    private OptionWheelDialog.OptionWheelDialogListener heartDiseasePickerListener;
    private OptionWheelDialog.OptionWheelDialogListener highBloodPressurePickerListener;
    private OptionWheelDialog.OptionWheelDialogListener majorIllnessTreatmentPickerListener;

    /**
     * Last unit chosen in the height dialog; it decides which unit the height button, the next
     * dialog opening and the too-small error use.
     */
    private MeasurementUnit preferredHeightUnit = MeasurementUnit.CM;
    private AbstractMetricFormatter heightFormatterInCM = new LengthFormatterInCM();
    private AbstractMetricFormatter heightFormatterInInch = new LengthFormatterInInchShort();
    private AbstractMetricFormatter bodyWeightFormatterInKg = MeasurementUnit.makeMetricFormatter(MeasurementUnit.KG);
    private AbstractMetricFormatter waistSizeFormatterInInch = new LengthFormatterInInchShort();
    /**
     * Height in inches kept apart from the centimetre value, so a height entered in inches is
     * shown back from this field rather than recomputed from centimetres.
     */
    private float bodyHeightInInch;

    /**
     * Index into stepLayouts of the visible section; 0 is the start screen with the start button.
     */
    private int currentStep = 0;
    private boolean hasSelectedWeight = false;
    private boolean hasSelectedWaistSize = false;

    /**
     * Content URI handed to the camera app as EXTRA_OUTPUT; it is written to the state bundle so
     * it is still known if the activity is recreated while the camera runs.
     */
    private Uri cameraPhotoUri;
    /**
     * Photo chosen in this session; it takes priority over the stored picture URL when the avatar
     * is drawn and is base64 encoded into the profile when saving.
     */
    private Bitmap newProfilePicBitmap;

    /**
     * Builds launch extras for the first profile of a user; finishOnProfileSaved makes the saved
     * profile the default one only in this mode.
     */
    public static Bundle makeRequestForCreatingFirstUserProfile() {
        String appPackageNamePrefix = MainApplication.getAppPackageName();
        Bundle data = new Bundle();
        data.putInt(appPackageNamePrefix + KEY_ACTION, ACTION_CREATE_FIRST_USER_PROFILE);
        return data;
    }

    /**
     * Builds launch extras for an additional profile; in this mode the first section shows a back
     * icon in the action bar.
     */
    public static Bundle makeRequestForCreatingExtraUserProfile() {
        String appPackageNamePrefix = MainApplication.getAppPackageName();
        Bundle data = new Bundle();
        data.putInt(appPackageNamePrefix + KEY_ACTION, ACTION_CREATE_EXTRA_USER_PROFILE);
        return data;
    }

    /**
     * Builds launch extras to complete an existing profile; initFromBundle loads it from the DAO
     * by this id, and a non-positive or unknown id makes onCreate finish at once.
     */
    public static Bundle makeRequestForRegisteringDefaultUserProfile(int userProfileId) {
        String appPackageNamePrefix = MainApplication.getAppPackageName();
        Bundle data = new Bundle();
        data.putInt(appPackageNamePrefix + KEY_ACTION, ACTION_REGISTER_DEFAULT_USER_PROFILE);
        data.putInt(appPackageNamePrefix + KEY_USER_PROFILE_ID, userProfileId);
        return data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setTitle(R.string.actionbar_title_create_profile);

        // initialize from Bundle
        Bundle data = (savedInstanceState == null ? getIntent().getExtras() : savedInstanceState);
        // A saved state bundle wins over the launch extras, because it carries the edited profile
        // and the current step rather than just the action.
        initFromBundle(data);

        // handle by activity action
        switch (activityActionId) {
            case ACTION_CREATE_FIRST_USER_PROFILE:
                // Create modes start from an empty profile tied to the signed-in user unless a
                // parcelled profile was restored.
                if (userProfile == null) {
                    userProfile = new UserProfile(AuthenticatedUser.getInstance().getUserId());
                }
                break;
            case ACTION_CREATE_EXTRA_USER_PROFILE:
                if (userProfile == null) {
                    userProfile = new UserProfile(AuthenticatedUser.getInstance().getUserId());
                }
                break;
            case ACTION_REGISTER_DEFAULT_USER_PROFILE:
                // Registration cannot proceed without a profile, which is null when the id was
                // missing, not positive, or not found in the DAO.
                if (userProfile == null) {
                    finish();
                    // Returns before initUIElement, so no view field is set and no refresh method
                    // may run.
                    return;
                }
                break;
            default:
                if (userProfile == null) {
                    userProfile = new UserProfile(AuthenticatedUser.getInstance().getUserId());
                }
                break;
        }

        // Must run before the formatter setup and refresh calls below, since those use views and
        // dialogs created here.
        initUIElement();

        heightFormatterInCM.setMeasureValueRelativeSize(1f);
        heightFormatterInInch.setMeasureValueRelativeSize(1f);
        // Seeds the inch copy of the height from the profile, so opening the height dialog in
        // inches starts from the stored value.
        bodyHeightInInch = LengthStandard.cmToInch((float) userProfile.getHeightInCm());
        bodyWeightFormatterInKg.setMeasureValueRelativeSize(1f);
        waistSizeFormatterInInch.setMeasureValueRelativeSize(1f);

        // The refresh calls copy every profile field into the freshly built views; their order
        // among each other does not matter, but all must follow initUIElement.
        onStepChanged();
        refreshView();
        refreshGenderView();
        refreshBirthdayView();
        refreshAvatorView();
    }

    /**
     * Reads each key only if present, so missing keys keep field defaults: step 0, no camera URI,
     * action 0. The DAO lookup runs only when no parcelled profile was found and a positive id was
     * given, so a restored profile with unsaved edits is never replaced by the stored copy.
     */
    private void initFromBundle(Bundle data) {
        int userProfileId = 0;

        if (data != null) {
            String appPackageNamePrefix = MainApplication.getAppPackageName();

            String key = appPackageNamePrefix + KEY_ACTION;
            if (data.containsKey(key)) {
                activityActionId = data.getInt(key);
            }

            key = appPackageNamePrefix + KEY_USER_PROFILE_ID;
            if (data.containsKey(key)) {
                userProfileId = data.getInt(key);
            }

            key = appPackageNamePrefix + KEY_USER_PROFILE;
            if (data.containsKey(key)) {
                userProfile = data.getParcelable(key);
            }

            key = appPackageNamePrefix + KEY_CURRENT_STEP;
            if (data.containsKey(key)) {
                currentStep = data.getInt(key);
            }

            key = appPackageNamePrefix + KEY_CAMERA_PHOTO_URI;
            if (data.containsKey(key)) {
                // Stored as a string by onSaveInstanceState and parsed back here.
                cameraPhotoUri = Uri.parse(data.getString(key));
            }
        }

        if (userProfile == null && userProfileId > 0) {
            userProfile = UserProfileDao.getInstance().getById(userProfileId);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        String appPackageNamePrefix = MainApplication.getAppPackageName();
        outState.putInt(appPackageNamePrefix + KEY_ACTION, activityActionId);
        // The whole profile is parcelled rather than its id, since unsaved edits exist only in
        // memory.
        outState.putParcelable(appPackageNamePrefix + KEY_USER_PROFILE, userProfile);
        outState.putInt(appPackageNamePrefix + KEY_CURRENT_STEP, currentStep);

        if (cameraPhotoUri != null) {
            outState.putString(appPackageNamePrefix + KEY_CAMERA_PHOTO_URI, cameraPhotoUri.toString());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads the same keys onCreate already read from this bundle, after onCreate has run.
        initFromBundle(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // Back steps to the previous section until the start section, and only there leaves the
        // activity.
        if (currentStep > 0) {
            goPrevStep();
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onAddonButtonClicked(View view) {
        super.onAddonButtonClicked(view);

        // The skip action hides the current section and jumps to the second-to-last one, then
        // advances without required checks, so goNextStep applies that section's default-filling
        // branch and shows the last, submit section. With twelve sections, for example, section 10
        // fills its default and section 11 is shown. Sections in between are not visited, so their
        // fields keep the values they already hold.
        stepLayouts[currentStep].setVisibility(View.GONE);
        currentStep = stepLayouts.length - 2;
        goNextStep(false);
    }

    private void initUIElement() {
        // Section containers are looked up by id from a typed resource array, and recycle releases
        // the TypedArray once the ids are read.
        setContentView(R.layout.activity_register_user_profile);

        TypedArray sectionLayoutIds = getResources().obtainTypedArray(R.array.createUserProfileSections);
        stepLayouts = new ViewGroup[sectionLayoutIds.length()];
        for (int i = 0, j = sectionLayoutIds.length(); i < j; i++) {
            stepLayouts[i] = (ViewGroup) findViewById(sectionLayoutIds.getResourceId(i, 0));
        }
        sectionLayoutIds.recycle();

        dockLayout = (ViewGroup) findViewById(R.id.dockLayout);

        startSettingButtonLayout = (ViewGroup) findViewById(R.id.startSettingButtonLayout);
        startButton = (Button) findViewById(R.id.startButton);

        navigationButtonLayout = (ViewGroup) findViewById(R.id.navigationButtonLayout);
        prevButton = (Button) findViewById(R.id.prevButton);
        nextButton = (Button) findViewById(R.id.nextButton);

        submitButtonLayout = (ViewGroup) findViewById(R.id.submitButtonLayout);
        submitButton = (Button) findViewById(R.id.submitButton);

        genderTitleView = (TextView) findViewById(R.id.genderTitleView);

        firstNameEditText = (EditText) findViewById(R.id.firstNameEditText);
        lastNameEditText = (EditText) findViewById(R.id.lastNameEditText);
        genderLayout = (ViewGroup) findViewById(R.id.genderLayout);
        maleButton = (LinearLayout) findViewById(R.id.maleButton);
        femaleButton = (LinearLayout) findViewById(R.id.femaleButton);

        birthdayPickerButton = (Button) findViewById(R.id.birthdayPickerButton);
        bodyHeightPickerButton = (Button) findViewById(R.id.bodyHeightPickerButton);
        bodyWeightPickerButton = (Button) findViewById(R.id.bodyWeightPickerButton);
        waistSizePickerButton = (Button) findViewById(R.id.waistSizePickerButton);

        ethnicityPickerButton = (Button) findViewById(R.id.ethnicityPickerButton);
        workActivityLevelPickerButton = (Button) findViewById(R.id.workActivityLevelPickerButton);
        leisureActivityLevelPickerButton = (Button) findViewById(R.id.leisureActivityLevelPickerButton);
        eatingHabitPickerButton = (Button) findViewById(R.id.eatingHabitPickerButton);
        smokingHabitPickerButton = (Button) findViewById(R.id.smokingHabitPickerButton);
        personalDiabetePickerButton = (Button) findViewById(R.id.personalDiabetePickerButton);
        familyDiabetePickerButton = (Button) findViewById(R.id.familyDiabetePickerButton);
        heartDiseasePickerButton = (Button) findViewById(R.id.heartDiseasePickerButton);
        highBloodPressurePickerButton = (Button) findViewById(R.id.highBloodPressurePickerButton);
        majorIllnessTreatmentButton = (Button) findViewById(R.id.majorIllnessTreatmentButton);
        avatorImageView = (ImageView) findViewById(R.id.avatorImageView);

        // Hides all sections, then shows the one at currentStep, which may be non-zero after a
        // restore.
        for (int i = 0; i < stepLayouts.length; i++) {
            stepLayouts[i].setVisibility(View.GONE);
        }
        stepLayouts[currentStep].setVisibility(View.VISIBLE);

        // The keyboard's done action on the last-name field acts like the next button, running the
        // name validation of section 1.
        lastNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    goNextStep(true);
                    return true;
                }
                return false;
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNextStep(true);
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPrevStep();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNextStep(true);
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline, the picture is encoded into the profile, which is saved locally marked
                // as not synchronized, and the screen closes with its id; online, the save goes
                // through SaveProfileTask on a background thread.
                if (AuthenticatedUser.getInstance().isOfflineMode()) {
                    if (newProfilePicBitmap != null) {
                        String profilePicEncoded = AppUtil.base64encodeBitmap(newProfilePicBitmap);
                        userProfile.setProfilePicEncoded(profilePicEncoded);
                    }

                    userProfile.setSynchronized(false);
                    UserProfileDao userProfileDao = UserProfileDao.getInstance();
                    userProfileDao.save(userProfile);
                    finishOnProfileSaved(userProfile.getId());
                } else {
                    executeCreateProfileTask();
                }
            }
        });

        // Gender codes are 1 for the male button and 2 for the female button; goNextStep rejects
        // any other value in section 2.
        maleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userProfile.setGender(1);
                refreshGenderView();
            }
        });

        femaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userProfile.setGender(2);
                refreshGenderView();
            }
        });

        // The hint shows the device's localized date pattern in upper case, so "M/d/yy" becomes
        // "M/D/YY"; Locale.US makes the upper-casing follow fixed rules rather than the device
        // language.
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
        String pattern = ((SimpleDateFormat) dateFormat).toLocalizedPattern();
        birthdayPickerButton.setHint(pattern.toUpperCase(Locale.US));
        birthdayPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The date dialog is built on the first click only and then reused, so its
                // starting date comes from the birthday at that first click and later picks are
                // kept by the dialog itself.
                if (birthdayPickerDialog == null) {
                    createDatePickerDialog();
                }

                birthdayPickerDialog.show();
            }
        });

        // Height takes two decimal places with bounds 299.99 and 0 and offers both centimetres and
        // inches; the unit picked is reported back to the listener below.
        heightDialog = new NumberPickerDialog(this);
        heightDialog.setDecimalPlaceCount(2);
        heightDialog.setRange(299.99f, 0f);
        Map<MeasurementUnit, AbstractMetricFormatter> heightUnitOption = new HashMap<MeasurementUnit, AbstractMetricFormatter>();
        heightUnitOption.put(MeasurementUnit.CM, new LengthFormatterInCM());
        heightUnitOption.put(MeasurementUnit.INCH, new LengthFormatterInInchShort());
        heightDialog.setUnitOption(heightUnitOption);
        heightDialog.setNumberPickerDialogListener(new NumberPickerDialog.NumberPickerDialogListener() {
            @Override
            public void onNumberPicked(float value, MeasurementUnit measurementUnit) {
                // Whichever unit is picked, both the centimetre value in the profile and
                // bodyHeightInInch are updated, and that unit becomes the preferred one for
                // display and for the next opening.
                switch (measurementUnit) {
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
        });
        bodyHeightPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens in the preferred unit with the value in that same unit, so an
                // inch value is never shown against centimetres.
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

        // Weight is entered in kilograms only, with one decimal place and bounds 999.9 and 0.
        bodyWeightDialog = new NumberPickerDialog(this);
        bodyWeightDialog.setDecimalPlaceCount(1);
        bodyWeightDialog.setRange(999.9f, 0f);
        bodyWeightDialog.setUnit(bodyWeightFormatterInKg.getUnit());
        bodyWeightDialog.setNumberPickerDialogListener(new NumberPickerDialog.NumberPickerDialogListener() {
            @Override
            public void onNumberPicked(float value, MeasurementUnit measurementUnit) {
                hasSelectedWeight = true;
                userProfile.setWeightInKg(value);
                refreshView();
            }
        });
        bodyWeightPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Non-positive stored weights open the dialog at 0.
                if (userProfile.getWeightInKg() > 0f) {
                    bodyWeightDialog.setInitialValue((float) userProfile.getWeightInKg());
                } else {
                    bodyWeightDialog.setInitialValue(0f);
                }
                bodyWeightDialog.show();
            }
        });

        // Waist size is picked in inches with one decimal and bounds 60.0 and 0, but stored in
        // centimetres, so it is converted on the way in here and back to inches when opening the
        // dialog and in refreshView.
        waistSizeDialog = new NumberPickerDialog(this);
        waistSizeDialog.setDecimalPlaceCount(1);
        waistSizeDialog.setRange(60.0f, 0f);
        Map<MeasurementUnit, AbstractMetricFormatter> waistUnitOption = new HashMap<MeasurementUnit, AbstractMetricFormatter>();
        waistUnitOption.put(MeasurementUnit.INCH, new LengthFormatterInInchShort());
        waistSizeDialog.setUnitOption(waistUnitOption);
        waistSizeDialog.setNumberPickerDialogListener(new NumberPickerDialog.NumberPickerDialogListener() {
            @Override
            public void onNumberPicked(float value, MeasurementUnit measurementUnit) {
                hasSelectedWaistSize = true;
                userProfile.setWaistSizeInCm(LengthStandard.inchToCm(value));
                refreshView();
            }
        });
        waistSizePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userProfile.getWaistSizeInCm() > 0f) {
                    waistSizeDialog.setInitialValue(LengthStandard.cmToInch((float) userProfile.getWaistSizeInCm()));
                } else {
                    waistSizeDialog.setInitialValue(0f);
                }
                waistSizeDialog.show();
            }
        });

        // Created once and reused by all option buttons below.
        optionWheelDialog = new OptionWheelDialog(this);

        booleanOptions = new ArrayList<String>();
        booleanOptions.add(getString(R.string.profile_boolean_option_no));
        booleanOptions.add(getString(R.string.profile_boolean_option_yes));

        ethnicityOptions = Arrays.asList(getResources().getStringArray(R.array.profile_option_list_ethnicity));
        ethnicityPickerListener = new OptionWheelDialog.OptionWheelDialogListener() {
            @Override
            public void onOptionSelected(int index) {
                // Stores the zero-based wheel index plus one, so the first option is saved as 1
                // and 0 stays free to mean unset.
                userProfile.setEthnicity(index + 1);
                refreshView();
            }
        };
        ethnicityPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionWheelDialog.setOptionList(ethnicityOptions);
                optionWheelDialog.setOptionWheelDialogListener(ethnicityPickerListener);
                // Opens on the stored option by turning the 1-based value back into an index;
                // unset values open on the first option.
                if (userProfile.getEthnicity() > 0) {
                    optionWheelDialog.setSelectedIndex(userProfile.getEthnicity() - 1);
                } else {
                    optionWheelDialog.setSelectedIndex(0);
                }
                optionWheelDialog.show();
            }
        });

        workActivityLevelOptions = Arrays.asList(getResources().getStringArray(R.array.profile_option_list_work_activity_level));
        workActivityLevelPickerListener = new OptionWheelDialog.OptionWheelDialogListener() {
            @Override
            public void onOptionSelected(int index) {
                userProfile.setWorkActivityLevel(index + 1);
                refreshView();
            }
        };
        workActivityLevelPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionWheelDialog.setOptionList(workActivityLevelOptions);
                optionWheelDialog.setOptionWheelDialogListener(workActivityLevelPickerListener);
                if (userProfile.getWorkActivityLevel() > 0) {
                    optionWheelDialog.setSelectedIndex(userProfile.getWorkActivityLevel() - 1);
                } else {
                    optionWheelDialog.setSelectedIndex(0);
                }
                optionWheelDialog.show();
            }
        });

        leisureActivityLevelOptions = Arrays.asList(getResources().getStringArray(R.array.profile_option_list_leisure_activity_level));
        leisureActivityLevelPickerListener = new OptionWheelDialog.OptionWheelDialogListener() {
            @Override
            public void onOptionSelected(int index) {
                userProfile.setLeisureActivityLevel(index + 1);
                refreshView();
            }
        };
        leisureActivityLevelPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionWheelDialog.setOptionList(leisureActivityLevelOptions);
                optionWheelDialog.setOptionWheelDialogListener(leisureActivityLevelPickerListener);
                if (userProfile.getLeisureActivityLevel() > 0) {
                    optionWheelDialog.setSelectedIndex(userProfile.getLeisureActivityLevel() - 1);
                } else {
                    optionWheelDialog.setSelectedIndex(0);
                }
                optionWheelDialog.show();
            }
        });

        eatingHabitOptions = Arrays.asList(getResources().getStringArray(R.array.profile_option_list_eating_habit));
        eatingHabitPickerListener = new OptionWheelDialog.OptionWheelDialogListener() {
            @Override
            public void onOptionSelected(int index) {
                userProfile.setEatingHabits(index + 1);
                refreshView();
            }
        };
        eatingHabitPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionWheelDialog.setOptionList(eatingHabitOptions);
                optionWheelDialog.setOptionWheelDialogListener(eatingHabitPickerListener);
                if (userProfile.getEatingHabits() > 0) {
                    optionWheelDialog.setSelectedIndex(userProfile.getEatingHabits() - 1);
                } else {
                    optionWheelDialog.setSelectedIndex(0);
                }
                optionWheelDialog.show();
            }
        });

        // Smoking uses its own two-entry label list in the wheel, while refreshView draws the
        // stored value with booleanOptions.
        smokingHabitOptionList = new ArrayList<String>();
        smokingHabitOptionList.add(getString(R.string.profile_option_list_smoking_habit_option_no));
        smokingHabitOptionList.add(getString(R.string.profile_option_list_smoking_habit_option_yes));
        smokingHabitPickerListener = new OptionWheelDialog.OptionWheelDialogListener() {
            @Override
            public void onOptionSelected(int index) {
                userProfile.setSmoking(index + 1);
                refreshView();
            }
        };
        smokingHabitPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionWheelDialog.setOptionList(smokingHabitOptionList);
                optionWheelDialog.setOptionWheelDialogListener(smokingHabitPickerListener);
                if (userProfile.getSmoking() > 0) {
                    optionWheelDialog.setSelectedIndex(userProfile.getSmoking() - 1);
                } else {
                    optionWheelDialog.setSelectedIndex(0);
                }
                optionWheelDialog.show();
            }
        });

        // The five health questions share booleanOptions, so each stores 1 for the first label and
        // 2 for the second.
        personalDiabetePickerListener = new OptionWheelDialog.OptionWheelDialogListener() {
            @Override
            public void onOptionSelected(int index) {
                userProfile.setPersonalDiabetes(index + 1);
                refreshView();
            }
        };
        personalDiabetePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionWheelDialog.setOptionList(booleanOptions);
                optionWheelDialog.setOptionWheelDialogListener(personalDiabetePickerListener);
                if (userProfile.getPersonalDiabetes() > 0) {
                    optionWheelDialog.setSelectedIndex(userProfile.getPersonalDiabetes() - 1);
                } else {
                    optionWheelDialog.setSelectedIndex(0);
                }
                optionWheelDialog.show();
            }
        });

        familyDiabetePickerListener = new OptionWheelDialog.OptionWheelDialogListener() {
            @Override
            public void onOptionSelected(int index) {
                userProfile.setFamilyDiabetes(index + 1);
                refreshView();
            }
        };
        familyDiabetePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionWheelDialog.setOptionList(booleanOptions);
                optionWheelDialog.setOptionWheelDialogListener(familyDiabetePickerListener);
                if (userProfile.getFamilyDiabetes() > 0) {
                    optionWheelDialog.setSelectedIndex(userProfile.getFamilyDiabetes() - 1);
                } else {
                    optionWheelDialog.setSelectedIndex(0);
                }
                optionWheelDialog.show();
            }
        });

        heartDiseasePickerListener = new OptionWheelDialog.OptionWheelDialogListener() {
            @Override
            public void onOptionSelected(int index) {
                userProfile.setHeartDisease(index + 1);
                refreshView();
            }
        };
        heartDiseasePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionWheelDialog.setOptionList(booleanOptions);
                optionWheelDialog.setOptionWheelDialogListener(heartDiseasePickerListener);
                if (userProfile.getHeartDisease() > 0) {
                    optionWheelDialog.setSelectedIndex(userProfile.getHeartDisease() - 1);
                } else {
                    optionWheelDialog.setSelectedIndex(0);
                }
                optionWheelDialog.show();
            }
        });

        highBloodPressurePickerListener = new OptionWheelDialog.OptionWheelDialogListener() {
            @Override
            public void onOptionSelected(int index) {
                userProfile.setHighBloodPressure(index + 1);
                refreshView();
            }
        };
        highBloodPressurePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionWheelDialog.setOptionList(booleanOptions);
                optionWheelDialog.setOptionWheelDialogListener(highBloodPressurePickerListener);
                if (userProfile.getHighBloodPressure() > 0) {
                    optionWheelDialog.setSelectedIndex(userProfile.getHighBloodPressure() - 1);
                } else {
                    optionWheelDialog.setSelectedIndex(0);
                }
                optionWheelDialog.show();
            }
        });

        majorIllnessTreatmentPickerListener = new OptionWheelDialog.OptionWheelDialogListener() {
            @Override
            public void onOptionSelected(int index) {
                userProfile.setMajorIllnessTreatment(index + 1);
                refreshView();
            }
        };
        majorIllnessTreatmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionWheelDialog.setOptionList(booleanOptions);
                optionWheelDialog.setOptionWheelDialogListener(majorIllnessTreatmentPickerListener);
                if (userProfile.getMajorIllnessTreatment() > 0) {
                    optionWheelDialog.setSelectedIndex(userProfile.getMajorIllnessTreatment() - 1);
                } else {
                    optionWheelDialog.setSelectedIndex(0);
                }
                optionWheelDialog.show();
            }
        });

        avatorImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Photo capture needs both storage and camera permission; if either is missing
                // both are requested together, and onRequestPermissionsResult opens the photo
                // prompt only when both are granted.
                final String[] permissionList = {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                };
                int writeExternalStorageGranted = ActivityCompat.checkSelfPermission(RegisterUserProfileActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                int cameraGranted = ActivityCompat.checkSelfPermission(RegisterUserProfileActivity.this, Manifest.permission.CAMERA);
                if (writeExternalStorageGranted == PackageManager.PERMISSION_GRANTED && cameraGranted == PackageManager.PERMISSION_GRANTED) {
                    promptForNewPhoto();
                } else {
                    ActivityCompat.requestPermissions(RegisterUserProfileActivity.this, permissionList, REQUEST_CODE_GRANT_PERMISSION);
                }
            }
        });
    }

    /**
     * Does nothing on the first section, so currentStep never goes below 0.
     */
    private void goPrevStep() {
        if (currentStep > 0) {
            stepLayouts[currentStep].setVisibility(View.GONE);
            currentStep--;

            stepLayouts[currentStep].setVisibility(View.VISIBLE);
            onStepChanged();
        }
    }

    /**
     * Validates or completes the fields of the current section, then shows the next one. Passing
     * false skips the required-field errors of sections 1 to 4 but not the defaults of sections 5
     * to 10. Any error returns early and leaves currentStep unchanged. The case numbers follow the
     * order of the createUserProfileSections resource, so reordering that array means renumbering
     * these cases.
     */
    private void goNextStep(boolean checkRequired) {
        String value;

        // validate current step
        switch (currentStep) {
            case 1:     // Name
                // Trimmed names are written back to the fields so the user sees what will be
                // stored; only the first name is required.
                value = firstNameEditText.getText().toString().trim();
                firstNameEditText.setText(value);
                String lastName = lastNameEditText.getText().toString().trim();
                lastNameEditText.setText(lastName);

                if (checkRequired && TextUtils.isEmpty(value)) {
                    showError(getString(R.string.profile_error_missing_first_name));
                    return;
                }

                userProfile.setFirstName(value);
                userProfile.setLastName(lastName);
                // The keyboard is hidden because the following sections use buttons and pickers
                // rather than text input.
                AppUtil.hideSoftKeyboard(this);
                break;
            case 2:     // Gender, Birthday
                if (checkRequired) {
                    // Only codes 1 and 2 pass, and gender is checked before the birthday, so only
                    // the first missing item is reported.
                    if (userProfile.getGender() != 1 && userProfile.getGender() != 2) {
                        showError(getString(R.string.profile_error_missing_gender));
                        return;
                    }
                    if (userProfile.getDateOfBirth() == null) {
                        showError(getString(R.string.profile_error_missing_birthday));
                        return;
                    }
                }
                break;
            case 3:     // Height
                if (checkRequired) {
                    if (userProfile.getHeightInCm() <= 0f) {
                        showError(getString(R.string.profile_error_missing_height));
                        return;
                    }
                    // Heights above 0 but below 20 cm are rejected with a message in the preferred
                    // unit. The pattern "%%.%df" with 2 yields "%.2f", so the centimetre message
                    // formats 20 as "20.00" before the unit formatter is applied.
                    if (userProfile.getHeightInCm() < 20f) {
                        String format = String.format("%%.%df", 2);
                        switch (preferredHeightUnit) {
                            case INCH:
                                showError(getString(R.string.profile_error_height_too_small, heightFormatterInInch.format(String.format(format, LengthStandard.cmToInch(20f)))));
                                break;
                            case CM:
                            default:
                                showError(getString(R.string.profile_error_height_too_small, heightFormatterInCM.format(String.format(format, 20f))));
                                break;
                        }
                        return;
                    }
                }
                break;
            case 4:     // Weight, Waist Size
                if (checkRequired) {
                    if (userProfile.getWeightInKg() <= 0f) {
                        showError(getString(R.string.profile_error_missing_weight));
                        return;
                    }
                    if (userProfile.getWaistSizeInCm() <= 0f) {
                        showError(getString(R.string.profile_error_missing_waist_size));
                        return;
                    }
                }

                // After weight and waist pass, the skip prompt is shown and this call still falls
                // through to advance to section 5; choosing yes in the prompt later jumps from
                // there straight to the last section.
                createSkipAlertDialog();

                break;
            case 5:     // Ethnicity
                // Sections 5 to 10 have no required checks; an unset option is stored as 1, the
                // first label, which is also what refreshView was already displaying for it.
                if (userProfile.getEthnicity() <= 0) {
                    userProfile.setEthnicity(1);
                }
                break;
            case 6:     // Work / Leisure Activity Level
                if (userProfile.getWorkActivityLevel() <= 0) {
                    userProfile.setWorkActivityLevel(1);
                }
                if (userProfile.getLeisureActivityLevel() <= 0) {
                    userProfile.setLeisureActivityLevel(1);
                }
                break;
            case 7:     // Eating / Smoking Habit
                if (userProfile.getEatingHabits() <= 0) {
                    userProfile.setEatingHabits(1);
                }
                if (userProfile.getSmoking() <= 0) {
                    userProfile.setSmoking(1);
                }
                break;
            case 8:     // Diabete
                if (userProfile.getPersonalDiabetes() <= 0) {
                    userProfile.setPersonalDiabetes(1);
                }
                if (userProfile.getFamilyDiabetes() <= 0) {
                    userProfile.setFamilyDiabetes(1);
                }
                break;
            case 9:     // Heart Diseases / High Blood Pressure
                if (userProfile.getHeartDisease() <= 0) {
                    userProfile.setHeartDisease(1);
                }
                if (userProfile.getHighBloodPressure() <= 0) {
                    userProfile.setHighBloodPressure(1);
                }
                break;
            case 10:    // Major Illness / Treatment
                if (userProfile.getMajorIllnessTreatment() <= 0) {
                    userProfile.setMajorIllnessTreatment(1);
                }
                break;
        }

        // Advances only while a next section exists, so calling this on the last section runs its
        // checks but stays there.
        if (currentStep + 1 < stepLayouts.length) {
            stepLayouts[currentStep].setVisibility(View.GONE);
            currentStep++;

            stepLayouts[currentStep].setVisibility(View.VISIBLE);
            onStepChanged();
		}
    }

    /**
     * Runs after every change of currentStep and once in onCreate. The skip button is offered from
     * section 4 up to the one before last, for example sections 4 to 10 of twelve; the start
     * section gets a translucent dock with only the start button, the last section only the submit
     * button, and every other section the previous and next buttons on an opaque dock.
     */
    private void onStepChanged() {
        // enable/disable skip setting
        setSkipSettingEnabled(currentStep > 3 && currentStep < stepLayouts.length - 1);

        // update layout UI
        boolean showBackIcon = (activityActionId == ACTION_CREATE_EXTRA_USER_PROFILE && currentStep == 0);
        if (currentStep == 0) {
            dockLayout.setBackgroundResource(R.color.bg_translucent);
            startSettingButtonLayout.setVisibility(View.VISIBLE);
            navigationButtonLayout.setVisibility(View.GONE);
            submitButtonLayout.setVisibility(View.GONE);
        } else if (currentStep == stepLayouts.length - 1) {
            dockLayout.setBackgroundResource(R.color.bg_opaque);
            startSettingButtonLayout.setVisibility(View.GONE);
            navigationButtonLayout.setVisibility(View.GONE);
            submitButtonLayout.setVisibility(View.VISIBLE);
        } else {
            dockLayout.setBackgroundResource(R.color.bg_opaque);
            startSettingButtonLayout.setVisibility(View.GONE);
            navigationButtonLayout.setVisibility(View.VISIBLE);
            submitButtonLayout.setVisibility(View.GONE);
        }

        // The back icon appears only on the start section of an extra profile; every other case
        // clears the action icon.
        if (showBackIcon) {
            getActionBarHelper().setActionIcon(ActionBarHelper.VisibleActionBarIcon.BACK_ICON);
        } else {
            getActionBarHelper().setActionIcon(ActionBarHelper.VisibleActionBarIcon.NONE);
        }
    }

    /**
     * Shows the skip text button in the action bar when enabled; disabling hides all addon
     * buttons.
     */
    private void setSkipSettingEnabled(boolean enabled) {
        if (enabled) {
            getActionBarHelper().enableTextAddonButton(getString(R.string.actionbar_addon_button_create_profile_skip_setting));
        } else {
            getActionBarHelper().hideAddonButtons();
        }
    }

    /**
     * Offers the camera at index 0 and the gallery at index 1; both continue in onActivityResult
     * through their request codes.
     */
    private void promptForNewPhoto() {
        CharSequence[] dialogOptions = new CharSequence[] {
                getString(R.string.profile_pic_dialog_option_camera)
                , getString(R.string.profile_pic_dialog_option_local_photo)
        };

        OptionPickerDialog dialog = new OptionPickerDialog(this);
        dialog.setTitle(R.string.profile_pic_dialog_source);
        dialog.setItems(dialogOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // take photo from camera
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        // Create the File where the photo should go
                        File photoFile = AppUtil.getOutputMediaFile(1);

                        // Continue only if the File was successfully created
                        if (photoFile == null) {
                            // When no output file can be created a toast is shown and no camera is
                            // launched.
                            Toast.makeText(getApplicationContext(), R.string.profile_picking_error_missing_external_storage, Toast.LENGTH_SHORT).show();
                        } else {
                            // The file is exposed through the FileProvider authority as a content
                            // URI for the camera app to write to, and the URI is kept in
                            // cameraPhotoUri because the camera result may arrive without it.
                            cameraPhotoUri = FileProvider.getUriForFile(
                                    RegisterUserProfileActivity.this, AppUtil.FILE_PROVIDER_AUTHORITY, photoFile);
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri);
                            startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PHOTO_FROM_CAMERA);
                        }
                        break;
                    case 1:
                        // pick local photo
                        Intent pickPhotoIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        // Any image type is accepted from the picker; decoding happens later in
                        // onActivityResult.
                        pickPhotoIntent.setType("image/*");
                        startActivityForResult(pickPhotoIntent, REQUEST_CODE_PICK_PHOTO);
                        break;
                    default:
                        dialog.dismiss();
                        break;
                }
            }
        });
        // Cancel only closes the dialog.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    /**
     * Opens on the stored birthday or, when none is set, on yesterday's date.
     */
    private void createDatePickerDialog() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();

        if (userProfile.getDateOfBirth() == null) {
            calendar.setTime(new Date());
            calendar.add(Calendar.DATE, -1);
        } else {
            calendar.setTime(userProfile.getDateOfBirth());
        }

        DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // clear() zeroes the time fields, so the stored birthday is midnight local time of
                // the picked day; the month is zero-based in both DatePicker and Calendar, so it
                // is passed through unchanged.
                Calendar calendarDate = Calendar.getInstance();
                calendarDate.clear();
                calendarDate.set(year, month, day);
                userProfile.setDateOfBirth(new Date(calendarDate.getTimeInMillis()));
                refreshBirthdayView();
            }
        };

        birthdayPickerDialog = new ThemedDatePickerDialog(this, onDateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Future dates cannot be picked, since the maximum is the current moment.
        birthdayPickerDialog.getDatePicker().setMaxDate(new Date().getTime());
    }

    /**
     * Builds the dialog once and reuses it. The negative button carries the "yes" label and
     * performs the skip, the same jump as onAddonButtonClicked, while the positive "no" button
     * just closes it. A dialog already showing is dismissed first so it is shown again with fresh
     * text.
     */
    private void createSkipAlertDialog() {
        if (skipAlertDialog == null) {
            skipAlertDialog = new ThemedAlertDialog(this);
            skipAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Uses currentStep at click time, which is already the section after the one
                    // that opened the prompt.
                    stepLayouts[currentStep].setVisibility(View.GONE);
                    currentStep = stepLayouts.length - 2;
                    goNextStep(false);
                }
            });
            skipAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        } else if (skipAlertDialog.isShowing()) {
            skipAlertDialog.dismiss();
        }

        skipAlertDialog.setMessage(getString(R.string.profile_skip_alert));
        skipAlertDialog.setTitle("");
        skipAlertDialog.show();
    }

    /**
     * Returns false and shows the too-small error when the height in metres is below 0.2; the
     * message formats 0.2 with "%.2f" as "0.20" through the centimetre formatter.
     */
    private boolean validateHeight(float heightInMeter) {
        if (heightInMeter < 0.2f) {
            String format = String.format("%%.%df", 2);
            showError(getString(R.string.profile_error_height_too_small, heightFormatterInCM.format(String.format(format, 0.2f))));
            return false;
        }

        return true;
    }

    /**
     * Copies every profile field except gender, birthday and avatar into its field or button,
     * those three having their own refresh methods. The name fields are overwritten with the
     * stored names on every call.
     */
    private void refreshView() {
        int decimalPlaceCount;
        String measurementValue;

        firstNameEditText.setText(userProfile.getFirstName());
        lastNameEditText.setText(userProfile.getLastName());

        // "%%.%df" with 2 becomes "%.2f", so a height of 170 cm is formatted as "170.00" before
        // the unit formatter is applied.
        decimalPlaceCount = 2;
        measurementValue = String.format("%%.%df", decimalPlaceCount);
        switch (preferredHeightUnit) {
            case INCH:
                bodyHeightPickerButton.setText(heightFormatterInInch.format(String.format(measurementValue, bodyHeightInInch)));
                break;
            case CM:
            default:
                bodyHeightPickerButton.setText(heightFormatterInCM.format(String.format(measurementValue, userProfile.getHeightInCm())));
                break;
        }

        // Only negative values blank the button; a weight of 0 is shown as "0.0".
        if (userProfile.getWeightInKg() < 0f) {
            bodyWeightPickerButton.setText(null);
        } else {
            decimalPlaceCount = 1;
            measurementValue = String.format("%%.%df", decimalPlaceCount);
            bodyWeightPickerButton.setText(bodyWeightFormatterInKg.format(String.format(measurementValue, userProfile.getWeightInKg())));
        }

        // Same rule for the waist: negative blanks it, 0 shows "0.0" inches.
        if (userProfile.getWaistSizeInCm() < 0f) {
            waistSizePickerButton.setText(null);
        } else {
            decimalPlaceCount = 1;
            measurementValue = String.format("%%.%df", decimalPlaceCount);
            waistSizePickerButton.setText(waistSizeFormatterInInch.format(String.format(measurementValue, LengthStandard.cmToInch((float) userProfile.getWaistSizeInCm()))));
        }

        // Unset options are displayed as the first label, matching the value goNextStep stores for
        // them.
        fillSelectedOption(ethnicityPickerButton, ethnicityOptions, userProfile.getEthnicity() > 0 ? userProfile.getEthnicity() : 1);
        fillSelectedOption(workActivityLevelPickerButton, workActivityLevelOptions, userProfile.getWorkActivityLevel() > 0 ? userProfile.getWorkActivityLevel() : 1);
        fillSelectedOption(leisureActivityLevelPickerButton, leisureActivityLevelOptions, userProfile.getLeisureActivityLevel() > 0 ? userProfile.getLeisureActivityLevel() : 1);
        fillSelectedOption(eatingHabitPickerButton, eatingHabitOptions, userProfile.getEatingHabits() > 0 ? userProfile.getEatingHabits() : 1);
        fillSelectedOption(smokingHabitPickerButton, booleanOptions, userProfile.getSmoking() > 0 ? userProfile.getSmoking() : 1);
        fillSelectedOption(personalDiabetePickerButton, booleanOptions, userProfile.getPersonalDiabetes() > 0 ? userProfile.getPersonalDiabetes() : 1);
        fillSelectedOption(familyDiabetePickerButton, booleanOptions, userProfile.getFamilyDiabetes() > 0 ? userProfile.getFamilyDiabetes() : 1);
        fillSelectedOption(heartDiseasePickerButton, booleanOptions, userProfile.getHeartDisease() > 0 ? userProfile.getHeartDisease() : 1);
        fillSelectedOption(highBloodPressurePickerButton, booleanOptions, userProfile.getHighBloodPressure() > 0 ? userProfile.getHighBloodPressure() : 1);
        fillSelectedOption(majorIllnessTreatmentButton, booleanOptions, userProfile.getMajorIllnessTreatment() > 0 ? userProfile.getMajorIllnessTreatment() : 1);
    }

    /**
     * Maps a 1-based stored value to its label; 0 blanks the button, and a value past the end of
     * the list also blanks it through the caught exception, so 3 against a two-label list reads
     * index 2 and shows nothing.
     */
    private void fillSelectedOption(Button button, List<String> optionList, int value) {
        if (value == 0) {
            button.setText(null);
        } else {
            try {
                int selectedIndex = value - 1;
                button.setText(optionList.get(selectedIndex));
            } catch (IndexOutOfBoundsException e) {
                button.setText(null);
            }
        }
    }

    /**
     * Code 1 or 2 highlights the title and the matching button and tints the section background;
     * any other code clears both buttons and uses the default background.
     */
    private void refreshGenderView() {
        switch (userProfile.getGender()) {
            case 1:
                genderTitleView.setSelected(true);
                maleButton.setSelected(true);
                femaleButton.setSelected(false);
                genderLayout.setBackgroundResource(R.color.profile_gender_bg_male);
                break;
            case 2:
                genderTitleView.setSelected(true);
                maleButton.setSelected(false);
                femaleButton.setSelected(true);
                genderLayout.setBackgroundResource(R.color.profile_gender_bg_female);
                break;
            default:
                genderTitleView.setSelected(false);
                maleButton.setSelected(false);
                femaleButton.setSelected(false);
                genderLayout.setBackgroundResource(R.color.profile_gender_bg_default);
                break;
        }
    }

    /**
     * A null birthday clears the button so its date-pattern hint shows instead.
     */
    private void refreshBirthdayView() {
        if (userProfile.getDateOfBirth() == null) {
            birthdayPickerButton.setText(null);
        } else {
            birthdayPickerButton.setText(FormattingUtil.getInstance().formatDate(userProfile.getDateOfBirth()));
        }
    }

    /**
     * A photo picked in this session wins over the stored URL. The URL image loads asynchronously
     * and is set only on success, so a failed or cancelled load leaves the current image in place;
     * with neither source the view is left unchanged.
     */
    private void refreshAvatorView() {
        if (newProfilePicBitmap != null) {
            avatorImageView.setImageBitmap(newProfilePicBitmap);
        } else if (!TextUtils.isEmpty(userProfile.getProfilePicUrl())) {
            ImageLoader.getInstance().loadImage(userProfile.getProfilePicUrl(), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    avatorImageView.setImageBitmap(loadedImage);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        }
    }

    /**
     * Passes the live userProfile object, so the task's changes to the encoded picture, id and
     * sync flag land on the activity's profile.
     */
    private void executeCreateProfileTask() {
        SaveProfileTask task = new SaveProfileTask();
        task.execute(userProfile);
    }

    /**
     * Shows a progress dialog, sends the profile to the server off the main thread, stores it
     * locally only when the server accepts it, and back on the main thread either finishes the
     * screen or shows an error.
     */
    private class SaveProfileTask extends AsyncTask<UserProfile, Void, UserProfileSaveResponse> {
        @Override
        protected void onPreExecute() {
            showProgressDialog(getString(R.string.progress_saving));
        }

        @Override
        protected UserProfileSaveResponse doInBackground(UserProfile ... params) {
            UserProfile profile = params[0];
            // Encoding runs here on the background thread rather than in the click handler.
            if (newProfilePicBitmap != null) {
                String profilePicEncoded = AppUtil.base64encodeBitmap(newProfilePicBitmap);
                profile.setProfilePicEncoded(profilePicEncoded);
            }

            UserProfileSaveRequest request = new UserProfileSaveRequest(AuthenticatedUser.getInstance().getUserToken(), profile);
            UserProfileSaveResponse response = ApiHelper.getInstance().userProfileSave(request);
            // The local save runs only for a non-null, error-free response with a positive id.
            if (!(response == null || response.hasError()) && response.getUserProfileId() > 0) {
                // store to local database
                if (profile.getId() == 0) {
                    // A new profile takes the server's id; an existing profile keeps its own.
                    profile.setId(response.getUserProfileId());
                }
                // Marked synchronized here, unlike the offline path, which saves with the flag
                // false.
                profile.setSynchronized(true);

                UserProfileDao userProfileDao = UserProfileDao.getInstance();
                userProfileDao.save(profile);
            }
            // Returned even on failure so onPostExecute can report the error on the main thread.
            return response;
        }

        @Override
        protected void onPostExecute(UserProfileSaveResponse response) {
            // The progress dialog is closed before any error dialog is shown.
            hideProgressDialog();

            if (validate(response)) {
                finishOnProfileSaved(response.getUserProfileId());
            }
        }

        /**
         * Returns true only for a non-null response without error. A null response is reported as
         * no network connection. When preprocessError returns true no dialog is shown here;
         * otherwise a translated message is shown when the error code maps to a positive resource
         * id, and the server's reason text when it does not.
         */
        private boolean validate(UserProfileSaveResponse response) {
            int errorMessageResourceId;

            boolean result = false;

            if (response == null) {
                showError(getString(R.string.error_no_network_connection));
            } else if (response.hasError()) {
                if (ApiHelper.getInstance().preprocessError(response)) {
                    // do nothing
                } else if ((errorMessageResourceId = ApiHelper.getInstance().translateErrorMessage(response.getErrorCode())) > 0) {
                    showError(getString(errorMessageResourceId));
                } else {
                    showError(response.getReason());
                }
            } else {
                result = true;
            }

            return result;
        }
    }

    private void finishOnProfileSaved(int userProfileId) {
        // Online, asks UserProfileLoaderService to fetch the saved profile again by id for the
        // signed-in user.
        if (!AuthenticatedUser.getInstance().isOfflineMode()) {
            // reload the saved user profile
            startService(UserProfileLoaderService.makeIntentToRetrieveOneUserProfile(getApplicationContext(), AuthenticatedUser.getInstance().getUserId(), userProfileId));
        }

        // Only the first-profile mode records the id as the user's default profile.
        if (activityActionId == ACTION_CREATE_FIRST_USER_PROFILE) {
            AuthenticatedUser.getInstance().setDefaultProfileId(userProfileId);
        }

        // The caller receives RESULT_OK with no result data.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The dialog is created lazily and is not cancelable, so it stays until hideProgressDialog; a
     * dialog already showing just gets the new message.
     */
    private void showProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new ThemedProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Dismisses and drops the dialog, so the next show creates a new one; calling it again does
     * nothing.
     */
    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Closing the dialog here keeps it from outliving the activity window, which Android
        // reports as a leaked window.
        hideProgressDialog();
        super.onDestroy();
    }

    /**
     * Errors use the current action bar title as the dialog title.
     */
    private void showError(String message) {
        showError(message, super.getActionBarTitle());
    }

    /**
     * One error dialog is reused; if it is already showing it is dismissed first so the new
     * message and title replace the old ones. The OK button only closes it.
     */
    private void showError(String message, String title) {
        if (errorDialog == null) {
            errorDialog = new ThemedAlertDialog(this);
            errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        } else if (errorDialog.isShowing()) {
            errorDialog.dismiss();
        }

        errorDialog.setMessage(message);
        errorDialog.setTitle(title);
        errorDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_GRANT_PERMISSION:
                // Both results are checked, storage and camera in the requested order. The prompt
                // opens only when both permissions were granted.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    promptForNewPhoto();
                }
                break;
            // Other request codes are ignored.
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both photo sources continue only on RESULT_OK; a cancelled camera or gallery returns
        // silently.
        if ((requestCode == REQUEST_CODE_TAKE_PHOTO_FROM_CAMERA || requestCode == REQUEST_CODE_PICK_PHOTO) && resultCode == Activity.RESULT_OK) {
            Uri photoUri;
            if (requestCode == REQUEST_CODE_TAKE_PHOTO_FROM_CAMERA) {
                // Some camera apps return no intent or no data URI when EXTRA_OUTPUT is set, so
                // the saved file URI is used instead.
                if (data == null || data.getData() == null) {
                    photoUri = cameraPhotoUri;
                } else {
                    photoUri = data.getData();
                }

                if (photoUri == null) {
                    Toast.makeText(this, R.string.profile_picking_error_failed_take_photo_from_camera, Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                // A gallery result carries its URI only in the returned intent.
                photoUri = data.getData();

                if (photoUri == null) {
                    Toast.makeText(this, R.string.profile_picking_error_failed_pick_photo, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // Turns the URI into a bitmap, telling the helper whether it came from the camera; a
            // null result keeps the previous photo and shows no message.
            Bitmap bitmap = AppUtil.resolveReceivedPhoto(this, requestCode == REQUEST_CODE_TAKE_PHOTO_FROM_CAMERA, photoUri, 800, 800);
            if (bitmap != null) {
                newProfilePicBitmap = bitmap;
                refreshAvatorView();
            }
        }
    }
}
