/*
 * Wraps one SharedPreferences file with static helpers for plain strings and for strings encoded
 * with the custom XOR scheme. The constructor must run first, since it sets the static context and
 * file name that every helper reads. The most recently constructed instance therefore decides
 * which file all calls use. The crypto variants pass values through Encrypt.ybmEncode on write and
 * Decrypt.ybmDecode on read.
 */
package com.pelmera.ybmencryption;

import android.content.Context;
import android.content.SharedPreferences;

public class Preference {
	private static String PREF_NAME = "PREF_NAME";
	private static Context mContext;
	
	public Preference(Context context, String PrefName){
		// The application context is stored so that the static field holds the app-wide context
		// rather than the caller's.
		mContext = context.getApplicationContext();
		PREF_NAME = PrefName;
	}
	
	public static void putValue(String key, String value){
		SharedPreferences sp = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE); 
		SharedPreferences.Editor edit = sp.edit(); 
		edit.putString(key, value);
		// commit writes synchronously before returning.
		edit.commit();
	}
	
	public static void putCryptoValue(String key, String value){
		SharedPreferences sp = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE); 
		SharedPreferences.Editor edit = sp.edit(); 
		
		try {
			// If encoding throws, the trace is printed and the unencoded value is stored as is.
			value = Encrypt.ybmEncode(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		edit.putString(key, value);
		edit.commit();
	}
	
	public static String getValue(String key, String dftValue){ 
		SharedPreferences sp = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE); 
		return sp.getString(key, dftValue); 
	}
	
	public static String getCryptoValue(String key, String dftValue){ 
		SharedPreferences sp = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE); 
		
		try {
			// A missing key yields dftValue, which is itself run through ybmDecode. Any failure,
			// including a serial mismatch, returns dftValue.
			return Decrypt.ybmDecode(sp.getString(key, dftValue));
		} catch (Exception e) {
			return dftValue;
		} 
	}
	
	public static void removePreferences(String key){ 
		SharedPreferences sp = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE); 
		SharedPreferences.Editor edit = sp.edit(); 
		edit.remove(key).commit();
	}
	
	public static void removeAllPreferences(){ 
		SharedPreferences sp = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE); 
		SharedPreferences.Editor edit = sp.edit(); 
		edit.clear().commit(); 
	}
}
