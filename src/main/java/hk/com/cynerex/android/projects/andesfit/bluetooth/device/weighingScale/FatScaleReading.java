/*
 * Holds one body-composition measurement from a scale and carries it through an Android Parcel.
 * The measurement covers weight, fat, bone, muscle, visceral fat, water and basal metabolic rate,
 * plus the user's gender, age and height. The no-argument constructor gives a non-final, male
 * reading stamped with the current time, and the parser then fills it through the setters.
 * writeToParcel appends these fields after the base class's data, and readFromParcel reads them
 * back in the same order. CREATOR uses that read path to rebuild a copy on the receiving side.
 */
package hk.com.cynerex.android.projects.andesfit.bluetooth.device.weighingScale;

import android.os.Parcel;
import android.os.Parcelable;

import hk.com.cynerex.android.projects.andesfit.bluetooth.device.BaseReading;

import java.util.Date;

public class FatScaleReading extends BaseReading {
    public static final int GENDER_FEMALE = 0;
    public static final int GENDER_MALE = 1;

    /**
     * True marks a final result frame rather than a live, still-changing weight.
     */
    private boolean isFinalValue;

    /**
     * Holds GENDER_FEMALE or GENDER_MALE as set by the parser; other ints are stored as given.
     */
    private int gender;
    private int age;
    private double bodyHeightInCm;
    private double bodyWeightInKg;
    /**
     * When true, fatPercentage was not filled in from the frame and keeps its earlier value, zero
     * for a new reading.
     */
    private boolean hasFatPercentageError;
    private double fatPercentage;
    private double boneWeightInKg;
    private double musclePercentage;
    private double visceraFatPercentage;
    private double waterPercentage;
    private double basalMetabolicRate;
    private Date createdAt;

    private static final double INVALID_WEIGHT = -100;


    /**
     * Defaults to male and non-final; numeric fields start at zero until the parser sets them, and
     * createdAt is the moment of construction.
     */
    public FatScaleReading() {
        super();

        isFinalValue = false;
        gender = GENDER_MALE;
        createdAt = new Date();
    }

    /**
     * Every field, createdAt included, comes from the parcel, so the no-argument defaults do not
     * apply here.
     */
    public FatScaleReading(Parcel parcel) {
        readFromParcel(parcel);
    }



    public boolean isFinalValue() {
        return isFinalValue;
    }

    public void setFinalValue(boolean finalValue) {
        isFinalValue = finalValue;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public double getBodyHeightInCm() {
        return bodyHeightInCm;
    }

    public void setBodyHeightInCm(double bodyHeightInCm) {
        this.bodyHeightInCm = bodyHeightInCm;
    }

    public double getBodyWeightInKg() {
        return bodyWeightInKg;
    }

    public void setBodyWeightInKg(double bodyWeightInKg) {
        this.bodyWeightInKg = bodyWeightInKg;
    }

    public boolean isHasFatPercentageError() {
        return hasFatPercentageError;
    }

    public void setHasFatPercentageError(boolean hasFatPercentageError) {
        this.hasFatPercentageError = hasFatPercentageError;
    }

    public double getFatPercentage() {
        return fatPercentage;
    }

    public void setFatPercentage(double fatPercentage) {
        this.fatPercentage = fatPercentage;
    }

    public double getBoneWeightInKg() {
        return boneWeightInKg;
    }

    public void setBoneWeightInKg(double boneWeightInKg) {
        this.boneWeightInKg = boneWeightInKg;
    }

    public double getMusclePercentage() {
        return musclePercentage;
    }

    public void setMusclePercentage(double musclePercentage) {
        this.musclePercentage = musclePercentage;
    }

    public double getVisceraFatPercentage() {
        return visceraFatPercentage;
    }

    public void setVisceraFatPercentage(double visceraFatPercentage) {
        this.visceraFatPercentage = visceraFatPercentage;
    }

    public double getWaterPercentage() {
        return waterPercentage;
    }

    public void setWaterPercentage(double waterPercentage) {
        this.waterPercentage = waterPercentage;
    }

    public double getBasalMetabolicRate() {
        return basalMetabolicRate;
    }

    public void setBasalMetabolicRate(double basalMetabolicRate) {
        this.basalMetabolicRate = basalMetabolicRate;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public int describeContents() {
        // Zero means no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base class's fields go first and are read first too; any reordering or added field
        // here must be mirrored in readFromParcel, or every later value is read from the wrong
        // place.
        super.writeToParcel(dest, flags);
        // Booleans travel as ints, 1 for true and 0 for false, and readFromParcel treats only 1 as
        // true.
        dest.writeInt(this.isFinalValue ? 1 : 0);
        dest.writeInt(this.gender);
        dest.writeInt(this.age);
        dest.writeDouble(this.bodyHeightInCm);
        dest.writeDouble(this.bodyWeightInKg);
        dest.writeInt(this.hasFatPercentageError ? 1 : 0);
        dest.writeDouble(this.fatPercentage);
        dest.writeDouble(this.boneWeightInKg);
        dest.writeDouble(this.musclePercentage);
        dest.writeDouble(this.visceraFatPercentage);
        dest.writeDouble(this.waterPercentage);
        dest.writeDouble(this.basalMetabolicRate);
        // The Date is written as a Java serializable object, so readFromParcel casts it back to
        // Date.
        dest.writeSerializable(this.createdAt);
    }

    @Override
    protected void readFromParcel(Parcel source) {
        super.readFromParcel(source);
        this.isFinalValue = (source.readInt() == 1);
        this.gender = source.readInt();
        this.age = source.readInt();
        this.bodyHeightInCm = source.readDouble();
        this.bodyWeightInKg = source.readDouble();
        this.hasFatPercentageError = (source.readInt() == 1);
        this.fatPercentage = source.readDouble();
        this.boneWeightInKg = source.readDouble();
        this.musclePercentage = source.readDouble();
        this.visceraFatPercentage = source.readDouble();
        this.waterPercentage = source.readDouble();
        this.basalMetabolicRate = source.readDouble();
        this.createdAt = (Date)source.readSerializable();
    }

    /**
     * Required by the Parcelable contract; the Android framework uses it to recreate readings from
     * a Parcel and to allocate typed arrays of them.
     */
    public static final Parcelable.Creator<FatScaleReading> CREATOR = new Parcelable.Creator<FatScaleReading>() {
        @Override
        public FatScaleReading createFromParcel(Parcel source) {
            // Delegates to the Parcel constructor, which fills the fields through readFromParcel.
            return new FatScaleReading(source);
        }

        @Override
        public FatScaleReading[] newArray(int size) {
            return new FatScaleReading[size];
        }
    };

    public void clearReading() {

    }
}
