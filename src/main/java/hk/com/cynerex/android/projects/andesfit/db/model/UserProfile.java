/*
 * Keeps one user's locally stored profile: name, birth date, body measurements, integer-coded
 * health and lifestyle answers, a picture link or encoded image, a measure log cursor and a sync
 * flag. Data arrives through the setters, from a server profile via copyFromApiResponse, from the
 * database through ORMLite, or from a parcel. Age has no column. It is cached in ageLookup and
 * recomputed by evaluateAge when setDateOfBirth, copyFromApiResponse or onRefresh runs. While the
 * cache still holds -1, getAge computes it lazily.
 */
package hk.com.cynerex.android.projects.andesfit.db.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import hk.com.cynerex.android.projects.andesfit.api.response.UserProfileRetrieveResponse;
import hk.com.cynerex.android.projects.andesfit.db.dao.UserProfilePreferenceDao;

import java.util.Calendar;
import java.util.Date;

/**
 * Database entity class for user
 */
@DatabaseTable(tableName = UserProfile.TABLE_NAME)
public class UserProfile
    implements Parcelable {

    /**
     * Entity name
     */
    public static final String TABLE_NAME = "UserProfile";

    private static final String TAG = TABLE_NAME;

    public static final Creator<UserProfile> CREATOR = new Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel in) {
            return new UserProfile(in);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };
    /**
     * With id = true this is a primary key that ORMLite does not generate, so callers must set it
     * before saving, as createDemoUser does. It is separate from userId.
     */
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private int userId;
    @DatabaseField
    private String firstName;
    @DatabaseField
    private String lastName;
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date dateOfBirth;
    /**
     * isMale treats 1 as male, and copyFromApiResponse maps every other case to 2.
     * hasFilledBasicInfo rejects any value outside 1 and 2, including the default 0.
     */
    @DatabaseField
    private int gender;
    @DatabaseField
    private double heightInCm;
    @DatabaseField
    private double weightInKg;
    @DatabaseField
    private double waistSizeInCm;
    @DatabaseField
    private int ethnicity;
    @DatabaseField
    private int workActivityLevel;
    @DatabaseField
    private int leisureActivityLevel;
    @DatabaseField
    private int eatingHabits;
    @DatabaseField
    private int smoking;
    @DatabaseField
    private int personalDiabetes;
    @DatabaseField
    private int familyDiabetes;
    @DatabaseField
    private int heartDisease;
    @DatabaseField
    private int highBloodPressure;
    @DatabaseField
    private int majorIllnessTreatment;
    @DatabaseField
    private String profilePicUrl;
    /**
     * copyFromApiResponse sets this to null, so any encoded picture held here is dropped when
     * server data is copied in.
     */
    @DatabaseField
    private String profilePicEncoded;
    @DatabaseField
    private String measureLogCursor;
    /**
     * copyFromApiResponse leaves this unchanged. It travels through a parcel as 1 or 0.
     */
    @DatabaseField
    private boolean isSynchronized;
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date modifiedAt;

    public UserProfile() {
    }

    public UserProfile(int userId) {
        this.userId = userId;
    }

    public UserProfile(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order of writes is the parcel format and must match readFromParcel field for field.
     * ageLookup goes last, so the cached age travels with the copy.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(userId);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeSerializable(dateOfBirth);
        dest.writeInt(gender);
        dest.writeDouble(heightInCm);
        dest.writeDouble(weightInKg);
        dest.writeDouble(waistSizeInCm);
        dest.writeInt(ethnicity);
        dest.writeInt(workActivityLevel);
        dest.writeInt(leisureActivityLevel);
        dest.writeInt(eatingHabits);
        dest.writeInt(smoking);
        dest.writeInt(personalDiabetes);
        dest.writeInt(familyDiabetes);
        dest.writeInt(heartDisease);
        dest.writeInt(highBloodPressure);
        dest.writeInt(majorIllnessTreatment);
        dest.writeString(profilePicUrl);
        dest.writeString(profilePicEncoded);
        dest.writeString(measureLogCursor);
        // The flag is written as 1 or 0, and readFromParcel treats any positive int as true.
        dest.writeInt(isSynchronized ? 1 : 0);
        dest.writeSerializable(modifiedAt);
        dest.writeInt(ageLookup);
    }

    /**
     * This runs after the field initializer has set ageLookup to -1. The final read replaces that
     * with the sender's cached age, which is still -1 if the sender never computed it.
     */
    private void readFromParcel(Parcel in) {
        this.id = in.readInt();
        this.userId = in.readInt();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.dateOfBirth = (Date) in.readSerializable();
        this.gender = in.readInt();
        this.heightInCm = in.readDouble();
        this.weightInKg = in.readDouble();
        this.waistSizeInCm = in.readDouble();
        this.ethnicity = in.readInt();
        this.workActivityLevel = in.readInt();
        this.leisureActivityLevel = in.readInt();
        this.eatingHabits = in.readInt();
        this.smoking = in.readInt();
        this.personalDiabetes = in.readInt();
        this.familyDiabetes = in.readInt();
        this.heartDisease = in.readInt();
        this.highBloodPressure = in.readInt();
        this.majorIllnessTreatment = in.readInt();
        this.profilePicUrl = in.readString();
        this.profilePicEncoded = in.readString();
        this.measureLogCursor = in.readString();
        this.isSynchronized = in.readInt() > 0;
        this.modifiedAt = (Date) in.readSerializable();
        this.ageLookup = in.readInt();
    }

    /**
     * Builds an unsaved demo profile. Gender is 1 or 2 with roughly even odds. The birth date is
     * exactly 20 calendar years before now, and setDateOfBirth caches the age as 20 (at least
     * 7,304 days divided by 365 floors to 20). Most other fields get fixed values, while waist
     * size, last name and the picture fields keep their defaults.
     */
    public static UserProfile createDemoUser(int userId, int id, String firstName) {
        UserProfile userProfile = new UserProfile(userId);
        userProfile.setId(id);
        userProfile.setFirstName(firstName);
        if (Math.random() > 0.5) {
            userProfile.setGender(1);
        } else {
            userProfile.setGender(2);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -20);
        userProfile.setDateOfBirth(calendar.getTime());
        userProfile.setEthnicity(1);
        userProfile.setHeightInCm(160.0d);
        userProfile.setWeightInKg(60.0d);
        userProfile.setWorkActivityLevel(1);
        userProfile.setLeisureActivityLevel(1);
        userProfile.setEatingHabits(1);
        userProfile.setSmoking(1);
        userProfile.setPersonalDiabetes(1);
        userProfile.setFamilyDiabetes(1);
        userProfile.setHeartDisease(1);
        userProfile.setHighBloodPressure(1);
        userProfile.setHeartDisease(1);
        userProfile.setMajorIllnessTreatment(1);
        userProfile.setModifiedAt(new Date());
        return userProfile;
    }

    /**
     * Overwrites the personal, body, health and picture fields from the server profile. It leaves
     * id, userId, measureLogCursor and isSynchronized untouched. The boolean isMale becomes gender
     * 1 or 2. dateOfBirth is assigned directly rather than through setDateOfBirth, so evaluateAge
     * is called at the end to refresh the cached age.
     */
    public void copyFromApiResponse(UserProfileRetrieveResponse.ApiUserProfile apiUserProfile) {
        this.firstName = apiUserProfile.getFirstName();
        this.lastName = apiUserProfile.getLastName();
        this.dateOfBirth = apiUserProfile.getDateOfBirth();
        this.gender = apiUserProfile.isMale() ? 1 : 2;
        this.heightInCm = apiUserProfile.getHeightInCm();
        this.weightInKg = apiUserProfile.getWeightInKg();
        this.waistSizeInCm = apiUserProfile.getWaistSizeInCm();
        this.ethnicity = apiUserProfile.getEthnicity();
        this.workActivityLevel = apiUserProfile.getWorkActivityLevel();
        this.leisureActivityLevel = apiUserProfile.getLeisureActivityLevel();
        this.eatingHabits = apiUserProfile.getEatingHabits();
        this.smoking = apiUserProfile.getSmoking();
        this.personalDiabetes = apiUserProfile.getPersonalDiabetes();
        this.familyDiabetes = apiUserProfile.getFamilyDiabetes();
        this.heartDisease = apiUserProfile.getHeartDisease();
        this.highBloodPressure = apiUserProfile.getHighBloodPressure();
        this.majorIllnessTreatment = apiUserProfile.getMajorIllnessTreatment();
        this.profilePicUrl = apiUserProfile.getProfilePicUrl();
        this.profilePicEncoded = null;
        this.modifiedAt = apiUserProfile.getModified();

        evaluateAge();
    }

    /**
     * Recomputes the cached age. Without a call here or through setDateOfBirth, ageLookup keeps
     * its last value even after a birthday passes.
     */
    public void onRefresh() {
        evaluateAge();
    }

    /**
     * Returns true only when the first name is neither null nor empty, gender is 1 or 2, a birth
     * date is set and height is positive. Weight, waist and the health answers are not checked, so
     * a named profile with gender 0 returns false.
     */
    public boolean hasFilledBasicInfo() {
        if (TextUtils.isEmpty(this.firstName)) {
            return false;
        }
        if (this.gender != 1 && this.gender != 2) {
            return false;
        }
        if (this.dateOfBirth == null) {
            return false;
        }
        if (this.heightInCm <= 0) {
            return false;
        }
        return true;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public Date getDateOfBirth() {
        return dateOfBirth;
    }

    /**
     * Also refreshes the cached age; a null date resets it to 0.
     */
    public void setDateOfBirth(Date dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
        evaluateAge();
    }

    /**
     * -1 means the age was never computed. This holds for a profile just loaded by ORMLite,
     * because ageLookup has no column. The first call fills the cache, and later calls return the
     * cached value.
     */
    public int getAge() {
        if (ageLookup < 0) {
            evaluateAge();
        }
        return ageLookup;
    }

    /**
     * Divides the elapsed milliseconds by a 365-day year of 31,536,000,000 ms and floors the
     * result. For example, 7,400 days gives about 20.27, so 20, and 7,200 days gives about 19.73,
     * so 19. A missing date gives 0. A future date gives a negative quotient, which is clamped to
     * 0.
     */
    private void evaluateAge() {
        if (this.dateOfBirth == null) {
            this.ageLookup = 0;
            return;
        }

        Date now = new Date();
        long ageInMillisecond = now.getTime() - this.dateOfBirth.getTime();
        this.ageLookup = (int) Math.floor(ageInMillisecond / (1000f * 365f * 24f * 3600f));
        if (this.ageLookup < 0) {
            this.ageLookup = 0;
        }
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public boolean isMale() {
        return (this.gender == 1);
    }

    public double getHeightInCm() {
        return heightInCm;
    }

    public void setHeightInCm(double heightInCm) {
        this.heightInCm = heightInCm;
    }

    public double getWeightInKg() {
        return weightInKg;
    }

    public void setWeightInKg(double weightInKg) {
        this.weightInKg = weightInKg;
    }

    public double getWaistSizeInCm() {
        return waistSizeInCm;
    }

    public void setWaistSizeInCm(double waistSizeInCm) {
        this.waistSizeInCm = waistSizeInCm;
    }

    public int getEthnicity() {
        return ethnicity;
    }

    public void setEthnicity(int ethnicity) {
        this.ethnicity = ethnicity;
    }

    public int getWorkActivityLevel() {
        return workActivityLevel;
    }

    public void setWorkActivityLevel(int workActivityLevel) {
        this.workActivityLevel = workActivityLevel;
    }

    public int getLeisureActivityLevel() {
        return leisureActivityLevel;
    }

    public void setLeisureActivityLevel(int leisureActivityLevel) {
        this.leisureActivityLevel = leisureActivityLevel;
    }

    public int getEatingHabits() {
        return eatingHabits;
    }

    public void setEatingHabits(int eatingHabits) {
        this.eatingHabits = eatingHabits;
    }

    public int getSmoking() {
        return smoking;
    }

    public void setSmoking(int smoking) {
        this.smoking = smoking;
    }

    public int getPersonalDiabetes() {
        return personalDiabetes;
    }

    public void setPersonalDiabetes(int personalDiabetes) {
        this.personalDiabetes = personalDiabetes;
    }

    public int getFamilyDiabetes() {
        return familyDiabetes;
    }

    public void setFamilyDiabetes(int familyDiabetes) {
        this.familyDiabetes = familyDiabetes;
    }

    public int getHeartDisease() {
        return heartDisease;
    }

    public void setHeartDisease(int heartDisease) {
        this.heartDisease = heartDisease;
    }

    public int getHighBloodPressure() {
        return highBloodPressure;
    }

    public void setHighBloodPressure(int highBloodPressure) {
        this.highBloodPressure = highBloodPressure;
    }

    public int getMajorIllnessTreatment() {
        return majorIllnessTreatment;
    }

    public void setMajorIllnessTreatment(int majorIllnessTreatment) {
        this.majorIllnessTreatment = majorIllnessTreatment;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public void setProfilePicUrl(String profilePicUrl) {
        this.profilePicUrl = profilePicUrl;
    }

    public String getProfilePicEncoded() {
        return profilePicEncoded;
    }

    public void setProfilePicEncoded(String profilePicEncoded) {
        this.profilePicEncoded = profilePicEncoded;
    }

    public String getMeasureLogCursor() {
        return measureLogCursor;
    }

    public void setMeasureLogCursor(String measureLogCursor) {
        this.measureLogCursor = measureLogCursor;
    }

    public boolean isSynchronized() {
        return isSynchronized;
    }

    public void setSynchronized(boolean aSynchronized) {
        isSynchronized = aSynchronized;
    }

    public Date getModifiedAt() {
        return modifiedAt;
    }

    public void setModifiedAt(Date modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    /**
     * Queries the preference DAO on every call with this profile's id, not userId; nothing is
     * cached here.
     */
    public UserProfilePreference getUserProfilePreference() {
        return UserProfilePreferenceDao.getInstance().getByUserProfileId(this.id);
    }

    /**
     * Not a database column; -1 means "not computed yet". Java runs this initializer before any
     * constructor body, so the value is already -1 when readFromParcel or a setter runs.
     */
    private int ageLookup = -1;
}
