/*
 * Holds one oximeter measurement (oxygen saturation, pulse rate and perfusion index) plus a
 * creation time, and passes it between components as a Parcelable. A new instance starts with each
 * measurement at its INVALID_* constant, so consumers can tell a field that was never set from a
 * real reading by comparing against those constants. The parcel order is: base fields, saturation,
 * pulse rate, perfusion index as a double, then the date.
 */
package hk.com.cynerex.android.projects.andesfit.bluetooth.device.oximeter.response;

import android.os.Parcel;
import android.os.Parcelable;

import hk.com.cynerex.android.projects.andesfit.bluetooth.device.BaseReading;

import java.util.Date;

/**
 * 血氧儀測量資料
 */
public class OximeterReading extends BaseReading {
    /** 無效的血氧飽和度 */
    public static final int INVALID_OXYGEN_SATURATION_LEVEL = 127;
    /** 無效的脈率 */
    public static final int INVALID_PULSE_RATE = 255;
    /** 無效的灌流指數 */
    public static final int INVALID_PERFUSION_INDEX = 0;

    /** 血氧飽和度 - 單位: % */
    private int oxygenSaturationLevel;
    /** 脈率 - 單位: bpm */
    private int pulseRate;
    /** 灌流指數 - 單位: % */
    private double perfusionIndex;
    /** 建立時間 */
    private Date createdAt;

    /**
     * Starts each value at its INVALID_* constant. For example, if only setPulseRate is called,
     * getOxygenSaturationLevel still returns 127, which equals INVALID_OXYGEN_SATURATION_LEVEL.
     */
    public OximeterReading() {
        oxygenSaturationLevel = INVALID_OXYGEN_SATURATION_LEVEL;
        pulseRate = INVALID_PULSE_RATE;
        // The int constant 0 widens to 0.0 in the double field.
        perfusionIndex = INVALID_PERFUSION_INDEX;
        createdAt = new Date();
    }

    /**
     * The parcel path skips the INVALID_* defaults. Every field, createdAt included, is taken from
     * the parcel.
     */
    public OximeterReading(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<OximeterReading> CREATOR = new Parcelable.Creator<OximeterReading>() {
        @Override
        public OximeterReading createFromParcel(Parcel in) {
            return new OximeterReading(in);
        }

        @Override
        public OximeterReading[] newArray(int size) {
            return new OximeterReading[size];
        }
    };

    public int getOxygenSaturationLevel() {
        return oxygenSaturationLevel;
    }

    public void setOxygenSaturationLevel(int oxygenSaturationLevel) {
        this.oxygenSaturationLevel = oxygenSaturationLevel;
    }

    public int getPulseRate() {
        return pulseRate;
    }

    public void setPulseRate(int pulseRate) {
        this.pulseRate = pulseRate;
    }

    public double getPerfusionIndex() {
        return perfusionIndex;
    }

    public void setPerfusionIndex(double perfusionIndex) {
        this.perfusionIndex = perfusionIndex;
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
        dest.writeInt(oxygenSaturationLevel);
        dest.writeInt(pulseRate);
        // perfusionIndex is written with writeDouble, so readFromParcel must read it with
        // readDouble at the same position. Reading it any other way would shift every field after
        // it.
        dest.writeDouble(perfusionIndex);
        dest.writeSerializable(createdAt);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        oxygenSaturationLevel = in.readInt();
        pulseRate = in.readInt();
        perfusionIndex = in.readDouble();
        createdAt = (Date) in.readSerializable();
    }
}
