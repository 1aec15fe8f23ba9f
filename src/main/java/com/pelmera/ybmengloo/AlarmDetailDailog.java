/*
 * Shows an alarm detail popup with no title bar and a transparent window background, choosing its
 * layout from the "kind" extra of the launching intent. Kind "7" shows a coupon view filled from
 * the "couponcode" and "limit_time" extras, and any other kind shows the message view filled from
 * the "receiver", "content" and "date" extras. In both layouts the close button ends the activity.
 */
package com.pelmera.ybmengloo;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pelmera.ybmengloo.utils.BaseActivity;
import com.pelmera.ybmengloo.utils.YBMUtils;

public class AlarmDetailDailog extends BaseActivity implements View.OnClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        Intent intent = getIntent();
        String kind = intent.getStringExtra("kind");
        // Calling equals on the extra means the "kind" extra must be present; only the exact
        // string "7" selects the coupon layout.
        if(kind.equals("7"))
        {
            setContentView(R.layout.popup_alarm_cupon_new);
            init_couponview();
        }
        else {
            setContentView(R.layout.popup_alarm_detail_new);
            init();
        }
    }
    private void init_couponview() {
        findViewById(R.id.close_button).setOnClickListener(this);

        Intent intent = getIntent();
        String couponcode = intent.getStringExtra("couponcode");
        String textlimit_time = intent.getStringExtra("limit_time");

        TextView tvcoupon_num = (TextView)findViewById(R.id.coupon_num);
        TextView tvlimit_time = (TextView)findViewById(R.id.coupon_date);
        // Both texts get a fixed label in front; a missing extra is appended as the text "null" by
        // string concatenation.
        tvcoupon_num.setText("쿠폰번호 : "+couponcode);
        tvlimit_time.setText("유효기간 : "+textlimit_time);

    }

    private void init(){
        Intent intent = getIntent();
        findViewById(R.id.close_button).setOnClickListener(this);
        String receiver = intent.getStringExtra("receiver");
        // The recipient line keeps its layout text when the extra is missing or empty. For "a,b,c"
        // it shows the first name "a" followed by the count of the others, 2; a single name gets
        // the shorter suffix with no count.
        if(receiver != null && !"".equals(receiver)){
            String[] receivers = receiver.split(",");
            ((TextView)findViewById(R.id.to_textview)).setText("(" + receivers[0] + (receivers.length > 1 ? " 어머니 외 " + (receivers.length-1) + "명)" : " 어머니)"));
        }
        ((TextView)findViewById(R.id.content_textview)).setText(intent.getStringExtra("content"));
        // Dots are stripped from the "date" extra before formatting, so this extra must be
        // present.
        String date = intent.getStringExtra("date").replace(".", "");
        ((TextView)findViewById(R.id.date_textview)).setText(YBMUtils.getToDateWithWeek(date));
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
