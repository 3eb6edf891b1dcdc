/*
 * Holds one raw device reading as hex text plus its creation time, and carries it between Android
 * components as a Parcelable. writeToParcel adds createdAt and then dataHex after the base class's
 * data, and readFromParcel reads them back in that same order, so the two methods must change
 * together. CREATOR rebuilds instances through the Parcel constructor.
 */
package hk.com.cynerex.android.projects.andesfit.bluetooth.device;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class GenericDeviceReading extends BaseReading {
    private Date createdAt;
    private String dataHex;

    public GenericDeviceReading()
    {
        createdAt = new Date();
    }

    /**
     * createdAt is not defaulted here; its value comes entirely from the parcel.
     */
    public GenericDeviceReading(Parcel parcel)
    {
        readFromParcel(parcel);
    }

    @Override
    public String toString() {
        // Returns null when setDataHex was never called.
        return dataHex;
    }

    public void setDataHex(String hex) {
        this.dataHex = hex;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        super.writeToParcel(out, i);

        out.writeSerializable(createdAt);
        out.writeString(dataHex);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);

        createdAt = (Date) in.readSerializable();
        dataHex = in.readString();
    }

    public static final Parcelable.Creator<GenericDeviceReading> CREATOR = new Parcelable.Creator<GenericDeviceReading>() {
        @Override
        public GenericDeviceReading createFromParcel(Parcel in) {
            return new GenericDeviceReading(in);
        }

        @Override
        public GenericDeviceReading[] newArray(int i) {
            return new GenericDeviceReading[i];
        }
    };
}
