/*
 * Shows the notice and event board for the signed-in user and opens a tapped entry in the detail
 * screen. Each time the screen resumes, checkLogin first checks the login on a background task,
 * and only after that succeeds does loadData start the board-list task. That task replaces
 * noticeArray and refreshes the ListAdapter. Failures from either task become handler messages
 * that handleMessage turns into dialogs to retry, close or log out. YBMUtils.LOGIN_MODE chooses
 * between the parent-and-child ids and the manager-and-campus ids from InfoSingleton.
 */
package com.pelmera.ybmengloo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import com.pelmera.ybmengloo.utils.BaseActivity;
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

public class NoticeActivity extends BaseActivity implements View.OnClickListener,
		ErrorCode, IOnHandlerMessage, PreferencesValues, HandlerValues, AdapterView.OnItemClickListener {
	/**
	 * The handler is given this activity, whose handleMessage acts on the ALERT_HANDLER and
	 * LOGIN_DU messages sent through it from checkLogin and from both task callbacks.
	 */
	private BaseHandler handler = new BaseHandler(this);
	private ListView listview;
	private ListAdapter adapter;
	/**
	 * Starts empty, so the list shows no rows until the first list result arrives; the list task
	 * then replaces the whole list, and the adapter reads this field on every call, so
	 * notifyDataSetChanged picks up the new list.
	 */
	private ArrayList<NoticeEvent> noticeArray = new ArrayList<NoticeEvent>();
	/**
	 * Stays null until init runs from onCreate; onResume reads it, which relies on onCreate always
	 * running before onResume.
	 */
	private SharedPreferences preferences = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice_event_new);

		init();
	}

	@Override
	public void onResume() {
		// LOGIN_MODE + 1 turns mode 0 into type "1" and mode 1 into "2"; for example, mode 0 sends
		// "1", so checkLogin posts parentId as ID and selectedChildID as c_ID.
		checkLogin(String.valueOf(YBMUtils.LOGIN_MODE + 1),
				YBMEnglooPreference.getValue(this, "phone_number"),
				preferences.getString("push_reg_id", ""), null);
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		// Opens MainActivity and finishes this screen before the default back handling runs.
		goMain();
		super.onBackPressed();
	}

	/**
	 * 주요 변수 초기화 함수
	 */
	private void init() {
		// The "login" preferences hold push_reg_id, the auto-login flags and badge_count; logout
		// wipes them.
		preferences = getSharedPreferences(
				"login",
				Context.MODE_PRIVATE);
		
		((TextView) findViewById(R.id.title_textview)).setText("Notice");
		
		findViewById(R.id.home_button).setOnClickListener(this);
		findViewById(R.id.menu_button).setOnClickListener(this);
		
		listview = (ListView) findViewById(R.id.listview);
		listview.setOnItemClickListener(this);
	}
	
	/**
	 * 데이터 가져오는 함수
	 */
	private void loadData() {
		// In manager mode, campus_id goes into the parent_id parameter and managerId into
		// child_id; startGetNoticeList then sends them as campus_ID and id.
		InfoSingleton mInstance = InfoSingleton.getInstance();
		
		if (YBMUtils.LOGIN_MODE == 0) {
			startGetNoticeList(mInstance.parentId,
					mInstance.selectedChildID,
					YBMEnglooPreference.getValue(this, "phone_number"));
		} else {
			startGetNoticeList(mInstance.campus_id,
					mInstance.managerId,
					YBMEnglooPreference.getValue(this, "phone_number"));
		}
	}

	/**
	 * Checks the login again on the server before any list load; success chains into loadData, and
	 * failure posts either LOGIN_DU or ALERT_HANDLER.
	 */
	private void checkLogin(final String type, final String phone, final String deviceid,
			final Intent intent) {
		// With neither Wi-Fi nor mobile data, no task starts; handleMessage recognises this exact
		// text and shows an OK-only dialog with no retry.
		if(!YBMUtils.checkWIFI(NoticeActivity.this)
				&& !YBMUtils.check3G(NoticeActivity.this)) {
			Message msg = new Message();
			msg.what = ALERT_HANDLER;
			msg.obj = "네트워크에 연결 할 수 없습니다.";
			handler.sendMessage(msg);
			
			return;
		}

		AsyncTask<Void, Void, Object[]> task = new AsyncTask<Void, Void, Object[]>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Object[] doInBackground(Void... params) {
				// If post throws, this default is returned with only the message slot replaced, so
				// the status stays "-1" and the error text reaches the alert.
				Object[] res = { "-1", "0", "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.", null };
				InfoSingleton mInstance = InfoSingleton.getInstance();

				try {
					WebUtil mWebUtil = new WebUtil(NoticeActivity.this);
					mWebUtil.setParam("type", type);
					mWebUtil.setParam("phone", phone);
					mWebUtil.setParam("device_ID", deviceid);
					mWebUtil.setParam("os_type", "2");
					mWebUtil.setParam("ID",
							"1".equals(type) ? mInstance.parentId
									: mInstance.managerId);
					mWebUtil.setParam(
							"c_ID",
							"1".equals(type) ? mInstance.selectedChildID
									: mInstance.campus_id);
					mWebUtil.setParam("encrypt", "1");

					// The result array is read by index: [0] is the status compared with IS_OK,
					// [1] a numeric code, [2] the message and [3] the payload.
					res = XmlParser
							.post(NoticeActivity.this.getApplicationContext(),
									"https://www.app-server.example/mobile/engloo/app_login_check_v2.asp",
									mWebUtil.getParam(),
									10);

				} catch (IOException e) {
					e.printStackTrace();
					res[2] = "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.";
				} catch (Exception e) {
					e.printStackTrace();
					res[2] = "데이터 통신에 실패했습니다.";
				}
				return res;
			}

			@Override
			protected void onPostExecute(Object[] result) {
				
				// The progress dialog is left open on success, because the list task dismisses it
				// when the data arrives.
				if (IS_OK.equals(result[0])) { // 로그인 성공시
					loadData();
				} else { // 로그인 실패시
					// This branch sends LOGIN_DU, whose dialog's only button calls logout.
					if (IS_FAILED.equals(result[0])) { // 중복로그인 체크
						if (pDialog != null) {
							pDialog.dismiss();
						}
						Message msg = new Message();
						msg.what = LOGIN_DU;
						msg.obj = getResources().getString(R.string.login_du_text);
						handler.sendMessage(msg);

					} else {

						if (pDialog != null) {
							pDialog.dismiss();
						}

						Message msg = new Message();
						msg.what = ALERT_HANDLER;
						msg.obj = result[2];
						handler.sendMessage(msg);
					}
				}
				super.onPostExecute(result);
			}

		};
		task.execute();
	}

	private void logout() {
		
		// Editor.clear runs first at commit whatever the call order, so the two false auto-login
		// flags are still written after everything else in "login" is removed.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("parent_auto_login", false);
		editor.putBoolean("manager_auto_login", false);
		editor.clear();
		editor.commit();
		
		InfoSingleton mInstance = InfoSingleton.getInstance();
		mInstance.clearLogout();
		
		Intent intent = new Intent(this, LoginActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses an existing LoginActivity in the back stack and removes
		// the activities above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// 배지 아이콘 카운트 초기화
		int badgecount = 0;
		// Written after the clear has been committed, so the badge count starts again at 0.
		preferences.edit().putInt("badge_count", badgecount).commit();

		// The intent carries the package and launcher class so that a receiver handling this
		// action can reset the icon badge.
		Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		badgeIntent.putExtra("badge_count", badgecount);
		badgeIntent.putExtra("badge_count_package_name", "com.pelmera.ybmengloo");
		badgeIntent.putExtra("badge_count_class_name", "com.pelmera.ybmengloo.IntroActivity");

		sendBroadcast(badgeIntent);

		startActivity(intent);
		finish();
	}

	/**
	 * Main Intent Show up
	 */
	private void goMain() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * get a Notice List
	 * @param parent_id
	 * @param child_id
	 * @param phoneNumber
	 */
	private void startGetNoticeList(final String parent_id, final String child_id,
			final String phoneNumber) {
		AsyncTask<Void, Void, Object[]> task = new AsyncTask<Void, Void, Object[]>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Object[] doInBackground(Void... params) {
				// The default status here is "0", and "0" in slot 1 parses cleanly in
				// onPostExecute, so a failed request still yields an alert that offers retry.
				Object[] res = { "0", "0", "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.", null };
				try {
					WebUtil mWebUtil = new WebUtil(NoticeActivity.this);
					mWebUtil.setParam("phone", phoneNumber);

					// Manager mode (1) uses the id and campus_ID parameter names and posts to the
					// campus board; any other mode uses child_id and parent_id and the app board.
					if (YBMUtils.LOGIN_MODE == 1) {
						mWebUtil.setParam("id", child_id);
						mWebUtil.setParam("campus_ID", parent_id);
					} else {
						mWebUtil.setParam("child_id", child_id);
						mWebUtil.setParam("parent_id", parent_id);
					}

					mWebUtil.setParam("type", "2");
					mWebUtil.setParam("encrypt", "1");
					if (YBMUtils.LOGIN_MODE == 1) {
						res = XmlParser.post(
								NoticeActivity.this.getApplicationContext(),
								"https://www.app-server.example/mobile/engloo/Campus_board_list_v2.asp",
								mWebUtil.getParam(), 2);
					} else {
						res = XmlParser.post(
								NoticeActivity.this.getApplicationContext(),
								"https://www.app-server.example/mobile/engloo/App_board_list_v2.asp",
								mWebUtil.getParam(),
								2);
					}

				} catch (IOException e) {
					e.printStackTrace();
					res[2] = "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.";
				} catch (Exception e) {
					e.printStackTrace();
					res[2] = "데이터 통신에 실패했습니다.";
				}
				return res;
			}

			@Override
			protected void onPostExecute(Object[] result) {
				// Dismissed whether the list loads or fails, which closes the dialog that the
				// login step left open.
				if (pDialog != null) {
					pDialog.dismiss();
				}

				if (IS_OK.equals(result[0])) {
					// Unchecked cast: on IS_OK the payload in slot 3 must be an ArrayList of
					// NoticeEvent.
					noticeArray = (ArrayList<NoticeEvent>) result[3];
					setList();
				} else {
					Message msg = new Message();
					msg.what = ALERT_HANDLER;
					msg.obj = result[2];
					// The server code travels in arg1; handleMessage hides the retry button when
					// it is 300.
					msg.arg1 = Integer.parseInt(result[1].toString());
					handler.sendMessage(msg);
				}

				super.onPostExecute(result);
			}

		};
		task.execute();
	}

	/**
	 * The first result creates and attaches the adapter; later results only notify it, because it
	 * reads noticeArray directly.
	 */
	private void setList() {
		if (adapter == null) {
			adapter = new ListAdapter();
			listview.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		String type;
		InfoSingleton mInstance = InfoSingleton.getInstance();
		
		// The row position indexes noticeArray directly, which matches getItemId returning the
		// position.
		NoticeEvent item = noticeArray.get(position);
		// A kind of "notice" in any case becomes type "2" and anything else "1"; getView uses the
		// same test to pick the icon.
		if (item.kind.equalsIgnoreCase("notice")) {
			type = "2";
		} else {
			type = "1";
		}
		
		Intent intent = new Intent(this, NoticeEventDetailActivity.class);
		intent.putExtra("menutype", MenuManager.MENU4);
		if (YBMUtils.LOGIN_MODE == 0) {
			intent.putExtra("url", noticeArray.get(position).url);
			// Builds a query-style body, for example
			// child_id=C&parent_id=P&phone=N&type=2&idx=I&num=M, which the detail screen receives
			// under the "post" extra.
			String post = "child_id="
					+ mInstance.selectedChildID
					+ "&parent_id="
					+ mInstance.parentId
					+ "&phone="
					+ YBMEnglooPreference.getValue(this,
							"phone_number")
					+ "&type=" + type
					+ "&idx=" + item.list_id
					+ "&num=" + item.list_num ;
			
			intent.putExtra("post", post);
		} else {
			intent.putExtra("url", noticeArray.get(position).url);
			String post = "id=" + mInstance.managerId
					+ "&campus_ID=" + mInstance.campus_id
					+ "&phone="
					+ YBMEnglooPreference.getValue(this,
							"phone_number")
					+ "&type=" + type
					+ "&idx=" + item.list_id
					+ "&num=" + item.list_num
					+ "&camp_name=" + mInstance.campus_name;
			
			intent.putExtra("post", post);
		}

		startActivity(intent);
		// Finishes this list screen after opening the detail screen.
		finish();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.home_button:
				// 메인으로 이동
				goMain();
				break;

			case R.id.menu_button:
				// Opens the side menu tagged "notice" with a slide-in-from-right animation, and
				// this screen stays open.
				Intent intent = new Intent(this, MenuActivity.class);
				intent.putExtra("menu_id", "notice");
				startActivity(intent);
				overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
				break;
				
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// A RESULT_OK for request 0 returns to MainActivity, clearing the activities above it,
			// and closes this screen.
			if (requestCode == 0) {
				Intent goMain = new Intent(this, MainActivity.class);
				goMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(goMain);
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
		
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case ALERT_HANDLER:
			AlertDialog.Builder mDialog = new AlertDialog.Builder(this);
			mDialog.setCancelable(false);
			
			// The no-network text from checkLogin gets a single OK button that only closes the
			// dialog and leaves this screen open.
			if (msg.obj.toString().equals("네트워크에 연결 할 수 없습니다.")) {
				
				mDialog.setMessage(msg.obj.toString());
				mDialog.setPositiveButton("확인",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								
							}
						});
			} else {
				mDialog.setMessage(msg.obj.toString());
				// Any code except 300, including the 0 from a failed request, offers a retry that
				// calls loadData directly without checking the login again; "확인" closes this
				// screen.
				if (msg.arg1 != 300) {
					mDialog.setPositiveButton("재시도",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									loadData();
								}
							});
				}
				mDialog.setNegativeButton("확인",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
			}

			mDialog.show();
			break;

		case LOGIN_DU:
			// 중복 로그인 시 강제 로그아웃
			AlertDialog.Builder mForceDialog = new AlertDialog.Builder(this);
			mForceDialog.setCancelable(false);
			mForceDialog.setMessage(msg.obj.toString());

			mForceDialog.setPositiveButton("확인",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							logout();
						}
					});
			mForceDialog.show();
			break;
		}
	}

	/**
	 * Binds each NoticeEvent to a recycled row, keeping a Container of its views in the row tag;
	 * the container field holds whichever holder was bound last.
	 */
	private class ListAdapter extends BaseAdapter {
		LayoutInflater inflater = LayoutInflater.from(NoticeActivity.this);
		ListAdapter.Container container;

		class Container {
			ImageView notice_event_icon;
			TextView title_textview;
			TextView date_textview;
			TextView count_textview;
			ImageView new_image;
		}
		
		@Override
		public int getCount() {
			return noticeArray.size();
		}

		@Override
		public Object getItem(int position) {
			return noticeArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Only new rows are inflated and get a holder; recycled rows reuse the holder
				// stored in their tag.
				convertView = inflater.inflate(R.layout.notice_event_row_new, null);
				container = new Container();
				container.notice_event_icon = (ImageView) convertView.findViewById(R.id.notice_event_icon);
				container.title_textview = (TextView) convertView.findViewById(R.id.title_textview);
				container.count_textview = (TextView) convertView.findViewById(R.id.count_textview);
				container.new_image = (ImageView) convertView.findViewById(R.id.list_new_image);
				convertView.setTag(container);
			} else {
				container = (Container) convertView.getTag();
			}
			NoticeEvent item = noticeArray.get(position);
			container.title_textview.setText(item.list_title);
			
			if (item.kind.equalsIgnoreCase("notice")) {
				container.notice_event_icon.setImageResource(R.drawable.notice_icon);
			} else {
				container.notice_event_icon.setImageResource(R.drawable.event_icon);
			}
			
			// Counts below 1 and no count hide the badge, and counts above 99 show "99+". For
			// example, "150" shows as "99+" and "7" shows as "7".
			if(item.reply_count != null && !"".equals(item.reply_count.trim())) {

				// The count is trimmed before parsing, so " 0" hides the badge.
				if(Integer.parseInt(item.reply_count.trim()) < 1) {
					container.count_textview.setVisibility(View.INVISIBLE);
				} else {
					container.count_textview.setVisibility(View.VISIBLE);
					
					if(Integer.parseInt(item.reply_count.trim()) > 99) {
						container.count_textview.setText("99+");
					} else {
						// Shows the original, untrimmed string for counts from 1 to 99.
						container.count_textview.setText(item.reply_count);
					}
				}
			} else {
				container.count_textview.setVisibility(View.INVISIBLE);
			}
			
			// Only a read_chk of "Y", in any case, hides the new marker; null or any other value
			// shows it.
			if("Y".equalsIgnoreCase(item.read_chk)) {
				container.new_image.setVisibility(View.GONE);
			} else {
				container.new_image.setVisibility(View.VISIBLE);
			}
			
			return convertView;
		}

	}

	
}
