/*
 * Holds one reading from a blood-glucose meter: a unit code, the glucose and cholesterol values,
 * an optional error and the creation time. It is carried between components as a Parcelable.
 * writeToParcel puts the base device fields first and then this class's fields in a fixed order,
 * which readFromParcel repeats exactly, so a new field must be added at the same position in both
 * methods.
 */
package hk.com.cynerex.android.projects.andesfit.bluetooth.device.bloodGlucoseMeter;

import android.os.Parcel;
import android.os.Parcelable;

import hk.com.cynerex.android.projects.andesfit.bluetooth.device.BaseReading;

import java.util.Date;

/**
 * 血糖儀測量資料
 */
public class BloodGlucoseMeterReading extends BaseReading {

    /**
     * Error shown by the meter, sent as two characters instead of a value.
     */
    public enum Error {
        /**
         * Codes are matched exactly, case included, against the text the meter sends.
         */
        HIGH("HI"),
        LOW("LO"),
        /** Any code not listed above. */
        UNKNOWN("");

        private final String code;

        Error(String code) {
            this.code = code;
        }

        /**
         * Never returns null: a code not listed gives UNKNOWN.
         */
        public static Error fromCode(String code) {
            // Linear scan over the constants: "LO" gives LOW, while "lo" or null fall through to
            // UNKNOWN.
            for (Error error : values()) {
                if (error.code.equals(code)) {
                    return error;
                }
            }
            return UNKNOWN;
        }
    }

    /** 單位: 0 = mg/dL, 1 = mmol/L */
    private int unit;
    /** 血糖 */
    private float glucose;
    /** 膽固醇 */
    private float cholesterol;
    /** 錯誤, null if the reading has values */
    private Error error;
    /** 建立時間 */
    private Date createdAt;

    /**
     * A new reading is stamped with the current time; callers can replace it with setCreatedAt.
     */
    public BloodGlucoseMeterReading() {
        createdAt = new Date();
    }

    /**
     * Used by CREATOR; every field, createdAt included, comes only from the parcel.
     */
    public BloodGlucoseMeterReading(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Required by the Parcelable contract; the platform looks it up by this exact name to rebuild
     * readings from a parcel.
     */
    public static final Parcelable.Creator<BloodGlucoseMeterReading> CREATOR = new Parcelable.Creator<BloodGlucoseMeterReading>() {
        @Override
        public BloodGlucoseMeterReading createFromParcel(Parcel in) {
            return new BloodGlucoseMeterReading(in);
        }

        @Override
        public BloodGlucoseMeterReading[] newArray(int size) {
            return new BloodGlucoseMeterReading[size];
        }
    };

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public float getGlucose() {
        return glucose;
    }

    public void setGlucose(float glucose) {
        this.glucose = glucose;
    }

    public float getCholesterol() {
        return cholesterol;
    }

    public void setCholesterol(float cholesterol) {
        this.cholesterol = cholesterol;
    }

    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(unit);
        dest.writeFloat(glucose);
        dest.writeFloat(cholesterol);
        // error may be null and goes as a null Serializable.
        dest.writeSerializable(error);
        // Written as Serializable, so a null createdAt reads back as null.
        dest.writeSerializable(createdAt);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        // Reads mirror writeToParcel type by type and in the same order; one mismatch shifts every
        // later value.
        super.readFromParcel(in);
        unit = in.readInt();
        glucose = in.readFloat();
        cholesterol = in.readFloat();
        // The enum and the Date come back as Serializable and are cast; a null written before
        // comes back null.
        error = (Error) in.readSerializable();
        createdAt = (Date) in.readSerializable();
    }
}
