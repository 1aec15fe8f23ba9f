/*
 * Picks a year and a month in a transparent window without a title. init reads the starting values
 * from the intent's year and month extras, or uses the current ones when they are absent. OK
 * returns the picked values under the same keys with RESULT_OK, and close finishes without them.
 */
package com.pelmera.ybmengloo;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;

import com.pelmera.ybmengloo.utils.BaseActivity;

import java.util.Calendar;

/**
 * Year and month picker. Opens on the int extras year and month (1 to 12) and returns the choice
 * under the same extras with RESULT_OK.
 */
public class DateDialog extends BaseActivity implements View.OnClickListener {
    private NumberPicker yearPicker;
    private NumberPicker monthPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));    // 다이얼로그 배경 투명
        setContentView(R.layout.popup_date);

        init();
    }

    private void init() {
        Calendar calendar = Calendar.getInstance();
        int year = getIntent().getIntExtra("year", calendar.get(Calendar.YEAR));
        // Calendar.MONTH counts from 0, so adding 1 gives 1 to 12; a month index of 2 becomes 3.
        int month = getIntent().getIntExtra("month", calendar.get(Calendar.MONTH) + 1);

        yearPicker = (NumberPicker) findViewById(R.id.year_picker);
        // The range spans 11 years around the start: a start year Y allows Y-5 to Y+5.
        yearPicker.setMinValue(year - 5);
        yearPicker.setMaxValue(year + 5);
        yearPicker.setValue(year);
        // Turning wrap off stops the wheel at the ends instead of jumping from the last year to
        // the first; the month wheel keeps the default wrapping.
        yearPicker.setWrapSelectorWheel(false);

        monthPicker = (NumberPicker) findViewById(R.id.month_picker);
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        monthPicker.setValue(month);

        findViewById(R.id.ok_button).setOnClickListener(this);
        findViewById(R.id.close_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_button:
                Intent intent = new Intent();
                intent.putExtra("year", yearPicker.getValue());
                intent.putExtra("month", monthPicker.getValue());
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.close_button:
                finish();
                break;
        }
    }
}
