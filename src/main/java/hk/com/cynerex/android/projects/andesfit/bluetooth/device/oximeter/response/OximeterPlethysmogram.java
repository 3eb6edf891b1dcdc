/*
 * Collects a sequence of plethysmogram sample values from the oximeter, with a creation time, and
 * passes them between components as a Parcelable. Samples are appended one at a time through
 * addValues, which creates the list on first use. Writing and reading the parcel follow the same
 * order: base fields, then the list, then the date.
 */
package hk.com.cynerex.android.projects.andesfit.bluetooth.device.oximeter.response;

import android.os.Parcel;
import android.os.Parcelable;

import hk.com.cynerex.android.projects.andesfit.bluetooth.device.BaseReading;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 血氧儀 PLETHYSMOGRAM
 */
public class OximeterPlethysmogram extends BaseReading {
    /** 無效值 */
    public static final int INVALID_PLETHYSMOGRAM_VALUE = -1;

    /** PLETHYSMOGRAM 資料列表 */
    private List<Integer> values;
    /** 建立時間 */
    private Date createdAt;

    /**
     * values stays null until addValues or setValues is called, so getValues on a fresh instance
     * returns null.
     */
    public OximeterPlethysmogram() {
        createdAt = new Date();
    }

    public OximeterPlethysmogram(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<OximeterPlethysmogram> CREATOR = new Parcelable.Creator<OximeterPlethysmogram>() {
        @Override
        public OximeterPlethysmogram createFromParcel(Parcel in) {
            return new OximeterPlethysmogram(in);
        }

        @Override
        public OximeterPlethysmogram[] newArray(int size) {
            return new OximeterPlethysmogram[size];
        }
    };

    public List<Integer> getValues() {
        return values;
    }

    public void setValues(List<Integer> values) {
        this.values = values;
    }

    /**
     * Creates the list lazily, so callers can append without calling setValues first. Each int is
     * boxed to Integer.
     */
    public void addValues(int value) {
        if (values == null) {
            values = new ArrayList<>();
        }

        values.add(value);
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
        dest.writeList(values);
        dest.writeSerializable(createdAt);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // A new list is created before reading, so values is never null after unparceling, even
        // when the sender's list was null.
        values = new ArrayList<>();
        in.readList(values, null);
        createdAt = (Date) in.readSerializable();
    }
}
