/*
 * Carries a full set of profile fields for one user's profile. They are either filled one by one
 * after the id constructor or copied wholesale from a stored UserProfile. The health and lifestyle
 * answers are boxed Integer or Double values, so a field left unset stays null rather than 0.
 * Several fields go out under shorter JSON names such as dob, height and profilePic.
 */
package hk.com.cynerex.android.projects.andesfit.api.request;

import com.google.gson.annotations.SerializedName;

import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;

import java.util.Date;

public class UserProfileSaveRequest extends BaseRequest {
    /**
     * These three are fixed at construction; only userId has a getter, and none of them has a
     * setter.
     */
    private int userId;
    private String token;
    private int profileId;
    private String firstName;
    private String lastName;
    /**
     * Gson writes these Java names under plain keys: dateOfBirth as dob, heightInCm as height,
     * weightInKg as weight, waistSizeInCm as waistSize, personalDiabetes as diabetes and
     * profilePicEncoded as profilePic. Renaming these Java fields leaves their JSON keys
     * unchanged. Under Gson's default naming, a field without an annotation, such as firstName,
     * changes its key along with its name.
     */
    @SerializedName("dob")
    private Date dateOfBirth;
    @SerializedName("gender")
    private Integer gender;
    /**
     * No unit conversion happens here; each value is sent exactly as it was set.
     */
    @SerializedName("height")
    private Double heightInCm;
    @SerializedName("weight")
    private Double weightInKg;
    @SerializedName("waistSize")
    private Double waistSizeInCm;
    /**
     * This class does not check the range of these coded answers; any Integer, or null, is
     * accepted.
     */
    private Integer ethnicity;
    private Integer workActivityLevel;
    private Integer leisureActivityLevel;
    private Integer eatingHabits;
    private Integer smoking;
    @SerializedName("diabetes")
    private Integer personalDiabetes;
    private Integer familyDiabetes;
    private Integer heartDisease;
    private Integer highBloodPressure;
    private Integer majorIllnessTreatment;
    @SerializedName("profilePic")
    private String profilePicEncoded;

    /**
     * Leaves every profile field null, so only the values set afterwards carry data.
     */
    public UserProfileSaveRequest(int userId, String token, int profileId) {
        this.userId = userId;
        this.token = token;
        this.profileId = profileId;
    }

    /**
     * Copies every profile field from a stored profile. The user id and profile id come from the
     * profile, and only the token is supplied separately.
     */
    public UserProfileSaveRequest(String token, UserProfile profile) {
        // Delegating first sets the three ids; the setters that follow then copy each remaining
        // field in turn.
        this(profile.getUserId(), token, profile.getId());
        setFirstName(profile.getFirstName());
        setLastName(profile.getLastName());
        setDateOfBirth(profile.getDateOfBirth());
        setGender(profile.getGender());
        setHeightInCm(profile.getHeightInCm());
        setWeightInKg(profile.getWeightInKg());
        setWaistSizeInCm(profile.getWaistSizeInCm());
        setEthnicity(profile.getEthnicity());
        setWorkActivityLevel(profile.getWorkActivityLevel());
        setLeisureActivityLevel(profile.getLeisureActivityLevel());
        setEatingHabits(profile.getEatingHabits());
        setSmoking(profile.getSmoking());
        setPersonalDiabetes(profile.getPersonalDiabetes());
        setFamilyDiabetes(profile.getFamilyDiabetes());
        setHeartDisease(profile.getHeartDisease());
        setHighBloodPressure(profile.getHighBloodPressure());
        setMajorIllnessTreatment(profile.getMajorIllnessTreatment());
        // The picture travels as the already encoded string from the profile; this class does no
        // encoding.
        setProfilePicEncoded(profile.getProfilePicEncoded());
    }

    public int getUserId() {
        return userId;
    }

    public String getFirstName() {
        return firstName;
    }

    /**
     * Plain setters with no validation; passing null clears a field.
     */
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

    public void setDateOfBirth(Date dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public Integer getGender() {
        return gender;
    }

    public void setGender(Integer gender) {
        this.gender = gender;
    }

    public Double getHeightInCm() {
        return heightInCm;
    }

    public void setHeightInCm(Double heightInCm) {
        this.heightInCm = heightInCm;
    }

    public Double getWeightInKg() {
        return weightInKg;
    }

    public void setWeightInKg(Double weightInKg) {
        this.weightInKg = weightInKg;
    }

    public Double getWaistSizeInCm() {
        return waistSizeInCm;
    }

    public void setWaistSizeInCm(Double waistSizeInCm) {
        this.waistSizeInCm = waistSizeInCm;
    }

    public Integer getEthnicity() {
        return ethnicity;
    }

    public void setEthnicity(Integer ethnicity) {
        this.ethnicity = ethnicity;
    }

    public Integer getWorkActivityLevel() {
        return workActivityLevel;
    }

    public void setWorkActivityLevel(Integer workActivityLevel) {
        this.workActivityLevel = workActivityLevel;
    }

    public Integer getLeisureActivityLevel() {
        return leisureActivityLevel;
    }

    public void setLeisureActivityLevel(Integer leisureActivityLevel) {
        this.leisureActivityLevel = leisureActivityLevel;
    }

    public Integer getEatingHabits() {
        return eatingHabits;
    }

    public void setEatingHabits(Integer eatingHabits) {
        this.eatingHabits = eatingHabits;
    }

    public Integer getSmoking() {
        return smoking;
    }

    public void setSmoking(Integer smoking) {
        this.smoking = smoking;
    }

    public Integer getPersonalDiabetes() {
        return personalDiabetes;
    }

    public void setPersonalDiabetes(Integer personalDiabetes) {
        this.personalDiabetes = personalDiabetes;
    }

    public Integer getFamilyDiabetes() {
        return familyDiabetes;
    }

    public void setFamilyDiabetes(Integer familyDiabetes) {
        this.familyDiabetes = familyDiabetes;
    }

    public Integer getHeartDisease() {
        return heartDisease;
    }

    public void setHeartDisease(Integer heartDisease) {
        this.heartDisease = heartDisease;
    }

    public Integer getHighBloodPressure() {
        return highBloodPressure;
    }

    public void setHighBloodPressure(Integer highBloodPressure) {
        this.highBloodPressure = highBloodPressure;
    }

    public Integer getMajorIllnessTreatment() {
        return majorIllnessTreatment;
    }

    public void setMajorIllnessTreatment(Integer majorIllnessTreatment) {
        this.majorIllnessTreatment = majorIllnessTreatment;
    }

    public String getProfilePicEncoded() {
        return profilePicEncoded;
    }

    public void setProfilePicEncoded(String profilePicEncoded) {
        this.profilePicEncoded = profilePicEncoded;
    }
}
