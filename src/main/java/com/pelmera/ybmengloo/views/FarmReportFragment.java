/*
 * A report pager page that shows the reading-farm report in a WebView, loaded with the parent ID
 * and selected child ID from InfoSingleton. onAttach registers the fragment with ReportActivity
 * through setOnKeyBackPressedListener2. onBack then steps back through the web history, and only
 * when none is left does it clear that registration and call the activity's onBackPressed. Alert
 * and confirm calls from the page's JavaScript become native dialogs, and link clicks are
 * rewritten to https and loaded in the same view. Finishing a load on any listed report URL wipes
 * the history, so a later back leaves the screen.
 */
package com.pelmera.ybmengloo.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelmera.ybmengloo.R;
import com.pelmera.ybmengloo.ReportActivity;
import com.pelmera.ybmengloo.vals.InfoSingleton;

public class FarmReportFragment extends Fragment implements ReportActivity.onKeyBackPressedListener2 {
    /**
     * The constants below are matched as substrings of finished page URLs in onPageFinished, and
     * URL_READINGFARM is also the start page.
     */
    String URL_FINALTEST    = "http://www.lessons.example/mobileapp/finallist"; //Final Test
    String URL_JETLIST      = "http://www.lessons.example/mobileapp/jetlist"; //Jet
    String URL_WEEKLYLSIt   = "http://www.lessons.example/mobileapp/weeklylist"; //Weekly Test
    String URL_TBLIST       = "http://www.lessons.example/mobileapp/tblist";
    String URL_READINGFARM  = "https://www.reading.example/adminlogin/mobile/mbooksLearning.do";//Farm
    String URL_READINGFARM_LEVELLEARN = "https://www.reading.example/adminlogin/mobile/mlevelAccrueLearning.do";//Farm - 레벨별 누적학습현황 화면
    String URL_READINGFARM_LEVELRESULT = "https://www.reading.example/adminlogin/mobile/mlevelTestResult.do";//Farm - 레벨 테스트 결과

    /**
     * Assigned in onCreateView; onBack and the key handler use it, so both need the view to have
     * been created first.
     */
    WebView webview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host activity that is not a ReportActivity makes this cast throw ClassCastException.
        ReportActivity mActivity = (ReportActivity)activity;
        mActivity.setOnKeyBackPressedListener2(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.reportview_adapter,null);
        // The arguments come from ReportViewAdapter.getItem; a fragment created without arguments
        // would throw a NullPointerException here.
        String type = getArguments().getString("type");

        webview = (WebView)rootView.findViewById(R.id.report_webview);
        // CookieManager is a single process-wide instance, so accepting cookies here also affects
        // every other WebView in the app.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        webview.clearCache(false); //메모리 캐시만 비움 (디스크 파일 제외)
        webview.getSettings().setJavaScriptEnabled(true);
        // Mixed-content mode and per-view third-party cookies exist only from API 21.
        // Compatibility mode lets an https page load some http sub-resources.
        if( Build.VERSION.SDK_INT >= 21) {
            webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            cookieManager.setAcceptThirdPartyCookies(webview, true);
        }
        webview.setWebViewClient(new WebViewCallBack());

        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(view.getContext()).setTitle("알림").setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                }).setCancelable(false).create().show();
                return true;
            }
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(view.getContext()).setTitle("확인").setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                }).create().show();
                return true;
            }
        });
        // The IDs are appended without encoding. For example, parentId p1 and child c2 give
        // mbooksLearning.do?PARENTS_ID=p1&USER_ID=c2.
        webview.loadUrl(URL_READINGFARM+"?PARENTS_ID="+ InfoSingleton.getInstance().parentId+"&USER_ID="+ InfoSingleton.getInstance().selectedChildID);
        return rootView;
    }

    @Override
    public void onBack() {
        // Back first walks the WebView history; only an empty history hands the press to the
        // activity.
        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            // The listener is cleared before onBackPressed so that the activity no longer holds
            // this fragment when it handles the press.
            ReportActivity mainActivity = (ReportActivity)getActivity();
            mainActivity.setOnKeyBackPressedListener2(null);
            mainActivity.onBackPressed();
        }
    }

    private class WebViewCallBack extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            /* http 링크는 https 로 변환하여 로드 */
            if (url.startsWith("http://")) {
                url = url.replace("http://","https://");
            }
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // 목록 화면에 도달하면 뒤로가기 기록을 비움
            if(url.indexOf(URL_FINALTEST) > -1){
                view.clearHistory();
            }else if(url.indexOf(URL_JETLIST) > -1){
                view.clearHistory();
            }else if(url.indexOf(URL_WEEKLYLSIt) > -1){
                view.clearHistory();
            }else if(url.indexOf(URL_TBLIST) > -1){
                view.clearHistory();
            }else if(url.indexOf(URL_READINGFARM) > -1){
                view.clearHistory();
            }else if(url.indexOf(URL_READINGFARM_LEVELLEARN) > -1){
                view.clearHistory();
            }else if(url.indexOf(URL_READINGFARM_LEVELRESULT) > -1){
                view.clearHistory();
            }
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            // D-pad left and right move back and forward in the history. Returning true consumes
            // the key, and false lets the WebView handle it normally.
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT: {
                    if (webview.canGoBack()) {
                        webview.goBack();
                        return true;
                    }
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    if (webview.canGoForward()) {
                        webview.goForward();
                        return true;
                    }
                    break;
                }
            }
            return false;
        }

    }
}
