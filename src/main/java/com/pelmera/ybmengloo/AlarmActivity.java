/*
 * Shows a grid of notice cards in three tabs for the logged-in parent or director account, as
 * chosen by YBMUtils.LOGIN_MODE. Each onResume runs a login check, which is posted only when Wi-Fi
 * or mobile data is up. Only when that check returns IS_OK does loadData request the notice list,
 * whose SparseArray payload, keyed by tab 1 to 3, is stored in sparse and read by GridAdapter
 * through the current selectType. Tapping a tab switches selectType and refreshes the grid and
 * badges, while tapping an unread card posts a read check before AlarmDetailDailog opens. Results
 * and errors reach the user through BaseHandler messages handled in handleMessage.
 */
package com.pelmera.ybmengloo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmera.ybmengloo.parser.ErrorCode;
import com.pelmera.ybmengloo.parser.XmlParser;
import com.pelmera.ybmengloo.utils.BaseHandler;
import com.pelmera.ybmengloo.utils.IOnHandlerMessage;
import com.pelmera.ybmengloo.utils.MenuActivity;
import com.pelmera.ybmengloo.utils.WebUtil;
import com.pelmera.ybmengloo.utils.YBMUtils;
import com.pelmera.ybmengloo.vals.Alarm;
import com.pelmera.ybmengloo.vals.AppAlarm;
import com.pelmera.ybmengloo.vals.HandlerValues;
import com.pelmera.ybmengloo.vals.InfoSingleton;
import com.pelmera.ybmengloo.vals.PreferencesValues;
import com.pelmera.ybmengloo.vals.YBMEnglooPreference;

import java.io.IOException;

/**
 * 학부모, 원장알림장 클래스
 */
public class AlarmActivity extends MenuActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
			IOnHandlerMessage, HandlerValues, ErrorCode, PreferencesValues {

	private GridView gridview; //그리드뷰
	private GridAdapter gridAdapter = null; //그리드뷰 어댑터

	private Button alarm1Button; //알림장 타입
	private Button alarm2Button; //Q&A 타입
	private Button alarm3Button; //공지사항 타입
	private Button writeButton; //쓰기버튼

	private ProgressDialog pDialog = null; //다이얼로그
	/**
	 * Passes this activity as the IOnHandlerMessage target, so every Message sent from the tasks
	 * below ends up in handleMessage.
	 */
	private BaseHandler handler = new BaseHandler(this); //핸들러

    private TextView menu1_badge;
    private TextView menu2_badge;
    private TextView menu3_badge;

	/**
	 * Filled only after a successful list request; GridAdapter, setGridView and onItemClick all
	 * dereference it, so none of them may run before getAlarmData succeeds.
	 */
	private SparseArray<AppAlarm> sparse = null; //데이터 스파스

	/**
	 * Doubles as the guard value for the tab buttons: onClick only refreshes when the clicked tab
	 * differs from this value.
	 */
	private int selectType = 1; //현재 선택타입
	private SharedPreferences preferences = null; //쉐어드 프리퍼런스

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm);

		init();
	}

	@Override
	public void onResume () {
		// Relies on init having set preferences in onCreate, which always runs before onResume.
		// Because the check repeats on every resume, returning from the detail popup reloads the
		// list and picks up the server's new read state.
		checkLogin(String.valueOf(YBMUtils.LOGIN_MODE + 1), YBMEnglooPreference.getValue(this, "phone_number") , preferences.getString("push_reg_id", ""), null);
		super.onResume();
	}
	@Override
	public void onBackPressed () {

        // When the side menu is open, back only closes it. Otherwise goMain finishes this activity
        // before super.onBackPressed runs; with no menu at all, only the default back handling
        // applies.
        if(menu != null) {
            if(menu.isMenuShowing()){
                menu.showContent();
                return;
            }else
                goMain();
        }

        super.onBackPressed();
	}

	/**
	 * 컴포넌트 초기화
	 */
	private void init () {

		// A caller can open a particular tab with the "selectType" extra (1 to 3); the value is
		// kept until the list arrives and is then applied in getAlarmData.onPostExecute.
		selectType = getIntent().getIntExtra("selectType", 1); //* 처음 선택할 탭

		preferences = getSharedPreferences("login", 0);


        menu = MenuManager.setMenu(menu, this, MenuManager.MENU2);
		findViewById(R.id.menu_button).setOnClickListener(this); //사이드 메뉴
        findViewById(R.id.home_button).setOnClickListener(this); //홈버튼

		alarm1Button = (Button) findViewById(R.id.alarm1_button); //알림장
		alarm1Button.setOnClickListener(this);

		alarm2Button = (Button) findViewById(R.id.alarm2_button); //Q&A
		alarm2Button.setOnClickListener(this);

		alarm3Button = (Button) findViewById(R.id.alarm3_button); //공지사항
		alarm3Button.setOnClickListener(this);

		/**
		 * 원장일 경우 쓰기버튼 달고 알림장 버튼 변경
		 */
		if(YBMUtils.LOGIN_MODE == 1) { //원장
			writeButton = (Button) findViewById(R.id.write_button);
			writeButton.setVisibility(View.VISIBLE);
			writeButton.setOnClickListener(this);

			alarm1Button.setBackgroundResource(R.drawable.button_alarm1_1_on);
			alarm2Button.setBackgroundResource(R.drawable.selector_alarm2_1_button);

			if("N".equals(InfoSingleton.getInstance().admin_kind)) {
				findViewById(R.id.alarm2_frame).setVisibility(View.GONE);
			}
		}

		gridview = (GridView) findViewById(R.id.gridview);
		gridview.setOnItemClickListener(this);

	}

	/**
	 * 데이터로딩
	 */
	private void loadData () { //데이터 로딩

		InfoSingleton is = InfoSingleton.getInstance();

		// Mode 0 sends the selected child and parent IDs; any other mode sends the manager ID and
		// campus ID in the same two argument slots.
		if(YBMUtils.LOGIN_MODE == 0) {
			((TextView) findViewById(R.id.title_student_textview)).setText("학부모 알림장 (" + is.selectedChildName + ")");

			getAlarmData(is.selectedChildID, is.parentId, YBMEnglooPreference.getValue(this, "phone_number"));
		} else {

			((TextView) findViewById(R.id.title_textview)).setText("알림장");
			getAlarmData(is.managerId, is.campus_id, YBMEnglooPreference.getValue(this, "phone_number"));

		}
	}

	/**
	 * 로그아웃
	 */
	private void logout () { // 로그 아웃
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("parent_auto_login", false);
		editor.putBoolean("manager_auto_login", false);
		// SharedPreferences applies clear() before any puts in the same commit, whatever the call
		// order, so the file ends up holding only the two auto-login flags set to false.
		editor.clear();
		editor.commit();

		InfoSingleton is = InfoSingleton.getInstance();
		is.clearLogout();

		Intent intent = new Intent(this, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Zeroes the stored badge count and broadcasts a BADGE_COUNT_UPDATE of 0 for
        // IntroActivity, so the launcher badge agrees with the logged-out state.
        preferences.edit().putInt("badge_count", 0).commit();
        Intent broadcastIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");

        broadcastIntent.putExtra("badge_count", 0);
        broadcastIntent.putExtra("badge_count_package_name", "com.pelmera.ybmengloo");
        broadcastIntent.putExtra("badge_count_class_name", "com.pelmera.ybmengloo.IntroActivity");

        sendBroadcast(broadcastIntent);

		// CLEAR_TOP together with SINGLE_TOP lets an existing LoginActivity instance be reused
		// with the activities above it removed, and finish() drops this one as well.
		startActivity(intent);
		finish();
	}

	/**
	 * 메인 이동
	 */
	private void goMain() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * 로그인 여부 체크
	 * @param type
	 * @param phone
	 * @param device_ID
	 */
	private void checkLogin (final String type, final String phone, final String device_ID, final Intent intent) {

		// With neither Wi-Fi nor mobile data, no request is made and the fixed network-unavailable
		// text goes to handleMessage, which shows a dialog with only a confirm button.
		if(!YBMUtils.checkWIFI(this) && !YBMUtils.check3G(this)) { //네트워크 상태
			Message message = new Message();
			message.what = ALERT_HANDLER;
			message.obj = "네트워크에 연결 할 수 없습니다.";
			handler.sendMessage(message);
		} else {
			AsyncTask<Void, Void, Object[]> task = new AsyncTask<Void, Void, Object[]>() {
				@Override
				protected void onPreExecute () {
					// A new dialog is created here unconditionally. On IS_OK it is not dismissed:
					// getAlarmData sees that pDialog is non-null, skips creating its own, and
					// dismisses this one when the list arrives, so one spinner covers both
					// requests.
					pDialog = new ProgressDialog(AlarmActivity.this);
					pDialog.setMessage("데이터를 불러오는 중입니다.");
					pDialog.setCancelable(false);
					pDialog.show();
					super.onPreExecute();
				}

				@Override
				protected Object[] doInBackground (Void... params) {
					// Slot 0 holds the status code, slot 2 the user message and slot 3 the parsed
					// payload. This default is what remains after an exception, with slot 2
					// rewritten to match the exception type.
					Object result[] = {"-1", "0", "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.", null};

					InfoSingleton is = InfoSingleton.getInstance();

					try {

						WebUtil wu = new WebUtil(AlarmActivity.this);
						wu.setParam("type", type);
						wu.setParam("phone", phone);
						wu.setParam("device_ID", device_ID);
						wu.setParam("os_type", "2");
						// The type string is LOGIN_MODE + 1, so mode 0 sends "1" and uses the
						// parent and child IDs; any other mode sends the manager and campus IDs.
						wu.setParam("ID", "1".equals(type) ? is.parentId : is.managerId);
						wu.setParam("c_ID", "1".equals(type) ? is.selectedChildID : is.campus_id);
						wu.setParam("encrypt", "1");
						result = XmlParser.post(getApplicationContext(), "https://www.app-server.example/mobile/app/app_login_check_v2.asp?", wu.getParam(), 10);
						wu.disconnect();
					} catch(IOException e) {
						e.printStackTrace();
						result[2] = "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.";
					} catch(Exception e) {
						e.printStackTrace();
						result[2] = "데이터 통신에 실패했습니다.";
					}

					return result;
				}

				@Override
				protected void onPostExecute (Object[] result) {

					// IS_OK continues to the list load with the dialog still showing. IS_FAILED is
					// reported as a LOGIN_DU message, which leads to logout. Any other status
					// shows slot 2 as a retryable alert.
					if(IS_OK.equals(result[0])) {
						loadData();
					} else if(IS_FAILED.equals(result[0])) {
						if(pDialog != null) pDialog.dismiss();

						Message message = new Message();
						message.what = LOGIN_DU;
						message.obj = getResources().getString(R.string.login_du_text);
						handler.sendMessage(message);

					} else {
						if(pDialog != null) pDialog.dismiss();
						Message message = new Message();
						message.what = ALERT_HANDLER;
						message.obj = result[2];
						handler.sendMessage(message);
					}
					super.onPostExecute(result);
				}
			};

			task.execute();
		}

	}

	/**
	 * 데이터 요청
	 * @param child_id
	 * @param parent_id
	 * @param phone
	 */
	private void getAlarmData (String child_id, String parent_id, String phone) { //서버로부터 알림장 데이터요청

		AsyncTask<Void, Void, Object[]> task = new AsyncTask<Void, Void, Object[]>() {

			@Override
			protected void onPreExecute () {
				if(pDialog == null){
					pDialog = new ProgressDialog(AlarmActivity.this);
					pDialog.setMessage("데이터를 불러오는 중입니다.");
					pDialog.setCancelable(false);
					pDialog.show();
				}

				super.onPreExecute();
			}

			@Override
			protected Object[] doInBackground (Void... params) {
				// Same result layout as in checkLogin; on failure, slot 2 becomes the alert text
				// and slot 3 stays null.
				Object result[] = {"0", "0", "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.", null};
				try {

					WebUtil wu = new WebUtil(AlarmActivity.this);

					if(YBMUtils.LOGIN_MODE == 0) {
						wu.setParam("phone", phone);
						wu.setParam("child_id", child_id);
						wu.setParam("parent_id", parent_id);
						wu.setParam("encrypt", "1");
						result = XmlParser.post(getApplicationContext(), "https://www.app-server.example/mobile/app/App_noti_list.asp", wu.getParam(), 4);
					} else {
						wu.setParam("phone", phone);
						wu.setParam("id", child_id);
						wu.setParam("campus_ID", parent_id);
						wu.setParam("encrypt", "1");
						result = XmlParser.post(getApplicationContext(), "https://www.app-server.example/mobile/app/Campus_noti.asp", wu.getParam(), 4);
					}
				} catch(IOException e) {
					e.printStackTrace();
					result[2] = "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.";
				} catch(Exception e) {
					e.printStackTrace();
					result[2] = "데이터 통신에 실패했습니다.";
				}

				return result;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void onPostExecute (Object[] result) {
				if(pDialog != null) pDialog.dismiss();

				if(IS_OK.equals(result[0])) { //결과 성공

					// The unchecked cast assumes that on IS_OK the parser puts a
					// SparseArray<AppAlarm> keyed by tab number in slot 3.
					sparse = (SparseArray<AppAlarm>) result[3];

					// selectType is first set to a different tab so that the guard in onClick
					// passes and the target tab really refreshes. For example, with selectType 1,
					// it becomes 2, then onClick(alarm1Button) sees 2 != 1, sets 1 and calls
					// setGridView.
					switch(selectType) { //* 현재 탭에 해당하는 데이터로딩 및 그리드 세팅
						case 1:

							selectType = 2;
							onClick(alarm1Button);

							break;

						case 2:

							selectType = 1;
							onClick(alarm2Button);

							break;

						case 3:

							selectType = 1;
							onClick(alarm3Button);

							break;
					}

				} else { //결과 실패
					Message message = new Message();
					message.what = ALERT_HANDLER;
					message.obj = result[2];
					handler.sendMessage(message);
				}

				super.onPostExecute(result);
			}
		};

		task.execute();
	}

	/**
	 * 그리드타입 설정
	 */
	private void setGridView () { // 그리드 뷰 세팅
		// The adapter is created once, on the first load; later calls only notify it, and because
		// it reads sparse and selectType on every call, that is enough to switch tabs or show new
		// data.
		if(gridview != null) { //* 그리드뷰 초기화
			if(gridAdapter == null) {
				gridAdapter = new GridAdapter();
				gridview.setAdapter(gridAdapter);
			} else {
				gridAdapter.notifyDataSetChanged();
			}
		}

        menu1_badge = (TextView)findViewById(R.id.menu1_badge);
        menu2_badge = (TextView)findViewById(R.id.menu2_badge);
        menu3_badge = (TextView)findViewById(R.id.menu3_badge);
        // Requires sparse to hold keys 1, 2 and 3. Each badge shows the tab's new_cnt capped at
        // "99+": 5 shows "5", 150 shows "99+", and 0 hides the badge.
        if(sparse.get(1).new_cnt > 0) {
            menu1_badge.setText( sparse.get(1).new_cnt > 99 ? "99+" : sparse.get(1).new_cnt+"");
            menu1_badge.setVisibility(View.VISIBLE);
        }else{
            menu1_badge.setText("");
            menu1_badge.setVisibility(View.GONE);
        }

        if(sparse.get(2).new_cnt > 0) {
            menu2_badge.setText( sparse.get(2).new_cnt > 99 ? "99+" : sparse.get(2).new_cnt+"");
            menu2_badge.setVisibility(View.VISIBLE);
        }else{
            menu2_badge.setText("");
            menu2_badge.setVisibility(View.GONE);
        }

        if(sparse.get(3).new_cnt > 0) {
            menu3_badge.setText( sparse.get(3).new_cnt > 99 ? "99+" : sparse.get(3).new_cnt+"");
            menu3_badge.setVisibility(View.VISIBLE);
        }else{
            menu3_badge.setText("");
            menu3_badge.setVisibility(View.GONE);
        }

        // Lets the side menu recompute its own counters after the badge data has changed.
        if(menu != null) {
            MenuManager.refreshCount(menu);
        }

	}

	/**
	 * 그리드 아이템 클릭
	 */
	@Override
	public void onItemClick (AdapterView<?> parent, View view, int position, long id) {

		// The position indexes the list of the tab shown now, which is also the list the adapter
		// is displaying.
		Alarm alarm = sparse.get(selectType).array.get(position); // * 해당 아이템 객체
		// An unread card first reports the read to the server and opens the popup only on success;
		// a read card opens straight away. The card's local read_chk is left as it is, and the
		// next resume reload brings the new state.
		if("N".equalsIgnoreCase(alarm.read_chk)) { //읽었는지 확인
			new ReadCheckAsyncTask(alarm).execute();
		} else {
			Intent intent = new Intent(this, AlarmDetailDailog.class); // 팝업
			intent.putExtra("date", alarm.date);
			intent.putExtra("content", alarm.contents);
			intent.putExtra("receiver", alarm.receiver);
			startActivity(intent);
		}

	}

	@Override
	public void onClick (View v) {
		switch(v.getId()) {
            case R.id.menu_button:

                // Opens the menu screen with a slide-in-from-right animation instead of the
                // default transition.
                startActivity(new Intent(this, MenuActivity.class));
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                break;

            case R.id.home_button:

                goMain();
                break;
			case R.id.alarm1_button: //알림장
	
				// Tapping the tab already shown does nothing; otherwise the grid switches list and
				// the tab backgrounds are swapped for the account type.
				if(selectType != 1) {
	
					selectType = 1;
					setGridView();
	
					if(YBMUtils.LOGIN_MODE == 0) {
						alarm1Button.setBackgroundResource(R.drawable.button_alarm1_on);
						alarm2Button.setBackgroundResource(R.drawable.selector_alarm2_button);
					} else {
						alarm1Button.setBackgroundResource(R.drawable.button_alarm1_1_on);
						alarm2Button.setBackgroundResource(R.drawable.selector_alarm2_1_button);
						// The write button exists only in director mode, so only the director
						// branch touches it; it is visible on tab 1 alone.
						writeButton.setVisibility(View.VISIBLE);
					}

					alarm3Button.setBackgroundResource(R.drawable.selector_alarm3_button);
				}
				break;
	
			case R.id.alarm2_button: //Q&A
	
				if(selectType != 2) {
	
					selectType = 2;
					setGridView();
	
					if(YBMUtils.LOGIN_MODE == 0) {
						alarm1Button.setBackgroundResource(R.drawable.selector_alarm1_button);
						alarm2Button.setBackgroundResource(R.drawable.button_alarm2_on);
					} else {
						alarm1Button.setBackgroundResource(R.drawable.selector_alarm1_1_button);
						alarm2Button.setBackgroundResource(R.drawable.button_alarm2_1_on);
						writeButton.setVisibility(View.GONE);
					}
	
					alarm3Button.setBackgroundResource(R.drawable.selector_alarm3_button);
				}
				break;
	
			case R.id.alarm3_button: //공지사항
	
				if(selectType != 3) {
	
					selectType = 3;
					setGridView();
	
					if(YBMUtils.LOGIN_MODE == 0) {
						alarm1Button.setBackgroundResource(R.drawable.selector_alarm1_button);
						alarm2Button.setBackgroundResource(R.drawable.selector_alarm2_button);
					} else {
						alarm1Button.setBackgroundResource(R.drawable.selector_alarm1_1_button);
						alarm2Button.setBackgroundResource(R.drawable.selector_alarm2_1_button);
						writeButton.setVisibility(View.GONE);
					}
	
					alarm3Button.setBackgroundResource(R.drawable.button_alarm3_on);
				}
	
				break;
	
			// The write screen replaces this activity, and CLEAR_TOP removes any activities above
			// an existing instance of it.
			case R.id.write_button: //* 쓰기버튼 페이지 이동
				Intent intent = new Intent(this, WriteNoticeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				break;
		}

	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {

		// A RESULT_OK returned for request code 0 sends the user back to MainActivity and closes
		// this screen; any other result is ignored here.
		if(resultCode == Activity.RESULT_OK && requestCode == 0){
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private class GridAdapter extends BaseAdapter {

		/**
		 * The inflater uses the application context, so cards are inflated without the activity's
		 * theme.
		 */
		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		Container container;

		@Override
		public int getCount () {
			// Both count and items follow selectType, so the list shown changes as soon as the tab
			// changes and notifyDataSetChanged is called.
			return sparse.get(selectType).array.size();
		}

		@Override
		public Object getItem (int position) {
			return sparse.get(selectType).array.get(position);
		}

		@Override
		public long getItemId (int position) {
			return position;
		}

		@Override
		public View getView (int position, View view, ViewGroup parent) {

			// New rows are inflated once and their child views cached in a Container stored as the
			// view tag; recycled rows reuse it and skip the findViewById calls.
			if(view == null) {
				container = new Container();
				view = inflater.inflate(R.layout.view_alarm_card, null);
				container.title = (TextView) view.findViewById(R.id.date_textview);
				container.content = (TextView) view.findViewById(R.id.content_textview);
				container.newImage = (ImageView) view.findViewById(R.id.new_image);
				view.setTag(container);
			} else {
				container = (Container) view.getTag();
			}

			Alarm alarm = sparse.get(selectType).array.get(position);
			// Only a read_chk of "Y" (in any case) draws the normal card with the new marker
			// hidden; any other value counts as unread.
			if("Y".equalsIgnoreCase(alarm.read_chk)) {
				view.setBackgroundResource(R.drawable.alarm_card_normal_bg);
				container.newImage.setVisibility(View.GONE);
			} else {
				view.setBackgroundResource(R.drawable.alarm_card_new_bg);
				container.newImage.setVisibility(View.VISIBLE);
			}

			container.title.setText(alarm.date);
			container.content.setText(alarm.contents);

			return view;
		}

		class Container {
			TextView title;
			TextView content;
			ImageView newImage;
		}
	}

	/**
	 * Sends the read report for a single Alarm and, on success, opens the same detail popup that
	 * onItemClick opens for read cards.
	 */
	private class ReadCheckAsyncTask extends AsyncTask<Void, Void, Object[]> {

		private Alarm alarm;

		public ReadCheckAsyncTask (Alarm alarm) {
			this.alarm = alarm;
		}

		@Override
		protected void onPreExecute () {
			// Reuses pDialog when one already exists, in which case no new spinner is shown for
			// this request.
			if(pDialog == null){
				pDialog = new ProgressDialog(getApplicationContext());
				pDialog.setMessage("");
				pDialog.setCancelable(false);
				pDialog.show();
			}

			super.onPreExecute();
		}

		@Override
		protected Object[] doInBackground (Void... params) {

			Object result[] = {"0", "0", "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.", null};
			try {

				InfoSingleton is = InfoSingleton.getInstance();

				WebUtil wu = new WebUtil(AlarmActivity.this);
				wu.setParam("type", String.valueOf(YBMUtils.LOGIN_MODE + 1));
				wu.setParam("phone", YBMEnglooPreference.getValue(AlarmActivity.this, "phone_number"));
				// Same parent/manager ID choice as in checkLogin, computed from LOGIN_MODE + 1
				// rather than passed in.
				wu.setParam("ID", "1".equals(String.valueOf(YBMUtils.LOGIN_MODE + 1)) ? is.parentId : is.managerId);
				wu.setParam("c_ID", "1".equals(String.valueOf(YBMUtils.LOGIN_MODE + 1)) ? is.selectedChildID : is.campus_id);
				// The server identifies the notice by the alarm's id sent as idx.
				wu.setParam("idx", alarm.id);
				wu.setParam("encrypt", "1");
				result = XmlParser.post(getApplicationContext(), "https://www.app-server.example/mobile/app/App_read_check.asp", wu.getParam(), 0);

			} catch(IOException e) {
				e.printStackTrace();
				result[2] = "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.";
			} catch(Exception e) {
				e.printStackTrace();
				result[2] = "데이터 통신에 실패했습니다.";
			}

			return result;
		}

		@Override
		protected void onPostExecute (Object[] result) {
			// The popup opens only when the server confirms the read; any failure shows the slot 2
			// message as an alert with a retry button.
			if(pDialog != null) pDialog.dismiss();

			if(IS_OK.equals(result[0])) {
				Intent intent = new Intent(AlarmActivity.this, AlarmDetailDailog.class);
				intent.putExtra("date", alarm.date);
				intent.putExtra("content", alarm.contents);
				intent.putExtra("receiver", alarm.receiver);
				startActivity(intent);
			} else {
				Message message = new Message();
				message.what = ALERT_HANDLER;
				message.obj = result[2];
				handler.sendMessage(message);
			}

			super.onPostExecute(result);
		}
	}

	@Override
	public void handleMessage (Message msg) {
		switch(msg.what) {

			case ALERT_HANDLER:

				AlertDialog.Builder builder = new AlertDialog.Builder(AlarmActivity.this);
				builder.setCancelable(false);

				// The network-unavailable text gets only a confirm button. Every other message
				// offers retry, which re-runs the full login check and list load, or confirm,
				// which closes the activity.
				if(msg.obj.toString().equals("네트워크에 연결 할 수 없습니다.")) {
					builder.setMessage(msg.obj.toString());
					builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						@Override
						public void onClick (DialogInterface dialog, int which) {
						}
					});
				} else {
					builder.setMessage(msg.obj.toString());
					builder.setPositiveButton("재시도", new DialogInterface.OnClickListener() {
						@Override
						public void onClick (DialogInterface dialog, int which) {
							checkLogin(String.valueOf(YBMUtils.LOGIN_MODE + 1), YBMEnglooPreference.getValue(AlarmActivity.this, "phone_number"), preferences.getString("push_reg_id", ""), null);
						}
					});

					builder.setNegativeButton("확인", new DialogInterface.OnClickListener() {
						@Override
						public void onClick (DialogInterface dialog, int which) {
							finish();
						}
					});
				}
				builder.show();

				break;
			// Reached when the login check returns IS_FAILED; the only button logs out and returns
			// to LoginActivity.
			case LOGIN_DU:

				AlertDialog.Builder alert = new AlertDialog.Builder(AlarmActivity.this);
				alert.setCancelable(false);
				alert.setMessage(msg.obj.toString());
				alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {

					@Override
					public void onClick (DialogInterface dialog, int which) {
						logout();
					}
				});
				alert.show();
				break;
		}
	}
}
