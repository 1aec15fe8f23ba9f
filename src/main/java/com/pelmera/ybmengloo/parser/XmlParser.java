/*
 * Sends form-encoded POSTs or plain GETs to a server and turns each XML reply into a four-slot
 * Object array, choosing the parser by an integer type code. Every parser starts from the same
 * defaults: a failure flag, error code "0", a default error text and a null payload. It then fills
 * slot 0 from the server element's success attribute and slots 1 and 2 from the errorcode and
 * errordesc texts. Slot 3 gets whatever list, map or string the reply carries. The pull parsers
 * also pass the server's version and to-date to YBMUtils, and several write straight into the
 * shared InfoSingleton, so callers read those fields after the call returns.
 */
package com.pelmera.ybmengloo.parser;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.pelmera.ybmengloo.utils.YBMUtils;
import com.pelmera.ybmengloo.vals.Alarm;
import com.pelmera.ybmengloo.vals.AppAlarm;
import com.pelmera.ybmengloo.vals.Banner;
import com.pelmera.ybmengloo.vals.Child;
import com.pelmera.ybmengloo.vals.InfoSingleton;
import com.pelmera.ybmengloo.vals.NoPayChild;
import com.pelmera.ybmengloo.vals.NoticeEvent;
import com.pelmera.ybmengloo.vals.Photo;
import com.pelmera.ybmengloo.vals.PreferencesValues;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Implementing ErrorCode and PreferencesValues brings their constants, such as IS_FAILED, IS_OK,
 * ERROR_NETWORK, ERROR_DATA_RECEIVED, PREFERENCES_NAME and BADGE_COUNT_KEY, into scope without
 * qualification; the class keeps no instance state and every method is static.
 */
public class XmlParser implements ErrorCode, PreferencesValues {
	/**
	 * Type codes passed as the last argument of post or get, each selecting one case of their
	 * switch; post has a case for all nineteen, while get handles only BASIC, PARENT_LOGIN,
	 * NOTICE_EVENT, ALARM and CAMPUS_ATTEND, and any other value there leaves the default result
	 * untouched; the values must stay distinct because they are used as switch labels.
	 */
	public final static int BASIC_PARSER = 0;
	public final static int PARENT_LOGIN_PARSER = 1;
	public final static int NOTICE_EVENT_PARSER = 2;
	public final static int PARENT_MAIN_PARSER = 3;
	public final static int ALARM_PARSER = 4;
	public final static int MANAGER_LOGIN_PARSER = 5;
	public final static int CAMPUS_ATTEND_PARSER = 6;
	public final static int PUSH = 7;
	public final static int MANAGER_PUSH_PARSER = 8;
	public final static int MANAGER_MAIN_PARSER = 9;
	public final static int LOGIN_CHECK_PARSER = 10;
	public final static int NOTI_REG_PARSER = 11;
	public final static int MANAGER_NOPAY_PARSER = 12;
	public final static int PARENT_PAY_MINAP_PARSER = 13;
	public final static int PARENT_PAY_DETAIL_PARSER = 14;
	public final static int PARENT_PAY_VBANK_DETAIL_PARSER = 15;
	public final static int ALBUM_LIST_PARSER = 16;
	public final static int PHOTO_LIST_PARSER = 17;
	public final static int DELETE_PARSER = 18;

	/**
	 * Charset name passed to every XmlPullParser.setInput call, so the pull parsers decode the
	 * stream as UTF-8 instead of working the encoding out from the bytes themselves.
	 */
	private static final String ENCODING_TYPE = "utf-8";

	/**
	 * Writes params as a POST body, and on status 200 hands the response stream to the parser
	 * chosen by type, returning that parser's array. A malformed URL becomes
	 * IllegalArgumentException, a non-200 status an IOException, and other I/O or parser
	 * exceptions also reach the caller; only SSLException is swallowed, in which case the default
	 * array comes back. The context argument is passed on only for LOGIN_CHECK_PARSER and
	 * NOTI_REG_PARSER.
	 */
	@SuppressWarnings("unchecked")
	public static Object[] post(Context context, String postUrl,
			Map<String, String> params, int type) throws Exception {
		// Default result kept when an SSLException is caught or type matches no case: failure
		// flag, error code "0", the network error text, and no payload in slot 3, the same slot
		// layout every parser returns.
		Object[] result = new Object[] { IS_FAILED, "0", ERROR_NETWORK, null };
		HttpURLConnection conn = null;
		InputStream in = null;
		URL url;
		try {
			url = new URL(postUrl);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("invalid url : " + postUrl);
		}
		// Builds key=value pairs joined by '&' in the map's iteration order, appending keys and
		// values exactly as given; for example a map holding id→a then pw→b gives "id=a&pw=b", and
		// an empty map gives an empty body.
		StringBuilder bodyBuilder = new StringBuilder();
		Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> param = iterator.next();
			bodyBuilder.append(param.getKey()).append('=')
					.append(param.getValue());
			// Peeking hasNext puts the separator only between pairs, so the body never ends in a
			// trailing '&'.
			if (iterator.hasNext()) {
				bodyBuilder.append('&');
			}
		}
		String body = bodyBuilder.toString();
		// The body is turned into bytes before the connection is configured because fixed-length
		// streaming needs the byte count, which is larger than the character count once non-ASCII
		// text is present; getBytes uses the platform default charset.
		byte[] bytes = body.getBytes();
		try {
			conn = (HttpURLConnection) url.openConnection();
			// Connect and read each give up after 20000 ms, 20 seconds; the resulting
			// SocketTimeoutException is an IOException, is not caught here, and reaches the caller
			// after the finally block runs.
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// Declaring the exact length lets the body be streamed without buffering; it must
			// match bytes.length, since writing a different number of bytes makes the request
			// fail.
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;");
			
			// The body has to be written and the stream closed before getResponseCode, which
			// completes the request and waits for the status line.
			OutputStream output = conn.getOutputStream();
			output.write(bytes);
			output.close();
			int responseCode = conn.getResponseCode();
			// Only 200 is accepted; every other status, including other 2xx codes, throws here,
			// and the finally block still disconnects.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new IOException("Post failed with error code " + responseCode);

			}
			in = conn.getInputStream();

			// the delete response is read through once before the parser sees it
			if (type == DELETE_PARSER) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in));
				StringBuffer buffer = new StringBuffer();
				String line = null;
				while ((line = reader.readLine()) != null) {
					buffer.append(line).append('\r');
				}
				reader.close();
			}

			// parsing
			switch (type) {
			// Each case replaces the default array with the one its parser built; parsers declared
			// to return String[] fit into the Object[] variable through array covariance.
			case BASIC_PARSER:
				result = BasicParser(in);
				break;
			case PARENT_LOGIN_PARSER:
				result = ParentLoginParser_v2(in);
				break;
			case NOTICE_EVENT_PARSER:
				result = NoticeEventParser(in);
				break;
			case PARENT_MAIN_PARSER:
				result = ParentMainParser_v2(in);
				break;
			case ALARM_PARSER:
				result = AlarmParser(in);
				break;
			case MANAGER_LOGIN_PARSER:
				result = ManagerLoginParser(in);
				break;
			case CAMPUS_ATTEND_PARSER:
				result = CampusAttendParser(in);
				break;
			case PARENT_PAY_VBANK_DETAIL_PARSER:
				result = ParentPayVbankDetailParser(in);
				break;
			case PUSH:
				// The push reply is read line by line into a buffer that is never used afterwards,
				// so no XML from the server reaches the result.
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in));
				StringBuffer buffer = new StringBuffer();
				String line = null;
				while ((line = reader.readLine()) != null) {
					buffer.append(line).append('\r');
				}
				reader.close();
				// For PUSH, result is still the default array. Slot 0 becomes "1"
				// while slots 1 and 2 keep the network failure text.
				result[0]=IS_OK;
				break;
			case MANAGER_PUSH_PARSER:
				result = ManagerPushParser(in);
				break;
			case MANAGER_MAIN_PARSER:
				result = ManagerMainParser(in);
				break;
			case LOGIN_CHECK_PARSER:
				result = LoginCheckParser(in, context);
				break;
			case NOTI_REG_PARSER:
				result = NotiRegParser(in, context);
				break;
			case MANAGER_NOPAY_PARSER:
				result = ManagerNoPayParser(in);
				break;
			case PARENT_PAY_MINAP_PARSER:
				result = ParentPayMinapParser(in);
				break;
			case PARENT_PAY_DETAIL_PARSER:
				result = ParentPayDetailParser(in);
				break;
			case ALBUM_LIST_PARSER:
				result = AlbumListParser(in);
				break;
			case PHOTO_LIST_PARSER:
				result = PhotoListParser(in);
				break;
			case DELETE_PARSER:
				result = DeleteParser(in);
				break;
			}
		} catch (SSLException e) {
			// The exception is printed and swallowed, so the method returns whatever result held
			// at that moment, which is the default network-failure array unless a parser had
			// already returned.
			e.printStackTrace();
		} finally {
			// This cleanup runs on every path, including exceptions; in is still null when the
			// failure came before the response body was opened.
			if (conn != null) {
				conn.disconnect();
			}
			if (in != null) {
				in.close();
			}
		}
		return result;
	}

	/**
	 * Runs a GET through a new DefaultHttpClient and parses the body with the parser chosen by
	 * type. The body is parsed whatever the HTTP status is, and the five type codes listed in the
	 * switch are the only ones acted on. Exceptions from the request or the parser reach the
	 * caller once the stream has been closed.
	 */
	public static Object[] get(String remoteUrl, int type) throws Exception {
		// Same default as post, so a caller sees the same slot layout whichever transport was
		// used.
		Object[] result = new Object[] { IS_FAILED, "0", ERROR_NETWORK, null };
		InputStream in = null;
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(remoteUrl);
			HttpResponse response = client.execute(httpGet);
			HttpEntity entity = response.getEntity();
			// The whole body is read into memory, as UTF-8 unless the response names another
			// charset, and re-encoded as UTF-8 so the bytes match the encoding the pull parsers
			// are given.
			String entityResponse = EntityUtils.toString(entity, "UTF-8");
			in = new ByteArrayInputStream(
					entityResponse.getBytes("UTF-8"));

			if (entity != null) {
				// parsing
				switch (type) {
				// The parsers here read from an in-memory ByteArrayInputStream that already holds
				// the whole body, not from the socket.
				case BASIC_PARSER:
					result = BasicParser(in);
					break;
				case PARENT_LOGIN_PARSER:
					result = ParentLoginParser_v2(in);
					break;
				case NOTICE_EVENT_PARSER:
					result = NoticeEventParser(in);
					break;
				case ALARM_PARSER:
					result = AlarmParser(in);
					break;
				case CAMPUS_ATTEND_PARSER:
					result = CampusAttendParser(in);
					break;
				}
			}
		} finally {
			if (in != null) {
				in.close();
			}
		}
		return result;
	}

	/**
	 * Pull-parses a reply that carries only status: the server element's attributes plus the
	 * errorcode and errordesc texts. The String[] it returns has the same four slots as every
	 * other parser, with slot 3 left null. It is the only parser declared public.
	 */
	public static String[] BasicParser(InputStream in) throws Exception {

		// ERROR_DATA_RECEIVED replaces the network text as the default here: a reply did arrive,
		// so if it lacks errordesc the caller is told the data was bad rather than the connection.
		String[] result = new String[] { IS_FAILED, "0", ERROR_DATA_RECEIVED, null };
		String tag = null;
		XmlPullParser parser = XmlPullParserFactory.newInstance()
				.newPullParser();
		parser.setInput(in, ENCODING_TYPE);
		int eventType = parser.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				tag = parser.getName();
				// The server attributes are read by position, 0 as the success flag, 1 as the
				// version and 3 as the to-date, with position 2 never read; a server element with
				// fewer than four attributes makes getAttributeValue throw
				// IndexOutOfBoundsException, which leaves the parser.
				if ("server".equals(tag)) {
					result[0] = parser.getAttributeValue(0);
					YBMUtils.setVersion(parser.getAttributeValue(1));
					YBMUtils.setToDate(parser.getAttributeValue(3));
				}
				break;
			// tag holds the name of the most recent start or end tag, so a TEXT event is matched
			// to the element it sits in; for <errorcode>E01</errorcode> slot 1 becomes "E01".
			case XmlPullParser.TEXT:
				if ("errorcode".equals(tag)) {
					result[1] = parser.getText();
				} else if ("errordesc".equals(tag)) {
					result[2] = parser.getText();
				}
				break;
			case XmlPullParser.END_TAG:
				// Setting tag to the closed element's name and then skipping the next event keeps
				// the whitespace after an end tag from being taken as that element's text; without
				// it the newline after </errordesc> would overwrite slot 2.
				tag = parser.getName();
				// also skips the event that follows the end tag
				parser.next();
				break;

			}
			eventType = parser.next();
		}
		return result;

	}

	/**
	 * Builds a DOM from the whole reply and reads it with XPath. On success flag 1 it records
	 * version and to-date, fills the singleton's parentId, id and name lists, at most one banner
	 * and four push settings; otherwise it copies errorcode and errordesc into slots 1 and 2.
	 * Every exception is swallowed, so the result keeps whatever slots were set before the
	 * failure.
	 */
	private static String[] ParentLoginParser(InputStream in) throws Exception {
		String[] result = new String[] { IS_FAILED, "0", ERROR_DATA_RECEIVED, null };
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new InputSource(in));
			XPathFactory xpathFactory = XPathFactory.newInstance();
			XPath xpath = xpathFactory.newXPath();

			Node serverNode = (Node) xpath.evaluate("//server", doc,
					XPathConstants.NODE);

			// isok is looked up by name here rather than by position as in the pull parsers; with
			// no server element serverNode is null, and the NullPointerException lands in the
			// outer catch with the result still at its defaults.
			Node isok = serverNode.getAttributes().getNamedItem("isok");
			String isokString = isok.getTextContent();

			InfoSingleton info = InfoSingleton.getInstance();
			// Banners are cleared before the success check, so even a failed login leaves the
			// banner list empty.
			info.clearBannerInfo();

			result[0] = isokString;

			// Only the number 1 means success; any other number takes the error branch, and a
			// non-numeric flag throws into the outer catch after slot 0 already holds it.
			if (Integer.parseInt(isokString) == 1) {

				Node versionNode = serverNode.getAttributes().getNamedItem(
						"androidVer");
				String versionString = versionNode.getTextContent().toString();
				String toDate = serverNode.getAttributes()
						.getNamedItem("todate").getTextContent().toString();
				YBMUtils.setVersion(versionString);
				YBMUtils.setToDate(toDate);

				Node childrenNode = (Node) xpath.evaluate("//children", doc,
						XPathConstants.NODE);
				Node parentIdNode = childrenNode.getAttributes().getNamedItem(
						"parentID");
				info.parentId = parentIdNode.getTextContent().toString();

				NodeList childList = (NodeList) xpath.evaluate(
						"//children/child", doc, XPathConstants.NODESET);
				// The id and name node lists are evaluated again on each pass and indexed by i, so
				// the i-th child is paired with the i-th id and name in document order; when a
				// list is shorter than the child list, item(i) returns null and the
				// NullPointerException ends parsing.
				for (int i = 0; i < childList.getLength(); i++) {

					NodeList idList = (NodeList) xpath.evaluate("//child/id",
							doc, XPathConstants.NODESET);
					NodeList nameList = (NodeList) xpath.evaluate(
							"//child/name", doc, XPathConstants.NODESET);

					String idString = idList.item(i).getTextContent()
							.toString();
					String nameString = nameList.item(i).getTextContent()
							.toString();

					info.id.add(idString);
					info.name.add(nameString);
				}

				// childCount is the size of info.id after appending, so it also counts any entries
				// the list already held.
				info.childCount = info.id.size();

				// The banner is optional: if //imageURL or //touchLink is absent, item(0) is null,
				// the exception is swallowed here, no banner is added, and the login carries on;
				// only the first of each element is used.
				try {
					Banner banner = new Banner();
					NodeList imageUrlList = (NodeList) xpath.evaluate(
							"//imageURL", doc, XPathConstants.NODESET);
					NodeList linkList = (NodeList) xpath.evaluate("//touchLink",
							doc, XPathConstants.NODESET);

					String imageUrlString = imageUrlList.item(0)
							.getTextContent().toString();
					String linkString = linkList.item(0).getTextContent()
							.toString();

					banner.imageUrl = imageUrlString;
					banner.link = linkString;
					info.bannerArray.add(banner);
				} catch (Exception e) {

				}

				NodeList push_student_inoutList = (NodeList) xpath.evaluate(
						"//push/student_inout", doc, XPathConstants.NODESET);
				NodeList push_parent_notifyList = (NodeList) xpath.evaluate(
						"//push/parent_notify", doc, XPathConstants.NODESET);
				NodeList push_eventList = (NodeList) xpath.evaluate(
						"//push/event", doc, XPathConstants.NODESET);
				NodeList push_noticeList = (NodeList) xpath.evaluate(
						"//push/notice", doc, XPathConstants.NODESET);

				// Unlike the banner, all four push settings are required; a missing one throws
				// into the outer catch after the children and banner have already been stored.
				info.push_student_inout = push_student_inoutList.item(0)
						.getTextContent().toString();
				info.push_parent_notify = push_parent_notifyList.item(0)
						.getTextContent().toString();
				info.push_event = push_eventList.item(0).getTextContent()
						.toString();
				info.push_notice = push_noticeList.item(0).getTextContent()
						.toString();

			} else {
				// The error branch reads the first errorcode and errordesc anywhere in the
				// document; if either is missing, slots 1 and 2 keep their defaults.
				NodeList errorcodeList = (NodeList) xpath.evaluate(
						"//errorcode", doc, XPathConstants.NODESET);
				NodeList errordescList = (NodeList) xpath.evaluate(
						"//errordesc", doc, XPathConstants.NODESET);

				String errorcodeString = errorcodeList.item(0).getTextContent()
						.toString();
				String errordescString = errordescList.item(0).getTextContent()
						.toString();

				result[1] = errorcodeString;
				result[2] = errordescString;
			}

		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Follows the same DOM and XPath steps as ParentLoginParser, but each child also carries
	 * photo, campus, term, attendance times, lesson, chasi, notice and curriculum values into
	 * parallel lists in InfoSingleton. A fifth push setting, report, is read as well, and the
	 * event setting becomes optional. At the end the first child's values are copied into the
	 * singleton's single-value fields as the current selection.
	 */
	@SuppressWarnings("unchecked")
	private static String[] ParentLoginParser_v2(InputStream in)
			throws Exception {
		String[] result = new String[] { IS_FAILED, "0", ERROR_DATA_RECEIVED, null };
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new InputSource(in));
			XPathFactory xpathFactory = XPathFactory.newInstance();
			XPath xpath = xpathFactory.newXPath();

			Node serverNode = (Node) xpath.evaluate("//server", doc,
					XPathConstants.NODE);

			Node isok = serverNode.getAttributes().getNamedItem("isok");
			String isokString = isok.getTextContent();

			InfoSingleton info = InfoSingleton.getInstance();
			info.clearBannerInfo();

			result[0] = isokString;

			if (Integer.parseInt(isokString) == 1) {

				Node versionNode = serverNode.getAttributes().getNamedItem(
						"androidVer");
				String versionString = versionNode.getTextContent().toString();
				String toDate = serverNode.getAttributes()
						.getNamedItem("todate").getTextContent().toString();
				YBMUtils.setVersion(versionString);
				YBMUtils.setToDate(toDate);

				Node childrenNode = (Node) xpath.evaluate("//children", doc,
						XPathConstants.NODE);
				Node parentIdNode = childrenNode.getAttributes().getNamedItem(
						"parentID");
				info.parentId = parentIdNode.getTextContent().toString();

				NodeList childList = (NodeList) xpath.evaluate(
						"//children/child", doc, XPathConstants.NODESET);
				// Each pass adds exactly one entry to each of the sixteen per-child lists, id and
				// name included, so index i means the same child in all of them; if one element is
				// missing for a child, the exception stops the pass mid-child and the lists end up
				// with different lengths.
				for (int i = 0; i < childList.getLength(); i++) {

					NodeList idList = (NodeList) xpath.evaluate("//child/id",
							doc, XPathConstants.NODESET);
					NodeList nameList = (NodeList) xpath.evaluate(
							"//child/name", doc, XPathConstants.NODESET);
					NodeList campus_nameList = (NodeList) xpath.evaluate(
							"//child/campus_name", doc, XPathConstants.NODESET);
					NodeList campus_idList = (NodeList) xpath.evaluate(
							"//child/campus_id", doc, XPathConstants.NODESET);
					NodeList term_sList = (NodeList) xpath.evaluate(
							"//child/term_s", doc, XPathConstants.NODESET);
					NodeList term_eList = (NodeList) xpath.evaluate(
							"//child/term_e", doc, XPathConstants.NODESET);
					NodeList campus_in_timeList = (NodeList) xpath.evaluate(
							"//child/campus_in_time", doc,
							XPathConstants.NODESET);
					NodeList campus_out_timeList = (NodeList) xpath.evaluate(
							"//child/campus_out_time", doc,
							XPathConstants.NODESET);
					NodeList chasiList = (NodeList) xpath.evaluate(
							"//child/chasi", doc, XPathConstants.NODESET);
					NodeList studyList = (NodeList) xpath.evaluate(
							"//child/today_study", doc, XPathConstants.NODESET);
					NodeList noticeList = (NodeList) xpath.evaluate(
							"//child/notice", doc, XPathConstants.NODESET);
					NodeList noticeIDList = (NodeList) xpath.evaluate(
							"//child/notice_ID", doc, XPathConstants.NODESET);
					NodeList noticeNumList = (NodeList) xpath.evaluate(
							"//child/notice_num", doc, XPathConstants.NODESET);
					NodeList noticeUrlList = (NodeList) xpath.evaluate(
							"//child/notice_url", doc, XPathConstants.NODESET);
					NodeList curriList = (NodeList) xpath.evaluate(
							"//child/curriname", doc, XPathConstants.NODESET);
					// 자녀 사진 url 처리
					NodeList pic_urlList = (NodeList) xpath.evaluate(
							"//child/pic_url", doc, XPathConstants.NODESET);

					info.id.add(idList.item(i).getTextContent().toString());
					info.name.add(nameList.item(i).getTextContent().toString());
					info.arr_pic.add(pic_urlList.item(i).getTextContent()
							.toString());
					info.arr_campus_name.add(campus_nameList.item(i)
							.getTextContent().toString());
					info.arr_campus_id.add(campus_idList.item(i)
							.getTextContent().toString());
					info.arr_term_s.add(term_sList.item(i).getTextContent()
							.toString());
					info.arr_term_e.add(term_eList.item(i).getTextContent()
							.toString());
					info.arr_inTime.add(campus_in_timeList.item(i)
							.getTextContent().toString());
					info.arr_outTime.add(campus_out_timeList.item(i)
							.getTextContent().toString());
					info.arr_todayChasi.add(chasiList.item(i).getTextContent()
							.toString());
					info.arr_todayStudy.add(studyList.item(i).getTextContent()
							.toString());
					info.arr_notice.add(noticeList.item(i).getTextContent()
							.toString());
					info.arr_notice_id.add(noticeIDList.item(i)
							.getTextContent().toString());
					info.arr_notice_num.add(noticeNumList.item(i)
							.getTextContent().toString());
					info.arr_notice_url.add(noticeUrlList.item(i)
							.getTextContent().toString());
					info.arr_curriname.add(curriList.item(i).getTextContent()
							.toString());

				}

				info.childCount = info.id.size();

				try {
					Banner banner = new Banner();
					NodeList imageUrlList = (NodeList) xpath.evaluate(
							"//imageURL", doc, XPathConstants.NODESET);
					NodeList linkList = (NodeList) xpath.evaluate("//touchLink",
							doc, XPathConstants.NODESET);

					String imageUrlString = imageUrlList.item(0)
							.getTextContent().toString();
					String linkString = linkList.item(0).getTextContent()
							.toString();

					banner.imageUrl = imageUrlString;
					banner.link = linkString;
					info.bannerArray.add(banner);
				} catch (Exception e) {

				}

				NodeList push_student_inoutList = (NodeList) xpath.evaluate(
						"//push/student_inout", doc, XPathConstants.NODESET);
				NodeList push_parent_notifyList = (NodeList) xpath.evaluate(
						"//push/parent_notify", doc, XPathConstants.NODESET);
				NodeList push_eventList = (NodeList) xpath.evaluate(
						"//push/event", doc, XPathConstants.NODESET);
				NodeList push_noticeList = (NodeList) xpath.evaluate(
						"//push/notice", doc, XPathConstants.NODESET);
				NodeList push_reportList = (NodeList) xpath.evaluate(
						"//push/report", doc, XPathConstants.NODESET);

				info.push_student_inout = push_student_inoutList.item(0)
						.getTextContent().toString();
				info.push_parent_notify = push_parent_notifyList.item(0)
						.getTextContent().toString();
				// push/event is the only optional push setting here; when it is absent,
				// info.push_event keeps whatever value it held before.
				if (push_eventList.item(0) != null)
					info.push_event = push_eventList.item(0).getTextContent()
							.toString();
				info.push_notice = push_noticeList.item(0).getTextContent()
						.toString();
				info.push_report = push_reportList.item(0).getTextContent()
						.toString();

				// The first child becomes the selected one; with no child elements get(0) throws
				// IndexOutOfBoundsException, the outer catch swallows it, slot 0 still holds the
				// success flag, and these fields keep their previous values.
				info.selectedChildID = info.id.get(0).toString();
				info.selectedChildName = info.name.get(0).toString();
				info.campus_name = info.arr_campus_name.get(0).toString();
				info.campus_id = info.arr_campus_id.get(0).toString();
				info.term_s = info.arr_term_s.get(0).toString();
				info.term_e = info.arr_term_e.get(0).toString();
				info.inTime = info.arr_inTime.get(0).toString();
				info.outTime = info.arr_outTime.get(0).toString();
				info.todayChasi = info.arr_todayChasi.get(0).toString();
				info.todayStudy = info.arr_todayStudy.get(0).toString();
				info.notice = info.arr_notice.get(0).toString();
				info.notice_id = info.arr_notice_id.get(0).toString();
				info.notice_num = info.arr_notice_num.get(0).toString();
				info.notice_url = info.arr_notice_url.get(0).toString();
				info.curriname = info.arr_curriname.get(0).toString();
				info.child_pic = info.arr_pic.get(0).toString();

			} else {
				// The failure path reads only the first errorcode and errordesc and leaves the
				// singleton's child data as it was, apart from the banners cleared earlier.
				NodeList errorcodeList = (NodeList) xpath.evaluate(
						"//errorcode", doc, XPathConstants.NODESET);
				NodeList errordescList = (NodeList) xpath.evaluate(
						"//errordesc", doc, XPathConstants.NODESET);

				String errorcodeString = errorcodeList.item(0).getTextContent()
						.toString();
				String errordescString = errordescList.item(0).getTextContent()
						.toString();

				result[1] = errorcodeString;
				result[2] = errordescString;
			}

		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Rebuilds shared state for a manager session. The singleton is removed and fetched again, its
	 * manager login and banner data are cleared, and a single pull-parse pass then fills campus
	 * and admin fields, a child list, two alarm lists, banners, and the notice and push fields.
	 * The returned array carries only slots 0 to 2.
	 */
	private static String[] ManagerLoginParser(InputStream in) throws Exception {
		String[] result = new String[] { IS_FAILED, "0", ERROR_DATA_RECEIVED, null };
		String tag = null;
		XmlPullParser parser = XmlPullParserFactory.newInstance()
				.newPullParser();
		parser.setInput(in, ENCODING_TYPE);

		InfoSingleton.removeInstance();

		InfoSingleton info = InfoSingleton.getInstance();
		info.clearManagerLoginInfo();
		info.clearBannerInfo();

		int eventType = parser.getEventType();

		String listTitle = null;
		Child child = null;
		Alarm alarm = null;
		Banner banner = null;

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				tag = parser.getName();
				if ("server".equals(tag)) {
					result[0] = parser.getAttributeValue(0);
					YBMUtils.setVersion(parser.getAttributeValue(1));
					YBMUtils.setToDate(parser.getAttributeValue(3));
				} else if ("child".equals(tag)) {
					// Child, Alarm and Banner objects are created at their start tag and stored at
					// their matching end tag, so any text in between fills the object currently
					// open.
					child = new Child();
				} else if ("notify1_list".equals(tag)) {
					listTitle = tag;
				} else if ("notify2_list".equals(tag)) {
					listTitle = tag;
				} else if ("notify".equals(tag)) {
					alarm = new Alarm();
					// The first attribute of notify is taken as the alarm's date.
					alarm.date = parser.getAttributeValue(0);
				} else if ("banner".equals(tag)) {
					banner = new Banner();
				}
				break;
			case XmlPullParser.TEXT:
				if ("errorcode".equals(tag)) {
					result[1] = parser.getText();
				} else if ("errordesc".equals(tag)) {
					result[2] = parser.getText();
				} else if ("campus_name".equals(tag)) {
					info.campus_name = parser.getText();
				} else if ("campus_id".equals(tag)) {
					info.campus_id = parser.getText();
				} else if ("admin_kind".equals(tag)) {
					info.admin_kind = parser.getText();
				} else if ("admin_name".equals(tag)) {
					info.admin_name = parser.getText();
				} else if ("id".equals(tag)) {
					child.id = parser.getText();
				} else if ("name".equals(tag)) {
					child.name = parser.getText();
				} else if ("child_state".equals(tag)) {
					child.child_state = parser.getText();
				} else if ("parent_id".equals(tag)) {
					child.parent_id = parser.getText();
				} else if ("phone".equals(tag)) {
					child.phone = parser.getText();
				} else if ("IsUseApp".equals(tag)) {
					child.isUseApp = parser.getText();
				} else if ("os_type".equals(tag)) {
					child.os_type = parser.getText();
				} else if ("push_token".equals(tag)) {
					child.push_token = parser.getText();
				} else if ("option_allim".equals(tag)) {
					child.option_allim = parser.getText();
				} else if ("list_title".equals(tag)) {
					alarm.title = parser.getText();
				} else if ("contents".equals(tag)) {
					alarm.contents = parser.getText();
				} else if ("notice_idx".equals(tag)) {
					// notice_title text goes to info.notice, while a plain notice element is
					// treated below as a push setting and goes to info.push_notice.
					info.notice_id = parser.getText();
				} else if ("notice_title".equals(tag)) {
					info.notice = parser.getText();
				} else if ("notice_num".equals(tag)) {
					info.notice_num = parser.getText();
				} else if ("notice_url".equals(tag)) {
					info.notice_url = parser.getText();
				} else if ("parent_notify".equals(tag)) {
					info.push_parent_notify = parser.getText();
				} else if ("event".equals(tag)) {
					info.push_event = parser.getText();
				} else if ("notice".equals(tag)) {
					info.push_notice = parser.getText();
				} else if ("imageURL".equals(tag)) {
					banner.imageUrl = parser.getText();
				} else if ("touchLink".equals(tag)) {
					banner.link = parser.getText();
				}
				break;
			case XmlPullParser.END_TAG:
				tag = parser.getName();
				if ("child".equals(tag)) {
					// A child is added only at its end tag, so a reply cut off inside a child
					// element never stores that partly filled child.
					info.childArray.add(child);
				} else if ("notify".equals(tag)) {
					if ("notify1_list".equals(listTitle)) {
						info.alarm1Array.add(alarm);
					} else if ("notify2_list".equals(listTitle)) {
						info.alarm2Array.add(alarm);
					}
				} else if ("banner".equals(tag)) {
					info.bannerArray.add(banner);
				}
				// also skips the event that follows the end tag
				parser.next();
				break;
			}
			eventType = parser.next();
		}
		info.childCount = info.id.size();
		return result;
	}

	/**
	 * Turns each child element into a Child and returns them as a List in slot 3, writing nothing
	 * to InfoSingleton. The list is set even when the success flag is not 1, so callers get an
	 * empty list rather than null.
	 */
	private static Object[] ManagerPushParser(InputStream in) throws Exception {
		Object[] result = new Object[] { IS_FAILED, "0", ERROR_DATA_RECEIVED, null };
		String tag = null;
		XmlPullParser parser = XmlPullParserFactory.newInstance()
				.newPullParser();
		parser.setInput(in, ENCODING_TYPE);
		List<Child> array = new ArrayList<Child>();
		int eventType = parser.getEventType();
		Child child = null;

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				tag = parser.getName();
				if ("server".equals(tag)) {
					result[0] = parser.getAttributeValue(0);
					YBMUtils.setVersion(parser.getAttributeValue(1));
					YBMUtils.setToDate(parser.getAttributeValue(3));
				} else if ("child".equals(tag)) {
					child = new Child();
				}
				break;
			case XmlPullParser.TEXT:
				if ("errorcode".equals(tag)) {
					result[1] = parser.getText();
				} else if ("errordesc".equals(tag)) {
					result[2] = parser.getText();
				} else if ("ID".equals(tag)) {
					child.id = parser.getText();
				} else if ("name".equals(tag)) {
					child.name = parser.getText();
				} else if ("child_state".equals(tag)) {
					child.child_state = parser.getText();
				} else if ("parent_id".equals(tag)) {
					child.parent_id = parser.getText();
				} else if ("phone".equals(tag)) {
					child.phone = parser.getText();
				} else if ("IsUseApp".equals(tag)) {
					child.isUseApp = parser.getText();
				} else if ("os_type".equals(tag)) {
					child.os_type = parser.getText();
				} else if ("push_token".equals(tag)) {
					child.push_token = parser.getText();
				} else if ("option_allim".equals(tag)) {
					child.option_allim = parser.getText();
				}
				break;
			case XmlPullParser.END_TAG:
				tag = parser.getName();
				if ("child".equals(tag)) {
					array.add(child);
				}
				// also skips the event that follows the end tag
				parser.next();
				break;
			}
			eventType = parser.next();
		}
		result[3] = array;
		return result;
	}

	/**
	 * Refreshes the selected child's daily data in InfoSingleton from the main-screen reply:
	 * campus name, term, attendance times, lesson, chasi, notice, curriculum and photo. Attendance
	 * times, lesson and chasi are also written into the per-child lists built at login, at index
	 * info_CurrentPosition. Only slots 0 to 2 of the result are set.
	 */
	private static Object[] ParentMainParser_v2(InputStream in)
			throws Exception {

		Object[] result = new Object[] { IS_FAILED, "0", ERROR_DATA_RECEIVED, null };
		String tag = null;
		XmlPullParser parser = XmlPullParserFactory.newInstance()
				.newPullParser();
		parser.setInput(in, ENCODING_TYPE);

		InfoSingleton info = InfoSingleton.getInstance();
		// These three are reset to empty strings so that a reply lacking those elements shows
		// blanks rather than values left over from an earlier call.
		info.inTime = "";
		info.outTime = "";
		info.todayChasi = "";

		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				tag = parser.getName();
				if ("server".equals(tag)) {
					result[0] = parser.getAttributeValue(0);
					YBMUtils.setVersion(parser.getAttributeValue(1));
					YBMUtils.setToDate(parser.getAttributeValue(3));
				}
				break;
			case XmlPullParser.TEXT:
				if ("errorcode".equals(tag)) {
					result[1] = parser.getText();
				} else if ("errordesc".equals(tag)) {
					result[2] = parser.getText();
				} else if ("campus_id".equals(tag)) {

				}else if ("campus_name".equals(tag)) {
					info.campus_name = parser.getText();
				} else if ("term_s".equals(tag)) {
					info.term_s = parser.getText();
				} else if ("term_e".equals(tag)) {
					info.term_e = parser.getText();
				} else if ("campus_in_time".equals(tag)) {
					info.inTime = parser.getText();
					// set replaces an existing entry, so info_CurrentPosition must be less than
					// the list's size; otherwise IndexOutOfBoundsException propagates out of the
					// parser and out of post.
					info.arr_inTime.set(info.info_CurrentPosition, parser.getText());
				} else if ("campus_out_time".equals(tag)) {
					info.outTime = parser.getText();
					info.arr_outTime.set(info.info_CurrentPosition, parser.getText());
				} else if ("today_study".equals(tag)) {
					info.todayStudy = parser.getText();
					info.arr_todayStudy.set(info.info_CurrentPosition, parser.getText());

					// Blank or whitespace-only lesson text is replaced with a fixed message, while
					// the copy already put in arr_todayStudy keeps the raw text; an empty element
					// produces no TEXT event at all, so todayStudy then keeps its previous value.
					if (info.todayStudy != null
							&& !"".equals(info.todayStudy.trim())) {

					} else {
						info.todayStudy = "오늘의 학습 내용이 없습니다.";
					}
				}
				
				else if ("chasi".equals(tag)) {
					info.todayChasi = parser.getText();
					info.arr_todayChasi.set(info.info_CurrentPosition, parser.getText());
					
					} else if ("notice".equals(tag)) {
					info.notice = parser.getText();
				} else if ("notice_ID".equals(tag)) {
					info.notice_id = parser.getText();
				} else if ("notice_num".equals(tag)) {
					info.notice_num = parser.getText();
				} else if ("notice_url".equals(tag)) {
					info.notice_url = parser.getText();
				} else if ("curriname".equals(tag)) {
					info.curriname = parser.getText();
				} else if ("pic_url".equals(tag)) {
					// The photo URL updates only child_pic, not the per-child arr_pic list.
					info.child_pic = parser.getText();
				}
				break;
			case XmlPullParser.END_TAG:
				tag = parser.getName();
				// also skips the event that follows the end tag
				parser.next();
				break;
			}
			eventType = parser.next();
		}

		return result;
	}
	
	/**
	 * Walks the same main-screen reply as ParentMainParser_v2 but updates only the single-value
	 * fields, never the per-child lists, and does not read pic_url.
	 */
	private static Object[] ParentMainParserv2(InputStream in) throws Exception {

		Object[] result = new Object[] { IS_FAILED, "0", ERROR_DATA_RECEIVED, null };
		String tag = null;
		XmlPullParser parser = XmlPullParserFactory.newInstance()
				.newPullParser();
		parser.setInput(in, ENCODING_TYPE);

		InfoSingleton info = InfoSingleton.getInstance();
		info.inTime = "";
		info.outTime = "";
		info.todayChasi = "";

		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				tag = parser.getName();
				if ("server".equals(tag)) {
					result[0] = parser.getAttributeValue(0);
					YBMUtils.setVersion(parser.getAttributeValue(1));
					YBMUtils.setToDate(parser.getAttributeValue(3));
				}
				break;
			case XmlPullParser.TEXT:
				if ("errorcode".equals(tag)) {
					result[1] = parser.getText();
				} else if ("errordesc".equals(tag)) {
					result[2] = parser.getText();
				} else if ("campus_id".equals(tag)) {
				} else if ("campus_name".equals(tag)) {
					info.campus_name = parser.getText();
				} else if ("term_s".equals(tag)) {
					info.term_s = parser.getText();
				} else if ("term_e".equals(tag)) {
					info.term_e = parser.getText();
				} else if ("campus_in_time".equals(tag)) {
					info.inTime = parser.getText();
				} else if ("campus_out_time".equals(tag)) {
					info.outTime = parser.getText();
				} else if ("today_study".equals(tag)) {
					info.todayStudy = parser.getText();

					if (info.todayStudy != null
							&& !"".equals(info.todayStudy.trim())) {

					} else {
						info.todayStudy = "오늘의 학습 내용이 없습니다.";
					}
				} else if ("chasi".equals(tag)) {
					info.todayChasi = parser.getText();
				} else if ("notice".equals(tag)) {
					info.notice = parser.getText();
				} else if ("notice_ID".equals(tag)) {
					info.notice_id = parser.getText();
				} else if ("notice_num".equals(tag)) {
					info.notice_num = parser.getText();
				} else if ("notice_url".equals(tag)) {
					info.notice_url = parser.getText();
				} else if ("curriname".equals(tag)) {
					info.curriname = parser.getText();
				}
				break;
			case XmlPullParser.END_TAG:
				tag = parser.getName();
				// also skips the event that follows the end tag
				parser.next();
				break;
			}
			eventType = parser.next();
		}

		return result;
	}

	/**
	 * Groups notify elements by the list that encloses them and returns a SparseArray in slot 3,
	 * keyed 1, 2 or 3 for notify1_list, notify2_list and notify3_list. Each AppAlarm carries its
	 * list's new-item count and its alarms in document order. A list missing from the reply has no
	 * key, so SparseArray.get on that key returns null.
	 */
	private static Object[] AlarmParser(InputStream in) throws Exception {

		Object[] result = new Object[] { IS_FAILED, "0", ERROR_DATA_RECEIVED, null };

		String tag = null;
		XmlPullParser parser = XmlPullParserFactory.newInstance()
				.newPullParser();
		parser.setInput(in, ENCODING_TYPE);

		int eventType = parser.getEventType();
		SparseArray<AppAlarm> alarmList = new SparseArray<AppAlarm>();
		AppAlarm appAlarm = null;
		Alarm alarm = null;

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				tag = parser.getName();
				if ("server".equals(tag)) {
					result[0] = parser.getAttributeValue(0);
					YBMUtils.setVersion(parser.getAttributeValue(1));
					YBMUtils.setToDate(parser.getAttributeValue(3));
				} else if ("notify1_list".equals(tag)) {
					// Each list start replaces appAlarm with a fresh object, so alarms never carry
					// over between lists; the three branches differ only in the key used when the
					// list closes.
					appAlarm = new AppAlarm();
					appAlarm.array = new ArrayList<Alarm>();
					// The list's first attribute is the new-item count; "3" gives 3, and any value
					// parseInt rejects, such as "abc", gives 0.
					String cntString = parser.getAttributeValue(0);

					try {
						appAlarm.new_cnt = Integer.parseInt(cntString);
					} catch (Exception e) {
						appAlarm.new_cnt = 0;
					}
				} else if ("notify2_list".equals(tag)) {
					appAlarm = new AppAlarm();
					appAlarm.array = new ArrayList<Alarm>();
					String cntString = parser.getAttributeValue(0);

					try {
						appAlarm.new_cnt = Integer.parseInt(cntString);
					} catch (Exception e) {
						appAlarm.new_cnt = 0;
					}
				} else if ("notify3_list".equals(tag)) {
					appAlarm = new AppAlarm();
					appAlarm.array = new ArrayList<Alarm>();
					String cntString = parser.getAttributeValue(0);

					try {
						appAlarm.new_cnt = Integer.parseInt(cntString);
					} catch (Exception e) {
						appAlarm.new_cnt = 0;
					}
				} else if ("notify".equals(tag)) {
					alarm = new Alarm();
					// The first attribute of notify is taken as the alarm date.
					alarm.date = parser.getAttributeValue(0);
				}
				break;
			case XmlPullParser.TEXT:
				if ("errorcode".equals(tag)) {
					result[1] = parser.getText();
				} else if ("errordesc".equals(tag)) {
					result[2] = parser.getText();
				} else if ("list_ID".equals(tag)) {
					alarm.id = parser.getText();
				} else if ("list_title".equals(tag)) {
					alarm.title = parser.getText();
				} else if ("contents".equals(tag)) {
					alarm.contents = parser.getText();
				} else if ("receiver".equals(tag)) {
					alarm.receiver = parser.getText();
				} else if ("read_chk".equals(tag)) {
					alarm.read_chk = parser.getText();
				}
				break;
			case XmlPullParser.END_TAG:
				tag = parser.getName();
				if ("notify".equals(tag)) {
					// An alarm is added to whichever list was opened most recently, which is the
					// enclosing one when the lists are not nested.
					appAlarm.array.add(alarm);
				} else if ("notify1_list".equals(tag)) {
					// Lists are stored under fixed keys at their end tag, so a second list element
					// with the same name replaces the first.
					alarmList.put(1, appAlarm);
				} else if ("notify2_list".equals(tag)) {
					alarmList.put(2, appAlarm);
				} else if ("notify3_list".equals(tag)) {
					alarmList.put(3, appAlarm);
				}
				// also skips the event that follows the end tag
				parser.next();
				break;
			}
			eventType = parser.next();
		}

		result[3] = alarmList;
		return result;
	}

	/**
	 * Collects each item element into a NoticeEvent, taking the date from the item's first
	 * attribute, and returns the ArrayList in slot 3; the list is empty, not null, when the reply
	 * has no items.
	 */
	private static Object[] NoticeEventParser(InputStream in) throws Exception {

		Object[] result = new Object[] { IS_FAILED, "0", ERROR_DATA_RECEIVED, null };

		String tag = null;
		XmlPullParser parser = XmlPullParserFactory.newInstance()
				.newPullParser();
		parser.setInput(in, ENCODING_TYPE);
		ArrayList<NoticeEvent> noticeArray = new ArrayList<NoticeEvent>();
		int eventType = parser.getEventType();
		NoticeEvent noticeEvent = null;

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				tag = parser.getName();
				if ("server".equals(tag)) {
					result[0] = parser.getAttributeValue(0);
					YBMUtils.setVersion(parser.getAttributeValue(1));
					YBMUtils.setToDate(parser.getAttributeValue(3));
				} else if ("item".equals(tag)) {
					noticeEvent = new NoticeEvent();
					noticeEvent.date = parser.getAttributeValue(0);
				}
				break;
			case XmlPullParser.TEXT:
				if ("errorcode".equals(tag)) {
					result[1] = parser.getText();
				} else if ("errordesc".equals(tag)) {
					result[2] = parser.getText();
				} else if ("kind".equals(tag)) {
					noticeEvent.kind = parser.getText();
				} else if ("list_ID".equals(tag)) {
					noticeEvent.list_id = parser.getText();
				} else if ("list_num".equals(tag)) {
					noticeEvent.list_num = parser.getText();
				} else if ("list_title".equals(tag)) {
					noticeEvent.list_title = parser.getText();
				} else if ("url".equals(tag)) {
					noticeEvent.url = parser.getText();
				} else if ("reply_count".equals(tag)) {
					noticeEvent.reply_count = parser.getText();
				} else if ("read_chk".equals(tag)) {
					noticeEvent.read_chk = parser.getText();
				}
				break;
			case XmlPullParser.END_TAG:
				tag = parser.getName();
				if ("item".equals(tag)) {
					// An item is stored only when its end tag is reached, so all of its child
					// texts are in place before it joins the list.
					noticeArray.add(noticeEvent);
				}
				// also skips the event that follows the end tag
				parser.next();
				break;
			}
			eventType = parser.next();
		}
		result[3] = noticeArray;
		return result;
	}

	/**
	 * Turns each child element into a Child holding attendance data, including the finger id and
	 * the in and out times, and returns the List in slot 3, empty when there are none. Ids are
	 * matched on "ID" in upper case.
	 */
	private static Object[] CampusAttendParser(InputStream in) throws Exception {
		Object[] result = new Object[] { IS_FAILED, "0", ERROR_DATA_RECEIVED, null };
		String tag = null;

		XmlPullParser parser = XmlPullParserFactory.newInstance()
				.newPullParser();
		parser.setInput(in, ENCODING_TYPE);

		List<Child> array = new ArrayList<Child>();
		int eventType = parser.getEventType();

		Child child = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				tag = parser.getName();
				if ("server".equals(tag)) {
					result[0] = parser.getAttributeValue(0);
					YBMUtils.setVersion(parser.getAttributeValue(1));
					YBMUtils.setToDate(parser.getAttributeValue(3));
				} else if ("child".equals(tag)) {
					child = new Child();
				}
				break;
			case XmlPullParser.TEXT:
				if ("errorcode".equals(tag)) {
					result[1] = parser.getText();
				} else if ("errordesc".equals(tag)) {
					result[2] = parser.getText();
				} else if ("ID".equals(tag)) {
					child.id = parser.getText();
				} else if ("finger_ID".equals(tag)) {
					child.finger_id = parser.getText();
				} else if ("campus_in_time".equals(tag)) {
					child.campus_in_time = parser.getText();
				} else if ("campus_out_time".equals(tag)) {
					child.campus_out_time = parser.getText();
				} else if ("name".equals(tag)) {
					child.name = parser.getText();
				} else if ("IsUseApp".equals(tag)) {
					child.isUseApp = parser.getText();
				} else if ("child_state".equals(tag)) {
					child.child_state = parser.getText();
				}
				break;
			case XmlPullParser.END_TAG:
				tag = parser.getName();
				if ("child".equals(tag)) {
					array.add(child);
				}
				// also skips the event that follows the end tag
				parser.next();
				break;
			}
			eventType = parser.next();
		}
		result[3] = array;
		return result;
	}

	/**
	 * Turns each student element into a NoPayChild carrying name, id, payday, price and the mobile
	 * flag and number, returned as a List in slot 3.
	 */
	private static Object[] ManagerNoPayParser(InputStream in) throws Exception {
		Object[] result = new Object[] { IS_FAILED, "0", ERROR_DATA_RECEIVED, null };

		String tag = null;
		XmlPullParser parser = XmlPullParserFactory.newInstance()
				.newPullParser();
		parser.setInput(in, ENCODING_TYPE);

		List<NoPayChild> array = new ArrayList<NoPayChild>();
		int eventType = parser.getEventType();

		NoPayChild child = null;

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				tag = parser.getName();
				if ("server".equals(tag)) {
					result[0] = parser.getAttributeValue(0);
					YBMUtils.setVersion(parser.getAttributeValue(1));
					YBMUtils.setToDate(parser.getAttributeValue(3));
				} else if ("student".equals(tag)) {
					child = new NoPayChild();
				}
				break;
			case XmlPullParser.TEXT:
				if ("errorcode".equals(tag)) {
					result[1] = parser.getText();
				} else if ("errordesc".equals(tag)) {
					result[2] = parser.getText();
				} else if ("name".equals(tag)) {
					child.name = parser.getText();
				} else if ("id".equals(tag)) {
					child.id = parser.getText();
				} else if ("payday".equals(tag)) {
					child.payday = parser.getText();
				} else if ("price".equals(tag)) {
					child.price = parser.getText();
				} else if ("mobile_yn".equals(tag)) {
					child.mobile_yn = parser.getText();
				} else if ("mobile_no".equals(tag)) {
					child.mobile_no = parser.getText();
				}
				break;
			case XmlPullParser.END_TAG:
				tag = parser.getName();
				if ("student".equals(tag)) {
					array.add(child);
				}
				// also skips the event that follows the end tag
				parser.next();
				break;
			}
			eventType = parser.next();
		}
		result[3] = array;
		return result;
	}

	/**
	 * Reads napbu_detail elements into NoPayChild objects that carry only pay_notice, cur_cost and
	 * pay_cost, returned as a List in slot 3; the same type is reused by the other payment parsers
	 * with other fields set.
	 */
	private static Object[] ParentPayDetailParser(InputStream in)
			throws Exception {
		Object[] result = new Object[] { IS_FAILED, "0", ERROR_DATA_RECEIVED, null };

		String tag = null;
		XmlPullParser parser = XmlPullParserFactory.newInstance()
				.newPullParser();
		parser.setInput(in, ENCODING_TYPE);

		List<NoPayChild> array = new ArrayList<NoPayChild>();
		int eventType = parser.getEventType();

		NoPayChild child = null;

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				tag = parser.getName();
				if ("server".equals(tag)) {
					result[0] = parser.getAttributeValue(0);
					YBMUtils.setVersion(parser.getAttributeValue(1));
					YBMUtils.setToDate(parser.getAttributeValue(3));
				} else if ("napbu_detail".equals(tag)) {
					child = new NoPayChild();
				}
				break;
			case XmlPullParser.TEXT:
				if ("errorcode".equals(tag)) {
					result[1] = parser.getText();
				} else if ("errordesc".equals(tag)) {
					result[2] = parser.getText();
				} else if ("pay_notice".equals(tag)) {
					child.pay_notice = parser.getText();
				} else if ("cur_cost".equals(tag)) {
					child.cur_cost = parser.getText();
				} else if ("pay_cost".equals(tag)) {
					child.pay_cost = parser.getText();
				}
				break;
			case XmlPullParser.END_TAG:
				tag = parser.getName();
				if ("napbu_detail".equals(tag)) {
					array.add(child);
				}
				// also skips the event that follows the end tag
				parser.next();
				break;
			}
			eventType = parser.next();
		}
		result[3] = array;
		return result;
	}

	/**
	 * Reads minap_vbank elements into NoPayChild objects holding the price, the bank, the v_num
	 * and v_name values, and the end date and time, returned as a List in slot 3.
	 */
	private static Object[] ParentPayVbankDetailParser(InputStream in)
			throws Exception {
		Object[] result = new Object[] { IS_FAILED, "0", ERROR_DATA_RECEIVED, null };

		String tag = null;
		XmlPullParser parser = XmlPullParserFactory.newInstance()
				.newPullParser();
		parser.setInput(in, ENCODING_TYPE);

		List<NoPayChild> array = new ArrayList<NoPayChild>();
		int eventType = parser.getEventType();

		NoPayChild child = null;

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				tag = parser.getName();
				if ("server".equals(tag)) {
					result[0] = parser.getAttributeValue(0);
					YBMUtils.setVersion(parser.getAttributeValue(1));
					YBMUtils.setToDate(parser.getAttributeValue(3));
				} else if ("minap_vbank".equals(tag)) {
					child = new NoPayChild();
				}
				break;
			case XmlPullParser.TEXT:
				if ("errorcode".equals(tag)) {
					result[1] = parser.getText();
				} else if ("errordesc".equals(tag)) {
					result[2] = parser.getText();
				} else if ("price".equals(tag)) {
					child.price = parser.getText();
				} else if ("bank".equals(tag)) {
					child.bank = parser.getText();
				} else if ("v_num".equals(tag)) {
					child.v_num = parser.getText();
				} else if ("v_name".equals(tag)) {
					child.v_name = parser.getText();
				} else if ("v_end_date".equals(tag)) {
					child.v_end_date = parser.getText();
				} else if ("v_end_time".equals(tag)) {
					child.v_end_time = parser.getText();
				}
				break;
			case XmlPullParser.END_TAG:
				tag = parser.getName();
				if ("minap_vbank".equals(tag)) {
					array.add(child);
				}
				// also skips the event that follows the end tag
				parser.next();
				break;
			}
			eventType = parser.next();
		}
		result[3] = array;
		return result;
	}

	/**
	 * Reads album elements into Photo objects holding the album id, name, thumbnail path and the
	 * new and post counts, returned as a List in slot 3.
	 */
	private static Object[] AlbumListParser(InputStream in) throws Exception {
		Object[] result = new Object[] { IS_FAILED, "0", ERROR_DATA_RECEIVED, null };

		String tag = null;
		XmlPullParser parser = XmlPullParserFactory.newInstance()
				.newPullParser();
		parser.setInput(in, ENCODING_TYPE);

		List<Photo> array = new ArrayList<Photo>();
		int eventType = parser.getEventType();

		Photo photo = null;

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				tag = parser.getName();
				if ("server".equals(tag)) {
					result[0] = parser.getAttributeValue(0);
					YBMUtils.setVersion(parser.getAttributeValue(1));
					YBMUtils.setToDate(parser.getAttributeValue(3));
				} else if ("album".equals(tag)) {
					photo = new Photo();
				}
				break;
			case XmlPullParser.TEXT:
				if ("errorcode".equals(tag)) {
					result[1] = parser.getText();
				} else if ("errordesc".equals(tag)) {
					result[2] = parser.getText();
				} else if ("album_ID".equals(tag)) {
					photo.album_id = parser.getText();
				} else if ("album_name".equals(tag)) {
					photo.album_name = parser.getText();
				} else if ("thumbnail_path".equals(tag)) {
					photo.thumbnail = parser.getText();
				} else if ("new_count".equals(tag)) {
					photo.new_count = parser.getText();
				} else if ("post_count".equals(tag)) {
					photo.post_count = parser.getText();
				}
				break;
			case XmlPullParser.END_TAG:
				tag = parser.getName();
				if ("album".equals(tag)) {
					array.add(photo);
				}
				// also skips the event that follows the end tag
				parser.next();
				break;
			}
			eventType = parser.next();
		}
		result[3] = array;
		return result;
	}

	/**
	 * Reads post elements into Photo objects holding the post id, registration date, thumbnail
	 * path, reply count and read flag, returned as a List in slot 3; the same Photo type serves
	 * both albums and posts.
	 */
	private static Object[] PhotoListParser(InputStream in) throws Exception {
		Object[] result = new Object[] { IS_FAILED, "0", ERROR_DATA_RECEIVED, null };

		String tag = null;
		XmlPullParser parser = XmlPullParserFactory.newInstance()
				.newPullParser();
		parser.setInput(in, ENCODING_TYPE);

		List<Photo> array = new ArrayList<Photo>();
		int eventType = parser.getEventType();

		Photo photo = null;

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				tag = parser.getName();
				if ("server".equals(tag)) {
					result[0] = parser.getAttributeValue(0);
					YBMUtils.setVersion(parser.getAttributeValue(1));
					YBMUtils.setToDate(parser.getAttributeValue(3));
				} else if ("post".equals(tag)) {
					photo = new Photo();
				}
				break;
			case XmlPullParser.TEXT:
				if ("errorcode".equals(tag)) {
					result[1] = parser.getText();
				} else if ("errordesc".equals(tag)) {
					result[2] = parser.getText();
				} else if ("post_ID".equals(tag)) {
					photo.post_id = parser.getText();
				} else if ("regist_date".equals(tag)) {
					photo.regist_date = parser.getText();
				} else if ("thumbnail_path".equals(tag)) {
					photo.thumbnail = parser.getText();
				} else if ("reply_count".equals(tag)) {
					photo.reply_count = parser.getText();
				} else if ("read_chk".equals(tag)) {
					photo.read_chk = parser.getText();
				}
				break;
			case XmlPullParser.END_TAG:
				tag = parser.getName();
				if ("post".equals(tag)) {
					array.add(photo);
				}
				// also skips the event that follows the end tag
				parser.next();
				break;
			}
			eventType = parser.next();
		}
		result[3] = array;
		return result;
	}

	/**
	 * Reads pay elements into NoPayChild objects with their period, price, payment type, mall id,
	 * vbank_wait flag, p_oid and goods name, returned as a List in slot 3.
	 */
	private static Object[] ParentPayMinapParser(InputStream in)
			throws Exception {
		Object[] result = new Object[] { IS_FAILED, "0", ERROR_DATA_RECEIVED, null };

		String tag = null;
		XmlPullParser parser = XmlPullParserFactory.newInstance()
				.newPullParser();
		parser.setInput(in, ENCODING_TYPE);

		List<NoPayChild> array = new ArrayList<NoPayChild>();
		int eventType = parser.getEventType();

		NoPayChild child = null;

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				tag = parser.getName();
				if ("server".equals(tag)) {
					result[0] = parser.getAttributeValue(0);
					YBMUtils.setVersion(parser.getAttributeValue(1));
					YBMUtils.setToDate(parser.getAttributeValue(3));
				} else if ("pay".equals(tag)) {
					child = new NoPayChild();
					// The no attribute is looked up by name with an empty namespace, so its
					// position does not matter, and the value is null when a pay element lacks it.
					child.no = parser.getAttributeValue("", "no");
				}
				break;
			case XmlPullParser.TEXT:
				if ("errorcode".equals(tag)) {
					result[1] = parser.getText();
				} else if ("errordesc".equals(tag)) {
					result[2] = parser.getText();
				} else if ("frdate".equals(tag)) {
					child.frdate = parser.getText();
				} else if ("todate".equals(tag)) {
					child.todate = parser.getText();
				} else if ("price".equals(tag)) {
					child.price = parser.getText();
				} else if ("pay_type".equals(tag)) {
					child.pay_type = parser.getText();
				} else if ("mall_id".equals(tag)) {
					child.mall_id = parser.getText();
				} else if ("vbank_wait".equals(tag)) {
					child.vbank_wait = parser.getText();
				} else if ("p_oid".equals(tag)) {
					child.p_oid = parser.getText();
				} else if ("goods_nm".equals(tag)) {
					// The reply's goods_nm element is stored in the goods_name field.
					child.goods_name = parser.getText();
				}
				break;
			case XmlPullParser.END_TAG:
				tag = parser.getName();
				if ("pay".equals(tag)) {
					array.add(child);
				}
				// also skips the event that follows the end tag
				parser.next();
				break;
			}
			eventType = parser.next();
		}
		result[3] = array;
		return result;
	}

	/**
	 * Refreshes only the two alarm lists and the notice fields in InfoSingleton from a manager
	 * main-screen reply, routing each notify by the list opened most recently, as
	 * ManagerLoginParser does. Slot 3 stays null.
	 */
	private static Object[] ManagerMainParser(InputStream in) throws Exception {
		Object[] result = new Object[] { IS_FAILED, "0", ERROR_DATA_RECEIVED, null };
		String tag = null;
		XmlPullParser parser = XmlPullParserFactory.newInstance()
				.newPullParser();
		parser.setInput(in, ENCODING_TYPE);

		InfoSingleton info = InfoSingleton.getInstance();
		// Both lists are emptied before parsing, so afterwards they hold only this reply's alarms;
		// a reply that fails partway leaves them partly filled.
		info.alarm1Array.clear();
		info.alarm2Array.clear();

		int eventType = parser.getEventType();
		String listTitle = null;
		Alarm alarm = null;

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				tag = parser.getName();
				if ("server".equals(tag)) {
					result[0] = parser.getAttributeValue(0);
					YBMUtils.setVersion(parser.getAttributeValue(1));
					YBMUtils.setToDate(parser.getAttributeValue(3));
				} else if ("notify1_list".equals(tag)) {
					listTitle = tag;
				} else if ("notify2_list".equals(tag)) {
					listTitle = tag;
				} else if ("notify".equals(tag)) {
					alarm = new Alarm();
					alarm.date = parser.getAttributeValue(0);
				}
				break;
			case XmlPullParser.TEXT:
				if ("errorcode".equals(tag)) {
					result[1] = parser.getText();
				} else if ("errordesc".equals(tag)) {
					result[2] = parser.getText();
				} else if ("list_title".equals(tag)) {
					alarm.title = parser.getText();
				} else if ("contents".equals(tag)) {
					alarm.contents = parser.getText();
				} else if ("notice_idx".equals(tag)) {
					info.notice_id = parser.getText();
				} else if ("notice_title".equals(tag)) {
					info.notice = parser.getText();
				} else if ("notice_num".equals(tag)) {
					info.notice_num = parser.getText();
				} else if ("notice_url".equals(tag)) {
					info.notice_url = parser.getText();
				}
				break;
			case XmlPullParser.END_TAG:
				tag = parser.getName();
				if ("notify".equals(tag)) {
					if ("notify1_list".equals(listTitle)) {
						info.alarm1Array.add(alarm);
					} else if ("notify2_list".equals(listTitle)) {
						info.alarm2Array.add(alarm);
					}
				}
				// also skips the event that follows the end tag
				parser.next();
				break;
			}
			eventType = parser.next();
		}

		return result;
	}

	/**
	 * Reads the three new-item counts into InfoSingleton. In its finally block it stores their sum
	 * as the badge count and broadcasts it. The finally block runs whether the parse returns or
	 * throws, so on a parser exception the badge is still updated from whatever counts the
	 * singleton holds before the exception reaches the caller.
	 */
	private static Object[] LoginCheckParser(InputStream in, Context context)
			throws Exception {
		Object[] result = new Object[] { IS_FAILED, "0", ERROR_DATA_RECEIVED, null };
		String tag = null;

		InfoSingleton info = InfoSingleton.getInstance();

		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance()
					.newPullParser();
			parser.setInput(in, ENCODING_TYPE);

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					if ("server".equals(tag)) {
						result[0] = parser.getAttributeValue(0);
						YBMUtils.setVersion(parser.getAttributeValue(1));
						YBMUtils.setToDate(parser.getAttributeValue(3));
					}
					break;
				case XmlPullParser.TEXT:
					if ("errorcode".equals(tag)) {
						result[1] = parser.getText();
					} else if ("errordesc".equals(tag)) {
						result[2] = parser.getText();
					} else if ("new1".equals(tag)) {
						// A count parseInt rejects becomes 0, for example "7" gives 7 and "x"
						// gives 0; a count element missing from the reply leaves the earlier value
						// in the singleton.
						try {
							info.new1 = Integer.parseInt(parser.getText());
						} catch (Exception e) {
							info.new1 = 0;
						}
					} else if ("new2".equals(tag)) {
						try {
							info.new2 = Integer.parseInt(parser.getText());
						} catch (Exception e) {
							info.new2 = 0;
						}
					} else if ("new3".equals(tag)) {
						try {
							info.new3 = Integer.parseInt(parser.getText());
						} catch (Exception e) {
							info.new3 = 0;
						}
					}
					break;
				case XmlPullParser.END_TAG:
					tag = parser.getName();
					// also skips the event that follows the end tag
					parser.next();
					break;

				}
				eventType = parser.next();
			}

			return result;
		} finally {
			SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME,
					Context.MODE_PRIVATE);
			// The badge is the plain sum, for example new1 2, new2 0 and new3 3 give 5; commit
			// writes the preference synchronously, so it is saved before the broadcast goes out.
			int count = info.new1 + info.new2 + info.new3;
			pref.edit().putInt(BADGE_COUNT_KEY, count).commit();
			
			// The broadcast carries the count together with this app's package name and
			// IntroActivity class name as extras; it is sent on every call, even when the count
			// has not changed.
			Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
			intent.putExtra("badge_count", count);
			intent.putExtra("badge_count_package_name", "com.pelmera.ybmengloo");
			intent.putExtra("badge_count_class_name", "com.pelmera.ybmengloo.IntroActivity");
			context.sendBroadcast(intent);
		}

	}

	/**
	 * Reads whatever remains of the stream line by line and throws the text away; the result array
	 * is never modified, so the method always returns the failure flag with ERROR_DATA_RECEIVED,
	 * and read errors are only printed.
	 */
	private static Object[] DeleteParser(InputStream in) {
		Object[] result = new Object[] { IS_FAILED, "0", ERROR_DATA_RECEIVED, null };
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					in));
			StringBuffer buffer = new StringBuffer();
			String line = null;
			while ((line = reader.readLine()) != null) {
				buffer.append(line).append('\r');
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads the status and puts the text of list_ID into slot 3 as a String, leaving slot 3 null
	 * when the reply has no list_ID.
	 */
	private static Object[] NotiRegParser(InputStream in, Context context)
			throws Exception {

		Object[] result = new Object[] { IS_FAILED, "0", ERROR_DATA_RECEIVED, null };

		String tag = null;
		XmlPullParser parser = XmlPullParserFactory.newInstance()
				.newPullParser();
		parser.setInput(in, ENCODING_TYPE);

		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				tag = parser.getName();
				if ("server".equals(tag)) {
					result[0] = parser.getAttributeValue(0);
					YBMUtils.setVersion(parser.getAttributeValue(1));
					YBMUtils.setToDate(parser.getAttributeValue(3));
				}
				break;
			case XmlPullParser.TEXT:
				if ("errorcode".equals(tag)) {
					result[1] = parser.getText();
				} else if ("errordesc".equals(tag)) {
					result[2] = parser.getText();
				} else if ("list_ID".equals(tag)) {
					// If list_ID appears more than once, slot 3 ends up holding the last one.
					result[3] = parser.getText();
				}
				break;
			case XmlPullParser.END_TAG:
				tag = parser.getName();
				// also skips the event that follows the end tag
				parser.next();
				break;

			}
			eventType = parser.next();
		}

		return result;
	}
}
