/*
 * Hosts a payment page in a WebView and steers where its links lead. onCreate takes one of two
 * paths. When the activity is opened by a URI whose query holds p_oid, it posts that value to a
 * return page. Otherwise it posts the payment type, mall, parent, child and index values from the
 * intent extras and InfoSingleton to a payment page. AppClient decides each navigation: engloopay
 * links hand control back to PayActivity, while http and javascript links load in place. Other
 * schemes go to outside apps, with a dialog or store page as fallback. Each onResume runs
 * checkLogin, whose ALERT_HANDLER and LOGIN_DU messages are sent to handler and dealt with in
 * handleMessage.
 */
package com.pelmera.ybmengloo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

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

import org.apache.http.util.EncodingUtils;

public class PayProcessActivity extends BaseActivity implements IOnHandlerMessage, View.OnClickListener, PreferencesValues, ErrorCode, HandlerValues {
    /**
     * Login preferences, assigned in onCreate and null before it. onResume and the retry button
     * read push_reg_id from them, and logout wipes them.
     */
    private SharedPreferences preferences = null;
    /**
     * Carries the ALERT_HANDLER and LOGIN_DU messages that checkLogin produces. handleMessage in
     * this activity switches on exactly those two codes.
     */
    private BaseHandler handler = new BaseHandler(this);

    /**
     * The payment WebView; handleUri sets this field to null just before finishing on an engloopay
     * link.
     */
    WebView web;

    AlertDialog alertIsp;
    /**
     * Hardware Back button click callback
     * 기기 백버튼 클릭
     */
    @Override
    public void onBackPressed() {
        // goBack starts PayDetailActivity and finishes this activity before the default back
        // handling runs.
        goBack();
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        // The login type is LOGIN_MODE + 1 as a string, so a LOGIN_MODE of 0 gives "1". checkLogin
        // then sends parent and child ids for "1" and manager and campus ids for anything else.
        checkLogin(String.valueOf(YBMUtils.LOGIN_MODE + 1), YBMEnglooPreference.getValue(this, "phone_number"), preferences.getString("push_reg_id", ""), null);
        super.onResume();
    }

    @SuppressLint("JavascriptInterface")
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pay_process);
        findViewById(R.id.back_button).setOnClickListener(this);

        preferences = getSharedPreferences("login", Context.MODE_PRIVATE);
        Intent intent = getIntent();

        web = (WebView) findViewById(R.id.web);
        // The cache, disk included, is cleared before any page is posted, so an earlier copy of a
        // payment page is not reused.
        web.clearCache(true);
        web.reload();

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                return super.onConsoleMessage(cmsg);
            }

            // Turns each page alert() into a native dialog that cannot be cancelled. Returning
            // true tells the WebView the alert is handled, and the page waits until the button
            // calls result.confirm().
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder b = new AlertDialog.Builder(PayProcessActivity.this);
                b.setCancelable(false);
                b.setMessage(message);
                b.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                b.show();
                return true;
            }
        });

        // Pages are decoded as EUC-KR by default; the same setting is applied again below under
        // another spelling of the charset name.
        web.getSettings().setDefaultTextEncodingName("euc-kr");
        web.setWebViewClient(new AppClient());
        web.getSettings().setSupportZoom(true);
        web.getSettings().setJavaScriptEnabled(true);
        WebSettings webSettings = web.getSettings();
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setDefaultTextEncodingName("EUC_KR");
        webSettings.setDomStorageEnabled(true);

        // From Lollipop on, mixed http/https content and third-party cookies are accepted; this
        // activity itself posts to both an https and an http page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(web, true);
        } else {
            web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        TextView title_textview = (TextView) findViewById(R.id.title_textview);

        // URI path: everything after the first '?' is split on '&', and the first entry containing
        // p_oid is cut at its last '|' and posted to the return page. For example
        // "p_oid=123|x&paytype=bank" gives rqs[0] "p_oid=123|x", and the post carries "p_oid=123".
        // With no '?' in the string, indexOf gives -1, so the whole string is used as the query.
        if (intent.getDataString() != null) {
            String data = intent.getDataString();
            String query = data.substring(intent.getDataString().indexOf("?") + 1);
            String[] rqs = query.split("&");
            String value = rqs[0];

            for (int i = 0; i < rqs.length; i++) {
                if (rqs[i].indexOf("p_oid") >= 0) {
                    web.addJavascriptInterface(new JavaScriptInterface(this), "HTMLVIEWER");
                    value = rqs[i].substring(0, rqs[i].lastIndexOf("|"));
                    // The parameters travel in the URL query; the POST body is only the empty
                    // string encoded as EUC-KR.
                    web.postUrl("https://www.academy.example/mobile/engloo/app_pay_return.asp?" + value, EncodingUtils.getBytes("", "euc-kr"));
                    break;
                }
            }

            // On this path the back button is hidden, and the early return skips the extras-based
            // setup, including building alertIsp.
            findViewById(R.id.back_button).setVisibility(View.INVISIBLE);

            // The title is picked from paytype in the query; if neither wcard nor bank appears,
            // the layout's own title stays.
            if (query.indexOf("paytype=wcard") >= 0) {
                title_textview.setText("\uc218\uac15\ub8cc \uacb0\uc81c (\uc2e0\uc6a9\uce74\ub4dc)");
            } else if (query.indexOf("paytype=bank") >= 0) {
                title_textview.setText("\uc218\uac15\ub8cc \uacb0\uc81c (\uacc4\uc88c\uc774\uccb4)");
            }

            return ;
        }

        // Extras path: the "type" extra must be present, since equals is called on it. wcard, bank
        // and vbank each set their own title, and any other value keeps the layout title.
        if (intent.getStringExtra("type").equals("wcard")) {
            title_textview.setText("수강료 결제 (신용카드)");
        } else if(intent.getStringExtra("type").equals("bank")) {
            title_textview.setText("수강료 결제 (계좌이체)");
        }
        if(intent.getStringExtra("type").equals("vbank")) {
            title_textview.setText("수강료 결제 (가상계좌)");
        }

        // Builds the query from the type, mall_id and index_no extras and the parent and selected
        // child ids in InfoSingleton. For example, type bank, mall_id M1 and index_no 7 give
        // "paymethod=bank&mall_id=M1&parent_id=…&child_id=…&index_no=7", posted to the payment
        // page over http.
        InfoSingleton is = InfoSingleton.getInstance();
        String data = "paymethod=" + intent.getStringExtra("type") +"&mall_id="+intent.getStringExtra("mall_id")+"&parent_id="+is.parentId+"&child_id="+is.selectedChildID+"&index_no="+intent.getStringExtra("index_no");
        web.postUrl("http://www.academy.example/mobile/engloo/app_payment.asp?" + data, EncodingUtils.getBytes("", "euc-kr"));
 
        // Only a negative button is set, so the dialog's one choice finishes the activity.
        alertIsp = new AlertDialog.Builder(this)
            .setTitle("알림")
            .setMessage("모바일 ISP 어플리케이션이 설치되어 있지 않습니다. \n설치를 눌러 진행 해 주십시요.\n취소를 누르면 결제가 취소 됩니다.")
            .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).create();
    }

    /**
     * Checks the session against the server off the main thread. With neither Wi-Fi nor mobile
     * data it posts the no-network alert at once and makes no request.
     */
    private void checkLogin(final String type, final String phone, final String deviceid, final Intent intent) {
        if(!YBMUtils.checkWIFI(this) && !YBMUtils.check3G(this)) {
            Message msg = new Message();
            msg.what = ALERT_HANDLER;
            msg.obj = "네트워크에 연결 할 수 없습니다.";
            handler.sendMessage(msg);
        } else {
            new AsyncTask<Void, Void, Object[]>() {
                @Override
                protected Object[] doInBackground(Void... params) {
                    // The default result is code "-1" with a failure message. Any exception
                    // therefore reaches the last branch of onPostExecute, and the two catch blocks
                    // differ only in the message left in result[2].
                    Object []result = new Object[]{"-1", "0", "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.", null};
                    InfoSingleton is = InfoSingleton.getInstance();
                    try {
                        WebUtil wu = new WebUtil(PayProcessActivity.this);
                        wu.setParam("type" , type);
                        wu.setParam("phone" , phone);
                        wu.setParam("device_ID" , deviceid);
                        wu.setParam("os_type" , "2");
                        // Type "1" sends the parent id and selected child id; any other type sends
                        // the manager id and campus id.
                        wu.setParam("ID" , "1".equals(type) ? is.parentId : is.managerId);
                        wu.setParam("c_ID" , "1".equals(type) ? is.selectedChildID : is.campus_id);
                        wu.setParam("encrypt", "1");
                        // A successful call replaces the default array. onPostExecute reads its
                        // status code from result[0] and its message from result[2].
                        result = XmlParser.post(getApplicationContext(), "https://www.academy.example/mobile/engloo/app_login_check_v2.asp", wu.getParam(), 10);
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
                    // Status "1" only closes the progress dialog. Status "0" sends LOGIN_DU with
                    // the login_du_text string, which leads to a forced logout. Any other code
                    // shows result[2] with a retry option.
                    if("1".equals(result[0])) {
                        if(pDialog != null) {
                            pDialog.dismiss();
                        }

                    } else if ("0".equals(result[0])) {
                        if(pDialog != null) {
                            pDialog.dismiss();
                        }
                        Message msg = new Message();
                        msg.what = LOGIN_DU;
                        msg.obj = getResources().getString(R.string.login_du_text);
                        handler.sendMessage(msg);
                    } else {
                        if(pDialog != null) {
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
                    // pDialog comes from BaseActivity and may be null. When it is present, it
                    // stays up, uncancellable, until onPostExecute dismisses it.
                    if (pDialog != null) {
                        pDialog.setCancelable(false);
                        pDialog.show();
                    }
                    super.onPreExecute();
                }
            }.execute();
        }
    }

    /**
     * Returns to PayDetailActivity, clearing activities above it and reusing a running instance.
     * It forwards this activity's extras, with index_no passed on as idx.
     */
    private void goBack() {
        Intent intent = new Intent(PayProcessActivity.this, PayDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("idx", getIntent().getStringExtra("index_no"));
        intent.putExtra("mall_id", getIntent().getStringExtra("mall_id"));
        intent.putExtra("price", getIntent().getStringExtra("price"));
        intent.putExtra("goods_name", getIntent().getStringExtra("goods_name"));
        intent.putExtra("date", getIntent().getStringExtra("date"));
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.back_button:
                goBack();
                break;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case ALERT_HANDLER :
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                // The no-network text, matched exactly, gets only an OK button that does nothing
                // more. Any other message offers retry, which reruns checkLogin, or OK, which
                // finishes the activity.
                if(msg.obj.toString().equals("네트워크에 연결 할 수 없습니다.")) {
                    builder.setMessage(msg.obj.toString());
                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                } else {
                    builder.setMessage(msg.obj.toString());
                    builder.setPositiveButton("재시도", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            checkLogin(String.valueOf(YBMUtils.LOGIN_MODE + 1), YBMEnglooPreference.getValue(PayProcessActivity.this, "phone_number"), preferences.getString("push_reg_id", ""), null);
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
            // The dialog cannot be dismissed, and its OK button always calls logout.
            case LOGIN_DU :
                AlertDialog.Builder logoutBuilder = new AlertDialog.Builder(this);
                logoutBuilder.setCancelable(false);
                logoutBuilder.setMessage(msg.obj.toString());
                logoutBuilder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                });
                logoutBuilder.show();
                break;
        }
    }

    /**
     * The two auto-login flags and clear() go into one edit. Editor applies clear before the puts
     * on commit, so the flags end up false and every other login value is removed. The badge count
     * is then reset to 0, both in preferences and through a broadcast naming IntroActivity, before
     * LoginActivity replaces this screen.
     */
    private void logout() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("parent_auto_login", false);
        editor.putBoolean("manager_auto_login", false);
        editor.clear();
        editor.commit();

        InfoSingleton is = InfoSingleton.getInstance();
        is.clearLogout();

        Intent intent = new Intent(this,LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        preferences.edit().putInt("badge_count", 0).commit();
        Intent sendIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        sendIntent.putExtra("badge_count", 0);
        sendIntent.putExtra("badge_count_package_name", "com.pelmera.ybmengloo");
        sendIntent.putExtra("badge_count_class_name", "com.pelmera.ybmengloo.IntroActivity");
        sendBroadcast(sendIntent);
        startActivity(intent);
        finish();
    }
    
    /**
     * Bridge exposed as HTMLVIEWER on the URI path. showHTML sets the bank title when the given
     * HTML contains paymethod=bank and the card title for anything else.
     */
    class JavaScriptInterface {
        private Context ctx;

        JavaScriptInterface(Context ctx) {
            this.ctx = ctx;
        }

        public void showHTML(String html) {
            TextView title_textview = (TextView) findViewById(R.id.title_textview);

            if (html.indexOf("paymethod=bank") >= 0) {
                title_textview.setText("\uc218\uac15\ub8cc \uacb0\uc81c (\uacc4\uc88c\uc774\uccb4)");
            } else {
                title_textview.setText("\uc218\uac15\ub8cc \uacb0\uc81c (\uc2e0\uc6a9\uce74\ub4dc)");
            }
        }
    }

    /**
     * Both shouldOverrideUrlLoading overloads, the request-based one and the string-based one,
     * route through handleUri, so the link rules live in one place.
     */
    private class AppClient extends WebViewClient {
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            return handleUri(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUri(view, url);
        }

        private boolean handleUri(WebView view, String url) {
            // Returning true for this exact URL stops the WebView from loading it at all.
            if(url.equals("http://exam.testsite.example/toeic/")) {
                return true;
            }

            // Except on the pay result and return pages (matched in their http form), an engloopay
            // link ends the flow here. On those two pages the back button is hidden and the URL
            // goes on to the generic handling below.
            if(url.indexOf("https://www.academy.example/mobile/engloo/".replace("https://", "http://")+"app_pay_result.asp") < 0 && url.indexOf("https://www.academy.example/mobile/engloo/".replace("https://", "http://")+"app_pay_return.asp") < 0) {
                if(url.startsWith("engloopay")) {
                    Intent intent = new Intent(getApplicationContext(), PayActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Matching is case-insensitive. "left" is sent for isok=0, for isok=1 with
                    // vbank anywhere in the URL, and when isok is absent. "right" covers any other
                    // isok value, for example isok=1 without vbank.
                    if(url.toLowerCase().indexOf("isok=0") >= 0) {
                        intent.putExtra("type", "left");
                    } else if(url.toLowerCase().indexOf("isok=1") >= 0 && url.toLowerCase().indexOf("vbank") >= 0) {
                        intent.putExtra("type", "left");
                    } else if (url.toLowerCase().indexOf("isok") < 0) {
                        intent.putExtra("type", "left");
                    } else {
                        intent.putExtra("type", "right");
                    }
                    startActivity(intent);
                    web = null;
                    finish();
                    return true;
                }
            } else {
                findViewById(R.id.back_button).setVisibility(View.INVISIBLE);
            }

            try {
                // http, https and javascript URLs load in this WebView; any other scheme becomes
                // an ACTION_VIEW intent for an outside app.
                if (url.startsWith("http") || url.startsWith("https") || url.startsWith("javascript")) {
                    view.loadUrl(url);
                    return true;
                } else {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    try {
                        // ispmobile links start directly with request code 1. Other links are
                        // parsed as intent URIs, and an unparsable one returns false so the
                        // WebView handles it itself. A parsed intent is marked BROWSABLE, with its
                        // component and selector removed so the link cannot name a specific
                        // component.
                        if(url.startsWith("ispmobile")) {
                            startActivityForResult(intent, 1);
                        } else {
                            Intent schemeIntent = null;
                            try { 
                                schemeIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME); 
                            } catch (Exception e) { 
                                e.printStackTrace();
                                return false; 
                            }
                            schemeIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                            schemeIntent.setComponent(null);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                schemeIntent.setSelector(null);
                            }
                            startActivity(schemeIntent);
                        }
                    } catch(ActivityNotFoundException e) {
                        if(url.startsWith("ispmobile://")) {
                            view.loadData("<html><body></body></html>", "text/html", "euc-kr");
                            alertIsp.show();
                            return false;
                        } else if ( url.startsWith("intent")) {
                            String []tmp = url.split(";");
                            for (int i = 0; i < tmp.length; i++) {
                                if(tmp[i].startsWith("package=")) {
                                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    marketIntent.setData(Uri.parse("https://market.android.com/details?id="+tmp[i].replace("package=", "")));
                                    startActivity(marketIntent);
                                    return true;
                                }
                            }
                            return true;
                        }
                    }
                }
                // True keeps the WebView from loading the URL whether or not an app was started.
                // An unexpected exception returns false instead, so the WebView tries the URL
                // itself.
                return true;
            } catch(Exception e) {
                e.printStackTrace();
                return false;
            }

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

        }

        @Override
        public void onPageFinished(WebView view, String url) {

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Replaces the failed page with a UTF-8 body showing the failing URL and the error
            // description.
            view.loadData("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/></head><body>요청실패 : (" + failingUrl + ") " + description + "</body></html>", "text/html", "utf-8");
        }
    }
}
