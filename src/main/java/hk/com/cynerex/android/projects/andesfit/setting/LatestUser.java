/*
 * Keeps the signed-in account in a private SharedPreferences file: id, email, token, hashed
 * password, Facebook id and token, and default profile id. A single lazily created instance loads
 * every field on construction and, on the first run, marks the file initialized and writes it.
 * save writes all fields in one commit. store, clearUserInfo and the Facebook and default-profile
 * setters call save, but setUserHashedPassword only changes the in-memory value. isAuthenticated
 * and isConnectedFacebook read only the cached fields.
 */
package hk.com.cynerex.android.projects.andesfit.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import hk.com.cynerex.android.projects.andesfit.MainApplication;

class LatestUser extends BaseAppSetting {
    private static final String TAG = "LatestUser";

    private interface SPKEY {
        String HAS_INITIALIZED = "hasInitialized";
        String USER_ID = "userId";
        String USER_EMAIL = "userEmail";
        String USER_TOKEN = "userToken";
        String USER_HASHED_PASSWORD ="userHashedPassword";
        String FACEBOOK_ID = "facebookId";
        String FACEBOOK_TOKEN = "facebookToken";
        String USER_DEFAULT_USER_PROFILE_ID = "defaultUserProfileId";
    }

    private static LatestUser instance;
    /**
     * Synchronized so that concurrent first calls build only one instance. The first call reads
     * storage and needs the application context from MainApplication.
     */
    public static synchronized LatestUser getInstance() {
        if (instance == null)
            instance = new LatestUser();
        return instance;
    }

    private static final String FILE_NAME = "LatestUser";

    private Context context;
    private SharedPreferences sp;

    private LatestUser() {
        context = MainApplication.getAppContext();

        reloadSharedPreference();
        // hasInitialized stays false only until the file holds that key, so the defaults are
        // written just once.
        if (!hasInitialized) {
            loadDefaultSettings();
        }
    }

    @Override
    protected void loadDefaultSettings() {
        hasInitialized = true;

        save();
    }

    @Override
    protected void reloadSharedPreference() {
        // Missing keys fall back to 0 for ids and to empty strings for text, the same values
        // clearUserInfo writes, so a fresh file and a cleared one read alike.
        sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

        hasInitialized = sp.getBoolean(SPKEY.HAS_INITIALIZED, false);
        userId = sp.getInt(SPKEY.USER_ID, 0);
        userEmail = sp.getString(SPKEY.USER_EMAIL, "");
        userToken = sp.getString(SPKEY.USER_TOKEN, "");
        userHashedPassword = sp.getString(SPKEY.USER_HASHED_PASSWORD, "");
        facebookId = sp.getString(SPKEY.FACEBOOK_ID, "");
        facebookToken = sp.getString(SPKEY.FACEBOOK_TOKEN, "");
        defaultUserProfileId = sp.getInt(SPKEY.USER_DEFAULT_USER_PROFILE_ID, 0);
    }

    @Override
    public void save() {
        SharedPreferences.Editor editor = sp.edit();

        editor.putBoolean(SPKEY.HAS_INITIALIZED, hasInitialized);
        editor.putInt(SPKEY.USER_ID, userId);
        editor.putString(SPKEY.USER_EMAIL, userEmail);
        editor.putString(SPKEY.USER_TOKEN, userToken);
        editor.putString(SPKEY.USER_HASHED_PASSWORD, userHashedPassword);
        editor.putString(SPKEY.FACEBOOK_ID, facebookId);
        editor.putString(SPKEY.FACEBOOK_TOKEN, facebookToken);
        editor.putInt(SPKEY.USER_DEFAULT_USER_PROFILE_ID, defaultUserProfileId);

        // commit blocks until the write finishes and rewrites every key, so callers never have to
        // save fields one at a time.
        editor.commit();
    }

    public void dump() {

    }

    private boolean hasInitialized;

    private int userId;
    private String userEmail;
    private String userToken;

    private String userHashedPassword;

    public boolean isAuthenticated() {
        // Requires both an id above 0 and a non-empty token, so it returns false after
        // clearUserInfo.
        return userId > 0 && !TextUtils.isEmpty(userToken);
    }
    
    public int getUserId() {
        return userId;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getUserToken() {
        return userToken;
    }

    public String getUserHashedPassword() {
        return userHashedPassword;
    }

    /**
     * Unlike the Facebook and profile setters, this one does not call save; the value reaches
     * storage only through a later save or store.
     */
    public void setUserHashedPassword(String userHashedPassword) {
        this.userHashedPassword = userHashedPassword;
    }

    private String facebookId;
    private String facebookToken;
    private int defaultUserProfileId;

    public boolean isConnectedFacebook() {
        return !TextUtils.isEmpty(facebookId) && !TextUtils.isEmpty(facebookToken);
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;

        save();
    }

    public String getFacebookToken() {
        return facebookToken;
    }

    public void setFacebookToken(String facebookToken) {
        this.facebookToken = facebookToken;

        save();
    }

    public int getDefaultProfileId() {
        return defaultUserProfileId;
    }

    public void setDefaultProfileId(int defaultUserProfileId) {
        this.defaultUserProfileId = defaultUserProfileId;
        save();
    }

    /**
     * Replaces every field at once and saves a single time. Passing empty Facebook values leaves
     * isConnectedFacebook false.
     */
    public void store(int userId, String email, String authToken, String userHashedPassword, String facebookId, String facebookToken, int defaultUserProfileId) {
        this.userId = userId;
        this.userEmail = email;
        this.userToken = authToken;
        this.userHashedPassword = userHashedPassword;
        this.facebookId = facebookId;
        this.facebookToken = facebookToken;
        this.defaultUserProfileId = defaultUserProfileId;
        save();
    }

    public void clearUserInfo() {
        userId = 0;
        userEmail = "";
        userToken = "";
        userHashedPassword = "";
        facebookId = "";
        facebookToken = "";
        defaultUserProfileId = 0;
        save();
    }
}
