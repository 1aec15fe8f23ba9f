/*
 * Shows a push message as a floating popup with close and OK buttons, started by the push receiver
 * with msg, stu_id, type, index and the type-specific extras. The screen is briefly woken when the
 * popup appears. OK is shown only when index is non-blank and, once
 * YBMUtils.getTaskPackageNameCount reports more than one, only when stu_id matches the selected
 * child in InfoSingleton. Pressing OK opens PushDetailActivity or the app's launch intent,
 * depending on that same count, and then closes the popup.
 */
package com.pelmera.ybmengloo.push;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.pelmera.ybmengloo.PushDetailActivity;
import com.pelmera.ybmengloo.R;
import com.pelmera.ybmengloo.utils.BaseActivity;
import com.pelmera.ybmengloo.utils.YBMUtils;
import com.pelmera.ybmengloo.vals.InfoSingleton;

public class PushMesssageDialog extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must come before setContentView; ColorDrawable(0) is transparent,
		// so only the popup layout is visible.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		setContentView(R.layout.popup_push);

		// 스크린을 5초간 켠다.
		PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on, and the 5000 ms timeout releases the lock
		// without an explicit release call.
		int flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
		PowerManager.WakeLock mWakeLock = pm.newWakeLock(flags, "tag");
		mWakeLock.acquire(5000L);

		init();
	}



	private void init() {
		Intent intent = getIntent();
		findViewById(R.id.close_button).setOnClickListener(this);

		Button okButton = (Button) findViewById(R.id.ok_button);
		okButton.setOnClickListener(this);

		String index = getIntent().getStringExtra("index");
		// index is non-blank only when the receiver found an underscore in pushType; whitespace
		// alone still hides OK.
		if (index != null && !"".equals(index.trim())) {
			okButton.setVisibility(View.VISIBLE);
		} else {
			okButton.setVisibility(View.GONE);
		}

		TextView messageTextView = (TextView) findViewById(R.id.message);
		messageTextView.setText(intent.getStringExtra("msg"));

		String stu_id = intent.getStringExtra("stu_id");

		// A null stu_id never hides OK here; a non-null one hides it when it differs from
		// selectedChildID.
		InfoSingleton info = InfoSingleton.getInstance();

		// 앱이 실행 중이고 선택된 자녀가 아니면 확인 버튼을 숨긴다.
		if (YBMUtils.getTaskPackageNameCount(getApplicationContext(), "com.pelmera.ybmengloo") > 1
				&& stu_id != null && !stu_id.equals(info.selectedChildID)) {
			okButton.setVisibility(View.GONE);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.close_button:
				finish();
				break;
			case R.id.ok_button:
				Intent nextIntent = null;
				// Above one, the detail screen opens directly; otherwise the app is relaunched
				// through its launch intent carrying the same extras.
				if(YBMUtils.getTaskPackageNameCount(getApplicationContext(), "com.pelmera.ybmengloo") > 1) {
					nextIntent = new Intent(this, PushDetailActivity.class);
					nextIntent.putExtra("index", getIntent().getStringExtra("index"));
					nextIntent.putExtra("type", getIntent().getStringExtra("type"));
					nextIntent.putExtra("stu_id", getIntent().getStringExtra("stu_id"));

					// Type "108" adds report_url and "107" adds couponcode and messageEx; other
					// types carry only index, type and stu_id.
					if(getIntent().getStringExtra("type").equals("108")){
						//리포트 URL추가
						nextIntent.putExtra("report_url", getIntent().getStringExtra("report_url") );
					} else if(getIntent().getStringExtra("type").equals("107")){
						nextIntent.putExtra("couponcode", getIntent().getStringExtra("couponcode"));
						nextIntent.putExtra("messageEx", getIntent().getStringExtra("messageEx"));
					}
				} else {
					nextIntent = getPackageManager().getLaunchIntentForPackage("com.pelmera.ybmengloo");
					nextIntent.putExtra("type", getIntent().getStringExtra("type"));
					nextIntent.putExtra("stu_id",getIntent().getStringExtra("stu_id"));
					nextIntent.putExtra("index", getIntent().getStringExtra("index"));
					if(getIntent().getStringExtra("type").equals("108")){
						//리포트 URL추가
						nextIntent.putExtra("report_url", getIntent().getStringExtra("report_url") );
					} else if(getIntent().getStringExtra("type").equals("107")){
						nextIntent.putExtra("couponcode", getIntent().getStringExtra("couponcode"));
						nextIntent.putExtra("messageEx", getIntent().getStringExtra("messageEx"));
					}
				}

				if( nextIntent != null )
					startActivity(nextIntent);

				// The popup closes in both branches after the next screen is started.
				finish();
				break;
		}
	}
	


}
