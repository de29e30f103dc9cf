/*
 * Switches the app's display language between English and Traditional Chinese and persists the
 * choice. setLanguage maps a language string to a Locale, and forceLocale pushes it into the app
 * and system Resources and the JVM default. The choice is kept under lang_preference in a private
 * SharedPreferences file. When nothing is stored, the default comes from the current default
 * Locale through getChineseLocale.
 */
package com.pelterel.sipsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public class SipService {
	
    public static void forceLocale(Context context, Locale locale) {
          // The configuration is changed in place, then passed to Resources.updateConfiguration so
          // later resource lookups use the new locale.
          Configuration appCon = context.getResources().getConfiguration();
          updateConfiguration(appCon, locale);
          context.getResources().updateConfiguration(appCon, context.getResources().getDisplayMetrics());
          Configuration sysCon = Resources.getSystem().getConfiguration();
          updateConfiguration(sysCon, locale);
          Resources.getSystem().updateConfiguration(sysCon, context.getResources().getDisplayMetrics());
          
          // After this, getChineseLocale sees the forced locale, so defaults computed later follow
          // it rather than the device setting.
          Locale.setDefault(locale);
    }
    
    public static void updateConfiguration(Configuration conf, Locale locale) {
        // setLocale exists from API 17; older releases assign the public locale field.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLocale(locale);
        } else {
            conf.locale = locale;
        }
    }

    public static void setLanguage(Context context, String language) {
        setLanguage(context, language, true);
    }
    
    public static void setLanguage(Context context, String language, boolean save) {
        // Only exactly "en" gives English; every other value, including null or "zh_TW", forces
        // zh_TW.
        forceLocale(context, "en".equals(language) ? new Locale(language):new Locale("zh", "TW"));
    	if (save) {
    	    SharedPreferences preference = context.getSharedPreferences("com.pelterel.siplib_preferences", Context.MODE_PRIVATE);
    	    SharedPreferences.Editor editor = preference.edit();
            editor.putString("lang_preference", language);
            editor.apply();
    	}
    }

    static public void setLanguage(Context context) {
        int region = getChineseLocale();
        SharedPreferences preference = context.getSharedPreferences("com.pelterel.siplib_preferences", Context.MODE_PRIVATE);
        // Region 1 or 2 defaults to zh_TW, anything else to en.
        String defaultLang = (region == 1 || region == 2 ? "zh_TW":"en");
        String initialLang = preference.getString("lang_preference", defaultLang);

        setLanguage(context, initialLang, false);
    }
    
    static public String getLanguage(Context context) {
        int region = getChineseLocale();
        SharedPreferences preference = context.getSharedPreferences("com.pelterel.siplib_preferences", Context.MODE_PRIVATE);
        String defaultLang = (region == 1 || region == 2 ? "zh_TW":"en");
        return preference.getString("lang_preference", defaultLang);
    }
    
    /**
     * Returns 1 for language code tw, 2 for zh, and 0 otherwise or if the lookup throws.
     */
    static public int getChineseLocale() {
        int region = 0; //not zh locale
        try {
            String language = Locale.getDefault().getLanguage();
            if (language.compareTo("tw") == 0) {
                region = 1; // tw
            } else if (language.compareTo("zh") == 0) {
                region = 2; // zh
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            region = 0;
        }
           
        return region;
    }
    
    static public boolean isChina(Context context) {
    	String language = getLanguage(context);
    	// Any stored value other than "en" counts, matching setLanguage's mapping to zh_TW.
    	return !language.equals("en");
    }
}
