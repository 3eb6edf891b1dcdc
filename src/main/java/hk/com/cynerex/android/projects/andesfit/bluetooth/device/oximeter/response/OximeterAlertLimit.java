/*
 * Holds an oximeter's alarm thresholds (upper and lower limits for oxygen saturation and for pulse
 * rate) together with a creation time, and carries them between Android components as a
 * Parcelable. writeToParcel and readFromParcel must stay in the same order. The base class fields
 * go first through super. Then come the four limits: saturation upper, saturation lower, pulse
 * upper and pulse lower. The date goes last.
 */
package hk.com.cynerex.android.projects.andesfit.bluetooth.device.oximeter.response;

import android.os.Parcel;
import android.os.Parcelable;

import hk.com.cynerex.android.projects.andesfit.bluetooth.device.BaseReading;

import java.util.Date;

/**
 * 血氧儀閾值數據
 */
public class OximeterAlertLimit extends BaseReading {

    /** 血氧飽和度上閾值 - 單位: % */
    private int oxygenSaturationUpperLimit;
    /** 血氧飽和度下閾值 - 單位: % */
    private int oxygenSaturationLowerLimit;
    /** 脈率上閾值 - 單位: bpm */
    private int pulseRateUpperLimit;
    /** 脈率下閾值 - 單位: bpm */
    private int pulseRateLowerLimit;
    /** 建立時間 */
    private Date createdAt;

    /**
     * Stamps the current time. The four limits stay at 0 until their setters are called.
     */
    public OximeterAlertLimit() {
        createdAt = new Date();
    }

    /**
     * Rebuilds an instance written by writeToParcel. createdAt is not stamped here; it comes from
     * the parcel.
     */
    public OximeterAlertLimit(Parcel in) {
        readFromParcel(in);
    }

    /**
     * The Android framework uses this to unparcel instances, for example when one is read back out
     * of an Intent extra or a Bundle.
     */
    public static final Parcelable.Creator<OximeterAlertLimit> CREATOR = new Parcelable.Creator<OximeterAlertLimit>() {
        @Override
        public OximeterAlertLimit createFromParcel(Parcel in) {
            return new OximeterAlertLimit(in);
        }

        @Override
        public OximeterAlertLimit[] newArray(int size) {
            return new OximeterAlertLimit[size];
        }
    };

    public int getOxygenSaturationUpperLimit() {
        return oxygenSaturationUpperLimit;
    }

    public void setOxygenSaturationUpperLimit(int oxygenSaturationUpperLimit) {
        this.oxygenSaturationUpperLimit = oxygenSaturationUpperLimit;
    }

    public int getOxygenSaturationLowerLimit() {
        return oxygenSaturationLowerLimit;
    }

    public void setOxygenSaturationLowerLimit(int oxygenSaturationLowerLimit) {
        this.oxygenSaturationLowerLimit = oxygenSaturationLowerLimit;
    }

    public int getPulseRateUpperLimit() {
        return pulseRateUpperLimit;
    }

    public void setPulseRateUpperLimit(int pulseRateUpperLimit) {
        this.pulseRateUpperLimit = pulseRateUpperLimit;
    }

    public int getPulseRateLowerLimit() {
        return pulseRateLowerLimit;
    }

    public void setPulseRateLowerLimit(int pulseRateLowerLimit) {
        this.pulseRateLowerLimit = pulseRateLowerLimit;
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
        // The base fields are written first so readFromParcel finds them at the same position. A
        // new field must be appended at the same spot in both methods, or every later read is
        // shifted.
        super.writeToParcel(dest, flags);
        dest.writeInt(oxygenSaturationUpperLimit);
        dest.writeInt(oxygenSaturationLowerLimit);
        dest.writeInt(pulseRateUpperLimit);
        dest.writeInt(pulseRateLowerLimit);
        dest.writeSerializable(createdAt);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        oxygenSaturationUpperLimit = in.readInt();
        oxygenSaturationLowerLimit = in.readInt();
        pulseRateUpperLimit = in.readInt();
        pulseRateLowerLimit = in.readInt();
        // The date travels by Java serialization, so a null createdAt comes back as null.
        createdAt = (Date) in.readSerializable();
    }
}
