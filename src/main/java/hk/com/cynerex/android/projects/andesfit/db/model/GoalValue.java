/*
 * Stores one target value and its unit for a Goal; these rows make up Goal's goalValueCollection.
 * Each value can be sent between components as a Parcelable. The unit is a MeasurementUnit
 * ordinal, with -1 meaning unset.
 */
package hk.com.cynerex.android.projects.andesfit.db.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.j256.ormlite.field.DatabaseField;

import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;

public class GoalValue implements Parcelable {
    private static final String TAG = GoalValue.class.getSimpleName();

    /**
     * Starts with unit -1, so getGoalUnit returns null until a unit is set.
     */
    public GoalValue() {
        goalUnitId = -1;
    }

    public GoalValue(Parcel parcel) {
        goalUnitId = -1;
        readFromParcel(parcel);
    }

    /**
     * Links the value to its goal and unit; the id stays 0 until the database assigns one.
     */
    public GoalValue(Goal goal,
                     int initialMeasureTypeUnitId,
                     float value) {
        this.goal = goal;
        this.goalUnitId = initialMeasureTypeUnitId;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Goal getGoal() {
        return goal;
    }

    public void setGoal(Goal goal) {
        this.goal = goal;
    }

    public int getGoalUnitId() {
        return goalUnitId;
    }

    public void setGoalUnitId(int goalUnitId) {
        this.goalUnitId = goalUnitId;
    }

    /**
     * Negative ids give null; ids beyond MeasurementUnit's constants are logged and also give
     * null.
     */
    public MeasurementUnit getGoalUnit() {
        if (goalUnitId >= 0)
            try {
                return MeasurementUnit.values()[goalUnitId];
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.w(TAG, e.getMessage(), e);
            }
        return null;
    }

    public void setGoalUnit(MeasurementUnit goalUnit) {
        this.goalUnitId = goalUnit.ordinal();
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        // Writes the whole owning Goal, which in turn writes its profile and measure sets but not
        // its value collection, so the round trip does not recurse back into this value.
        parcel.writeParcelable(goal, i);
        parcel.writeInt(goalUnitId);
        parcel.writeFloat(value);
    }

    public static final Parcelable.Creator<GoalValue> CREATOR = new Parcelable.Creator<GoalValue>() {
        @Override
        public GoalValue createFromParcel(Parcel parcel) {
            return new GoalValue(parcel);
        }

        @Override
        public GoalValue[] newArray(int i) {
            return new GoalValue[i];
        }
    };

    private void readFromParcel(Parcel parcel) {
        id = parcel.readInt();
        goal = parcel.readParcelable(MeasureSet.class.getClassLoader());
        goalUnitId = parcel.readInt();
        value = parcel.readFloat();
    }

    @DatabaseField(generatedId = true)
    private int id;
    /**
     * Required foreign key; Goal's foreign collection is built from this column.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    private Goal goal;
    @DatabaseField
    private int goalUnitId;
    @DatabaseField
    private float value;

}
