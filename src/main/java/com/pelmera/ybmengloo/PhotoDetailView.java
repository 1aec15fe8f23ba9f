/*
 * Shows an album post in a WebView and lets the page switch to a full-screen view of one photo and
 * save it. onCreate posts post_id, parent_id and type from the intent to the post page. The page
 * signals through its document title: "open" and "close" hide or show the top bar, and a photo URL
 * (bare or tagged "main ") is stored as the intent's "thumbnail" extra. A bare URL also swaps the
 * list WebView for a second WebView that shows that image. The "thumbnail" extra is the state
 * shared by the title callback, the generated image page and the download button, whose download
 * runs on a background thread.
 */
package com.pelmera.ybmengloo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmera.ybmengloo.utils.BaseActivity;
import com.pelmera.ybmengloo.vals.InfoSingleton;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;

public class PhotoDetailView extends BaseActivity implements OnClickListener {

	String url;
	String postData;
	WebView webview;
	WebView webview_detail;
	ProgressBar webviewProgressBar;
	/**
	 * Read by onJsAlert; while true, page alerts are confirmed without a dialog.
	 */
	boolean isback = false;

	WebViewClient webviewClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			return super.shouldOverrideUrlLoading(view, url);
		}

	};

	WebChromeClient chromeClient = new WebChromeClient() {

		@Override
		public void onReceivedTitle(WebView view, String title) {

			// Each branch is picked by the exact title text, so a title that matches none of them
			// changes nothing.
			if (title.equals("open")) {
				((RelativeLayout) findViewById(R.id.top_layout))
						.setVisibility(View.GONE);

			} else if (title.equals("close")) {
				((RelativeLayout) findViewById(R.id.top_layout))
						.setVisibility(View.VISIBLE);

			} else if (title.length() > 30
					&& title.substring(0, 30).equals(
							"main http://photos.app.example")) {
				// The first check spans 30 characters: the 5-character "main " tag plus the
				// 25-character photo-host prefix. substring(5) stores the URL without the tag, and
				// nothing else changes on screen.
				getIntent().putExtra("thumbnail", title.substring(5));
			} else if (title.length() > 30
					&& title.substring(0, 25).equals(
							"http://photos.app.example")) {

				// Stored before the HTML is built because the img tag below reads it back from the
				// intent.
				getIntent().putExtra("thumbnail", title);
				// Hiding the list WebView marks detail mode; onBackPressed tests exactly this
				// visibility.
				webview.setVisibility(View.GONE);

				// Looked up again each time because onBackPressed and the close button set this
				// field to null.
				webview_detail = (WebView) findViewById(R.id.webview_detail);
				webview_detail.clearCache(true);
				webview_detail.clearView();

				findViewById(R.id.rl_detail).setVisibility(View.VISIBLE);
				((RelativeLayout) findViewById(R.id.top_layout))
						.setVisibility(View.GONE);

				webview_detail.getSettings().setRenderPriority(
						WebSettings.RenderPriority.HIGH);
				webview_detail.getSettings().setCacheMode(
						WebSettings.LOAD_NO_CACHE);
				webview_detail.setBackgroundColor(0xFF000000);
				final Display display = getWindowManager().getDefaultDisplay();
				final Point size = new Point();
				display.getSize(size);
				String html = "";

				html += "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">";
				html += "<html xmlns=\"http://www.w3.org/1999/xhtml\">";
				html += "<head>";
				html += "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />";
				html += "<title>Untitled Document</title>";
				html += "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=3.0, user-scalable=yes\">";
				// jQuery is fetched from a CDN, so the centring needs network access and
				// JavaScript.
				html += "<script src=\"http://code.jquery.com/jquery-1.9.1.min.js\"></script>";
				html += "<link  rel=\"stylesheet\" type=\"text/css\" />";

				html += "<script type=\"text/javascript\">";

				// The onload script centres the image vertically with a margin of (window height −
				// image height) / 2, e.g. (800 − 500) / 2 = 150px above and below.
				html += "window.onload = function(){";
				html += "var x = 0;";

				html += "var h = $(window).outerHeight();";
				html += "var hh = $(\"#bb\").outerHeight();";
				html += "x =  ( Number(h) - Number(hh) )/2;";

				html += "document.getElementById(\"bb\").style.cssText = 'margin:'+x+'px 0;' ";

				html += "};";

				html += "</script>";
				html += "</head>";

				html += "<style>";
				html += "#aa { ";
				html += "background-size:100%; ";
				html += "text-align:center; ";
				html += "}";
				html += "#bb {";
				html += "display:inline-block;";
				html += "}";
				html += "</style>";
				html += "<body style=\"background-color:black;\">";

				html += "<div id = \"aa\">";
				
				// The image fills the width (100%); the viewport allows pinch zoom up to 3×.
				html += "<div data-role=\"content\"><img id=\"bb\" src=\"" + getIntent().getStringExtra("thumbnail") + "\"  width=\"100%\" >";
				html += "</div>";
				html += "</div>";

				html += "</body>";
				html += "</html>";

				WebSettings webSettings = webview_detail.getSettings();
				webSettings.setJavaScriptEnabled(false);
				webSettings.setBuiltInZoomControls(true);
				webSettings.setUseWideViewPort(true);
				webSettings.setLoadWithOverviewMode(true);

				webview_detail.loadDataWithBaseURL("", html, "text/html",
						"utf-8", null);

				// Turned back on after the load call; the page's onload centring script and jQuery
				// depend on it.
				webview_detail.getSettings().setJavaScriptEnabled(true);

				// Runs the list page's own back() function while the detail view covers it.
				webview.loadUrl("javascript:back()");
			}

		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			// Returning true means this handler owns the JsResult; each button resolves it once,
			// with confirm or cancel.
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					PhotoDetailView.this);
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
			if (!isback) {
				// A visible progress bar means the page is still loading, so alerts in that phase
				// are not shown.
				if (webviewProgressBar.getVisibility() == View.GONE) {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(
							PhotoDetailView.this);
					alertDialog.setMessage(message);
					// Not cancelable, so the dialog can only be left through the button that
					// confirms the result.
					alertDialog.setCancelable(false);
					alertDialog.setPositiveButton("확인",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									result.confirm();
								}
							});
					alertDialog.show();
				} else {
					// not shown while the page loads; the page's script goes on
					result.confirm();
				}
			} else {
				result.confirm();
			}

			return true;
		};

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Example: progress 40 shows the bar at 40, and 100 sets the value and then hides the
			// bar.
			if (newProgress < 100) {
				if (webviewProgressBar.getVisibility() == View.GONE) {
					webviewProgressBar.setVisibility(View.VISIBLE);
				}
			}
			webviewProgressBar.setProgress(newProgress);
			if (newProgress == 100) {
				webviewProgressBar.setVisibility(View.GONE);
			}

		}

	};

	@Override
	public void onBackPressed() {

		// Acts only in detail mode. super is not called, so back never finishes the activity here;
		// leaving goes through back_button.
		if (((WebView) findViewById(R.id.webview)).getVisibility() == View.GONE) {
			findViewById(R.id.rl_detail).setVisibility(View.GONE);
			((RelativeLayout) findViewById(R.id.top_layout))
					.setVisibility(View.VISIBLE);
			webview.setVisibility(View.VISIBLE);
			// Dropped here; the next photo title looks the view up again.
			webview_detail = null;
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_photodetailview);

		Intent intent = getIntent();

		InfoSingleton.getInstance();

		TextView tv_title = (TextView) findViewById(R.id.title_textview);

		findViewById(R.id.back_button).setOnClickListener(this);
		findViewById(R.id.iv_photoClose).setOnClickListener(this);
		findViewById(R.id.down_button).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Read at click time so the most recently stored photo URL is the one
						// saved.
						final String link = getIntent().getStringExtra("thumbnail");
						// the download reaches the network, so it runs off the main thread
						new Thread(new Runnable() {
							@Override
							public void run() {
								file_download(link);
							}
						}).start();
					}
				});

		// The album_name extra must be present or this throws. Example: a 14-character name shows
		// its first 10 characters plus "..".
		if (intent.getStringExtra("album_name").length() > 10) {
			tv_title.setText(intent.getStringExtra("album_name")
					.substring(0, 10) + "..");
		} else {
			tv_title.setText(intent.getStringExtra("album_name"));
		}

		webviewProgressBar = (ProgressBar) findViewById(R.id.webview_progressbar);

		webview = ((WebView) findViewById(R.id.webview));

		webview.clearCache(true);
		webview.setWebChromeClient(chromeClient);
		webview.setWebViewClient(webviewClient);

		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setDisplayZoomControls(true);
		webview.getSettings().setJavaScriptEnabled(true);
		// Page scripts can call scrollUp through the global object named "engloo".
		webview.addJavascriptInterface(new MyJavaScriptInterface(), "engloo");

		// A missing extra is concatenated as the text "null".
		postData = "post_id=" + intent.getStringExtra("post_id") + "&"
				+ "parent_id=" + intent.getStringExtra("id") + "&" + "type="
				+ intent.getStringExtra("type");

		url = "https://api.app.example/mobile/engloo/app_post.asp";

		webview.postUrl(url, EncodingUtils.getBytes(postData, "BASE64"));

	}

	public void file_download(String fileUrl) {
		// The first app-specific external files directory, with "emulated/0" replaced by
		// "external_SD", plus "/Engloo".
		File direct = new File(getExternalFilesDirs(null)[0].toString()
				.replace("emulated/0", "external_SD") + "/Engloo");

		if (!direct.exists()) {
			direct.mkdirs();
		}
		try {
			File direct2 = new File(getExternalFilesDirs(null)[0].toString()
					.replace("emulated/0", "external_SD") + "/Engloo");

			if (!direct2.exists()) {
				direct2.mkdirs();
			}
			URL url = new URL(fileUrl);
			// The file takes the text after the last "/", e.g. ".../a/b.jpg" saves as "b.jpg"; an
			// existing file is overwritten.
			File file = new File(direct2, fileUrl.substring(fileUrl
					.lastIndexOf("/") + 1));

			URLConnection ucon = url.openConnection();

			InputStream is = ucon.getInputStream();
			// The whole body is buffered in memory, growing from 5000 bytes, one byte at a time
			// from the buffered stream.
			ByteArrayBuffer baf = new ByteArrayBuffer(5000);
			try (BufferedInputStream bis = new BufferedInputStream(is)) {
				int current = 0;
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}
			}

			// A failed read throws before this stream is opened, so this call writes no partial
			// file.
			try (FileOutputStream fos = new FileOutputStream(file)) {
				fos.write(baf.toByteArray());
				fos.flush();
			}

			// file_download runs on a worker thread, so the toast is posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(PhotoDetailView.this, "사진이 저장되었습니다.", Toast.LENGTH_SHORT).show();
				}
			});
		} catch (IOException e) {
		}
	}

	private void goBack() {

		// Reopens the photo list for the same album with album_id and album_name, then finishes
		// this screen.
		Intent intent = new Intent(this, PhotoPhotoListActivity.class);
		intent.putExtra("album_id", getIntent().getStringExtra("album_id"));
		intent.putExtra("album_name", getIntent().getStringExtra("album_name"));
		startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			goBack();
			break;
		// Same return to the list view as onBackPressed in detail mode.
		case R.id.iv_photoClose:
			findViewById(R.id.rl_detail).setVisibility(View.GONE);
			((RelativeLayout) findViewById(R.id.top_layout))
					.setVisibility(View.VISIBLE);
			webview.setVisibility(View.VISIBLE);
			webview_detail = null;
			break;
		}
	}

	/**
	 * scrollUp puts the list page back at its top-left corner when a page script calls it; it does
	 * nothing before webview is assigned.
	 */
	public class MyJavaScriptInterface {
		public void scrollUp() {
			if (webview != null) {
				webview.scrollTo(0, 0);
			}
		}
	}
}
