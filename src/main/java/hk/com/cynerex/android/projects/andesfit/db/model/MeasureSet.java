/*
 * Persists one group of measurement values. Each row points to a parent Measure and stores a
 * sub-type as an integer, which getMeasurementSubType turns back into a MeasurementType by
 * ordinal. ORMLite generates the id and fills measureValueCollection with the MeasureValue rows
 * that point back to this set. The Parcelable methods move the id, the parent and the sub-type in
 * a fixed order; the child collection is not written to the parcel.
 */
package hk.com.cynerex.android.projects.andesfit.db.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;

public class MeasureSet
    implements Parcelable {

    private static final String TAG = "MeasureSet";

    public static final Creator<MeasureSet> CREATOR = new Creator<MeasureSet>() {
        @Override
        public MeasureSet createFromParcel(Parcel in) {
            return new MeasureSet(in);
        }

        @Override
        public MeasureSet[] newArray(int size) {
            return new MeasureSet[size];
        }
    };
    @DatabaseField(generatedId = true)
    private int id;
    /**
     * Required foreign key. writeToParcel nests it with writeParcelable, so Measure must itself be
     * Parcelable.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    private Measure measure;
    /**
     * -1 marks "no sub-type"; any other value is a MeasurementType ordinal, so reordering that
     * enum changes what stored rows mean.
     */
    @DatabaseField
    private int measureSubTypeId = -1;
    /**
     * ORMLite fills this from MeasureValue rows whose measureSet column refers to this id. A copy
     * rebuilt from a parcel leaves it null, because writeToParcel does not include it.
     */
    @ForeignCollectionField
    private ForeignCollection<MeasureValue> measureValueCollection;

    public MeasureSet() {
    }

    public MeasureSet(Parcel in) {
        readFromParcel(in);
    }

    public MeasureSet(Measure measure, int measureSubTypeId) {
        this.measure = measure;
        this.measureSubTypeId = measureSubTypeId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeParcelable(measure, flags);
        dest.writeInt(measureSubTypeId);
    }

    /**
     * Reads must follow writeToParcel's order exactly: id, parent, then sub-type.
     */
    private void readFromParcel(Parcel in) {
        this.id = in.readInt();
        this.measure = in.readParcelable(Measure.class.getClassLoader());
        this.measureSubTypeId = in.readInt();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Measure getMeasure() {
        return measure;
    }

    public void setMeasure(Measure measure) {
        this.measure = measure;
    }

    public int getMeasureSubTypeId() {
        return measureSubTypeId;
    }

    public void setMeasureSubTypeId(int measureSubTypeId) {
        this.measureSubTypeId = measureSubTypeId;
    }

    /**
     * A negative id returns null without logging. An id past the enum's last constant, such as 9
     * in an enum of three constants, throws from the array lookup; the exception is caught and
     * logged as a warning, and null is returned.
     */
    public MeasurementType getMeasurementSubType() {
        if (this.measureSubTypeId >= 0) {
            try {
                return MeasurementType.values()[this.measureSubTypeId];
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.w(TAG, e.getMessage(), e);
                return null;
            }
        }
        return null;
    }

    /**
     * Stores the ordinal. A null argument throws NullPointerException.
     */
    public void setMeasurementSubType(MeasurementType measurementSubType) {
        this.measureSubTypeId = measurementSubType.ordinal();
    }

    public ForeignCollection<MeasureValue> getMeasureValueCollection() {
        return measureValueCollection;
    }
}
