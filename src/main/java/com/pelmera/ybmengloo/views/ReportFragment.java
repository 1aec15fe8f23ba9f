/*
 * A report pager page that shows the selected child's final-test list in a WebView, covered by a
 * full-screen CustomProgress dialog while each page loads. onAttach builds the dialog and
 * registers the fragment through ReportActivity.setOnKeyBackPressedListener. onBack walks back
 * through the web history, and when none is left it clears that registration and calls the
 * activity's onBackPressed. The WebViewClient shows the dialog in onPageStarted, dismisses it in
 * onPageFinished and rewrites http links to https. It also clears the history whenever a listed
 * report page finishes loading. JavaScript alert and confirm calls are shown as native
 * AlertDialogs.
 */
package com.pelmera.ybmengloo.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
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
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelmera.ybmengloo.R;
import com.pelmera.ybmengloo.ReportActivity;
import com.pelmera.ybmengloo.vals.InfoSingleton;

public class ReportFragment extends Fragment implements ReportActivity.onKeyBackPressedListener {
    /**
     * Substrings matched against finished page URLs in onPageFinished; URL_FINALTEST is also the
     * start page.
     */
    String URL_FINALTEST    = "https://www.lessons.example/mobileapp/finallist"; //Final Test
    String URL_JETLIST      = "https://www.lessons.example/mobileapp/jetlist"; //Jet
    String URL_WEEKLYLSIt   = "https://www.lessons.example/mobileapp/weeklylist"; //Weekly Test
    String URL_TBLIST       = "https://www.lessons.example/mobileapp/tblist";
    String URL_READINGFARM  = "https://www.reading.example/adminlogin/mobile/mbooksLearning.do";//Farm
    String URL_READINGFARM_LEVELLEARN = "https://www.reading.example/adminlogin/mobile/mlevelAccrueLearning.do";//Farm - 레벨별 누적학습현황 화면
    String URL_READINGFARM_LEVELRESULT = "https://www.reading.example/adminlogin/mobile/mlevelTestResult.do";//Farm - 레벨 테스트 결과

    /**
     * Null until onAttach, so both page callbacks check it before use.
     */
    public CustomProgress pDialog = null;
    WebView webview;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The full-screen theme lets the dialog's translucent white background cover the whole
        // page while it loads.
        pDialog = new CustomProgress(activity,android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
        ReportActivity mActivity = (ReportActivity)activity;
        mActivity.setOnKeyBackPressedListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.reportview_adapter,null);
        // The arguments are set by ReportViewAdapter.getItem; a fragment created without them
        // would throw here.
        String type = getArguments().getString("type");

        webview = (WebView)rootView.findViewById(R.id.report_webview);
        // Unlike FarmReportFragment, cookie settings are left as the process-wide CookieManager
        // already has them.
        webview.getSettings().setJavaScriptEnabled(true);
        if( Build.VERSION.SDK_INT >= 21) {
            webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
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
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                }).create().show();
                return true;
            }
        });
        // For child c2 this loads finallist?stuid=c2#. That URL contains URL_FINALTEST, so its
        // first load finishes with the history cleared.
        webview.loadUrl(URL_FINALTEST+"?stuid="+ InfoSingleton.getInstance().selectedChildID+"#");
        return rootView;
    }

    @Override
    public void onBack() {
        // Back first walks the WebView history; only an empty history passes the press to the
        // activity.
        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            // The listener is cleared before onBackPressed so that the activity no longer holds
            // this fragment when it handles the press.
            ReportActivity mainActivity = (ReportActivity)getActivity();
            mainActivity.setOnKeyBackPressedListener(null);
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
            // This pairs with the show in onPageStarted, so the overlay stays up for the whole
            // load.
            if(pDialog !=null){
                pDialog.dismiss();
            }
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
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if(pDialog != null){
                // Not cancelable, so back cannot remove the overlay mid-load; only onPageFinished
                // dismisses it.
                pDialog.setCancelable(false);
                pDialog.show();
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            // D-pad left and right move back and forward in the history. Returning false lets the
            // WebView handle any other key itself.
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
