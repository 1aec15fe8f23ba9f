package com.pelmera.ybmengloo.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the version that the app store's page shows for a package.
 */
public class MarketVersionChecker {
	private static final String STORE_URL = "https://play.google.com/store/apps/details?id=";
	private static final String VERSION_MARK = "itemprop=\"softwareVersion\">";

	/**
	 * Returns the text between itemprop="softwareVersion"> and the next '<', trimmed; for example
	 * {@code <div itemprop="softwareVersion"> 3.0 </div>} gives "3.0". Returns null when the page
	 * cannot be read or carries no version. Blocks, so it must not run on the main thread.
	 */
	public static String getMarketVersion(String packageName) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(STORE_URL + packageName).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			String page = out.toString("UTF-8");

			int start = page.indexOf(VERSION_MARK);
			if (start < 0) {
				return null;
			}
			start += VERSION_MARK.length();
			int end = page.indexOf('<', start);
			if (end < 0) {
				return null;
			}
			String version = page.substring(start, end).trim();
			return version.length() > 0 ? version : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
