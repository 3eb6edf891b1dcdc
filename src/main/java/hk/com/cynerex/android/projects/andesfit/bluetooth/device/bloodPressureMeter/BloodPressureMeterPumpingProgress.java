/*
 * Holds one cuff pressure sample taken while the meter is inflating, along with the time the
 * sample was created. It is a Parcelable so it can travel as an intent extra, and BaseReading
 * carries the device fields it shares with other readings. The Parcel constructor and CREATOR
 * rebuild it through readFromParcel. That method has to read the BaseReading fields first, then
 * pressure, then createdAt, which is exactly the order writeToParcel writes them.
 */
package hk.com.cynerex.android.projects.andesfit.bluetooth.device.bloodPressureMeter;

import android.os.Parcel;
import android.os.Parcelable;

import hk.com.cynerex.android.projects.andesfit.bluetooth.device.BaseReading;

import java.util.Date;

public class BloodPressureMeterPumpingProgress extends BaseReading {
    private int pressure;
    private Date createdAt;

    public BloodPressureMeterPumpingProgress() {
        // Only this constructor stamps the current time; an object rebuilt from a Parcel takes its
        // createdAt from the Parcel instead.
        createdAt = new Date();
    }

    public BloodPressureMeterPumpingProgress(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<BloodPressureMeterPumpingProgress> CREATOR = new Parcelable.Creator<BloodPressureMeterPumpingProgress>() {
        public BloodPressureMeterPumpingProgress createFromParcel(Parcel in) {
            return new BloodPressureMeterPumpingProgress(in);
        }

        public BloodPressureMeterPumpingProgress[] newArray(int size) {
            return new BloodPressureMeterPumpingProgress[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public int getPressure() {
        return pressure;
    }

    public void setPressure(int pressure) {
        this.pressure = pressure;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The superclass fields are written first so that readFromParcel can read them back in the
        // same order; changing either side alone misaligns every field that follows.
        super.writeToParcel(out, flags);
        out.writeInt(pressure);
        out.writeSerializable(createdAt);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        pressure = in.readInt();
        createdAt = (Date) in.readSerializable();
    }
}
