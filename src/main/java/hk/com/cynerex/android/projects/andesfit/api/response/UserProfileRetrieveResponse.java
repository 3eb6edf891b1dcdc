/*
 * Holds a user id, the id of the default profile and a list of profiles read by Gson. Each
 * ApiUserProfile exposes its fields unchanged except through isMale, which derives a flag from the
 * numeric gender. The remaining int fields are passed through without validation. The JSON keys
 * dob, height, weight, waistSize, diabetes and profilePic are renamed onto longer field names.
 */
package hk.com.cynerex.android.projects.andesfit.api.response;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class UserProfileRetrieveResponse extends BaseResponse {

    public static class ApiUserProfile {

        private int id;
        private String firstName;
        private String lastName;

        @SerializedName("dob")
        private Date dateOfBirth;

        /**
         * Numeric code; only isMale gives it a meaning here.
         */
        private int gender;

        /**
         * Primitive numbers default to 0 when the reply omits the key, so a real 0 cannot be told
         * apart from a missing value.
         */
        @SerializedName("height")
        private double heightInCm;

        @SerializedName("weight")
        private double weightInKg;

        @SerializedName("waistSize")
        private double waistSizeInCm;

        private int ethnicity;
        private int workActivityLevel;
        private int leisureActivityLevel;
        private int eatingHabits;
        private int smoking;

        @SerializedName("diabetes")
        private int personalDiabetes;

        private int familyDiabetes;
        private int heartDisease;
        private int highBloodPressure;
        private int majorIllnessTreatment;

        @SerializedName("profilePic")
        private String profilePicUrl;

        private Date modified;

        public int getId() {
            return id;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public Date getDateOfBirth() {
            return dateOfBirth;
        }

        public int getGender() {
            return gender;
        }

        /**
         * True only for gender 1; 0, which a missing key also gives, and every other value return
         * false.
         */
        public boolean isMale() {
            return gender == 1;
        }

        public double getHeightInCm() {
            return heightInCm;
        }

        public double getWeightInKg() {
            return weightInKg;
        }

        public double getWaistSizeInCm() {
            return waistSizeInCm;
        }

        public int getEthnicity() {
            return ethnicity;
        }

        public int getWorkActivityLevel() {
            return workActivityLevel;
        }

        public int getLeisureActivityLevel() {
            return leisureActivityLevel;
        }

        public int getEatingHabits() {
            return eatingHabits;
        }

        public int getSmoking() {
            return smoking;
        }

        public int getPersonalDiabetes() {
            return personalDiabetes;
        }

        public int getFamilyDiabetes() {
            return familyDiabetes;
        }

        public int getHeartDisease() {
            return heartDisease;
        }

        public int getHighBloodPressure() {
            return highBloodPressure;
        }

        public int getMajorIllnessTreatment() {
            return majorIllnessTreatment;
        }

        public String getProfilePicUrl() {
            return profilePicUrl;
        }

        public Date getModified() {
            return modified;
        }
    }

    private int userId;

    /**
     * Read from key defaultProfileId; nothing checks that it matches an id in the profile list.
     */
    @SerializedName("defaultProfileId")
    private int defaultUserProfileId;

    /**
     * Null when the reply has no profiles key.
     */
    @SerializedName("profiles")
    private List<ApiUserProfile> apiUserProfileList;

    public int getUserId() {
        return userId;
    }

    public int getDefaultProfileId() {
        return defaultUserProfileId;
    }

    public List<ApiUserProfile> getApiUserProfileList() {
        return apiUserProfileList;
    }
}
