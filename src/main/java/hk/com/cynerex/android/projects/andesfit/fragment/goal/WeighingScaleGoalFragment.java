/*
 * Shows the signed-in user's active weight-gain or weight-loss goal for the default profile: a
 * ring, a status cover, a star rating, the weight offset, the dates and the initial, current and
 * target weights. When no goal is active it shows an instruction to create one instead.
 * fetchAndRefreshView is the one refresh path. It reloads the latest scale measure and the active
 * goal through the DAO singletons, resets the text views to placeholders and fills them with the
 * formatters built in onResume, so it needs both initUIElement and onResume to have run first. It
 * runs on resume, on the goal-list broadcast (registered only between onResume and onPause), after
 * a stop succeeds, and after a measurement activity returns RESULT_OK. The manage button switches
 * between creating a goal, which needs an existing measure, and stopping the current one.
 */
package hk.com.cynerex.android.projects.andesfit.fragment.goal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.goal.WeighingScaleGoalCreationActivity;
import hk.com.cynerex.android.projects.andesfit.activity.manualMeasurement.ManualMeasurementActivity;
import hk.com.cynerex.android.projects.andesfit.activity.weighingScale.WeighingScaleMeasurementActivity;
import hk.com.cynerex.android.projects.andesfit.api.executor.StopGoalTaskExecutor;
import hk.com.cynerex.android.projects.andesfit.db.dao.GoalDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.GoalMeasureSetDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.GoalMeasureValueDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.GoalValueDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureDao;
import hk.com.cynerex.android.projects.andesfit.db.model.Goal;
import hk.com.cynerex.android.projects.andesfit.db.model.GoalMeasureSet;
import hk.com.cynerex.android.projects.andesfit.db.model.GoalMeasureValue;
import hk.com.cynerex.android.projects.andesfit.db.model.GoalValue;
import hk.com.cynerex.android.projects.andesfit.db.model.Measure;
import hk.com.cynerex.android.projects.andesfit.goal.GoalDrawable;
import hk.com.cynerex.android.projects.andesfit.goal.GoalType;
import hk.com.cynerex.android.projects.andesfit.measure.AbstractMeasurementInterpreter;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.metric.AbstractMetricFormatter;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.service.GoalLoaderService;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.OptionPickerDialog;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedAlertDialog;
import hk.com.cynerex.android.projects.andesfit.util.FormattingUtil;

import java.util.ArrayList;
import java.util.List;

public class WeighingScaleGoalFragment extends Fragment {

    /**
     * Used as the log tag and as part of the bundle key below.
     */
    public static final String TAG = "WeighingScaleGoalFragment";
    /**
     * Only a key suffix: every read and write prefixes it with the app package name, so with
     * package "a.b" the full key is "a.b.WeighingScaleGoalFragment.goal".
     */
    public static final String EXTRA_GOAL = "." + TAG + ".goal";

    /**
     * Request codes for startActivityForResult. onActivityResult refreshes only for the two
     * measurement codes. A result for 1024 triggers no refresh there; the view is refreshed by
     * onResume when the fragment comes back instead.
     */
    private static final int REQUEST_CODE_CREATE_GOAL = 1024;
    private static final int REQUEST_CODE_CREATE_MANUAL_MEASUREMENT = 1025;
    private static final int REQUEST_CODE_START_MEASUREMENT = 1026;

    /**
     * The goal is stored under the package-prefixed key and read back by initFromBundle.
     * fetchAndRefreshView later overwrites latestGoal from the database, so this argument only
     * matters until the first refresh.
     */
    public static WeighingScaleGoalFragment newInstance(Goal activeGoal) {
        String packageName = MainApplication.getAppPackageName();
        Bundle arguments = new Bundle();
        arguments.putParcelable(packageName + EXTRA_GOAL, activeGoal);
        WeighingScaleGoalFragment fragment = new WeighingScaleGoalFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Filter and receiver are built once in onCreate and registered and unregistered on every
     * resume and pause.
     */
    private IntentFilter currentGoalListRetrievedFilter;
    private BroadcastReceiver currentGoalListRetrievedReceiver;
    /**
     * Created lazily on the first stop request and reused after that, so its listener is attached
     * only once.
     */
    private StopGoalTaskExecutor stopGoalTaskExecutor;
    /**
     * Holds enum ordinals used as goal type ids in the DAO query, so they depend on the
     * declaration order of GoalType.
     */
    private List<Integer> targetGoalTypeIds;

    /**
     * Null means no active goal. It is replaced on each refresh and read by the cover click
     * listener, the manage button and executeStopGoalTask.
     */
    private Goal latestGoal = null;
    /**
     * Latest SCALE measure for the default profile. When it is null, goal creation is blocked by
     * promptRequireMeasurement.
     */
    private Measure latestMeasure;
    private AbstractMeasurementInterpreter bodyWeightInterpreter;
    private MeasurementUnit preferredWeightUnit;
    /**
     * Both formatters are rebuilt on each onResume from the preferred unit. The subtitle
     * formatter's unit id picks which stored values are read, and the offset formatter also takes
     * the status color.
     */
    private AbstractMetricFormatter weightFormatterForOffsetValue;
    private AbstractMetricFormatter weightFormatterForSubtitleView;

    /**
     * Kept as a field so a dialog that is still showing can be dismissed before a new one replaces
     * it.
     */
    private ThemedAlertDialog confirmationDialog;
    private ThemedAlertDialog helpDialog;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment. It is
     * used to post view changes after the cover is tapped.
     */
    private Handler handler = new Handler();

    //Ui Element
    private ImageButton helpButton;
    /**
     * The background of the goal circle. Its level, set to a GoalRingDrawableLevel ordinal,
     * selects how the ring looks.
     */
    private Drawable goalCircleLayoutBackgroundDrawable;
    private ImageView goalStatusCoverImageView;
    private ViewGroup goalCircleContentLayout;
    private ViewGroup goalDetailLayout;
    private TextView goalInstructionView;
    private ViewGroup goalRatingLayout;
    private ImageView goalRatingStar1View;
    private ImageView goalRatingStar2View;
    private ImageView goalRatingStar3View;
    private ImageView goalRatingStar4View;
    private ImageView goalRatingStar5View;
    private TextView goalTypeSubtitleView;
    private TextView goalOffsetView;
    private TextView goalStartDateView;
    private TextView goalEndDateView;
    private TextView goalInitialValueView;
    private TextView goalLatestValueLabelView;
    private TextView goalLatestValueView;
    private TextView goalTargetValueView;
    private Button manageGoalButton;

    public WeighingScaleGoalFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so a recreated fragment restores the goal it last
        // saved rather than the one first passed to newInstance.
        initFromBundle(savedInstanceState != null ? savedInstanceState : getArguments());

        // Supplies the format string resource used for every weight number shown in
        // fetchAndRefreshView.
        bodyWeightInterpreter = MeasurementType.makeMeasurementInterpreter(MeasurementType.WEIGHT);

        currentGoalListRetrievedFilter = new IntentFilter();
        // The action is the package name plus the service's constant, the same prefixing scheme as
        // EXTRA_GOAL.
        currentGoalListRetrievedFilter.addAction(MainApplication.getAppPackageName()
                + GoalLoaderService.BROADCAST_CURRENT_GOAL_LIST_RETRIEVED);
        currentGoalListRetrievedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any goal-list broadcast re-reads everything from the database; the intent's
                // contents are not used.
                fetchAndRefreshView();
            }
        };

        targetGoalTypeIds = new ArrayList<Integer>();
        // Only weight gain and weight loss goals are queried, so other goal types never show here.
        targetGoalTypeIds.add(GoalType.WEIGHT_GAIN.ordinal());
        targetGoalTypeIds.add(GoalType.WEIGHT_LOSS.ordinal());
    }

    /**
     * Leaves latestGoal unchanged (null on first creation) when the bundle is null or lacks the
     * key.
     */
    private void initFromBundle(Bundle args) {
        String packageName = MainApplication.getAppPackageName();
        if (args != null
                && args.containsKey(packageName + EXTRA_GOAL)) {
            this.latestGoal = args.getParcelable(packageName + EXTRA_GOAL);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // latestGoal may be null here. initFromBundle then restores null, which
        // fetchAndRefreshView treats as no active goal.
        outState.putParcelable(MainApplication.getAppPackageName() + EXTRA_GOAL, latestGoal);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.fragment_weighing_scale_goal, container, false);
        // Binds every view field. fetchAndRefreshView dereferences them, so this must run before
        // any refresh.
        initUIElement(fragmentView);
        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The unit is read again on each resume so a unit change made elsewhere shows up when the
        // user returns.
        preferredWeightUnit = AuthenticatedUser.getInstance()
                .getPreferredMetricUnit(MeasurementType.WEIGHT);
        weightFormatterForOffsetValue = MeasurementUnit.makeMetricFormatter(preferredWeightUnit);
        // Both formatters use the same relative size; only the offset formatter later gets a
        // status color.
        weightFormatterForOffsetValue.setMeasureValueRelativeSize(2f);

        weightFormatterForSubtitleView = MeasurementUnit.makeMetricFormatter(preferredWeightUnit);
        weightFormatterForSubtitleView.setMeasureValueRelativeSize(2f);

        // Refreshes before registering the receiver. Broadcasts sent while paused are missed, but
        // this call covers them on the next resume.
        fetchAndRefreshView();
        getActivity().registerReceiver(currentGoalListRetrievedReceiver, currentGoalListRetrievedFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registerReceiver in onResume. Calling either one twice without the other
        // would unbalance the registration.
        getActivity().unregisterReceiver(currentGoalListRetrievedReceiver);
    }

    private void initUIElement(View fragmentView) {
        helpDialog = new ThemedAlertDialog(getActivity());
        helpDialog.setTitle(R.string.thermometer_help_dialog_title);
        helpDialog.setMessage(getString(R.string.thermometer_help_dialog_content));
        helpDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing
                    }
                });

        helpButton = (ImageButton) fragmentView.findViewById(R.id.helpButton);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpDialog.show();
            }
        });
        helpButton.setVisibility(View.GONE);

        // Only the background drawable of the circle is kept, because fetchAndRefreshView changes
        // its level and nothing else on that layout.
        goalCircleLayoutBackgroundDrawable = ((ViewGroup) fragmentView.findViewById(R.id.goalCircleLayout))
                .getBackground();
        goalStatusCoverImageView = (ImageView) fragmentView.findViewById(R.id.goalStatusCoverImageView);
        goalCircleContentLayout = (ViewGroup) fragmentView.findViewById(R.id.goalCircleContentLayout);
        goalDetailLayout = (ViewGroup) fragmentView.findViewById(R.id.goalDetailLayout);
        goalInstructionView = (TextView) fragmentView.findViewById(R.id.goalInstructionView);
        goalRatingLayout = (ViewGroup) fragmentView.findViewById(R.id.goalRatingLayout);
        goalRatingStar1View = (ImageView) fragmentView.findViewById(R.id.goalRatingStar1View);
        goalRatingStar2View = (ImageView) fragmentView.findViewById(R.id.goalRatingStar2View);
        goalRatingStar3View = (ImageView) fragmentView.findViewById(R.id.goalRatingStar3View);
        goalRatingStar4View = (ImageView) fragmentView.findViewById(R.id.goalRatingStar4View);
        goalRatingStar5View = (ImageView) fragmentView.findViewById(R.id.goalRatingStar5View);
        goalTypeSubtitleView = (TextView) fragmentView.findViewById(R.id.goalTypeSubtitleView);
        goalOffsetView = (TextView) fragmentView.findViewById(R.id.goalOffsetView);
        goalStartDateView = (TextView) fragmentView.findViewById(R.id.goalStartDateView);
        goalEndDateView = (TextView) fragmentView.findViewById(R.id.goalEndDateView);
        goalInitialValueView = (TextView) fragmentView.findViewById(R.id.goalInitialValueView);
        goalLatestValueLabelView = (TextView) fragmentView.findViewById(R.id.goalLatestValueLabelView);
        goalLatestValueView = (TextView) fragmentView.findViewById(R.id.goalLatestValueView);
        goalTargetValueView = (TextView) fragmentView.findViewById(R.id.goalTargetValueView);

        manageGoalButton = (Button) fragmentView.findViewById(R.id.manageGoalButton);

        // The instruction is visible only when there is no active goal, so tapping it takes the
        // same path as the create button.
        goalInstructionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGoalCreationActivity();
            }
        });

        // The cover is shown only for an active goal whose status is not yet acknowledged. Tapping
        // it saves the acknowledgement so later refreshes keep the cover hidden.
        goalStatusCoverImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                latestGoal.setGoalStatusAcknowledged(true);
                GoalDao.getInstance().save(latestGoal);
                // The visibility swap is posted to the handler's queue rather than done inline in
                // the click callback.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        goalStatusCoverImageView.setVisibility(View.GONE);
                        goalCircleContentLayout.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    /**
     * Safe to call repeatedly. Every view it touches is reset or set on each call, so a goal that
     * disappeared leaves no stale values behind.
     */
    private void fetchAndRefreshView() {
        // Measures are looked up with the SCALE ordinal, while goals are filtered by the weight
        // goal type ids.
        latestMeasure = MeasureDao.getInstance().getLatestMeasure(AuthenticatedUser.getInstance()
                .getDefaultProfileId(), MeasurementType.SCALE.ordinal());

        // Placeholders first, so fields the goal branch may skip, such as null start or end dates,
        // never keep an earlier goal's text.
        goalTypeSubtitleView.setText(R.string.placeholder_wildcard);
        goalStartDateView.setText(R.string.placeholder_wildcard);
        goalEndDateView.setText(R.string.placeholder_wildcard);

        goalInitialValueView.setText(R.string.placeholder_wildcard);
        // Default label and color for the no-goal case; the goal branch overwrites both.
        goalLatestValueLabelView.setText(R.string.goal_weight_label_final_weight);
        goalLatestValueLabelView.setTextColor(Color.BLACK);
        goalLatestValueView.setText(R.string.placeholder_wildcard);
        goalTargetValueView.setText(R.string.placeholder_wildcard);

        // Returns null when the default profile has no active goal of either weight type.
        latestGoal = GoalDao.getInstance().getActiveGoalByUserProfileIdAndGoalTypeIds(
                AuthenticatedUser.getInstance().getDefaultProfileId(), targetGoalTypeIds);
        // Must follow the goal lookup, because the button's label and action depend on the goal
        // just loaded.
        refreshButton();
        if (latestGoal == null) {
            // No goal: the ring shows IN_PROGRESS and the instruction replaces the details.
            // INVISIBLE keeps the rating row's space in the layout, whereas GONE would collapse
            // it.
            goalCircleLayoutBackgroundDrawable.setLevel(GoalDrawable.GoalRingDrawableLevel.IN_PROGRESS.ordinal());
            goalCircleContentLayout.setVisibility(View.VISIBLE);
            goalInstructionView.setVisibility(View.VISIBLE);
            goalDetailLayout.setVisibility(View.GONE);

            goalStatusCoverImageView.setVisibility(View.GONE);
            goalRatingLayout.setVisibility(View.INVISIBLE);
        } else {
            goalInstructionView.setVisibility(View.GONE);
            goalDetailLayout.setVisibility(View.VISIBLE);

            // Each of the three weights defaults to 0 when its set or value is missing. Each is
            // read in the unit of weightFormatterForSubtitleView, so all numbers share the
            // preferred unit.
            GoalMeasureSet initialSet = latestGoal.getInitialMeasureSet();
            float initialValue = 0;
            if (initialSet != null) {
                initialSet = latestGoal.getInitialMeasureSet();
                // The measure set is refreshed from the database before its id is used to look up
                // the value.
                GoalMeasureSetDao.getInstance().refresh(initialSet);
                GoalMeasureValue value = GoalMeasureValueDao.getInstance().getByGoalMeasureSetIdAndMeasureUnitId(
                        initialSet.getId(), weightFormatterForSubtitleView.getUnitId());
                if (value != null) {
                    initialValue = value.getValue();
                }
            }

            float latestValue = 0;
            if (latestGoal.getCurrentMeasureSet() != null) {
                GoalMeasureSet latestSet = latestGoal.getCurrentMeasureSet();
                GoalMeasureSetDao.getInstance().refresh(latestSet);
                GoalMeasureValue value = GoalMeasureValueDao.getInstance().getByGoalMeasureSetIdAndMeasureUnitId(
                        latestSet.getId(), weightFormatterForSubtitleView.getUnitId());
                if (value != null) {
                    latestValue = value.getValue();
                }
            }

            float targetValue = 0;
            // The target is stored per goal and unit, so a goal with no value in the preferred
            // unit shows a target of 0.
            GoalValue goalValue = GoalValueDao.getInstance().getByGoalIdAndUnitId(latestGoal.getId(),
                    weightFormatterForSubtitleView.getUnitId());
            if (goalValue != null) {
                targetValue = goalValue.getValue();
            }

            boolean isGoalClosed = latestGoal.isClosed();
            Log.d(TAG, "isGoalClosed: " + isGoalClosed);
            // A closed goal shows its rating and labels the latest value as final; an open one
            // hides the rating and labels it current.
            if (isGoalClosed) {
                goalRatingLayout.setVisibility(View.VISIBLE);
                goalLatestValueLabelView.setText(R.string.goal_weight_label_final_weight);
            } else {
                goalRatingLayout.setVisibility(View.INVISIBLE);
                goalLatestValueLabelView.setText(R.string.goal_weight_label_current_weight);
            }

            int goalStatusCoverDrawableLevel;
            int goalRingDrawableLevel;
            int colorResourceId;
            Log.d(TAG, "fetchAndRefreshView: " + latestGoal.getGoalStatus());

            // The status picks the stars, cover level, ring level and color. For example,
            // STATUS_OVER_TARGET gives one red star, the OVER_TARGET cover, the OPPOSITE_TREND
            // ring and red text. Any other status gives three yellow stars, the SAME_TREND ring,
            // yellow text, and the CLOSED_UNACHIEVED cover only if the goal is closed.
            switch (latestGoal.getGoalStatus()) {
                case STATUS_ACHIEVED:
                    fillStarForGoalAchieved();
                    goalStatusCoverDrawableLevel = GoalDrawable.GoalStatusCoverDrawableLevel.CLOSED_ACHIEVED.ordinal();
                    goalRingDrawableLevel = GoalDrawable.GoalRingDrawableLevel.ACHIEVED.ordinal();
                    colorResourceId = R.color.text_themed_green;
                    break;
                case STATUS_BELOW_TARGET:
                    fillStarForGoalInOppositeTrend();
                    goalStatusCoverDrawableLevel = GoalDrawable.GoalStatusCoverDrawableLevel.BELOW_TARGET.ordinal();
                    goalRingDrawableLevel = GoalDrawable.GoalRingDrawableLevel.OPPOSITE_TREND.ordinal();
                    colorResourceId = R.color.text_themed_red;
                    break;
                case STATUS_OVER_TARGET:
                    fillStarForGoalInOppositeTrend();
                    goalStatusCoverDrawableLevel = GoalDrawable.GoalStatusCoverDrawableLevel.OVER_TARGET.ordinal();
                    goalRingDrawableLevel = GoalDrawable.GoalRingDrawableLevel.OPPOSITE_TREND.ordinal();
                    colorResourceId = R.color.text_themed_red;
                    break;
                default:
                    fillStarForGoalInSameTrend();
                    if (isGoalClosed) {
                        goalStatusCoverDrawableLevel = GoalDrawable.GoalStatusCoverDrawableLevel.CLOSED_UNACHIEVED.ordinal();
                    } else {
                        goalStatusCoverDrawableLevel = GoalDrawable.GoalStatusCoverDrawableLevel.DEFAULT.ordinal();
                    }
                    goalRingDrawableLevel = GoalDrawable.GoalRingDrawableLevel.SAME_TREND.ordinal();
                    colorResourceId = R.color.text_themed_yellow;
                    break;
            }

            // The status cover's image level is set whenever this goal will show the cover. Its
            // visibility for this goal is decided further down by the same acknowledgement flag,
            // so a cover that was hidden on the previous refresh gets the current level.
            if (!latestGoal.isGoalStatusAcknowledged()) {
                goalStatusCoverImageView.setImageLevel(goalStatusCoverDrawableLevel);
            }

            goalCircleLayoutBackgroundDrawable.setLevel(goalRingDrawableLevel);

            // The label and the offset formatter take the status color. goalLatestValueView is
            // also formatted by the offset formatter, so it shows the same color.
            int colorArgb = getResources().getColor(colorResourceId);
            goalLatestValueLabelView.setTextColor(colorArgb);
            weightFormatterForOffsetValue.setMeasureValueColorResourceId(colorResourceId);

            // Gain only when initial is below target; equal values count as loss. Initial 70 and
            // target 65 gives the loss subtitle.
            if (initialValue < targetValue) {
                goalTypeSubtitleView.setText(R.string.goal_type_weight_gain_subtitle);
            } else {
                goalTypeSubtitleView.setText(R.string.goal_type_weight_loss_subtitle);
            }

            // The offset is the absolute difference, so it is positive in both directions. Initial
            // 70 and target 65 formats 5.
            goalOffsetView.setText(weightFormatterForOffsetValue.format(
                    getString(bodyWeightInterpreter.getRawMetricValueFormatStringResId(),
                            Math.abs(targetValue - initialValue))));
            // Initial and target use the subtitle formatter, without a status color; offset and
            // latest use the colored offset formatter.
            goalInitialValueView.setText(weightFormatterForSubtitleView.format(
                    getString(bodyWeightInterpreter.getRawMetricValueFormatStringResId(),
                            initialValue)));
            goalLatestValueView.setText(weightFormatterForOffsetValue.format(
                    getString(bodyWeightInterpreter.getRawMetricValueFormatStringResId(),
                            latestValue)));
            goalTargetValueView.setText(weightFormatterForSubtitleView.format(
                    getString(bodyWeightInterpreter.getRawMetricValueFormatStringResId(),
                            targetValue)));

            // A null date leaves the placeholder set at the top.
            if (latestGoal.getStartedAt() != null) {
                goalStartDateView.setText(FormattingUtil.getInstance().formatDate(latestGoal.getStartedAt()));
            }

            if (latestGoal.getEndedAt() != null) {
                goalEndDateView.setText(FormattingUtil.getInstance().formatDate(latestGoal.getEndedAt()));
            }

            // The cover replaces the circle content until the user acknowledges it by tapping it.
            if (latestGoal.isGoalStatusAcknowledged()) {
                goalStatusCoverImageView.setVisibility(View.GONE);
                goalCircleContentLayout.setVisibility(View.VISIBLE);
            } else {
                goalStatusCoverImageView.setVisibility(View.VISIBLE);
                goalCircleContentLayout.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Opposite trend: one red star and four gray.
     */
    private void fillStarForGoalInOppositeTrend() {
        goalRatingStar1View.setImageResource(R.drawable.goal_star_red);
        goalRatingStar2View.setImageResource(R.drawable.goal_star_gray);
        goalRatingStar3View.setImageResource(R.drawable.goal_star_gray);
        goalRatingStar4View.setImageResource(R.drawable.goal_star_gray);
        goalRatingStar5View.setImageResource(R.drawable.goal_star_gray);
    }

    /**
     * Same trend: three yellow stars and two gray.
     */
    private void fillStarForGoalInSameTrend() {
        goalRatingStar1View.setImageResource(R.drawable.goal_star_yellow);
        goalRatingStar2View.setImageResource(R.drawable.goal_star_yellow);
        goalRatingStar3View.setImageResource(R.drawable.goal_star_yellow);
        goalRatingStar4View.setImageResource(R.drawable.goal_star_gray);
        goalRatingStar5View.setImageResource(R.drawable.goal_star_gray);
    }

    /**
     * Achieved: all five stars green.
     */
    private void fillStarForGoalAchieved() {
        goalRatingStar1View.setImageResource(R.drawable.goal_star_green);
        goalRatingStar2View.setImageResource(R.drawable.goal_star_green);
        goalRatingStar3View.setImageResource(R.drawable.goal_star_green);
        goalRatingStar4View.setImageResource(R.drawable.goal_star_green);
        goalRatingStar5View.setImageResource(R.drawable.goal_star_green);
    }

    /**
     * No goal or a closed goal offers creation; an open goal offers stopping. The click listener
     * is replaced on each refresh, so it always matches the goal that was last loaded.
     */
    private void refreshButton() {
        if (latestGoal == null
                || latestGoal.isClosed()) {
            manageGoalButton.setBackgroundResource(R.drawable.button_themed_yellow);
            manageGoalButton.setText(R.string.goal_button_create_goal);

            manageGoalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startGoalCreationActivity();
                }
            });
        } else {
            manageGoalButton.setBackgroundResource(R.drawable.button_themed_red);
            manageGoalButton.setText(R.string.goal_button_stop_goal);

            manageGoalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    executeStopGoalTask();
                }
            });
        }
    }

    private void startGoalCreationActivity() {
        // A goal cannot be created without a prior scale measure, so the user is sent to the
        // measurement prompt instead.
        if (latestMeasure == null) {
            promptRequireMeasurement();
        } else {
            Intent intent = new Intent(getActivity(), WeighingScaleGoalCreationActivity.class);
            startActivityForResult(intent, REQUEST_CODE_CREATE_GOAL);
        }
    }

    /**
     * Only reachable from the stop button, which refreshButton sets only when latestGoal is
     * non-null and open. A successful stop reloads the view, which turns the button back to
     * create.
     */
    private void executeStopGoalTask() {
        if (stopGoalTaskExecutor == null) {
            stopGoalTaskExecutor = new StopGoalTaskExecutor(getActivity());
            stopGoalTaskExecutor.setTaskExecutorListener(new StopGoalTaskExecutor.TaskExecutorListener() {
                @Override
                public void onStopSucceeded() {
                    fetchAndRefreshView();
                }
            });
        }
        stopGoalTaskExecutor.promptStopGoal(latestGoal.getId());
    }

    private void promptRequireMeasurement() {
        // Dismisses any dialog still showing, so at most one confirmation dialog from this
        // fragment is on screen.
        if (confirmationDialog != null
                && confirmationDialog.isShowing()) {
            confirmationDialog.dismiss();
        }
        confirmationDialog = new ThemedAlertDialog(getActivity());
        confirmationDialog.setTitle(R.string.dialog_title_warning);
        confirmationDialog.setMessage(getString(R.string.goal_creation_error_missing_measurement));
        confirmationDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK moves straight to choosing how to record a measurement; Cancel just
                        // closes the dialog.
                        promptCreateMeasurement();
                    }
                });
        confirmationDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing
                    }
                });
        confirmationDialog.show();
    }

    private void promptCreateMeasurement() {
        // The order of this array must match the switch below: index 0 is manual entry and index 1
        // is the device.
        final CharSequence[] MEASURE_OPTION_LIST = {
                getString(R.string.goal_creation_new_measurement_manually),
                getString(R.string.goal_creation_new_measurement_from_device)
        };
        final OptionPickerDialog createMeasureDialog = new OptionPickerDialog(getActivity());
        createMeasureDialog.setTitle(R.string.goal_creation_dialog_title);
        createMeasureDialog.setItems(MEASURE_OPTION_LIST,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                startManualMeasurementActivity();
                                break;
                            case 1:
                                startMeasurementActivity();
                                break;
                            default:
                                // Any index other than the two options only closes the dialog.
                                dialog.dismiss();
                        }
                    }
                });
        createMeasureDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        createMeasureDialog.show();
    }

    private void startManualMeasurementActivity() {
        Intent intent = new Intent(getActivity(), ManualMeasurementActivity.class);
        // Asks the manual entry screen for a SCALE measurement, and the result comes back under
        // REQUEST_CODE_CREATE_MANUAL_MEASUREMENT.
        intent.putExtras(ManualMeasurementActivity.makeRequest(MeasurementType.SCALE, false));
        startActivityForResult(intent, REQUEST_CODE_CREATE_MANUAL_MEASUREMENT);
    }

    private void startMeasurementActivity() {
        Intent intent = new Intent(getActivity(), WeighingScaleMeasurementActivity.class);
        startActivityForResult(intent, REQUEST_CODE_START_MEASUREMENT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After either kind of measurement returns RESULT_OK, the refresh reloads latestMeasure,
        // so goal creation is no longer blocked. Other request codes and results are ignored.
        switch (requestCode) {
            case REQUEST_CODE_CREATE_MANUAL_MEASUREMENT:
            case REQUEST_CODE_START_MEASUREMENT:
                if (resultCode == Activity.RESULT_OK) {
                    fetchAndRefreshView();
                }
                break;
        }
    }
}
