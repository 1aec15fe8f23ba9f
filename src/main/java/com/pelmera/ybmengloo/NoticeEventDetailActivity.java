package com.pelmera.ybmengloo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelmera.ybmengloo.utils.BaseActivity;
import com.pelmera.ybmengloo.utils.MenuActivity;
import com.pelmera.ybmengloo.vals.PreferencesValues;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.util.EncodingUtils;

public class NoticeEventDetailActivity extends BaseActivity implements PreferencesValues, View.OnClickListener {
    private WebView webview;
    /**
     * Both postData and url are kept after the first load so that onActivityResult can repost the
     * same request with extra parameters.
     */
    private String postData;
    private String url;
    private SharedPreferences preferences;
    private ProgressBar webviewProgressBar;
    /**
     * Filled from a go_date link before the date picker opens; a result without these extras keeps
     * these values.
     */
    private int year, month;
    private final int DATE_POPUP = 1;
    private final int CHASI_SETTING_POPUP = 2;
    /**
     * With the default MENU3, backList opens EventActivity.
     */
    private int type = MenuManager.MENU3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_evnet_detail_new);
        // init looks up views, so it must run after setContentView.
        init();
    }

    @Override
    public void onBackPressed() {
        backList();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Nulling the field makes the null check in scrollUp skip a destroyed view.
        if (webview != null) {
            webview.destroy();
            webview = null;
        }
        super.onDestroy();
    }

    /**
     * 초기화
     */
    private void init() {
        Intent intent = getIntent();
        type = intent.getIntExtra("menutype", MenuManager.MENU3);
        preferences = getSharedPreferences("login", 0);
        findViewById(R.id.menu_button).setOnClickListener(this);
        findViewById(R.id.back_button).setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.title_textview);
        // Only MENU1 gets the student info title; every other type, including MENU3 and MENU4,
        // shows "Notice".
        if (type == MenuManager.MENU1) {
            title.setText(getResources().getString(R.string.student_current_study_info_title));
        } else {
            title.setText("Notice");
        }
        webviewProgressBar = (ProgressBar) findViewById(R.id.webview_progressbar);
        webview = (WebView) findViewById(R.id.webview);
        webview.clearCache(true);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebChromeClient(chromeClient);
        webview.setWebViewClient(webviewClient);
        // Page scripts reach MyJavaScriptInterface as the global object "engloo", e.g.
        // engloo.scrollUp().
        webview.addJavascriptInterface(new MyJavaScriptInterface(), "engloo");

        postData = intent.getStringExtra("post");
        url = intent.getStringExtra("url");
        webview.postUrl(url, EncodingUtils.getBytes(postData, "BASE64"));
    }

    /**
     * 자바스크립트
     */
    public class MyJavaScriptInterface {
        public void scrollUp() {
            if (webview != null) {
                webview.scrollTo(0, 0);
            }
        }
    }

    /**
     * 이벤트/공지사항 List 로 이동
     */
    private void backList() {
        Intent intent = null;
        if (type == MenuManager.MENU3) {
            intent = new Intent(this, EventActivity.class);
        } else if (type == MenuManager.MENU4) {
            intent = new Intent(this, NoticeActivity.class);
        } else if (type == MenuManager.MENU1) {
            intent = new Intent(this, StudentListActivity.class);
        }
        // For a type other than MENU1, MENU3 or MENU4 no list is started and the screen only
        // finishes.
        if (intent != null) {
            // CLEAR_TOP returns to an existing list instance and drops the screens above it
            // instead of stacking a new list.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Request code 0 is not used by any call here; its OK result returns to MainActivity
            // and clears the screens above it.
            if (requestCode == 0) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else if (requestCode == DATE_POPUP) {
                year = data.getIntExtra("year", year);
                month = data.getIntExtra("month", month);
                // For postData "id=7" and month 3, the body becomes "id=7&Year=<year>&Month=3",
                // and the page reloads for that month.
                String monthPostData = postData + "&Year=" + year + "&Month=" + month;
                webview.postUrl(url, EncodingUtils.getBytes(monthPostData, "BASE64"));
            } else if (requestCode == CHASI_SETTING_POPUP) {
                year = data.getIntExtra("year", year);
                month = data.getIntExtra("month", month);
                String monthPostData = postData + "&Year=" + year + "&Month=" + month;
                webview.postUrl(url, EncodingUtils.getBytes(monthPostData, "BASE64"));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 버튼 클릭 이벤트 처리
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu_button:
                Intent intent = new Intent(this, MenuActivity.class);
                intent.putExtra("menu_id", "notice");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                break;
            case R.id.back_button:
                backList();
                break;
        }
    }

    /**
     * WebView ChromeClient
     */
    WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

        /**
         * Webview에서의 Javascript로부터 호출된 confirm 창
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // Returning true means the page's confirm call waits until one of the buttons calls
            // confirm or cancel on result.
            AlertDialog.Builder builder = new AlertDialog.Builder(NoticeEventDetailActivity.this);
            builder.setMessage(message);
            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            });
            builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            });
            builder.show();
            return true;
        }

        /**
         * webvie에서의 Javascript로부터 호출된 alert 창
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // The single button calls confirm so the page's alert call can return.
            AlertDialog.Builder builder = new AlertDialog.Builder(NoticeEventDetailActivity.this);
            builder.setMessage(message);
            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            });
            builder.show();
            return true;
        }
    };

    /**
     * WebView Client
     */
    WebViewClient webviewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 날짜 설정시 날짜 선택 액티비티 호출
            if (url != null) {
                // Year is read as exactly four characters after "year=", and month as everything
                // after "mon=", so "mon=" must be the last parameter. For example,
                // "...year=YYYY&mon=7" gives month 7.
                if (url.startsWith("englooapp://go_date")) {
                    year = Integer.parseInt(url.substring(url.indexOf("year=") + 5, url.indexOf("year=") + 9));
                    month = Integer.parseInt(url.substring(url.indexOf("mon=") + 4));
                    Intent intent = new Intent(NoticeEventDetailActivity.this, DateDialog.class);
                    intent.putExtra("year", year);
                    intent.putExtra("month", month);
                    startActivityForResult(intent, DATE_POPUP);
                    // Returning true stops the WebView from trying to load the custom scheme.
                    return true;
                    // 차시설정시 차시선택 액티비티 호출
                } else if (url.startsWith("englooapp://go_setting")) {
                    // Each value is cut from after its key to the start of the next key, so the
                    // link must keep the order set_date, student_ID, chasi, info, today. Only
                    // chasi and info are URL-decoded as UTF-8. If decoding throws, they stay
                    // empty.
                    String date = url.substring(url.indexOf("set_date=") + 9, url.indexOf("&student_ID="));
                    String studentId = url.substring(url.indexOf("student_ID=") + 11, url.indexOf("&chasi="));
                    String chasi = "";
                    String info = "";
                    try {
                        chasi = URLDecoder.decode(url.substring(url.indexOf("chasi=") + 6, url.indexOf("&info=")), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                        info = URLDecoder.decode(url.substring(url.indexOf("info=") + 5, url.indexOf("&today=")), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    String today = url.substring(url.indexOf("today=") + 6);
                    Intent intent = new Intent(NoticeEventDetailActivity.this, ChasiSelectActivity.class);
                    intent.putExtra("date", date);
                    intent.putExtra("studentID", studentId);
                    intent.putExtra("chasi", chasi);
                    intent.putExtra("info", info);
                    intent.putExtra("today", today);
                    startActivityForResult(intent, CHASI_SETTING_POPUP);
                    return true;
                }
            }
            // Every other URL gets the default WebViewClient handling.
            return super.shouldOverrideUrlLoading(view, url);
        }
    };
}
