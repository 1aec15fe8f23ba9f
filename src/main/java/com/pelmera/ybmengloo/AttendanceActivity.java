package com.pelmera.ybmengloo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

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
import com.pelmera.ybmengloo.vals.PreferencesValues;
import com.pelmera.ybmengloo.vals.YBMEnglooPreference;

import java.io.IOException;

import org.apache.http.util.EncodingUtils;

public class AttendanceActivity extends BaseActivity implements View.OnClickListener, PreferencesValues, ErrorCode, IOnHandlerMessage, HandlerValues {

	/**
	 * Set in init, which onCreate runs before onResume reads push_reg_id from it; logout empties
	 * it.
	 */
	private SharedPreferences preferences = null;

	private final int INFO_POPUP = 0;
	/**
	 * Request code for DateDialog, matched again in onActivityResult.
	 */
	private final int DATE_POPUP = 1;

	/**
	 * Webview 관련
	 */
	private WebView webview;
	
	/**
	 * Built with this activity as its IOnHandlerMessage; handleMessage below handles the
	 * ALERT_HANDLER and LOGIN_DU codes that are sent to it.
	 */
	private BaseHandler handler = new BaseHandler(this);

    /** 날짜 선택 팝업창에 넘겨 줄 년월 */
    private int year;
    /**
     * Filled from the go_date link before DateDialog opens, and overwritten by the dialog's
     * result; init adds them to the post only once monthChosen is set.
     */
    private int month;
    // Set once DateDialog has returned a month, so that init() keeps posting it.
    private boolean monthChosen = false;
    private ProgressBar webviewProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attendance);
		
		init();
	}

	@Override
	public void onResume() {
		// Runs after onCreate and on every return to the screen, so a fresh start posts the
		// calendar once from onCreate and again after a successful check. The type is LOGIN_MODE +
		// 1 as a string; in checkLogin, "1" selects the parent and child IDs and any other value
		// selects the manager and campus IDs.
		checkLogin(String.valueOf(YBMUtils.LOGIN_MODE + 1), YBMEnglooPreference.getValue(this, "phone_number"), preferences.getString("push_reg_id", ""), null);
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// goMain brings MainActivity to the front with CLEAR_TOP and SINGLE_TOP and finishes this
		// screen.
		goMain();
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		// Releases the WebView's resources; nulling it keeps the destroyed view from being reused.
		if(webview != null){
			webview.destroy();
			webview = null;
		}
		super.onDestroy();
	}

	/** 초기화. */
	private void init() {
		// Because this runs both from onCreate and after each successful login check, the
		// listeners, WebView clients and calendar post are all set up again on each call.
		preferences = getSharedPreferences("login", MODE_PRIVATE);
		
		findViewById(R.id.home_button).setOnClickListener(this);
		findViewById(R.id.menu_button).setOnClickListener(this);

        webviewProgressBar = (ProgressBar) findViewById(R.id.webview_progressbar);

		webview = (WebView) findViewById(R.id.webview);
		// The calendar page relies on script, and its alerts are caught by chromeClient.onJsAlert.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebChromeClient(chromeClient);
        webview.setWebViewClient(webviewClient);

		String userphone = YBMEnglooPreference.getValue(AttendanceActivity.this, "phone_number");
		// Before any month is chosen, the body ends at "&date_chk=Y". After DateDialog returns, it
		// ends "&date_chk=Y&Year=<year>&Month=<month>".
		String postData = "phone="+userphone+"&parent_ID="+InfoSingleton.getInstance().parentId +"&child_ID="+InfoSingleton.getInstance().selectedChildID+ "&date_chk=Y"
				+ (monthChosen ? "&Year="+year+"&Month="+month : "");
		
		webview.postUrl("https://www.cyberesls.com/mobile/engloo/app_attendCal.asp", EncodingUtils.getBytes(postData, "BASE64"));
	}

	/** 로그인 처리. */
	private void checkLogin(final String type, final String phone, final String deviceid, final Intent intent) {
		// 반환값 : 로그인 결과 코드, 정상 로그인 -> 1, 중복 로그인 -> 0, 그외 -> -1
        if(!YBMUtils.checkWIFI(AttendanceActivity.this) && !YBMUtils.check3G(AttendanceActivity.this)){
            // With neither Wi-Fi nor mobile data, no request is made. handleMessage recognises
            // this exact text and shows an alert with only an OK button, so the two strings must
            // stay identical.
            Message m = new Message();
            m.what = ALERT_HANDLER;
            m.obj = "네트워크에 연결 할 수 없습니다.";
            handler.sendMessage(m);
        } else {
            // The login check runs off the UI thread, and its result is handled on the UI thread
            // in onPostExecute.
            new AsyncTask<Void, Void, Object[]>(){

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                // 백그라운드 작업을 위해 별도 쓰레드로 실행됨
                protected Object[] doInBackground(Void... params) {

                    // Preloaded with code "-1" and a message at index 2. If the post throws, this
                    // array is returned with only its message changed, so onPostExecute falls
                    // through to the generic alert branch.
                    Object[] result = new Object[]{"-1", "0", "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.", null};
                    InfoSingleton info = InfoSingleton.getInstance();
                    try {
                        WebUtil webutil = new WebUtil(AttendanceActivity.this);
                        // 보낼 파라미터 입력
                        webutil.setParam("type", type);
                        webutil.setParam("phone", phone);
                        webutil.setParam("device_ID", deviceid);
                        webutil.setParam("os_type", "2");
                        // A type of "1" sends the parent ID with the selected child; any other
                        // type sends the manager ID with the campus ID.
                        webutil.setParam("ID", "1".equals(type) ? info.parentId : info.managerId);
                        webutil.setParam("c_ID", "1".equals(type) ? info.selectedChildID : info.campus_id);
                        webutil.setParam("encrypt", "1");

                        // On success the parsed array replaces the default; onPostExecute reads
                        // the code at index 0 and the message at index 2.
                        result = XmlParser.post(getApplicationContext(), "https://www.cyberesls.com/mobile/engloo/app_login_check_v2.asp", webutil.getParam(), 10);

                    } catch (IOException e) {
                        e.printStackTrace();
                        result[2] = "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.";
                    } catch (Exception e) {
                        e.printStackTrace();
                        result[2] = "데이터 통신에 실패했습니다.";
                    }

                    return result;
                }

                // 메인 UI 쓰레드에서 실행됨
                protected void onPostExecute(Object[] result) {
                    // Dismisses the progress dialog held by BaseActivity, if there is one.
                    if(pDialog!=null) pDialog.dismiss();

                    // 정상적으로 로그인이 되는지 확인.
                    if (IS_OK.equals(result[0])) {
                        // A successful check re-runs init(), which reposts the calendar with the
                        // month chosen last, if any.
                        init();
                    } else if (IS_FAILED.equals(result[0])) {
                        // Code "0" means a duplicate login. The LOGIN_DU dialog logs out when
                        // confirmed.
                        Message m = new Message();
                        m.what = LOGIN_DU;
                        m.obj = getResources().getString(R.string.login_du_text);
                        handler.sendMessage(m);
                    } else {
                        // Any code other than OK or FAILED shows the server or catch message with
                        // retry and OK buttons.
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
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.home_button : {
			goMain();
			break;
		}
		case R.id.menu_button : {
			// Opens MenuActivity tagged with "attendance" and slides it in from the right.
			Intent menuIntent = new Intent(this, MenuActivity.class);
			menuIntent.putExtra("menu_id", "attendance");
			this.startActivity(menuIntent);
			overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
			break;
		}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are acted on. A cancelled DateDialog changes nothing here, though
		// year and month already hold the values parsed from the go_date link.
		if(resultCode == RESULT_OK) {
            if (requestCode == 0) { // 메인페이지로 이동
                Intent i = new Intent(this, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            } else if(requestCode == DATE_POPUP) {
                String userphone = YBMEnglooPreference.getValue(AttendanceActivity.this, "phone_number");

                // If an extra is missing, the current field value is kept.
                year = data.getIntExtra("year", year);
                month = data.getIntExtra("month", month);
                // From now on init also posts this month, including after the repost that follows
                // each successful login check.
                monthChosen = true;

                // Same body as in init, with the chosen month always appended.
                String postData = "phone="+userphone+"&parent_ID="+InfoSingleton.getInstance().parentId +"&child_ID="+InfoSingleton.getInstance().selectedChildID+ "&date_chk=Y"+"&Year="+year+"&Month="+month;

                webview.postUrl("https://www.cyberesls.com/mobile/engloo/app_attendCal.asp", EncodingUtils.getBytes(postData, "BASE64"));
            }
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    private void logout() {
        // 자동로그인 해제
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("parent_auto_login", false);
        editor.putBoolean("manager_auto_login", false);
        editor.clear();
        editor.commit();

        // 내부 변수 초기화
        InfoSingleton.getInstance().clearLogout();
        Intent loginIntent = new Intent(this, LoginActivity.class);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // 뱃지 카운트 0
        preferences.edit().putInt("badge_count", 0).commit();
        // Broadcasts a badge-count update of 0 for IntroActivity in this package, so a launcher
        // that listens for this action can reset the icon badge.
        Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        badgeIntent.putExtra("badge_count", 0);
        badgeIntent.putExtra("badge_count_package_name", "com.pelmera.ybmengloo");
        badgeIntent.putExtra("badge_count_class_name", "com.pelmera.ybmengloo.IntroActivity");
        sendBroadcast(badgeIntent);

        startActivity(loginIntent);
        finish();
    }

    private void goMain() {
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();
    }

    /** 메세지 핸들러 */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case ALERT_HANDLER : {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);

                // Matches the no-network text sent from checkLogin; that case gets only an OK
                // button.
                if(msg.obj.toString().equals("네트워크에 연결 할 수 없습니다.")){
                    builder.setMessage(msg.obj.toString());
                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                } else {
                    builder.setMessage(msg.obj.toString());
                    // Retry runs the same login check as onResume; OK (the negative button) closes
                    // the screen.
                    builder.setPositiveButton("재시도", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            checkLogin(String.valueOf(YBMUtils.LOGIN_MODE + 1), YBMEnglooPreference.getValue(AttendanceActivity.this, "phone_number"), preferences.getString("push_reg_id", ""), null);
                        }
                    });
                    builder.setNegativeButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });

                }
                builder.show();
                break;
            }
            case LOGIN_DU : {
                // Not cancelable, and its only button logs out, so the user cannot stay on this
                // screen after a duplicate login.
                AlertDialog.Builder alert_dup = new AlertDialog.Builder(this);
                alert_dup.setCancelable(false);
                alert_dup.setMessage(msg.obj.toString());
                alert_dup.setPositiveButton("확인",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                logout();
                            }
                        });
                alert_dup.show();
                break;
            }
        }
    }

	WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // The page's alert text is shown by ScheduleDetailDialog instead of a native alert
            // dialog.
            Intent sdDialogIntent = new Intent(AttendanceActivity.this, ScheduleDetailDialog.class);
            sdDialogIntent.putExtra("data", message);
            startActivity(sdDialogIntent);

			// Confirming releases the page's waiting alert call, and returning true tells the
			// WebView that the alert has been handled.
			result.confirm();
			return true;
		}

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Shows the bar while a load is under 100 and hides it at 100.
            if(newProgress < 100 && webviewProgressBar.getVisibility() == View.GONE){
                webviewProgressBar.setVisibility(View.VISIBLE);
            }
            webviewProgressBar.setProgress(newProgress);
            if(newProgress == 100){
                webviewProgressBar.setVisibility(View.GONE);
            }
        }
	};

    WebViewClient webviewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(url != null && url.startsWith("englooapp://go_date")){
                // The four characters after "year=" become the year, and everything after "mon="
                // to the end of the URL becomes the month. So "mon=" must be last and followed
                // only by digits, or parseInt throws.
                year = Integer.parseInt(url.substring(url.indexOf("year=") + 5, url.indexOf("year=") + 9));
                month = Integer.parseInt(url.substring(url.indexOf("mon=") + 4));

                Intent intent = new Intent(AttendanceActivity.this, DateDialog.class);
                intent.putExtra("year", year);
                intent.putExtra("month", month);
				// Returning true stops the WebView from trying to load the custom scheme.
				startActivityForResult(intent, DATE_POPUP);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    };
}
