/*
 * Shows a notice screen that waits for external-storage write permission before going on to
 * LoginActivity. The panel and button are sized as fractions of the screen. If the permission is
 * already granted, the screen forwards at once; otherwise the button starts a request, and its
 * result comes back through Permission(). The push-related extras (stu_id, type, index and the
 * type-specific ones) are passed on to the login screen. If setup throws, a dialog that cannot be
 * cancelled closes the activity.
 */
package com.pelmera.ybmengloo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelmera.ybmengloo.utils.Permission;

public class activity_Access extends Activity implements Permission.PermissionResponse {
	// 디스플레이정보
	DisplayMetrics dm;
	// layout Margin
	LinearLayout.LayoutParams containerParams = null;
	// Permission 권한
	Permission permission;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_access);
		
		// 디스플레이정보
		dm = getApplicationContext().getResources().getDisplayMetrics();
		
		// Panel width is a fixed fraction of the screen width: on a 1080-pixel-wide display, 1080
		// / 1.16129 truncates to 929 pixels, and the height wraps its content.
		containerParams = new LinearLayout.LayoutParams((int) (dm.widthPixels / 1.16129), LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		findViewById(R.id.layoutPermission).setLayoutParams(containerParams);

		// The button gets the same width and a height of screenHeight / 15.5789, so 1920 gives 123
		// pixels; containerParams is reassigned, so the panel keeps its earlier object.
		containerParams = new LinearLayout.LayoutParams((int) (dm.widthPixels / 1.16129), (int) (dm.heightPixels / 15.5789), 0);
		findViewById(R.id.btnAccessAuthority).setLayoutParams(containerParams);
		
		((TextView)findViewById(R.id.txtInfo)).setText("YBM NET 에서\n회원님들께 알려드립니다.");
		((TextView)findViewById(R.id.txtSideProfile)).setText("2017년 3월 23일부터 시행되는 정보통신망법령에 근거하여\n서비스 이용에 꼭 필요한 항목만 필수 접근하고 있습니다.");
		
		try{
			// The activity itself is passed as the PermissionResponse, so the result of a later
			// request arrives in Permission() below.
			permission = new Permission(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},activity_Access.this);
			// When the permission is already held, the button listener is never attached and the
			// screen forwards immediately.
			if(permission.isPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})){
				nextActivity();
			} else {
				findViewById(R.id.btnAccessAuthority).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try{
							permission.checkPermission(null, true);
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
				});
			}
		} catch(Exception ex){
			ex.printStackTrace();
			// Setup failed: the dialog cannot be dismissed with back, and its only button finishes
			// the activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(activity_Access.this);
			builder.setMessage("관리자에게 문의바랍니다.")
				   .setCancelable(false)
				   .setPositiveButton("확인",
						   new DialogInterface.OnClickListener() {
							   public void onClick(DialogInterface dialog, int id) {
								   finish();
							   }
						   });
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
		
	} 
	/**
	 * stu_id, type and index are always copied (null when absent); report_url is added only for
	 * type "108", and couponcode and messageEx only for "107". finish() removes this screen from
	 * the back stack.
	 */
	public void nextActivity(){
		 // 로그인 화면으로 이동
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("stu_id",getIntent().getStringExtra("stu_id"));
		intent.putExtra("type",getIntent().getStringExtra("type"));
		intent.putExtra("index",getIntent().getStringExtra("index"));
		if(getIntent().getStringExtra("type") != null ){
			if(getIntent().getStringExtra("type").equals("108")){
				//리포트 URL추가
				intent.putExtra("report_url", getIntent().getStringExtra("report_url"));
			} else if(getIntent().getStringExtra("type").equals("107")){
				intent.putExtra("couponcode", getIntent().getStringExtra("couponcode"));
				intent.putExtra("messageEx", getIntent().getStringExtra("messageEx"));
			}
		}
		startActivity(intent);
		finish();
	}
	/**
	 * Only isPermission decides the outcome: true moves on to login, and false closes this screen.
	 */
	@Override
	public void Permission(boolean isPermission,boolean isPermit) {
		if(isPermission){
			nextActivity();
		}else{
			finish();
		}
	}
}
