package com.prinotix.tools.finalmail.globaltheme;

import android.content.Context;

import java.util.Locale;

/**
 * The user's language and country, taken from the default Locale. Both are "" rather than null when unknown.
 */
public class LanguageManager {
	private static LanguageManager sInstance;

	private LanguageManager() {
	}

	public static synchronized LanguageManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new LanguageManager();
		}
		return sInstance;
	}

	public String getCurUserLang() {
		return Locale.getDefault().getLanguage();
	}

	public String getCurUserLocale() {
		return Locale.getDefault().getCountry();
	}
}
