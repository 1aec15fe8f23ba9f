/*
 * Reverses the custom XOR encoding made by Encrypt. Input is Base64-decoded to text and split into
 * numbers, and each number is XORed with the next character of a repeating key from Valuable to
 * rebuild one plain character. ybmDecode uses the app key, requires the device serial that
 * Encrypt.ybmEncode prepends to be present, and then strips it. ybmWebDecode uses the other key
 * and has no serial check.
 */
package com.pelmera.ybmencryption;

import android.annotation.SuppressLint;
import android.os.Build;

import com.pelmera.ybmencryption.binary.Base64;

public class Decrypt {
	
	// Custom Decrypt (App Connect Only)
	public static String ybmDecode(String encodeStr) throws Exception {
		// Null input returns null instead of throwing.
		if(encodeStr == null)
			return null;
		
		Valuable valuable = new Valuable();
		
		int idx = 0;
		
		StringBuffer sb = new StringBuffer();
		
		byte[] decoded_byte = Base64.decodeBase64(encodeStr.getBytes()); // Base64
        String decodeStr = new String(decoded_byte,"utf8"); // Base64
		
		// Tokens are the space-separated decimal numbers written by Encrypt.ybmEncode; any blank
		// tokens are skipped below.
		String[] strs = decodeStr.split(" ");
		for(int i = 0; i < strs.length; i++)
        {
            String s2 = strs[i];
            if (s2 == null) 
            	continue; 
            
            s2 = s2.trim();
            if(s2.length() < 1) 
            	continue;
            
            // Integer.decode also accepts 0x, # or leading-0 forms, and a non-numeric token throws
            // NumberFormatException. XOR with the same key character restores the original: 72 ^
            // 65 = 9 and 9 ^ 65 = 72.
            int t = Integer.decode(s2);
            sb.append((char)(t ^ (int)valuable.getAppPROGUARD().charAt(idx)));

            // The index wraps to 0 at the key length so the key repeats. It advances only for
            // decoded tokens, which keeps it aligned with the encoder's per-character index.
            idx++;
            if (!(idx < valuable.getAppPROGUARD().length())) 
            	idx = 0;
        }
		// Text encoded on another device lacks this device's serial and fails with
		// "DeviceidWrong".
		if(sb.indexOf(getDeviceSerialNumber()) < 0){
			throw new Exception("DeviceidWrong");
		}
		// replace removes every occurrence of the serial, not only the prefix the encoder added.
		String outStr = sb.toString().replace(getDeviceSerialNumber(),"");
		return new StringBuffer(outStr).toString();
	}
	
	// Custom Decrypt (App Web Only)
	public static String ybmWebDecode(String encodeStr) throws Exception {
		if(encodeStr == null)
			return null;
		
		Valuable valuable = new Valuable();
		
		int idx = 0;
		
		StringBuffer sb = new StringBuffer();
		
		// Same Base64-then-XOR pipeline as ybmDecode, but keyed by getPROGUARD and without the
		// serial check.
		byte[] decoded_byte = Base64.decodeBase64(encodeStr.getBytes()); // Base64
        String decodeStr = new String(decoded_byte,"utf8"); // Base64
		
		String[] strs = decodeStr.split("");
		for(int i = 0; i < strs.length; i++)
        {
            String s2 = strs[i];
            if (s2 == null) 
            	continue; 
            
            s2 = s2.trim();
            if(s2.length() < 1) 
            	continue;
            
            int t = Integer.decode(s2);
            sb.append((char)(t ^ (int)valuable.getPROGUARD().charAt(idx)));

            idx++;
            if (!(idx < valuable.getPROGUARD().length())) 
            	idx = 0;
        }
		
		return sb.toString();
	}
	
	/**
	 * Reads Build.SERIAL by reflection and returns null if the field cannot be read. Encrypt holds
	 * an identical copy, and both must return the same value for ybmDecode to find the serial.
	 */
	@SuppressLint("NewApi")
	private static String getDeviceSerialNumber(){
		try{
			return (String) Build.class.getField("SERIAL").get(null);
		} catch (Exception e){
			return null;
		}
	}
}
