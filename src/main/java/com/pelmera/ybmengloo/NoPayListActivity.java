/*
 * Shows a campus's students with unpaid tuition, lets staff filter and tick rows, and sends each
 * ticked row a payment reminder. onCreate fetches the full list into noPayChildArray, but rows
 * appear only once spinner1's second entry or a search copies entries into searchArray, which the
 * adapter, the checkboxes and every send step read by position. A confirmed send runs sendNotice
 * per ticked index: it registers a notice, copies contact fields onto the rows, then chains
 * sendMessage, which pushes or opens an SMS draft. onResume re-checks the login on every return,
 * and a duplicate-login reply ends in logout.
 */
package com.pelmera.ybmengloo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmera.ybmengloo.parser.ErrorCode;
import com.pelmera.ybmengloo.parser.XmlParser;
import com.pelmera.ybmengloo.utils.BaseActivity;
import com.pelmera.ybmengloo.utils.BaseHandler;
import com.pelmera.ybmengloo.utils.IOnHandlerMessage;
import com.pelmera.ybmengloo.utils.MenuActivity;
import com.pelmera.ybmengloo.utils.WebUtil;
import com.pelmera.ybmengloo.utils.YBMUtils;
import com.pelmera.ybmengloo.vals.Child;
import com.pelmera.ybmengloo.vals.HandlerValues;
import com.pelmera.ybmengloo.vals.InfoSingleton;
import com.pelmera.ybmengloo.vals.NoPayChild;
import com.pelmera.ybmengloo.vals.PreferencesValues;
import com.pelmera.ybmengloo.vals.YBMEnglooPreference;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Implements the handler callback, the click listener and the shared constant interfaces, so
 * ALERT_HANDLER, LOGIN_DU, ALERT_FAIL and SEND_FAIL are used unqualified.
 */
public class NoPayListActivity extends BaseActivity implements IOnHandlerMessage,
		ErrorCode, PreferencesValues, View.OnClickListener, HandlerValues {
	/**
	 * Background tasks post their alert messages here instead of building dialogs in
	 * onPostExecute; handleMessage turns each message into a dialog.
	 */
	private BaseHandler handler = new BaseHandler(this);

	private lvNoPayListViewAdapter2 adapter = null;
	ListView lvNoPayList = null;
	/**
	 * Full server list, replaced as a whole on each successful fetch; only spinner1 and searchList
	 * copy from it into searchArray.
	 */
	private ArrayList<NoPayChild> noPayChildArray = new ArrayList<NoPayChild>();
	/**
	 * Rows the list shows; adapter positions, checkbox tags and the indices passed to sendNotice
	 * all index into this list, so reordering it between a send and its callbacks shifts which row
	 * is updated.
	 */
	private ArrayList<NoPayChild> searchArray = new ArrayList<NoPayChild>();
	/**
	 * searchArray positions waiting for the confirm dialog; every dialog outcome clears it, so a
	 * later press never resends old indices.
	 */
	private ArrayList<Integer> sendSMSArray = new ArrayList<Integer>();

	Spinner spinner1 = null;
	Spinner spinner2 = null;
	private SharedPreferences preferences = null;
	private EditText SearchText = null;
	/**
	 * Holds "name" or "id" from spinner2; while it is still empty, searchList clears searchArray
	 * and adds nothing.
	 */
	private String SearchType = "";
	/**
	 * Created on the main thread in onCreate; sendMessage posts what 1 here from its background
	 * thread so setList runs on the UI thread.
	 */
	private Handler mHandler_list;
	@Override
	public void onResume() {
		// Runs on every return to the screen, so a login made on another device is caught even
		// when the list is not reloaded.
		checkLogin(String.valueOf(YBMUtils.LOGIN_MODE + 1),
				YBMEnglooPreference.getValue(this, "phone_number"),
				preferences.getString("push_reg_id", ""), null);
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// goMain starts the main screen and finishes this one before the default back handling
		// runs.
		goMain();
		super.onBackPressed();
	}

	private void checkLogin(String loginType, String cell, String reg_id,
			Intent intent) {

		// With neither Wi-Fi nor mobile data, only the alert is posted and no request is made.
		boolean isNetworkAvailable = YBMUtils.checkWIFI(this) || YBMUtils.check3G(this);

		if (!isNetworkAvailable) {
			Message msg = new Message();
			msg.what = ALERT_HANDLER;
			msg.obj = "네트워크에 연결 할 수 없습니다.";
			handler.sendMessage(msg);

		} else {
			new AsyncTask<Void, Void, Object[]>() {

				@Override
				protected Object[] doInBackground(Void... params) {
					// The "-1" default means a thrown exception or missing reply falls to the
					// generic alert branch, never to the "0" duplicate-login branch that logs out.
					Object[] result = { "-1", "0",
							"데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.", null };

					InfoSingleton infoSingleton = InfoSingleton.getInstance();
					try {
						WebUtil web = new WebUtil(NoPayListActivity.this);
						web.setParam("type", loginType);
						web.setParam("phone", cell);
						web.setParam("device_ID", reg_id);
						web.setParam("os_type", "2");
						// A login type of "1" sends the parent and selected child ids; any other
						// type sends the manager and campus ids.
						web.setParam("ID",
								"1".equals(loginType) ? infoSingleton.parentId
										: infoSingleton.managerId);
						web.setParam("c_ID",
								"1".equals(loginType) ? infoSingleton.selectedChildID
										: infoSingleton.campus_id);
						web.setParam("encrypt", "1");

						result = XmlParser
								.post(getApplicationContext(),
										"https://www.campus-service.example/mobile/engloo/app_login_check_v2.asp",
										web.getParam(), 10);

					} catch (IOException e) {
						result[2] = "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.";
						e.printStackTrace();
					} catch (Exception e) {
						result[2] = "데이터 통신에 실패했습니다.";
						e.printStackTrace();
					}

					return result;
				}

				@Override
				protected void onPostExecute(Object[] result) {
					if ("1".equals(result[0])) {// 통신 성공
						if (pDialog != null) {
							pDialog.dismiss();
						}

					} else if ("0".equals(result[0])) {
						if (pDialog != null) {
							pDialog.dismiss();
						}
						Message msg = new Message();
						msg.what = LOGIN_DU;
						msg.obj = getResources()
								.getString(R.string.login_du_text);
						handler.sendMessage(msg);

					} else {// 통신 실패

						if (pDialog != null) {
							pDialog.dismiss();
						}

						Message msg = new Message();
						msg.what = ALERT_HANDLER;
						msg.obj = result[2];
						handler.sendMessage(msg);
					}

					super.onPostExecute(result);
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

			}.execute();
		}
	}

	private void goMain() {
		Intent intent = new Intent(NoPayListActivity.this, MainActivity.class);

		// CLEAR_TOP plus SINGLE_TOP reuses an existing MainActivity below this one and removes
		// every screen above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nopaylist_new);
		findViewById(R.id.home_button).setOnClickListener(this);
		findViewById(R.id.menu_button).setOnClickListener(this);
		findViewById(R.id.push_button).setOnClickListener(this);
		findViewById(R.id.search_button).setOnClickListener(this);
		findViewById(R.id.allCheck).setOnClickListener(this);
		
		lvNoPayList = (ListView) findViewById(R.id.lvNoPayList);
		SearchText = (EditText) findViewById(R.id.searchtxt);
		spinner1 = (Spinner) findViewById(R.id.spinner1);
		spinner2 = (Spinner) findViewById(R.id.spinner2);
		spinner1.setOnItemSelectedListener(new MyOnItemSelectedListener());
		spinner2.setOnItemSelectedListener(new MyOnItemSelectedListener2());

		// The "login" preferences supply push_reg_id to checkLogin and are cleared by logout.
		preferences = getSharedPreferences("login", MODE_PRIVATE);

		
		InfoSingleton instance = InfoSingleton.getInstance();
		// Fetching starts before mHandler_list is assigned; this is harmless because only
		// sendMessage, which needs a loaded list, posts to it.
		getMinapChildList(instance.managerId, instance.campus_id,
						YBMEnglooPreference.getValue(this, "phone_number"));
	mHandler_list = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				setList();
				break;
			default:
				break;
			}
		}
	};
	}


	private void getMinapChildList(final String _id, final String _campusID,
			final String _phone) {
		new AsyncTask<Void, Void, Object[]>() {

			// This default of "0" sends any failure to the error dialog (ALERT_FAIL), which does
			// not log out.
			Object[] result = {
					"0",
					"0",
					"데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.", null };

			@Override
			protected Object[] doInBackground(Void... params) {
				try {
					WebUtil web = new WebUtil(NoPayListActivity.this);
					web.setParam("phone", _phone);
					web.setParam("id", _id);
					web.setParam("campus_id", _campusID);
					web.setParam("encrypt", "1");

					result = XmlParser
							.post(getApplicationContext(),
									"https://www.campus-service.example/mobile/engloo/campus_payment_minap.asp",
									web.getParam(), 12);
				} catch (IOException e) {
					result[2] = "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.";
					e.printStackTrace();
				} catch (Exception e) {
					result[2] = "데이터 통신에 실패했습니다.";
					e.printStackTrace();
				}

				return result;
			}
			@Override
			protected void onPostExecute(Object[] result) {
				
				if (pDialog != null) {
					pDialog.dismiss();
				}

				if ("1".equals(result[0])) {
					if (noPayChildArray != null) {
						// Empties the old list object before the reference is replaced;
						// searchArray keeps its own references, so rows already shown stay until
						// the next copy.
						noPayChildArray.clear();
					}
					// Only the full list and the total count change here; searchArray is
					// untouched, so the ListView still shows the earlier rows.
					noPayChildArray = (ArrayList<NoPayChild>) result[3];
					
					((TextView)findViewById(R.id.tvTotal)).setText("총 "+noPayChildArray.size()+"건");
				} else {
					Message msg = new Message();
					msg.what = ALERT_FAIL;
					msg.obj = result[2];
					handler.sendMessage(msg);
				}

				super.onPostExecute(result);
			}
			@Override
			protected void onPreExecute() {
				// The progress dialog is shown non-cancelable so the list cannot be used until
				// onPostExecute dismisses it.
				pDialog.setCancelable(false);
				pDialog.show();
				super.onPreExecute();
			}

		}.execute();
	}

	// 리스트 서치
	private void searchList(){
		int i = 0;
		// An empty query shows the "no results" dialog and leaves the current rows as they are.
		if(!SearchText.getText().toString().equalsIgnoreCase("")){
			searchArray.clear();
			// Matching is a case-sensitive substring test; for example, query "12" matches ids
			// "A123" and "0120", and results keep the full list's order.
			if(SearchType.equals("id")){
				for( i=0; i < noPayChildArray.size(); i++){
					if(noPayChildArray.get(i).id.contains(SearchText.getText().toString()))
						searchArray.add(noPayChildArray.get(i));
				}
			} else if(SearchType.equals("name")){
				for( i=0; i < noPayChildArray.size(); i++){
					if(noPayChildArray.get(i).name.contains(SearchText.getText().toString()))
						searchArray.add(noPayChildArray.get(i));
				}
			}
			setList();

		}else{
			android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton("확인", null);
			builder.setMessage("검색 결과가 없습니다.");
			builder.show();
		}
	}
	/**
	 * The adapter is created and attached once; later calls only notify it, because it reads
	 * searchArray directly.
	 */
	private void setList() {
		if (lvNoPayList != null) {
			if (adapter == null) {
				adapter = new lvNoPayListViewAdapter2();
				lvNoPayList.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	}
	//글씨 사이즈 줄이기
	public void setTextViewScale(TextView textView, int mx, String str, int p) {
		// Narrows the text horizontally until str fits mx pixels, then stores the scale on the row
		// so getView can reuse it.
		float defaultScaleX = textView.getTextScaleX();
		Paint textPaint = textView.getPaint();
		float scale = defaultScaleX;
		// Each pass copies the paint, lowers the scale by 0.1 and measures again; for example,
		// text 130 px wide in a 100 px view ends at a scale of about 0.7, after three steps.
		while ((textPaint.measureText(str)) > mx) {
				textPaint = new Paint(textPaint);
				scale -= 0.1F;
				textPaint.setTextScaleX(scale);
				// The scale is written to noPayChildArray at position p, whichever adapter passed
				// p.
				NoPayChild tmp = noPayChildArray.get(p);
				tmp.scale = scale;
				noPayChildArray.set(p, tmp);
		}
		if (defaultScaleX != scale) {
			textView.setTextScaleX(scale);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_button:
			Intent i = new Intent(NoPayListActivity.this, MenuActivity.class);
			i.putExtra("menu_id", "nopay");
			startActivity(i);
			overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
			break;
		case R.id.allCheck:
			// Reads the checkbox state after the click toggled it, so ticking the box selects
			// every shown row and clearing it deselects them.
			if (((CheckBox)findViewById(R.id.allCheck)).isChecked()) {
				checkAllList(true);
			}else {
				checkAllList(false);
			}
			break;
		case R.id.search_button:
			searchList();
			break;
		case R.id.home_button:
			goMain();
			break;
		case R.id.push_button:
			sending();
			break;
		}
	}

	private void checkAllList(boolean _check) {

		// Only shown rows change; entries of the full list that are not in searchArray keep their
		// check flags.
		for (int i = 0; i < searchArray.size(); i++) {
			searchArray.get(i).check = _check;
		}

		setList();
	}

	@Override
	public void handleMessage(Message msg) {
		// LOGIN_DU gets a non-cancelable dialog whose button logs out; the other three codes share
		// one plain dialog that only closes.
		switch (msg.what) {
		case LOGIN_DU:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setMessage(msg.obj.toString());
			builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					logout();
				}
			});
			builder.show();
			
			break;
		case ALERT_HANDLER:
		case SEND_FAIL:
		case ALERT_FAIL:
			 builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setMessage(msg.obj.toString());
			builder.setPositiveButton("확인", null);
			builder.show();
			break;
		}
	}

	/*
	 * 로그아웃
	 */
	private void logout() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("parent_auto_login", false);
		editor.putBoolean("manager_auto_login", false);

		// Editor.clear is applied first at commit whatever its call order, so the two auto-login
		// flags are still written as false after the wipe.
		editor.clear();
		editor.commit();

		InfoSingleton singleton = InfoSingleton.getInstance();
		singleton.clearLogout();
 
		Intent intent = new Intent(NoPayListActivity.this, LoginActivity.class);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The badge count is stored after the clear, and the broadcast asks the launcher to show
		// zero for the intro activity.
		preferences.edit().putInt("badge_count", 0).commit();
		Intent badge = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		// 뱃지 카운트
		badge.putExtra("badge_count", 0);
		// 패키지 명
		badge.putExtra("badge_count_package_name", "com.pelmera.ybmengloo");
		// 클래스 명
		badge.putExtra("badge_count_class_name",
				"com.pelmera.ybmengloo.IntroActivity");
		sendBroadcast(badge);
		// The login screen opens with CLEAR_TOP and this screen finishes, so back navigation
		// cannot return to the list.
		startActivity(intent);
		finish();
	}

	/*
	 * 선택한 원생에게 미납 안내 발송 확인
	 */
	private void sending() {
		// noneChecked stays true only when no visible row is checked.
		boolean noneChecked = true;
		for (int i = 0; i < searchArray.size(); i++) {
			if (searchArray.get(i).check) {
				noneChecked = false;
			}
		}

		if (noneChecked) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton("확인", null);
			builder.setMessage("수신인을 선택하세요.");
			builder.show();
		} else {
			int cnt = 0;
			// Records each checked position and counts rows marked mobile_yn "N", which must go
			// out as SMS.
			for (int i = 0; i < searchArray.size(); i++) {
				if (searchArray.get(i).check) {
					sendSMSArray.add(i);
					if(searchArray.get(i).mobile_yn.equals("N")){
						cnt++;
					}
				}
			}
			// At most one SMS recipient per send is allowed; for example, three ticked rows with
			// two marked "N" give cnt 2, so nothing is sent and the pending list is cleared.
			if(cnt > 1){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setPositiveButton("확인", null);
				builder.setMessage("SMS는 1건만 발송할 수 있습니다.");
				builder.show();
				sendSMSArray.clear();
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("학부모님께 수강료 미납안내 메시지를 발송하시겠습니까?");
				builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Starts one sendNotice task per pending index; the tasks run
						// independently, so replies may arrive in any order.
						for (int i = 0; i < sendSMSArray.size(); i++) {
							sendNotice(sendSMSArray.get(i));
						}
						sendSMSArray.clear();
					}
				});
				builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendSMSArray.clear();
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						sendSMSArray.clear();
					}
				});
				builder.show();
			}
			
		}
	}

	/*
	 * 알림장 등록
	 */

	 String  messageBox,regIndex, parent_id,child_id;
	/**
	 * Registers the reminder for row _i, then on success hands that row to sendMessage for
	 * delivery.
	 */
	private void sendNotice(final int _i) {
		new AsyncTask<Void, Void, Object[]>() {

			@Override
			protected Object[] doInBackground(Void... params) {
				Object[] result = {
						"0",
						"0",
						"데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.", null };

				try {
					InfoSingleton instance = InfoSingleton.getInstance();
					WebUtil util = new WebUtil(NoPayListActivity.this);
					util.setParam("phone", YBMEnglooPreference.getValue(
							NoPayListActivity.this, "phone_number"));
					util.setParam("campus_id", instance.campus_id);
					util.setParam("type", "1");
					util.setParam("content", getMessage(_i));		
					// getParentID also copies parent id, app flag, push token, notice option,
					// phone and OS type from InfoSingleton.childArray onto every checked row;
					// sendMessage reads these fields, so this call must come first.
					util.setParam("parent_ID", getParentID(_i));
					util.setParam("child_ID", getChildID(_i));
					util.setParam("encrypt", "1");

					result = XmlParser
							.post(getApplicationContext(),
									"https://www.campus-service.example/mobile/engloo/Campus_noti_reg.asp",
									util.getParam(), 11);
				} catch (IOException e) {
					result[2] = "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.";
					e.printStackTrace();
				} catch (Exception e) {
					result[2] = "데이터 통신에 실패했습니다.";
					e.printStackTrace();
				}

				return result;
			}

			@Override
			protected void onPostExecute(Object[] result) {
				if (pDialog != null) {
					pDialog.dismiss();
				}

				if ("1".equals(result[0])) {// 알림장 등록 성공

					Toast.makeText(getApplicationContext(), "알림장이 등록되었습니다.",
							Toast.LENGTH_SHORT).show();
					// result[3] is the server's index for the new notice; sendMessage embeds it in
					// the push type as "106_" plus the index.
					regIndex = (String) result[3];
					sendMessage(regIndex,searchArray.get(_i) ,getMessage(_i), _i);
				
				} else {// 알림장 등록 실패
					
					Message msg = new Message();
					msg.what = ALERT_HANDLER;
					msg.obj = result[2];
					handler.sendMessage(msg);
				}

				super.onPostExecute(result);
			}

			@Override
			protected void onPreExecute() {
				if (pDialog == null) {
					pDialog.setCancelable(false);
					pDialog.show();
				} else {
					pDialog.show();
				}
				super.onPreExecute();
			}

		}.execute();
	}

	/*
	 * 푸시 또는 SMS로 안내 메시지 전송
	 */
	private void sendMessage(final String _regIndex, final NoPayChild _nopaychild,
			final String _message, final int _index) {
		new AsyncTask<Void, Void, Object[]>() {
			@Override
			protected Object[] doInBackground(Void... params) {
				Object[] result = { "0", "0",
						"데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.", null };

				try {
					InfoSingleton instance = InfoSingleton.getInstance();
					
					instance.childArray.size();
					NoPayChild tmp = _nopaychild;
					// A row unchecked since the task was queued is skipped, and the default "0"
					// result reports a send failure.
					if (tmp.check) {
						if ("Y".equalsIgnoreCase(tmp.isUseApp)) {// push send
							WebUtil web = new WebUtil();
							// When the parent has notices turned off, no push is sent but the row
							// counts as delivered.
							if ("Y".equalsIgnoreCase(tmp.option_allim)) {
								web.setParam("devicetype", tmp.os_type);
								web.setParam("deviceToken", tmp.push_token);
								web.setParam("message",
										URLEncoder.encode(_message, "UTF-8"));
								web.setParam("type", "106_" + _regIndex);
								web.setParam("isDevPush", "1");
								web.setParam("par_ID", tmp.parent_id);
								web.setParam("stu_ID", tmp.id);
								web.setParam("cam_ID", instance.campus_id);
								web.setParam("characterSet", "u");
								web.setParam("selfclose", "n");

								result = XmlParser
										.post(getApplicationContext(),
												"https://www.campus-service.example/mobile/engloo/enlgoo_push.asp",
												web.getParam(),
												7);
							} else {
								result[0] = "1";
							}

							// On success the row is unchecked and the list is redrawn through
							// mHandler_list; a failed push returns the failure result unchanged.
							if ("1".equals(result[0])) {
								
								tmp.check = false;
								searchArray.set(_index, tmp);
								
								Message msg = new Message();
								msg.what = 1;
								mHandler_list.sendMessage(msg);
								
							} else {
								return result;
							}

						} else {// sms send

							// Rows whose parent does not use the app get an SMS draft instead,
							// limited to 80 bytes and opened in the messaging app; the user still
							// has to send it.
							String smstext = substring80(_message);
 
							Intent smsIntent = new Intent(Intent.ACTION_SENDTO,
									Uri.parse("sms:" + tmp.mobile_no));
							smsIntent.putExtra("sms_body", smstext);
							startActivity(smsIntent);

							// The SMS branch always reports success once the intent starts and
							// unchecks the row, but it posts no redraw.
							result[0] = "1";
							tmp.check = false;
						}
					}
					
				} catch (IOException e) {
					result[0] = "0";
					result[2] = "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.";
					e.printStackTrace();
				} catch (Exception e) {
					result[0] = "0";
					result[2] = "데이터 통신에 실패했습니다.";
					e.printStackTrace();
				}

				return result;
			}

			@Override
			protected void onPostExecute(Object[] result) {
				if(pDialog != null){
					pDialog.dismiss();
				}

				// SEND_FAIL shows the shared dialog with a single confirm button, so its retry
				// wording leads to no resend.
				if ("1".equals(result[0])) {
					Toast.makeText(getApplicationContext(), "알림 전송 완료",
							Toast.LENGTH_SHORT).show();
					  
				} else {
					Message msg = new Message();
					msg.what = SEND_FAIL;
					msg.obj = "알림장 전송에 실패하였습니다. 다시 전송하시겠습니까?";
					handler.sendMessage(msg);
				}

				super.onPostExecute(result);
			}

			@Override
			protected void onPreExecute() {
				pDialog.setCancelable(false);
				pDialog.show();
				super.onPreExecute();
			}

		}.execute();
	}

	/*
	 * string cut 80byte
	 */
	private String substring80(String _message) {
		// Adds one char at a time and stops before the byte count from
		// YBMUtils.getStringByteLength passes 80; if every char counted 2 bytes, 40 chars would
		// fit and the 41st, reaching 82, would be dropped with the rest.
		StringBuilder sb = new StringBuilder();
		int length = _message.length();
		for (int i = 0; i < length; i++) {
			char tmp_char = _message.charAt(i);
			String tmp_byte = sb.toString() + tmp_char;
			int tmp_byte_length = YBMUtils.getStringByteLength(tmp_byte);
			if (tmp_byte_length > 80) {
				return sb.toString();
			}

			sb.append(tmp_char);
		}

		return sb.toString();
	}

	/*
	 * 선택된 원생에 학부모 정보를 채우고 해당 원생의 학부모 ID 반환
	 */
	private String getParentID(int _index) {
		StringBuilder s = new StringBuilder();

		InfoSingleton instance = InfoSingleton.getInstance();
		int length = instance.childArray.size();
		// Compares each child from the logged-in account with each checked shown row by id, so the
		// work grows with the product of both list sizes.
		for (int i = 0; i < length; i++) {
			Child child = instance.childArray.get(i);

			for (int j = 0; j < searchArray.size(); j++) { // noPay List
				if(searchArray.get(j).check){
					if (searchArray.get(j).id.equals(child.id)) {
						
						NoPayChild tmp = searchArray.get(j);
						tmp.parent_id = child.parent_id;
						tmp.isUseApp = child.isUseApp;
						tmp.push_token = child.push_token;
						tmp.option_allim = child.option_allim;
						tmp.mobile_no = child.phone;
						tmp.os_type = child.os_type;
						searchArray.set(j, tmp);
					}
				}
			}

		}
		// Returns only row _index's parent id followed by a comma, the form the notice request
		// expects; a row with no matching child keeps whatever parent_id it had.
		s.append(searchArray.get(_index).parent_id).append(",");
		return s.toString();
	}

	private String getChildID(int _index) {
		return  searchArray.get(_index).id+ ",";
	}

	/*
	 * 미납 안내 메시지 내용
	 */
	private String getMessage(int _index) {
		StringBuilder s = new StringBuilder();
		s.append(searchArray.get(_index).name).append(" ").append("학부모님, ");
		// Characters 5 and 6 of payday are the month in a yyyy-MM-dd date; a payday shorter than
		// seven characters throws, and sendNotice's background catch turns that into a failed
		// request.
		s.append(searchArray.get(_index).payday.substring(5, 7)).append("월 수강료 결제 확인 부탁드립니다.");
		s.append("-YBM잉글루-");
		return s.toString();
	}

	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// Position 1 replaces the shown rows with the whole fetched list; other positions
			// leave searchArray as it is.
			if (pos == 1) {
				searchArray.clear();
				searchArray.addAll(noPayChildArray);
				setList();

			}
		}
		@Override
		public void onNothingSelected(AdapterView parent) {
		}
	}

	public class MyOnItemSelectedListener2 implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// Position 0 selects name search; every other position selects id search.
			if (pos == 0) {
				SearchType = "name";
			} else {
				SearchType = "id";
			}
		}
		@Override
		public void onNothingSelected(AdapterView parent) {
		}
	}

	/**
	 * Adapter over searchArray; each getView rebinds a recycled row from that list's current
	 * entry.
	 */
	private class lvNoPayListViewAdapter2 extends BaseAdapter {
		NoPayChild tmp;
		Context cContext = getApplicationContext();
		CheckBox checkChild;
		TextView tvName, tvPayday, tvPrice,  ivMobile;
		DecimalFormat df = new DecimalFormat("#,##0");

		public lvNoPayListViewAdapter2() {

		}

		@Override
		public int getCount() {
			return searchArray.size();
		}

		@Override
		public Object getItem(int which) {

			return searchArray.get(which);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = LayoutInflater.from(cContext);
				v = vi.inflate(R.layout.activity_nopaylist_listdetail_new, null);
			}

			// The position is kept in the tag so the shared listener toggles the entry of the row
			// currently bound, not the one first inflated into the view.
			checkChild = (CheckBox) v.findViewById(R.id.checkChild);
			checkChild.setChecked((searchArray.get(position).check));
			checkChild.setTag("" + position);
			checkChild.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tmp = searchArray.get(Integer.parseInt(v.getTag().toString()));
					tmp.check = !tmp.check;
					searchArray.set(Integer.parseInt(v.getTag().toString()), tmp);
				}
			});

			tvName = (TextView) v.findViewById(R.id.tvName);
			// A stored scale of 1 means no fitted scale has been computed yet, so the view is
			// measured and narrowed; any other value is reused without measuring.
			if (searchArray.get(position).scale.equals(1f)) {
				tvName.setTextScaleX(1f);
				tvName.measure(0, 0);
				setTextViewScale(tvName,tvName.getMeasuredWidth(),"("+(searchArray.get(position).id.length() > 8 ? searchArray.get(position).id.subSequence(0, 8)+".." : searchArray.get(position).id)+")",position);
			}else {
				tvName.setTextScaleX(searchArray.get(position).scale);
			}
				// The masked name is cut to five chars plus "..", and the id to eight; for
				// example, id "ABCDEFGHIJ" shows as "(ABCDEFGH..)".
				tvName.setText((YBMUtils.MaskingName(searchArray.get(position).name).length() > 5 ? YBMUtils.MaskingName(searchArray.get(position).name).substring(0, 5) + ".." : YBMUtils.MaskingName(searchArray.get(position).name))+"\n"+"("+(searchArray.get(position).id.length() > 8 ? searchArray.get(position).id.subSequence(0, 8)+".." : searchArray.get(position).id)+")");
			
			
			tvPayday = (TextView) v.findViewById(R.id.tvPayday);
			tvPayday.setText(searchArray.get(position).payday);
			tvPrice = (TextView) v.findViewById(R.id.tvPrice);
			
			// A price of "0" shows a placeholder text; other values are parsed as int and grouped,
			// so "150000" shows as "150,000".
			if(searchArray.get(position).price.equals("0")){
				tvPrice.setText("미생성");
			} else {
				tvPrice.setText(df.format(Integer.parseInt(searchArray
						.get(position).price)));
			}

			ivMobile = (TextView) v.findViewById(R.id.ivMobile);
			// The channel label follows mobile_yn, the same field sending() uses to count SMS
			// recipients.
			if (searchArray.get(position).mobile_yn.equals("N")) {
				ivMobile.setText("SMS");
			} else {
				ivMobile.setText("Push");
			}
			
			return v;
		}
	}
	/**
	 * Same row binding as the adapter above, but reading and toggling noPayChildArray instead of
	 * searchArray.
	 */
	private class lvNoPayListViewAdapter extends BaseAdapter {
		NoPayChild tmp;
		Context cContext = getApplicationContext();
		CheckBox checkChild;
		TextView tvName, tvPayday, tvPrice, ivMobile;
		DecimalFormat df = new DecimalFormat("#,##0");

		public lvNoPayListViewAdapter() {

		}

		@Override
		public int getCount() {
			return noPayChildArray.size();
		}

		@Override
		public Object getItem(int which) {
			return noPayChildArray.get(which);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = LayoutInflater.from(cContext);
				v = vi.inflate(R.layout.activity_nopaylist_listdetail_new, null);
			}

			checkChild = (CheckBox) v.findViewById(R.id.checkChild);
			checkChild.setChecked((noPayChildArray.get(position).check));
			checkChild.setTag("" + position);
			checkChild.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tmp = noPayChildArray.get(Integer.parseInt(v
							.getTag().toString()));
					tmp.check = !tmp.check;
					noPayChildArray.set(Integer.parseInt(v.getTag().toString()),
							tmp);
				}
			});

			tvName = (TextView) v.findViewById(R.id.tvName);
			if (noPayChildArray.get(position).scale.equals(1f)) {
				tvName.setTextScaleX(1f);
				tvName.measure(0, 0);
				setTextViewScale(tvName,tvName.getMeasuredWidth(),"("+(noPayChildArray.get(position).id.length() > 8 ? noPayChildArray.get(position).id.subSequence(0, 8)+".." : noPayChildArray.get(position).id)+")",position);
			}else {
				tvName.setTextScaleX(noPayChildArray.get(position).scale);
			}
				tvName.setText((YBMUtils.MaskingName(noPayChildArray.get(position).name).length() > 5 ? YBMUtils.MaskingName(noPayChildArray.get(position).name).substring(0, 5) + ".." : YBMUtils.MaskingName(noPayChildArray.get(position).name))+"\n"+"("+(noPayChildArray.get(position).id.length() > 8 ? noPayChildArray.get(position).id.subSequence(0, 8)+".." : noPayChildArray.get(position).id)+")");
			
			
			tvPayday = (TextView) v.findViewById(R.id.tvPayday);
			tvPayday.setText(noPayChildArray.get(position).payday);
			tvPrice = (TextView) v.findViewById(R.id.tvPrice);
			
			if(noPayChildArray.get(position).price.equals("0")){
				tvPrice.setText("미생성");
			} else {
				tvPrice.setText(df.format(Integer.parseInt(noPayChildArray
						.get(position).price)));
			}

			ivMobile = (TextView) v.findViewById(R.id.ivMobile);
			if (noPayChildArray.get(position).mobile_yn.equals("N")) {
				ivMobile.setText("SMS");
			} else {
				ivMobile.setText("Push");
			}

			return v;
		}
	}
}
