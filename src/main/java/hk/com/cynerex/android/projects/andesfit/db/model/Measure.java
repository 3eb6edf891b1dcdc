/*
 * Records one measurement for a user profile, stored in the Measure table by ORMLite and passed
 * between components as a Parcelable. Each row has a database-generated local id plus a separate
 * remoteId, a MeasurementType ordinal, creation and modification times, and an active flag. Its
 * MeasureSet children are reached through the ORM-filled collection, which parcels do not carry.
 */
package hk.com.cynerex.android.projects.andesfit.db.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;

import java.util.Date;

@DatabaseTable(tableName = Measure.TABLE_NAME)
public class Measure implements Parcelable {
    public static final String TABLE_NAME = "Measure";
    /**
     * Equals the int default, so a Measure built by the no-arg constructor starts with this remote
     * id.
     */
    public static final int OFFLINE_RECORD_REMOTE_ID = 0;
    private static final String TAG = Measure.class.getSimpleName();

    /**
     * New measures start active, with both creation and modification stamped with the current
     * time.
     */
    public Measure() {
        createdAt = new Date();
        modifiedAt = new Date();
        isActive = true;
    }

    /**
     * The type is stored as given, as a MeasurementType ordinal without range checking; the dates
     * come from the caller rather than the clock.
     */
    public Measure(int remoteId,
                   UserProfile userProfile,
                   int type,
                   Date createdAt,
                   Date modifiedAt) {
        this.remoteId = remoteId;
        this.userProfile = userProfile;
        this.measureTypeId = type;
        this.createdAt = createdAt;
        this.modifiedAt = modifiedAt;
        this.isActive = true;
    }

    public Measure(Parcel parcel) {
        readFromParcel(parcel);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(int remoteId) {
        this.remoteId = remoteId;
    }

    public UserProfile getProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    public int getMeasureTypeId() {
        return measureTypeId;
    }

    public void setMeasureTypeId(int measureTypeId) {
        this.measureTypeId = measureTypeId;
    }

    /**
     * Returns null for a negative id; an id past the end of MeasurementType is logged and also
     * gives null.
     */
    public MeasurementType getMeasurementType() {
        if (measureTypeId >= 0)
            try {
                return MeasurementType.values()[measureTypeId];
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.w(TAG, e.getMessage(), e);
            }
        return null;
    }

    /**
     * Stores the ordinal in measureTypeId, the field getMeasurementType reads back; a null
     * argument throws NullPointerException.
     */
    public void setMeasurementSubType(MeasurementType measurementSubType) {
        this.measureTypeId = measurementSubType.ordinal();
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getModifiedAt() {
        return modifiedAt;
    }

    public void setModifiedAt(Date modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    public ForeignCollection<MeasureSet> getMeasureSetCollection() {
        return measureSetCollection;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeInt(remoteId);
        parcel.writeParcelable(userProfile, i);
        parcel.writeInt(measureTypeId);
        parcel.writeSerializable(createdAt);
        parcel.writeSerializable(modifiedAt);
        parcel.writeInt(isActive ? 1 : 0);
    }

    public static final Parcelable.Creator<Measure> CREATOR = new Parcelable.Creator<Measure>() {
        @Override
        public Measure createFromParcel(Parcel parcel) {
            return new Measure(parcel);
        }

        @Override
        public Measure[] newArray(int i) {
            return new Measure[i];
        }
    };

    private void readFromParcel(Parcel parcel) {
        id = parcel.readInt();
        remoteId = parcel.readInt();
        userProfile = parcel.readParcelable(UserProfile.class.getClassLoader());
        measureTypeId = parcel.readInt();
        createdAt = (Date) parcel.readSerializable();
        modifiedAt = (Date) parcel.readSerializable();
        // Any positive int counts as active; writeToParcel only ever writes 1 or 0.
        isActive = parcel.readInt() > 0;
    }

    /**
     * Local key generated by the database; remoteId holds the server's id separately.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private int remoteId;
    @DatabaseField(canBeNull = false, foreign = true)
    private UserProfile userProfile;
    @DatabaseField
    private int measureTypeId;
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date createdAt;
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date modifiedAt;
    @DatabaseField
    private boolean isActive;
    @ForeignCollectionField
    private ForeignCollection<MeasureSet> measureSetCollection;

}
