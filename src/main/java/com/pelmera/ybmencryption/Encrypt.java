/*
 * Produces the custom encoding that Decrypt reverses. Each character is XORed with the next
 * character of a repeating key from Valuable, the results are written out as text, and the whole
 * text is Base64-encoded. ybmEncode first prefixes the device serial and uses the app key;
 * ybmWebEncode uses the other key with no prefix.
 */
package com.pelmera.ybmencryption;

import android.annotation.SuppressLint;
import android.os.Build;

import com.pelmera.ybmencryption.binary.Base64;

public class Encrypt {
	
	// Custom Encrypt (App Connect Only)
	public static String ybmEncode(String encodeStr) throws Exception{
		// The prefix ties the output to this device, because Decrypt.ybmDecode rejects decoded
		// text that lacks it.
		encodeStr = getDeviceSerialNumber() + encodeStr;
		
		Valuable valuable = new Valuable();
		
		int idx = 0;
		
		StringBuffer sb = new StringBuffer();
		
        for (int i = 0; i < encodeStr.length(); i++)
        {
            // For example, 'H' (72) XOR a key character of 65 gives 9, which is appended as "9 ".
            int t = (int)valuable.getAppPROGUARD().charAt(idx) ^ (int)encodeStr.charAt(i);

            sb.append(String.format("%d ", t));

            idx++;
            
            // With a key of length 3, the key characters are applied at positions 0,1,2,0,1,...
            if (!(idx < valuable.getAppPROGUARD().length()))
            	idx = 0;
        }
        
        // The decoder's split drops trailing empty tokens, so this extra space does not change the
        // decoded result.
        if ((encodeStr.length() % 2) == 1)
            sb.append(" ");

        byte[] encoded_byte = Base64.encodeBase64(sb.toString().getBytes("utf-8")); // Base64
		String lines = new String(encoded_byte); // Base64
		
		return lines;
	}
	
	// Custom Encrypt (App Web Only)
	public static String ybmWebEncode(String encodeStr) throws Exception{
		Valuable valuable = new Valuable();
		
		int idx = 0;
		
		StringBuffer sb = new StringBuffer();
		
        for (int i = 0; i < encodeStr.length(); i++)
        {
            int t = (int)valuable.getPROGUARD().charAt(idx) ^ (int)encodeStr.charAt(i);

            sb.append(String.format("", t));

            idx++;
            
            if (!(idx < valuable.getPROGUARD().length()))
            	idx = 0;
        }
        
        if ((encodeStr.length() % 2) == 1)
            sb.append(" ");

        byte[] encoded_byte = Base64.encodeBase64(sb.toString().getBytes("utf-8")); // Base64
		String lines = new String(encoded_byte); // Base64
		
		return lines;
	}
	
	@SuppressLint("NewApi")
	private static String getDeviceSerialNumber(){
		try{
			return (String) Build.class.getField("SERIAL").get(null);
		} catch (Exception e){
			return null;
		}
	}
}
