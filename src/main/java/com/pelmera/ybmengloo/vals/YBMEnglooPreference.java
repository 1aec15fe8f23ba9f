/*
 * Static helper that writes and reads preference values through the Preference class's crypto
 * methods, keyed by the names in PreferencesValues.
 */
package com.pelmera.ybmengloo.vals;

import android.content.Context;

import com.pelmera.ybmencryption.Preference;

public class YBMEnglooPreference {
    /**
     * Created on the first put or get, using the Context from that first call.
     */
    static Preference pref;

    public static void putValue(Context context, String key, String value) {
        // 암호화
        if(pref == null) {
            pref = new Preference(context, PreferencesValues.PREFERENCES_NAME);
        }
        // The write goes through the static putCryptoValue, not through the pref instance.
        Preference.putCryptoValue(key, value);
    }

    public static String getValue(Context context, String key) {
        // 복호화
        if(pref == null) {
            pref = new Preference(context, PreferencesValues.PREFERENCES_NAME);
        }
        // Passes "" as the default value for the lookup.
        return Preference.getCryptoValue(key, "");
    }
}
