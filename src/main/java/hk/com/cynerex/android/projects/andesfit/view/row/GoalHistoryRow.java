/*
 * Inflates the goal-history row layout into itself, then fills its text views from one Goal each
 * time fillData is called. It shows the goal type, the start and end dates, the initial and target
 * weights in the signed-in user's preferred weight unit, and a five-character star rating coloured
 * by the goal's status. Both weights come from DAO lookups keyed by that unit's ordinal, so no
 * unit conversion happens here. The share button broadcasts the goal id saved by the last
 * fillData, so a row must be filled before a tap refers to any goal.
 */
package hk.com.cynerex.android.projects.andesfit.view.row;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.db.dao.GoalMeasureValueDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.GoalValueDao;
import hk.com.cynerex.android.projects.andesfit.db.model.Goal;
import hk.com.cynerex.android.projects.andesfit.db.model.GoalMeasureValue;
import hk.com.cynerex.android.projects.andesfit.db.model.GoalValue;
import hk.com.cynerex.android.projects.andesfit.goal.GoalType;
import hk.com.cynerex.android.projects.andesfit.measure.AbstractMeasurementInterpreter;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.metric.AbstractMetricFormatter;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.util.FormattingUtil;

/**
 * A row of the goal history: type, dates, initial and target weight in the preferred weight unit
 * and a star rating of the status on the front view; a share button on the back view.
 */
public class GoalHistoryRow extends LinearLayout {

    @SuppressWarnings("unused")
    private static final String TAG = GoalHistoryRow.class.getSimpleName();

    /**
     * Length of the rating string: the first stars positions are filled and the rest hollow, so a
     * stars value above this would show every star filled.
     */
    private static final int STAR_COUNT = 5;

    private TextView goalTypeTextView;
    private TextView goalDatesTextView;
    private TextView goalWeightsTextView;
    private TextView goalStatusTextView;

    /**
     * One weight interpreter serves every formatWeight call; only its format string resource is
     * used.
     */
    private AbstractMeasurementInterpreter weightInterpreter = MeasurementType.makeMeasurementInterpreter(MeasurementType.WEIGHT);

    /**
     * Set by fillData and read when the share button is tapped; it stays 0 until the first fill.
     */
    private int goalId;

    public GoalHistoryRow(Context context) {
        super(context);
        initUIElement(context);
    }

    private void initUIElement(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null parent the layout's own root params are dropped, which is why full width is
        // set on the next line.
        View view = inflater.inflate(R.layout.row_goal_history, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.addView(view);

        goalTypeTextView = (TextView) view.findViewById(R.id.goalTypeTextView);
        goalDatesTextView = (TextView) view.findViewById(R.id.goalDatesTextView);
        goalWeightsTextView = (TextView) view.findViewById(R.id.goalWeightsTextView);
        goalStatusTextView = (TextView) view.findViewById(R.id.goalStatusTextView);

        view.findViewById(R.id.shareButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at tap time, so a reused row shares whichever goal it was
                // filled with last.
                MainApplication.broadcastRequestShareGoalHistory(goalId);
            }
        });
    }

    public void fillData(Goal goal) {
        goalId = goal.getId();

        GoalType goalType = goal.getGoalType();
        // The constant is on the left, so a null goal type falls through to the placeholder
        // instead of throwing.
        if (GoalType.WEIGHT_GAIN.equals(goalType)) {
            goalTypeTextView.setText(R.string.goal_type_weight_gain_subtitle);
        } else if (GoalType.WEIGHT_LOSS.equals(goalType)) {
            goalTypeTextView.setText(R.string.goal_type_weight_loss_subtitle);
        } else {
            goalTypeTextView.setText(R.string.placeholder_wildcard);
        }

        // A closed goal ends at its close date, an open one at its planned end date.
        Date endDate = goal.getClosedAt() != null ? goal.getClosedAt() : goal.getEndedAt();
        // formatDate turns a null date into the placeholder, so a missing start or end still
        // yields a "start - end" line.
        goalDatesTextView.setText(formatDate(goal.getStartedAt()) + " - " + formatDate(endDate));

        // Values are stored per unit, so the ones in the preferred unit are looked up directly.
        MeasurementUnit preferredUnit = AuthenticatedUser.getInstance().getPreferredMetricUnit(MeasurementType.WEIGHT);
        // This default and the target's stay when there is no initial measure set or no value
        // stored for the preferred unit.
        CharSequence initialWeight = getString(R.string.placeholder_wildcard);
        if (goal.getInitialMeasureSet() != null) {
            // The unit id passed is the enum ordinal, so reordering MeasurementUnit would change
            // which stored rows this finds.
            GoalMeasureValue value = GoalMeasureValueDao.getInstance().getByGoalMeasureSetIdAndMeasureUnitId(
                    goal.getInitialMeasureSet().getId(), preferredUnit.ordinal());
            if (value != null) {
                initialWeight = formatWeight(preferredUnit, value.getValue());
            }
        }
        CharSequence targetWeight = getString(R.string.placeholder_wildcard);
        // The target is keyed by goal id and unit, not by a measure set.
        GoalValue goalValue = GoalValueDao.getInstance().getByGoalIdAndUnitId(goal.getId(), preferredUnit.ordinal());
        if (goalValue != null) {
            targetWeight = formatWeight(preferredUnit, goalValue.getValue());
        }
        // TextUtils.concat keeps any spans in the formatted weights, which joining with + would
        // lose.
        goalWeightsTextView.setText(TextUtils.concat(initialWeight, " -> ", targetWeight));

        // The rating of the goal screen: five green stars when achieved, one red star when the
        // trend went the other way, three yellow stars otherwise.
        int stars;
        int colorResourceId;
        // A null status throws NullPointerException at this switch; any status not listed below
        // gets three yellow stars.
        switch (goal.getGoalStatus()) {
            case STATUS_ACHIEVED:
                stars = 5;
                colorResourceId = R.color.text_themed_green;
                break;
            case STATUS_BELOW_TARGET:
            case STATUS_OVER_TARGET:
                stars = 1;
                colorResourceId = R.color.text_themed_red;
                break;
            default:
                stars = 3;
                colorResourceId = R.color.text_themed_yellow;
                break;
        }
        StringBuilder rating = new StringBuilder();
        // Example: with stars = 3, positions 0 to 2 get a filled star and positions 3 and 4 a
        // hollow one.
        for (int i = 0; i < STAR_COUNT; i++) {
            rating.append(i < stars ? '\u2605' : '\u2606');
        }
        goalStatusTextView.setTextColor(getResources().getColor(colorResourceId));
        goalStatusTextView.setText(rating);
    }

    private String getString(int resId) {
        return getResources().getString(resId);
    }

    private String formatDate(Date date) {
        // A null date gives the placeholder instead of being passed to the formatter.
        return date != null ? FormattingUtil.getInstance().formatDate(date) : getString(R.string.placeholder_wildcard);
    }

    /**
     * Two steps: the number is first written with the weight interpreter's format string resource,
     * then that text goes to the formatter for the given unit. fillData passes the same unit it
     * used for the lookup, so the format matches the stored value.
     */
    private CharSequence formatWeight(MeasurementUnit unit, float value) {
        AbstractMetricFormatter formatter = MeasurementUnit.makeMetricFormatter(unit);
        return formatter.format(getResources().getString(weightInterpreter.getRawMetricValueFormatStringResId(), value));
    }
}
