package com.pelmera.ybmengloo.utils;

import android.app.Activity;
import android.os.Bundle;

import com.pelmera.ybmengloo.views.CustomProgress;

/**
 * Base of most screens. It sets no content view, so a subclass may still call
 * requestWindowFeature after super.onCreate. pDialog, the loading dialog, exists once
 * super.onCreate returns.
 */
public class BaseActivity extends Activity {
	protected CustomProgress pDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pDialog = new CustomProgress(this, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
	}
}
