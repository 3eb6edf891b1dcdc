/*
 * Holds one fitness goal as an ORMLite row and lets it pass between Android components as a
 * Parcelable. A goal is created either from the clock-stamped no-arg constructor or from a server
 * record merged with an existing local copy. The measure type, goal type and status are kept as
 * enum ordinals and turned back into enums by index lookup. Parcel round trips go through
 * writeToParcel and readFromParcel, which move the same fields in the same sequence. The GoalValue
 * children are reached only through the ORM-filled collection.
 */
package hk.com.cynerex.android.projects.andesfit.db.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import hk.com.cynerex.android.projects.andesfit.api.response.GoalListResponse;
import hk.com.cynerex.android.projects.andesfit.goal.GoalStatus;
import hk.com.cynerex.android.projects.andesfit.goal.GoalType;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;

import java.util.Date;

/**
 * Each int *Id field for an enum holds that enum's ordinal, so reordering or inserting constants
 * in MeasurementType, GoalType or GoalStatus changes what already stored rows and parcels mean.
 */
public class Goal implements Parcelable {
    private static final String TAG = Goal.class.getSimpleName();

    /**
     * Only the two dates are set here; goalTypeId, targetMeasureTypeId and goalStatusId keep the
     * Java default 0, so until they are set they map to the first constant of their enum.
     */
    public Goal() {
        startedAt = new Date();
        modifiedAt = new Date();
    }

    /**
     * The primary key comes from the server id, because id is not generated by the database. If a
     * server type does not translate, the value is taken from localGoal; if localGoal is also
     * null, the type id stays 0.
     */
    public Goal(GoalListResponse.ApiGoal apiGoal,
                Goal localGoal,
                UserProfile userProfile,
                boolean activated) {
        this.id = apiGoal.getId();
        this.userProfile = userProfile;
        if (apiGoal.translateMeasureType() != null) {
            this.targetMeasureTypeId = apiGoal.translateMeasureType().ordinal();
        } else if (localGoal != null) {
            this.targetMeasureTypeId = localGoal.getTargetMeasureTypeId();
        }
        if (apiGoal.translateGoalType() != null) {
            this.goalTypeId = apiGoal.translateGoalType().ordinal();
        } else if (localGoal != null) {
            this.goalTypeId = localGoal.getGoalTypeId();
        }
        this.startedAt = apiGoal.getStartedAt();
        this.endedAt = apiGoal.getEndedAt();
        this.closedAt = apiGoal.getClosedAt();
        // The active flag comes from the caller rather than from the server record.
        this.isActive = activated;
        this.isAchieved = apiGoal.isAchieved();
        this.goalStatusId = apiGoal.translateGoalStatus().ordinal();
        // The local acknowledgement survives unless the status changed to something other than
        // STATUS_NORMAL. For example, if the local copy was acknowledged and the server now
        // reports a different non-normal status, the flag drops to false; a change to
        // STATUS_NORMAL keeps the old flag.
        if (localGoal != null) {
            this.isGoalStatusAcknowledged = localGoal.isGoalStatusAcknowledged();
            if (this.goalStatusId != localGoal.getGoalStatusId()
                    && this.goalStatusId != GoalStatus.STATUS_NORMAL.ordinal())
                this.isGoalStatusAcknowledged = false;
        } else {
            // A goal with no local copy starts unacknowledged.
            this.isGoalStatusAcknowledged = false;
        }
        this.modifiedAt = apiGoal.getModifiedAt();
    }

    public Goal(Parcel parcel) {
        readFromParcel(parcel);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    public int getTargetMeasureTypeId() {
        return targetMeasureTypeId;
    }

    public void setTargetMeasureTypeId(int targetMeasureTypeId) {
        this.targetMeasureTypeId = targetMeasureTypeId;
    }

    /**
     * Returns null for a negative id without touching the array. An id past the end of
     * MeasurementType.values() is logged as a warning and also gives null; for example, with 5
     * constants, id 5 gives null.
     */
    public MeasurementType getTargetMeasurementType() {
        if (targetMeasureTypeId >= 0)
            try {
                return MeasurementType.values()[targetMeasureTypeId];
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.w(TAG, e.getMessage(), e);
            }
        return null;
    }

    /**
     * Calls ordinal() on the argument, so a null type throws NullPointerException.
     */
    public void setTargetMeasurementType(MeasurementType measurementType) {
        this.targetMeasureTypeId = measurementType.ordinal();
    }

    public int getGoalTypeId() {
        return goalTypeId;
    }

    public void setGoalTypeId(int goalTypeId) {
        this.goalTypeId = goalTypeId;
    }

    /**
     * Uses the same lookup as getTargetMeasurementType, giving null for ids outside GoalType.
     */
    public GoalType getGoalType() {
        if (goalTypeId >= 0)
            try {
                return GoalType.values()[goalTypeId];
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.w(TAG, e.getMessage(), e);
            }
        return null;
    }

    public void setGoalType(GoalType goalType) {
        this.goalTypeId = goalType.ordinal();
    }

    public Date getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(Date startedAt) {
        this.startedAt = startedAt;
    }

    public Date getEndedAt() {
        return endedAt;
    }

    public void setEndedAt(Date endedAt) {
        this.endedAt = endedAt;
    }

    public Date getClosedAt() {
        return closedAt;
    }

    public void setClosedAt(Date closedAt) {
        this.closedAt = closedAt;
    }

    /**
     * Closed only when both dates exist and closing is not earlier than starting. Equal times
     * count: startedAt 1000 ms with closedAt 1000 ms is closed, while closedAt 999 ms is not.
     */
    public boolean isClosed() {
        return closedAt != null
                && startedAt != null
                && closedAt.getTime() >= startedAt.getTime();
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    public GoalMeasureSet getInitialMeasureSet() {
        return initialMeasureSet;
    }

    public void setInitialMeasureSet(GoalMeasureSet initialMeasurementSet) {
        this.initialMeasureSet = initialMeasurementSet;
    }

    public GoalMeasureSet getCurrentMeasureSet() {
        return currentMeasureSet;
    }

    public void setCurrentMeasureSet(GoalMeasureSet currentGoalMeasureSet) {
        this.currentMeasureSet = currentGoalMeasureSet;
    }

    public boolean isAchieved() {
        return isAchieved;
    }

    public void setAchieved(boolean isAchieved) {
        this.isAchieved = isAchieved;
    }

    public int getGoalStatusId() {
        return goalStatusId;
    }

    public void setGoalStatusId(int goalStatusId) {
        this.goalStatusId = goalStatusId;
    }

    /**
     * Unlike the merging constructor, any change clears the acknowledgement, including a change to
     * STATUS_NORMAL; an unchanged status leaves the flag as it was.
     */
    public void setGoalStatusIdFromRemote(int remoteGoalStatusId) {
        if (remoteGoalStatusId != goalStatusId) isGoalStatusAcknowledged = false;
        goalStatusId = remoteGoalStatusId;
    }

    /**
     * Negative or out-of-range ids map to GoalStatus.UNSUPPORTED rather than null, so callers of
     * this getter always receive a constant.
     */
    public GoalStatus getGoalStatus() {
        if (goalStatusId >= 0)
            try {
                return GoalStatus.values()[goalStatusId];
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.w(TAG, e.getMessage(), e);
            }
        return GoalStatus.UNSUPPORTED;
    }

    public void setGoalStatus(GoalStatus goalStatusEnum) {
        this.goalStatusId = goalStatusEnum.ordinal();
    }

    public boolean isGoalStatusAcknowledged() {
        return isGoalStatusAcknowledged;
    }

    public void setGoalStatusAcknowledged(boolean isGoalStatusAcknowledged) {
        this.isGoalStatusAcknowledged = isGoalStatusAcknowledged;
    }

    public Date getModifiedAt() {
        return modifiedAt;
    }

    public void setModifiedAt(Date modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    /**
     * ORMLite fills this from the GoalValue rows whose goal column points here; no constructor in
     * this class sets it.
     */
    public ForeignCollection<GoalValue> getGoalValueCollection() {
        return goalValueCollection;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match readFromParcel exactly. goalValueCollection is not written, so a
     * parcelled copy has no collection.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        // Nested parcelables are written with the same flags, so the profile and both measure sets
        // travel as full copies. A null one is read back as null.
        parcel.writeParcelable(userProfile, i);
        parcel.writeInt(targetMeasureTypeId);
        parcel.writeInt(goalTypeId);
        // Dates go through Java serialization; a null date is read back as null.
        parcel.writeSerializable(startedAt);
        parcel.writeSerializable(endedAt);
        parcel.writeSerializable(closedAt);
        // Booleans are written as 1 or 0 and decoded by comparing with 1.
        parcel.writeInt(isActive ? 1 : 0);
        parcel.writeInt(isAchieved ? 1 : 0);
        parcel.writeParcelable(initialMeasureSet, i);
        parcel.writeParcelable(currentMeasureSet, i);
        parcel.writeInt(goalStatusId);
        parcel.writeInt(isGoalStatusAcknowledged ? 1 : 0);
        parcel.writeSerializable(modifiedAt);
    }

    public static final Parcelable.Creator<Goal> CREATOR = new Parcelable.Creator<Goal>() {
        @Override
        public Goal createFromParcel(Parcel parcel) {
            return new Goal(parcel);
        }

        @Override
        public Goal[] newArray(int i) {
            return new Goal[i];
        }
    };

    /**
     * Nested objects are read with their own class's loader so the Parcel can instantiate
     * UserProfile and GoalMeasureSet. Each read consumes the next value, so the sequence here must
     * mirror writeToParcel.
     */
    private void readFromParcel(Parcel parcel) {
        id = parcel.readInt();
        userProfile = parcel.readParcelable(UserProfile.class.getClassLoader());
        targetMeasureTypeId = parcel.readInt();
        goalTypeId = parcel.readInt();
        startedAt = (Date) parcel.readSerializable();
        endedAt = (Date) parcel.readSerializable();
        closedAt = (Date) parcel.readSerializable();
        isActive = parcel.readInt() == 1;
        isAchieved = parcel.readInt() == 1;
        initialMeasureSet = parcel.readParcelable(GoalMeasureSet.class.getClassLoader());
        currentMeasureSet = parcel.readParcelable(GoalMeasureSet.class.getClassLoader());
        goalStatusId = parcel.readInt();
        isGoalStatusAcknowledged = parcel.readInt() == 1;
        modifiedAt = (Date) parcel.readSerializable();
    }

    /**
     * The key is assigned from the server goal id, not generated, so it must be set before the row
     * is stored.
     */
    @DatabaseField(id = true)
    private int id;
    /**
     * Required foreign key; the row stores the profile's id, not the profile itself.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    private UserProfile userProfile;
    @DatabaseField
    private int targetMeasureTypeId;
    @DatabaseField
    private int goalTypeId;
    /**
     * Dates are stored as epoch milliseconds in long columns.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date startedAt;
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date endedAt;
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date closedAt;
    @DatabaseField
    private boolean isActive;
    /**
     * Optional links to measure sets; both may be null in the database and in parcels.
     */
    @DatabaseField(canBeNull = true, foreign = true)
    private GoalMeasureSet initialMeasureSet;
    @DatabaseField(canBeNull = true, foreign = true)
    private GoalMeasureSet currentMeasureSet;
    @DatabaseField
    private boolean isAchieved;
    @DatabaseField
    private int goalStatusId;
    @DatabaseField
    private boolean isGoalStatusAcknowledged;
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date modifiedAt;
    @ForeignCollectionField
    private ForeignCollection<GoalValue> goalValueCollection;

}
