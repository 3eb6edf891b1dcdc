/*
 * Maps a language and country to a supported locale. English keeps the given country, or the
 * system country if none is given. Chinese becomes zh_TW for HK or TW and Simplified Chinese
 * otherwise, and any other language falls back to English. detect substitutes the system locale
 * when no language is given.
 */
package hk.com.cynerex.android.projects.andesfit.setting;

import android.text.TextUtils;

import java.util.Locale;

class LanguageManager {
    /**
     * The language must not be null, since it is lowercased without a check. An empty country is
     * replaced by the system country.
     */
    public static Locale trancate(String language, String country) {
        /* Check empty */
        if (TextUtils.isEmpty(country))
            country = Locale.getDefault().getCountry();

        /* Normalize case */
        language = language.toLowerCase(Locale.US);
        country = country.toUpperCase(Locale.US);

        /* Trancate of available language */
        Locale locale;
        if (language.equals("en"))
        {
            try {
                locale = new Locale("en", country);
            } catch (Exception e) {
                locale = new Locale("en", Locale.getDefault().getCountry());
            }
        }
        else if (language.equals("zh"))
        {
            // For example, ("ZH", "hk") is normalized to zh and HK and resolves to zh_TW.
            if (country.equals("HK") || country.equals("TW")) {
                try {
                    locale = new Locale("zh", "TW");
                } catch (Exception e) {
                    locale = Locale.TRADITIONAL_CHINESE;
                }
            } else {
                locale = Locale.SIMPLIFIED_CHINESE;
            }
        }
        else
        {
            locale = new Locale("en", Locale.getDefault().getCountry());
        }
        return locale;
    }

    public static Locale detect(String language, String country){
        Locale locale;
        if (TextUtils.isEmpty(language)) {
            Locale systemLocale = Locale.getDefault();
            locale = trancate(systemLocale.getLanguage(), systemLocale.getCountry());
        } else {
            locale = trancate(language, country);
        }
        return locale;
    }
}
