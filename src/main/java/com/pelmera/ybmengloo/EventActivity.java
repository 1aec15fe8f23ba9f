package com.pelmera.ybmengloo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmera.ybmengloo.parser.ErrorCode;
import com.pelmera.ybmengloo.parser.XmlParser;
import com.pelmera.ybmengloo.utils.BaseHandler;
import com.pelmera.ybmengloo.utils.IOnHandlerMessage;
import com.pelmera.ybmengloo.utils.MenuActivity;
import com.pelmera.ybmengloo.utils.WebUtil;
import com.pelmera.ybmengloo.utils.YBMUtils;
import com.pelmera.ybmengloo.vals.HandlerValues;
import com.pelmera.ybmengloo.vals.InfoSingleton;
import com.pelmera.ybmengloo.vals.NoticeEvent;
import com.pelmera.ybmengloo.vals.PreferencesValues;
import com.pelmera.ybmengloo.vals.YBMEnglooPreference;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 이벤트 페이지
 *
 */
public class EventActivity extends MenuActivity implements View.OnClickListener, ErrorCode, IOnHandlerMessage, HandlerValues, AdapterView.OnItemClickListener, PreferencesValues {

	private BaseHandler handler = new BaseHandler(this);

	private ListView listview;
	private ListAdapter adapter; // 이벤트 데이터 리스트를 아답터에 설정 후 리스트를 생성하는데 사용하는 아답터

	
	private ArrayList<NoticeEvent> eventArray = new ArrayList<NoticeEvent>(); // 로그인 후 이벤트 데이터를 저장하고 있는 리스트

	private SharedPreferences preferences = null; // 자동 로그인 사용하기 위한 로그인 정보를 저장하는 시스템 Preference
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice_event);

		init();
	}
	
	/**
	 * Runs after onCreate(), so init() has already set preferences. The type is LOGIN_MODE + 1:
	 * mode 0 (parent) sends "1" and mode 1 (manager) sends "2". checkLogin() uses it to pick the
	 * parent or the manager IDs.
	 */
	@Override
	public void onResume() {
		// 화면이 표시될 때마다 로그인 체크를 다시 함
		// 로그인 체크 호출
		checkLogin(String.valueOf(YBMUtils.LOGIN_MODE+1), YBMEnglooPreference.getValue(this, "phone_number"), preferences.getString("push_reg_id", ""), null);
		super.onResume();
	}
	
	 /**
	  * 안드로이드 백버튼 지정
	  */
	@Override
	public void onBackPressed() {
		// 메뉴가 열려있을 경우 닫음
		if (menu != null) {
			if (menu.isMenuShowing()){
				menu.showContent();
				return;
			}
			// goMain() starts the main page and finishes this activity; super.onBackPressed()
			// still runs afterwards. When menu is null, only the default back handling happens.
			goMain(); // 메인 페이지로 이동
		}
		super.onBackPressed();
	}

	// 초기 셋팅(메뉴, 이미지 이벤트 설정)
	// 해당 클래스에서만 사용할 수 있는 변수 사용시 해당 함수 내부에 구성해주세요.
	private void init() {
		// 로그인 정보 SharedPreference 설정
		preferences = getSharedPreferences("login", MODE_PRIVATE);
		menu = MenuManager.setMenu(menu, this, MenuManager.MENU3);

		// 해당 페이지의 타이틀 설정
		((TextView) findViewById(R.id.title_textview)).setText((YBMUtils.LOGIN_MODE == 1)? R.string.event_title1_text : R.string.event_title2_text);
		
		// 홈 이미지, 메뉴 이미지 클릭 이벤트 설정
		findViewById(R.id.home_button).setOnClickListener(this);
		findViewById(R.id.menu_button).setOnClickListener(this);
		
		// 전달 받은 EVENT DATA를 설정하는 ListView 설정
		listview = (ListView) findViewById(R.id.listview);
		listview.setOnItemClickListener(this);
	}

	// URL Connection
	private void loadData() {
		InfoSingleton info = InfoSingleton.getInstance();
		
		// 이벤트 데이터 요청하는 함수 호출
		if (YBMUtils.LOGIN_MODE == 0) { // 학부모 로그인인 경우
			startGetEventList(info.parentId, info.selectedChildID, YBMEnglooPreference.getValue(this, "phone_number"));
		} else { // 경영자 로그인인 경우
			// Manager values go into the parent_id/child_id parameters. In the request built by
			// startGetEventList(), campus_id becomes campus_ID and managerId becomes id.
			startGetEventList(info.campus_id, info.managerId, YBMEnglooPreference.getValue(this, "phone_number"));
		}
	}

	/**
	 * 로그인 체크 호출 함수
	 * 
	 * @param type 로그인 타입
	 * @param phone 휴대전화번호
	 * @param deviceid 푸시 토큰
	 */
	private void checkLogin(final String type, final String phone, final String deviceid, final Intent intent) {
		if (!YBMUtils.checkWIFI(this) && !YBMUtils.check3G(this)) {
			Message msg = new Message();
			msg.what = ALERT_HANDLER;
			msg.obj = "네트워크에 연결 할 수 없습니다.";
			handler.sendMessage(msg);
		} else {
			new AsyncTask<Void, Void, Object[]>() {
				@Override
				protected Object[] doInBackground(Void... params) {
					// The default retcode "-1" means that if the request throws, onPostExecute()
					// takes the error branch and shows ret[2].
					Object[] ret = new Object[4];
					ret[0] = "-1";
					ret[1] = "0";
					ret[2] = "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.";
					ret[3] = null;

					InfoSingleton info = InfoSingleton.getInstance();
					WebUtil web;
					try {
						web = new WebUtil(EventActivity.this);
						web.setParam("type", type); // 로그인 타입
						web.setParam("phone", phone);
						web.setParam("device_ID", deviceid);
						web.setParam("os_type", "2"); // OS종류 - 2:안드로이드
						web.setParam("ID", ("1".equals(type))?info.parentId:info.managerId); // 부모님ID 또는 경영자ID
						web.setParam("c_ID", ("1".equals(type))?info.selectedChildID:info.campus_id); // 자녀ID 또는 캠퍼스ID
						web.setParam("encrypt", "1"); // 암호화
						
						ret = XmlParser.post(getApplicationContext(), "https://www.service.example/mobile/engloo/app_login_check_v2.asp", web.getParam(), 10);
					} catch (IOException e) {
						e.printStackTrace();
						ret[2] = "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.";
					} catch (Exception e) {
						e.printStackTrace();
						ret[2] = "데이터 통신에 실패했습니다.";
					}
					return ret;
				}

				@Override
				protected void onPostExecute(Object[] result) {

					// On success the progress dialog stays open while loadData() fetches the list.
					// startGetEventList() dismisses it when that request returns.
					if (IS_OK.equals(result[0])) { // retcode 값이 1인경우(정상접속) 데이터 요청 함수 호출
						loadData();
					} else if (IS_FAILED.equals(result[0])){
						
						if (pDialog != null) {
							pDialog.dismiss();
						}
						
						// LOGIN_DU opens a non-cancellable dialog whose only button logs out.
						Message msg = new Message();
						msg.what = LOGIN_DU;
						msg.obj = getResources().getString(R.string.login_du_text);
						handler.sendMessage(msg);
						
					} else { // retcode 값이 1, 0이 아닌 모든경우(비정상접속, 네트워크 통신 실패 등) 오류창을 보여줌.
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
					pDialog.setCancelable(false); // 다이얼로그가 뜨는 동안 취소할 수 없도록 한다.
					pDialog.show(); // 다이얼로그를 보여줌
					super.onPreExecute();
				}
			}.execute();
		}
	}

	
	// 로그아웃 처리 (자동 로그인 정보 삭제 등 작업)
	private void logout() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("parent_auto_login", false); // 자동 로그인 기능을 사용하지 않음으로 변경
		editor.putBoolean("manager_auto_login", false); // 자동 로그인 기능을 사용하지 않음으로 변경
		// SharedPreferences.Editor applies clear() before the puts when committing, whatever the
		// call order. The "login" file therefore ends up holding only the two auto-login flags,
		// both set to false.
		editor.clear();
		editor.commit();
		
		InfoSingleton.getInstance().clearLogout(); // 앱에서 가지고 있는 로그인 사용자 정보 삭제
		
		// 로그아웃 후 로그인화면으로 이동
		Intent intent = new Intent(this, LoginActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses an existing LoginActivity and removes the activities
		// above it instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		// =================================배지================================
        preferences.edit().putInt("badge_count", 0).commit();
        // Resets the launcher badge to 0. GCMIntentService increments the same "badge_count" key
        // in the same "login" preferences on each push.
        Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        badgeIntent.putExtra("badge_count", 0); //초기화를 0으로
        badgeIntent.putExtra("badge_count_package_name", "com.pelmera.ybmengloo");
        badgeIntent.putExtra("badge_count_class_name", "com.pelmera.ybmengloo.IntroActivity");
        
        sendBroadcast(badgeIntent);
		// =================================배지================================		
		
		startActivity(intent);
		
		finish();

	}

	/**
	 * 메인 페이지로 이동
	 */
	private void goMain() {
		
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);

		finish();
	}

	/**
	 * 이벤트 데이터 요청 및 리스트에 데이터 설정을 위한 함수 호출
	 * 
	 * @param parent_id 부모님 아이디
	 * @param child_id 자녀 아이디
	 * @param phoneNumber 휴대전화번호
	 */
	private void startGetEventList(final String parent_id, final String child_id, final String phoneNumber) {
		new AsyncTask<Void, Void, Object[]>() {
			@Override
			protected Object[] doInBackground(Void... params) {
				Object[] ret = new Object[4];
				ret[0] = "0";
				ret[1] = "0";
				ret[2] = "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.";
				ret[3] = null;

				try {
					WebUtil web = new WebUtil(EventActivity.this);
					web.setParam("phone", phoneNumber);
					
					if( YBMUtils.LOGIN_MODE == 1 ) {
						web.setParam("id", child_id);
						web.setParam("campus_ID", parent_id);
					} else {
						web.setParam("child_id", child_id);
						web.setParam("parent_id", parent_id);
					}
					web.setParam("type", "1");
					web.setParam("encrypt", "1"); // 암호화

					if( YBMUtils.LOGIN_MODE == 1 )
						ret = XmlParser.post(getApplicationContext(), "https://www.service.example/mobile/engloo/Campus_board_list.asp", web.getParam(), 2);
					else
						ret = XmlParser.post(getApplicationContext(), "https://www.service.example/mobile/engloo/App_board_list.asp", web.getParam(), 2);
				} catch (IOException e) {
					e.printStackTrace();
					ret[2] = "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.";
				} catch (Exception e) {
					e.printStackTrace();
					ret[2] = "데이터 통신에 실패했습니다.";
				}

				return ret;
			}

			@Override
			protected void onPostExecute(Object[] result) {
				
				if (pDialog != null) {
					pDialog.dismiss();
				}
				
				if (IS_OK.equals(result[0])) {
					// 요청 후 성공시 EVENT DATA를 저장한 리스트를 ListView에 설정함
					eventArray = (ArrayList<NoticeEvent>) result[3];
					setList();
				} else {
					
					Message msg = new Message();
					msg.what = ALERT_HANDLER;
					msg.obj = result[2];
					// result[1] must be a numeric string or parseInt throws here. The default "0"
					// keeps the retry button, while 300 removes it in handleMessage().
					msg.arg1 = Integer.parseInt(result[1].toString());
					handler.sendMessage(msg);

				}
				super.onPostExecute(result);
			}

			@Override
			protected void onPreExecute() {
				if (pDialog != null) {
					pDialog.setCancelable(false); // 다이얼로그가 뜨는 동안 취소할 수 없도록 한다.
					pDialog.show(); // 다이얼로그를 보여줌
				}
				super.onPreExecute();
			}
		}.execute();
	}
	
	// 초기에 데이터 셋팅을 위한 함수
	private void setList() {
		// 아답터가 null인경우 리스트와 연결하고 아니면 아답터의 데이터를 변경하여 리스트에 적용해주기 위해 notifyDataSetChanged()를 이용함
		if (adapter == null) {
			// The adapter reads the eventArray field on every call. Replacing the list reference
			// after a reload is therefore picked up by notifyDataSetChanged().
			adapter = new ListAdapter();
			listview.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		
		if (menu != null)
			MenuManager.refreshCount(menu);

	}

	// 이미지 버튼 클릭 이벤트
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.home_button: // 홈 아이콘 클릭
			goMain();
			break;
		case R.id.menu_button: // 메뉴 아이콘 클릭
			menu.toggle();
			break;
		}

	}
	
	// 다른 페이지에서 결과를 받아 돌아왔을 때 처리
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK) {

			switch (requestCode) {
			case 0: // 메인 페이지로 이동
				Intent intent = new Intent(this, MainActivity.class);
				// Without SINGLE_TOP, a standard-mode MainActivity already in the stack is
				// finished and recreated rather than reused.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

				finish();
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	@Override
	public void handleMessage(Message msg) {
		
		AlertDialog.Builder dlg;
		switch (msg.what) {
		case ALERT_HANDLER:
			dlg = new AlertDialog.Builder(this);
			dlg.setCancelable(false);
			// 네트워크 연결오류 메시지인 경우 재시도 기능을 빼도록 작성하였음.
			if( msg.obj.toString().equals("네트워크에 연결 할 수 없습니다.") ) {
				dlg.setMessage(msg.obj.toString());
				dlg.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
			} else {
				dlg.setMessage(msg.obj.toString());

				// 300 오류로 반환된 경우 재시도 버튼을 빼도록 처리
				if(msg.arg1 != 300) {
					dlg.setPositiveButton("재시도", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							loadData();
						}
					});
				}									
				// Confirming closes this page.
				dlg.setNegativeButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
			}
			dlg.show();
			break;
		case LOGIN_DU:
			dlg = new AlertDialog.Builder(this);
			dlg.setCancelable(false);
			dlg.setMessage(msg.obj.toString());
			dlg.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					logout();
				}
			});
			dlg.show();
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		InfoSingleton info = InfoSingleton.getInstance();
		NoticeEvent item = eventArray.get(position);
		
		// 이벤트 데이터를 클릭한 데이터의 게시글 상세 페이지로 이동하기 위해 intent사용하여 이동.
		Intent intent = new Intent( EventActivity.this, NoticeEventDetailActivity.class );
		intent.putExtra("menutype", MenuManager.MENU3);
		
		// The detail page receives the same identifiers as the list request, as a hand-built form
		// body. The manager variant adds camp_name.
		if( YBMUtils.LOGIN_MODE == 0) {
			intent.putExtra("url", eventArray.get(position).url);
			intent.putExtra("post", "child_id="+info.selectedChildID+"&parent_id="+info.parentId+"&phone="+ YBMEnglooPreference.getValue(EventActivity.this, "phone_number")+"&type=1&idx="+item.list_id+"&num="+item.list_num);
		} else {
			intent.putExtra("url", eventArray.get(position).url);
			intent.putExtra("post", "id="+info.managerId+"&campus_ID="+info.campus_id+"&phone="+ YBMEnglooPreference.getValue(EventActivity.this, "phone_number") +"&type=1&idx="+item.list_id+"&num="+item.list_num+"&camp_name="+info.campus_name);
		}
		
		startActivity(intent);
		// Finished so that going back from the detail page does not return to this list.
		finish();
	}

	// 해당 클래스에서 사용하는 아답터
	// 데이터를 뿌려주기 위한 클래스
	private class ListAdapter extends BaseAdapter {

		private LayoutInflater inflater = LayoutInflater.from(EventActivity.this);
		Container container;

		@Override
		public int getCount() {
			return eventArray.size();
		}

		@Override
		public Object getItem(int position) {
			return eventArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row IDs are list positions, not server identifiers.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {

				convertView = inflater.inflate(R.layout.notice_event_row, null);

				// 아래의 컨테이너 변수들은 어댑터 내에서 중복 생성을 방지하기 위해 사용함.
				container = new Container();
				container.title_textview = (TextView)convertView.findViewById(R.id.title_textview);
				container.date_textview = (TextView)convertView.findViewById(R.id.date_textview);
				container.count_textview = (TextView)convertView.findViewById(R.id.count_textview);
				container.new_image = (ImageView) convertView.findViewById(R.id.list_new_image);
				
				convertView.setTag(container);

			} else {
				container = (Container) convertView.getTag();
			}

			NoticeEvent item = eventArray.get(position); // 현재 인덱스의 데이터
			container.title_textview.setText(item.list_title);
			container.date_textview.setText(item.date);
			
			// reply_count must parse as an integer once trimmed, and values below 1 hide the
			// count. Null or blank leaves the view's visibility as it was.
			if(item.reply_count != null && !"".equals(item.reply_count.trim())) {
				if(Integer.parseInt(item.reply_count.trim()) < 1) {
					container.count_textview.setVisibility(View.INVISIBLE);
				} else {
					container.count_textview.setVisibility(View.VISIBLE);
					container.count_textview.setText(item.reply_count);
				}
			}
			
		
			// Only "Y", in any case, marks an item as read. Null or any other value shows the new
			// marker.
			if("Y".equalsIgnoreCase(item.read_chk))
				container.new_image.setVisibility(View.GONE);
			else
				container.new_image.setVisibility(View.VISIBLE);

			return convertView;
		}
		
		
		// convertView에서 찾은 Controller 리스트 를 저장해 놓는 부분 
		// 반복적으로 인플레이션 시킨 레이아웃에서 findViewById 수행 반복을 없애기 위한 Holder 패턴 클래스
		private class Container {
			TextView title_textview;
			TextView date_textview;
			TextView count_textview;
			ImageView new_image;
		}
	}
}
