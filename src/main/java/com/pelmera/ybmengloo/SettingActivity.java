/*
 * Shows the settings screen for a parent or manager login: push notification toggles, auto login,
 * the app version with an update link, and logout. Each toggle's state lives in the "login"
 * SharedPreferences, as a "Y"/"N" string or a boolean. A click flips the stored value, swaps the
 * icon and shows a dated consent dialog, and that dialog's OK posts the full set of flags to the
 * server through setPush. On every resume checkLogin re-validates the session on a background
 * AsyncTask, and a "0" result ends in a dialog that forces logout. Background results come back as
 * Messages on handler and are displayed by handleMessage.
 */
package com.pelmera.ybmengloo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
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
import com.pelmera.ybmengloo.vals.PreferencesValues;
import com.pelmera.ybmengloo.vals.YBMEnglooPreference;

import java.io.IOException;
import java.util.Calendar;

/**
 * ALERT_HANDLER and LOGIN_DU come from the implemented value interfaces. The activity is handed to
 * BaseHandler as its IOnHandlerMessage, and handleMessage below shows the Messages that the
 * background tasks post.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener, PreferencesValues, ErrorCode, IOnHandlerMessage, HandlerValues {
    /**
     * Opened in init. It holds the push flags, both auto login flags, market_version and
     * push_reg_id, so init must run before onResume reads it.
     */
    private SharedPreferences preferences;
    private TextView updateButton;
    /**
     * Sized per login mode in init: 3 for manager and 5 for parent. Slot 0 is student in/out, 1 is
     * parent notify, 2 is notice and 3 is report.
     */
    private ImageButton alarmButton[], autoLogin;
    /**
     * Built at field initialisation with this activity as the receiver of posted messages.
     */
    private BaseHandler handler = new BaseHandler(this);
    private TextView logoutButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_new);
        // Runs before the first onResume, which is what makes preferences non-null when checkLogin
        // is called there.
        init();
    }

    @Override
    public void onResume() {
        // The type sent is LOGIN_MODE + 1 as a string. checkLogin treats "1" as the parent case
        // and any other value as the manager case. Because this runs on every resume, coming back
        // from the menu screen checks the login again.
        checkLogin(YBMUtils.LOGIN_MODE + 1 + "", YBMEnglooPreference.getValue(this, "phone_number"), preferences.getString("push_reg_id", ""), null);
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // goMain starts MainActivity and finishes this activity, so back always leads to the main
        // screen.
        goMain();
        super.onBackPressed();
    }

    private void init() {
        preferences = getSharedPreferences("login", Context.MODE_PRIVATE);
        findViewById(R.id.menu_button).setOnClickListener(this);
        findViewById(R.id.home_button).setOnClickListener(this);
        ((TextView) findViewById(R.id.id_textview)).setText(YBMUtils.replacePhoneNumber(YBMEnglooPreference.getValue(this, "phone_number")));

        // In manager mode the report row is hidden and the array has 3 slots, so the notice5
        // wiring below is skipped.
        if (YBMUtils.LOGIN_MODE == YBMUtils.MANAGER_MODE) {

            // For admin_kind "N" both of the first two rows are hidden. Otherwise only the first
            // is hidden and the second is relabelled. In both cases buttons 0 and 1 are still
            // looked up and wired below.
            if ("N".equals(InfoSingleton.getInstance().admin_kind)) {
                findViewById(R.id.notice1_layout).setVisibility(View.GONE);
                findViewById(R.id.notice2_layout).setVisibility(View.GONE);
                alarmButton = new ImageButton[3];
            } else {
                findViewById(R.id.notice1_layout).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.push_txt2)).setText(R.string.setting3_1_title_text);
                alarmButton = new ImageButton[3];
            }
            findViewById(R.id.notice5_layout).setVisibility(View.GONE);
        } else {
            // Parent mode gets 5 slots. Only indexes 0 to 3 are filled below, and index 4 stays
            // null.
            alarmButton = new ImageButton[5];
        }

        alarmButton[0] = (ImageButton) findViewById(R.id.notice1_button);
        alarmButton[0].setOnClickListener(this);
        alarmButton[1] = (ImageButton) findViewById(R.id.notice2_button);
        alarmButton[1].setOnClickListener(this);

        // Holds in both modes, since the array always has at least 3 slots.
        if (alarmButton.length >= 3) {
            alarmButton[2] = (ImageButton) findViewById(R.id.notice4_button);
            alarmButton[2].setOnClickListener(this);
            // A missing key defaults to "Y", so a fresh install shows every toggle as on. The
            // other toggles below use the same default.
            if ("Y".equals(preferences.getString("push_notice", "Y")))
                alarmButton[2].setImageResource(R.drawable.push_on);
            else
                alarmButton[2].setImageResource(R.drawable.push_off);
        }

        // Only parent mode has a fourth slot, which matches the report row being hidden for
        // managers.
        if (alarmButton.length >= 4) {
            alarmButton[3] = (ImageButton) findViewById(R.id.notice5_button);
            alarmButton[3].setOnClickListener(this);
            if ("Y".equals(preferences.getString("push_report", "Y")))
                alarmButton[3].setImageResource(R.drawable.push_on);
            else
                alarmButton[3].setImageResource(R.drawable.push_off);
        }

        if ("Y".equals(preferences.getString("push_student_inout", "Y")))
            alarmButton[0].setImageResource(R.drawable.push_on);
        else
            alarmButton[0].setImageResource(R.drawable.push_off);

        if ("Y".equals(preferences.getString("push_parent_notify", "Y")))
            alarmButton[1].setImageResource(R.drawable.push_on);
        else
            alarmButton[1].setImageResource(R.drawable.push_off);

        autoLogin = (ImageButton) findViewById(R.id.auto_login_button);

        // Reads the auto login flag for the current mode, defaulting to true. Elsewhere in this
        // class both mode flags are always written together.
        if (YBMUtils.LOGIN_MODE == YBMUtils.PARENT_MODE)
            if (preferences.getBoolean("parent_auto_login", true))
                autoLogin.setImageResource(R.drawable.push_on);
            else
                autoLogin.setImageResource(R.drawable.push_off);
        else
            if (preferences.getBoolean("manager_auto_login", true))
                autoLogin.setImageResource(R.drawable.push_on);
            else
                autoLogin.setImageResource(R.drawable.push_off);

        autoLogin.setOnClickListener(this);

        updateButton = (TextView) findViewById(R.id.update_button);
        updateButton.setOnClickListener(this);

        logoutButton = (TextView) findViewById(R.id.logout_btn);
        logoutButton.setOnClickListener(this);

        // If the package lookup throws, the exception is printed and the version texts and button
        // visibility stay as the layout defines them.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            ((TextView) findViewById(R.id.current_version)).setText(info.versionName);
            ((TextView) findViewById(R.id.recent_version)).setText(preferences.getString("market_version", ""));

            // An update is offered only when the installed versionCode is below
            // RECENT_VERSIONCODE. For example, 12 against 13 shows the button and hides
            // textView19, while 13 against 13 does the reverse.
            if (info.versionCode < YBMUtils.RECENT_VERSIONCODE) {
                updateButton.setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.textView19)).setVisibility(View.INVISIBLE);
            } else {
                updateButton.setVisibility(View.INVISIBLE);
                ((TextView) findViewById(R.id.textView19)).setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs the server login check on each resume. With no network it only posts ALERT_HANDLER and
     * starts no request.
     */
    private void checkLogin(final String type, final String phone, final String deviceid, final Intent intent) {

        // When neither WiFi nor mobile data is reported, only the alert is posted and no task is
        // started.
        if (!YBMUtils.checkWIFI(this) && !YBMUtils.check3G(this)) {
            Message msg = new Message();
            msg.what = ALERT_HANDLER;
            msg.obj = "네트워크에 연결 할 수 없습니다.";
            handler.sendMessage(msg);
            return;
        }

        new AsyncTask<Void, Void, Object[]>() {

            @Override
            protected Object[] doInBackground(Void... params) {
                // The default "-1" means any failure before post returns falls to the generic
                // alert branch in onPostExecute, which shows result[2].
                Object[] result = new Object[]{"-1", "0", "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.", null};

                InfoSingleton info = InfoSingleton.getInstance();

                try {
                    // 전송 객체를 생성 후 서비스에 필요한 파라미터를 등록
                    WebUtil webUtil = new WebUtil(SettingActivity.this);

                    webUtil.setParam("type", type);
                    webUtil.setParam("phone", phone);
                    webUtil.setParam("device_ID", deviceid);
                    webUtil.setParam("os_type", "2");
                    // Type "1" sends the parent id and selected child id. Any other type sends the
                    // manager id and campus id.
                    webUtil.setParam("ID", "1".equals(type) ? info.parentId : info.managerId);
                    webUtil.setParam("c_ID", "1".equals(type) ? info.selectedChildID : info.campus_id);
                    webUtil.setParam("encrypt", "1");

                    // web 데이터 전송 후 응답값을 조회한다.
                    result = XmlParser.post(getApplicationContext(), "https://www.app-server.example/mobile/engloo/app_login_check_v2.asp", webUtil.getParam(), 10);

                } catch (IOException e) {
                    // The result keeps its "-1" status. IOException keeps the network-check
                    // message, while any other exception shortens it.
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
                if (pDialog != null)
                    pDialog.dismiss();

                // "1" is success and shows nothing. "0" means a duplicate login. Any other value
                // shows result[2] as a plain alert.
                if (!"1".equals(result[0])) {

                    if ("0".equals(result[0])) {

                        Message msg = new Message();
                        // handleMessage shows this as a non-cancelable dialog whose OK runs
                        // logout.
                        msg.what = LOGIN_DU;
                        msg.obj = getResources().getString(R.string.login_du_text);
                        handler.sendMessage(msg);

                    } else {
                        Message msg = new Message();
                        msg.what = ALERT_HANDLER;
                        msg.obj = result[2];
                        handler.sendMessage(msg);
                    }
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

    private void logout() {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("parent_auto_login", false);
        editor.putBoolean("manager_auto_login", false);
        // At commit, SharedPreferences.Editor applies clear() before the puts regardless of call
        // order, so the file is left holding only the two false auto login flags.
        editor.clear();
        editor.commit();

        // Clears the in-memory session as well as the stored one.
        InfoSingleton.getInstance().clearLogout();

        // CLEAR_TOP with SINGLE_TOP removes the activities above an existing LoginActivity instead
        // of stacking a new one.
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // A separate commit made after the clear, so badge_count survives it as 0.
        preferences.edit().putInt("badge_count", 0).commit();
        // Badge 카운트 변경
        final Intent badge = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        // The extras name this package and IntroActivity, so a launcher that handles this
        // broadcast can reset that icon's badge to zero.
        badge.putExtra("badge_count", 0);
        badge.putExtra("badge_count_package_name", "com.pelmera.ybmengloo");
        badge.putExtra("badge_count_class_name", "com.pelmera.ybmengloo.IntroActivity");
        sendBroadcast(badge);

        // Finishing after the start keeps the settings screen out of the back stack.
        startActivity(intent);
        finish();
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward rather than adding another
     * on top.
     */
    private void goMain() {
        Intent intent = new Intent(SettingActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Posts the stored push flags for the current mode. In manager mode, child_id carries the
     * manager id and parent_id is null.
     */
    private void setPush(final String child_id, final String parent_id, final String phone) {
        new AsyncTask<Void, Void, Object[]>() {

            @Override
            protected Object[] doInBackground(Void... params) {
                // The default status here is "0", not "1", so any exception still leads to an
                // alert in onPostExecute.
                Object[] result = new Object[]{"0", "0", "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.", null};
                try {

                    WebUtil webUtil = new WebUtil(SettingActivity.this);
                    webUtil.setParam("phone", phone);

                    // Parent mode sends four flags. Manager mode sends three under other names,
                    // with push_parent_notify sent as notify.
                    if (YBMUtils.LOGIN_MODE == YBMUtils.PARENT_MODE) {
                        webUtil.setParam("parent_id", parent_id);
                        webUtil.setParam("child_id", child_id);
                        webUtil.setParam("attend", preferences.getString("push_student_inout", "Y"));
                        webUtil.setParam("parent", preferences.getString("push_parent_notify", "Y"));
                        webUtil.setParam("notice", preferences.getString("push_notice", "Y"));
                        webUtil.setParam("report", preferences.getString("push_report", "Y"));
                        webUtil.setParam("encrypt", "1");
                        result = XmlParser.post(getApplicationContext(), "https://www.app-server.example/mobile/engloo/App_setting_v2.asp", webUtil.getParam(), 0);
                    } else {
                        // In manager mode, id receives the managerId passed in by setPush().
                        // push_event is sent from preferences, but no toggle on this screen writes
                        // it, so it goes as its stored value or "Y".
                        webUtil.setParam("id", child_id);
                        webUtil.setParam("notify", preferences.getString("push_parent_notify", "Y"));
                        webUtil.setParam("event", preferences.getString("push_event", "Y"));
                        webUtil.setParam("notice", preferences.getString("push_notice", "Y"));
                        webUtil.setParam("encrypt", "1");
                        result = XmlParser.post(getApplicationContext(), "https://www.app-server.example/mobile/engloo/Campus_setting.asp", webUtil.getParam(), 0);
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

            @Override
            protected void onPostExecute(Object[] result) {
                if (pDialog != null)
                    pDialog.dismiss();
                // Any status other than "1", whether set by the server or left at the default,
                // shows result[2].
                if (!"1".equals(result[0])) {
                    Message msg = new Message();
                    msg.what = ALERT_HANDLER;
                    msg.obj = result[2];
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

    /**
     * Chooses which ids to send for the current login mode. The phone number is read the same way
     * in both modes.
     */
    private void setPush() {
        InfoSingleton info = InfoSingleton.getInstance();
        if (YBMUtils.LOGIN_MODE == YBMUtils.PARENT_MODE)
            setPush(info.selectedChildID, info.parentId, YBMEnglooPreference.getValue(this, "phone_number"));
        else
            setPush(info.managerId, null, YBMEnglooPreference.getValue(this, "phone_number"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.auto_login_button:

                // Defaults to true, matching init, so an absent key is shown and handled as on.
                boolean isAutoLogin = false;

                if (YBMUtils.LOGIN_MODE == YBMUtils.PARENT_MODE)
                    isAutoLogin = preferences.getBoolean("parent_auto_login", true);
                else
                    isAutoLogin = preferences.getBoolean("manager_auto_login", true);

                // Turning auto login off asks for confirmation first. Turning it on writes both
                // mode flags immediately.
                if (isAutoLogin) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getResources().getString(R.string.setting_auto_text));
                    builder.setPositiveButton("해제", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("parent_auto_login", false);
                            editor.putBoolean("manager_auto_login", false);
                            editor.commit();
                            autoLogin.setImageResource(R.drawable.push_off);
                        }
                    });
                    builder.setNegativeButton("취소", null);
                    // show() returns without waiting for an answer, so the setRemoveKey call below
                    // reads the flag as it stood before the dialog is answered.
                    builder.show();

                } else {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("parent_auto_login", true);
                    editor.putBoolean("manager_auto_login", true);
                    editor.commit();
                    autoLogin.setImageResource(R.drawable.push_on);

                }

                // Clears the saved login keys only when the current mode's flag reads false at
                // this point.
                setRemoveKey();
                break;
            case R.id.home_button:
                goMain();
                break;
            case R.id.logout_btn :
                logout();
                break;
            case R.id.menu_button:
                // Opens the menu tagged with "setting" and slides it in from the right.
                Intent intent = new Intent(this, MenuActivity.class);
                intent.putExtra("menu_id", "setting");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                break;

            case R.id.notice1_button:
                // Each toggle flips Y/N, commits synchronously, swaps the icon, then calls
                // showMessage. The server is not updated until that dialog's OK is tapped.
                if ("Y".equals(preferences.getString("push_student_inout", "Y"))) {
                    preferences.edit().putString("push_student_inout", "N").commit();
                    alarmButton[0].setImageResource(R.drawable.push_off);
                    showMessage(false, "출결 및 학습 현황 알림");

                } else {
                    preferences.edit().putString("push_student_inout", "Y").commit();
                    alarmButton[0].setImageResource(R.drawable.push_on);
                    showMessage(true, "출결 및 학습 현황 알림");
                }
                break;

            case R.id.notice2_button:
                if ("Y".equals(preferences.getString("push_parent_notify", "Y"))) {
                    preferences.edit().putString("push_parent_notify", "N").commit();
                    alarmButton[1].setImageResource(R.drawable.push_off);
                    showMessage(false, "학부모 알림장 알림");
                } else {
                    preferences.edit().putString("push_parent_notify", "Y").commit();
                    alarmButton[1].setImageResource(R.drawable.push_on);
                    showMessage(true, "학부모 알림장 알림");
                }
                break;


            case R.id.notice4_button:

                if ("Y".equals(preferences.getString("push_notice", "Y"))) {
                    preferences.edit().putString("push_notice", "N").commit();
                    alarmButton[2].setImageResource(R.drawable.push_off);
                    showMessage(false, "NOTICE 알림");
                } else {
                    preferences.edit().putString("push_notice", "Y").commit();
                    alarmButton[2].setImageResource(R.drawable.push_on);
                    showMessage(true, "NOTICE 알림");
                }
                break;

            // Reachable only in parent mode, because this row is hidden and never wired for
            // managers.
            case R.id.notice5_button:

                if ("Y".equals(preferences.getString("push_report", "Y"))) {
                    preferences.edit().putString("push_report", "N").commit();
                    alarmButton[3].setImageResource(R.drawable.push_off);
                    showMessage(false, "리포트 알림");
                } else {
                    preferences.edit().putString("push_report", "Y").commit();
                    alarmButton[3].setImageResource(R.drawable.push_on);
                    showMessage(true, "리포트 알림");
                }
                break;

            case R.id.update_button:

                // Opens the store page for this app's own package.
                YBMUtils.downloadGooglePlay(getApplicationContext(), "com.pelmera.ybmengloo");

                break;
        }
    }

    /**
     * Builds a dated consent or refusal message. For example, 5 March gives month "03" and day
     * "05". The year already has four digits, so %02d adds no padding to it.
     */
    private void showMessage(boolean check, String title) {
        Calendar cal = Calendar.getInstance();

        String year = String.format("%02d", cal.get(Calendar.YEAR));
        // Calendar.MONTH counts from 0, so March comes back as 2 and becomes 3 here.
        String month = String.format("%02d", cal.get(Calendar.MONTH) + 1);
        String day = String.format("%02d", cal.get(Calendar.DAY_OF_MONTH));

        String isCheck = check ? "동의" : "거부";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog is not cancelable, so OK is the only way out, and every toggle is followed by
        // a setPush.
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(year + "년 " + month + "월 " + day + "일 " + title + " 수신 " + isCheck + "처리 되었습니다.");
        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sends every stored flag, not just the one that changed.
                setPush();
            }
        });
        builder.show();
    }

    /**
     * Blanks the saved phone number, manager id and child keys when auto login for the current
     * mode is off.
     */
    private void setRemoveKey() {

        boolean isAutoLogin = false;

        // The default here is false, unlike onClick's true. An absent key therefore counts as off
        // here and clears the saved keys.
        if (YBMUtils.LOGIN_MODE == YBMUtils.PARENT_MODE)
            isAutoLogin = preferences.getBoolean("parent_auto_login", false);
        else
            isAutoLogin = preferences.getBoolean("manager_auto_login", false);

        if (!isAutoLogin) {
            SharedPreferences.Editor editor = preferences.edit();
            // The keys are overwritten with empty strings rather than removed.
            editor.putString("phone_number", "");
            editor.putString("manager_id_save", "");
            editor.putString("child_name_key", "");
            editor.putString("child_id_key", "");
            editor.commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request code 0 returning RESULT_OK is acted on. Every result still reaches super
        // below.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0:
                    Intent intent = new Intent(SettingActivity.this,
                            MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Unlike goMain, only CLEAR_TOP is set here.
                    startActivity(intent);
                    finish();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case ALERT_HANDLER:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Both branches show the text with a single OK button that only dismisses the
                // dialog.
                if (msg.obj.toString().equals("네트워크에 연결 할 수 없습니다.")) {
                    builder.setMessage(msg.obj.toString());
                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                } else {
                    builder.setMessage(msg.obj.toString());
                    builder.setPositiveButton("확인", null);
                }
                builder.show();
                break;

            case LOGIN_DU :
                builder = new AlertDialog.Builder(this);
                // The duplicate-login dialog cannot be dismissed without OK, and OK always runs
                // logout.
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
        }
    }
}
