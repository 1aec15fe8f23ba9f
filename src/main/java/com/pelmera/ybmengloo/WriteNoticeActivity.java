/*
 * Lets a campus user write a notice for selected students and deliver it in two stages: a
 * registration post to the server, then a per-student round of push requests or SMS compose
 * screens. Who receives it is kept as checked flags on the shared InfoSingleton childArray. Those
 * flags are copied in from the launching intent, used by the label and the ID builders, and
 * cleared one by one as each student is served. Registration must succeed first, because the index
 * it returns in result[3] goes into every push's type value and is reused by the SEND_FAIL retry.
 * Network work runs in AsyncTasks that show pDialog while they run and report failures through the
 * handler.
 */
package com.pelmera.ybmengloo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmera.ybmengloo.parser.ErrorCode;
import com.pelmera.ybmengloo.parser.XmlParser;
import com.pelmera.ybmengloo.utils.BaseActivity;
import com.pelmera.ybmengloo.utils.BaseHandler;
import com.pelmera.ybmengloo.utils.IOnHandlerMessage;
import com.pelmera.ybmengloo.utils.MenuActivity;
import com.pelmera.ybmengloo.utils.Permission;
import com.pelmera.ybmengloo.utils.WebUtil;
import com.pelmera.ybmengloo.utils.YBMUtils;
import com.pelmera.ybmengloo.vals.Child;
import com.pelmera.ybmengloo.vals.HandlerValues;
import com.pelmera.ybmengloo.vals.InfoSingleton;
import com.pelmera.ybmengloo.vals.PreferencesValues;
import com.pelmera.ybmengloo.vals.YBMEnglooPreference;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class WriteNoticeActivity extends BaseActivity implements View.OnClickListener,ErrorCode,HandlerValues,IOnHandlerMessage,PreferencesValues,Permission.PermissionResponse {
	/**
	 * Built with this activity, which implements IOnHandlerMessage; the ALERT_HANDLER and
	 * SEND_FAIL messages posted by the tasks below go here.
	 */
	private BaseHandler handler = new BaseHandler(this);
	private TextView toTextView; 
	private EditText messageBox;
	private SharedPreferences preferences;
	/**
	 * Index returned by the registration post; kept in a field so the SEND_FAIL retry can resend
	 * pushes without registering again.
	 */
	private String regIndex;
	Permission permission;

	/**
	 * Request code for the student picker; onActivityResult refreshes the recipient label only for
	 * this code.
	 */
	private final int REQUEST_STUDENT_LIST = 0;
	/**
	 * First holds the children passed in the intent, then is replaced by the list fetched in
	 * getCampusStudent.
	 */
	private ArrayList<Child> tempArray = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_write_notice_new);
		
		init();
	}
	
	@Override
	public void onBackPressed() {
		backList();
	}
	
	private void backList() {
		Intent listIntent = new Intent(this,AlarmRenewalActivity.class);
		listIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(listIntent);
		this.finish();
	}
	
	private void init(){
		// Null when the extra is absent; setCheck tolerates that and only refreshes the label.
		tempArray = getIntent().getParcelableArrayListExtra("childArray");
		preferences = getSharedPreferences("login",0);
		View back_button = findViewById(R.id.back_button);
		back_button.setOnClickListener(this);
	
		View menuButton = findViewById(R.id.menu_button);
		menuButton.setOnClickListener(this);
		
		View sendButton = findViewById(R.id.send_button);
		sendButton.setOnClickListener(this);

		View toListButton = findViewById(R.id.to_listbutton);
		toListButton.setOnClickListener(this);

		messageBox = (EditText) findViewById(R.id.message_edittext);

		toTextView = (TextView) findViewById(R.id.to_textview);
		toTextView.setOnClickListener(this);
		
		InfoSingleton.getInstance().clearChildCheck(false);
		setCheck();
	}
	
	/**
	 * For each child from the intent, finds the shared child with the same id and copies its
	 * checked flag; ids with no match are ignored. For example, intent children A (checked) and B
	 * against shared A and C leave A checked and C untouched. Any exception, such as a null id,
	 * calls clearChildCheck(false) instead.
	 */
	private void setCheck() {
		try {
			if (tempArray != null && tempArray.size() > 0 ){
				ArrayList<Child> childArray = InfoSingleton.getInstance().childArray;
				if (childArray != null && childArray.size() > 0){
					int size1 = tempArray.size();
					for(int i = 0; i < size1; i++){
						int size2 = childArray.size();
						for(int j = 0; j < size2; j++){
							Child child1 = tempArray.get(i);
							Child child2 = childArray.get(j);
							if (child1.id.equals(child2.id)){
								childArray.get(j).checked = tempArray.get(i).checked;	
								break;
							}
						}
					}
				}
			}
			// Runs even when nothing was copied, so the placeholder text appears for an empty
			// selection.
			setToText();
		}catch (Exception ex){
			ex.printStackTrace();
			InfoSingleton.getInstance().clearChildCheck(false);
		}
	}
	
	/**
	 * Counts checked children in the shared list and labels the recipient field with one name plus
	 * the count of the others. With three children checked, the label is that name + " 외 2명".
	 * Returns the count, which checkData uses to require at least one recipient.
	 */
	private int setToText(){
		InfoSingleton singleton = InfoSingleton.getInstance();
		ArrayList<Child> list = singleton.childArray;
		int to = 0;
		int size = list.size();
		String toText = null;
		for(int i = 0; i < size ; i++){
			Child temp = list.get(i);
			if (temp.checked) {
				// The name stays null or empty only while no usable name has been seen, so a
				// checked child with an empty name lets the next checked child's name be shown.
				if(toText == null || "".equals(toText))
					toText = temp.name;
				to++;
			}
		}
		if (to > 0) {
        	toTextView.setTextColor(Color.BLACK);
        	if (to == 1) {
        		toTextView.setText(toText);
        	} else {
        		toTextView.setText(toText + " 외 " + (to-1) + "명");
        	}
		} else {
			toTextView.setTextColor(Color.parseColor("#b2b2b2"));
			toTextView.setText("수신인을 선택하세요.");
		}
		
		return to;
	}
	
	private void sending(){
		if(checkData()){
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage("알림장을 전송하시겠습니까?");
			dialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AsyncTask<Void, Void, Object[]> task = new AsyncTask<Void, Void, Object[]>() {
						
						@Override
						protected void onPreExecute() {
							pDialog.setCancelable(false);
							pDialog.show();
							super.onPreExecute();
						}

						@Override
						protected Object[] doInBackground(Void... params) {
							// Starts as a failure ("0" in slot 0), so a thrown exception still
							// reaches onPostExecute as a failure; only the message in slot 2
							// depends on the exception type.
							Object[] result = { "0" , "0", "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.",null};
							try {
								InfoSingleton singleton = InfoSingleton.getInstance();
								WebUtil util = new WebUtil(WriteNoticeActivity.this);
								util.setParam("phone", YBMEnglooPreference.getValue(WriteNoticeActivity.this, "phone_number"));
								util.setParam("campus_id", singleton.campus_id);
								util.setParam("type", "1");
								util.setParam("content", messageBox.getText().toString().trim());
								// Both ID strings are built in the same list order, so position n
								// in each refers to the same checked child.
								util.setParam("parent_ID", getParentID());
								util.setParam("child_ID", getChildID());
								util.setParam("encrypt", "1");
								result = XmlParser.post(getApplicationContext()
										, "https://www.campus.example/mobile/engloo/Campus_noti_reg.asp",
										util.getParam(),
										11);
							} catch (IOException e) {
								e.printStackTrace();
								result[2] = "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.";
							} catch (Exception e) {
								e.printStackTrace();
								result[2] = "데이터 통신에 실패했습니다.";
							}
							
							return result;
						}
						
						@Override
						protected void onPostExecute(Object[] result) {
							if(pDialog != null)
								pDialog.dismiss();
							// On success slot 3 is read as the registration index and the
							// per-student delivery starts; otherwise the server or exception
							// message from slot 2 is shown.
							if(IS_OK.equals(result[0])){
								Toast.makeText(getApplicationContext(), "알림장이 등록되었습니다.", Toast.LENGTH_SHORT).show();
								regIndex = (String) result[3];
								sendMessage(regIndex);

							}else{
								Message msg = new Message();
								msg.what = ALERT_HANDLER;
								msg.obj = result[2];
								handler.sendMessage(msg);
							}
							super.onPostExecute(result);
						}
					};
					task.execute();
				}
			});
			dialog.setNegativeButton("취소", null);
			dialog.show();
		}
	}
	/**
	 * Walks the checked children in list order. App users with option_allim "Y" get a push post.
	 * App users without it count as delivered. Everyone else gets an SMS compose screen. Each
	 * served child is unchecked, so after a failure a retry only reaches the failed child and
	 * those after it.
	 */
	private void sendMessage(final String regIndex){
		AsyncTask<Void, Void, Object[]> task = new AsyncTask<Void, Void, Object[]>(){

			@Override
			protected void onPreExecute() {
				pDialog.setCancelable(false);
				pDialog.show();
				super.onPreExecute();
			}
			@Override
			protected Object[] doInBackground(Void... params) {
				// Starts as a failure, so a round that finds no checked child reports SEND_FAIL.
				Object[] result = { "0" , "0", "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.",null};
				try {
					InfoSingleton singleton = InfoSingleton.getInstance();
					ArrayList<Child> list = singleton.childArray;
					int size = list.size();
					Child child;
					for(int i = 0; i < size ; i++){
						child = list.get(i);
						if(child.checked){
							if("Y".equalsIgnoreCase(child.isUseApp)) {
								if("Y".equalsIgnoreCase(child.option_allim)){
									WebUtil util = new WebUtil(WriteNoticeActivity.this);
									util.setNormalParam("devicetype",child.os_type);
									util.setNormalParam("deviceToken",child.push_token);
									// Unlike the registration post, the message body is
									// URL-encoded as UTF-8 here before it is set.
									util.setNormalParam("message",URLEncoder.encode(messageBox.getText().toString().trim(), "utf-8"));
									// Links the push to the registered notice; an index of 57
									// gives "101_57".
									util.setNormalParam("type", "101_" + regIndex);
									util.setNormalParam("isDevPush","1");
									util.setNormalParam("par_ID",child.parent_id);
									util.setNormalParam("stu_ID",child.id);
									util.setNormalParam("cam_ID",singleton.campus_id);
									util.setNormalParam("characterSet", "u");
									util.setNormalParam("selfclose", "n");
									result = XmlParser.post(getApplicationContext()
											, "https://www.campus.example/mobile/engloo/enlgoo_push.asp",
											util.getParam(),
											7);
								}else{
									// Opted-out app users are treated as served, so the loop goes
									// on and they are unchecked.
									result[0] = IS_OK;
								}
								// A successful push unchecks the child. A failed one stops the
								// loop with the failure left in result, and that child and all
								// later ones stay checked for the retry.
								if(IS_OK.equals(result[0])){
									child.checked = false;
								}else{
									break;
								}
							} else {
								// SMS path: one compose screen is opened per child, with the body
								// cut to 80 bytes by substring80. It counts as success once the
								// intent is started, whether or not the message is sent.
								String content = messageBox.getText().toString().trim();
								
								Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + child.phone));
								smsIntent.putExtra("sms_body", substring80(content));
								
								startActivity(smsIntent);
								result[0] = IS_OK;
								child.checked = false;
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					// Marks failure explicitly, because result may already hold IS_OK from an
					// earlier child.
					result[0]=IS_FAILED;
					result[2] = "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.";
				} catch (Exception e) {
					e.printStackTrace();
					result[0]=IS_FAILED;
					result[2] = "데이터 통신에 실패했습니다.";
				}
				
				return result;
			}
			protected void onPostExecute(Object[] result) {
				if(pDialog != null)
					pDialog.dismiss();
				// On success the label is reset directly instead of through setToText; the flags
				// were already cleared per child.
				if(IS_OK.equals(result[0])){
					messageBox.setText("");
					toTextView.setTextColor(Color.parseColor("#b2b2b2"));
					toTextView.setText("수신인을 선택하세요.");	
					Toast.makeText(getApplicationContext(), "알림 전송 완료", Toast.LENGTH_SHORT).show();
				}else{
					Message msg = new Message();
					msg.what = SEND_FAIL;
					msg.obj = "알림장 전송에 실패하였습니다. 다시 전송하시겠습니까?";
					handler.sendMessage(msg);
				}
				super.onPostExecute(result);
			};
		};
		task.execute();
	}

	/**
	 * Greedy cut: adds characters while the byte length from YBMUtils.getStringByteLength stays at
	 * 80 or less. If adding character k would go past 80, the first k-1 characters are returned.
	 * Each step measures the whole prefix again.
	 */
	private String substring80(String str){
		StringBuilder strBuilder = new StringBuilder();
		int len = str.length();
		char temp;
		for(int index=0; index < len; index++){
			temp = str.charAt(index);
			if (YBMUtils.getStringByteLength(strBuilder.toString()+temp) > 80)
				return strBuilder.toString();
			strBuilder.append(temp);
		}
		
		return strBuilder.toString();
	}
	
	/**
	 * Recipients are checked before the message, and only the first failing rule shows a dialog.
	 * Calling setToText here also refreshes the label.
	 */
	private boolean checkData(){
		boolean check = true;
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setPositiveButton("확인",null);
		// Zero checked children blocks sending before any network call.
		if(setToText() < 1){
			check = false;
			dialog.setMessage("수신인을 선택하세요.");
			dialog.show();
		} else if(messageBox.getText().toString().trim().length() < 1){
			check = false;
			dialog.setMessage("메시지를 입력하세요.");
			dialog.show();
		} 
		return check;
	}
	
	/**
	 * Joins the parent_id of each checked child with a trailing comma, e.g. "P1,P2,"; returns an
	 * empty string when none are checked. A parent shared by two checked children appears twice.
	 */
	private String getParentID(){
		StringBuilder builder = new StringBuilder();
		InfoSingleton singleton = InfoSingleton.getInstance();
		ArrayList<Child> list = singleton.childArray;
		int size = list.size();
		Child child;
		for(int i = 0; i < size; i++){
			child = list.get(i);
			if(child.checked){
				builder.append(child.parent_id);
				builder.append(",");
			}
		}
		return builder.toString();
	}

	/**
	 * Same walk as getParentID, so the two lists line up by position.
	 */
	private String getChildID(){
		StringBuilder builder = new StringBuilder();
		InfoSingleton singleton = InfoSingleton.getInstance();
		ArrayList<Child> list = singleton.childArray;
		int size = list.size();
		Child child;
		for(int i = 0; i < size; i++){
			child = list.get(i);
			if(child.checked){
				builder.append(child.id);
				builder.append(",");
			}
		}
		return builder.toString();
	}

	/**
	 * 학생 선택 화면 열기.
	 */
	private void goList(){
		Intent toListIntent = new Intent(this,AlarmSelectStudentDialog.class);
		startActivityForResult(toListIntent,REQUEST_STUDENT_LIST);
	}

	/**
	 * 지점 학생의 알림 수신 정보를 갱신한 뒤 학생 선택 화면을 연다.
	 */
	private void getCampusStudent(final String phoneString, final String manager_id_save, final String app_version, final String no_app_version){
		// Needs a stored push_reg_id; if it is blank, the task fails without any network call.
		// Otherwise it posts the campus request, takes slot 3 as the fetched children and copies
		// only the push-related fields onto shared children with matching ids. Checked flags and
		// any children missing from the fetch are left as they were. The picker opens only on
		// success.
		AsyncTask<Void, Void, Object[]> task = new AsyncTask<Void, Void, Object[]>(){

			@Override
			protected void onPreExecute() {
				pDialog.setCancelable(false);
				pDialog.show();
				super.onPreExecute();
			};

			@Override
			protected Object[] doInBackground(Void... params) {
				Object[] result = { "0", "0",
						"데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.", null };
				try {
					String push_id = preferences.getString(
							"push_reg_id", "");
					if (push_id == null || "".equals(push_id.trim())) {
						// 알림을 받을 수 없는 상황.
						result[2] = "알림 등록에 실패했습니다.";
						return result;
					}

					preferences.edit().putString("push_reg_id", push_id).commit();

					WebUtil util = new WebUtil(WriteNoticeActivity.this);
					util.setParam("phone", phoneString);
					util.setParam("id", manager_id_save);
					util.setParam("campus_ID", InfoSingleton.getInstance().campus_id);
					util.setParam("encrypt", "1");

					result = XmlParser.post(getApplicationContext(), "https://www.campus.example/mobile/engloo/Campus_attend.asp",
							util.getParam(),
							8);
					// Overwrites the intent-supplied list kept in the field.
					tempArray = (ArrayList<Child>) result[3];
					ArrayList<Child> list = InfoSingleton.getInstance().childArray;

					int lsize = list.size();
					int tsize = tempArray.size();

					// Nested match by id; the inner break stops at the first fetched child with
					// that id.
					for(int i = 0; i < lsize ; i++){
						Child original = list.get(i);
						for(int x = 0 ; x < tsize ; x++){
							Child temp = tempArray.get(x);
							if (original.id.equals(temp.id)) {
								original.option_allim = temp.option_allim;
								original.push_token = temp.push_token;
								original.isUseApp = temp.isUseApp;
								original.os_type = temp.os_type;
								break;
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					result[2] = "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.";
				} catch (Exception e) {
					e.printStackTrace();
					result[2] = "데이터 통신에 실패했습니다.";
				}
				return result;
			}

			protected void onPostExecute(Object[] result) {
				if(pDialog != null)

					pDialog.dismiss();
				if (IS_OK.equals(result[0])) {
					goList();
				} else {
					Message msg = new Message();
					msg.what = ALERT_HANDLER;
					msg.obj = "학생 리스트를 불러오는데 실패했습니다.";
					handler.sendMessage(msg);
				}

				super.onPostExecute(result);

			};
		};
		task.execute();
	}

	/**
	 * 클릭 리스너
	 */
	@Override
	public void onClick(View v) {
		// The recipient button and the recipient label both refresh student data before opening
		// the picker.
		switch(v.getId()){
			case R.id.back_button:
				backList();
				break;
			case R.id.menu_button:
				Intent menuIntent = new Intent(WriteNoticeActivity.this, MenuActivity.class);
				menuIntent.putExtra("menu_id", "alarm");
				startActivity(menuIntent);
				// 화면 오른쪽 애니메이션.
				overridePendingTransition(
						R.anim.slide_from_right,
						R.anim.slide_to_left
				);

				break;
			case R.id.send_button:
				// Both branches call sending; from API 23 up, an exception from sending shows a
				// contact-the-administrator dialog, while below that it is not caught here.
				if(Build.VERSION.SDK_INT >= 23) {
					try {
						sending();
					}catch(Exception e){
						e.printStackTrace();
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage("관리자에게 문의바랍니다.")
								.setCancelable(false)
								.setPositiveButton("확인", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

									}
								});//end click
						AlertDialog alert = builder.create();
						alert.show();
					}
				}else{
					sending();
				}
				break;
			case R.id.to_listbutton:
				// Passes null and "2" as the two version arguments, the same values as the
				// recipient-label case.
				getCampusStudent(YBMEnglooPreference.getValue(WriteNoticeActivity.this, "phone_number")
						, YBMEnglooPreference.getValue(WriteNoticeActivity.this, "manager_id_save")
						, null
						, "2");
				break;
			case R.id.to_textview:
				getCampusStudent(YBMEnglooPreference.getValue(WriteNoticeActivity.this, "phone_number")
						, YBMEnglooPreference.getValue(WriteNoticeActivity.this, "manager_id_save")
						, null
						, "2");
				break;
		}
	}

	/**
	 * 액티비티 리절트..
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK return from the picker recomputes the label from the shared checked
		// flags.
		if(resultCode == RESULT_OK){
			if(requestCode == REQUEST_STUDENT_LIST){
				setToText();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 핸들러!!
	 */
	@Override
	public void handleMessage(Message msg) {
		// ALERT_HANDLER shows a plain alert with the text in msg.obj. SEND_FAIL offers to resend the
		// push with the last registered index, without registering the notice again.
		switch(msg.what){
			// Shows the text passed in msg.obj with a single confirm button.
			case ALERT_HANDLER:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(msg.obj.toString());
				builder.setPositiveButton("확인",null);
				builder.show();
				break;
			case SEND_FAIL:
				// Not cancelable, so the user must choose between retrying and dismissing.
				AlertDialog.Builder resendD = new AlertDialog.Builder(this);
				resendD.setCancelable(false);
				resendD.setMessage(msg.obj.toString());
				resendD.setPositiveButton("재시도",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendMessage(regIndex);
					}
				});
				resendD.setNegativeButton("확인",null);
				resendD.show();
				break;
		}
	}
	@Override
	public void Permission(boolean isGranted, boolean hasRequested) {
		if(isGranted){
			sending();
		}
	}
}
