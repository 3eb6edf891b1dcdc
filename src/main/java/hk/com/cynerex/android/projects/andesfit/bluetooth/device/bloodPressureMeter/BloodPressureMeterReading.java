/*
 * Holds one blood-pressure reading: a unit code, systolic, diastolic and mean arterial pressure,
 * pulse rate, the userId and measurementStatus integers, and the creation time. It passes between
 * components as a Parcelable. writeToParcel writes the base device fields first and then these
 * fields in one fixed order, which readFromParcel reads back in exactly the same order.
 */
package hk.com.cynerex.android.projects.andesfit.bluetooth.device.bloodPressureMeter;

import android.os.Parcel;
import android.os.Parcelable;

import hk.com.cynerex.android.projects.andesfit.bluetooth.device.BaseReading;

import java.util.Date;

/**
 * 血壓計測量資料
 */
public class BloodPressureMeterReading extends BaseReading {
    /** 單位: 0 = mmHg, 1 = kPa */
    private int unit;
    /** 收縮壓 */
    private float systolic;
    /** 舒張壓 */
    private float diastolic;
    /** 平均動脈壓 */
    private float map;
    /** 脈率 - 單位: bpm */
    private float pulseRate;
    /**
     * userId and measurementStatus are kept as given, default to 0 until set, and travel in the
     * parcel right after pulseRate.
     */
    private int userId;
    private int measurementStatus;
    /** 建立時間 */
    private Date createdAt;

    /**
     * The creation time defaults to the moment of construction; setCreatedAt can replace it.
     */
    public BloodPressureMeterReading() {
        createdAt = new Date();
    }

    /**
     * Used by CREATOR; it skips the default timestamp because readFromParcel restores createdAt
     * from the parcel.
     */
    public BloodPressureMeterReading(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Required by the Parcelable contract; the platform finds it by this exact name to rebuild
     * readings.
     */
    public static final Parcelable.Creator<BloodPressureMeterReading> CREATOR = new Parcelable.Creator<BloodPressureMeterReading>() {
        @Override
        public BloodPressureMeterReading createFromParcel(Parcel in) {
            return new BloodPressureMeterReading(in);
        }

        @Override
        public BloodPressureMeterReading[] newArray(int size) {
            return new BloodPressureMeterReading[size];
        }
    };

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public float getSystolic() {
        return systolic;
    }

    public void setSystolic(float systolic) {
        this.systolic = systolic;
    }

    public float getDiastolic() {
        return diastolic;
    }

    public void setDiastolic(float diastolic) {
        this.diastolic = diastolic;
    }

    public float getMap() {
        return map;
    }

    public void setMap(float map) {
        this.map = map;
    }

    public float getPulseRate() {
        return pulseRate;
    }

    public void setPulseRate(float pulseRate) {
        this.pulseRate = pulseRate;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getMeasurementStatus() {
        return measurementStatus;
    }

    public void setMeasurementStatus(int measurementStatus) {
        this.measurementStatus = measurementStatus;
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
        // The base fields go first because readFromParcel calls super.readFromParcel before its
        // own reads.
        super.writeToParcel(dest, flags);
        dest.writeInt(unit);
        dest.writeFloat(systolic);
        dest.writeFloat(diastolic);
        dest.writeFloat(map);
        dest.writeFloat(pulseRate);
        // Ints and floats each use their own typed calls; readFromParcel must use the same types
        // at the same places, or the bytes are misread.
        dest.writeInt(userId);
        dest.writeInt(measurementStatus);
        // The Serializable form keeps a null date as null.
        dest.writeSerializable(createdAt);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        // Mirrors writeToParcel: base fields, then unit, the four floats, the two ints and the
        // date.
        super.readFromParcel(in);
        unit = in.readInt();
        systolic = in.readFloat();
        diastolic = in.readFloat();
        map = in.readFloat();
        pulseRate = in.readFloat();
        userId = in.readInt();
        measurementStatus = in.readInt();
        createdAt = (Date) in.readSerializable();
    }
}
