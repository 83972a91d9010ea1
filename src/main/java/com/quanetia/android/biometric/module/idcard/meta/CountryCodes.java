/*
 * Maps a three-letter region code to its Simplified Chinese name by scanning every region that
 * Java's Locale knows.
 */
package com.quanetia.android.biometric.module.idcard.meta;

import java.util.Locale;
import java.util.MissingResourceException;

/**
 * 国家地区代码（ISO 3166-1 三字母）转简体中文国名
 */
public class CountryCodes {

	public static String getCountry(String iso3) {
		for (String iso2 : Locale.getISOCountries()) {
			Locale locale = new Locale("", iso2);
			try {
				if (locale.getISO3Country().equals(iso3)) {
					return locale.getDisplayCountry(Locale.SIMPLIFIED_CHINESE);
				}
			} catch (MissingResourceException e) {
			}
		}
		// When nothing matches, or a region has no three-letter code, the input is returned
		// unchanged.
		return iso3;
	}
}
