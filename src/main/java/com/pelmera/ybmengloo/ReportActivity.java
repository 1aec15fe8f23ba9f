/*
 * Shows the report screen, where a tab strip drives a view pager of report pages titled with the
 * selected child's name. Each resume re-checks the login with the server on a background task and
 * turns the outcome into handler messages, which handleMessage shows as dialogs that offer a retry
 * or force a logout. Back presses go to a registered listener first and otherwise return to the
 * main screen. Logout wipes the "login" preferences and the shared session info, zeroes the badge
 * count and opens the login screen.
 */
package com.pelmera.ybmengloo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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
import com.pelmera.ybmengloo.vals.PreferencesValues;
import com.pelmera.ybmengloo.vals.YBMEnglooPreference;
import com.pelmera.ybmengloo.views.CustomProgress;
import com.pelmera.ybmengloo.views.ReportViewAdapter;

import java.io.IOException;

public class ReportActivity extends AppCompatActivity implements View.OnClickListener, IOnHandlerMessage, HandlerValues, PreferencesValues, ErrorCode {
	private Context mContext;

	private SharedPreferences preferences = null;

	private BaseHandler handler = new BaseHandler(this);

	/**
	 * Reset to zero when a BACK_PRESS message is handled.
	 */
	private int backcount = 0;
	/**
	 * Built in onCreate and dismissed whenever the login check ends in failure.
	 */
	private CustomProgress pDialog = null;

	private TabLayout tabLayout;
	private ViewPager viewPager;
	private ReportViewAdapter pagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Window win = getWindow();
		win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		// setStatusBarColor exists only from API 21, so older devices keep the default bar colour.
		if (Build.VERSION.SDK_INT >= 21) {
			getWindow().setStatusBarColor(getResources().getColor(R.color.onText));
		}

		pDialog = new CustomProgress(this, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			MyFirebaseMessagingService.creatchannel(this);
		}

		setContentView(R.layout.activity_report_new2);

		mContext = getApplicationContext();
		tabLayout = (TabLayout) findViewById(R.id.tablayout);
		// The same "login" file supplies push_reg_id for checkLogin and is wiped by logout.
		preferences = getSharedPreferences("login", Context.MODE_PRIVATE);
		init();
	}

	@Override
	public void onBackPressed() {
		// The first listener wins over the second, and default handling runs only when neither is
		// set; passing null to a setter restores it.
		if (mOnKeyBackPressedListener != null) {
			mOnKeyBackPressedListener.onBack();
		} else if (mOnKeyBackPressedListener2 != null) {
			mOnKeyBackPressedListener2.onBack();
		} else {

			// goMain already finishes this activity, and the super call then does the default back
			// handling as well.
			goMain();
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// The type is LOGIN_MODE + 1 as text, so a LOGIN_MODE of 0 sends "1", which makes
		// checkLogin send the parent and child IDs rather than the manager and campus ones.
		checkLogin(String.valueOf(YBMUtils.LOGIN_MODE + 1), YBMEnglooPreference.getValue(this, "phone_number"), preferences.getString("push_reg_id", ""), null);
		init();
		super.onResume();
	}


	/**
	 * Called from both onCreate and onResume, so everything above the early return runs on every
	 * resume.
	 */
	public void init() {
		((TextView) findViewById(R.id.title_textview)).setText("리포트(" + InfoSingleton.getInstance().selectedChildName + ")");
		findViewById(R.id.menu_button).setOnClickListener(this);
		findViewById(R.id.home_button).setOnClickListener(this);

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		tabLayout = (TabLayout) findViewById(R.id.tablayout);

		// The pages and the tab listener are set up once; a later resume keeps them and the page
		// shown, and refreshes only the title above.
		if (pagerAdapter != null) return;

		// The page count comes from the tabs declared in the layout, so pages and tabs stay in
		// step only while that layout defines them.
		pagerAdapter = new ReportViewAdapter(getSupportFragmentManager(), tabLayout.getTabCount(), 1);

		viewPager.setAdapter(pagerAdapter);

		// Only tab selection moves the pager here; nothing in this class moves the tab when the
		// page changes.
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				viewPager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});


	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.menu_button:
				Intent intent = new Intent(ReportActivity.this, MenuActivity.class);
				// Passes "report" as menu_id to MenuActivity.
				intent.putExtra("menu_id", "report");
				startActivity(intent);
				overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
				break;
			case R.id.home_button:
				goMain();
				break;
		}
	}

	private void goMain() {
		Intent mainIntent = new Intent(ReportActivity.this, MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task and drops the
		// activities above it, instead of stacking a new copy.
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(mainIntent);
		finish();
	}

	/**
	 * With no Wi-Fi and no mobile data, no request is made; the exact no-network text is posted,
	 * and handleMessage matches on that text to show an OK-only dialog.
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
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected Object[] doInBackground(Void... params) {
					// Index 0 holds the status compared with IS_OK and IS_FAILED, and index 2 the
					// message shown in the alert. If the post throws, this default array is
					// returned with only its message replaced.
					Object result[] = {"-1", "0", "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.", null};
					InfoSingleton info = InfoSingleton.getInstance();
					try {
						WebUtil webUtil = new WebUtil(ReportActivity.this);
						webUtil.setParam("type", type);
						webUtil.setParam("phone", phone);
						webUtil.setParam("device_ID", deviceid);
						webUtil.setParam("os_type", "2");
						// Type "1" sends the parent ID with the selected child ID; any other type
						// sends the manager ID with the campus ID.
						webUtil.setParam("ID", "1".equals(type) ? info.parentId : info.managerId);
						webUtil.setParam("c_ID", "1".equals(type) ? info.selectedChildID : info.campus_id);
						webUtil.setParam("encrypt", "1");

						result = XmlParser.post(getApplicationContext(), "https://www.example-service.example/mobile/engloo/app_login_check_v2.asp", webUtil.getParam(), 10);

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
					// On success nothing is shown and the screen stays as it is.
					if (IS_OK.equals(result[0])) { //로그인 성공
					} else if (IS_FAILED.equals(result[0])) { //로그인 정보 비일치
						if (pDialog != null)
							pDialog.dismiss();
						Message msg = new Message();
						msg.what = LOGIN_DU;
						msg.obj = getResources().getString(R.string.login_du_text);
						handler.sendMessage(msg);
					} else {
						if (pDialog != null)
							pDialog.dismiss();
						Message msg = new Message();
						msg.what = ALERT_HANDLER;
						msg.obj = result[2];
						handler.sendMessage(msg);
					}
					super.onPostExecute(result);
				}
			}.execute();
		}
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case BACK_PRESS:
				backcount = 0;
				break;
			case ALERT_HANDLER:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(false);
				// This branch is chosen by exact text equality with the message posted from
				// checkLogin, so both strings must change together.
				if (msg.obj.toString().equals("네트워크에 연결 할 수 없습니다.")) {
					builder.setMessage(msg.obj.toString());
					builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
				} else {
					builder.setMessage(msg.obj.toString());
					builder.setPositiveButton("재시도", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Retries with the same arguments onResume uses, which can post a
							// fresh dialog.
							checkLogin(String.valueOf(YBMUtils.LOGIN_MODE + 1), YBMEnglooPreference.getValue(ReportActivity.this, "phone_number"), preferences.getString("push_reg_id", ""), null);
						}
					});
					builder.setNegativeButton("확인", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Choosing OK on a failed check ends the session rather than keeping
							// the stale login.
							logout();
						}
					});
				}
				builder.show();
				break;
			case LOGIN_DU:
				AlertDialog.Builder confirmdialog = new AlertDialog.Builder(this);
				// The dialog can't be cancelled, so its only exit is the logout.
				confirmdialog.setCancelable(false);
				confirmdialog.setMessage(msg.obj.toString());
				confirmdialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						logout();
					}
				});
				confirmdialog.show();
				break;
		}
	}

	private void logout() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("parent_auto_login", false);
		editor.putBoolean("manager_auto_login", false);
		// commit applies clear before any puts, whatever the call order, so the file ends with
		// just the two false auto-login flags.
		editor.clear();
		editor.commit();

		InfoSingleton.getInstance().clearLogout();

		Intent mainIntent = new Intent(this, LoginActivity.class);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Written after the clear, so badge_count 0 is kept alongside the auto-login flags.
		preferences.edit().putInt("badge_count",0).commit();

		// Sends a zero badge count for this package and its IntroActivity class, matching the
		// stored count.
		Intent broadcastIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		broadcastIntent.putExtra("badge_count", 0);
		broadcastIntent.putExtra("badge_count_package_name", "com.pelmera.ybmengloo");
		broadcastIntent.putExtra("badge_count_class_name", "com.pelmera.ybmengloo.IntroActivity");
		sendBroadcast(broadcastIntent);


		// The login screen opens only after preferences, session info and badge are reset, and
		// this activity then finishes.
		startActivity(mainIntent);
		finish();
	}

	/**
	 * Set by code outside this class to take over the back button ahead of listener2.
	 */
	private onKeyBackPressedListener mOnKeyBackPressedListener;

	public interface onKeyBackPressedListener {
		public void onBack();
	}

	public void setOnKeyBackPressedListener(onKeyBackPressedListener listener) {
		mOnKeyBackPressedListener = listener;
	}

	private onKeyBackPressedListener2 mOnKeyBackPressedListener2;

	public interface onKeyBackPressedListener2 {
		public void onBack();
	}

	public void setOnKeyBackPressedListener2(onKeyBackPressedListener2 listener) {
		mOnKeyBackPressedListener2 = listener;
	}
}
