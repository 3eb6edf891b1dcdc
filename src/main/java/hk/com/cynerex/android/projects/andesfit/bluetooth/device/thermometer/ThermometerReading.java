/*
 * Holds one thermometer measurement: the value, its unit (Celsius or Fahrenheit), the body site, a
 * low/normal/high status and a creation time, passed between components as a Parcelable.
 * ThermometerReadingParser fills it from device bytes and attaches it to a broadcast Intent. The
 * parcel order is: base fields, temperature type, unit, temperature, date, status.
 */
package hk.com.cynerex.android.projects.andesfit.bluetooth.device.thermometer;

import android.os.Parcel;
import android.os.Parcelable;

import hk.com.cynerex.android.projects.andesfit.bluetooth.device.BaseReading;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;

import java.util.Date;

/**
 * 溫度計測量資料
 */
public class ThermometerReading extends BaseReading {
    /**
     * Values stored in status. setStatus accepts any int, but these three are the only ones the
     * parser assigns.
     */
    public static final int STATUS_LOW = 0x006F;
    public static final int STATUS_NORMAL = 0x0070;
    public static final int STATUS_HIGH = 0x0071;

    /**
     * Body site of the measurement. No constructor sets it, so it stays null unless
     * setTemperatureType is called.
     */
    public enum TemperatureType {
        Forehead, //前額
        Tympanum //耳膜
    }

    /** 溫度類別 */
    private TemperatureType temperatureType;
    /** 體溫單位 */
    private MeasurementUnit unit;
    /** 體溫 - 單位: degree celsius or fahrenheit */
    private float temperature;
    /** 建立時間 */
    private Date createdAt;
    /** 判定狀態   STATUS_LOW、STATUS_NORMAL、STATUS_HIGH */
    private int status = STATUS_NORMAL;

    /**
     * Starts as -1.0 in Celsius until setTemperature and setUnit replace those values.
     */
    public ThermometerReading() {
        this(MeasurementUnit.DEGREE_CELSIUS, -1.0f);
    }

    /**
     * status keeps its STATUS_NORMAL initializer and temperatureType stays null.
     */
    public ThermometerReading(MeasurementUnit unit, float temperature) {
        this.unit = unit;
        this.temperature = temperature;
        this.createdAt = new Date();
    }

    /**
     * Field initializers still run before readFromParcel, but every field, status included, is
     * then overwritten from the parcel.
     */
    public ThermometerReading(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<ThermometerReading> CREATOR = new Parcelable.Creator<ThermometerReading>() {
        @Override
        public ThermometerReading createFromParcel(Parcel in) {
            return new ThermometerReading(in);
        }

        @Override
        public ThermometerReading[] newArray(int size) {
            return new ThermometerReading[size];
        }
    };

    public TemperatureType getTemperatureType() {
        return temperatureType;
    }

    public void setTemperatureType(TemperatureType temperatureType) {
        this.temperatureType = temperatureType;
    }

    public MeasurementUnit getUnit() {
        return unit;
    }

    public void setUnit(MeasurementUnit unit) {
        this.unit = unit;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public int getStatus() { return status; }

    public void setStatus(int status) { this.status = status; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The enums and the date go through serialization, so a null type or unit comes back as
        // null. readFromParcel must read the fields in exactly this order, with status last.
        dest.writeSerializable(temperatureType);
        dest.writeSerializable(unit);
        dest.writeFloat(temperature);
        dest.writeSerializable(createdAt);
        dest.writeInt(status);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        temperatureType = (TemperatureType) in.readSerializable();
        unit = (MeasurementUnit) in.readSerializable();
        temperature = in.readFloat();
        createdAt = (Date) in.readSerializable();
        status = in.readInt();
    }
}
