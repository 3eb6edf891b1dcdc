/*
 * Builds a dashboard for the signed-in user's default profile: the name and avatar, current body
 * weight against an active weight goal, the latest reading of each measurement kind, and a
 * goal-notification badge. fetchAndFillUserProfileView, refreshGoalNotificationCountView and
 * refreshGoalView read the local DAO singletons synchronously and write into view fields that
 * initUIElement binds once, so they can only run after onCreateView. Three broadcast receivers
 * repeat these refreshes, but only while the fragment sits between onResume and onPause. When the
 * user is online, onResume also starts GoalLoaderService, and its notification broadcast updates
 * the badge. Taps on rows and buttons are passed to the host MainActivity, and the results of the
 * profile screens come back through onActivityResult.
 */
package hk.com.cynerex.android.projects.andesfit.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.MainActivity;
import hk.com.cynerex.android.projects.andesfit.activity.profile.EditUserProfileActivity;
import hk.com.cynerex.android.projects.andesfit.activity.profile.RegisterUserProfileActivity;
import hk.com.cynerex.android.projects.andesfit.db.dao.GoalDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.GoalValueDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureSetDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.MeasureValueDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.UserProfileDao;
import hk.com.cynerex.android.projects.andesfit.db.model.Goal;
import hk.com.cynerex.android.projects.andesfit.db.model.GoalValue;
import hk.com.cynerex.android.projects.andesfit.db.model.Measure;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureSet;
import hk.com.cynerex.android.projects.andesfit.db.model.MeasureValue;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;
import hk.com.cynerex.android.projects.andesfit.goal.GoalType;
import hk.com.cynerex.android.projects.andesfit.history.MeasureHistoryRowData;
import hk.com.cynerex.android.projects.andesfit.history.MeasureHistoryUtils;
import hk.com.cynerex.android.projects.andesfit.measure.AbstractMeasurementInterpreter;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.measure.type.BodyWeight;
import hk.com.cynerex.android.projects.andesfit.metric.AbstractMetricFormatter;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.metric.unit.GenericMetricFormatter;
import hk.com.cynerex.android.projects.andesfit.service.GoalLoaderService;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.ui.ActionBarHelper;
import hk.com.cynerex.android.projects.andesfit.ui.ViewHelper;
import hk.com.cynerex.android.projects.andesfit.ui.dialog.ThemedAlertDialog;
import hk.com.cynerex.android.projects.andesfit.util.FormattingUtil;
import hk.com.cynerex.android.projects.andesfit.view.row.MeasureHistoryRow;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Two casts tie the host to specific types. onAttach casts it to
 * ActionBarHelper.ActionBarEmbeddable. The click handlers cast it to MainActivity, so a host of
 * any other type fails with ClassCastException on those taps.
 */
public class MyHealthFragment extends Fragment {
    public static final String TAG = "MyHealthFragment";

    /**
     * Each request code is passed to startActivityForResult and matched again in onActivityResult.
     * The codes must stay distinct so that each result reaches its own branch.
     */
    private static final int REQUEST_CODE_EDIT_USER_PROFILE = 1;
    private static final int REQUEST_CODE_REGISTER_DEFAULT_USER_PROFILE = 2;

    /**
     * The host activity, seen through its action-bar interface. It is set in onAttach and then
     * used by onResume, onPause and showError.
     */
    private ActionBarHelper.ActionBarEmbeddable actionBarEmbeddable;
    private View.OnClickListener actionBarAddonButtonOnClickListener;
    /**
     * Each receiver and filter pair is built once in onCreate and registered only from onResume to
     * onPause. Creating them in onCreate ensures they exist before the first registration.
     */
    private BroadcastReceiver userProfileUpdatedReceiver;
    private IntentFilter userProfileUpdatedFilter;
    private BroadcastReceiver measureUpdatedReceiver;
    private IntentFilter measureUpdatedFilter;

    private BroadcastReceiver goalNotificationUpdatedReceiver;
    private IntentFilter goalNotificationUpdatedFilter;

    /**
     * The profile that fetchAndFillUserProfileView loaded most recently. It is null when the DAO
     * finds no profile, and then the avatar click does nothing.
     */
    private UserProfile userProfile;

    /**
     * Created on first use by showError and reused for every later error.
     */
    private ThemedAlertDialog errorDialog;

    /**
     * Read once in onCreate. It picks which stored MeasureValue is read for the current weight.
     * Through weightFormatter's unit id it also picks which GoalValue is read for the target, so
     * both figures use the same unit.
     */
    private MeasurementUnit preferredWeightUnit;
    private AbstractMetricFormatter weightFormatter;
    /**
     * Supplies the colour resource and the number format string for both the current weight and
     * the target weight.
     */
    private AbstractMeasurementInterpreter bodyWeightInInterpreter
            = new BodyWeight();

    /**
     * All of these are bound in initUIElement and stay null until onCreateView has run.
     */
    private ViewGroup editAvatorLayout;
    private ImageView avatorImageView;
    private TextView profileNameView;
    private Button goalNotificationCountButton;
    private ImageButton goalButton;
    private ImageButton historyButton;
    private ImageButton reportButton;
    private TextView goalCurrentValueView;
    private TextView goalTargetValueView;
    private TextView goalDateValueView;
    private MeasureHistoryRow recentWeighingScaleMeasureHistoryRow;
    private MeasureHistoryRow recentBloodPressureMeterMeasureHistoryRow;
    private MeasureHistoryRow recentBloodGlucoseMeterMeasureHistoryRow;
    private MeasureHistoryRow recentOximeterMeasureHistoryRow;
    private MeasureHistoryRow recentMeasureBodyDimensionRow;
    private MeasureHistoryRow recentThermometerMeasureHistoryRow;
    private MeasureHistoryRow recentMeasurePillDosageRow;
    private MeasureHistoryRow recentMeasureToothBrushingRow;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // After super.onAttach, getActivity() returns the attached activity, so the cast fails
            // here at attach time if the host lacks the interface. The rethrown exception names
            // the activity and the interface it must implement.
            actionBarEmbeddable = (ActionBarHelper.ActionBarEmbeddable) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement "
                    + ActionBarHelper.ActionBarEmbeddable.class.getSimpleName());
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AuthenticatedUser user = AuthenticatedUser.getInstance();
        // Runs only on a fresh creation, so a fragment restored from saved state does not launch
        // the registration screen again.
        if (savedInstanceState == null) {
            UserProfile defaultUserProfile = user.getDefaultUserProfile();
            // A default profile without basic info sends the user to registration. The result is
            // handled under REQUEST_CODE_REGISTER_DEFAULT_USER_PROFILE, where any result other
            // than OK finishes the host activity.
            if (!defaultUserProfile.hasFilledBasicInfo()) {
                Intent intent = new Intent(getActivity(), RegisterUserProfileActivity.class);
                intent.putExtras(RegisterUserProfileActivity.makeRequestForRegisteringDefaultUserProfile(
                        defaultUserProfile.getId()));

                startActivityForResult(intent, REQUEST_CODE_REGISTER_DEFAULT_USER_PROFILE);
            }
        }

        actionBarAddonButtonOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //TODO: open help
                Toast.makeText(getActivity(), "Help - TODO", Toast.LENGTH_SHORT).show();
            }
        };

        userProfileUpdatedFilter = new IntentFilter();
        // Only broadcasts whose action is exactly the app package name followed by this suffix
        // reach the receiver below.
        userProfileUpdatedFilter.addAction(MainApplication.getAppPackageName()
                + MainApplication.BROADCAST_NOTIFICATION_USER_PROFILE_UPDATED);
        userProfileUpdatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                fetchAndFillUserProfileView();
            }
        };

        measureUpdatedFilter = new IntentFilter();
        measureUpdatedFilter.addAction(MainApplication.getAppPackageName()
                + MainApplication.BROADCAST_NOTIFICATION_MEASURE_UPDATED);
        measureUpdatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A measure change reloads the whole profile view, because that method also
                // rebuilds every recent-measurement row and the current weight figure.
                fetchAndFillUserProfileView();
            }
        };

        // Matches the notification broadcast named by GoalLoaderService, which onResume starts.
        // Each delivery only re-reads the notification count and does not touch the goal figures.
        goalNotificationUpdatedFilter = new IntentFilter(
                MainApplication.getAppPackageName()
                        + GoalLoaderService.BROADCAST_NOTIFICATION_GOAL_NOTIFICATION_UPDATED);
        goalNotificationUpdatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshGoalNotificationCountView();
            }
        };

        // The unit and its formatter are read here once per fragment instance, not on every
        // resume.
        preferredWeightUnit = user.getPreferredMetricUnit(MeasurementType.WEIGHT);
        weightFormatter = MeasurementUnit.makeMetricFormatter(preferredWeightUnit);
        // Sets the relative size of the value to 2.0. refreshGoalView gives its day-left formatter
        // the same factor, so all the goal figures match.
        weightFormatter.setMeasureValueRelativeSize(2.0F);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false for attachToRoot leaves attaching the view to the fragment manager, which
        // adds the returned view to the container itself.
        View view = inflater.inflate(R.layout.fragment_my_health, container, false);
        // Binds every view field and click listener. The refresh calls in onViewCreated depend on
        // this having run first.
        initUIElement(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first fill of all three areas. Later updates come from the receivers and from
        // onActivityResult.
        fetchAndFillUserProfileView();
        refreshGoalNotificationCountView();
        refreshGoalView();
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle(R.string.myhealth_module_title);
        // The action-bar add-on buttons are hidden each time this screen comes to the foreground.
        actionBarEmbeddable.getActionBarHelper().hideAddonButtons();

        // Each registration here is matched by an unregisterReceiver call in onPause. Android
        // throws IllegalArgumentException when a receiver that was never registered is
        // unregistered, so both lists must change together.
        getActivity().registerReceiver(userProfileUpdatedReceiver, userProfileUpdatedFilter);
        getActivity().registerReceiver(measureUpdatedReceiver, measureUpdatedFilter);
        getActivity().registerReceiver(goalNotificationUpdatedReceiver,
                goalNotificationUpdatedFilter);

        AuthenticatedUser user = AuthenticatedUser.getInstance();
        // In offline mode no service is started, and the badge keeps the count already stored
        // locally.
        if (!user.isOfflineMode()) {
            // Asks the service for the default profile's notifications. When the service sends its
            // broadcast, the goalNotificationUpdatedReceiver registered above refreshes the badge.
            Intent intent = GoalLoaderService.makeIntentToRetrieveNotification(getActivity(),
                    user.getUserId(),
                    user.getDefaultProfileId());
            getActivity().startService(intent);
        }


    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes this fragment's listener from the host's add-on buttons while the fragment is
        // paused.
        actionBarEmbeddable.setAddonButtonOnClickListener(null);

        getActivity().unregisterReceiver(userProfileUpdatedReceiver);
        getActivity().unregisterReceiver(measureUpdatedReceiver);
        getActivity().unregisterReceiver(goalNotificationUpdatedReceiver);
    }

    private void fetchAndFillUserProfileView() {
        // The profile is looked up by the user's default profile id on every call, so changes
        // saved by other screens show up on the next refresh.
        userProfile = UserProfileDao.getInstance().getById(
                AuthenticatedUser.getInstance().getDefaultProfileId());

        ViewHelper.fillLargeProfilePic(userProfile, avatorImageView);
        // With no profile, every text view shows the wildcard placeholder and the measurement rows
        // are cleared. The early return keeps the code below from dereferencing a null
        // userProfile.
        if (userProfile == null) {
            profileNameView.setText(R.string.placeholder_wildcard);
            goalCurrentValueView.setText(R.string.placeholder_wildcard);
            goalTargetValueView.setText(R.string.placeholder_wildcard);
            goalDateValueView.setText(R.string.placeholder_wildcard);

            recentWeighingScaleMeasureHistoryRow.fillData(null);
            recentBloodPressureMeterMeasureHistoryRow.fillData(null);
            recentBloodGlucoseMeterMeasureHistoryRow.fillData(null);
            recentOximeterMeasureHistoryRow.fillData(null);

            {
                // The measure-tape and tooth-brushing rows receive data built from a null measure
                // rather than null itself, unlike the other rows in this branch.
                MeasureHistoryRowData data = MeasureHistoryUtils.makeFromMeasure(getActivity(),
                        null,
                        MeasurementType.MEASURE_TAPE);
                recentMeasureBodyDimensionRow.fillData(data);
            }

            recentThermometerMeasureHistoryRow.fillData(null);

            {
                MeasureHistoryRowData data = MeasureHistoryUtils.makeFromMeasure(getActivity(),
                        null,
                        MeasurementType.TOOTH_BRUSHING);
                recentMeasureToothBrushingRow.fillData(data);
            }

            return;
        }

        profileNameView.setText(
                FormattingUtil.formatUserName(
                        userProfile.getFirstName(),
                        userProfile.getLastName())
        );
        // Selecting the view lets the name scroll if the layout gives it marquee ellipsizing. A
        // TextView only runs a marquee while it is selected.
        profileNameView.setSelected(true);

        // retrieve from local database the measure
        Measure recentWeighingScaleMeasure = MeasureDao.getInstance().getLatestMeasure(
                userProfile.getId(),
                MeasurementType.SCALE.ordinal());

        {
            // The scale row is built from the same latest SCALE measure that the weight figure
            // below drills into.
            MeasureHistoryRowData data = MeasureHistoryUtils.makeFromMeasure(getActivity(),
                    recentWeighingScaleMeasure,
                    MeasurementType.SCALE);
            recentWeighingScaleMeasureHistoryRow.fillData(data);
        }

        {
            // A value of 0 stands for "no reading". It survives only if every lookup below
            // succeeds and returns a value.
            float weightInValue = 0;
            // The current weight comes from three lookups in a chain: the latest SCALE measure,
            // then its MeasureSet of sub-type WEIGHT, then that set's MeasureValue in the
            // preferred unit. If any link is missing, weightInValue stays 0.
            if (recentWeighingScaleMeasure != null) {
                MeasureSet measureSet = MeasureSetDao.getInstance()
                        .getByMeasureIdAndMeasureSubTypeId(recentWeighingScaleMeasure.getId(),
                        MeasurementType.WEIGHT.ordinal());
                if (measureSet != null) {
                    MeasureValue measureValue = MeasureValueDao.getInstance()
                            .getByMeasureSetIdAndMeasureUnitId(measureSet.getId(),
                            preferredWeightUnit.ordinal());
                    if (measureValue != null) {
                        weightInValue = measureValue.getRawValue();
                    }
                }
            }

            // Only a positive reading is shown. For example, a stored value of 72.5 gets a colour
            // from the interpreter, which uses age, sex, unit and value, and is printed through
            // the interpreter's format string and weightFormatter. A value of 0 or below falls
            // through to the grey placeholder.
            if (weightInValue > 0.0f) {
                int colorId = bodyWeightInInterpreter.getMeasureValueColorResourceId(
                        userProfile.getAge(),
                        userProfile.isMale(),
                        preferredWeightUnit,
                        weightInValue
                );
                goalCurrentValueView.setTextColor(getResources().getColor(colorId));
                goalCurrentValueView.setText(weightFormatter.format(getString(
                                bodyWeightInInterpreter.getRawMetricValueFormatStringResId(),
                                weightInValue
                        ))
                );
            } else {
                // Resetting the colour to grey matters here, because the view may still carry the
                // range colour from an earlier positive reading.
                goalCurrentValueView.setTextColor(getResources().getColor(
                        R.color.text_themed_gray));
                goalCurrentValueView.setText(
                        R.string.placeholder_wildcard);
            }
        }

        // retrieve from local database the measure
        Measure recentBloodPressureMeasure = MeasureDao.getInstance().getLatestMeasure(
                userProfile.getId(),
                MeasurementType.BLOOD_PRESSURE.ordinal());
        {
            // Every measurement kind below follows the same pattern: load the latest measure for
            // this profile by the type's ordinal, then let MeasureHistoryUtils build the row data.
            // A null measure is passed through unchanged.
            MeasureHistoryRowData data = MeasureHistoryUtils.makeFromMeasure(getActivity(),
                    recentBloodPressureMeasure,
                    MeasurementType.BLOOD_PRESSURE);
            recentBloodPressureMeterMeasureHistoryRow.fillData(data);
        }

        // retrieve from local database the measure
        Measure recentBloodGlucoseMeasure = MeasureDao.getInstance().getLatestMeasure(
                userProfile.getId(),
                MeasurementType.BLOOD_GLUCOSE_METER.ordinal());
        {
            MeasureHistoryRowData data = MeasureHistoryUtils.makeFromMeasure(getActivity(),
                    recentBloodGlucoseMeasure,
                    MeasurementType.BLOOD_GLUCOSE_METER);
            recentBloodGlucoseMeterMeasureHistoryRow.fillData(data);
            // Applied after fillData on every refresh, so the glucose reading always uses the
            // smaller text size.
            recentBloodGlucoseMeterMeasureHistoryRow.setSmallerReadingTextSize();
        }

        // retrieve from local database the measure
        Measure recentOximeterMeasure = MeasureDao.getInstance().getLatestMeasure(
                userProfile.getId(),
                MeasurementType.OXIMETER.ordinal());
        {
            MeasureHistoryRowData data = MeasureHistoryUtils.makeFromMeasure(getActivity(),
                    recentOximeterMeasure,
                    MeasurementType.OXIMETER);
            recentOximeterMeasureHistoryRow.fillData(data);
        }

        {
            // retrieve from local database the measure
            Measure measure = MeasureDao.getInstance().getLatestMeasure(
                    userProfile.getId(),
                    MeasurementType.MEASURE_TAPE.ordinal());
            MeasureHistoryRowData data = MeasureHistoryUtils.makeFromMeasure(getActivity(),
                    measure,
                    MeasurementType.MEASURE_TAPE);
            recentMeasureBodyDimensionRow.fillData(data);
        }

        {
            // retrieve from local database the measure
            Measure measure = MeasureDao.getInstance().getLatestMeasure(
                    userProfile.getId(),
                    MeasurementType.TEMPERATURE.ordinal());
            MeasureHistoryRowData data = MeasureHistoryUtils.makeFromMeasure(getActivity(),
                    measure,
                    MeasurementType.TEMPERATURE);
            recentThermometerMeasureHistoryRow.fillData(data);
        }

        {
            // retrieve from local database the measure
            Measure measure = MeasureDao.getInstance().getLatestMeasure(
                    userProfile.getId(),
                    MeasurementType.TOOTH_BRUSHING.ordinal());
            MeasureHistoryRowData data = MeasureHistoryUtils.makeFromMeasure(getActivity(),
                    measure,
                    MeasurementType.TOOTH_BRUSHING);
            recentMeasureToothBrushingRow.fillData(data);
        }
    }

    private void refreshGoalNotificationCountView() {
        // Counts the default profile's goal notifications from the local database, using the same
        // profile id the service was started with.
        long goalNotificationCount = GoalDao.getInstance().getNotificationCount(
                AuthenticatedUser.getInstance().getDefaultProfileId());
        // A count of zero hides the badge with GONE, so it takes no layout space. A positive count
        // shows it with the number, for example 3 as "3".
        if (goalNotificationCount > 0) {
            goalNotificationCountButton.setVisibility(View.VISIBLE);
            goalNotificationCountButton.setText(String.valueOf(goalNotificationCount));
        } else {
            goalNotificationCountButton.setVisibility(View.GONE);
        }
    }

    private void refreshGoalView() {
        // These defaults remain when no weight goal qualifies, and they lead to the placeholder
        // branch below.
        long daysLeft = 0;
        float targetGoalValue = 0;
        boolean hasTargetGoal = false;

        // Only weight-gain and weight-loss goals are considered, passed to the DAO as enum
        // ordinals.
        List<Integer> targetGoalTypes = new ArrayList<Integer>();
        targetGoalTypes.add(GoalType.WEIGHT_GAIN.ordinal());
        targetGoalTypes.add(GoalType.WEIGHT_LOSS.ordinal());
        Goal goal = GoalDao.getInstance().getActiveGoalByUserProfileIdAndGoalTypeIds(
                AuthenticatedUser.getInstance().getDefaultProfileId(),
                targetGoalTypes);
        // A target is shown only when three things hold: an open goal exists, it has a GoalValue
        // in weightFormatter's unit, and it has an end date. A missing end date clears
        // hasTargetGoal even when a value was found.
        if (goal != null && !goal.isClosed()) {
            GoalValue goalValue = GoalValueDao.getInstance()
                    .getByGoalIdAndUnitId(goal.getId(), weightFormatter.getUnitId());
            if (goalValue != null) {
                targetGoalValue = goalValue.getValue();
                hasTargetGoal = true;
            }

            if (goal.getEndedAt() != null) {
                // The remaining time is rounded up to whole days of 86,400,000 ms. With 36 hours
                // left the quotient is 1.5, which shows as 2. At 12 hours past the end it is -0.5,
                // which ceil turns into -0.0 and the cast into 0. At 36 hours past the end it is
                // -1.5, which becomes -1.
                Date today = new Date();
                // milliseconds in one day
                daysLeft = (long) Math.ceil(
                        (double) (goal.getEndedAt().getTime() - today.getTime())
                                / 8.64E7);
            } else {
                hasTargetGoal = false;
            }
        }

        if (hasTargetGoal) {
            // The target uses the same interpreter format and weightFormatter as the current
            // weight, so the two values read alike.
            goalTargetValueView.setText(weightFormatter.format(getString(
                            bodyWeightInInterpreter.getRawMetricValueFormatStringResId(),
                            targetGoalValue
                    ))
            );
            // A new formatter is built on each call. It wraps the day count in the day-left phrase
            // resource and draws the number at relative size 2.0.
            GenericMetricFormatter formatter = new GenericMetricFormatter();
            formatter.setMetricFormatStringResourceId(R.string.myhealth_goal_phrase_day_left_format);
            formatter.setMeasureValueRelativeSize(2.0F);
            goalDateValueView.setText(formatter.format(String.valueOf(daysLeft)));
        } else {
            goalTargetValueView.setText(R.string.placeholder_wildcard);
            goalDateValueView.setTextColor(getResources().getColor(R.color.text_themed_gray));
            goalDateValueView.setText(R.string.placeholder_wildcard);
        }
    }

    private void initUIElement(View view) {
        // Each cast must match the widget type declared in fragment_my_health, or a
        // ClassCastException is thrown here while the view is being created.
        editAvatorLayout = (ViewGroup) view.findViewById(R.id.editAvatorLayout);
        avatorImageView = (ImageView) view.findViewById(R.id.avatorImageView);

        profileNameView = (TextView) view.findViewById(R.id.profileNameView);
        goalNotificationCountButton
                = (Button) view.findViewById(R.id.goalNotificationCountButton);
        goalButton = (ImageButton) view.findViewById(R.id.goalButton);
        historyButton = (ImageButton) view.findViewById(R.id.historyButton);
        reportButton = (ImageButton) view.findViewById(R.id.reportButton);

        goalCurrentValueView = (TextView) view.findViewById(R.id.goalCurrentValueView);
        goalTargetValueView = (TextView) view.findViewById(R.id.goalTargetValueView);
        goalDateValueView = (TextView) view.findViewById(R.id.goalDateValueView);

        recentWeighingScaleMeasureHistoryRow
                = (MeasureHistoryRow) view.findViewById(R.id.recentWeighingScaleMeasureHistoryRow);
        recentBloodPressureMeterMeasureHistoryRow
                = (MeasureHistoryRow) view.findViewById(
                        R.id.recentBloodPressureMeterMeasureHistoryRow);
        recentBloodGlucoseMeterMeasureHistoryRow
                = (MeasureHistoryRow) view.findViewById(
                        R.id.recentBloodGlucoseMeterMeasureHistoryRow);


        recentOximeterMeasureHistoryRow
                = (MeasureHistoryRow) view.findViewById(R.id.recentOximeterMeasureHistoryRow);

        recentMeasureBodyDimensionRow
                = (MeasureHistoryRow) view.findViewById(R.id.recentMeasureBodyDimensionRow);

        recentThermometerMeasureHistoryRow
                = (MeasureHistoryRow) view.findViewById(
                        R.id.recentThermometerMeasureHistoryRow);

        recentMeasurePillDosageRow
                = (MeasureHistoryRow) view.findViewById(R.id.recentMeasurePillDosageRow);

        recentMeasureToothBrushingRow
                = (MeasureHistoryRow) view.findViewById(R.id.recentMeasureToothBrushingRow);

        // Opens the profile editor for the loaded profile. Its OK result refreshes this view
        // through REQUEST_CODE_EDIT_USER_PROFILE.
        editAvatorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without a loaded profile there is no id to edit, so the tap is ignored.
                if (userProfile == null) {
                    return;
                }
                Intent intent = new Intent(getActivity(), EditUserProfileActivity.class);
                intent.putExtras(EditUserProfileActivity.makeRequest(userProfile.getId()));

                startActivityForResult(intent, REQUEST_CODE_EDIT_USER_PROFILE);
            }
        });

        // The badge and the goal button call navigateToFragment with the same argument, so both
        // lead to the same place.
        goalNotificationCountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).navigateToFragment(1);
            }
        });

        goalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).navigateToFragment(1);
            }
        });

        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).navigateToFragment(2);
            }
        });

        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).navigateToFragment(3);
            }
        });

        // Five rows open the measurement screen for their type. The measure-tape, tooth-brushing
        // and pill-dosage rows get no click listener here.
        recentWeighingScaleMeasureHistoryRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).navigateToMeasurementMainScreen(
                        MeasurementType.SCALE);
            }
        });

        recentBloodPressureMeterMeasureHistoryRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).navigateToMeasurementMainScreen(
                        MeasurementType.BLOOD_PRESSURE);
            }
        });

        recentBloodGlucoseMeterMeasureHistoryRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).navigateToMeasurementMainScreen(
                        MeasurementType.BLOOD_GLUCOSE_METER);
            }
        });

        recentOximeterMeasureHistoryRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).navigateToMeasurementMainScreen(
                        MeasurementType.OXIMETER);
            }
        });

        recentThermometerMeasureHistoryRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).navigateToMeasurementMainScreen(
                        MeasurementType.TEMPERATURE);
            }
        });
    }

    private void showError(String message) {
        // The host's current action-bar title serves as the dialog title.
        showError(message, actionBarEmbeddable.getActionBarTitle());
    }

    private void showError(String message, String title) {
        // The dialog is created on first use with an OK button, then reused. A dialog already on
        // screen is dismissed first, so the new message and title replace the old ones.
        if (errorDialog == null) {
            errorDialog = new ThemedAlertDialog(getActivity());
            errorDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    getString(R.string.button_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the two request codes defined above are handled. Any other code reaches default and
        // does nothing here.
        switch (requestCode) {
            case REQUEST_CODE_EDIT_USER_PROFILE:
                if (resultCode == Activity.RESULT_OK) {
                    // because user profile has been updated by EditUserProfileActivity,
                    // so just call fetchAndFillUserProfileView() to retrieve the
                    // updated user profile.
                    fetchAndFillUserProfileView();
                }
                break;
            case REQUEST_CODE_REGISTER_DEFAULT_USER_PROFILE:
                if (resultCode == Activity.RESULT_OK) {
                    fetchAndFillUserProfileView();
                } else {
                    // Leaving registration without RESULT_OK finishes the host activity, so the
                    // dashboard does not stay open for a default profile that is still missing
                    // basic info.
                    getActivity().finish();
                }
                break;
            default:
                break;
        }
    }
}
