/*
 * Holds one numeric value and its unit within a GoalMeasureSet, stored by ORMLite and passed
 * between components as a Parcelable. The unit is kept as a MeasurementUnit ordinal, with -1 as
 * the unset marker that getMeasurementUnit and toString both treat as unknown.
 */
package hk.com.cynerex.android.projects.andesfit.db.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.j256.ormlite.field.DatabaseField;

import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;

public class GoalMeasureValue implements Parcelable {
    private static final String TAG = GoalMeasureValue.class.getSimpleName();

    /**
     * -1 marks the unit as unset, so getMeasurementUnit returns null without indexing the enum.
     */
    public GoalMeasureValue() {
        measureUnitId = -1;
    }

    public GoalMeasureValue(Parcel parcel) {
        measureUnitId = -1;
        readFromParcel(parcel);
    }

    /**
     * The unit id is taken as given and not range-checked. An out-of-range id shows up only later,
     * as a null unit or a (-) in toString.
     */
    public GoalMeasureValue(GoalMeasureSet goalMeasureSet,
                            int initialMeasureTypeUnitId,
                            float value) {
        this.goalMeasureSet = goalMeasureSet;
        this.measureUnitId = initialMeasureTypeUnitId;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public GoalMeasureSet getGoalMeasureSet() {
        return goalMeasureSet;
    }

    public void setGoalMeasureSet(GoalMeasureSet goalMeasureSet) {
        this.goalMeasureSet = goalMeasureSet;
    }

    public int getMeasureUnitId() {
        return measureUnitId;
    }

    public void setMeasureUnitId(int measureUnitId) {
        this.measureUnitId = measureUnitId;
    }

    /**
     * Negative ids return null directly; ids past the end of MeasurementUnit are logged and return
     * null.
     */
    public MeasurementUnit getMeasurementUnit() {
        if (measureUnitId >= 0)
            try {
                return MeasurementUnit.values()[measureUnitId];
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.w(TAG, e.getMessage(), e);
            }
        return null;
    }

    public void setMeasurementUnit(MeasurementUnit measurementUnit) {
        this.measureUnitId = measurementUnit.ordinal();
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
        // The owning set is written in full, so parcelling a value also parcels its
        // GoalMeasureSet.
        parcel.writeParcelable(goalMeasureSet, i);
        parcel.writeInt(measureUnitId);
        parcel.writeFloat(value);
    }

    public static final Parcelable.Creator<GoalMeasureValue> CREATOR = new Parcelable.Creator<GoalMeasureValue>() {
        @Override
        public GoalMeasureValue createFromParcel(Parcel parcel) {
            return new GoalMeasureValue(parcel);
        }

        @Override
        public GoalMeasureValue[] newArray(int i) {
            return new GoalMeasureValue[i];
        }
    };

    private void readFromParcel(Parcel parcel) {
        id = parcel.readInt();
        goalMeasureSet = parcel.readParcelable(GoalMeasureSet.class.getClassLoader());
        measureUnitId = parcel.readInt();
        value = parcel.readFloat();
    }

    /**
     * Names the unit only when the id is a valid index, otherwise prints (-). For example, value
     * 72.456 with id -1 prints "value 72.46; measureUnitId -1 (-)". The owning set's id is read in
     * both branches, so goalMeasureSet must be non-null.
     */
    @Override
    public String toString() {
        if (measureUnitId >= 0 && measureUnitId < MeasurementUnit.values().length)
            return String.format("[goalMeasureSet.id %d] %s: ID %d; value %.2f; measureUnitId %d (%s)",
                    goalMeasureSet.getId(), TAG, id, value, measureUnitId,
                    MeasurementUnit.values()[measureUnitId].toString());
        else
            return String.format("[goalMeasureSet.id %d] %s: ID %d; value %.2f; measureUnitId %d (-)",
                    goalMeasureSet.getId(), TAG, id, value, measureUnitId);
    }

    /**
     * Key generated by the database, separate from any server id.
     */
    @DatabaseField(generatedId = true)
    private int id;
    /**
     * Required link to the owning set.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    private GoalMeasureSet goalMeasureSet;
    @DatabaseField
    private int measureUnitId;
    @DatabaseField
    private float value;

}
