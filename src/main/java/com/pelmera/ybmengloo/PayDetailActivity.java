/*
 * Shows a selected payment item (child name, campus, date, price, course) from intent extras and
 * InfoSingleton, then hands off to PayProcessActivity with a payment type chosen by the pressed
 * button. Each onResume checks the login again on a background AsyncTask. The result code becomes
 * a handler message: "0" sends LOGIN_DU, which forces a logout, and any code other than "1" sends
 * ALERT_HANDLER with a retry. handleMessage turns these messages into dialogs. logout wipes the
 * "login" preferences and the singleton's login data, resets the badge count, and returns to
 * LoginActivity.
 */
package com.pelmera.ybmengloo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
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

import java.io.IOException;
import java.text.DecimalFormat;

public class PayDetailActivity extends MenuActivity implements IOnHandlerMessage, View.OnClickListener, PreferencesValues,
        ErrorCode, HandlerValues {
    /**
     * checkLogin sends its LOGIN_DU and ALERT_HANDLER messages through this handler.
     */
    private BaseHandler handler = new BaseHandler(this);
    /**
     * index and mall_id come from the "idx" and "mall_id" extras and are forwarded to each payment
     * screen as "index_no" and "mall_id".
     */
    public String index = "";
    public String mall_id = "";
    // 결제방법 종류
    private String[] METHOD = {"BANK", "BANK", "VBANK", "CULT", "HPMN"};
    /**
     * This stays null until onCreate; onResume runs after onCreate, so checkLogin gets a loaded
     * instance.
     */
    private SharedPreferences preferences = null;

    @Override
    public void onBackPressed() {
        goBack();
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        // The type is LOGIN_MODE + 1 as a string. For example, LOGIN_MODE 0 gives "1", which
        // selects the parent and child IDs in checkLogin.
        checkLogin(String.valueOf(YBMUtils.LOGIN_MODE + 1), YBMEnglooPreference.getValue(this, "phone_number"), preferences.getString("push_reg_id", ""), null);
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_detail_new);
        preferences = getSharedPreferences("login", 0);
        findViewById(R.id.home_button).setOnClickListener(this);
        findViewById(R.id.pay_card_button).setOnClickListener(this);
        findViewById(R.id.pay_realtime_bank_button).setOnClickListener(this);
        findViewById(R.id.pay_bank_button).setOnClickListener(this);

        InfoSingleton singleton = InfoSingleton.getInstance();
        TextView name = (TextView) findViewById(R.id.tvName);
        name.setText(singleton.selectedChildName);

        TextView date = (TextView) findViewById(R.id.tvDate);
        date.setText(getIntent().getStringExtra("date"));

        TextView campus = (TextView) findViewById(R.id.tvCampus);
        campus.setText(singleton.campus_name);

        Intent intent = getIntent();
        index = intent.getStringExtra("idx");
        mall_id = intent.getStringExtra("mall_id");
        // The "price" extra must be an integer string, or parseInt throws during onCreate. For
        // example, "150000" is shown as "150,000원".
        DecimalFormat df = new DecimalFormat("#,##0");
        TextView price = (TextView) findViewById(R.id.tvPrice);
        price.setText(df.format(Integer.parseInt(intent.getStringExtra("price").toString())) + "원");

        TextView curr = (TextView) findViewById(R.id.tvCurri);
        curr.setText(getIntent().getStringExtra("goods_name"));
    }

    private void checkLogin(final String type, final String phone, final String deviceid, final Intent intent)  {
        // With neither Wi-Fi nor mobile data, the dialog shows only an OK button and no request is
        // sent.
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
                // These are the defaults: code "-1" and a network message. If the request throws
                // before returning, onPostExecute takes the retry branch with message index 2.
                Object[] objs = new Object[]{ "-1", "0", "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.", null };
                InfoSingleton singleton = InfoSingleton.getInstance();
                try {
                    WebUtil util = new WebUtil(PayDetailActivity.this);
                    util.setParam("type", type);
                    util.setParam("phone", phone);
                    util.setParam("device_ID", deviceid);
                    util.setParam("os_type", "2");
                    // Type "1" sends the parent ID and the selected child ID; any other type sends
                    // the manager ID and the campus ID.
                    util.setParam("ID", "1".equals(type) ? singleton.parentId : singleton.managerId);
                    util.setParam("c_ID", "1".equals(type) ? singleton.selectedChildID : singleton.campus_id);
                    util.setParam("encrypt", "1");
                    // The returned array is read below by index: 0 holds the result code and 2
                    // holds the message text.
                    objs = XmlParser.post(getApplicationContext(), "https://login.example/mobile/engloo/app_login_check_v2.asp",
                            util.getParam(), 10);
                } catch (IOException e) {
                    e.printStackTrace();
                    objs[2] = "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.";
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any non-IO failure replaces the message with the shorter text, without the
                    // hint to check the network.
                    objs[2] = "데이터 통신에 실패했습니다.";
                }
                return objs;
            }

            @Override
            protected void onPostExecute(Object[] objs) {
                // Code "1" means the login is still valid. "0" leads to the LOGIN_DU dialog that
                // forces logout. Anything else shows objs[2] with a retry.
                if("1".equals(objs[0])){
                    // pDialog is not declared here; each branch checks it for null before
                    // dismissing the progress dialog opened in onPreExecute.
                    if(pDialog != null)
                        pDialog.dismiss();
                }else if("0".equals(objs[0])){
                    if(pDialog != null)
                        pDialog.dismiss();
                    Message msg = new Message();
                    msg.what = LOGIN_DU;
                    msg.obj = getResources().getString(R.string.login_du_text);
                    handler.sendMessage(msg);
                }else{
                    if(pDialog != null)
                        pDialog.dismiss();
                    Message msg = new Message();
                    msg.what = ALERT_HANDLER;
                    msg.obj = objs[2];
                    handler.sendMessage(msg);
                }
                super.onPostExecute(objs);
            }

            @Override
            protected void onPreExecute() {
                // The progress dialog is made non-cancelable so the user cannot leave it while the
                // check runs.
                if(pDialog != null){
                    pDialog.setCancelable(false);
                    pDialog.show();
                }
                super.onPreExecute();
            }
        }.execute();
    }

    private void goBack() {
        Intent intent = new Intent(this, PayActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses the PayActivity already in the stack instead of
        // creating another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {

        switch(v.getId()){
            // No listener is set on menu_button in this class, so this case does nothing.
            case R.id.menu_button:

                break;
            case R.id.home_button:
                goBack();
                break;
            // The three payment buttons forward the same extras and differ only in "type":
            // "wcard", "vbank" or "bank". Unlike the other two, the card intent adds no CLEAR_TOP
            // or SINGLE_TOP flags. Each branch finishes this screen, so Back from the payment
            // screen does not return here.
            case R.id.pay_card_button: // 신용카드
                Intent cardIntent = new Intent(this, PayProcessActivity.class);
                cardIntent.putExtra("type", "wcard");
                cardIntent.putExtra("index_no", index);
                cardIntent.putExtra("mall_id", mall_id);
                cardIntent.putExtra("price", getIntent().getStringExtra("price"));
                cardIntent.putExtra("goods_name", getIntent().getStringExtra("goods_name"));
                cardIntent.putExtra("date", getIntent().getStringExtra("date"));
                startActivity(cardIntent);
                finish();
                break;
            case R.id.pay_bank_button: // 가상계좌
                Intent vbankIntent = new Intent(this, PayProcessActivity.class);
                vbankIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                vbankIntent.putExtra("type", "vbank");
                vbankIntent.putExtra("index_no", index);
                vbankIntent.putExtra("mall_id", mall_id);
                vbankIntent.putExtra("price", getIntent().getStringExtra("price"));
                vbankIntent.putExtra("goods_name", getIntent().getStringExtra("goods_name"));
                vbankIntent.putExtra("date", getIntent().getStringExtra("date"));
                startActivity(vbankIntent);
                finish();
                break;
            case R.id.pay_realtime_bank_button: // 계좌이체
                Intent bankIntent = new Intent(this, PayProcessActivity.class);
                bankIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                bankIntent.putExtra("type", "bank");
                bankIntent.putExtra("index_no", index);
                bankIntent.putExtra("mall_id", mall_id);
                bankIntent.putExtra("price", getIntent().getStringExtra("price"));
                bankIntent.putExtra("goods_name", getIntent().getStringExtra("goods_name"));
                bankIntent.putExtra("date", getIntent().getStringExtra("date"));
                startActivity(bankIntent);
                finish();
                break;
        }
    }

    @Override
    public void handleMessage(Message message) {
        switch(message.what){
            // The dialog cannot be dismissed, and its only button logs out.
            case LOGIN_DU:
                AlertDialog.Builder builder = new AlertDialog.Builder(PayDetailActivity.this);
                builder.setCancelable(false);
                builder.setMessage(message.obj.toString());
                builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        logout();
                    }
                });
                builder.show();
                break;
            case ALERT_HANDLER:
                builder = new AlertDialog.Builder(PayDetailActivity.this);
                builder.setCancelable(false);
                // The exact network text chooses the plain OK dialog. Any other message offers
                // "재시도", which reruns checkLogin with the same arguments as onResume, and "확인",
                // which closes this screen.
                if(message.obj.toString().equals("네트워크에 연결 할 수 없습니다.")){
                    builder.setMessage(message.obj.toString());
                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                }else{
                    builder.setMessage(message.obj.toString());
                    builder.setPositiveButton("재시도", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            checkLogin(String.valueOf(YBMUtils.LOGIN_MODE + 1),
                                    YBMEnglooPreference.getValue(
                                            PayDetailActivity.this,
                                            "phone_number"),
                                    preferences.getString(
                                            "push_reg_id", ""), null);
                        }
                    });
                    builder.setNegativeButton("확인", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            finish();
                        }
                    });
                }
                builder.show();
                break;
        }
    }

    private void logout(){
        SharedPreferences.Editor editor = preferences.edit();

        // SharedPreferences.Editor applies clear before the puts when committing, so both
        // auto-login flags are still written as false after everything else is wiped.
        editor.putBoolean("parent_auto_login", false);
        editor.putBoolean("manager_auto_login", false);
        editor.clear();
        editor.commit();

        InfoSingleton.getInstance().clearLogout();

        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The stored badge count and the BADGE_COUNT_UPDATE broadcast both reset the count to 0.
        // The broadcast names this package and IntroActivity so that a receiver listening for that
        // action can clear the icon badge.
        preferences.edit().putInt("badge_count", 0).commit();
        Intent badgeintent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        badgeintent.putExtra("badge_count", 0);
        badgeintent.putExtra("badge_count_package_name", "com.pelmera.ybmengloo");
        badgeintent.putExtra("badge_count_class_name", "com.pelmera.ybmengloo.IntroActivity");
        sendBroadcast(badgeintent);
        // LoginActivity is started with CLEAR_TOP and SINGLE_TOP, and this screen then finishes.
        startActivity(intent);
        finish();
    }
}
