/*
 * Collects request parameters and sends an HTTP request whose response is returned as a stream.
 * setParam puts values into a map and AES-encodes every value except the "encrypt" key, but only
 * while a context is held. setFactor and setFactor_End append "key=value" pairs to a shared
 * buffer, which getStream writes as the EUC-KR request body before returning the response stream.
 * getParam returns the live map, and disconnect closes the last connection.
 */
package com.pelmera.ybmengloo.utils;

import android.content.Context;

import com.pelmera.ybmencryption.AESEncrypt;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class WebUtil {
	final int MAX_ATEMPT = 3;
	private StringBuffer sb = null;
	private HttpURLConnection urlConn = null;
	/**
	 * The counter is per instance and never reset, so one instance gets three attempts in total
	 * across all getStream calls. After that, each failure returns null at once.
	 */
	private int atempt = 0;
	Context context;

	Map<String, String> param = new HashMap<String, String>();

	public WebUtil(){

	}

	public WebUtil(Context context ){
		this.context = context;
	}

	public void setParam(String key, String val){
		try {
			if(context == null){
				param.put(key, val);
			}else{
				// The "encrypt" entry is always stored as given, even when other values are
				// encoded.
				if(key.equals("encrypt")){
					param.put(key, val);
				}else {
					param.put(key, AESEncrypt.Encode(context, val));
				}
			}
		}catch (Exception ex){}
	}

	public void setNormalParam(String key, String val){
		try{
			param.put(key, val);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public Map<String, String> getParam(){
		return param;
	}

	public void setFactor( String est, String val ){
		try{

			if( sb == null )
				sb = new StringBuffer();

			// Only spaces are escaped, so est "a" and val "b c" append "a=b%20c&". setFactor_End
			// adds the last pair without the trailing "&".
			String result = est+"="+val.replace(" ", "%20")+"&";
			sb.append(result);
		}catch(Exception e){}
	}

	public void setFactor_End( String est, String val, boolean use ){
		try{
			// With use false, the context is dropped, so later setParam calls store plain,
			// unencoded values.
			if(!use)
				context = null;

			if( sb == null )
				sb = new StringBuffer();

			String result = est+"="+val.replace(" ", "%20");
			sb.append(result);
		}catch(Exception e){}
	}

	public String getFactor(){
		// Throws NullPointerException if neither setFactor method was called first.
		return sb.toString();
	}

	public InputStream getStream(String sUrl){

        InputStream in = null;
        try{
            URL url = new URL(sUrl);
            urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setDefaultUseCaches(false);
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);
            urlConn.setRequestMethod("GET");
            PrintWriter webwriter = new PrintWriter(new OutputStreamWriter(urlConn.getOutputStream(),"EUC-KR"));
            if(sb != null){
                webwriter.write(sb.toString());
            }
            webwriter.flush();

            in = urlConn.getInputStream();
        }catch(Throwable th){
            // Each failure retries recursively while attempts remain, and returns null once they
            // run out.
            urlConn = null;
            atempt++;
            if(atempt < MAX_ATEMPT){
                return getStream(sUrl);
            }
        }

		return in;
	}

	public void disconnect(){
		if( urlConn != null ){
			urlConn.disconnect();
		}
	}
}
