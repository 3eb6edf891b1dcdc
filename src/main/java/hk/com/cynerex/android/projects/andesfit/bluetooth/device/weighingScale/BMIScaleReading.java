/*
 * Holds one reading from a weighing scale: the weight as a double in the MeasurementUnit given at
 * construction, whether that value is final, and the creation time. It travels between components
 * as a Parcelable, with the base device fields first and this class's fields after them in the
 * same order on both sides.
 */
package hk.com.cynerex.android.projects.andesfit.bluetooth.device.weighingScale;

import android.os.Parcel;
import android.os.Parcelable;

import hk.com.cynerex.android.projects.andesfit.bluetooth.device.BaseReading;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;

import java.util.Date;

/**
 * Reading from a weight-only scale: the weight in the unit the scale reports, carried between
 * components as a Parcelable.
 */
public class BMIScaleReading extends BaseReading {
    /**
     * Starts false; only setFinalValue or a parcel holding 1 makes it true.
     */
    private boolean isFinalValue;
    /** 體重單位 */
    private MeasurementUnit unit;
    /** 體重 - 單位: unit */
    private double weight;
    /** 建立時間 */
    private Date createdAt;

    /**
     * The caller fixes the unit; weight stays 0 until setWeight is called.
     */
    public BMIScaleReading(MeasurementUnit unit) {
        this.unit = unit;
        this.isFinalValue = false;
        this.createdAt = new Date();
    }

    public BMIScaleReading(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<BMIScaleReading> CREATOR = new Parcelable.Creator<BMIScaleReading>() {
        @Override
        public BMIScaleReading createFromParcel(Parcel in) {
            return new BMIScaleReading(in);
        }

        @Override
        public BMIScaleReading[] newArray(int size) {
            return new BMIScaleReading[size];
        }
    };

    public boolean isFinalValue() {
        return isFinalValue;
    }

    public void setFinalValue(boolean finalValue) {
        isFinalValue = finalValue;
    }

    public MeasurementUnit getUnit() {
        return unit;
    }

    public void setUnit(MeasurementUnit unit) {
        this.unit = unit;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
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
        // The flag is written as an int, 1 for true and 0 for false, and readFromParcel maps only
        // 1 back to true.
        dest.writeInt(isFinalValue ? 1 : 0);
        // MeasurementUnit travels as Serializable, so a null unit reads back as null.
        dest.writeSerializable(unit);
        dest.writeDouble(weight);
        dest.writeSerializable(createdAt);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        // Same order as writeToParcel: base fields, flag, unit, weight, date.
        super.readFromParcel(in);
        isFinalValue = (in.readInt() == 1);
        unit = (MeasurementUnit) in.readSerializable();
        weight = in.readDouble();
        createdAt = (Date) in.readSerializable();
    }
}
