/*
 * Keeps app-wide settings (device id, preferred locale, database upgrade flags, REST base address)
 * in one SharedPreferences file, mirrored in fields of a singleton created on the first
 * getInstance call. The constructor loads every key with its default. On first run it also fills
 * in the device id and locale and writes everything back. Each change method rewrites every key
 * through save(). The locale helpers apply the stored language and country to a Resources object
 * or to a new Context.
 */
package hk.com.cynerex.android.projects.andesfit.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.util.AppUtil;

import java.util.Date;
import java.util.Locale;

public class AppSetting extends BaseAppSetting {

	private Context context;
	private static final String TAG = AppSetting.class.getSimpleName();
	private SharedPreferences sp;
	/**
	 * The simple class name also names the preferences file, and updateResources opens that file
	 * by this name. Renaming the class therefore changes where settings are read from.
	 */
	private static final String FILE_NAME = AppSetting.class.getSimpleName();
	private static AppSetting instance;

	private interface SPKEY {
		String HAS_INITIALIZED = "hasInitialized";
		String DB_UPGRADE_FLAGS = "dbUpgradeFlags";
		String DEVICE_ID = "deviceId";
		String PREFERRED_LOCALE_LANGUAGE = "preferredLocaleLanguage";
		String PREFERRED_LOCALE_COUNTRY = "preferredLocaleCountry";
		String API_BASE_URL = "apiBaseUrl";
	}

	public static final String DEFAULT_API_BASE_URL = "http://203.0.113.10/api/";

	private boolean hasInitialized;
	private Integer[] dbUpgradeFlags;
	private String deviceId;
	private String preferredLocaleLanguage;
	private String preferredLocaleCountry;
	private String apiBaseUrl;

	private AppSetting() {
		super();
		context = MainApplication.getAppContext();
		// Reload must run before the default check: it assigns sp, which save() inside
		// loadDefaultSettings needs, and it reads the hasInitialized flag that the branch tests.
		reloadSharedPreference();
		if (!hasInitialized) {
			loadDefaultSettings();
		}
	}

	@Override
	protected void loadDefaultSettings() {
		hasInitialized = true;
		// The id is the MD5 of the current epoch milliseconds; regenerateDeviceId uses the same
		// scheme.
		deviceId = AppUtil.md5(String.valueOf(new Date().getTime()));
		Locale locale = Locale.getDefault();
		preferredLocaleLanguage = locale.getLanguage();
		preferredLocaleCountry = locale.getCountry();
		// apiBaseUrl and dbUpgradeFlags are not set here, so save writes what reload already gave
		// them: the default address and an empty array.
		save();
	}

	@Override
	protected void reloadSharedPreference() {
		sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		hasInitialized = sp.getBoolean(SPKEY.HAS_INITIALIZED, false);
		// An absent key yields an empty array, never null, because the empty string splits into
		// one blank piece that the parser skips.
		dbUpgradeFlags = convertStringToIntArray(sp.getString(SPKEY.DB_UPGRADE_FLAGS, ""));
		deviceId = sp.getString(SPKEY.DEVICE_ID, "ACMEFIT");
		preferredLocaleLanguage = sp.getString(SPKEY.PREFERRED_LOCALE_LANGUAGE, "");
		preferredLocaleCountry = sp.getString(SPKEY.PREFERRED_LOCALE_COUNTRY, "");
		apiBaseUrl = sp.getString(SPKEY.API_BASE_URL, DEFAULT_API_BASE_URL);
	}

	public static AppSetting getInstance() {
		if (instance == null) {
			instance = new AppSetting();
		}
		return instance;
	}

	public void save() {
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(SPKEY.HAS_INITIALIZED, hasInitialized);
		editor.putString(SPKEY.DB_UPGRADE_FLAGS, convertIntArrayToString(dbUpgradeFlags));
		editor.putString(SPKEY.DEVICE_ID, deviceId);
		editor.putString(SPKEY.PREFERRED_LOCALE_LANGUAGE, preferredLocaleLanguage);
		editor.putString(SPKEY.PREFERRED_LOCALE_COUNTRY, preferredLocaleCountry);
		editor.putString(SPKEY.API_BASE_URL, apiBaseUrl);
		editor.commit();
	}

	/**
	 * Database upgrade operation flags.
	 */
	public Integer[] getDbUpgradeFlags() {
		return dbUpgradeFlags;
	}

	public void setDbUpgradeFlags(Integer[] dbUpgradeFlags) {
		this.dbUpgradeFlags = dbUpgradeFlags;
		save();
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void regenerateDeviceId() {
		this.deviceId = AppUtil.md5(String.valueOf(new Date().getTime()));
		save();
	}

	/**
	 * The REST server's address, ending with "/"; every API call is made under it.
	 */
	public String getApiBaseUrl() {
		return apiBaseUrl;
	}

	public void setApiBaseUrl(String apiBaseUrl) {
		this.apiBaseUrl = apiBaseUrl;
		save();
	}

	public String getPreferredLocaleLanguage() {
		return preferredLocaleLanguage == null ? "" : preferredLocaleLanguage;
	}

	public String getPreferredLocaleCountry() {
		return preferredLocaleCountry == null ? "" : preferredLocaleCountry;
	}

	public void setPreferredLocale(String preferredLocaleLanguage,
			String preferredLocaleCountry) {
		// The stored pair is whatever Locale LanguageManager.trancate returns for these arguments,
		// not the raw arguments.
		Locale locale = LanguageManager.trancate(preferredLocaleLanguage, preferredLocaleCountry);
		this.preferredLocaleLanguage = locale.getLanguage();
		this.preferredLocaleCountry = locale.getCountry();
		save();
	}
	
	/**
	 * Applies the locale from the user preference to the given resources and to the default locale.
	 */
	public void applyLocaleFromUserPreference(Resources resources){
		// Reads the in-memory fields, so a setPreferredLocale call takes effect at once; the
		// configuration of the given resources is changed in place.
		Locale locale = LanguageManager.detect(preferredLocaleLanguage, preferredLocaleCountry);
        
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, null);
        
        Locale.setDefault(locale);
	}
	
	public static Context updateResources(Context context) {
		// Reads the file directly rather than through getInstance, so it never builds the
		// singleton and sees whatever save() last committed.
		SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

		String preferredLocaleLanguage = sp.getString(SPKEY.PREFERRED_LOCALE_LANGUAGE, "");
		String preferredLocaleCountry = sp.getString(SPKEY.PREFERRED_LOCALE_COUNTRY, "");

		Locale locale = LanguageManager.detect(preferredLocaleLanguage, preferredLocaleCountry);
		Locale.setDefault(locale);

		Resources resources = context.getResources();
		// The configuration is copied so the source context stays unchanged; only the returned
		// Context carries the locale.
		Configuration configuration = new Configuration(resources.getConfiguration());
		configuration.setLocale(locale);

		return context.createConfigurationContext(configuration);
	}
}
