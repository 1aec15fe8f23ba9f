/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS7 padding, using key and IV bytes
 * read from files. Before each operation copyAssetAll copies the key and IV assets into the app's
 * files directory, and getFileBytes then reads those copies back. Encode wraps the ciphertext in
 * Base64 and then URL-encoding, and Decode undoes those two steps in reverse order. copyAssetAll
 * recurses through asset directories and hands each single file to copyFile.
 */
package com.pelmera.ybmencryption;

import android.content.Context;
import android.content.res.AssetManager;

import com.pelmera.ybmencryption.binary.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEncrypt {
	/**
	 * Asset names of the raw key and IV, reused unchanged as file names inside the files
	 * directory.
	 */
	private static final String KeyFileURL = "ybm_key.dat";
	private static final String IVFileURL = "ybm_iv.dat";
	
	// AES/CBC encryption, key and IV read from asset files copied to the files dir
	public static String Encode(Context context, String Contents) throws Exception{
		// The copy runs on every call and overwrites the stored files, so the reads below see the
		// current asset contents whenever the copy succeeds.
		copyAssetAll(context, KeyFileURL);
		copyAssetAll(context, IVFileURL);
		
		File file = new File(context.getFilesDir().getAbsolutePath() + File.separator + KeyFileURL);
		File iv = new File(context.getFilesDir().getAbsolutePath() + File.separator + IVFileURL);
		
		// The key file's whole contents become the key, so its length picks AES-128, AES-192 or
		// AES-256, and any other length makes cipher.init throw. The IV file must be 16 bytes for
		// CBC.
		SecretKeySpec A_key = new SecretKeySpec(getFileBytes(file), "AES");

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
		cipher.init(Cipher.ENCRYPT_MODE, A_key,new IvParameterSpec(getFileBytes(iv)));

		byte[] encrypted = cipher.doFinal(Contents.getBytes("UTF-8"));
		// URL-encoding lets '+', '/' and '=' from the Base64 text survive in a URL or form value;
		// for example '+' becomes %2B.
		return URLEncoder.encode(new String(Base64.encodeBase64(encrypted)).trim(), "UTF-8");
	}
	
	// AES/CBC decryption of a URL-encoded Base64 string
	public static String Decode(Context context, String Passwd) throws Exception{
		// URL decoding comes first because it undoes the last step of Encode, before the Base64
		// step below.
		Passwd = URLDecoder.decode(Passwd, "UTF-8");
		
		copyAssetAll(context, KeyFileURL);
		copyAssetAll(context, IVFileURL);
		
		File file = new File(context.getFilesDir().getAbsolutePath() + File.separator + KeyFileURL);
		File iv = new File(context.getFilesDir().getAbsolutePath() + File.separator + IVFileURL);
		
		SecretKeySpec A_key = new SecretKeySpec(getFileBytes(file), "AES");
		Cipher decipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
		decipher.init(Cipher.DECRYPT_MODE, A_key,new IvParameterSpec(getFileBytes(iv)));

		byte[] encrytpedPwdBytes = Base64.decodeBase64(Passwd.getBytes());
		// doFinal throws if the key, IV or padding do not match what Encode used, so bad input
		// reaches the caller as an exception.
		byte [] recoverPwdBytes = decipher.doFinal(encrytpedPwdBytes);
		
		return new String(recoverPwdBytes,"UTF-8");
	}
	
	/**
	 * Sizes the buffer from file.length() and fills it with a single read. A missing file has
	 * length 0 and yields an empty array. On an exception the trace is printed and the zero-filled
	 * buffer is returned.
	 */
	public static byte[] getFileBytes(File file) {
		byte[] buffer = new byte[(int) file.length()];
		FileInputStream fi;
		try {
			fi = new FileInputStream(file);
			fi.read(buffer);
			fi.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buffer;
	}
	
	// Copies an asset file or directory tree into the app's files dir
	public static void copyAssetAll(Context context, String filename){
        AssetManager assetManager = context.getAssets();

        try {
            // list returns an empty array for a plain file, and that is how a file is told apart
            // from a directory; ybm_key.dat has no children, so it goes to copyFile.
            String[] files = assetManager.list(filename);
            if( files.length == 0 ){
            	copyFile(context,filename);        	
            }else{
            	String fullPath = context.getFilesDir().getAbsolutePath() + File.separator + filename;
                File df = new File(fullPath);
                
                // The directory is created before recursing so that copyFile can open files inside
                // it. mkdir makes only one level, which is enough because parents are created
                // first on the way down.
                if(!df.exists()) df.mkdir();
                
    	        for (String  file : files) {
    	            // Child paths stay relative to the asset root, so the same name works for both
    	            // the asset lookup and the files-dir path.
    	            copyAssetAll(context, filename + File.separator + file);
    	        }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Streams one asset in 1024-byte chunks, until read returns -1, into a files-dir file of the
	 * same relative name, replacing any existing file. IOExceptions are printed and not rethrown.
	 */
	public static void copyFile(Context context, String filename) {
	    AssetManager assetManager = context.getAssets();
	
	    InputStream in = null;
	    OutputStream out = null;
	    try {	
	    	String fullPath = context.getFilesDir().getAbsolutePath() + File.separator + filename;
	    	
	        in = assetManager.open(filename);        

	        out = new FileOutputStream(fullPath);
	
	        byte[] buffer = new byte[1024];
	        int read;
	        while((read = in.read(buffer)) != -1){
	          out.write(buffer, 0, read);
	        }
	        in.close();
	
	        out.flush();
	        out.close();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }       
	
	}
}
