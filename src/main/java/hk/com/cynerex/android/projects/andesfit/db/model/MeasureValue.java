/*
 * Holds one value inside a MeasureSet: a number in rawValue or text in textValue, plus a unit
 * stored as a MeasurementUnit ordinal. The required measureSet foreign key is what makes ORMLite
 * list this row in that set's foreign collection. Parcelling writes the id, the parent set (which
 * in turn nests its Measure), the unit, the raw value and the text, and readFromParcel reads them
 * back in that same order.
 */
package hk.com.cynerex.android.projects.andesfit.db.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.j256.ormlite.field.DatabaseField;

import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;

public class MeasureValue
    implements Parcelable {

    private static final String TAG = "MeasureValue";

    public static final Creator<MeasureValue> CREATOR = new Creator<MeasureValue>() {
        @Override
        public MeasureValue createFromParcel(Parcel in) {
            return new MeasureValue(in);
        }

        @Override
        public MeasureValue[] newArray(int size) {
            return new MeasureValue[size];
        }
    };
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(canBeNull = false, foreign = true)
    private MeasureSet measureSet;
    /**
     * -1 means "no unit"; any other value indexes MeasurementUnit.values(), so the order of that
     * enum's constants is part of the stored data.
     */
    @DatabaseField
    private int measureUnitId = -1;
    @DatabaseField
    private float rawValue;
    /**
     * Stored under the column name formattedValue, so renaming this field does not change the
     * table schema.
     */
    @DatabaseField(columnName = "formattedValue")
    private String textValue;

    public MeasureValue() {
    }

    public MeasureValue(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Numeric form: textValue becomes an empty string rather than null.
     */
    public MeasureValue(MeasureSet measureSet, int measureUnitId, float rawValue) {
        this.measureSet = measureSet;
        this.measureUnitId = measureUnitId;
        this.rawValue = rawValue;
        this.textValue = "";
    }

    /**
     * Text form: rawValue is fixed at 0, so the number carries nothing for these rows.
     */
    public MeasureValue(MeasureSet measureSet, int measureUnitId, String textValue) {
        this.measureSet = measureSet;
        this.measureUnitId = measureUnitId;
        this.rawValue = 0;
        this.textValue = textValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        // The parent set is parcelled whole, including its Measure, so the receiver gets a
        // detached copy of the chain rather than a reference.
        dest.writeParcelable(measureSet, flags);
        dest.writeInt(measureUnitId);
        dest.writeFloat(rawValue);
        dest.writeString(textValue);
    }

    /**
     * Reads mirror writeToParcel's order and types; a mismatch would shift every later field.
     */
    private void readFromParcel(Parcel in) {
        this.id = in.readInt();
        this.measureSet = in.readParcelable(MeasureSet.class.getClassLoader());
        this.measureUnitId = in.readInt();
        this.rawValue = in.readFloat();
        this.textValue = in.readString();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public MeasureSet getMeasureSet() {
        return measureSet;
    }

    public void setMeasureSet(MeasureSet measureSet) {
        this.measureSet = measureSet;
    }

    public int getMeasureUnitId() {
        return measureUnitId;
    }

    public void setMeasureUnitId(int measureUnitId) {
        this.measureUnitId = measureUnitId;
    }

    /**
     * Uses the same rule as MeasureSet.getMeasurementSubType. Negative ids give null silently; ids
     * beyond the last constant are logged as a warning and also give null.
     */
    public MeasurementUnit getMeasurementUnit() {
        if (this.measureUnitId >= 0) {
            try {
                return MeasurementUnit.values()[this.measureUnitId];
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
    public void setMeasurementUnit(MeasurementUnit measurementUnit) {
        this.measureUnitId = measurementUnit.ordinal();
    }

    public float getRawValue() {
        return rawValue;
    }

    public void setRawValue(float rawValue) {
        this.rawValue = rawValue;
    }

    public String getTextValue() {
        return textValue;
    }

    public void setTextValue(String textValue) {
        this.textValue = textValue;
    }
}
