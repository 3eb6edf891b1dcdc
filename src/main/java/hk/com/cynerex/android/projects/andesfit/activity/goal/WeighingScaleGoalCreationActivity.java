/*
 * Lets the user set a body-weight goal, made of a target weight and an end date, measured against
 * their latest scale reading, and then submit it. onCreate loads any saved or passed-in goal and
 * reads the last weight via fetchLastMeasure. It builds defaults when nothing was passed, wires
 * the views and draws them with refreshView. The target picker feeds applyBodyWeightTargetValue,
 * which converts the number into kg, pound and stone and chooses weight gain or weight loss; the
 * unit toggle and the date picker change shared fields and redraw through refreshView. The create
 * button runs validateInputs, then executeCreateGoalTask, which closes the screen with RESULT_OK
 * once the server call succeeds.
 */
package hk.com.cynerex.android.projects.andesfit.activity.goal;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.BaseSessionRequiredInnerActivity;
import hk.com.cynerex.android.projects.andesfit.api.executor.CreateGoalTaskExecutor;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureSetDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureValueDao;
import hk.com.cynerex.android.projects.andesfit.db.model.Goal;
import hk.com.cynerex.android.projects.andesfit.db.model.GoalValue;
import hk.com.cynerex.android.projects.andesfit.db.model.Measure;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureSet;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureValue;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;
import hk.com.cynerex.android.projects.andesfit.goal.GoalType;
import hk.com.cynerex.android.projects.andesfit.measure.AbstractMeasurementInterpreter;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.metric.AbstractMetricFormatter;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.metric.standard.WeightStandard;
import hk.com.cynerex.android.projects.andesfit.service.GoalLoaderService;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.ui.ActionBarHelper;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.NumberPickerDialog;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedAlertDialog;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedDatePickerDialog;
import hk.com.cynerex.android.projects.andesfit.util.FormattingUtil;
import hk.com.cynerex.android.projects.andesfit.view.MeasureValueDetailView;
import hk.com.cynerex.android.projects.andesfit.view.row.SimpleSettingRow;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WeighingScaleGoalCreationActivity extends BaseSessionRequiredInnerActivity {

    /**
     * Log tag, used around starting the goal list reload service.
     */
    private static final String TAG = WeighingScaleGoalCreationActivity.class.getSimpleName();

    ///////////////////////////////////////////////////////////////////////////
    // local variables
    ///////////////////////////////////////////////////////////////////////////
    private MeasureValueDetailView lastMeasureValueView;
    /**
     * Text shown in place of the reading meter when the age rules in refreshView hide the meter.
     */
    private TextView measureValueBodyWeightEmptyMeterView;
    private NumberPickerDialog bodyWeightDialog;
    private SimpleSettingRow bodyWeightGoalValueSettingView;
    private SimpleSettingRow goalEndedAtSettingView;
    private Button createGoalButton;
    private DatePickerDialog goalEndedAtPickerDialog;

    /**
     * Created on the first error and reused for every later message.
     */
    private ThemedAlertDialog errorDialog;

    //the following values hold the goal being created
    private Goal goal;
    /**
     * The same target held in three units; applyBodyWeightTargetValue updates all three together
     * so whichever unit is displayed shows the same weight, and all three are sent on creation.
     */
    private GoalValue goalWeightValueInKg;
    private GoalValue goalWeightValueInPound;
    private GoalValue goalWeightValueInStone;

    /**
     * Built on the first create tap and reused by later taps.
     */
    private CreateGoalTaskExecutor createGoalTaskExecutor;

    /**
     * Latest scale measure for the default profile, or null when none exists; passed to the detail
     * view along with the reading in the active unit.
     */
    private Measure lastMeasure = null;

    /**
     * Readings of that measure in each unit; any may be null, and the unit toggle skips units
     * whose reading is null.
     */
    private MeasureValue lastBodyWeightMeasureValueInKG = null;
    private MeasureValue lastBodyWeightMeasureValueInPound = null;
    private MeasureValue lastBodyWeightMeasureValueInStone = null;
    /**
     * Reference weight for the gain and loss rules: the kg reading, or the profile weight when
     * that reading is missing or not above zero.
     */
    private float lastBodyWeightInKg = 0;

    /**
     * Bounds around the reference weight, each 1 kg away; a target strictly between them is
     * rejected. Example: a reference of 70 kg gives 69 and 71.
     */
    private float maxGoalForWeightLossInKg = 0;
    private float minGoalForWeightGainInKg = 0;

    private AbstractMeasurementInterpreter bodyWeightInterpreter;
    /**
     * Handles the unit toggle on the reading view by stepping from KG to POUND to STONE and back
     * to KG, skipping any unit with no stored reading.
     */
    private MeasureValueDetailView.MeasureValueViewListener measureValueBodyWeightViewListener = new MeasureValueDetailView.MeasureValueViewListener() {
        @Override
        public void onToggleUnitButtonClicked(View notifyingObject, MeasurementUnit measurementUnit) {
            // A null unit resets the display to kg.
            if (measurementUnit == null) {
                activeBodyWeightDisplayUnit = MeasurementUnit.KG;
            } else {
                // If neither of the other units has a reading, the active unit stays as it was.
                // Example: active KG, no pound reading and a stone reading present, so STONE is
                // chosen.
                switch (measurementUnit) {
                    case KG: {
                        if (lastBodyWeightMeasureValueInPound != null) {
                            activeBodyWeightDisplayUnit = MeasurementUnit.POUND;
                        } else if (lastBodyWeightMeasureValueInStone != null) {
                            activeBodyWeightDisplayUnit = MeasurementUnit.STONE;
                        }

                        break;
                    }
                    case POUND: {
                        if (lastBodyWeightMeasureValueInStone != null) {
                            activeBodyWeightDisplayUnit = MeasurementUnit.STONE;
                        } else if (lastBodyWeightMeasureValueInKG != null) {
                            activeBodyWeightDisplayUnit = MeasurementUnit.KG;
                        }

                        break;
                    }
                    // Reached from STONE and from any other unit, and tries kg first.
                    default: {
                        if (lastBodyWeightMeasureValueInKG != null) {
                            activeBodyWeightDisplayUnit = MeasurementUnit.KG;
                        } else if (lastBodyWeightMeasureValueInPound != null) {
                            activeBodyWeightDisplayUnit = MeasurementUnit.POUND;
                        }

                        break;
                    }
                }
            }

            // Redraws so the reading, the target and the picker all follow the new unit.
            refreshView();
        }
    };

    /**
     * Unit in which both the reading and the target are shown and in which the picker takes input;
     * it starts as the user's preferred weight unit.
     */
    private MeasurementUnit activeBodyWeightDisplayUnit;
    private AbstractMetricFormatter bodyWeightFormatterInKg = MeasurementUnit.makeMetricFormatter(MeasurementUnit.KG);
    private AbstractMetricFormatter bodyWeightFormatterInPound = MeasurementUnit.makeMetricFormatter(MeasurementUnit.POUND);
    private AbstractMetricFormatter bodyWeightFormatterInStone = MeasurementUnit.makeMetricFormatter(MeasurementUnit.STONE);

    /**
     * Posts error dialogs so they run after the current callback returns.
     */
    private Handler handler = new Handler();

    ///////////////////////////////////////////////////////////////////////////
    // static variables
    ///////////////////////////////////////////////////////////////////////////
    private static final String EXTRA_GOAL;
    private static final String EXTRA_GOAL_WEIGHT_VALUE_IN_KG;
    private static final String EXTRA_GOAL_WEIGHT_VALUE_IN_POUND;
    private static final String EXTRA_GOAL_WEIGHT_VALUE_IN_STONE;

    static {
        // Each key is later prefixed with MainApplication.getAppPackageName(), giving the package
        // name followed by ".WeighingScaleGoalCreationActivity.goal" and so on; saving and loading
        // must use the same prefix.
        EXTRA_GOAL = "." + WeighingScaleGoalCreationActivity.class.getSimpleName() + ".goal";
        EXTRA_GOAL_WEIGHT_VALUE_IN_KG = "." + WeighingScaleGoalCreationActivity.class.getSimpleName() + ".goalWeightValueInKg";
        EXTRA_GOAL_WEIGHT_VALUE_IN_POUND = "." + WeighingScaleGoalCreationActivity.class.getSimpleName() + ".goalWeightValueInPound";
        EXTRA_GOAL_WEIGHT_VALUE_IN_STONE = "." + WeighingScaleGoalCreationActivity.class.getSimpleName() + ".goalWeightValueInStone";
    }

    ///////////////////////////////////////////////////////////////////////////
    // Activity lifecycle
    ///////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTitle(R.string.goal_actionbar_title_goal_creation_weight);
        super.getActionBarHelper().setActionIcon(ActionBarHelper.VisibleActionBarIcon.BACK_ICON);

        //if the activity is recreated, the fields saved in savedInstanceState are going to replace those fields with actual value
        if (savedInstanceState == null) {
            // Without saved state, the launching intent's extras are read with the same keys, so a
            // caller can pass a prepared goal and its values.
            savedInstanceState = getIntent().getExtras();
        }

        initFromBundle(savedInstanceState);

        // The display unit starts from the user's weight preference on every creation; it is not
        // part of the saved state.
        activeBodyWeightDisplayUnit = AuthenticatedUser.getInstance().getPreferredMetricUnit(MeasurementType.WEIGHT);
        // Must run before the defaults below, because they build the target from
        // lastBodyWeightInKg.
        fetchLastMeasure();

        // Only a brand new goal gets defaults; a restored or passed-in goal keeps its own values.
        if (goal == null) {
            goal = new Goal();
            goal.setUserProfile(AuthenticatedUser.getInstance().getDefaultUserProfile());

            // The default end date is 365 days from now.
            Calendar defaultEndDateCal = Calendar.getInstance();
            defaultEndDateCal.add(Calendar.DAY_OF_MONTH, 365);
            goal.setEndedAt(defaultEndDateCal.getTime());

            goalWeightValueInKg = new GoalValue();
            goalWeightValueInKg.setGoal(goal);
            goalWeightValueInKg.setGoalUnit(MeasurementUnit.KG);

            //the goalTypeId can be adjusted once the user has set the goal value inside applyBodyWeightTargetValue
            goal.setGoalTypeId(GoalType.WEIGHT_GAIN.ordinal());

            //default target is 1 kg above the last body weight
            goalWeightValueInKg.setValue(lastBodyWeightInKg+1);

            // The pound and stone defaults are derived from the kg target, so all three start in
            // step.
            goalWeightValueInPound = new GoalValue();
            goalWeightValueInPound.setGoal(goal);
            goalWeightValueInPound.setGoalUnit(MeasurementUnit.POUND);
            //default
            goalWeightValueInPound.setValue(WeightStandard.kgToPound(goalWeightValueInKg.getValue()));

            goalWeightValueInStone = new GoalValue();
            goalWeightValueInStone.setGoal(goal);
            goalWeightValueInStone.setGoalUnit(MeasurementUnit.STONE);
            //default
            goalWeightValueInStone.setValue(WeightStandard.kgToStone(goalWeightValueInKg.getValue()));
        }

        // The views must exist before refreshView runs, since it writes into them.
        initUIElement();

        // The interpreter supplies the number format string used to show the target and the error
        // thresholds.
        bodyWeightInterpreter = MeasurementType.makeMeasurementInterpreter(MeasurementType.WEIGHT);
        // All three formatters get the same relative size.
        bodyWeightFormatterInKg.setMeasureValueRelativeSize(1.0f);
        bodyWeightFormatterInPound.setMeasureValueRelativeSize(1.0f);
        bodyWeightFormatterInStone.setMeasureValueRelativeSize(1.0f);

        refreshView();
    }

    /**
     * Reads the goal and its three values from a bundle under the prefixed keys. Each key is
     * optional, and a missing key leaves its field as it was; a null bundle changes nothing.
     */
    private void initFromBundle(Bundle bundle) {
        if (bundle != null) {
            String appPackageName = MainApplication.getAppPackageName();
            String extraKey = null;

            extraKey = appPackageName+EXTRA_GOAL;
            if (bundle.containsKey(extraKey)) {
                goal = bundle.getParcelable(extraKey);
            }

            extraKey = appPackageName+EXTRA_GOAL_WEIGHT_VALUE_IN_KG;
            if (bundle.containsKey(extraKey)) {
                goalWeightValueInKg = bundle.getParcelable(extraKey);
            }

            extraKey = appPackageName+EXTRA_GOAL_WEIGHT_VALUE_IN_POUND;
            if (bundle.containsKey(extraKey)) {
                goalWeightValueInPound = bundle.getParcelable(extraKey);
            }

            extraKey = appPackageName+EXTRA_GOAL_WEIGHT_VALUE_IN_STONE;
            if (bundle.containsKey(extraKey)) {
                goalWeightValueInStone = bundle.getParcelable(extraKey);
            }
        }
    }

    /**
     * Saves the goal and all three values under the same prefixed keys that initFromBundle reads,
     * so a recreated activity resumes the edit.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        String appPackageName = MainApplication.getAppPackageName();
        outState.putParcelable(appPackageName+EXTRA_GOAL, goal);
        outState.putParcelable(appPackageName+EXTRA_GOAL_WEIGHT_VALUE_IN_KG, goalWeightValueInKg);
        outState.putParcelable(appPackageName+EXTRA_GOAL_WEIGHT_VALUE_IN_POUND, goalWeightValueInPound);
        outState.putParcelable(appPackageName+EXTRA_GOAL_WEIGHT_VALUE_IN_STONE, goalWeightValueInStone);
        super.onSaveInstanceState(outState);
    }

    /**
     * Re-applies the saved bundle that onCreate has already read, so the fields end up the same;
     * no redraw is triggered here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        initFromBundle(savedInstanceState);
    }

    /**
     * Loads the default profile's latest scale measure, then its weight set and that set's value
     * in each unit, and derives the reference weight and the two bounds from them.
     */
    private void fetchLastMeasure() {
        AuthenticatedUser authenticatedUser = AuthenticatedUser.getInstance();
        lastMeasure = MeasureDao.getInstance().getLatestMeasure(authenticatedUser.getDefaultProfileId(), MeasurementType.SCALE.ordinal());

        // Cleared first so that a measure lacking a weight set or a unit leaves no reading behind
        // from an earlier call.
        lastBodyWeightMeasureValueInKG = null;
        lastBodyWeightMeasureValueInPound = null;
        lastBodyWeightMeasureValueInStone = null;
        lastBodyWeightInKg = 0;

        if (lastMeasure != null) {
            MeasureSet measureSet = MeasureSetDao.getInstance().getByMeasureIdAndMeasureSubTypeId(lastMeasure.getId(), MeasurementType.WEIGHT.ordinal());
            if (measureSet != null) {
                lastBodyWeightMeasureValueInKG = MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(measureSet.getId(), MeasurementUnit.KG.ordinal());
                lastBodyWeightMeasureValueInPound = MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(measureSet.getId(), MeasurementUnit.POUND.ordinal());
                lastBodyWeightMeasureValueInStone = MeasureValueDao.getInstance().getByMeasureSetIdAndMeasureUnitId(measureSet.getId(), MeasurementUnit.STONE.ordinal());

                if (lastBodyWeightMeasureValueInKG != null) {
                    // Only the kg reading sets the reference weight; the pound and stone readings
                    // are used for display alone.
                    lastBodyWeightInKg = lastBodyWeightMeasureValueInKG.getRawValue();
                }
            }
        }

        //fall back to the weight in the user profile when no scale reading is available
        if (lastBodyWeightInKg <= 0) {
            lastBodyWeightInKg = (float)AuthenticatedUser.getInstance().getDefaultUserProfile().getWeightInKg();
        }

        // Example: a reference of 70 kg makes 69 kg the highest loss target and 71 kg the lowest
        // gain target.
        maxGoalForWeightLossInKg = lastBodyWeightInKg-1;
        minGoalForWeightGainInKg = lastBodyWeightInKg+1;
    }

    /**
     * Redraws the reading meter, the target row, the picker and the end-date row from the current
     * fields; called after the unit, the target or the end date changes.
     */
    private void refreshView() {
        UserProfile userProfile = AuthenticatedUser.getInstance().getDefaultUserProfile();

        boolean showLastMeasureValueMeter = true;
        // The meter shows only for ages 18 to 60 inclusive; outside that range, a text explaining
        // why replaces it.
        if (userProfile.getAge() < 18) {
            measureValueBodyWeightEmptyMeterView.setText(R.string.weighing_scale_body_weight_meter_inapplicable_due_to_underaged);
            showLastMeasureValueMeter = false;
        } else if (userProfile.getAge() > 60) {
            measureValueBodyWeightEmptyMeterView.setText(R.string.weighing_scale_body_weight_meter_inapplicable_due_to_overaged);
            showLastMeasureValueMeter = false;
        }

        lastMeasureValueView.setShowReadingMeter(showLastMeasureValueMeter);
        measureValueBodyWeightEmptyMeterView.setVisibility(showLastMeasureValueMeter ? View.GONE : View.VISIBLE);

        AbstractMetricFormatter metricFormatter;
        float goalValue = 0;

        // Picks the reading, the formatter and the stored target for the active unit; any unit
        // other than pound or stone falls back to kg.
        switch (activeBodyWeightDisplayUnit) {
            case POUND: {
                lastMeasureValueView.fillData(bodyWeightInterpreter, lastMeasure, lastBodyWeightMeasureValueInPound);

                metricFormatter = bodyWeightFormatterInPound;
                goalValue = goalWeightValueInPound.getValue();

                break;
            }
            case STONE: {
                lastMeasureValueView.fillData(bodyWeightInterpreter, lastMeasure, lastBodyWeightMeasureValueInStone);

                metricFormatter = bodyWeightFormatterInStone;
                goalValue = goalWeightValueInStone.getValue();

                break;
            }
            default:
                lastMeasureValueView.fillData(bodyWeightInterpreter, lastMeasure, lastBodyWeightMeasureValueInKG);

                metricFormatter = bodyWeightFormatterInKg;
                goalValue = goalWeightValueInKg.getValue();

                break;
        }

        // Keeps the picker opening on the current target in the shown unit.
        bodyWeightDialog.setUnit(metricFormatter.getUnit());
        bodyWeightDialog.setInitialValue(goalValue);
        // The number is first formatted with the interpreter's format string, then passed through
        // the unit formatter.
        bodyWeightGoalValueSettingView.setValueViewText(metricFormatter.format(getString(bodyWeightInterpreter.getRawMetricValueFormatStringResId(), goalValue)));

        if (goal.getEndedAt() == null) {
            goalEndedAtSettingView.setValueViewText(null);
        } else {
            goalEndedAtSettingView.setValueViewText(FormattingUtil.getInstance().formatDate(goal.getEndedAt()));
        }
    }

    /**
     * Inflates the layout, looks up the views and attaches the handlers for the target row, the
     * end-date row and the create button.
     */
    private void initUIElement() {
        setContentView(R.layout.activity_weighing_scale_goal_creation);
        lastMeasureValueView = (MeasureValueDetailView) findViewById(R.id.lastMeasureValueView);
        measureValueBodyWeightEmptyMeterView = (TextView) findViewById(R.id.measureValueBodyWeightEmptyMeterView);
        bodyWeightGoalValueSettingView = (SimpleSettingRow) findViewById(R.id.goalValueSettingView);
        goalEndedAtSettingView = (SimpleSettingRow) findViewById(R.id.goalEndedAtSettingView);
        createGoalButton = (Button) findViewById(R.id.manageGoalButton);

        lastMeasureValueView.setListener(measureValueBodyWeightViewListener);

        bodyWeightDialog = new NumberPickerDialog(this);
        bodyWeightDialog.setDecimalPlaceCount(1);
        // The picker accepts 0 to 999.9 with one decimal place. A value of 0 can pass the gain and
        // loss rules as a loss target but is rejected later by validateInputs.
        bodyWeightDialog.setRange(999.9f, 0);
        bodyWeightDialog.setNumberPickerDialogListener(new NumberPickerDialog.NumberPickerDialogListener() {
            @Override
            public void onNumberPicked(float newNumber, MeasurementUnit unit) {
                // The picked number is in the active unit; refreshView then shows either the new
                // target or, when it is rejected, the unchanged one.
                applyBodyWeightTargetValue(newNumber);
                refreshView();
            }
        });
        bodyWeightGoalValueSettingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bodyWeightDialog.show();
            }
        });
        goalEndedAtSettingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The date dialog is built on the first tap and then kept.
                if (goalEndedAtPickerDialog == null) {
                    createDatePickerDialog();
                }

                goalEndedAtPickerDialog.show();
            }
        });

        createGoalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The goal is submitted only when both the target and the end date pass
                // validation.
                if (validateInputs()) {
                    executeCreateGoalTask();
                }
            }
        });
    }

    /**
     * Builds the end-date dialog, limited to the range from tomorrow to one year from now. Because
     * the dialog is kept, these limits are the ones computed on the first tap.
     */
    private void createDatePickerDialog() {
        Calendar tomorrowCal = Calendar.getInstance();
        tomorrowCal.add(Calendar.DAY_OF_MONTH, 1);
        Calendar oneYearLaterCal = Calendar.getInstance();
        oneYearLaterCal.add(Calendar.YEAR, 1);

        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar goalDateCal = Calendar.getInstance();
                // Clearing before set drops the current time of day, so the stored end date is
                // midnight of the chosen day; monthOfYear is zero-based, as Calendar expects.
                goalDateCal.clear();
                goalDateCal.set(year, monthOfYear, dayOfMonth);

                goal.setEndedAt(new Date(goalDateCal.getTimeInMillis()));
                refreshView();
            }
        };

        Calendar initialDateCal = Calendar.getInstance();
        initialDateCal.clear();
        // Opens on the goal's end date, or on tomorrow when none is set.
        if (goal.getEndedAt() == null) {
            initialDateCal.setTime(tomorrowCal.getTime());
        } else {
            initialDateCal.setTime(goal.getEndedAt());
        }

        DatePickerDialog dateDialog =  new ThemedDatePickerDialog(this, dateSetListener,
                initialDateCal.get(Calendar.YEAR),
                initialDateCal.get(Calendar.MONTH),
                initialDateCal.get(Calendar.DAY_OF_MONTH));

        goalEndedAtPickerDialog = dateDialog;
        dateDialog.getDatePicker().setMinDate(tomorrowCal.getTimeInMillis());
        dateDialog.getDatePicker().setMaxDate(oneYearLaterCal.getTimeInMillis());
    }

    /**
     * Converts a target entered in the active unit into all three units, checks it against the
     * reference weight and the two bounds, and sets the goal type.
     */
    private void applyBodyWeightTargetValue(float newGoalValue) {
        //check what is the displayUnit, and reflect the choice
        float inKgValue;
        float inPoundValue;
        float inStoneValue;

        boolean errorValidated = false;

        // The entered unit keeps the exact number, and the others are derived through kg. Example:
        // for a pound entry, kg comes from poundToKG and stone from that kg value.
        switch (activeBodyWeightDisplayUnit) {
            case POUND: {
                inPoundValue = newGoalValue;
                inKgValue = WeightStandard.poundToKG(newGoalValue);
                inStoneValue = WeightStandard.kgToStone(inKgValue);

                break;
            }
            case STONE: {
                inStoneValue = newGoalValue;
                inKgValue = WeightStandard.stoneToKG(newGoalValue);
                inPoundValue = WeightStandard.kgToPound(inKgValue);

                break;
            }
            default:
                inKgValue = newGoalValue;
                inPoundValue = WeightStandard.kgToPound(inKgValue);
                inStoneValue = WeightStandard.kgToStone(inKgValue);

                break;
        }

        // Example with a reference of 70 kg: 72 becomes a gain goal and 68 a loss goal, while
        // 70.5, 70 and 69.5 fall within 1 kg and are rejected.
        if (inKgValue >= lastBodyWeightInKg) {
            if (inKgValue < minGoalForWeightGainInKg) {
                final float finalMinGoalForWeightGainInKg = minGoalForWeightGainInKg;
                // The error is posted rather than shown at once, so it opens after the picker
                // callback finishes.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showError(getString(R.string.goal_weight_gain_error_goal_value_too_low, formatWeightInUserPreferredUnit(finalMinGoalForWeightGainInKg)));
                    }
                });

                errorValidated = true;
            } else {
                goal.setGoalTypeId(GoalType.WEIGHT_GAIN.ordinal());
            }
        } else if (inKgValue <= lastBodyWeightInKg) {
            if (inKgValue > maxGoalForWeightLossInKg) {
                final float finalMaxGoalForWeightLossInKg = maxGoalForWeightLossInKg;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showError(getString(R.string.goal_weight_loss_error_goal_value_too_high, formatWeightInUserPreferredUnit(finalMaxGoalForWeightLossInKg)));
                    }
                });

                errorValidated = true;
            } else {
                goal.setGoalTypeId(GoalType.WEIGHT_LOSS.ordinal());
            }
        }

        // On rejection, the three stored values and the goal type stay unchanged.
        if (errorValidated) {
            return;
        }

        goalWeightValueInKg.setValue(inKgValue);
        goalWeightValueInPound.setValue(inPoundValue);
        goalWeightValueInStone.setValue(inStoneValue);
    }

    /**
     * Formats a kg weight in the active display unit, not the stored preference, converting to
     * pound or stone first; it is used for the threshold in error messages.
     */
    private CharSequence formatWeightInUserPreferredUnit(float weightInKg) {
        CharSequence formattedValue;

        switch (activeBodyWeightDisplayUnit) {
            case POUND: {
                formattedValue = bodyWeightFormatterInPound.format(getString(bodyWeightInterpreter.getRawMetricValueFormatStringResId(), WeightStandard.kgToPound(weightInKg)));

                break;
            }
            case STONE: {
                formattedValue = bodyWeightFormatterInStone.format(getString(bodyWeightInterpreter.getRawMetricValueFormatStringResId(), WeightStandard.kgToStone(weightInKg)));

                break;
            }
            default:
                formattedValue = bodyWeightFormatterInKg.format(getString(bodyWeightInterpreter.getRawMetricValueFormatStringResId(), weightInKg));

                break;
        }

        return formattedValue;
    }

    /**
     * Collects a line for each missing input, meaning a target not above zero or no end date, and
     * shows them together in one posted error. Returns true only when both are present.
     */
    private boolean validateInputs() {
        //check if all input value is provided
        StringBuilder errorMessageBuilder = new StringBuilder();
        if (goalWeightValueInKg.getValue() <= 0) {
            errorMessageBuilder.append(getString(R.string.goal_creation_error_missing_target_weight));
            errorMessageBuilder.append("\n");
        }

        if (goal.getEndedAt() == null) {
            errorMessageBuilder.append(getString(R.string.goal_creation_error_missing_end_date));
            errorMessageBuilder.append("\n");
        }

        final String errorMessage = errorMessageBuilder.toString();
        if (!TextUtils.isEmpty(errorMessage)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showError(errorMessage);
                }
            });

            return false;
        }

        return true;
    }

    /**
     * Sends the goal with its kg, pound and stone values, in that order, under the weight
     * measurement type name.
     */
    private void executeCreateGoalTask() {
        if (createGoalTaskExecutor == null) {
            createGoalTaskExecutor = new CreateGoalTaskExecutor(this, getActionBarTitle());
            // The listener is attached only once, when the executor is created.
            createGoalTaskExecutor.setTaskExecutorListener(new CreateGoalTaskExecutor.TaskExecutorListener() {
                @Override
                public void onCreateSucceededInBackgroundThread() {
                    //start a service to request GoalLoaderService to reload goal from server through the intent
                    Log.i(TAG, "Going to send intent to GoalLoaderService");
                    // After the server accepts the goal, asks GoalLoaderService to fetch the
                    // current goal list for this user and profile.
                    startService(GoalLoaderService.makeIntentToRetrieveCurrentGoalList(WeighingScaleGoalCreationActivity.this, AuthenticatedUser.getInstance().getUserId(), AuthenticatedUser.getInstance().getDefaultProfileId()));
                    Log.i(TAG, "Sent intent to GoalLoaderService");
                }

                @Override
                public void onCreateSucceededInUIThread() {
                    // On the UI thread, the screen then closes with RESULT_OK.
                    finishOnGoalCreated();
                }
            });
        }

        List<GoalValue> goalValueList = new ArrayList<>();
        goalValueList.add(goalWeightValueInKg);
        goalValueList.add(goalWeightValueInPound);
        goalValueList.add(goalWeightValueInStone);
        createGoalTaskExecutor.execute(MeasurementType.WEIGHT.toString(), goal, goalValueList);
    }

    /**
     * Reports success to the calling screen before closing.
     */
    private void finishOnGoalCreated() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Uses the action bar title as the dialog title.
     */
    private void showError(String errorMessage) {
        showError(errorMessage, getActionBarTitle());
    }

    /**
     * Reuses one dialog: a dialog that is already showing is dismissed before its message and
     * title are replaced, and then it is shown again.
     */
    private void showError(String errorMessage, String title) {
        if (errorDialog == null) {
            errorDialog = new ThemedAlertDialog(WeighingScaleGoalCreationActivity.this);
            // The OK handler does no work of its own.
            errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
        } else if (errorDialog.isShowing()) {
            errorDialog.dismiss();
        }

        errorDialog.setMessage(errorMessage);
        errorDialog.setTitle(title);
        errorDialog.show();
    }
}
