/*
 * Shows a pushed notification picked by the intent's "type" code. "107" shows a coupon popup with
 * its code and validity text. Every other type lays out a WebView at 90% × 80% of the device size
 * and, for known codes, posts a form to one of four server pages; ids come from InfoSingleton and
 * the phone number from preferences. "108" instead opens a Base64-encoded URL from the intent.
 * Links in the page are reloaded in the same view with http rewritten to https, and the close
 * button finishes the activity.
 */
package com.pelmera.ybmengloo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelmera.ybmengloo.utils.BaseActivity;
import com.pelmera.ybmengloo.utils.YBMUtils;
import com.pelmera.ybmengloo.vals.InfoSingleton;
import com.pelmera.ybmengloo.vals.PreferencesValues;
import com.pelmera.ybmengloo.vals.YBMEnglooPreference;

import java.io.UnsupportedEncodingException;

import org.apache.http.util.EncodingUtils;

/**
 * 알림장 보기 액티비티
 */
public class PushDetailActivity extends BaseActivity implements OnClickListener, PreferencesValues {

	/**
	 * Stays null in the coupon layout, since only init assigns it; onDestroy checks for this.
	 */
	private WebView webview = null;
	private ProgressBar webviewProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be called before setContentView, or the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// The type extra is required; without it this throws. Codes are digits, so ignoring case
		// changes nothing.
		if(getIntent().getStringExtra("type").equalsIgnoreCase("107")) {
			setContentView(R.layout.popup_alarm_cupon_new);
			new_init();
		} else {
			setContentView(R.layout.activity_push_detail_new);
			init();
		}
	}

	@Override
	protected void onDestroy() {
		if( webview != null ) {
			// Destroyed before super.onDestroy, and the field is cleared so the JavaScript
			// bridge's null check sees it.
			webview.destroy();
			webview = null;
		}

		super.onDestroy();
	}

	/**
	 * 신규 초기화
	 */
	private void new_init() {
		findViewById(R.id.close_button).setOnClickListener(this);

		Intent intent = getIntent();

		String coupon_num = intent.getStringExtra("couponcode");
		String coupon_date = intent.getStringExtra("messageEx");
		TextView tvCouponNum = (TextView) findViewById(R.id.coupon_num);
		TextView tvCouponDate = (TextView) findViewById(R.id.coupon_date);

		// A missing extra is shown as the text "null".
		tvCouponNum.setText("쿠폰번호 : " + coupon_num);
		tvCouponDate.setText("유효기간 : " + coupon_date);
	}

	/**
	 * 초기화
	 */
	private void init() {

		webviewProgressBar = (ProgressBar) findViewById(R.id.webview_progressbar);

		findViewById(R.id.close_button).setOnClickListener(this);
		TextView tv_title = (TextView) findViewById(R.id.title_textview);

		Intent intent = getIntent();
		String type = intent.getStringExtra("type");
		String index = intent.getStringExtra("index");

		InfoSingleton info = InfoSingleton.getInstance();
		getSharedPreferences("login", MODE_PRIVATE);

		webview = (WebView) findViewById(R.id.webview);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// This setting exists only from Lollipop on; it lets the pages load http resources.
			webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}

		// The cast requires the WebView's parent to be a LinearLayout. Example: a 1080 × 1920
		// device gives 972 × 1536.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) webview.getLayoutParams();
		params.width = (int) (YBMUtils.getDeviceWidth(this) * 0.9);
		params.height = (int) (YBMUtils.getDeviceHeight(this) * 0.8);
		webview.setLayoutParams(params);


		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewCallBack());
		webview.setWebChromeClient(chromeClient);
		webview.addJavascriptInterface(new MyJavaScriptInterface(), "engloo");

		// Parent notices (101–103, 106) send parentId and selectedChildID. Manager notices
		// (201–203) send managerId and campus_id to the same page. An unknown type loads nothing
		// and keeps the layout's title.
		if ("101".equals(type)) {
			String postData = "type=" + type + "&ID=" + info.parentId
					+ "&c_ID=" + info.selectedChildID + "&allim_ID=" + index;
			webview.postUrl("https://api.app.example/mobile/engloo/Push_Allim.asp", EncodingUtils.getBytes(postData,"BASE64"));
			tv_title.setText("캠퍼스 알림장");
		} else if ("102".equals(type)) {
			// 학사 알림장
			String postData = "type=" + type + "&ID=" + info.parentId
					+ "&c_ID=" + info.selectedChildID + "&allim_ID=" + index;
			webview.postUrl("https://api.app.example/mobile/engloo/Push_Allim.asp", EncodingUtils.getBytes(postData,"BASE64"));
			tv_title.setText("학사 알림장");
		} else if ("103".equals(type)) {
			// 가정통신문
			String postData = "type=" + type + "&ID=" + info.parentId
					+ "&c_ID=" + info.selectedChildID + "&allim_ID=" + index;
			webview.postUrl("https://api.app.example/mobile/engloo/Push_Allim.asp", EncodingUtils.getBytes(postData,"BASE64"));
			tv_title.setText("가정통신문");
		}  else if ("104".equals(type)) {
			// 이벤트
			String postData = "child_id=" + info.selectedChildID + "&parent_id=" + info.parentId
					+ "&phone="+ YBMEnglooPreference.getValue(this,"phone_number") + "&type=1&idx=" + index
					+ "&num=1";
			webview.postUrl("https://api.app.example/mobile/engloo/app_board_v2.asp", EncodingUtils.getBytes(postData,"BASE64"));
			tv_title.setText("이벤트");
		} else if ("105".equals(type)) {
			// 공지사항
			String postData = "child_id=" + info.selectedChildID + "&parent_id=" + info.parentId
					+ "&phone="+ YBMEnglooPreference.getValue(this,"phone_number") + "&type=2&idx=" + index
					+ "&num=1";
			webview.postUrl("https://api.app.example/mobile/engloo/app_board_v2.asp", EncodingUtils.getBytes(postData,"BASE64"));
			tv_title.setText("공지사항");
		} else if ("106".equals(type)) {
			String postData = "type=" + type + "&ID=" + info.parentId
					+ "&c_ID=" + info.selectedChildID + "&allim_ID=" + index;
			webview.postUrl("https://api.app.example/mobile/engloo/Push_Allim.asp", EncodingUtils.getBytes(postData,"BASE64"));
			tv_title.setText("캠퍼스 알림장");
		} else if ("201".equals(type)) {
			// 학부모 알림장
			String postData = "type=" + type + "&ID=" + info.managerId
					+ "&c_ID=" + info.campus_id + "&allim_ID=" + index; 
			webview.postUrl("https://api.app.example/mobile/engloo/Push_Allim.asp",
					EncodingUtils.getBytes(postData, "BASE64"));
			tv_title.setText("학부모 알림장");
		} else if ("202".equals(type)) {
			// 본사 알림장
			String postData = "type=" + type + "&ID=" + info.managerId
					+ "&c_ID=" + info.campus_id + "&allim_ID=" + index;
			webview.postUrl("https://api.app.example/mobile/engloo/Push_Allim.asp",
					EncodingUtils.getBytes(postData, "BASE64"));
			tv_title.setText("본사 알림장");
		} else if ("203".equals(type)) {
			// 가정통신문
			String postData = "type=" + type + "&ID=" + info.managerId
					+ "&c_ID=" + info.campus_id + "&allim_ID=" + index;
			webview.postUrl("https://api.app.example/mobile/engloo/Push_Allim.asp",
					EncodingUtils.getBytes(postData, "BASE64"));
			tv_title.setText("가정통신문");
		} else if ("204".equals(type)) {
			// 이벤트
			String postData = "id=" + info.managerId + "&campus_ID="
					+ info.campus_id + "&phone="
					+ YBMEnglooPreference.getValue(this, "phone_number")
					+ "&type=1&idx=" + index + "&num=1&camp_name="
					+ info.campus_name;

			webview.postUrl("https://api.app.example/mobile/engloo/Campus_board_v2.asp",
					EncodingUtils.getBytes(postData, "BASE64"));
			tv_title.setText("이벤트");
		} else if ("205".equals(type)) {
			// 공지사항
			String postData = "id=" + info.managerId + "&campus_ID="
					+ info.campus_id + "&phone="
					+ YBMEnglooPreference.getValue(this, "phone_number")
					+ "&type=2&idx=" + index + "&num=1&camp_name="
					+ info.campus_name;

			webview.postUrl("https://api.app.example/mobile/engloo/Campus_board_v2.asp",
					EncodingUtils.getBytes(postData, "BASE64"));
			tv_title.setText("공지사항");
		} else if ("108".equals(type)) {
			// 리포트
			String reportUrl = intent.getStringExtra("report_url");
			try {
				// An empty POST body; only the decoded URL matters.
				webview.postUrl(base64Decode(reportUrl),
						EncodingUtils.getBytes("", "BASE64"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			tv_title.setText("리포트");
		}
	}

	public static String base64Decode(String s)
			throws UnsupportedEncodingException {
		// Flag 0 is Base64.DEFAULT. The decoded bytes are read as UTF-8, and malformed input
		// throws IllegalArgumentException, which is not caught here.
		return new String(Base64.decode(s, 0), "UTF-8");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.close_button:
			finish(); 
			break;
		}
	}

	/**
	 * WebChromeClient 작성
	 */
	WebChromeClient chromeClient = new WebChromeClient() {

		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			// Returning true makes this handler responsible for resolving the JsResult through one
			// of the buttons.
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					PushDetailActivity.this);
			alertDialog.setMessage(message);
			alertDialog.setPositiveButton("확인",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					});
			alertDialog.setNegativeButton("취소",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.cancel();
						}
					});
			alertDialog.show();

			return true;
		}

		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			// Unlike PhotoDetailView, the alert is always shown, even while the page is loading.
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(PushDetailActivity.this);
			alertDialog.setMessage(message);
			alertDialog.setPositiveButton("확인",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					});
			alertDialog.show();
			return true;
		};

		public void onProgressChanged(WebView view, int newProgress) {
			if(newProgress < 100) {
				// Safe to use the bar here: this client is attached only in init, after the bar is
				// looked up.
				if (webviewProgressBar.getVisibility() == View.GONE) {
					webviewProgressBar.setVisibility(View.VISIBLE);
				}
			}
			webviewProgressBar.setProgress(newProgress);
			// Example: progress 100 first sets the value, then hides the bar.
			if(newProgress == 100) {
				webviewProgressBar.setVisibility(View.GONE);
			}
		}

	};

	/**
	 * MyJavaScriptInterface 작성
	 */
	public class MyJavaScriptInterface {

		public void scrollUp() {
			if (webview != null) {
				webview.scrollTo(0, 0);
			}

		}
	}

	private class WebViewCallBack extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String changedUrl = url;
			if (url.startsWith("http://")) {
				changedUrl = url.replace("http://", "https://");
			}
			view.loadUrl(changedUrl);
			// Returning true tells the WebView the navigation was handled by this loadUrl call.
			return true;
		}
	}
}
