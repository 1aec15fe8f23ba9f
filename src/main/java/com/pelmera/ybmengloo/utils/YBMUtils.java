/*
 * Static helpers shared across the app: display size, task and process lookups, network type
 * checks, version and date formatting from server strings, masking of phone numbers and names,
 * percent-style escape and unescape, DOM text reading, and a thread that posts a request. The date
 * helpers read TODATE, a year-month-day digit string that setToDate must store first. HttpCon
 * reads the static url and para and writes receiveData. Callers therefore set those fields before
 * starting the thread and read the result after it finishes.
 */
package com.pelmera.ybmengloo.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.List;

import org.w3c.dom.NodeList;

public class YBMUtils {
	/**
	 * Height and width are cached on the first call and never reset, so later display changes are
	 * not seen.
	 */
	private static int DeviceHeight;
	private static int DeviceWidth;
	public static final boolean isPost = true; // POST방식사용
	public static final boolean isAlarmRenewal = true;
	public static final boolean isTest = false; // 테스트모드
     public static final boolean isTestinFourth = false;
    public static int LOGIN_MODE;
    public static final int PARENT_MODE = 0;
    public static final int MANAGER_MODE = 1;

	public static final String sUrl = "https://www.service.example/mobile/engloo/";

	public static final String os_type="2";
	public static String RECENT_VERSION = "1.0.0";
	public static int RECENT_VERSIONCODE = 123;
	private static String TODATE;

	/**
	 * Returns true whenever starting an "su" process does not throw. The process is neither waited
	 * on nor read.
	 */
	public static boolean isRooting() {
		boolean isRooting = false;

		try{
			Runtime.getRuntime().exec("su");
			isRooting = true;
		}catch(Exception e){}

		return isRooting;
	}

	public static int getTaskPackageNameCount(Context context, String packagename) {
		int count = 0;
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// Scans up to 10000 tasks. A match is any task whose top activity's package name contains
		// packagename as a substring, and that task's activity count is returned. It returns 0
		// when nothing matches.
		List<ActivityManager.RunningTaskInfo> infoList = manager.getRunningTasks(10000);

		int length = infoList.size();
		for (int i = 0; i < length; i++)
		{
			ActivityManager.RunningTaskInfo info = infoList.get(i);
			if (info.topActivity.getPackageName().indexOf(packagename)!=-1)
			{
				return info.numActivities;
			}
		}

		return count;
	}

	public static int getDeviceHeight(Activity act) {
		// 디스플레이 정보 얻기
		if(DeviceHeight == 0){
			DisplayMetrics displaymetrics = new DisplayMetrics();
			act.getWindowManager().getDefaultDisplay()
					.getMetrics(displaymetrics);
			DeviceHeight = displaymetrics.heightPixels;
		}
		return DeviceHeight;
	}

	public static int getDeviceWidth(Activity act) {
		// 디스플레이 정보 얻기
		if(DeviceWidth == 0){
			DisplayMetrics displaymetrics = new DisplayMetrics();
			act.getWindowManager().getDefaultDisplay()
					.getMetrics(displaymetrics);
			DeviceWidth = displaymetrics.widthPixels;
		}

		return DeviceWidth;
	}

	// 크기 체크용
	@SuppressWarnings("deprecation")
	public static int checkWidthSize(Context context) {
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		// Reads the width fresh on each call, unlike the cached getDeviceWidth.
		int width = wm.getDefaultDisplay().getWidth();

		return width;
	}

	public static void setVersion(String data){
		YBMUtils.RECENT_VERSIONCODE = Integer.parseInt(data);
		// The last two digits become the minor and patch parts, so "123" gives code 123 and
		// version "1.2.3", and "1005" gives "10.0.5". A non-numeric string throws
		// NumberFormatException.
		YBMUtils.RECENT_VERSION = data.substring(0, data.length()-2 ) + "." + data.substring(data.length()-2, data.length()-1) + "."+ data.substring(data.length()-1);
	}

	public static void setToDate(String data){
		TODATE = data;
	}

	public static String getToDateWithWeek(){
		String dateWeek="";
		if(TODATE!=null){
			// TODATE is split as four year digits, two month digits, and the rest as the day.
			String sYear = TODATE.substring(0, 4);
			String sMonth = TODATE.substring(4,6);
			String sDay = TODATE.substring(6);

			String week="";
			// calender로 요일값
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, Integer.parseInt(sYear));
			cal.set(Calendar.MONTH, Integer.parseInt(sMonth)-1);
			cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(sDay));
			int nWeek = cal.get(Calendar.DAY_OF_WEEK);
			// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and each value maps to a short
			// Korean day name in parentheses.
			switch(nWeek){
				case 1:
					week = " (일)";
					break;
				case 2:
					week = " (월)";
					break;
				case 3:
					week = " (화)";
					break;
				case 4:
					week = " (수)";
					break;
				case 5:
					week = " (목)";
					break;
				case 6:
					week = " (금)";
					break;
				case 7:
					week = " (토)";
					break;
				default:
					break;
			}
			dateWeek = sYear+"."+sMonth+"."+sDay+week;
		}
		return dateWeek;
	}

	public static String getToDateWithWeek_v2(){
		String dateWeek="";
		if(TODATE!=null){
			String sYear = TODATE.substring(0, 4);
			// Parsing the month drops its leading zero, so "03" becomes "3", while the day keeps
			// its zero.
			String sMonth = String.valueOf(Integer.parseInt(TODATE.substring(4,6)));
			String sDay = TODATE.substring(6);

			String week="";
			// calender로 요일값
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, Integer.parseInt(sYear));
			cal.set(Calendar.MONTH, Integer.parseInt(sMonth)-1);
			cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(sDay));
			int nWeek = cal.get(Calendar.DAY_OF_WEEK);
			switch(nWeek){
				case 1:
					week = " 일요일";
					break;
				case 2:
					week = " 월요일";
					break;
				case 3:
					week = " 화요일";
					break;
				case 4:
					week = " 수요일";
					break;
				case 5:
					week = " 목요일";
					break;
				case 6:
					week = " 금요일";
					break;
				case 7:
					week = " 토요일";
					break;
				default:
					break;
			}
			dateWeek = sYear+"년 "+sMonth+"월 "+sDay+"일"+week;
		}
		return dateWeek;
	}

	public static String getToDateWithWeek(String date){
		String dateWeek="";
		// Unlike the no-argument version, this requires more than seven characters and returns ""
		// otherwise.
		if(date!=null && date.length()>7){
			String sYear = date.substring(0, 4);
			String sMonth = date.substring(4,6);
			String sDay = date.substring(6);

			String week="";
			// calender로 요일값
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, Integer.parseInt(sYear));
			cal.set(Calendar.MONTH, Integer.parseInt(sMonth)-1);
			cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(sDay));
			int nWeek = cal.get(Calendar.DAY_OF_WEEK);
			switch(nWeek){
				case 1:
					week = " (일)";
					break;
				case 2:
					week = " (월)";
					break;
				case 3:
					week = " (화)";
					break;
				case 4:
					week = " (수)";
					break;
				case 5:
					week = " (목)";
					break;
				case 6:
					week = " (금)";
					break;
				case 7:
					week = " (토)";
					break;
				default:
					break;
			}
			dateWeek = sYear+"."+sMonth+"."+sDay+week;
		}
		return dateWeek;
	}

	public static String getToDate(){
		// Returns "0" when no date has been stored; otherwise the result is "year.month.day" built
		// from the substrings.
		String date="0";
		if(TODATE!=null){
			String sYear = TODATE.substring(0, 4);
			String sMonth = TODATE.substring(4,6);
			String sDay = TODATE.substring(6);

			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, Integer.parseInt(sYear));
			cal.set(Calendar.MONTH, Integer.parseInt(sMonth)-1);
			cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(sDay));
			date = sYear+"."+sMonth+"."+sDay;
		}
		return date;
	}


	/**
	 * Counts each char below 0x80 as one byte and any other char as two, so "a가" gives 3.
	 */
	public static int getStringByteLength(String ch) {
		int res = 0;
		char[] chs = new char[ch.length()];
		for (int i = 0; i < chs.length; i++) {
			chs[i] = ch.charAt(i);
			if (chs[i] < 0x80) {
				res++;
			}else {
				res += 2;
			}
		}
		return res;
	}

	public static boolean isRunningProcess(Context context, String packageName) {
		boolean isRunning = false;

		ActivityManager activityManager = (ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE );
		List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
		for(ActivityManager.RunningAppProcessInfo appProcess : procInfos)
		{
			// Process names must match exactly, not as a substring.
			if(appProcess.processName.equals(packageName))
			{
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	public static void downloadGooglePlay(Context context, String package_name){
		Intent intent= new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets this start from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse("market://details?id=" + package_name));
		context.startActivity(intent);
	}

	public static String replacePhoneNumber( String phone ){
		String para = "";
		if( phone != null ){
			// Eleven characters keep the first three and last four, so "ABCDEFGHIJK" gives
			// "ABC-****-HIJK". Ten characters give "ABC-***-GHIJ". Other lengths are returned
			// unchanged, and null returns null.
			if( phone.length()==11 ){
				para = phone.substring(0, 3)+"-" + "****"+"-"
						+ phone.substring(7);
			}else if( phone.length()==10 ){
				para = phone.substring(0, 3)+"-" + "***"+"-"
						+ phone.substring(6);
			}else{
				para = phone;
			}
		}else{
			return phone;
		}
		return para;
	}

	/**
	 * One or two characters give first plus "*". Longer names keep the first and last, so "abc"
	 * gives "a*c". An empty name throws.
	 */
	public static String MaskingName(String userName){
		String mask="";
		if(userName.length()<=2) {
			mask = userName.substring(0, 1) + "*";
		}else{
			for(int i=0; i<(userName.length()-2); i++)
				mask += "*";

			mask = userName.substring(0, 1) + mask + userName.substring(userName.length()-1);
		}
		return mask;
	}

	public static boolean checkWIFI(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) return false;

		if ( cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected() ) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean check3G(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) return false;

		// True only when mobile network info exists and reports connected.
		if( cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected() ) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean checkWIMAX(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) return false;

		// Same test as check3G, for the WiMAX network type.
		if( cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX).isConnected() ) {
			return true;
		} else {
			return false;
		}
	}


	// %XX 와 %uXXXX 형식을 문자로 되돌림
	public static String unescape(String s) {
		StringBuffer sbuf = new StringBuffer();
		sbuf.ensureCapacity(s.length());
		int lastPos = 0;
		// At a '%', a "%u" escape decodes four hex digits and a plain "%" escape decodes two;
		// otherwise the text up to the next '%', or to the end, is copied. So "a%20b" gives "a b".
		// A truncated or non-hex escape throws.
		while (lastPos < s.length()) {
			int pos = s.indexOf("%", lastPos);
			if (pos == lastPos) {
				if (s.charAt(pos + 1) == 'u') {
					sbuf.append((char) Integer.parseInt(s.substring(pos + 2, pos + 6), 16));
					pos += 6;
				} else {
					sbuf.append((char) Integer.parseInt(s.substring(pos + 1, pos + 3), 16));
					pos += 3;
				}
			} else {
				if (pos == -1) {
					sbuf.append(s.substring(lastPos));
					lastPos = s.length();
					continue;
				}
				sbuf.append(s.substring(lastPos, pos));
			}
			lastPos = pos;
		}
		return sbuf.toString();
	}

	/**
	 * ASCII letters and digits pass through. Other chars below 0x100 become %XX in lowercase hex,
	 * so " " gives "%20" and "\n" gives "%0a". Higher chars become %u followed by four hex digits.
	 */
	public static String escape(String s) {
		StringBuffer sbuf = new StringBuffer();

		int len = s.length();
		sbuf.ensureCapacity(len * 6);

		for (int i = 0; i < len; i++) {
			int ch = s.charAt(i);
			if (ch < 0x80 && (Character.isDigit((char) ch) || Character.isLowerCase((char) ch)
					|| Character.isUpperCase((char) ch))) {
				sbuf.append((char) ch);
			} else if (ch < 0x100) {
				sbuf.append('%');
				if (ch < 16)
					sbuf.append('0');
				sbuf.append(Integer.toString(ch, 16));
			} else {
				sbuf.append("%u");
				// Chars here are at least 0x100, so they have at least three hex digits, and one
				// zero pads them to four: 0x3b1 gives "%u03b1".
				if (ch < 0x1000)
					sbuf.append('0');
				sbuf.append(Integer.toString(ch, 16));
			}
		}
		return sbuf.toString();
	}

	public static String getNodeValue(NodeList nodeList, int index) {
		// Returns null when there is no node at the index or the node has no first child;
		// otherwise it returns that child's value.
		if (nodeList.item(index) == null)
			return null;
		if (nodeList.item(index).getFirstChild() == null)
			return null;
		return nodeList.item(index).getFirstChild()
				.getNodeValue();
	}

	/**
	 * Inputs and output of HttpCon, shared by every instance of the thread.
	 */
	public static String url;
	public static String para;
	public static String receiveData;

	public static class HttpCon extends Thread {
		@Override
		public void run() {
			try {
				// Cleared at the start, so it reads "" until lines arrive. Every line read is
				// appended with "\n", and any exception resets it to "".
				receiveData = "";
				URL url_ = new URL(url);
				HttpURLConnection con = (HttpURLConnection) url_
						.openConnection();
				con.setDoInput(true);
				con.setDoOutput(true);
				con.setUseCaches(false);
				con.setRequestMethod("POST");

				OutputStream os = con.getOutputStream();
				DataOutputStream dos = new DataOutputStream(os);
				// writeBytes keeps only the low byte of each char, so para must already be ASCII,
				// for example text produced by escape.
				dos.writeBytes(para);
				dos.flush();

				InputStream is = con.getInputStream();
				// The response is decoded as UTF-8, line by line.
				InputStreamReader isr = new InputStreamReader(is, "UTF-8");
				BufferedReader br = new BufferedReader(isr);

				String str = null;
				while (true) {
					str = br.readLine();
					if (str == null)
						break;
					receiveData += str + "\n";
				}

				dos.close();
			} catch (Exception e) {
				e.printStackTrace();
				receiveData = "";
			}
		}
	}
}
