/*
 * Holds the signed-in user's session (id, email, token, expiry, Facebook link, Google Fit
 * forwarding, offline flag and default profile id) in its own SharedPreferences file, mirrored in
 * fields of a synchronized singleton. Signing in through saveSignInToken or signinAsLatestUser
 * overwrites these fields, saves them, drops cached profile objects and copies the identity into
 * LatestUser. LatestUser still holds that identity after clearUserInfo wipes this session. The
 * default UserProfile and its preference are loaded through the DAOs on first request, cached, and
 * refreshed on later calls. getPreferredMetricUnit reads that preference to pick a unit for each
 * measurement type.
 */
package hk.com.cynerex.android.projects.andesfit.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import hk.com.cynerex.android.projects.andesfit.AppConstant;
import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.db.dao.UserProfileDao;
import hk.com.cynerex.android.projects.andesfit.db.dao.UserProfilePreferenceDao;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfile;
import hk.com.cynerex.android.projects.andesfit.db.model.UserProfilePreference;
import hk.com.cynerex.android.projects.andesfit.measure.MeasurementType;
import hk.com.cynerex.android.projects.andesfit.metric.MeasurementUnit;

import java.util.Date;

public class AuthenticatedUser extends BaseAppSetting {

	private Context context;
	private static final String TAG = AuthenticatedUser.class.getSimpleName();
	private SharedPreferences sp;
	private static final String FILE_NAME = AuthenticatedUser.class.getSimpleName();
	private static AuthenticatedUser instance;

	public static final String DEMO_USER_TOKEN = "demodemo";
	/**
	 * Signing in with this id turns offline mode on, and Authenticator does not count this id as a
	 * real previous user.
	 */
	public static final int DEMO_USER_ID = 1;
	public static final int DEMO_USER_PROFILE_ID = 1;
	
	private interface SPKEY {
		String HAS_INITIALIZED = "hasInitialized";
		String USER_ID = "userId";
		String USER_EMAIL = "userEmail";
		String USER_TOKEN = "userToken";
		String USER_EXPIRY_DATE = "userExpiryDate";
		String IS_FORWARD_DATA_TO_GOOGLE_FIT_ENABLED = "isForwardDataToGoogleFitEnabled";
		String GOOGLE_FIT_PROFILE_ID = "googleFitProfileId";
		String FACEBOOK_ID = "facebookId";
		String FACEBOOK_TOKEN = "facebookToken";
		String IS_OFFLINE_MODE = "isOfflineMode";
		String USER_DEFAULT_USER_PROFILE_ID = "defaultUserProfileId";
	}

	private boolean hasInitialized;

	private int userId;
	private String userEmail;
	private String userToken;
	private Date userExpiryDate;
	private boolean isForwardDataToGoogleFitEnabled;
	/**
	 * 0 means no explicit choice; getGoogleFitProfileId then falls back to the default profile id.
	 */
	private int googleFitProfileId;
	private String facebookId;
	private String facebookToken;
	private boolean isOfflineMode;
	private int defaultUserProfileId;
	
	/**
	 * Cached objects loaded on demand; invalidate drops them when the default profile changes.
	 */
	private UserProfile defaultUserProfile;
	private UserProfilePreference defaultUserProfilePreference;

	private AuthenticatedUser() {
		super();
		context = MainApplication.getAppContext();
		reloadSharedPreference();
		if (!hasInitialized) {
			loadDefaultSettings();
		}
	}

	@Override
	protected void loadDefaultSettings() {
		// Only the flag is set; every other key is written with the defaults reload just read,
		// such as user id 0 and an empty token.
		hasInitialized = true;
		save();
	}

	@Override
	protected void reloadSharedPreference() {
		sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		hasInitialized = sp.getBoolean(SPKEY.HAS_INITIALIZED, false);
		userId = sp.getInt(SPKEY.USER_ID, 0);
		userEmail = sp.getString(SPKEY.USER_EMAIL, "");
		userToken = sp.getString(SPKEY.USER_TOKEN, "");
		// A missing expiry reads as epoch 0, which isUserExpired treats as expired.
		userExpiryDate = new Date(sp.getLong(SPKEY.USER_EXPIRY_DATE, 0));
		isForwardDataToGoogleFitEnabled = sp.getBoolean(SPKEY.IS_FORWARD_DATA_TO_GOOGLE_FIT_ENABLED, false);
		googleFitProfileId = sp.getInt(SPKEY.GOOGLE_FIT_PROFILE_ID, 0);
		facebookId = sp.getString(SPKEY.FACEBOOK_ID, "");
		facebookToken = sp.getString(SPKEY.FACEBOOK_TOKEN, "");
		isOfflineMode = sp.getBoolean(SPKEY.IS_OFFLINE_MODE, false);
		defaultUserProfileId = sp.getInt(SPKEY.USER_DEFAULT_USER_PROFILE_ID, 0);
	}

	public static synchronized AuthenticatedUser getInstance() {
		if (instance == null) {
			instance = new AuthenticatedUser();
		}
		return instance;
	}

	public void save() {
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(SPKEY.HAS_INITIALIZED, hasInitialized);
		editor.putInt(SPKEY.USER_ID, userId);
		editor.putString(SPKEY.USER_EMAIL, userEmail);
		editor.putString(SPKEY.USER_TOKEN, userToken);
		editor.putLong(SPKEY.USER_EXPIRY_DATE, userExpiryDate != null ? userExpiryDate.getTime() : 0);
		editor.putBoolean(SPKEY.IS_FORWARD_DATA_TO_GOOGLE_FIT_ENABLED, isForwardDataToGoogleFitEnabled);
		editor.putInt(SPKEY.GOOGLE_FIT_PROFILE_ID, googleFitProfileId);
		editor.putString(SPKEY.FACEBOOK_ID, facebookId);
		editor.putString(SPKEY.FACEBOOK_TOKEN, facebookToken);
		editor.putBoolean(SPKEY.IS_OFFLINE_MODE, isOfflineMode);
		editor.putInt(SPKEY.USER_DEFAULT_USER_PROFILE_ID, defaultUserProfileId);
		editor.commit();
	}

	public boolean isAuthenticated() {
		// Expiry is not checked here, so a session past its expiry date still counts as
		// authenticated until updateOnTokenExpired nulls the token (TextUtils.isEmpty treats null
		// as empty).
		return this.userId > 0 && !TextUtils.isEmpty(userToken);
	}

	public int getUserId() {
		return userId;
	}

	public String getUserEmail() {
		return userEmail;
	}
	
	public CharSequence getLatestUserEmail() {
		// After clearUserInfo has set userId to 0, this returns the email LatestUser still holds.
		if (isAuthenticated()) {
			return userEmail;
		}
		
		return LatestUser.getInstance().getUserEmail();
	}

	public String getUserToken() {
		return userToken;
	}

	public Date getUserExpiryDate() {
		return userExpiryDate;
	}

	public boolean isUserExpired() {
		// A null expiry, as left by updateOnTokenExpired, reads as not expired. The Date(0) from
		// clearUserInfo or an absent key reads as expired. The "now" set by signinAsLatestUser
		// counts as expired as soon as the clock moves on.
		return userExpiryDate != null && userExpiryDate.compareTo(new Date()) < 0;
	}

	public boolean isForwardDataToGoogleFitEnabled() {
		return this.isForwardDataToGoogleFitEnabled;
	}

	public void setForwardDataToGoogleFitEnabled(boolean enabled) {
		this.isForwardDataToGoogleFitEnabled = enabled;
		save();
	}

	public int getGoogleFitProfileId() {
		// Example: a stored 0 with default profile 5 returns 5, so
		// isGoogleFitEnabledForCurrentProfile is true whenever forwarding is on and no explicit
		// profile was set.
		if (this.googleFitProfileId != 0) {
			return this.googleFitProfileId;
		}

		return defaultUserProfileId;
	}

	public void setGoogleFitProfileId(int id) {
		this.googleFitProfileId = id;
		save();
	}
	
	public boolean isGoogleFitEnabledForCurrentProfile() {
		return isForwardDataToGoogleFitEnabled() && getGoogleFitProfileId() == getDefaultProfileId();
	}
	
	public boolean isGoogleFitEnabledForProfile(int profileId) {
		return isForwardDataToGoogleFitEnabled() && getGoogleFitProfileId() == profileId;
	}
	
	public boolean isConnectedFacebook(){
		return !TextUtils.isEmpty(facebookId) && !TextUtils.isEmpty(facebookToken);
	}
	
	public String getFacebookId(){
		return facebookId;
	}
	
	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
		save();
		// LatestUser gets the same value, so it outlives a later clearUserInfo; setFacebookToken
		// does the same.
		LatestUser.getInstance().setFacebookId(facebookId);
	}
	
	public String getFacebookToken(){
		return facebookToken;
	}
	
	public void setFacebookToken(String facebookToken) {
		this.facebookToken = facebookToken;
		save();
		LatestUser.getInstance().setFacebookToken(facebookToken);
	}
	
	public boolean isOfflineMode() {
		return isOfflineMode;
	}
	
	public void setOfflineMode(boolean isOfflineMode) {
		this.isOfflineMode = isOfflineMode;
		save();
	}
	
	public int getDefaultProfileId() {
		return defaultUserProfileId;
	}
	
	public void setDefaultProfileId(int profileId) {
		this.defaultUserProfileId = profileId;
		// The new id must be stored before invalidate compares it with the cached profile's id.
		save();
		
		invalidate();
		
		LatestUser.getInstance().setDefaultProfileId(profileId);
	}
	
	public UserProfile getDefaultUserProfile(){
		if (defaultUserProfile == null) {
			// Ids of 0 or less skip the query. In that case, and when the lookup finds nothing, a
			// new UserProfile for the current user is cached, with no DAO save here.
			if (defaultUserProfileId > 0) {
				defaultUserProfile = UserProfileDao.getInstance().getById(defaultUserProfileId);
			}
			
			// In case corresponding profile still missing after the query, create a new instance. 
			if (defaultUserProfile == null) {
				defaultUserProfile = new UserProfile(userId);
			}
		} else {
			// Later calls hand the cached object to the DAO's refresh instead of querying by id
			// again.
			UserProfileDao.getInstance().refresh(defaultUserProfile);
		}
		
		return defaultUserProfile;
	}
	
	public UserProfilePreference getDefaultUserProfilePreference(){
		if (defaultUserProfilePreference == null) {
			defaultUserProfilePreference = getDefaultUserProfile().getUserProfilePreference();
			if (defaultUserProfilePreference == null) {
				defaultUserProfilePreference = new UserProfilePreference();
				// This second getDefaultUserProfile call takes the refresh branch because the
				// profile is now cached.
				defaultUserProfilePreference.setUserProfile(getDefaultUserProfile());
				// A missing preference is created, linked to the profile and saved, so this method
				// never returns null.
				UserProfilePreferenceDao.getInstance().save(defaultUserProfilePreference);
			}
		} else {
			UserProfilePreferenceDao.getInstance().refresh(defaultUserProfilePreference);
		}
		
		return defaultUserProfilePreference;
	}
	
	public MeasurementUnit getPreferredMetricUnit(MeasurementType measurementType) {
		UserProfilePreference pref = getDefaultUserProfilePreference();
		
		// -1 means no value. Unit ids are indexes into MeasurementUnit.values(), and each default
		// is the ordinal of a DefaultPreferredUnit constant used as such an index.
		int prefUnitId = -1;
		int defaultUnitId = -1;
		
		switch (measurementType) {
		case TEMPERATURE:
		case TEMPERATURE_BODY:
		case TEMPERATURE_SURFACE:
			// pref is never null, because getDefaultUserProfilePreference always returns an
			// object, so the -1 alternatives in these cases do not occur.
			prefUnitId = pref != null ? pref.getPreferredTemperatureUnitId() : -1;
			defaultUnitId = AppConstant.DefaultPreferredUnit.TEMPERATURE.ordinal();
			break;
		case WEIGHT:
		case BONE:
			prefUnitId = pref != null ? pref.getPreferredWeightUnitId() : -1;
			defaultUnitId = AppConstant.DefaultPreferredUnit.WEIGHT.ordinal();
			break;
		case GLUCOSE:
		case CHOLESTEROL:
			prefUnitId = pref != null ? pref.getPreferredBloodSubstanceConcentrationUnitId() : -1;
			defaultUnitId = AppConstant.DefaultPreferredUnit.BLOOD_SUBSTANCE_CONCENTRATION.ordinal();
			break;
		case MEASURE_TAPE:
			prefUnitId = pref != null ? pref.getPreferredLengthUnitId() : -1;
			defaultUnitId = AppConstant.DefaultPreferredUnit.LENGTH.ordinal();
			break;
		// Any other measurement type leaves both ids at -1, so the method returns null for it.
		default:
			break;
	    }
		
		if (prefUnitId > -1) {
			try {
				// An id past the end of the enum is logged and the type's default is tried next; a
				// stored weight unit id larger than the unit count, for example, falls back to the
				// WEIGHT default.
				return MeasurementUnit.values()[prefUnitId];
			} catch (ArrayIndexOutOfBoundsException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		
		if (defaultUnitId > -1) {
			try {
				return MeasurementUnit.values()[defaultUnitId];
			} catch (ArrayIndexOutOfBoundsException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		
		return null;
	}
	
	private void invalidate() {
		// The cached profile is kept only while its id matches the default id; the preference is
		// always dropped and is rebuilt from the profile on the next request.
		if (defaultUserProfile != null && defaultUserProfile.getId() != defaultUserProfileId) {
			defaultUserProfile = null;
		}
		
		defaultUserProfilePreference = null;
	}
	
	public void dump() {
	}
	
	public void saveSignInToken(int userId, String userEmail, String token, Date expiry, 
				String facebookId, String facebookToken){
		// LatestUser then stores an empty hashed password. verifyPreviousUser rejects empty input,
		// so a user who signed in this way cannot pass it.
		saveSignInToken(userId, userEmail, "", token, expiry, facebookId, facebookToken);
	}
	
	public void saveSignInToken(int userId, String userEmail, String hashedPassword, String token, Date expiry, 
			String facebookId, String facebookToken){
		this.userId = userId;
		this.userEmail = userEmail;
		this.userToken = token;
		this.userExpiryDate = expiry;
		this.facebookId = facebookId;
		this.facebookToken = facebookToken;
		// Only the demo account id turns offline mode on; Google Fit settings are left as they
		// were before this sign-in.
		this.isOfflineMode = userId == DEMO_USER_ID ? true : false;
		
		// The default profile is reset and the cached profile objects are invalidated.
		this.defaultUserProfileId = 0;
		save();
		invalidate();
		
		// Runs last because it copies the fields just assigned, including the reset profile id 0,
		// into LatestUser.
		rotateUserInfo(hashedPassword);
	}
	
	public void updateOnTokenExpired(){
		// Nulling the token makes isAuthenticated false; save writes 0 for the null expiry, so a
		// reload yields Date(0).
		this.userToken = null;
		this.userExpiryDate = null;
		save();
	}
	
	public void updateOnTokenExtended(Date expiry){
		this.userExpiryDate = expiry;
		save();
	}
	
	public void signinAsLatestUser(){
		LatestUser instance = LatestUser.getInstance();
		this.userId = instance.getUserId();
		this.userEmail = instance.getUserEmail();
		this.userToken = instance.getUserToken();
		// Expiry is set to the current time, offline mode is forced on and Google Fit forwarding
		// is switched off.
		this.userExpiryDate = new Date();
		this.isForwardDataToGoogleFitEnabled = false;
		this.googleFitProfileId = 0;
		this.facebookId = instance.getFacebookId();;
		this.facebookToken = instance.getFacebookToken();
		this.isOfflineMode = true;
		
		this.defaultUserProfileId = instance.getDefaultProfileId();
		save();
		invalidate();
		
		// LatestUser's own hashed password is passed back, so store receives the value LatestUser
		// already held.
		rotateUserInfo(instance.getUserHashedPassword());
	}
	
	private void rotateUserInfo(String hashedPassword){
		LatestUser.getInstance().store(
				userId, userEmail, userToken, hashedPassword, 
				facebookId, facebookToken, defaultUserProfileId);
	}
	
	public void clearUserInfo(){
		// Signs out by resetting every persisted field. LatestUser is not touched, so
		// Authenticator can still check the previous user's email and password.
		this.userId = 0;
		this.userEmail = "";
		this.userToken = "";
		this.userExpiryDate = new Date(0);
		this.isForwardDataToGoogleFitEnabled = false;
		this.googleFitProfileId = 0;
		this.facebookId = "";
		this.facebookToken = "";
		this.isOfflineMode = false;
		
		this.defaultUserProfileId = 0;
		save();
	}
}
