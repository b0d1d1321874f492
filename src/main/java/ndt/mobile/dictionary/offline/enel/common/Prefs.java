package ndt.mobile.dictionary.offline.enel.common;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Keeps small string settings, such as the chosen dictionary, in the default SharedPreferences.
 */
public class Prefs {

	public static void putString(Context context, String key, String value) {
		// apply() writes to disk in the background, but a getString right after it already sees
		// the new value.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
	}

	/**
	 * Returns null when nothing is saved under the key.
	 */
	public static String getString(Context context, String key) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
	}
}
