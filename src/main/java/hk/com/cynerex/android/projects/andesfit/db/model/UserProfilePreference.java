/*
 * Keeps one user's preferred measurement units, oximeter alert limits and tutorial-completion
 * flags as an ORMLite table row, and lets the same object be passed between Android components as
 * a Parcelable. The no-argument constructor fills in defaults, which ORMLite replaces with column
 * values when it loads a row. The Parcel constructor skips those defaults and restores every field
 * through readFromParcel. Because a Parcel holds values without names, writeToParcel and
 * readFromParcel must handle the same fields in the same order and with the same types.
 */
package hk.com.cynerex.android.projects.andesfit.db.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import hk.com.cynerex.android.projects.andesfit.AppConstant;

/**
 * With no table name given, ORMLite derives the table name from the class name, so renaming the
 * class changes which table is used.
 */
@DatabaseTable
public class UserProfilePreference implements Parcelable {
    @SuppressWarnings("unused")
    private static final String TAG = "UserProfilePreference";

    /**
     * The database assigns this value when the row is created, so it stays 0 on a new object until
     * then.
     */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * As a foreign field, only the UserProfile's id is stored in this row, and a loaded object
     * gets a UserProfile with just that id filled unless it is refreshed. Because the column
     * cannot be null, a profile must be set before the row is created.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    private UserProfile userProfile;

    /**
     * The defaults are ordinal() values of AppConstant.DefaultPreferredUnit, so stored numbers
     * depend on the declaration order of that enum's constants, and reordering them would change
     * what saved rows mean.
     */
    @DatabaseField
    private int preferredBloodSubstanceConcentrationUnitId;

    @DatabaseField
    private int preferredLengthUnitId;

    @DatabaseField
    private int preferredTemperatureUnitId;

    @DatabaseField
    private int preferredWeightUnitId;

    /**
     * The four oximeter limits are plain ints that the setters accept as given. The constructor's
     * defaults keep each low limit below its high limit: 94 under 100 for saturation, and 50 under
     * 130 for pulse rate.
     */
    @DatabaseField
    private int oximeterOxygenSaturationLevelAlertHighLimit;

    @DatabaseField
    private int oximeterOxygenSaturationLevelAlertLowLimit;

    @DatabaseField
    private int oximeterPulseRateAlertHighLimit;

    @DatabaseField
    private int oximeterPulseRateAlertLowLimit;

    /**
     * The five tutorial flags all start false on a new object and are stored as boolean columns.
     */
    @DatabaseField
    private boolean isConductedBloodGlucoseMeterTutorial;

    @DatabaseField
    private boolean isConductedBloodPressureMeterTutorial;

    @DatabaseField
    private boolean isConductedOximeterTutorial;

    @DatabaseField
    private boolean isConductedThermometerTutorial;

    @DatabaseField
    private boolean isConductedWeighingScaleTutorial;

    /**
     * Used both by ORMLite when it builds objects from query results and by callers creating a
     * fresh row, so every new preference starts from these defaults.
     */
    public UserProfilePreference() {
        this.preferredBloodSubstanceConcentrationUnitId = AppConstant.DefaultPreferredUnit.BLOOD_SUBSTANCE_CONCENTRATION.ordinal();
        this.preferredLengthUnitId = AppConstant.DefaultPreferredUnit.LENGTH.ordinal();
        this.preferredTemperatureUnitId = AppConstant.DefaultPreferredUnit.TEMPERATURE.ordinal();
        this.preferredWeightUnitId = AppConstant.DefaultPreferredUnit.WEIGHT.ordinal();

        this.oximeterOxygenSaturationLevelAlertHighLimit = 100;
        this.oximeterOxygenSaturationLevelAlertLowLimit = 94;
        this.oximeterPulseRateAlertHighLimit = 130;
        this.oximeterPulseRateAlertLowLimit = 50;

        this.isConductedBloodGlucoseMeterTutorial = false;
        this.isConductedBloodPressureMeterTutorial = false;
        this.isConductedOximeterTutorial = false;
        this.isConductedThermometerTutorial = false;
        this.isConductedWeighingScaleTutorial = false;
    }

    /**
     * Used only through CREATOR. Every field, including id and the profile, comes from the parcel,
     * so none of the defaults above apply.
     */
    public UserProfilePreference(Parcel source) {
        readFromParcel(source);
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Returns whatever was set or loaded. For a row read from the database, this may be a
     * UserProfile holding only its id, as described at the field.
     */
    public UserProfile getProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    public int getPreferredBloodSubstanceConcentrationUnitId() {
        return preferredBloodSubstanceConcentrationUnitId;
    }

    public void setPreferredBloodSubstanceConcentrationUnitId(int preferredBloodSubstanceConcentrationUnitId) {
        this.preferredBloodSubstanceConcentrationUnitId = preferredBloodSubstanceConcentrationUnitId;
    }

    public int getPreferredLengthUnitId() {
        return preferredLengthUnitId;
    }

    public void setPreferredLengthUnitId(int preferredLengthUnitId) {
        this.preferredLengthUnitId = preferredLengthUnitId;
    }

    public int getPreferredTemperatureUnitId() {
        return preferredTemperatureUnitId;
    }

    public void setPreferredTemperatureUnitId(int preferredTemperatureUnitId) {
        this.preferredTemperatureUnitId = preferredTemperatureUnitId;
    }

    public int getPreferredWeightUnitId() {
        return preferredWeightUnitId;
    }

    public void setPreferredWeightUnitId(int preferredWeightUnitId) {
        this.preferredWeightUnitId = preferredWeightUnitId;
    }

    public int getOximeterOxygenSaturationLevelAlertHighLimit() {
        return oximeterOxygenSaturationLevelAlertHighLimit;
    }

    public void setOximeterOxygenSaturationLevelAlertHighLimit(int oximeterOxygenSaturationLevelAlertHighLimit) {
        this.oximeterOxygenSaturationLevelAlertHighLimit = oximeterOxygenSaturationLevelAlertHighLimit;
    }

    public int getOximeterOxygenSaturationLevelAlertLowLimit() {
        return oximeterOxygenSaturationLevelAlertLowLimit;
    }

    public void setOximeterOxygenSaturationLevelAlertLowLimit(int oximeterOxygenSaturationLevelAlertLowLimit) {
        this.oximeterOxygenSaturationLevelAlertLowLimit = oximeterOxygenSaturationLevelAlertLowLimit;
    }

    public int getOximeterPulseRateAlertHighLimit() {
        return oximeterPulseRateAlertHighLimit;
    }

    public void setOximeterPulseRateAlertHighLimit(int oximeterPulseRateAlertHighLimit) {
        this.oximeterPulseRateAlertHighLimit = oximeterPulseRateAlertHighLimit;
    }

    public int getOximeterPulseRateAlertLowLimit() {
        return oximeterPulseRateAlertLowLimit;
    }

    public void setOximeterPulseRateAlertLowLimit(int oximeterPulseRateAlertLowLimit) {
        this.oximeterPulseRateAlertLowLimit = oximeterPulseRateAlertLowLimit;
    }

    public boolean isConductedBloodGlucoseMeterTutorial() {
        return isConductedBloodGlucoseMeterTutorial;
    }

    public void setConductedBloodGlucoseMeterTutorial(boolean conductedBloodGlucoseMeterTutorial) {
        isConductedBloodGlucoseMeterTutorial = conductedBloodGlucoseMeterTutorial;
    }

    public boolean isConductedBloodPressureMeterTutorial() {
        return isConductedBloodPressureMeterTutorial;
    }

    public void setConductedBloodPressureMeterTutorial(boolean conductedBloodPressureMeterTutorial) {
        isConductedBloodPressureMeterTutorial = conductedBloodPressureMeterTutorial;
    }

    public boolean isConductedOximeterTutorial() {
        return isConductedOximeterTutorial;
    }

    public void setConductedOximeterTutorial(boolean conductedOximeterTutorial) {
        isConductedOximeterTutorial = conductedOximeterTutorial;
    }

    public boolean isConductedThermometerTutorial() {
        return isConductedThermometerTutorial;
    }

    public void setConductedThermometerTutorial(boolean conductedThermometerTutorial) {
        isConductedThermometerTutorial = conductedThermometerTutorial;
    }

    public boolean isConductedWeighingScaleTutorial() {
        return isConductedWeighingScaleTutorial;
    }

    public void setConductedWeighingScaleTutorial(boolean conductedWeighingScaleTutorial) {
        isConductedWeighingScaleTutorial = conductedWeighingScaleTutorial;
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes 15 values in a fixed order: id, the profile, four unit ids, four alert limits, then
     * five tutorial flags. readFromParcel reads them back in exactly this sequence, so a field
     * added, removed or moved here must be changed there in the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        // writeParcelable stores the object's class name with its contents, which is why the
        // reader has to supply a class loader.
        dest.writeParcelable(userProfile, flags);
        dest.writeInt(preferredBloodSubstanceConcentrationUnitId);
        dest.writeInt(preferredLengthUnitId);
        dest.writeInt(preferredTemperatureUnitId);
        dest.writeInt(preferredWeightUnitId);
        dest.writeInt(oximeterOxygenSaturationLevelAlertHighLimit);
        dest.writeInt(oximeterOxygenSaturationLevelAlertLowLimit);
        dest.writeInt(oximeterPulseRateAlertHighLimit);
        dest.writeInt(oximeterPulseRateAlertLowLimit);
        // Each boolean is written as an int, 1 for true and 0 for false, and is decoded with
        // readInt() == 1 on the reading side.
        dest.writeInt((isConductedBloodGlucoseMeterTutorial) ? 1 : 0);
        dest.writeInt((isConductedBloodPressureMeterTutorial) ? 1 : 0);
        dest.writeInt((isConductedOximeterTutorial) ? 1 : 0);
        dest.writeInt((isConductedThermometerTutorial) ? 1 : 0);
        dest.writeInt((isConductedWeighingScaleTutorial) ? 1 : 0);
    }

    /**
     * Android locates this static field by the name CREATOR when it rebuilds the object from a
     * Parcel. createFromParcel delegates to the Parcel constructor, and newArray only allocates an
     * empty array of the requested size.
     */
    public static final Parcelable.Creator<UserProfilePreference> CREATOR
            = new Parcelable.Creator<UserProfilePreference>() {
        public UserProfilePreference createFromParcel(Parcel in) {
            return new UserProfilePreference(in);
        }

        public UserProfilePreference[] newArray(int size) {
            return new UserProfilePreference[size];
        }
    };

    /**
     * Reads values in the same order writeToParcel wrote them. If even one int is skipped, every
     * later field takes its neighbour's value, with no error raised.
     */
    private void readFromParcel(Parcel in) {
        id = in.readInt();
        // The UserProfile class loader lets the framework find and instantiate the class named in
        // the parcel.
        userProfile = in.readParcelable(UserProfile.class.getClassLoader());
        preferredBloodSubstanceConcentrationUnitId = in.readInt();
        preferredLengthUnitId = in.readInt();
        preferredTemperatureUnitId = in.readInt();
        preferredWeightUnitId = in.readInt();
        oximeterOxygenSaturationLevelAlertHighLimit = in.readInt();
        oximeterOxygenSaturationLevelAlertLowLimit = in.readInt();
        oximeterPulseRateAlertHighLimit = in.readInt();
        oximeterPulseRateAlertLowLimit = in.readInt();
        // Only 1 maps to true. Any other int, including a stray value from a misaligned read,
        // becomes false.
        isConductedBloodGlucoseMeterTutorial = (in.readInt() == 1) ? true : false;
        isConductedBloodPressureMeterTutorial = (in.readInt() == 1) ? true : false;
        isConductedOximeterTutorial = (in.readInt() == 1) ? true : false;
        isConductedThermometerTutorial = (in.readInt() == 1) ? true : false;
        isConductedWeighingScaleTutorial = (in.readInt() == 1) ? true : false;
    }
}
