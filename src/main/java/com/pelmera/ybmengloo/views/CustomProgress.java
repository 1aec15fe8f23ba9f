/*
 * A full-screen dialog that shows the custom_progress layout over a translucent white window
 * background (alpha 0xB2 out of 0xFF). ReportFragment shows it while a page loads.
 */
package com.pelmera.ybmengloo.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import com.pelmera.ybmengloo.R;

public class CustomProgress extends Dialog {

    public CustomProgress(Context context, int themeResId) {
        super(context, themeResId);
        // 백그라운드 반투명하게 설정
        getWindow().setBackgroundDrawable(new ColorDrawable(0xB2FFFFFF));

        setContentView(R.layout.custom_progress);
    }
}
