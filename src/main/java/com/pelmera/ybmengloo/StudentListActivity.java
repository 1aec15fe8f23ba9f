/*
 * Shows a campus manager the day's attendance roster, lets them filter and tick students, and
 * records arrivals or departures either for the ticked rows or for a single row, with or without a
 * push to parents. onCreate runs init, which wires the views and starts getCampusChild; its
 * background request replaces childArray, the full roster. searchList and the first spinner copy
 * rows from childArray into searchArray, the visible subset that the ListAdapter, the bulk
 * buttons, the check-all toggle and getSendXml all read. inout sends the attendance command and,
 * on success, calls getCampusChild with refresh true so the current filter is applied again to
 * fresh data. Background failures and duplicate logins are posted to handler as messages and
 * become dialogs in handleMessage; onRestart repeats the login check.
 */
package com.pelmera.ybmengloo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvaria.sisa.com.util.eSLSUtil;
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
import com.pelmera.ybmengloo.vals.PreferencesValues;
import com.pelmera.ybmengloo.vals.YBMEnglooPreference;

import java.io.IOException;
import java.util.ArrayList;

public class StudentListActivity extends BaseActivity implements View.OnClickListener, ErrorCode, IOnHandlerMessage, HandlerValues, PreferencesValues{

	/**
	 * Built with this activity, which implements IOnHandlerMessage; the what codes posted here
	 * (ALERT_HANDLER, LOGIN_DU, ALERT_FAIL) are the ones handleMessage switches on.
	 */
	private BaseHandler handler = new BaseHandler(this);

	private ListView listview = null;
	private ListAdapter adapter = null;

	private Button all_check_button = null;

	Spinner spinner1 = null;
	Spinner spinner2 = null;

	/**
	 * Rows the list shows, and the only rows the bulk buttons, the check-all toggle and the write
	 * button act on. It is filled by copying references out of childArray, so ticking a row sets
	 * checked on the same Child object that childArray holds.
	 */
	private ArrayList<Child> searchArray = new ArrayList<Child>();
	/**
	 * Full roster from the last successful campus request; each success replaces the list rather
	 * than merging into it.
	 */
	private ArrayList<Child> childArray = new ArrayList<Child>();
	/**
	 * State of the check-all button; it flips on each press and is not reset when the list is
	 * reloaded or filtered.
	 */
	private boolean all_check = false;
	private EditText SearchText = null;
	/**
	 * Set to "name" or "id" by spinner2; while it holds any other value, searchList adds no rows
	 * for a non-empty search text.
	 */
	private String SearchType = "";

	private SharedPreferences preferences = null;

	/**
	 * Value of the send attribute in the attendance XML: pushO for the push buttons and the
	 * per-row buttons, pushX for the buttons that only update the records.
	 */
	private final String pushO = "1";
	private final String pushX = "0";

	/**
	 * Values of the inout attribute in the attendance XML, chosen by which button was pressed.
	 */
	private final String in = "in";
	private final String out = "out";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_studentlist_new);

		init();
	}
	
	/**
	 * Repeats the login check each time the user returns to this screen, so a duplicate login is
	 * caught here. preferences was assigned in init during onCreate, so it is set by the time a
	 * restart happens.
	 */
	@Override
	protected void onRestart() {
		// 로그인 요청
		checkLogin(String.valueOf(YBMUtils.LOGIN_MODE + 1), YBMEnglooPreference.getValue(this, "phone_number"), preferences.getString("push_reg_id", ""), null);

		super.onRestart();
	}

	@Override
	public void onBackPressed() {
		goMain();
		super.onBackPressed();
	}

	// 로그인 요청
	private void checkLogin(final String type, final String phone, final String device_id, final Intent intent){

		// With neither Wi-Fi nor mobile data no request is made. handleMessage compares the text
		// against this exact string to show a plain OK dialog instead of retry/close, so the two
		// strings must stay identical.
		if(!YBMUtils.checkWIFI(this) && !YBMUtils.check3G(this)){
			Message message = new Message();
			message.what = ALERT_HANDLER;
			message.obj = "네트워크에 연결 할 수 없습니다.";
			handler.sendMessage(message);
			return;
		}

		// Slot layout of the result array, shared by every request in this class: [0] status
		// compared with IS_OK and IS_FAILED, [1] outcome flag, [2] text for the user, [3] payload.
		new AsyncTask<Void, Void, Object[]>(){

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Object[] doInBackground(Void... params) {
				// These defaults stand only when XmlParser.post throws, because a successful call
				// replaces the whole array; the catch blocks overwrite only slot 2.
				Object[] result = new Object[4];
				result[0] = "-1";						// 통신성공여부
				result[1] = "0";						// 로그인성공여부
				result[2] = "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.";		// 메세지
				result[3] = null;

				InfoSingleton singleton = InfoSingleton.getInstance();

				try{
					WebUtil helper = new WebUtil(StudentListActivity.this);
					helper.setParam("type", type);
					helper.setParam("phone", phone);
					helper.setParam("device_ID", device_id);
					helper.setParam("os_type", "2");								// 2가 android
					// A type of "1" sends the parent id and selected child; any other type sends
					// the manager id and campus id. onRestart passes LOGIN_MODE + 1, so a
					// LOGIN_MODE of 0 would yield "1" and the parent values.
					helper.setParam("ID", "1".equals(type) ? singleton.parentId : singleton.managerId);		// 학부모 아이디 or 전산관리자 아이디
					helper.setParam("c_ID", "1".equals(type) ? singleton.selectedChildID : singleton.campus_id);	// 학부모의 선택된 자녀 ID or 전산관리자의 선택된 캠퍼스ID
					helper.setParam("encrypt", "1");

					// xml 데이터를 가져온다.
					result = XmlParser.post(getApplicationContext(), "https://www.attendance-server.example/mobile/engloo/app_login_check_v2.asp", helper.getParam(), 10);
				} catch(IOException e){
					e.printStackTrace();
					result[2] = "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.";
				} catch(Exception e){
					e.printStackTrace();
					result[2] = "데이터 통신에 실패했습니다.";
				}
				return result;
			}

			@Override
			protected void onPostExecute(Object[] result) {
				// This task never shows pDialog itself; dismiss runs here whenever the dialog
				// exists.
				if(pDialog != null)
					pDialog.dismiss();

				// "1" means the login check passed and nothing is shown. "0" means a duplicate
				// login, which leads to a forced logout through LOGIN_DU. Every other value,
				// including the "-1" default kept when the request throws, shows ALERT_HANDLER instead
				// of logging out.
				if(!IS_OK.equals(result[0])){
					if(IS_FAILED.equals(result[0])){
						// 로그인 중복
						Message message = new Message();
						message.what = LOGIN_DU;
						message.obj = getResources().getString(R.string.login_du_text);
						handler.sendMessage(message);
					} else {
						Message message = new Message();
						message.what = ALERT_HANDLER;
						message.obj = result[2];
						handler.sendMessage(message);
					}
				}
				super.onPostExecute(result);
			}
		}.execute();
	}

	/**
	 * Order matters: preferences must be set before onRestart can use it, and the views are found
	 * before getCampusChild starts, because its onPostExecute writes info_textview and may call
	 * searchList. No adapter is attached until setList first runs.
	 */
	private void init(){
		findViewById(R.id.home_button).setOnClickListener(this);
		findViewById(R.id.menu_button).setOnClickListener(this);
		findViewById(R.id.write_button).setOnClickListener(this);
		findViewById(R.id.push_in_button).setOnClickListener(this);
		findViewById(R.id.push_out_button).setOnClickListener(this);
		findViewById(R.id.in_button).setOnClickListener(this);
		findViewById(R.id.out_button).setOnClickListener(this);
		findViewById(R.id.search_button).setOnClickListener(this);


		listview = (ListView) findViewById(R.id.listview);

		all_check_button = (Button) findViewById(R.id.all_check_button);
		all_check_button.setOnClickListener(this);

		preferences = getSharedPreferences("login", MODE_PRIVATE);

		SearchText = (EditText)findViewById(R.id.searchtxt);
		spinner1 = (Spinner)findViewById(R.id.spinner1);
		spinner2 = (Spinner)findViewById(R.id.spinner2);

		// Position 1 of spinner1 shows the whole roster; spinner2 picks which field searchList
		// matches.
		spinner1.setOnItemSelectedListener(new MyOnItemSelectedListener());
		spinner2.setOnItemSelectedListener(new MyOnItemSelectedListener2());

		// 전산관리자 등원현황 요청
		InfoSingleton singleton = InfoSingleton.getInstance();
		// refresh is false on the first load, so only the header counts are updated; the list
		// fills when spinner1 selects position 1 or a search runs.
		getCampusChild(singleton.managerId, singleton.campus_id, YBMEnglooPreference.getValue(this, "phone_number"), false);
	}

	// 전산관리자 등원현황 요청
	private void getCampusChild(final String id, final String campus_id, final String phone, final boolean refresh){

		new AsyncTask<Void, Void, Object[]>(){

			@Override
			protected void onPreExecute() {
				// The progress dialog cannot be cancelled and is dismissed in onPostExecute on
				// both outcomes.
				pDialog.setCancelable(false);
				pDialog.show();
				super.onPreExecute();
			}

			@Override
			protected Object[] doInBackground(Void... params) {
				Object[] result = new Object[4];
				// Any slot-0 value other than IS_OK, including this default kept when the request
				// throws, takes the alert branch with a retry.
				result[0] = "0";						// 통신성공여부
				result[1] = "0";						// 성공여부
				result[2] = "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.";		// 메세지
				result[3] = null;

				try{
					WebUtil helper = new WebUtil(StudentListActivity.this);
					helper.setParam("phone", phone);
					helper.setParam("id", id);
					helper.setParam("campus_ID", campus_id);
					helper.setParam("encrypt", "1");

					// xml 데이터를 가져온다.
					result = XmlParser.post(getApplicationContext(), "https://www.attendance-server.example/mobile/engloo/Campus_attend.asp", helper.getParam(), 6);
				} catch(IOException e){
					e.printStackTrace();
					result[2] = "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.";
				} catch(Exception e){
					e.printStackTrace();
					result[2] = "데이터 통신에 실패했습니다.";
				}
				return result;
			}

			@Override
			protected void onPostExecute(Object[] result) {
				if(pDialog != null)
					pDialog.dismiss();

				if(IS_OK.equals(result[0])){
					// 성공
					if(childArray != null)
						childArray.clear();

					// Takes the Child list from slot 3. The header then shows campus, date with
					// weekday and in-class over total; for example 12 students in class out of 40
					// reads "12 / 40".
					childArray = (ArrayList<Child>) result[3];

					((TextView)findViewById(R.id.info_textview)).setText(InfoSingleton.getInstance().campus_name + " / "
							+ YBMUtils.getToDateWithWeek() + "\n수업중 인원 / 전체 인원 : "
							+ checkState1() + " / " + checkAll());

					// 전산관리자 등원현황 갱신이 필요한 경우(검색 후 입/퇴실 하는 경우)
					if(refresh){
						// searchList rebuilds searchArray from the new childArray with the current
						// search text or spinner1 choice, so the rows show the new in/out times.
						searchList();
					}
				} else {
					Message message = new Message();
					message.what = ALERT_HANDLER;
					message.obj = result[2];
					// the retry asks the list again, as this call did
					message.arg1 = refresh ? 2 : 1;
					handler.sendMessage(message);
				}
				super.onPostExecute(result);
			}
		}.execute();
	}

	// 현황 검색
	private void searchList(){
		// 검색 문자열 지정
		if(!SearchText.getText().toString().equalsIgnoreCase("") ){

			// Matching uses String.contains and is case-sensitive: with text "kim" and type "id",
			// ids "kim01" and "akim" are kept but "KIM02" is not.
			searchArray.clear();

			if(SearchType.equals("id")){

				for(int i=0;i<childArray.size();i++){
					if(childArray.get(i).id.contains(SearchText.getText().toString())){
						searchArray.add(childArray.get(i));
					}
				}


			}else if(SearchType.equals("name")){
				for(int i=0;i<childArray.size();i++){
					if(childArray.get(i).name.contains(SearchText.getText().toString())){
						searchArray.add(childArray.get(i));
					}
				}
			}

			// Setting position 0 fires MyOnItemSelectedListener, which does nothing for position
			// 0, so the search results are not overwritten by the full roster.
			spinner1.setSelection(0);

			setList();
		} else {
			// With empty text, position 1 copies the whole roster; any other position shows the
			// no-results dialog and leaves searchArray as it was.
			if((spinner1.getSelectedItemPosition() == 1)){
				searchArray.clear();
				searchArray.addAll(childArray);

				setList();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setPositiveButton("확인", null);
				builder.setMessage("검색 결과가 없습니다.");
				builder.show();
			}
		}
	}

	/**
	 * Counts enrolled students (state "0") who have a non-blank in-time and a blank or null
	 * out-time. For example, three enrolled students with in-times "09:00", "09:10", "" and
	 * out-times "", "10:00", "" give 1.
	 */
	private int checkState1(){

		int count = 0;

		int size = childArray.size();
		Child child = null;

		for(int i = 0; i < size; i++){
			child = childArray.get(i);

			if("0".equals(child.child_state.trim())){
				if(	child.campus_in_time != null &&
						!"".equals(child.campus_in_time.trim()) &&
						(child.campus_out_time == null || "".equals(child.campus_out_time.trim()))
						){
					count++;
				}
			}
		}

		return count;
	}

	/**
	 * Total rows, including students whose state is not "0" and who show as 휴학.
	 */
	private int checkAll(){
		return childArray.size();
	}

	/**
	 * The adapter is created and attached on the first call; later calls only notify it. It reads
	 * searchArray directly, so every change to searchArray must be followed by a call here to
	 * redraw.
	 */
	private void setList(){
		if(listview != null){
			if(adapter == null){
				adapter = new ListAdapter();
				listview.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Builds the command-4701 body. A non-null finger sends that one student; null sends every
	 * checked row of searchArray. For example, send "1", inout "in" and checked finger ids A1 and
	 * B2 give <itemlist send='1' inout='in'><item>A1</item><item>B2</item></itemlist>.
	 */
	private String getSendXml(String finger, String pushSend, String type){
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version='1.0' encoding='euc-kr'?>")
		.append("<client>")
		.append("<cmd>4701</cmd>")
		.append("<itemlist send='").append(pushSend).append("' inout='").append(type).append("'>");

		if(finger != null){
			sb.append("<item>").append(finger).append("</item>");
		} else {
			if(searchArray != null && searchArray.size() > 0){
				Child child = null;
				int size = searchArray.size();

				for(int i = 0; i < size; i++){
					child = searchArray.get(i);

					if(child.checked){
						sb.append("<item>").append(child.finger_id).append("</item>");
					}
				}
			}
		}

		sb.append("</itemlist>")
		.append("</client>");

		return sb.toString();
	}

	/**
	 * Raw reply of the most recent inout request, assigned on the background thread.
	 */
	String response;

	// 입/퇴실 요청
	private void inout(final String finger, final String pushSend, final String type){

		// Sends the XML from getSendXml through eSLSUtil as command 4701; success reloads the
		// roster with refresh true.
		new AsyncTask<Void, Void, Object[]>(){

			@Override
			protected void onPreExecute() {
				pDialog.setCancelable(false);
				pDialog.show();
				super.onPreExecute();
			}

			@Override
			protected Object[] doInBackground(Void... params) {
				Object[] result = new Object[4];
				// When the call throws, slot 0 keeps "0", so onPostExecute reports the slot-2 text
				// through ALERT_FAIL.
				result[0] = "0";						// 통신성공여부
				result[1] = "0";						// 성공여부
				result[2] = "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.";		// 메세지
				result[3] = null;

				try{
					eSLSUtil util = new eSLSUtil();

					// 입실 or 퇴실 요청
					String response = util.getStringData(Short.parseShort("4701"), getSendXml(finger, pushSend, type));

					// The local response shadows the field; this copies it out.
					StudentListActivity.this.response = response;

					// A null or blank reply is treated as a failed update.
					if(response != null && !"".equals(response.trim())){
						// The server must answer with isok='1'. Even then, error code 15 is the
						// three-minute refusal and skips the refresh.
						if(response.indexOf("isok='1'") != -1){
							if(response.contains("<errorcode>15</errorcode>")){
								// 입실 처리 후 3분 이내의 퇴실 요청
								result[0] = IS_FAILED;
								result[2] = "입실처리 후 3분이 지나야 퇴실 처리가 가능합니다.";
							} else {
								// 요청 성공
								result[0] = IS_OK;
							}
						} else {
							// 실패
							result[0] = IS_FAILED;
							result[2] = "입/퇴실 처리에 실패했습니다.";
						}

					} else {
						// 실패
						result[0] = IS_FAILED;
						result[2] = "입/퇴실 처리에 실패했습니다.";
					}
				} catch(IOException e){
					e.printStackTrace();
					result[2] = "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.";
				} catch(Exception e){
					e.printStackTrace();
					result[2] = "데이터 통신에 실패했습니다.";
				}
				return result;
			}

			@Override
			protected void onPostExecute(Object[] result) {
				if(pDialog != null)
					pDialog.dismiss();

				// refresh true makes getCampusChild run searchList after reloading, so the
				// filtered rows pick up the new times.
				if(IS_OK.equals(result[0])){
					// 성공 : 학생 재조회

					InfoSingleton singleton = InfoSingleton.getInstance();
					// 전산관리자 등원현황 재조회
					getCampusChild(singleton.managerId, singleton.campus_id, YBMEnglooPreference.getValue(StudentListActivity.this, "phone_number"), true);
				} else {
					// ALERT_FAIL only shows the error. The list is not reloaded, so the rows keep
					// their previous state.
					Message message = new Message();
					message.what = ALERT_FAIL;
					message.obj = result[2];
					handler.sendMessage(message);
				}
				super.onPostExecute(result);
			}
		}.execute();
	}

	/**
	 * Counts checked rows in searchArray that can take the action: mode 1 counts enrolled students
	 * with no in-time; any other mode counts enrolled students who are in and not yet out. For
	 * example, checked rows not-yet-in, in at 09:00 and 휴학 give 1 for mode 1 and 1 for mode 0.
	 */
	private int getSelectedCount(int mode){
		int count = 0;

		Child child = null;
		int size = searchArray.size();
		for(int i = 0; i < size; i++){
			child = searchArray.get(i);
			if(child.checked){
				if(mode == 1){
					// 입실
					if("0".equals(child.child_state) && (child.campus_in_time == null || "".equals(child.campus_in_time))){
						// 재원 중이나 입실하지 않은 학생
						count++;
					}
				} else {
					// 퇴실
					if("0".equals(child.child_state)){
						if(	child.campus_in_time != null &&
								!"".equals(child.campus_in_time) &&
								"0".equals(child.child_state) &&
								(child.campus_out_time == null || "".equals(child.campus_out_time))
								){
							// 입실 후 퇴실하지 않은 학생
							count++;
						}
					}
				}


			}
		}

		return count;
	}

	@Override
	public void onClick(View v){
		Intent intent = null;
		AlertDialog.Builder builder = null;

		switch(v.getId()){
			case R.id.home_button: // 홈
				goMain();
				break;

			case R.id.menu_button: // 메뉴
				intent = new Intent(this, MenuActivity.class);
				intent.putExtra("menu_id", "studentlist");
				startActivity(intent);
				overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
				break;

			case R.id.write_button: // 문자
				intent = new Intent(this, WriteNoticeActivity.class);
				// Passes the visible rows, not the full roster, to the notice screen, so Child
				// must be Parcelable; this screen then finishes.
				intent.putParcelableArrayListExtra("childArray", searchArray);
				startActivity(intent);
				finish();
				break;

			case R.id.all_check_button: // 전체체크
				// Applies only to searchArray; rows filtered out keep their flags.
				if(all_check){
					// 체크 해제
					all_check_button.setBackgroundResource(R.drawable.student_list_all_check_off);
					all_check = false;
					setAllCheck(all_check);
				} else {
					// 체크
					all_check_button.setBackgroundResource(R.drawable.student_list_all_check_on);
					all_check = true;
					setAllCheck(all_check);
				}
				break;

			case R.id.push_in_button: // PUSH 입실 전송
				builder = new AlertDialog.Builder(this);

				// The confirm dialog appears only when at least one checked row can arrive;
				// confirming calls inout with a null finger, so getSendXml sends every checked
				// row.
				if(getSelectedCount(1) > 0){
					builder.setMessage("선택한 학생의 입실 정보를 PUSH로 발송하시겠습니까? (App이 설치되지 않은 학부모에게는 SMS로 발송됩니다.)");
					builder.setPositiveButton("확인", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which){
							inout(null, pushO, in);
						}
					});
					builder.setNegativeButton("취소", null);
				} else {
					builder.setMessage("입실 처리 할 학생을 선택하세요.");
					builder.setPositiveButton("확인", null);
				}

				builder.show();
				break;

			case R.id.push_out_button: // PUSH 퇴실 전송
				builder = new AlertDialog.Builder(this);

				// Same pattern for departure, gated on rows that are in and not yet out.
				if(getSelectedCount(0) > 0){
					builder.setMessage("선택한 학생의 퇴실 정보를 PUSH로 발송하시겠습니까? (App이 설치되지 않은 학부모에게는 SMS로 발송됩니다.)");
					builder.setPositiveButton("확인", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which){
							inout(null, pushO, out);
						}
					});
					builder.setNegativeButton("취소", null);
				} else {
					builder.setMessage("퇴실 처리 할 학생을 선택하세요.");
					builder.setPositiveButton("확인", null);
				}

				builder.show();
				break;

			case R.id.in_button: // 입실 체크
				builder = new AlertDialog.Builder(this);

				// The two record-only buttons mirror the push buttons but send pushX.
				if(getSelectedCount(1) > 0){
					builder.setMessage("선택한 학생의 입실 정보를 전산에만 반영하시겠습니까? (PUSH는 발송되지 않음.)");
					builder.setPositiveButton("확인", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which){
							inout(null, pushX, in);
						}
					});
					builder.setNegativeButton("취소", null);
				} else {
					builder.setMessage("입실 처리 할 학생을 선택하세요.");
					builder.setPositiveButton("확인", null);
				}

				builder.show();
				break;

			case R.id.out_button: // 퇴실 체크

				builder = new AlertDialog.Builder(this);

				if(getSelectedCount(0) > 0){
					builder.setMessage("선택한 학생의 퇴실 정보를 전산에만 반영하시겠습니까? (PUSH는 발송되지 않음.)");
					builder.setPositiveButton("확인", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which){
							inout(null, pushX, out);
						}
					});
					builder.setNegativeButton("취소", null);
				} else {
					builder.setMessage("퇴실 처리 할 학생을 선택하세요.");
					builder.setPositiveButton("확인", null);
				}

				builder.show();
				break;

			case R.id.search_button: // 검색
				searchList();
				break;
		}
	}

	/**
	 * Binds one Child per row. Click listeners are created on every bind and capture that row's
	 * Child, so a recycled view always acts on the student it currently shows.
	 */
	private class ListAdapter extends BaseAdapter{
		LayoutInflater inflater = null;
		/**
		 * Holder of the row being bound; it is overwritten on each getView call.
		 */
		Container container = null;

		ListAdapter(){
			inflater = LayoutInflater.from(getApplicationContext());
		}

		@Override
		public int getCount(){
			return searchArray.size();
		}

		@Override
		public Object getItem(int position){
			return searchArray.get(position);
		}

		@Override
		public long getItemId(int position){
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			// Inflates and looks up the row views once, then keeps them in the view's tag for
			// reuse.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.studentlist_row_new, null);

				container = new Container();
				container.check_button = (ImageButton)convertView.findViewById(R.id.check_button); // 체크 버튼
				container.name_textview = (TextView)convertView.findViewById(R.id.name_textview); // 학생 이름과 아이디
				container.intime_textview = (TextView)convertView.findViewById(R.id.intime_textview); // 입실 시간
				container.outtime_textview = (TextView)convertView.findViewById(R.id.outtime_textview); // 퇴실 시간
				container.checkin_button = (ImageButton)convertView.findViewById(R.id.checkin_button); // 입실시 보이는 버튼
				container.checkout_button = (ImageButton)convertView.findViewById(R.id.checkout_button); // 퇴실시 보이는 버튼
				container.phone_imageview = (TextView)convertView.findViewById(R.id.phone_imageview); // Push/SMS 표시 text

				convertView.setTag(container);
			} else {
				container = (Container)convertView.getTag();
			}

			final Child child = searchArray.get(position);

			// State "0" gets the normal borders and empty time texts; any other state gets the off
			// borders and 휴학 in both time fields, which the branches below overwrite only when
			// times exist.
			if("0".equals(child.child_state)){
				convertView.findViewById(R.id.list1_layout).setBackgroundResource(R.drawable.new_border2);
				convertView.findViewById(R.id.list2_layout).setBackgroundResource(R.drawable.new_border2);
				convertView.findViewById(R.id.list3_layout).setBackgroundResource(R.drawable.new_border2);
				convertView.findViewById(R.id.list4_layout).setBackgroundResource(R.drawable.new_border2);
				convertView.findViewById(R.id.list5_layout).setBackgroundResource(R.drawable.new_border);

				container.intime_textview.setText("");
				container.outtime_textview.setText("");
			} else {
				// 휴학
				convertView.findViewById(R.id.list1_layout).setBackgroundResource(R.drawable.new_border2_off);
				convertView.findViewById(R.id.list2_layout).setBackgroundResource(R.drawable.new_border2_off);
				convertView.findViewById(R.id.list3_layout).setBackgroundResource(R.drawable.new_border2_off);
				convertView.findViewById(R.id.list4_layout).setBackgroundResource(R.drawable.new_border2_off);
				convertView.findViewById(R.id.list5_layout).setBackgroundResource(R.drawable.new_border_off);

				container.intime_textview.setText("휴학");
				container.outtime_textview.setText("휴학");
			}

			// Names longer than 5 characters are cut to their first 5, masked, and followed by
			// ".."; ids longer than 8 are cut the same way, so "student1234" shows as
			// "student1..".
			container.name_textview.setText(
					new StringBuilder()
					.append(child.name.length() > 5 ? YBMUtils.MaskingName(child.name.substring(0, 5)) + ".." : YBMUtils.MaskingName(child.name)).append("\n(")
					.append(child.id.length() > 8 ? (child.id.subSequence(0, 8) + "..") : child.id).append(")").toString());

			container.name_textview.setText(
					new StringBuilder()
					.append(child.name.length() > 5 ? YBMUtils.MaskingName(child.name.substring(0, 5)) + ".." : YBMUtils.MaskingName(child.name)).append("\n(")
					.append(child.id.length() > 8 ? (child.id.subSequence(0, 8) + "..") : child.id).append(")").toString());

			// An in-time hides the check-in button and shows the time; an out-time then hides the
			// check-out button, otherwise check-out is offered only to enrolled students.
			if(	child.campus_in_time != null &&
					!"".equals(child.campus_in_time.trim())
					){
				// 입실함
				container.intime_textview.setText(child.campus_in_time);
				container.intime_textview.setVisibility(View.VISIBLE);
				container.checkin_button.setVisibility(View.GONE);

				if(child.campus_out_time != null &&
						!"".equals(child.campus_out_time.trim())
						){
					// 퇴실함
					container.outtime_textview.setText(child.campus_out_time);
					container.outtime_textview.setVisibility(View.VISIBLE);
					container.checkout_button.setVisibility(View.GONE);
				} else {
					// 퇴실안함
					if("0".equals(child.child_state)){
						container.checkout_button.setVisibility(View.VISIBLE);
					} else {
						container.checkout_button.setVisibility(View.GONE);
					}

					// A single-row departure always sends a push for this student's finger_id.
					container.checkout_button.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v){
							AlertDialog.Builder builder = new AlertDialog.Builder(StudentListActivity.this);
							builder.setMessage(child.name + " 학생의 퇴실 정보를 PUSH로 발송하시겠습니까? (App이 설치되지 않은 학부모에게는 SMS로 발송됩니다.)");
							builder.setPositiveButton("확인", new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which){
									inout(child.finger_id, pushO, out);
								}
							});
							builder.setNegativeButton("취소", null);
							builder.show();
						}
					});
				}
			} else {
				// 입실 안함
				if("0".equals(child.child_state)){
					container.intime_textview.setVisibility(View.GONE);
					container.checkin_button.setVisibility(View.VISIBLE);

					container.outtime_textview.setText("--:--");
				} else {
					container.intime_textview.setVisibility(View.VISIBLE);
					container.checkin_button.setVisibility(View.GONE);
				}

				// The listener is attached either way; for non-enrolled students the button stays
				// hidden.
				container.checkin_button.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						AlertDialog.Builder builder = new AlertDialog.Builder(StudentListActivity.this);
						builder.setMessage(child.name + " 학생의 입실 정보를 PUSH로 발송하시겠습니까? (App이 설치되지 않은 학부모에게는 SMS로 발송됩니다.)");
						builder.setPositiveButton("확인", new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which){
								inout(child.finger_id, pushO, in);
							}
						});
						builder.setNegativeButton("취소", null);
						builder.show();
					}
				});

				container.checkout_button.setVisibility(View.GONE);
			}

			// 앱 사용 여부에 따라 Push/SMS 표시
			container.phone_imageview.setText("Y".equalsIgnoreCase(child.isUseApp) ? "Push" : "SMS");

			// 체크 여부
			container.check_button.setImageResource(child.checked ? R.drawable.ck_on : R.drawable.ck_off);

			// The toggle updates the model flag and the icon directly without redrawing the list,
			// and leaves all_check unchanged.
			container.check_button.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					if(child.checked){
						child.checked = false;
						((ImageButton)v).setImageResource(R.drawable.ck_off);
					} else {
						child.checked = true;
						((ImageButton)v).setImageResource(R.drawable.ck_on);
					}
				}
			});

			return convertView;
		}

		class Container{
			ImageButton check_button;
			TextView name_textview;
			TextView intime_textview;
			TextView outtime_textview;
			ImageButton checkin_button;
			ImageButton checkout_button;
			TextView phone_imageview;
			TextView number_textview;
			ImageButton current_info_button;
		}
	}

	/**
	 * Sets every visible row to the same flag, then redraws so the icons follow.
	 */
	private void setAllCheck(boolean check){
		Child child = null;
		int size = searchArray.size();
		for(int i = 0; i < size; i++){
			child = searchArray.get(i);
			child.checked = check;
		}
		setList();
	}

	/**
	 * Lowers the text scale in 0.1 steps on copies of the paint until the measured width fits
	 * realPixel, and records each step in childArray at position. If width shrinks in proportion,
	 * text 130 px wide with a limit of 100 stops at 0.7 (117, 104, then 91).
	 */
	public void setTextViewScale(TextView tv, int realPixel, String content, int position){
		float defaultScale = tv.getTextScaleX(); // 기존의 scale 값 백업
		Paint paint = tv.getPaint(); // 페인트 획득
		float scale = defaultScale;
		while(paint.measureText(content) > realPixel){
			paint = new Paint(paint);
			scale -= 0.1f; // 0.1씩 줄인다.

			paint.setTextScaleX(scale);
			Child child = childArray.get(position);
			child.scale = scale;
			childArray.set(position, child);
		}

		if(defaultScale != scale){
			tv.setTextScaleX(scale);
		}
	}

	/**
	 * SharedPreferences.Editor applies clear before the puts in the same edit regardless of call
	 * order, so after this commit the two auto-login flags are kept as false and every other login
	 * key is removed.
	 */
	private void logout(){
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("parent_auto_login", false);
		editor.putBoolean("manager_auto_login", false);
		editor.clear();
		editor.commit();

		InfoSingleton.getInstance().clearLogout();

		Intent intent = new Intent(this, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// badge_count is written after the clear and is kept; the broadcast asks the launcher to
		// show a zero badge for the intro screen.
		preferences.edit().putInt("badge_count", 0).commit();
		Intent i = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		i.putExtra("badge_count", 0);
		i.putExtra("badge_count_package_name", "com.pelmera.ybmengloo");
		i.putExtra("badge_count_class_name", "com.pelmera.ybmengloo.IntroActivity");

		sendBroadcast(i);

		startActivity(intent);
		finish();
	}

	/**
	 * CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and drops the screens above it;
	 * finish closes this one.
	 */
	private void goMain(){
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public void handleMessage(Message msg){
		switch(msg.what){
			case ALERT_HANDLER:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(false);

				// The no-network text gets a single OK button; every other ALERT_HANDLER text
				// offers retry or closing this screen.
				if(msg.obj.toString().equals("네트워크에 연결 할 수 없습니다.")){
					builder.setMessage(msg.obj.toString());
					builder.setPositiveButton("확인", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which){
						}
					});
				} else {
					builder.setMessage(msg.obj.toString());
					// "재시도" reruns the list request when that failed, else the login check. "확인"
					// closes this screen.
					final int list = msg.arg1;
					builder.setPositiveButton("재시도", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which){
							if(list > 0) {
								InfoSingleton singleton = InfoSingleton.getInstance();
								getCampusChild(singleton.managerId, singleton.campus_id, YBMEnglooPreference.getValue(StudentListActivity.this, "phone_number"), list == 2);
								return;
							}
							// 로그인 요청
							checkLogin(String.valueOf(YBMUtils.LOGIN_MODE + 1), YBMEnglooPreference.getValue(StudentListActivity.this, "phone_number")
									, preferences.getString("push_reg_id", ""), null);
						}
					});
					builder.setNegativeButton("확인", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which){
							finish();
						}
					});
				}

				builder.show();
				break;

			// The dialog cannot be dismissed; its only button logs the user out.
			case LOGIN_DU:
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setCancelable(false);
				dialog.setMessage(msg.obj.toString());
				dialog.setPositiveButton("확인", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which){
						// 로그아웃
						logout();
					}
				});
				dialog.show();
				break;

			case ALERT_FAIL:
				/*
				 * 입/퇴실 관련 ERROR
				 */
				AlertDialog.Builder dialog2 = new AlertDialog.Builder(this);
				dialog2.setCancelable(false);
				dialog2.setMessage(msg.obj.toString());
				dialog2.setPositiveButton("확인", null);
				dialog2.show();
				break;
		}

	}

	/*********************************************************************************************************************
	 * 
	 * Custom spinner
	 * 
	 *********************************************************************************************************************/
	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id){
			// Only position 1 acts; other positions leave searchArray as it is, which keeps search
			// results after searchList resets the spinner to 0.
			if(pos == 1){
				searchArray.clear();
				searchArray.addAll(childArray);
				setList();
			}
		}

		@Override
		public void onNothingSelected(AdapterView parent){
			// Do nothing.
		}
	}

	public class MyOnItemSelectedListener2 implements AdapterView.OnItemSelectedListener{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id){
			// Position 0 searches by name; every other position searches by id.
			if(pos == 0){
				SearchType = "name";
			} else {
				SearchType = "id";
			}
		}

		@Override
		public void onNothingSelected(AdapterView parent){
			// Do nothing.
		}
	}
}
