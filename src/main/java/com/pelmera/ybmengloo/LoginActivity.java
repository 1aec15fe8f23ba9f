/*
 * Runs a login screen that signs a user in by phone number and a texted PIN, in either a parent
 * mode or a manager mode that also needs an id. The visibility of login_layout is what every
 * method reads as the current mode: visible means parent, gone means manager. Requesting a PIN
 * posts to the server in a background task and, on success, starts a three-minute countdown;
 * submitting a PIN is refused unless that countdown is still running. A login first gets a
 * Firebase push token through setGCM, posts the credentials, saves the account and auto-login
 * settings, and then opens the banner dialog or MainActivity. Every error becomes an ALERT_HANDLER
 * message, which handleMessage shows after clearing the saved auto-login flags.
 */
package com.pelmera.ybmengloo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.pelmera.ybmengloo.parser.ErrorCode;
import com.pelmera.ybmengloo.parser.XmlParser;
import com.pelmera.ybmengloo.utils.BaseActivity;
import com.pelmera.ybmengloo.utils.BaseHandler;
import com.pelmera.ybmengloo.utils.IOnHandlerMessage;
import com.pelmera.ybmengloo.utils.WebUtil;
import com.pelmera.ybmengloo.utils.YBMUtils;
import com.pelmera.ybmengloo.vals.HandlerValues;
import com.pelmera.ybmengloo.vals.InfoSingleton;
import com.pelmera.ybmengloo.vals.PreferencesValues;
import com.pelmera.ybmengloo.vals.YBMEnglooPreference;

import java.io.IOException;

@SuppressLint("NewApi")
public class LoginActivity extends BaseActivity implements
		View.OnClickListener, IOnHandlerMessage, ErrorCode, PreferencesValues, HandlerValues {

	/**
	 * Request codes matched in onActivityResult; only REQUEST_BANNER is started by the code here.
	 */
	private final int REQUEST_CHILD_SELECT = 0;
	private final int REQUEST_BANNER = 1;

	/**
	 * Copied from the launching intent's "type" extra; a non-empty value makes goBannerActivity
	 * skip the banner, and goMainActivity clears it after forwarding.
	 */
	private String pushType = "";
	private String stu_id = "";

	private CheckBox parent_auto_check;
	private CheckBox manager_auto_check;

	/**
	 * Built with this activity as its IOnHandlerMessage target; error paths post ALERT_HANDLER
	 * messages here instead of building dialogs inline.
	 */
	private BaseHandler handler = new BaseHandler(this);
	private SharedPreferences preferences = null;

	/**
	 * Non-null only while a PIN countdown is running; checkTimer treats null as no valid PIN,
	 * whether none was requested, it expired, or it was stopped.
	 */
	private Timer timer = null;

	/**
	 * Stored under "login_type" and assigned to YBMUtils.LOGIN_MODE; parent is 0, so it is also
	 * the mode read when no login_type has been saved yet.
	 */
	private final int PARENT_LOGIN 	= 0;
	private final int MANAGER_LOGIN = 1;

	/**
	 * Counts setGCM attempts across its recursive retries; once it passes 100 it is reset and
	 * setGCM gives up with an empty token.
	 */
	private int tryCount = 0;

	GoogleCloudMessaging gcm;

	private Animation animShowLogin;
	private Animation animHideLogin;
	private Animation animShowManager;
	private Animation animHideManager;
	private Button parentButton;
	private Button managerButton;

	private void initAnimation(){
		animShowLogin = AnimationUtils.loadAnimation(this, R.anim.view_loginshow);
		animHideLogin = AnimationUtils.loadAnimation(this, R.anim.view_loginhide);
		animShowManager = AnimationUtils.loadAnimation(this, R.anim.view_managershow);
		animHideManager = AnimationUtils.loadAnimation(this, R.anim.view_managerhide);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login_new);

		initAnimation();

		init();


	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The countdown is cancelled only when the activity is really finishing, so it keeps running
	 * while the user briefly leaves to read the texted PIN.
	 */
	@Override
	protected void onPause() {
		if (isFinishing()) {
			stopTimer();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Reads the push extras, restores the saved login type and its auto-login flag, and shows the
	 * parent layout first. With auto-login on, it logs in straight away with a null PIN, which
	 * makes the login methods send auto=1 instead of a PIN. Otherwise it clears the saved phone
	 * number, manager id and child selection, and resets the launcher badge.
	 */
	private void init() {
		pushType = getIntent().getStringExtra("type");
		stu_id = getIntent().getStringExtra("stu_id");

		preferences = getSharedPreferences("login", 0);

		boolean autoLogin;
		// A missing "login_type" reads as 0 (parent), and a missing flag reads as false, so a
		// first launch never auto-logs in.
		int loginType = preferences.getInt("login_type", 0);
		if (loginType == PARENT_LOGIN) {
			autoLogin = preferences.getBoolean("parent_auto_login", false);
		} else {
			autoLogin = preferences.getBoolean("manager_auto_login", false);
		}

		((LinearLayout) findViewById(R.id.login_layout)).setVisibility(View.VISIBLE);
		((LinearLayout) findViewById(R.id.layoutlogin_manager)).setVisibility(View.GONE);

		this.parent_auto_check = (CheckBox) findViewById(R.id.parent_auto_login);
		this.manager_auto_check = (CheckBox) findViewById(R.id.manager_auto_login);
		// Both auto-login boxes start checked, so a successful login saves auto-login unless the
		// user unticks the box.
		this.parent_auto_check.setChecked(true);
		this.manager_auto_check.setChecked(true);

		getLayoutLogin();

		parentButton = (Button)  findViewById(R.id.parent_button);
		parentButton.setOnClickListener(this);
		managerButton = (Button)  findViewById(R.id.manager_button);
		managerButton.setOnClickListener(this);

		((ConstraintLayout) findViewById(R.id.layout_all)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(((ConstraintLayout) findViewById(R.id.layout_all)).getWindowToken(), 0);
			}
		});

		if (autoLogin) {
			switch (loginType) {
				case PARENT_LOGIN:
					InfoSingleton singleton = InfoSingleton.getInstance();
					// The stored child selection is put back into the singleton before the
					// request, so startParentLogin keeps that child instead of picking the first
					// one.
					singleton.selectedChildID = YBMEnglooPreference.getValue(this, "child_id_key");
					singleton.selectedChildName = YBMEnglooPreference.getValue(this, "child_name_key");

					startParentLogin(YBMEnglooPreference.getValue(this, "phone_number"), null, "2");
					break;
				case MANAGER_LOGIN:
					startManagerLogin(YBMEnglooPreference.getValue(this, "phone_number"),
							YBMEnglooPreference.getValue(this, "manager_id_save"), null, "2");
					break;
			}
		} else {
			// These commit to the "login" preferences file, which is the same file read above for
			// the login type and flags.
			SharedPreferences.Editor edit = preferences.edit();
			edit.putString("manager_id_save", "");
			edit.putString("phone_number", "");
			edit.commit();

			InfoSingleton singleton = InfoSingleton.getInstance();
			singleton.selectedChildID = "";
			singleton.selectedChildName = "";

			// The badge count is zeroed in preferences and broadcast with this package and
			// IntroActivity as the target, so the launcher badge is cleared whenever no auto-login
			// happens.
			preferences.edit().putInt("badge_count", 0).commit();
			Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
			intent.putExtra("badge_count",0);
			intent.putExtra("badge_count_package_name", "com.pelmera.ybmengloo");
			intent.putExtra("badge_count_class_name", "com.pelmera.ybmengloo.IntroActivity");
			sendBroadcast(intent);
		}
	}

	/**
	 * 버튼 클릭시 이벤트 리스너(공통 버튼)
	 */
	@Override
	public void onClick(View view) {
		// The parent and manager buttons switch between the two layouts, and each certification
		// button pair calls the same certClick or getCertNumClick, which read the mode back from
		// the layout visibility.
		switch (view.getId()) {
			case R.id.demo_button:
				startActivity(new Intent(this, DemoActivity.class));
				break;
			case R.id.certification_number_button:
				getCertNumClick();
				break;
			case R.id.certification_button:
				certClick();
				break;
			case R.id.parent_button:
				// Only one toggle button is visible at a time: choosing parent mode hides this
				// button and shows the manager one, and the manager case does the reverse.
				parentButton.setVisibility(View.GONE);
				managerButton.setVisibility(View.VISIBLE);
				parent_auto_check.setChecked(true);

				((LinearLayout) findViewById(R.id.login_layout)).setVisibility(View.VISIBLE);
				((LinearLayout) findViewById(R.id.layoutlogin_manager)).setVisibility(View.GONE);

				// The field setup is rerun on every switch, which replaces the editor listener
				// already set on the PIN field.
				getLayoutLogin();
				break;
			case R.id.manager_button:
				parentButton.setVisibility(View.VISIBLE);
				managerButton.setVisibility(View.GONE);
				manager_auto_check.setChecked(true);

				((LinearLayout) findViewById(R.id.login_layout)).setVisibility(View.GONE);

				((LinearLayout) findViewById(R.id.layoutlogin_manager)).setVisibility(View.VISIBLE);
				getLayoutManager();
				break;
			case R.id.certification_number_button_manager:
				getCertNumClick();
				break;
			case R.id.certification_button_manager:
				certClick();
				break;
			default:
				break;
		}
	}

	/**
	 * Sets up the manager fields: moves the cursor to the end of the phone field, makes the
	 * keyboard action on the PIN field submit, and fills the id field with the saved manager id.
	 */
	private void getLayoutManager() {
		EditText phoneNumberEdit = (EditText) findViewById(R.id.phonenumber_edittext_manager);
		phoneNumberEdit.setSelection(phoneNumberEdit.length());

		//** 마지막 에디트텍스트 엔터처리
		EditText certNumberEdit = (EditText) findViewById(R.id.certification_number_edittext_manager);
		certNumberEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// An IME search or done action, or a hardware Enter key-down, submits the PIN
				// exactly as the certification button would; returning true consumes the event.
				if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (actionId == EditorInfo.IME_ACTION_DONE)
						|| (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					certClick();
					return true;
				} else {
					return false;
				}
			}
		});

		EditText managerIDEditText = (EditText) findViewById(R.id.id_edittext_manager);
		managerIDEditText.setText(YBMEnglooPreference.getValue(this, "manager_id_save"));
		managerIDEditText.setSelection(managerIDEditText.length());

		findViewById(R.id.certification_number_button_manager).setOnClickListener(this);
		findViewById(R.id.certification_button_manager).setOnClickListener(this);
	}

	/**
	 * Sets up the parent fields. It re-reads the push type and the saved login state, and fills
	 * the phone field only when auto-login was saved, so a cleared login starts with an empty
	 * number.
	 */
	private void getLayoutLogin() {
		EditText phoneNumberEdit = (EditText) findViewById(R.id.phonenumber_edittext);

		boolean autoLogin;

		this.pushType = getIntent().getStringExtra("type");

		preferences = getSharedPreferences("login", 0);
		int loginType = preferences.getInt("login_type", 0);
		if (loginType == PARENT_LOGIN) {
			autoLogin = preferences.getBoolean("parent_auto_login", false);
		} else {
			autoLogin = preferences.getBoolean("manager_auto_login", false);
		}

		if (autoLogin) {
			phoneNumberEdit.setText(YBMEnglooPreference.getValue(this, "phone_number"));
		}

		// These only ever check a box, so the defaults set in init are never unticked here.
		if(autoLogin && loginType == PARENT_LOGIN) {
			this.parent_auto_check.setChecked(true);
		} else if(autoLogin && loginType == MANAGER_LOGIN) {
			this.manager_auto_check.setChecked(true);
		}
		phoneNumberEdit.setSelection(phoneNumberEdit.length());

		//** 마지막 에디트텍스트 엔터처리
		EditText certNumberEdit = (EditText) findViewById(R.id.certification_number_edittext);
		certNumberEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (actionId == EditorInfo.IME_ACTION_DONE)
						|| (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					certClick();
					return true;
				} else {
					return false;
				}
			}
		});

		findViewById(R.id.certification_number_button).setOnClickListener(this);
		findViewById(R.id.certification_button).setOnClickListener(this);
		findViewById(R.id.demo_button).setOnClickListener(this);
	}
	/**
	 * Submits a PIN. It sets LOGIN_MODE from the layout visibility, reads the trimmed phone and
	 * PIN from the visible layout, and alerts on any empty field. Parent mode logs in only while
	 * the countdown runs; manager mode also requires a non-empty id. The keyboard is hidden
	 * whether or not a request starts.
	 */
	private void certClick() {
		/* Login Mode Setting */
		if(((LinearLayout) findViewById(R.id.login_layout)).getVisibility() == View.GONE) {
			YBMUtils.LOGIN_MODE = MANAGER_LOGIN;
		} else {
			YBMUtils.LOGIN_MODE = PARENT_LOGIN;
		}

		String phoneNumber;
		String certNumber;
		if(((LinearLayout) findViewById(R.id.login_layout)).getVisibility() == View.VISIBLE) {
			certNumber = ((EditText) findViewById(R.id.certification_number_edittext)).getText().toString().trim();
			phoneNumber = ((EditText) findViewById(R.id.phonenumber_edittext)).getText().toString().trim();
		} else {
			certNumber = ((EditText) findViewById(R.id.certification_number_edittext_manager)).getText().toString().trim();
			phoneNumber = ((EditText) findViewById(R.id.phonenumber_edittext_manager)).getText().toString().trim();
		}

		if (phoneNumber == null || "".equals(phoneNumber.trim()) ||
				certNumber == null || "".equals(certNumber.trim())) {
			Message message = new Message();
			message.what = ALERT_HANDLER;
			message.obj = getResources().getString(R.string.login_not_edited);
			handler.sendMessage(message);
			return;
		}

		if (YBMUtils.LOGIN_MODE == PARENT_LOGIN) {
			// When no countdown is running, checkTimer has already posted the expiry alert, so
			// nothing else happens here.
			if(checkTimer()) {
				startParentLogin(phoneNumber, certNumber, "2");
			}
		} else {
			String id;
			// In manager mode login_layout is gone, so this reads the id from the manager field.
			if(((LinearLayout) findViewById(R.id.login_layout)).getVisibility() == View.VISIBLE) {
				id = ((EditText) findViewById(R.id.id_edittext)).getText().toString().trim();
			} else {
				id = ((EditText) findViewById(R.id.id_edittext_manager)).getText().toString().trim();
			}
			if (id == null || "".equals(id.trim())) {
				Message message = new Message();
				message.what = ALERT_HANDLER;
				message.obj = getResources().getString(R.string.login_not_edited);
				handler.sendMessage(message);
				return;
			}

			if(checkTimer()) {
				startManagerLogin(phoneNumber, id, certNumber, "2");
			}
		}

		InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		m.hideSoftInputFromWindow(((LinearLayout)findViewById(R.id.login_layout)).getWindowToken(), 0);
	}
	
	/**
	 * Requests a PIN. Parent mode sends type "1" with no admin id, and manager mode sends type "2"
	 * with the entered id. LOGIN_MODE is set before getCertNum runs, because its background thread
	 * reads it to decide whether to send admin_ID.
	 */
	private void getCertNumClick() {
		String phoneNumber;
		if(((LinearLayout) findViewById(R.id.login_layout)).getVisibility() == View.VISIBLE) {
			phoneNumber = ((EditText) findViewById(R.id.phonenumber_edittext)).getText().toString().trim();
		} else {
			phoneNumber = ((EditText) findViewById(R.id.phonenumber_edittext_manager)).getText().toString().trim();
		}

		if(phoneNumber == null || "".equals(phoneNumber.trim())) {
			Message message = new Message();
			message.what = ALERT_HANDLER;
			message.obj = getResources().getString(R.string.login_not_edited);

			handler.sendMessage(message);
			return;
		}

		String id;
		if(((LinearLayout) findViewById(R.id.login_layout)).getVisibility() == View.VISIBLE) {
			YBMUtils.LOGIN_MODE = PARENT_LOGIN;
			getCertNum("1", phoneNumber, null);
		} else {
			YBMUtils.LOGIN_MODE = MANAGER_LOGIN;

			if(((LinearLayout) findViewById(R.id.login_layout)).getVisibility() == View.VISIBLE) {
				id = ((EditText) findViewById(R.id.id_edittext)).getText().toString().trim();
			} else {
				id = ((EditText) findViewById(R.id.id_edittext_manager)).getText().toString().trim();
			}
			if(id == null || "".equals(id.trim())) {
				Message message = new Message();
				message.what = ALERT_HANDLER;
				message.obj = getResources().getString(R.string.login_not_edited);

				handler.sendMessage(message);
				return;
			}

			getCertNum("2", phoneNumber, id);
		}

		InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		m.hideSoftInputFromWindow(((LinearLayout)findViewById(R.id.login_layout)).getWindowToken(), 0);
	}
	
	/**
	 * 인증번호 받기버튼 동작
	 */
	private void getCertNum(final String type, final String phone, final String adminId) {
		new AsyncTask<Void, Void, Object[]>() {
			@Override
			protected Object[] doInBackground(Void... params) {
				// The default result has "0" at index 0, meaning failure, and a failure message at
				// index 2. The callers treat index 0 equal to "1" as success and index 2 as the
				// text to show, so an exception only needs to replace the message.
				Object[] ret = {"0", "0", "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.", null};

				try {
					WebUtil web = new WebUtil(LoginActivity.this);
					web.setParam("type", type);
					web.setParam("phone", phone);
					if (YBMUtils.LOGIN_MODE == MANAGER_LOGIN) {
						web.setParam("admin_ID", adminId);
					}
					web.setParam("encrypt", "1");

					ret = XmlParser.post(getApplicationContext(),
							"https://www.login-server.example/mobile/engloo/App_PIN.asp", web.getParam(), 0);
				} catch(IOException e) {
					e.printStackTrace();
					ret[2] = "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.";
				} catch(Exception e) {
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

				// On success any old countdown is stopped and a new one starts: 180000 ms with
				// 1000 ms ticks, which is three minutes shown second by second. The old PIN field
				// is emptied so a previous PIN is not resent, and a notice is shown. On failure
				// the server or default message is alerted.
				if ("1".equals(result[0])) {
					stopTimer();

					startTimer(180000L, 1000);
					if(((LinearLayout) findViewById(R.id.login_layout)).getVisibility() == View.VISIBLE) {
						((EditText)findViewById(R.id.certification_number_edittext)).setText("");
					} else {
						((EditText)findViewById(R.id.certification_number_edittext_manager)).setText("");
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
					builder.setMessage("휴대폰으로 인증번호를 발송하였습니다. 인증번호 미수신시 회원님 휴대폰의 스팸메시지 확인을 부탁드립니다.");
					builder.setPositiveButton("확인", null);
					builder.show();
				} else {
					Message message = new Message();
					message.what = ALERT_HANDLER;
					message.obj = result[2];
					handler.sendMessage(message);
				}

				super.onPostExecute(result);
			}

			@Override
			protected void onPreExecute() {
				// The progress dialog shown here is dismissed at the start of onPostExecute on
				// both outcomes.
				pDialog.show();
				super.onPreExecute();
			}
		}.execute();
	}
	
	/**
	 * 등록 요청결과에 따른 동작
	 */
	private void startParentLogin(final String phone, final String pin, final String osType) {
		new AsyncTask<Void, Void, Object[]>() {
			@Override
			protected Object[] doInBackground(Void... params) {
				Object[] ret = {"0", "0", "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.", null};

				try {
					// The push token is required: an empty token ends the task with a
					// registration-failure message, and the login server is never contacted.
					String pushRegId = setGCM();
					Log.d("devlog", pushRegId);

					if(pushRegId == null || "".equals(pushRegId.trim())) {
						ret[2] = "알림 등록에 실패했습니다.";
						return ret;
					} else
						preferences.edit().putString("push_reg_id", pushRegId).commit();

					WebUtil web = new WebUtil(LoginActivity.this);
					web.setParam("phone", phone);
					// A null PIN is the auto-login case started from init, sent as auto=1 in place
					// of a PIN.
					if(pin == null)
						web.setParam("auto", "1");
					else
						web.setParam("PIN", pin);
					web.setParam("os_type", osType);
					web.setParam("device_ID", pushRegId);
					web.setParam("width", String.valueOf(YBMUtils.getDeviceWidth(LoginActivity.this)));
					web.setParam("height", String.valueOf(YBMUtils.getDeviceHeight(LoginActivity.this)));
					web.setParam("encrypt", "1");

					ret = XmlParser.post(getApplicationContext(),
							"https://www.login-server.example/mobile/engloo/App_login_v2.asp?", web.getParam(), 1);
				} catch(IOException e) {
					e.printStackTrace();
					ret[2] = "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.";
				} catch(Exception e) {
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

				try {
					// The whole success branch is inside a try, so any exception while saving or
					// routing is shown as the generic failure alert rather than crashing.
					if ("1".equals(result[0].toString())) {
						InfoSingleton singleton = InfoSingleton.getInstance();

						SharedPreferences.Editor pref = preferences.edit();

						YBMEnglooPreference.putValue(LoginActivity.this, "phone_number", phone);

						/* Account Setting */
						pref.putString("push_student_inout", singleton.push_student_inout);
						pref.putString("push_parent_notify", singleton.push_parent_notify);
						pref.putString("push_event", singleton.push_event);
						pref.putString("push_notice", singleton.push_notice);
						pref.putString("push_report", singleton.push_report);

						// Only one auto-login flag can be true: a parent login always clears the
						// manager flag, and sets its own flag only if the box is ticked.
						if(parent_auto_check.isChecked()){
							pref.putBoolean("parent_auto_login", true);
							pref.putBoolean("manager_auto_login", false);
						} else {
							pref.putBoolean("parent_auto_login", false);
							pref.putBoolean("manager_auto_login", false);
						}

						// The stored login type tells the next init which flag to read and which
						// login to retry.
						pref.putInt("login_type", PARENT_LOGIN);
						pref.commit();

						/* Login Mode Setting */
						YBMUtils.LOGIN_MODE = PARENT_LOGIN;

						// With no saved child, the first entries of the singleton's id and name
						// lists become the selection and are saved. An empty list throws, and the
						// catch below shows the generic failure alert.
						if (singleton.selectedChildID == null || "".equals(singleton.selectedChildID.trim()) ||
								singleton.selectedChildName == null || "".equals(singleton.selectedChildName.trim())) {
							singleton.selectedChildID = singleton.id.get(0);
							singleton.selectedChildName = singleton.name.get(0);

							YBMEnglooPreference.putValue(LoginActivity.this, "child_id_key", singleton.selectedChildID);
							YBMEnglooPreference.putValue(LoginActivity.this, "child_name_key", singleton.selectedChildName);
							
							// The dots are removed from YBMUtils.getToDate() and the rest is
							// parsed as a long. The banner path runs when the stored banner_show
							// is smaller, and a missing value reads as 0, so it always runs then.
							if(preferences.getLong("banner_show", 0) < Long.parseLong(YBMUtils.getToDate().replace(".", ""))) {
								goBannerActivity();
							} else {
								goMainActivity();
							}
						}else{
							if(preferences.getLong("banner_show", 0) < Long.parseLong(YBMUtils.getToDate().replace(".", ""))){
								goBannerActivity();
							}else{
								goMainActivity();
							}
						}
					} else {
						Message message = new Message();
						message.what = ALERT_HANDLER;
						// result[2] is turned into a string here, so a null message at index 2
						// would throw and fall through to the generic alert.
						message.obj = result[2].toString();
						handler.sendMessage(message);
					}
				} catch(Exception e){
					Message message = new Message();
					message.what = ALERT_HANDLER;
					message.obj = "데이터 통신에 실패했습니다.";
					handler.sendMessage(message);
				}

				super.onPostExecute(result);
			}

			@Override
			protected void onPreExecute() {
				// Auto-login can start this before the user touches anything, so the dialog is
				// made non-cancelable while the request runs.
				pDialog.setCancelable(false);
				pDialog.show();
				super.onPreExecute();
			}
		}.execute();
	}

	/**
	 * 등록 요청결과에 따른 동작
	 */
	private void startManagerLogin(final String phone, final String id, final String pin, final String osType) {
		// Works like startParentLogin but adds the manager id, posts to the campus endpoint, saves
		// only three push settings, and has no child selection step.
		new AsyncTask<Void, Void, Object[]>() {
			@Override
			protected Object[] doInBackground(Void... params) {
				Object[] ret = {"0", "0", "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.", null};

				try {
					String pushRegId = setGCM();
					if(pushRegId == null || "".equals(pushRegId.trim())) {
						ret[2] = "알림 등록에 실패했습니다.";
						return ret;
					}
					else
						preferences.edit().putString("push_reg_id", pushRegId).commit();

					WebUtil web = new WebUtil(LoginActivity.this);
					web.setParam("phone", phone);
					// The manager id is sent as "id" here, while the PIN request sends it as
					// "admin_ID".
					web.setParam("id", id);

					if(pin == null)
						web.setParam("auto", "1");
					else
						web.setParam("PIN", pin);
					web.setParam("os_type", osType);
					web.setParam("device_ID", pushRegId);
					web.setParam("width", String.valueOf(YBMUtils.getDeviceWidth(LoginActivity.this)));
					web.setParam("height", String.valueOf(YBMUtils.getDeviceHeight(LoginActivity.this)));
					web.setParam("encrypt", "1");

					ret = XmlParser.post(getApplicationContext(),
							"https://www.login-server.example/mobile/engloo/Campus_login.asp", web.getParam(), 5);
				} catch(IOException e) {
					e.printStackTrace();
					ret[2] = "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.";
				} catch(Exception e) {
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

				if ("1".equals(result[0])) {
					InfoSingleton singleton = InfoSingleton.getInstance();
					SharedPreferences.Editor pref = preferences.edit();

					YBMEnglooPreference.putValue(LoginActivity.this, "phone_number", phone);

					/* Account Setting */
					pref.putString("push_parent_notify", singleton.push_parent_notify);
					pref.putString("push_event", singleton.push_event);
					pref.putString("push_notice", singleton.push_notice);
					// The id is saved for prefilling in getLayoutManager and for auto-login in
					// init, and is also set on the singleton.
					YBMEnglooPreference.putValue(LoginActivity.this, "manager_id_save", id);
					singleton.managerId = id;

					// This mirrors the parent case: a manager login always clears the parent flag
					// and sets its own flag only if the box is ticked.
					if(manager_auto_check.isChecked()){
						pref.putBoolean("parent_auto_login", false);
						pref.putBoolean("manager_auto_login", true);
					} else {
						pref.putBoolean("parent_auto_login", false);
						pref.putBoolean("manager_auto_login", false);
					}

					pref.putInt("login_type", MANAGER_LOGIN);
					pref.commit();
					
					YBMUtils.LOGIN_MODE = MANAGER_LOGIN;

					// The same banner_show date check as the parent login; managers have no child
					// selection, so this branch is the only route.
					if(preferences.getLong("banner_show", 0) < Long.parseLong(YBMUtils.getToDate().replace(".", ""))) {
						goBannerActivity();
					}else{
						goMainActivity();
					}
				} else {
					Message message = new Message();
					message.what = ALERT_HANDLER;
					message.obj = result[2];
					handler.sendMessage(message);
				}

				super.onPostExecute(result);
			}

			@Override
			protected void onPreExecute() {
				pDialog.show();
				super.onPreExecute();
			}
		}.execute();

	}

	/**
	 * Written from the Firebase completion callback and read by setGCM on the AsyncTask thread, so
	 * it is volatile to make the token visible across threads.
	 */
	volatile String regId;
	/**
	 * Gets a push token on the calling background thread. Each call asks Firebase for the instance
	 * id without waiting; if no token has arrived, it sleeps 100 ms and calls itself again. After
	 * 100 attempts, about 10 seconds of sleeping, it resets tryCount and returns "". A token that
	 * differs from the saved "push_reg_id" is saved before it is returned. It blocks, so it must
	 * not run on the main thread.
	 */
	private String setGCM() {
		tryCount++;
		if(tryCount > 100) {
			tryCount = 0;
			return "";
		}

		try {
			FirebaseInstanceId.getInstance().getInstanceId()
					.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
						@Override
						public void onComplete(@NonNull Task<InstanceIdResult> task) {
							if (task.isSuccessful())
								regId = task.getResult().getToken();
						}
					});
		} catch(Exception e) {
			e.printStackTrace();
		}

		String savedRegId = preferences.getString("push_reg_id", "");

		if(regId == null ||"".equals(regId)) {
			// 토큰이 아직 도착하지 않았으면 잠시 기다렸다가 다시 시도
			try {
				Thread.sleep(100);
				// The nested call's return value overwrites regId, so an exhausted retry chain
				// leaves regId as "".
				regId = setGCM();
			} catch(Exception e) {
			}
		} else {
			if(savedRegId.equals(regId))
				return savedRegId;
			else
				preferences.edit().putString("push_reg_id", regId).commit();
		}

		return regId;
	}
	
	/**
	 * Returns the "registration_id" from the preferences named after MainActivity. It returns ""
	 * when that id is missing or when the stored appVersion differs from the current versionCode;
	 * a missing appVersion reads as Integer.MIN_VALUE, so it never matches.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString("registration_id", "");
		if (registrationId.isEmpty()) {
			System.out.println("************************************************* Registration not found.");
			return "";
		}

		int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			System.out.println("************************************************* App version changed.");
			return "";
		}
		return registrationId;
	}
	
	private SharedPreferences getGCMPreferences(Context context) {
	    return getSharedPreferences(MainActivity.class.getSimpleName(),
	            Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns this package's versionCode; a lookup failure is rethrown unchecked.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Stops the countdown and opens MainActivity with clear-task and new-task flags, so the login
	 * screen does not stay in the back stack. stu_id and type are always forwarded. Index and the
	 * type-specific extras are forwarded only when parent auto-login is saved: "108" forwards
	 * report_url, and "107" forwards couponcode and messageEx.
	 */
	private void goMainActivity() {
		stopTimer();

		boolean autoLogin = preferences.getBoolean("parent_auto_login", false);
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		intent.putExtra("stu_id", getIntent().getStringExtra("stu_id"));
		intent.putExtra("type", getIntent().getStringExtra("type"));
		if(autoLogin) {
			intent.putExtra("index", getIntent().getStringExtra("index"));
			if(getIntent().getStringExtra("type") != null) {
				if(getIntent().getStringExtra("type").equals("108")) {
					intent.putExtra("report_url", getIntent().getStringExtra("report_url"));
				} else if(getIntent().getStringExtra("type").equals("107")) {
					intent.putExtra("couponcode", getIntent().getStringExtra("couponcode"));
					intent.putExtra("messageEx", getIntent().getStringExtra("messageEx"));
				}
			}
		}

		startActivity(intent);
		this.pushType = "";
		this.stu_id = "";

		finish();
	}

	/**
	 * Opens the banner dialog only when the singleton has at least one banner and the launch was
	 * not from a push, so notification launches go straight to the main screen. The dialog's
	 * result comes back through onActivityResult.
	 */
	private void goBannerActivity() {
		stopTimer();

		InfoSingleton singleton = InfoSingleton.getInstance();
		if(singleton.bannerArray != null && singleton.bannerArray.size() >= 1
				&& (this.pushType == null || "".equals(this.pushType))){
			Intent intent = new Intent(this, BannerDialog.class);
			startActivityForResult(intent, REQUEST_BANNER);
		} else {
			goMainActivity();
		}
	}
	
	/**
	 * Shows the countdown label of the visible layout and starts a new Timer; callers stop any
	 * previous timer first so that only one runs.
	 */
	private void startTimer(long millisInFuture, long countDownInterval) {
		if(((LinearLayout) findViewById(R.id.login_layout)).getVisibility() == View.VISIBLE) {
			((TextView) findViewById(R.id.time_textview)).setVisibility(View.VISIBLE);
		} else {
			((TextView) findViewById(R.id.time_textview_manager)).setVisibility(View.VISIBLE);
		}

		this.timer = new Timer(millisInFuture, countDownInterval);
		this.timer.start();
	}
	
	/**
	 * Cancels and clears the countdown, then resets the visible layout's label to its resource
	 * text.
	 */
	private void stopTimer() {
		if(this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}

		if(((LinearLayout) findViewById(R.id.login_layout)).getVisibility() == View.VISIBLE) {
			((TextView) findViewById(R.id.time_textview)).setText(getResources().getString(R.string.login_cert_time_text));
		} else {
			((TextView) findViewById(R.id.time_textview_manager)).setText(getResources().getString(R.string.login_cert_time_text));
		}
	}

	/**
	 * Counts down the PIN lifetime and writes the remaining time into the label of whichever
	 * layout is visible at each tick.
	 */
	private class Timer extends CountDownTimer {

		public Timer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// On expiry the label shows zero and the activity's timer is nulled, which makes
			// checkTimer refuse the now stale PIN.
			if(((LinearLayout) findViewById(R.id.login_layout)).getVisibility() == View.VISIBLE) {
				((TextView) findViewById(R.id.time_textview)).setText("(유효시간 00:00)");

				if(LoginActivity.this.timer != null) {
					LoginActivity.this.timer.cancel();
					LoginActivity.this.timer = null;
				}
			} else {
				((TextView) findViewById(R.id.time_textview_manager)).setText("(유효시간 00:00)");

				if(LoginActivity.this.timer != null) {
					LoginActivity.this.timer.cancel();
					LoginActivity.this.timer = null;
				}
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Example: 125000 ms left gives time 125, sec 125%3600%60 = 5 and min 125%3600/60 = 2,
			// shown as 02:05. The leading "0" is literal, which gives two digits because the
			// 180-second countdown never reaches ten minutes.
			int time = (int)(millisUntilFinished/1000);
			int sec = time%3600%60;
			int min = time%3600/60;

			if(((LinearLayout) findViewById(R.id.login_layout)).getVisibility() == View.VISIBLE) {
				((TextView) findViewById(R.id.time_textview)).setText("(유효시간 0"+min+":"+(sec<10?"0":"")+sec+")");
			} else {
				((TextView) findViewById(R.id.time_textview_manager)).setText("(유효시간 0"+min+":"+(sec<10?"0":"")+sec+")");
			}
		}
	}

	/**
	 * Hides the soft keyboard attached to the given field's window.
	 */
	public static void hideKeyBoard(Context context, EditText editText) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * Returns true only while a countdown runs; otherwise it posts the expiry alert itself, so
	 * callers just stop.
	 */
	private boolean checkTimer() {
		if(timer == null) {
			Message message = new Message();
			message.what = ALERT_HANDLER;
			message.obj = "인증 제한시간이 초과되었습니다. 인증번호받기 버튼을 다시 눌러주세요.";
			handler.sendMessage(message);
			return false;
		}

		return true;
	}

	/**
	 * Every ALERT_HANDLER message, including simple empty-field alerts, first clears both
	 * auto-login flags and the saved manager id, so a failed auto-login is not retried on the next
	 * launch.
	 */
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case ALERT_HANDLER:
				SharedPreferences.Editor pref = preferences.edit();
				pref.putBoolean("parent_auto_login", false);
				pref.putBoolean("manager_auto_login", false);
				pref.putString("manager_id_save", "");
				pref.commit();

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(msg.obj.toString());
				builder.setPositiveButton("확인", null);
				builder.show();
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK moves on: a closed banner always goes to main, and a child selection
		// result goes through the same banner_show date check. Any other result leaves the login
		// screen showing.
		if(resultCode == RESULT_OK) {
			switch (requestCode) {
				case REQUEST_CHILD_SELECT:
					if(preferences.getLong("banner_show", 0) < Long.parseLong(YBMUtils.getToDate().replace(".", "")))
						goBannerActivity();
					else
						goMainActivity();
					break;
				case REQUEST_BANNER:
					goMainActivity();
					break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
