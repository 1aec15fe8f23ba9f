package com.pelmera.ybmengloo;

import android.os.Bundle;
import android.view.View;

import com.pelmera.ybmengloo.utils.BaseActivity;

/**
 * The login screen's demo: one page that names what the app offers, section by section. Back
 * returns to the login screen.
 */
public class DemoActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo);

        findViewById(R.id.back_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
        }
    }
}
