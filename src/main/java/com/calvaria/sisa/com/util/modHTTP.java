/*
 * Sends an HTTP POST to the given URL and can return the response body. getHTTP posts a fixed
 * string as raw bytes through Apache HttpClient. When response_get is true and the response has an
 * entity, the body is read as text and trimmed; otherwise "" is returned.
 */
package com.calvaria.sisa.com.util;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;

public class modHTTP {
	/**
	 * HTTPにリクエストを投げる
	 * @return 戻り値
	 * @throws Exception
	 */
	public String getHTTP(String url, boolean response_get) throws Exception {
//********************************************************************************
//* Declare variables
//********************************************************************************
		String result = "";
		
		// Sent verbatim as the request body; getBytes() encodes it in the platform default
		// charset.
		final String BODY_INFO	= "BODY INFORMATION HERE TYPED STRING";
		HttpEntity resEntity;
		ByteArrayEntity requestEntity;
//********************************************************************************
//* Create parameters to send
//********************************************************************************
		byte[] atmp = BODY_INFO.getBytes();
		requestEntity = new ByteArrayEntity(atmp);
//********************************************************************************
//* Create httpclient to post data and set parameters
//********************************************************************************
		HttpClient httpClient = new DefaultHttpClient();
		BasicHttpParams httpParameters = new BasicHttpParams();
		HttpPost post = new HttpPost(url);
		post.setEntity( requestEntity );
		// The params object is new and empty, so no connection or socket timeout is configured
		// here.
		post.setParams( httpParameters );
//********************************************************************************
//* Execute and get the response
//********************************************************************************
		try {
			resEntity = httpClient.execute( post ).getEntity();

			// With response_get false the entity is never read; EntityUtils.toString takes the
			// charset from the response content type when one is given.
			if( resEntity != null && response_get ) {
				result = EntityUtils.toString(resEntity);
			}
		
		} catch(Exception e) {
			// Rethrows the client's exception unchanged to the caller.
			throw e;
		}
		
		return result.trim();
	}
}
