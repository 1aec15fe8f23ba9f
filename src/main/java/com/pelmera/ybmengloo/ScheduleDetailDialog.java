package com.pelmera.ybmengloo;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pelmera.ybmengloo.utils.BaseActivity;

public class ScheduleDetailDialog extends BaseActivity implements View.OnClickListener{
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));    // 다이얼로그 배경 투명
        setContentView(R.layout.popup_schedule_detail);
        
        init();
    }
    
    private void init(){
    	String data = getIntent().getStringExtra("data");
    	String title = "";
    	String detail = "";
    	
    	if(data != null && !"".equals(data.trim())){
    		// The title runs up to the first newline, or is the whole text when it has none.
    		int newline = data.indexOf("\n");
    		title = newline < 0 ? data : data.substring(0, newline);
        	// The +2 skips the newline and the one character after it. For example "Trip\n-Zoo"
        	// gives title "Trip" and detail "Zoo", and "Trip\n" gives an empty detail.
        	detail = newline < 0 ? "" : data.substring(Math.min(newline + 2, data.length()));
    	}
        
        findViewById(R.id.close_button).setOnClickListener(this);
        ((TextView)findViewById(R.id.title_textview)).setText(title);
        ((TextView)findViewById(R.id.detail_textview)).setText(detail);
    }
    
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.close_button:
			finish();
			break;
		}
	}

}
